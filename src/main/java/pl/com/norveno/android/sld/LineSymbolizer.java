/*
 * Line style symbolizer. It wraps a Stroke and lazily builds an anti-aliased Android Paint from
 * it, cached until setStroke or a stroke setter clears it. A caller may also inject a paint
 * directly. The paint is never parcelled, so after unparcelling it is rebuilt on first use.
 */
package pl.com.norveno.android.sld;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class LineSymbolizer extends BaseSymbolizer {

    public LineSymbolizer(Parcel in) {
        // The base fields come first and then the stroke, in the order writeToParcel writes them.
        super(in);
        stroke = in.readParcelable(Stroke.class.getClassLoader());
    }

    private Stroke stroke;
    private Paint lineStrokePaint = null;

    public LineSymbolizer(String sldFile, float minScale, float maxScale) {
        super(sldFile, minScale, maxScale);
    }

    public void setStroke(Stroke stroke) {
        resetLineStrokePaint();
        this.stroke = stroke;
    }

    public void setStrokePaint(Paint strokePaint) {
        // An injected paint is returned as is until setStroke or a stroke setter discards it.
        this.lineStrokePaint = strokePaint;
    }

    public Paint getLineStrokePaint() {
        // When the stroke is missing or has no colour the result is null and nothing is cached, so
        // each later call tries to build the paint again.
        return this.lineStrokePaint != null ? this.lineStrokePaint
                : (this.lineStrokePaint = createLineStrokePaint());
    }

	/**
	 * Ignored when no stroke is set. Otherwise the cached paint is dropped so the next
	 * getLineStrokePaint reflects the new colour.
	 */
	public void setStrokeColor(int color) {
		if (stroke != null) {
			stroke.setStrokeColor(color);
			resetLineStrokePaint();
		}
	}

    public void setStrokeWidth(int width) {
        if (stroke != null) {
			stroke.setStrokeWidth(width);
			resetLineStrokePaint();
		}
    }

	public void setStrokeDashArray(float[] dashLines) {
		if (stroke != null) {
	    	stroke.setStrokeDashArray(dashLines);	    	
	    	resetLineStrokePaint();
	    }
	}

    /**
     * Pędzel używany przy rysowaniu linii.
     * @return Pędzel lub null, jeśli nie udało się go utworzyć.
     */
    private Paint createLineStrokePaint() {
    	if (stroke == null) {
    		Log.e(LineSymbolizer.class.getSimpleName(), "Stroke is null!");
    		return null;
    	}
    	Paint paint;
		if (stroke.getStrokeColor() != null) {
    		paint = new Paint();
    		paint.setAntiAlias(true);
    		paint.setColor(stroke.getStrokeColor());
    		paint.setStyle(Paint.Style.STROKE);
    		paint.setStrokeWidth(stroke.getStrokeWidth());
    		paint.setStrokeCap(stroke.getStrokeCapType());
    		paint.setStrokeJoin(stroke.getStrokeJoinType());
    		// DashPathEffect needs at least two intervals (on and off lengths). Phase 0 starts the
    		// dash pattern at the beginning of the line.
    		DashPathEffect dpe = new DashPathEffect(stroke.getStrokeDashArray(), 0);
			paint.setPathEffect(dpe);
			// Must come after setColor, because setColor also sets alpha from the colour's own
			// alpha channel and would overwrite the stroke opacity.
			paint.setAlpha(stroke.getStrokeOpacity());
    	} else {
    		paint = null;
    	}
    	return paint;
    }

	private void resetLineStrokePaint() {
		lineStrokePaint = null;
	}

	public Stroke getStroke() {
		return stroke;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(stroke, flags);
	}

	public static final Parcelable.Creator<LineSymbolizer> CREATOR = new Parcelable.Creator<LineSymbolizer>() {
	    public LineSymbolizer createFromParcel(Parcel in) {
	        return new LineSymbolizer(in);
	    }

	    public LineSymbolizer[] newArray(int size) {
	        return new LineSymbolizer[size];
	    }
	};
}
