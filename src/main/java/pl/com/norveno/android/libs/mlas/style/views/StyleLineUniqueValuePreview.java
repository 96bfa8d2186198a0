/*
 * Draws a short horizontal sample line across the middle of a frame sized from a dimension
 * resource, using a line symbolizer's stroke paint. For the dashed-with-colour style an underlay
 * stroke is drawn beneath it. The path is rebuilt on every measure to match the current size.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.sld.LineSymbolizer;

public class StyleLineUniqueValuePreview extends View {

    //preview line is defined by 2 points, each x-y coordinate as a ratio to screen width or height
    private static final float[] POINT_X_RATIOS = new float[] {0.2f, 0.8f};
    private static final float[] POINT_Y_RATIOS = new float[] {0.5f, 0.5f};

    private LineSymbolizer lineSymbolizer;
    private LineSymbolizer underlaySymbolizer;
    private final Path previewPath;
    private LineStyle lineStyle;

    public StyleLineUniqueValuePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        previewPath = new Path(); // new path object is created only in constructor, reused later
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // getDimension gives pixels for the current density and the cast drops the fraction. For
        // 48 px the frame is 96 by 48, and the line runs from (19.2, 24) to (76.8, 24).
        final int h = (int)getResources().getDimension(R.dimen.style_frame_size);
        final int w = h * 2; // twice wider than higher

        setMeasuredDimension(w, h);

        if (POINT_X_RATIOS.length != POINT_Y_RATIOS.length || POINT_X_RATIOS.length == 0) {
            throw new IllegalStateException("Invalid preview line params");
        }
        // Reset clears the segments from the previous measure, so repeated measures do not stack
        // lines on the kept path.
        previewPath.reset();
        previewPath.moveTo(w * POINT_X_RATIOS[0], h*POINT_Y_RATIOS[0]);
        for (int i=1; i<POINT_X_RATIOS.length; i++) {
            previewPath.lineTo(w*POINT_X_RATIOS[i], h*POINT_Y_RATIOS[i]);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The line symbolizer must be set before drawing, and the underlay symbolizer too for
        // dashed-with-colour. The underlay is drawn first so the main stroke sits on top, and a
        // zero stroke width draws nothing.
        if (lineSymbolizer.getLineStrokePaint().getStrokeWidth() != 0f) {
            if (LineStyle.DASHED_WITH_COLOR.equals(lineStyle)) {
                canvas.drawPath(previewPath, underlaySymbolizer.getLineStrokePaint());
            }
            canvas.drawPath(previewPath, lineSymbolizer.getLineStrokePaint());
        }
        super.onDraw(canvas);
    }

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


}
