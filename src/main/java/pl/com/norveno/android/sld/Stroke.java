/*
 * Holds the outline settings of a symbol (width, dash pattern, opacity, color, cap and join) and
 * carries them across an Android Parcel. The no-argument constructor fills every field with the
 * class defaults, and the setters replace single values. writeToParcel writes the fields in the
 * exact order the Parcel constructor reads them back, so the two must change together. Color may
 * be null, which is what an empty or null string given to setStrokeColor leaves behind.
 */
package pl.com.norveno.android.sld;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class Stroke implements Parcelable {

    /**
     * Starts at 1 through this initializer, which runs before either constructor body.
     */
    private float strokeWidth = defaultWidth;

    /**
     * Read by isSolidLine, which reports a solid line when the array has at least two entries and
     * the second is zero, as in the default {1, 0}.
     */
    private float[] strokeDashArray;

    private int strokeOpacity;

    /**
     * Boxed so that null can mean no color.
     */
    private Integer strokeColor;

    private Paint.Cap strokeCapType;

    private Paint.Join strokeJoinType;

    private static final String defaultColor = "#000000";

    private static final int defaultOpacity = 255;

    private static final float defaultWidth = 1f;

    /**
     * Arrays are mutable, so the no-argument constructor and setStrokeDashArray store clones
     * rather than this shared instance.
     */
    public static final float[] defaultStrokeDashArray = {1f, 0f};

    public static final Paint.Cap defaultStrokeCapType = Paint.Cap.BUTT;

    public static final Paint.Join defaultStrokeJoinType = Paint.Join.MITER;

    public static final Parcelable.Creator<Stroke> CREATOR = new Parcelable.Creator<Stroke>() {
        @Override
        public Stroke createFromParcel(Parcel in) {
            return new Stroke(in);
        }

        @Override
        public Stroke[] newArray(int size) {
            return new Stroke[size];
        }
    };

    public Stroke() {
        strokeDashArray = defaultStrokeDashArray.clone();

        strokeOpacity = defaultOpacity;

        strokeCapType = defaultStrokeCapType;

        strokeJoinType = defaultStrokeJoinType;

        setStrokeColor(defaultColor);
    }

    public Stroke(Parcel in) {
        // Defaults are set first so that cap and join keep them when the parcel holds a null
        // string for either.
        strokeDashArray = new float[]{1f, 0f};

        strokeOpacity = defaultOpacity;

        strokeCapType = defaultStrokeCapType;

        strokeJoinType = defaultStrokeJoinType;

        // Read as a nullable value because writeToParcel writes the boxed color with writeValue,
        // which also records null.
        strokeColor = (Integer) in.readValue(Integer.class.getClassLoader());
        strokeWidth = in.readFloat();
        strokeDashArray = in.createFloatArray();
        strokeOpacity = in.readInt();
        String tmpStrokeCapType = in.readString();
        if (tmpStrokeCapType != null) {
            strokeCapType = Paint.Cap.valueOf(tmpStrokeCapType);
        }

        String tmpStrokeJoinType = in.readString();
        if (tmpStrokeJoinType != null) {
            strokeJoinType = Paint.Join.valueOf(tmpStrokeJoinType);
        }
    }

    public void setStrokeCapType(String strokeCapType) {
        // Paint.Cap.valueOf throws IllegalArgumentException for any name other than BUTT, ROUND or
        // SQUARE after upper-casing, and a null argument throws NullPointerException. For example,
        // "round" maps to ROUND. Locale.ENGLISH keeps the upper-casing independent of the device
        // language.
        switch (Paint.Cap.valueOf(strokeCapType.toUpperCase(Locale.ENGLISH))) {
            case BUTT:
                this.strokeCapType = Paint.Cap.BUTT;
                break;
            case ROUND:
                this.strokeCapType = Paint.Cap.ROUND;
                break;
            case SQUARE:
                this.strokeCapType = Paint.Cap.SQUARE;
                break;
        }
    }

    public Paint.Cap getStrokeCapType() {
        return strokeCapType;
    }

    public void setStrokeJoinType(String strokeJoinType) {
        switch (Paint.Join.valueOf(strokeJoinType.toUpperCase(Locale.ENGLISH))) {
            case BEVEL:
                this.strokeJoinType = Paint.Join.BEVEL;
                break;
            case MITER:
                this.strokeJoinType = Paint.Join.MITER;
                break;
            case ROUND:
                this.strokeJoinType = Paint.Join.ROUND;
                break;
        }
    }

    public Paint.Join getStrokeJoinType() {
        return strokeJoinType;
    }

    public void setStrokeOpacity(int strokeOpacity) {
        if (this.strokeOpacity != strokeOpacity) {
            this.strokeOpacity = strokeOpacity;
        }
    }

    public int getStrokeOpacity() {
        return strokeOpacity;
    }

    public void setStrokeColor(String strokeColorStr) {
        // A null or empty string clears the color to null. Otherwise Color.parseColor reads forms
        // such as "#000000" and throws IllegalArgumentException on text it cannot parse.
        Integer newColor = StringUtils.isNullOrEmpty(strokeColorStr) ? null
                : Color.parseColor(strokeColorStr);

        if (!NumberUtils.equals(this.strokeColor, newColor)) {
            this.strokeColor = newColor;
        }
    }

    public void setStrokeColor(int newColor) {
        this.strokeColor = newColor;
    }

    public Integer getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeWidth(float strokeWidth) {
        if (this.strokeWidth != strokeWidth) {
            this.strokeWidth = strokeWidth;
        }
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Null restores the default {1, 0} pattern. A non-null array is cloned, so later writes by the
     * caller into their array do not reach this stroke.
     */
    public void setStrokeDashArray(float[] strokeDashArray) {
        this.strokeDashArray = strokeDashArray == null ? defaultStrokeDashArray.clone()
                : strokeDashArray.clone();
    }

    public boolean isSolidLine() {
        // For example, {5, 3} is dashed and {1, 0} is solid. A one-entry array or null gives
        // false.
        return strokeDashArray != null && strokeDashArray.length > 1 && strokeDashArray[1] == 0;
    }

    public float[] getStrokeDashArray() {
        // Returns the stored array itself, so writes into it change this stroke.
        return strokeDashArray;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(strokeColor);
        dest.writeFloat(strokeWidth);
        // A null array is written as the default pattern, so a round trip through the Parcel
        // constructor yields a non-null array.
        if (strokeDashArray != null) {
            dest.writeFloatArray(strokeDashArray);
        } else {
            dest.writeFloatArray(defaultStrokeDashArray);
        }
        dest.writeInt(strokeOpacity);
        // Enum names are written so the Parcel constructor can rebuild them with valueOf. These
        // lines need cap and join to be non-null.
        dest.writeString(strokeCapType.toString());
        dest.writeString(strokeJoinType.toString());
    }
}
