/*
 * Draws a sample zigzag line through four fixed ratio points with a line symbolizer's stroke
 * paint, and puts an underlay stroke beneath it for the dashed-with-colour style. The path is
 * built during measurement and then kept. Its pixel size lives in static fields shared by every
 * instance, and a configuration change clears them so the next measurement rebuilds the path. A
 * style change can be applied at once, or through a short fade out and back in.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import pl.com.norveno.android.sld.LineSymbolizer;

public class StyleLinePreview extends View {
    /**
     * Total crossfade time in milliseconds; the fade out and the fade in each take half, 50 ms.
     */
    private static final long CROSSFADE_DURATION = 100L;

    //preview line is defined by 4 points, each x-y coordinate as a ratio to screen width or height

    private static final float[] POINT_X_RATIOS = new float[]{0.0f, 0.3f, 0.67f, 1.0f};
    private static final float[] POINT_Y_RATIOS = new float[]{0.8f, 0.2f, 0.7f, 0.3f};

    private LineSymbolizer lineSymbolizer;
    private LineSymbolizer underlaySymbolizer;
    private Path previewPath;
    private LineStyle lineStyle;
    int drawCount = 0;
    int measure = 0;
    /**
     * Static, so all instances share one size; zero in either field means the path is rebuilt on
     * the next measure.
     */
    private static int w = 0;
    private static int h = 0;

    public StyleLinePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measure = 0;
        Log.w(getClass().getName(), "onMeasure called. Total draws:" + Integer.toString(measure));
        // The path is built only on the first measure or after a configuration change; later
        // measures reuse it. At 768 by 256 the points are (0, 204.8), (230.4, 51.2), (514.56,
        // 179.2) and (768, 76.8).
        if (previewPath == null || w == 0 || h == 0) {
            w = 768;
            h = 256;
            previewPath = new Path();

            if (POINT_X_RATIOS.length != POINT_Y_RATIOS.length || POINT_X_RATIOS.length == 0) {
                throw new IllegalStateException("Invalid preview line params");
            }
            previewPath.moveTo(w * POINT_X_RATIOS[0], h * POINT_Y_RATIOS[0]);
            for (int i = 1; i < POINT_X_RATIOS.length; i++) {
                previewPath.lineTo(w * POINT_X_RATIOS[i], h * POINT_Y_RATIOS[i]);
            }
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        w = 0;
        h = 0;
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The line symbolizer must be set before the first draw, and the underlay one as well when
        // the style is dashed with colour. A zero stroke width skips all drawing; the underlay
        // goes first so the main stroke lands on top.
        if (lineSymbolizer.getStroke().getStrokeWidth() != 0f) {
            if (LineStyle.DASHED_WITH_COLOR.equals(lineStyle)) {
                canvas.drawPath(previewPath, underlaySymbolizer.getLineStrokePaint());
            }
            canvas.drawPath(previewPath, lineSymbolizer.getLineStrokePaint());
        }
        super.onDraw(canvas);
    }

    /**
     * Only stores the reference; the view redraws on the next invalidate, for example from
     * setLineStyle.
     */
    public void setLineSymbolizer(LineSymbolizer lineSymbolizer) {
        this.lineSymbolizer = lineSymbolizer;
    }

    public void setUnderlaySymbolizer(LineSymbolizer underlaySymbolizer) {
        this.underlaySymbolizer = underlaySymbolizer;
    }

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
        invalidate();
    }

    /**
     * Fades to 20% alpha, and only when that fade ends does it swap the style on the UI thread,
     * redraw and fade back to full. The fade-in clears the listener so its end does not run the
     * swap again.
     */
    public void animatedSetLineStyle(final LineStyle lineStyle) {
        animate()
                .alpha(0.2f)
                .setDuration(CROSSFADE_DURATION / 2)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                StyleLinePreview.this.lineStyle = lineStyle;
                                invalidate();
                                animate().alpha(1.0f)
                                        .setDuration(CROSSFADE_DURATION / 2)
                                        .setListener(null);
                            }
                        }); // post
                    }


                });
    }

}
