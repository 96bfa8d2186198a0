/*
 * Draws a sample quadrilateral in a fixed 512 by 256 pixel view using a polygon symbolizer's fill
 * and stroke paints. The fill style and the stroke style decide which layers appear. For the
 * dashed-with-colour style an extra underline stroke is drawn first. A fill pattern change can be
 * shown through a short fade that edits the polygon symbolizer itself.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.ShapeSymbols;

public class StylePolygonPreview extends View {

    private static final long CROSSFADE_DURATION = 100L;

    //preview polygon is defined by 4 points, each x-y coordinate as a ratio to screen width or height
    private static final float[] POINT_X_RATIOS = new float[] {0.25f, 0.15f, 0.8f, 0.7f};
    private static final float[] POINT_Y_RATIOS = new float[] {0.1f, 0.8f, 0.95f, 0.3f};

    private PolygonSymbolizer polygonSymbolizer;
    private PolygonSymbolizer underlineSymbolizer;
    private final Path previewPath;
    private FillStyle fillStyle;
    private LineStyle strokeStyle;

    public StylePolygonPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        previewPath = new Path(); // new path object is created only in constructor, reused later
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The layout's requested size is ignored in favour of this fixed size.
        int w = 512;
        int h = 256;

        setMeasuredDimension(w, h);
        if (POINT_X_RATIOS.length != POINT_Y_RATIOS.length || POINT_X_RATIOS.length == 0) {
            throw new IllegalStateException("Invalid preview polygon params");
        }

        final int previewPoints = POINT_X_RATIOS.length;
        // Reset drops the old outline. At 512 by 256 the four points are (128, 25.6), (76.8,
        // 204.8), (409.6, 243.2) and (358.4, 76.8), and close adds the edge back to the first
        // point.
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

    public void setUnderlineSymbolizer(PolygonSymbolizer underlineSymbolizer) {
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
     * Fades to 20% alpha over 50 ms, and once that ends sets the new pattern on the polygon
     * symbolizer, redraws and fades back. The fade-in clears the listener so the pattern is not
     * set a second time.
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
        // Layers go underline stroke, then fill, then stroke, so the fill and main stroke sit over
        // the underline. A null style does not equal NONE, so before any style is set both fill
        // and stroke are drawn. The underline symbolizer is read only for dashed-with-colour.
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
