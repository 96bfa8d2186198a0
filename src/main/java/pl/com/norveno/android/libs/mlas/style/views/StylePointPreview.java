/*
 * Draws one sample point mark at the centre of a fixed 512 by 256 pixel view with a point
 * symbolizer. A halo symbolizer can be drawn first, beneath it. Changing the mark through
 * animatedSetMark updates both symbolizers during a short fade, so the halo keeps the same shape
 * as the point.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.drawing.DrawGeometry;
import pl.com.norveno.android.sld.PointSymbolizer;

public class StylePointPreview extends View {
    private static final long CROSSFADE_DURATION = 100L;

    public static final int DEFAULT_POINT_RADIUS_SIZE = 30;
    public static final int HALO_THICKNESS = 3;

    private PointSymbolizer pointSymbolizer;
    private boolean withHalo;

    private PointSymbolizer haloSymbolizer;
    private PointF canvasCenter;


    public StylePointPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        withHalo = false;
        canvasCenter = new PointF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The parent's result is replaced by this fixed size, and the centre (256, 128) is
        // computed here for onDraw to use.
        final int w = 512;
        final int h = 256;

        canvasCenter.set(w/2f, h/2f);

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The halo is drawn first so the point covers it. haloSymbolizer must be set whenever the
        // halo is on, and pointSymbolizer always before the view draws.
        if (withHalo) {
            DrawGeometry.drawPointOnCanvas(canvas, canvasCenter, haloSymbolizer);
        }
        DrawGeometry.drawPointOnCanvas(canvas, canvasCenter, pointSymbolizer);
        super.onDraw(canvas);
    }

    public void setPointSymbolizer(PointSymbolizer pointSymbolizer) {
        // Only stores the reference; nothing is redrawn until setHalo or another invalidate.
        this.pointSymbolizer = pointSymbolizer;
    }

    public void setHaloSymbolizer(PointSymbolizer haloSymbolizer) {
        this.haloSymbolizer = haloSymbolizer;
    }

    public void setHalo(boolean withHalo) {
        this.withHalo = withHalo;
        invalidate();
    }

    /**
     * Fades to 20% alpha over 50 ms, then sets the mark on both symbolizers, which must both be
     * set, redraws and fades back in. The fade-in runs with no listener so its end does not repeat
     * the change.
     */
    public void animatedSetMark(final PointSymbolizer.Marks mark) {
        animate()
                .alpha(0.2f)
                .setDuration(CROSSFADE_DURATION/2)
                .setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animator) {
                        post(new Runnable() {  // queue the change on the UI thread
                            @Override
                            public void run() {
                                pointSymbolizer.setPointStyle(mark);
                                haloSymbolizer.setPointStyle(mark);
                                invalidate();
                                animate().alpha(1.0f)
                                        .setDuration(CROSSFADE_DURATION/2)
                                        .setListener(null);
                            }
                        }); // post
                    }
                });
    }
}
