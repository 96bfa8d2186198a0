/*
 * Draws one sample point at the centre of a frame whose height comes from a dimension resource and
 * whose width is twice that. An optional halo is drawn first, beneath the point.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.drawing.DrawGeometry;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.sld.PointSymbolizer;

public class StylePointUniqueValuePreview extends View {
    private PointSymbolizer pointSymbolizer;
    private boolean withHalo;

    private PointSymbolizer haloSymbolizer;
    private PointF canvasCenter;


    public StylePointUniqueValuePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        withHalo = false;
        canvasCenter = new PointF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The pixel dimension is truncated to int; for 48 px the view is 96 by 48 and the point
        // centre is (48, 24).
        final int h = (int)getResources().getDimension(R.dimen.style_frame_size);
        final int w = h * 2; // twice wider than higher

        canvasCenter.set(w/2f, h/2f);

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // pointSymbolizer must be set before drawing, and haloSymbolizer too once setHalo(true)
        // has been called.
        if (withHalo) {
            DrawGeometry.drawPointOnCanvas(canvas, canvasCenter, haloSymbolizer);
        }
        DrawGeometry.drawPointOnCanvas(canvas, canvasCenter, pointSymbolizer);
        super.onDraw(canvas);
    }

    /**
     * Stores the reference only; setHalo triggers the redraw.
     */
    public void setPointSymbolizer(PointSymbolizer pointSymbolizer) {
        this.pointSymbolizer = pointSymbolizer;
    }

    public void setHaloSymbolizer(PointSymbolizer haloSymbolizer) {
        this.haloSymbolizer = haloSymbolizer;
    }

    public void setHalo(boolean withHalo) {
        this.withHalo = withHalo;
        invalidate();
    }
}
