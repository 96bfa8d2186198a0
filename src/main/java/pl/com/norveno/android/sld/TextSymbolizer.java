/*
 * Describes how a map label is drawn (font style, weight and size, colors, halo, anchor, placement
 * along lines, displacement limit and rotation) and carries all of it across an Android Parcel on
 * top of BaseSymbolizer's own fields. Two Paint objects, one for the text and one for its halo,
 * are built lazily on first request and cached. Setters that change a value a Paint uses drop the
 * matching cache so the next getter rebuilds it. updateLabelFontTypeface turns font style and
 * weight into a Typeface and drops both caches when the face changes. writeToParcel and the Parcel
 * constructor must handle fields in the same order.
 */
package pl.com.norveno.android.sld;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class TextSymbolizer extends BaseSymbolizer {

    /**
     * Starting value of maxDisplacement for every new symbolizer. setMaxDisplacement replaces it.
     */
    public static final float defaultMaxDisplacement = 120f;

    public static final float customMaxDisplacement = 50f;

    public static final int defaultLabelSpaceAround = -1;

    public static final float defaultLabelAnchorPoint = 0.0f;

    public static final float defaultLabelHaloRadius = 0.0f;

    public static final int defaultLabelOpacity = 255;

    private static final float defaultLabelStrokeWidth = 1.0f;

    /**
     * White is used for both the label and the halo until a color setter changes it.
     */
    private static final int defaultLabelColor = Color.WHITE;

    public static final Parcelable.Creator<TextSymbolizer> CREATOR = new Parcelable.Creator<TextSymbolizer>() {
        public TextSymbolizer createFromParcel(Parcel in) {
            return new TextSymbolizer(in);
        }

        public TextSymbolizer[] newArray(int size) {
            return new TextSymbolizer[size];
        }
    };

    private boolean linePlacement;

    private boolean followLine;

    /**
     * Offset of label perpendicular to the line
     */
    private float perpendicularOffset;

    private String LabelFontStyle;

    /**
     * Current value of label font size
     */
    private float labelFontSize;

    /**
     * Font weight (bold)
     */
    private String LabelFontWeight;

    private boolean LabelGrouping;

    /**
     * Content of label
     */
    private LabelContent labelContent;

    private float LabelAnchorPointX;

    private float LabelAnchorPointY;

    private float maxDisplacement;

    /**
     * Radius of halo
     */
    private float LabelHaloRadius;

    /**
     * Color of halo
     */
    private int LabelHaloColor;

    private int LabelHaloFillOpacity;

    /**
     * Color of label
     */
    private int LabelColor;

    /**
     * Type (font) face of label
     */
    private Typeface LabelFontTypeface;

    /**
     * AutoValue by default, FixedValue after setRotationValue, ValueFromAttribute after
     * setRotationAttribute. writeToParcel encodes which kind is held.
     */
    private LabelRotation.RotationType rotationType;

    private float labelSpaceAround;

    /**
     * Reference to Paint object with label drawing
     * information
     */
    private Paint labelPaint;

    /**
     * Reference to Paint object with label halo drawing
     * information
     */
    private Paint labelHaloPaint;

    /**
     * Class constructor
     */
    public TextSymbolizer(String sldName, float minScale, float maxScale) {
        // labelFontSize is not set here and stays at the float default of 0 until setLabelFontSize
        // gives it a value.
        super(sldName, minScale, maxScale);

        LabelFontStyle = "";
        LabelFontWeight = "";
        LabelGrouping = false;
        LabelAnchorPointX = defaultLabelAnchorPoint;
        LabelAnchorPointY = defaultLabelAnchorPoint;
        maxDisplacement = defaultMaxDisplacement;
        linePlacement = false;
        followLine = false;
        perpendicularOffset = 0f;
        LabelHaloRadius = defaultLabelHaloRadius;
        LabelHaloColor = defaultLabelColor;
        LabelHaloFillOpacity = defaultLabelOpacity;
        LabelColor = defaultLabelColor;
        LabelFontTypeface = Typeface.DEFAULT;
        rotationType = new LabelRotation.AutoValue();
        labelSpaceAround = defaultLabelSpaceAround;

        // Both Paint caches start empty so the first getter call builds them from the values
        // above.
        labelPaint = null;
        labelHaloPaint = null;
    }

    /**
     * Defaults are set first, then every parcelled field is read over them.
     */
    public TextSymbolizer(Parcel in) {
        // BaseSymbolizer reads its own fields first, matching writeToParcel, which calls
        // super.writeToParcel before writing anything else.
        super(in);

        LabelFontStyle = "";
        LabelFontWeight = "";
        LabelGrouping = false;
        LabelAnchorPointX = defaultLabelAnchorPoint;
        LabelAnchorPointY = defaultLabelAnchorPoint;
        maxDisplacement = defaultMaxDisplacement;
        linePlacement = false;
        followLine = false;
        perpendicularOffset = 0f;
        LabelHaloRadius = defaultLabelHaloRadius;
        LabelHaloColor = defaultLabelColor;
        LabelHaloFillOpacity = defaultLabelOpacity;
        LabelColor = defaultLabelColor;
        LabelFontTypeface = Typeface.DEFAULT;
        rotationType = new LabelRotation.AutoValue();
        labelSpaceAround = defaultLabelSpaceAround;

        labelPaint = null;
        labelHaloPaint = null;

        LabelFontStyle = in.readString();
        labelFontSize = in.readFloat();
        LabelFontWeight = in.readString();
        // Booleans travel as ints. 1 reads back as true and any other number as false.
        LabelGrouping = in.readInt() == 1;
        labelContent = in.readParcelable(LabelContent.class.getClassLoader());
        LabelAnchorPointX = in.readFloat();
        LabelAnchorPointY = in.readFloat();
        LabelHaloRadius = in.readFloat();
        LabelHaloColor = in.readInt();
        LabelHaloFillOpacity = in.readInt();
        LabelColor = in.readInt();
        labelSpaceAround = in.readFloat();
        linePlacement = in.readInt() == 1;
        followLine = in.readInt() == 1;
        perpendicularOffset = in.readFloat();
        maxDisplacement = in.readFloat();
        // The rotation kind is written as 0 (auto), 1 (fixed, then its angle) or 2 (attribute,
        // then its name).
        int rotationKind = in.readInt();
        // Any other tag, including 0, keeps the AutoValue set above.
        if (rotationKind == 1)
            rotationType = new LabelRotation.FixedValue(in.readFloat());
        else if (rotationKind == 2)
            rotationType = new LabelRotation.ValueFromAttribute(in.readString());

        // The typeface itself is not parcelled, so it is rebuilt from the style and weight just
        // read.
        updateLabelFontTypeface();
    }

    public float getPerpendicularOffset() {
        return perpendicularOffset;
    }

    public void setPerpendicularOffset(float perpendicularOffset) {
        this.perpendicularOffset = perpendicularOffset;
    }

    public boolean isLinePlacement() {
        return linePlacement;
    }

    public void setLinePlacement(boolean linePlacement) {
        this.linePlacement = linePlacement;
    }

    public boolean isFollowLine() {
        return followLine;
    }

    public void setFollowLine(boolean followLine) {
        this.followLine = followLine;
    }

    public boolean isLabelGrouping() {
        return LabelGrouping;
    }

    public LabelContent getLabelContent() {
        return labelContent;
    }

    public float getLabelHaloRadius() {
        return LabelHaloRadius;
    }

    public void setLabelContent(LabelContent labelContent) {
        this.labelContent = labelContent;
    }

    /**
     * Set flag that labels grouping is enabled
     *
     * @param labelGrouping flag
     */
    public void setLabelGrouping(boolean labelGrouping) {
        LabelGrouping = labelGrouping;
    }

    /**
     * Set label font style
     *
     * @param labelFontStyle new label font style
     */
    public void setLabelFontStyle(String labelFontStyle) {
        // Unlike the weight setter, this always recomputes the typeface. updateLabelFontTypeface
        // drops the Paint caches only if the face actually changes.
        LabelFontStyle = labelFontStyle;
        updateLabelFontTypeface();
    }

    public String getLabelFontStyle() {
        return LabelFontStyle;
    }

    /**
     * Get label font size
     *
     * @return font size
     */
    public float getLabelFontSize() {
        return labelFontSize;
    }

    /**
     * Get label font weight property
     *
     * @return font weight
     */
    public String getLabelFontWeight() {
        return LabelFontWeight;
    }

    /**
     * Get label Halo color
     *
     * @return label Halo color
     */
    public int getLabelHaloColor() {
        return LabelHaloColor;
    }

    /**
     * Get label Halo color opacity
     *
     * @return label Halo color opacity
     */
    public int getLabelHaloFillOpacity() {
        return LabelHaloFillOpacity;
    }

    /**
     * Get label color
     *
     * @return label color
     */
    public int getLabelColor() {
        return LabelColor;
    }

    public float getMaxDisplacement() {
        return maxDisplacement;
    }

    public void setMaxDisplacement(float maxDisplacement) {
        this.maxDisplacement = maxDisplacement;
    }

    /**
     * Set label font size
     *
     * @param labelFontSize font size
     */
    public void setLabelFontSize(float labelFontSize) {
        // An equal size does nothing. A new size rebuilds the typeface and drops both Paint
        // caches, because both Paints carry the text size.
        if (this.labelFontSize != labelFontSize) {
            this.labelFontSize = labelFontSize;
            updateLabelFontTypeface();
            resetLabelHaloPaint();
            resetLabelPaint();
        }
    }

    public void setRotationValue(float value) {
        // Replaces whatever rotation kind was held before, such as a ValueFromAttribute, with a
        // fixed angle.
        this.rotationType = new LabelRotation.FixedValue(value);
    }

    public void setRotationAttribute(String attributeName) {
        this.rotationType = new LabelRotation.ValueFromAttribute(attributeName);
    }

    public LabelRotation.RotationType getRotationType() {
        return rotationType;
    }

    /**
     * Get label space
     *
     * @return label space
     */
    public float getLabelSpaceAround() {
        return labelSpaceAround;
    }

    /**
     * Set label space
     *
     * @param labelSpaceAround new label space
     */
    public void setLabelSpaceAround(float labelSpaceAround) {
        this.labelSpaceAround = labelSpaceAround;
    }

    /**
     * Set label font weight
     *
     * @param labelFontWeight new label font weight
     */
    public void setLabelFontWeight(String labelFontWeight) {
        // StringUtils.equals compares the old and new weights, and only a different value
        // recomputes the typeface.
        if (!StringUtils.equals(this.LabelFontWeight, labelFontWeight)) {
            this.LabelFontWeight = labelFontWeight;
            updateLabelFontTypeface();
        }
    }

    /**
     * @param labelAnchorPointX - X anchor point value as string
     */
    public void setLabelAnchorPointX(String labelAnchorPointX) {
        // Float.valueOf parses the text, so "0.5" gives 0.5f. Text that is not a number, such as
        // "half", throws NumberFormatException, and null throws NullPointerException.
        this.LabelAnchorPointX = Float.valueOf(labelAnchorPointX);
    }

    /**
     * @param labelAnchorPointY - Y anchor point value as string
     */
    public void setLabelAnchorPointY(String labelAnchorPointY) {
        this.LabelAnchorPointY = Float.valueOf(labelAnchorPointY);
    }

    public float getLabelAnchorPointX() {
        return LabelAnchorPointX;
    }

    public float getLabelAnchorPointY() {
        return LabelAnchorPointY;
    }

    /*
     * @param labelHaloRadius - radius of Halo
     *
     */
    public void setLabelHaloRadius(float labelHaloRadius) {
        float newRadius = labelHaloRadius;
        // Only a changed radius drops the halo Paint cache. An equal radius leaves the cached
        // Paint in place.
        if (!NumberUtils.equals(this.LabelHaloRadius, newRadius)) {
            this.LabelHaloRadius = newRadius;
            resetLabelHaloPaint();
        }
    }

    /**
     * @param labelHaloFill - Halo color
     *
     */
    public void setLabelHaloFill(String labelHaloFill) {
        // A null or empty string falls back to white. Otherwise Color.parseColor reads the string
        // and throws IllegalArgumentException if it cannot.
        int newLabelHaloColor = StringUtils.isNullOrEmpty(labelHaloFill) ? Color.WHITE
                : Color.parseColor(labelHaloFill);
        if (this.LabelHaloColor != newLabelHaloColor) {
            this.LabelHaloColor = newLabelHaloColor;
            resetLabelHaloPaint();
        }
    }

    public void setLabelHaloFill(int color) {
        // Unlike the string form, this drops the halo cache even when the color is unchanged.
        LabelHaloColor = color;
        resetLabelHaloPaint();
    }

    /*
     * @param labelHaloFillOpacity - opacity value as float [0.0 - 1.0]
     */
    public void setLabelHaloFillOpacity(float labelHaloFillOpacity) {
        // Turns a 0 to 1 fraction into a 0 to 255 alpha. For example, 0.5 gives round(127.5) = 128
        // and 1.0 gives 255. Only a changed alpha drops the halo cache.
        int oldLabelHaloFillOpacity = Math.round(255f * labelHaloFillOpacity);
        if (this.LabelHaloFillOpacity != oldLabelHaloFillOpacity) {
            this.LabelHaloFillOpacity = oldLabelHaloFillOpacity;
            resetLabelHaloPaint();
        }
    }

    public void setLabelFillColor(String labelColor) {
        int newLabelColorInt = StringUtils.isNullOrEmpty(labelColor) ? Color.WHITE
                : Color.parseColor(labelColor);
        if (this.LabelColor != newLabelColorInt) {
            this.LabelColor = newLabelColorInt;
            resetLabelPaint();
        }
    }

    public void setLabelFillColor(int labelColor) {
        // Drops the text Paint cache on every call, even when the color is the same.
        LabelColor = labelColor;
        resetLabelPaint();
    }

    private void updateLabelFontTypeface() {
        Typeface signFont = Typeface.DEFAULT;
        // Italic together with bold gives BOLD_ITALIC, italic alone gives ITALIC, and bold alone
        // gives BOLD. Anything else, including null or words such as "normal", keeps
        // Typeface.DEFAULT. The match is exact and case-sensitive, so "Bold" does not count as
        // bold.
        if ((LabelFontStyle != null && LabelFontStyle.equals("italic"))
                && (LabelFontWeight != null && LabelFontWeight.equals("bold")))
            signFont = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
        else {
            if ((LabelFontStyle != null && LabelFontStyle.equals("italic")))
                signFont = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
            else if ((LabelFontWeight != null && LabelFontWeight.equals("bold")))
                signFont = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        }

        // Both caches are dropped only when the resulting face differs from the current one,
        // because both Paints carry the typeface.
        if (!LabelFontTypeface.equals(signFont)) {
            LabelFontTypeface = signFont;
            resetLabelHaloPaint();
            resetLabelPaint();
        }
    }

    /**
     * Get prepared Paint object with label Halo drawing information
     *
     * @return Paint object with label Halo drawing information
     */
    public Paint getLabelHaloPaint() {
        // When the halo radius is zero or negative, createLabelHaloPaint returns null. The cache
        // then stays empty and this method returns null on every call, so callers receive null
        // when there is no halo Paint.
        if (labelHaloPaint != null)
            return labelHaloPaint;
        else
            labelHaloPaint = createLabelHaloPaint();

        return labelHaloPaint;
    }

    /**
     * Create prepared Paint object with label Halo drawing information
     *
     * @return Paint object with label Halo drawing information
     */
    private Paint createLabelHaloPaint() {
        Paint mPaint;

        // No halo Paint is built for a radius of zero or less.
        if (LabelHaloRadius <= 0)
            mPaint = null;
        else {
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setColor(LabelHaloColor);
            mPaint.setTextSize(labelFontSize);
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            // With FILL_AND_STROKE the halo radius becomes the stroke width, so a radius of 3
            // outlines each glyph with a stroke of width 3 in the halo color.
            mPaint.setStrokeWidth(LabelHaloRadius);
            // setAlpha comes after setColor because setColor also sets the alpha from the color's
            // own alpha byte, which this call then overrides.
            mPaint.setAlpha(LabelHaloFillOpacity);
            mPaint.setTypeface(LabelFontTypeface);
        }

        return mPaint;
    }

    /**
     * Cleanup the stored paint object and prepare a new one
     */
    public void resetLabelHaloPaint() {
        this.labelHaloPaint = null;
    }

    /**
     * Get prepared Paint object with label drawing information
     *
     * @return Paint object with label drawing information
     */
    public Paint getLabelPaint() {
        if (labelPaint != null)
            return labelPaint;
        else
            labelPaint = createLabelPaint();

        return labelPaint;
    }

    /**
     * Create prepared Paint object with label drawing information
     *
     * @return Paint object with label drawing information
     */
    private Paint createLabelPaint() {
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(LabelColor);
        mPaint.setTextSize(labelFontSize);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The text itself is also stroked. With a halo radius of 4 the stroke width is 4 × 0.75 =
        // 3, and with a radius of exactly 0 it is the default 1.
        if (LabelHaloRadius != 0)
            mPaint.setStrokeWidth(LabelHaloRadius * 0.75f);
        else
            mPaint.setStrokeWidth(defaultLabelStrokeWidth);
        mPaint.setTypeface(LabelFontTypeface);

        return mPaint;
    }

    /**
     * Cleanup the stored paint object and prepare a new one
     */
    public void resetLabelPaint() {
        this.labelPaint = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's fields go first. The Parcel constructor calls super(in) and then reads the
        // fields below in this same order.
        super.writeToParcel(dest, flags);

        dest.writeString(LabelFontStyle);
        dest.writeFloat(labelFontSize);
        dest.writeString(LabelFontWeight);
        dest.writeInt(LabelGrouping ? 1 : 0);
        // labelContent may be null. writeParcelable records null, and readParcelable in the Parcel
        // constructor returns null for it.
        dest.writeParcelable(labelContent, flags);
        dest.writeFloat(LabelAnchorPointX);
        dest.writeFloat(LabelAnchorPointY);
        dest.writeFloat(LabelHaloRadius);
        dest.writeInt(LabelHaloColor);
        dest.writeInt(LabelHaloFillOpacity);
        dest.writeInt(LabelColor);
        dest.writeFloat(labelSpaceAround);
        dest.writeInt(linePlacement ? 1 : 0);
        dest.writeInt(followLine ? 1 : 0);
        dest.writeFloat(perpendicularOffset);
        dest.writeFloat(maxDisplacement);
        // Any rotation kind other than FixedValue and ValueFromAttribute is written as tag 0 and
        // comes back as AutoValue.
        if (rotationType instanceof LabelRotation.FixedValue) {
            dest.writeInt(1);
            dest.writeFloat(((LabelRotation.FixedValue) rotationType).getValue());
        } else if (rotationType instanceof LabelRotation.ValueFromAttribute) {
            dest.writeInt(2);
            dest.writeString(((LabelRotation.ValueFromAttribute) rotationType).getAttribute());
        } else {
            dest.writeInt(0);
        }
    }
}
