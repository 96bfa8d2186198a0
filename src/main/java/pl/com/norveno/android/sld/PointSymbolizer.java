/*
 * Holds the drawing settings of a point style, either a geometric mark or a glyph from a TrueType
 * font, and turns them into two lazily built, cached Paint objects: one for marks and one for font
 * glyphs. Setters that change a value a paint depends on drop the matching cached paint, so the
 * next getter rebuilds it from the current fields. Sizes given with display metrics are converted
 * from dp to pixels before they are stored. The instance round-trips through a Parcel. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. Cached paints and
 * the loaded typeface are not parcelled and are rebuilt on demand.
 */
package pl.com.norveno.android.sld;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.StyleResourcesReader;

public class PointSymbolizer extends BaseSymbolizer {
  
    private static final String TAG =
            PointSymbolizer.class.getSimpleName();

    /**
     * Point kinds. isShape marks the geometric shapes, seven of the ten, and hasFill decides
     * whether the point paint fills the shape or only strokes its outline.
     */
    public enum Marks {
        CIRCLE_WITH_FILL(true, true),

        CIRCLE_WITHOUT_FILL(true, false),

        SQUARE(true, true),

        TRIANGLE(true, true),

        CROSS(true, false),

        X(true, false),

        STAR(true, true),

        FONT(false, false),

        LABEL(false, false),

        GRAPHICS(false, false);

        public final boolean isShape;

        public final boolean hasFill;

        Marks(boolean isShape, boolean hasFill) {
            this.isShape = isShape;
            this.hasFill = hasFill;
        }

        /**
         * Circle style is represented as {@link #CIRCLE_WITHOUT_FILL} or
         * {@link #CIRCLE_WITH_FILL}. SLD has got only one name - 'circle'.
         * 
         * @param style
         *            style to normalize
         * @return normalized name
         */
        static String getNormalizedName(Marks style) {
            // Locale.ENGLISH keeps the lowercase name independent of the device locale; for
            // example STAR gives "star", and both circle variants give "circle".
            if (CIRCLE_WITH_FILL.equals(style)
                    || CIRCLE_WITHOUT_FILL.equals(style))
                return "circle";
            else
                return style.toString().toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * Must be set before getPointPaint is first called, because createPointPaint reads its hasFill
     * flag.
     */
    private Marks pointStyle;

    /**
     * Stored in pixels once setMarksBorderWidth has converted it, and used as the stroke width
     * only for kinds without fill.
     */
    private float marksBorderWidth;

    private float pointSize;

    private Typeface signTypeface = null;

    private String pointFontName = null;

    private String pointFontFilePath = null;

    private int pointFontNumber;

    /**
     * Alpha 0..255, applied after the color, so it overrides the color's own alpha in both paints.
     */
    private int pointOpacity = defaultOpacity;

    private String pointGraphicsFilePath = null;

    private int pointColor = defaultPointColor;

    private float pointFontSize;

    /**
     * Both caches stay null until first requested, and the reset methods set them back to null
     * whenever a value they use changes.
     */
    private Paint fontPaint = null;
    private Paint pointPaint = null;

    private static final int defaultOpacity = 255;

    private static final int defaultPointColor = Color.parseColor("#FF000000");

    private static final String TTF_EXTENSION = ".ttf";

    public PointSymbolizer(String sldName, float minVisibleScale,
            float maxVisibleScale) {
        super(sldName, minVisibleScale, maxVisibleScale);
    }

    /**
     * Reads in the same order writeToParcel writes. A null style travels as a null string, and any
     * other style travels as its enum name for Marks.valueOf.
     */
    public PointSymbolizer(Parcel source) {
        super(source);
        String pointStyleName = source.readString();
        pointStyle = pointStyleName == null ? null : Marks.valueOf(pointStyleName);
        marksBorderWidth = source.readFloat();
        pointSize = source.readFloat();
        pointFontName = source.readString();
        pointFontFilePath = source.readString();
        pointFontNumber = source.readInt();
        pointOpacity = source.readInt();
        pointGraphicsFilePath = source.readString();
        pointColor = source.readInt();
        pointFontSize = source.readFloat();
    }
    
    public String getPointGraphicsFilePath() {
        return pointGraphicsFilePath;
    }

    public void setPointOpacity(int pointOpacity) {
        // The change check skips needless rebuilds; both paints use the opacity, so both caches
        // are dropped.
        if (this.pointOpacity != pointOpacity) {
            this.pointOpacity = pointOpacity;
            resetPointPaint();
            resetFontPaint();
        }
    }

    public int getPointOpacity() {
        return pointOpacity;
    }

    public void setMarksBorderWidth(float marksBorderWidth,
            DisplayMetrics displayMetrics) {
        // The comparison happens after conversion, so repeating the same dp value with the same
        // metrics leaves the cached paint in place.
        float dipSize = calculateDipSize(marksBorderWidth, displayMetrics);
        if (this.marksBorderWidth != dipSize) {
            this.marksBorderWidth = dipSize;
            resetPointPaint();
        }
    }

    public void setPointGraphicsFileName(String pointGraphicsFileName) {
    }

    public int getPointColor() {
        return pointColor;
    }

    public String getPointFontName() {
        return pointFontName;
    }

    public void setPointSize(float pointSize, DisplayMetrics displayMetrics) {
        float dipSize = calculateDipSize(pointSize, displayMetrics);
        if (this.pointSize != dipSize) {
            this.pointSize = dipSize;
            // Unlike the other setters, this keeps the cached paint and only updates its text size
            // in place.
            if (pointPaint != null)
                pointPaint.setTextSize(dipSize);
        }
    }

    /**
     * Converts dp to pixels by multiplying by the display density, e.g. 4 dp at density 2.0 gives
     * 8 px; without metrics the value passes through unchanged.
     */
    private float calculateDipSize(float pointSize,
            DisplayMetrics displayMetrics) {
        return displayMetrics != null ? TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, pointSize, displayMetrics)
                : pointSize;
    }

    public Marks getPointStyle() {
        return pointStyle;
    }

    public void setPointStyle(Marks pointStyle) {
        if (this.pointStyle != pointStyle) {
            this.pointStyle = pointStyle;
            resetPointPaint();
        }
    }

    public void setPointFontName(MetaDatabaseHelper dbHelper,
            String pointFontName) {
        if (!StringUtils.equals(this.pointFontName, pointFontName)) {
            String fullFontName = pointFontName;
            // The lookup always uses a .ttf name, so "symbols" and "symbols.ttf" find the same
            // file, while the name is stored as given.
            if (!fullFontName.endsWith(TTF_EXTENSION)) {
                fullFontName = fullFontName + TTF_EXTENSION;
            }
            File fontFile = StyleResourcesReader.getFontFile(dbHelper, fullFontName);
            // Name and path change only when the file exists. Otherwise the previous font stays,
            // and an IllegalStateException reports the name or path that was tried.
            if (fontFile != null && fontFile.exists()) {
                this.pointFontName = pointFontName;
                pointFontFilePath = fontFile.getPath();
                // Dropping the cached typeface forces getSignTypeface to load the new file on next
                // use.
                signTypeface = null;
                resetFontPaint();
            } else {
                throw new IllegalStateException("Font files doesn't exist: "
                        + (fontFile == null ? fullFontName : fontFile.getPath()));
            }
        }
    }

    private Typeface getSignTypeface() {
        // Loaded once from pointFontFilePath and reused until setPointFontName clears it;
        // createFontPaint catches any failure here.
        if (signTypeface == null) {
            signTypeface = Typeface.createFromFile(pointFontFilePath);
        }
        return signTypeface;
    }

    public int getPointFontNumber() {
        return pointFontNumber;
    }

    public void setPointFontNumber(int pointFontNumber) {
        if (this.pointFontNumber != pointFontNumber) {
            this.pointFontNumber = pointFontNumber;
        }
    }

    public void setPointColor(String pointColor) {
        int colorCode;
        // Null or empty text falls back to opaque black. Any other text goes to Color.parseColor,
        // which throws on an unrecognized format.
        if (StringUtils.isNullOrEmpty(pointColor)) {
            colorCode = defaultPointColor;
        } else {
            colorCode = Color.parseColor(pointColor);
        }
        if (this.pointColor != colorCode) {
            this.pointColor = colorCode;
            // Opacity follows the parsed alpha, e.g. "#80FF0000" sets pointOpacity to 128.
            setPointOpacity(Color.alpha(colorCode));
            resetPointPaint();
            resetFontPaint();
        }
    }

    public void setPointColor(int pointColor) {
        this.pointColor = pointColor;
        resetPointPaint();
    }

    public void setPointFontSize(float pointFontSize) {
        if (this.pointFontSize != pointFontSize) {
            // Stores twice the requested size, so 12 becomes a text size of 24 in the font paint.
            this.pointFontSize = pointFontSize * 2;
            resetFontPaint();
        }
    }

    public float getPointSize() {
        return pointSize;
    }

    public Paint getPointPaint() {
        Paint paint;
        if (pointPaint != null) {
            paint = pointPaint;
        } else {
            pointPaint = createPointPaint();
            paint = pointPaint;
        }
        return paint;
    }

    private Paint createPointPaint() {
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(pointColor);
        mPaint.setAlpha(pointOpacity);
        mPaint.setTextSize(pointSize);
        // Shapes without fill (the empty circle, cross and X) and the non-shape kinds are drawn as
        // outlines using the border width; filled shapes ignore the width.
        if (!pointStyle.hasFill) {
            mPaint.setStrokeWidth(marksBorderWidth);
            mPaint.setStyle(Paint.Style.STROKE);
        } else {
            mPaint.setStyle(Paint.Style.FILL);
        }
        return mPaint;
    }

    private void resetPointPaint() {
        pointPaint = null;
    }

    public Paint getFontPaint() {
        Paint paint;
        if (fontPaint != null) {
            paint = fontPaint;
        } else {
            fontPaint = createFontPaint();
            paint = fontPaint;
        }
        return paint;
    }

    private Paint createFontPaint() {
        Paint paint = null;
        // With no positive font size the method returns null, nothing is cached, and every
        // getFontPaint call tries again.
        if (pointFontSize > 0) {
            paint = new Paint();
            paint.setAntiAlias(true);
            try {
                // A typeface that fails to load is logged, and the paint keeps its default
                // typeface so drawing still works.
                paint.setTypeface(getSignTypeface());
            } catch (Exception e) {
                Log.e(TAG, String.format("Problem with typeface [%s]: %s",
                        pointFontName, e.getMessage()));
            }
            paint.setColor(pointColor);
            paint.setAlpha(pointOpacity);
            paint.setTextSize(pointFontSize);
        }
        return paint;
    }

    private void resetFontPaint() {
        fontPaint = null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Field order here defines the parcel layout that the Parcel constructor reads back;
        // adding a field means changing both in step.
        dest.writeString(pointStyle == null ? null : pointStyle.toString());
        dest.writeFloat(marksBorderWidth);
        dest.writeFloat(pointSize);
        dest.writeString(pointFontName);
        dest.writeString(pointFontFilePath);
        dest.writeInt(pointFontNumber);
        dest.writeInt(pointOpacity);
        dest.writeString(pointGraphicsFilePath);
        dest.writeInt(pointColor);
        dest.writeFloat(pointFontSize);
    }

    public static final Parcelable.Creator<PointSymbolizer> CREATOR = new Parcelable.Creator<PointSymbolizer>() {
        @Override
        public PointSymbolizer createFromParcel(Parcel source) {
            return new PointSymbolizer(source);
        }

        @Override
        public PointSymbolizer[] newArray(int size) {
            return new PointSymbolizer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
