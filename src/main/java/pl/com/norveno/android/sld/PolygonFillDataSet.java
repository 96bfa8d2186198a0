/*
 * Carries the settings of a pattern fill mark (its type, stroke color and width, bitmap fill color
 * and a tile size), and can be copied, parcelled and turned into a stroke Paint. Colors are
 * nullable Integers written with writeValue so that null survives the parcel. The Parcel
 * constructor reads fields in the order writeToParcel writes them.
 */
package pl.com.norveno.android.sld;

import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

public class PolygonFillDataSet implements Parcelable, Cloneable {
    
    private String markType;

    /**
     * Null when no stroke color is set; getMarkStrokePaint needs it non-null, because
     * Paint.setColor takes an int.
     */
    private Integer markStrokeColor;

    private float markStrokeWidth;

    private Integer bitmapFillColor;

    private float bitmapSize;

    public PolygonFillDataSet() {
    }
    
    /**
     * readValue with the Integer class loader lets a null color come back as null rather than 0.
     */
    public PolygonFillDataSet(Parcel source) {
        markType = source.readString();
        markStrokeColor = (Integer) source.readValue(Integer.class
                .getClassLoader());
        markStrokeWidth = source.readFloat();
        bitmapFillColor = (Integer) source.readValue(Integer.class
                .getClassLoader());
        bitmapSize = source.readFloat();
    }
    
    public PolygonFillDataSet(PolygonFillDataSet src) {
        markType = src.markType;
        markStrokeColor = src.markStrokeColor;
        markStrokeWidth = src.markStrokeWidth;
        bitmapFillColor = src.bitmapFillColor;
        bitmapSize = src.bitmapSize;
    }

    /**
     * Builds the copy through the copy constructor instead of Object.clone, so no
     * CloneNotSupportedException can arise. All fields are immutable values, so the copy shares
     * nothing that can change.
     */
    @Override
    public PolygonFillDataSet clone() {
        return new PolygonFillDataSet(this);
    }

    public String getMarkType() {
        return markType;
    }

    public void setMarkType(String markType) {
        this.markType = markType;
    }

    public Integer getMarkStrokeColor() {
        return markStrokeColor;
    }

    public Integer getBitmapFillColor() {
        return bitmapFillColor;
    }

    public void setBitmapFillColor(Integer bitmapFillColor) {
        this.bitmapFillColor = bitmapFillColor;
    }

    public void setMarkStrokeColor(Integer markStrokeColor) {
        this.markStrokeColor = markStrokeColor;
    }

    public float getMarkStrokeWidth() {
        return markStrokeWidth;
    }

    public void setMarkStrokeWidth(float markStrokeWidth) {
        this.markStrokeWidth = markStrokeWidth;
    }

    /**
     * Sets the raw size that getMarkSize later rounds; getBitmapSize returns whatever is stored at
     * that moment.
     */
    public void setMarkSize(float bitmapSize) {
        this.bitmapSize = bitmapSize;
    }

    public float getBitmapSize() {
        return bitmapSize;
    }

    /**
     * Rounds bitmapSize up to the next divisor of the 256-pixel side and stores the result, so
     * tiles fit the bitmap exactly. For example, 5 becomes 8, 10 becomes 16 and 16 stays. With 0,
     * the remainder is NaN, so it steps once to 1. A fraction is dropped first, so 5.5 becomes 8,
     * and a size above 256 becomes 256.
     */
    public float getMarkSize() {
        int bitmapSideLength = 256; // One bitmap side is 256 pixels.
        // A size that already divides 256, such as 32, is returned unchanged and the field is not
        // touched.
        if (bitmapSideLength % bitmapSize == 0.0) {
            return bitmapSize;
        } else {
            bitmapSize = Math.min((float) Math.floor(bitmapSize), bitmapSideLength - 1);
            do {
                bitmapSize++;
            } while (bitmapSideLength % bitmapSize != 0.0);
            return bitmapSize;
        }
    }
    
    /**
     * A new paint without anti-aliasing is built on each call, so callers may change it freely.
     */
    public Paint getMarkStrokePaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setColor(markStrokeColor);
        paint.setStrokeWidth(markStrokeWidth);
        return paint;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(markType);
        dest.writeValue(markStrokeColor);
        dest.writeFloat(markStrokeWidth);
        dest.writeValue(bitmapFillColor);
        dest.writeFloat(bitmapSize);
    }

    public static final Parcelable.Creator<PolygonFillDataSet> CREATOR = new Parcelable.Creator<PolygonFillDataSet>() {
        @Override
        public PolygonFillDataSet createFromParcel(Parcel source) {
            return new PolygonFillDataSet(source);
        }

        @Override
        public PolygonFillDataSet[] newArray(int size) {
            return new PolygonFillDataSet[size];
        }
    };
        
}
