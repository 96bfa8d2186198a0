/*
 * Draws a sample quadrilateral through four fixed ratio points in a frame sized from a dimension
 * resource, twice as wide as high. Fill style and stroke style choose which of the polygon
 * symbolizer's paints are drawn. For the dashed-with-colour style an underline stroke is drawn
 * beneath. The outline is rebuilt on every measure, and a fill pattern change can fade out and
 * back in.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.ShapeSymbols;

public class StylePolygonUniqueValuePreview extends View {
    private static final long CROSSFADE_DURATION = 100L;

    //preview polygon is defined by 4 points, each x-y coordinate as a ratio to screen width or height
    private static final float[] POINT_X_RATIOS = new float[] {0.25f, 0.15f, 0.8f, 0.7f};
    private static final float[] POINT_Y_RATIOS = new float[] {0.1f, 0.8f, 0.95f, 0.3f};

    private PolygonSymbolizer polygonSymbolizer;
    private PolygonSymbolizer underlineSymbolizer;
    private final Path previewPath;
    private FillStyle fillStyle;
    private LineStyle strokeStyle;

    public StylePolygonUniqueValuePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        previewPath = new Path(); // new path object is created only in constructor, reused later
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // getDimension returns pixels for the current density, and the cast truncates them; for 48
        // px the frame is 96 by 48.
        final int h = (int)getResources().getDimension(R.dimen.style_frame_size);
        final int w = h * 2; // twice wider than higher

        setMeasuredDimension(w, h);

        if (POINT_X_RATIOS.length != POINT_Y_RATIOS.length || POINT_X_RATIOS.length == 0) {
            throw new IllegalStateException("Invalid preview polygon params");
        }

        final int previewPoints = POINT_X_RATIOS.length;
        // Reset is needed because the path object is kept. For a 96 by 48 frame the points come to
        // (24, 4.8), (14.4, 38.4), (76.8, 45.6) and (67.2, 14.4), and close joins the last point
        // back to the first.
        previewPath.reset();
        previewPath.moveTo(w * POINT_X_RATIOS[0], h * POINT_Y_RATIOS[0]);
        for (int i=1; i<previewPoints; i++) {
            previewPath.lineTo(w*POINT_X_RATIOS[i], h*POINT_Y_RATIOS[i]);
        }
        previewPath.close();
    }

    /**
     * Stores the reference only; setFillStyle or setStrokeStyle triggers the redraw.
     */
    public void setPolygonSymbolizer(PolygonSymbolizer polygonSymbolizer) {
        this.polygonSymbolizer = polygonSymbolizer;
    }

    public void setPolygonUnderlineSymbolizer(PolygonSymbolizer underlineSymbolizer) {
        this.underlineSymbolizer = underlineSymbolizer;
    }

    public void setFillStyle(FillStyle fillStyle) {
        this.fillStyle = fillStyle;
        invalidate();
    }

    public void setStrokeStyle(LineStyle lineStyle) {
        this.strokeStyle = lineStyle;
        invalidate();
    }

    /**
     * Fades to 20% alpha over 50 ms, and once that ends sets the pattern on the polygon
     * symbolizer, which must already be set, then redraws and fades back to full. The fade-in runs
     * with no listener, so its end does not trigger the change again.
     */
    public void animatedSetFillPattern(final ShapeSymbols fillPattern) {
        animate()
                .alpha(0.2f)
                .setDuration(CROSSFADE_DURATION / 2)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                polygonSymbolizer.setFillPattern(fillPattern);
                                invalidate();
                                animate().alpha(1.0f)
                                        .setDuration(CROSSFADE_DURATION / 2)
                                        .setListener(null);
                            }
                        }); // post
                    }
                });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layers go underline stroke, then fill, then stroke, so the underline stays at the
        // bottom. A null fill or stroke style does not equal NONE, so before any style is set both
        // layers are drawn. The underline symbolizer is read only for dashed-with-colour.
        if (LineStyle.DASHED_WITH_COLOR.equals(strokeStyle)) {
            canvas.drawPath(previewPath, underlineSymbolizer.getPolygonStrokePaint());
        }
        if (!FillStyle.NONE.equals(fillStyle)) {
            canvas.drawPath(previewPath, polygonSymbolizer.getPolygonFillPaint());
        }
        if (!LineStyle.NONE.equals(strokeStyle)) {
            canvas.drawPath(previewPath, polygonSymbolizer.getPolygonStrokePaint());
        }
        super.onDraw(canvas);
    }
}
