/*
 * Holds a polygon's stroke and fill settings and turns them into two lazily built, cached Paints,
 * one for the outline and one for the interior. Setters that go through this class change the
 * Stroke or Fill and then drop the matching cached paint, so the next getter rebuilds it. The main
 * color is the pattern mark's color for pattern fills and the plain fill color otherwise, and the
 * color helpers edit its alpha or its RGB parts separately. Stroke and fill travel through a
 * Parcel after the base fields. Cached paints do not travel and are rebuilt on demand.
 */
package pl.com.norveno.android.sld;

import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Parcel;
import android.os.Parcelable;

public class PolygonSymbolizer extends BaseSymbolizer {

    private Stroke stroke = null;

    private Fill fill = null;

    private Paint polygonFillPaint = null;
    private Paint polygonStrokePaint = null;

    public PolygonSymbolizer(String sldName, float minVisibleScale,
            float maxVisibleScale) {
        super(sldName, minVisibleScale, maxVisibleScale);
    }

    /**
     * Reads stroke, then fill, matching writeToParcel; either may come back null.
     */
    public PolygonSymbolizer(Parcel source) {
        super(source);
        stroke = source.readParcelable(Stroke.class.getClassLoader());
        fill = source.readParcelable(Fill.class.getClassLoader());
    }

    public Stroke getStroke() {
        return stroke;
    }

    public Fill getFill() {
        return fill;
    }

    /**
     * When createPolygonStrokePaint yields null, nothing is cached and each call tries again.
     */
    public Paint getPolygonStrokePaint() {
        Paint paint;
        if (polygonStrokePaint != null) {
            paint = polygonStrokePaint;
        } else {
            polygonStrokePaint = createPolygonStrokePaint();
            paint = polygonStrokePaint;
        }
        return paint;
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
        resetPolygonStrokePaint();
    }
    
    public void setStrokeDashArray(float[] strokeDashArray) {
        // With no stroke these setters do nothing, so a stroke must be set first.
        if (stroke != null) {
            stroke.setStrokeDashArray(strokeDashArray);
            resetPolygonStrokePaint();
        }
    }
    
    public void setStrokeColor(int argbColor) {
        if (stroke != null) {
            stroke.setStrokeColor(argbColor);
            resetPolygonStrokePaint();
        }
    }
    
    public void setStrokeWidth(int strokeWidth) {
        if (stroke != null) {
            stroke.setStrokeWidth(strokeWidth);
            resetPolygonStrokePaint();
        }
    }

    public void setFill(Fill fill) {
        this.fill = fill;
        resetPolygonFillPaint();
    }

    /**
     * Requires a non-null fill; the other color helpers build on this value.
     */
    public int getMainColor() {
        int mainColor = hasPatternFill() ? fill.getPatternFillColor() : fill
                .getFillColor();
        return mainColor;
    }

    public int getMainColorWithoutAlpha() {
        int mainColor = getMainColor();
        // Forces full opacity, e.g. 0x80336699 becomes 0xFF336699.
        return Color.argb(255, Color.red(mainColor), Color.green(mainColor),
                Color.blue(mainColor));
    }

    public void setMainColorPreservingAlpha(int argbColor) {
        int argbOldColor = getMainColor();
        int oldAlpha = Color.alpha(argbOldColor);
        // Takes red, green and blue from the argument and alpha from the current color, e.g.
        // current 0x80000000 and argument 0xFFAABBCC give 0x80AABBCC.
        int colorWithAlpha = Color.argb(oldAlpha, Color.red(argbColor),
                Color.green(argbColor), Color.blue(argbColor));
        setMainColor(colorWithAlpha);
    }

    public void setMainColor(int argbColor) {
        if (hasPatternFill()) {
            fill.setFillMarkStrokeColor(argbColor);
            resetPolygonFillPaint();
        } else {
            int opacity = Color.alpha(argbColor);
            fill.setFillColor(argbColor);
            fill.setFillOpacity(opacity);
            // Paint.setColor also sets alpha, so updating the cached paint in place keeps it in
            // step without a rebuild.
            if (polygonFillPaint != null) {
                polygonFillPaint.setColor(argbColor);
            }
        }
    }
    
    public void setFillColorAlpha(int alpha) {
        int argbOldColor = getMainColor();
        // Keeps the current RGB and replaces only the alpha, e.g. alpha 64 on 0xFF336699 gives
        // 0x40336699.
        int colorWithAlpha = Color.argb(alpha, Color.red(argbOldColor),
                Color.green(argbOldColor), Color.blue(argbOldColor));
        setMainColor(colorWithAlpha);
    }

    private Paint createPolygonStrokePaint() {
        Paint mPaint = null;
        // No paint is produced for a missing stroke or for a stroke without a color.
        if (stroke != null && stroke.getStrokeColor() != null) {
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setColor(stroke.getStrokeColor());
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(stroke.getStrokeWidth());
            // Phase 0 starts the dash pattern at the beginning of each path.
            DashPathEffect dpe = new DashPathEffect(
                    stroke.getStrokeDashArray(), 0f);
            mPaint.setPathEffect(dpe);
            // Set after the color, so the stroke opacity overrides any alpha in the stroke color.
            mPaint.setAlpha(stroke.getStrokeOpacity());
        }
        return mPaint;
    }

    private void resetPolygonStrokePaint() {
        polygonStrokePaint = null;
    }

    public String getFillPatternType() {
        return fill != null ? fill.getFillMark() : null;
    }

    public void setFillPattern(ShapeSymbols shapeSymbols) {
        if (fill != null) {
            fill.setFillMark(shapeSymbols.toString());
            resetPolygonFillPaint();
        }
    }

    public boolean hasNoStroke() {
        return stroke == null;
    }

    public boolean hasSolidStroke() {
        return !hasNoStroke() && stroke.isSolidLine();
    }

    public boolean hasNoFill() {
        return fill == null;
    }

    /**
     * @return true if polygon has a pattern fill
     */
    public boolean hasPatternFill() {
        return !hasNoFill() && fill.isPatternFill();
    }

    public Paint getPolygonFillPaint() {
        Paint paint;
        if (polygonFillPaint != null) {
            paint = polygonFillPaint;
        } else {
            polygonFillPaint = createPolygonFillPaint();
            paint = polygonFillPaint;
        }
        return paint;
    }

    private BitmapShader getBitmapShader() {
        return new BitmapShader(fill.getGraphicsFillBitmap(),
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    private Paint createPolygonFillPaint() {
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(false);
        if (fill != null) {
            // A bitmap fill takes precedence: it is tiled with REPEAT in both directions under the
            // default FILL style, and the plain color is then ignored.
            if (fill.getGraphicsFillBitmap() == null) {
                if (fill.getFillColor() != null) {
                    mPaint.setColor(fill.getFillColor());
                    mPaint.setStyle(Paint.Style.FILL);
                } else {
                    // A fill with neither a bitmap nor a color yields no paint, and the cache
                    // stays empty.
                    return null;
                }
            } else {
                mPaint.setShader(getBitmapShader());
            }
            // Applied last, so the fill opacity replaces the alpha taken from the fill color.
            mPaint.setAlpha(fill.getFillOpacity());
        } else {
            mPaint = null;
        }
        return mPaint;
    }

    private void resetPolygonFillPaint() {
        polygonFillPaint = null;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(stroke, flags);
        dest.writeParcelable(fill, flags);
    }

    public static final Parcelable.Creator<PolygonSymbolizer> CREATOR = new Parcelable.Creator<PolygonSymbolizer>() {
        @Override
        public PolygonSymbolizer createFromParcel(Parcel source) {
            return new PolygonSymbolizer(source);
        }

        @Override
        public PolygonSymbolizer[] newArray(int size) {
            return new PolygonSymbolizer[size];
        }
    };
}
