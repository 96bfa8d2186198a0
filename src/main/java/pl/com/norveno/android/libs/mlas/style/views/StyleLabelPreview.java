/*
 * Draws a fixed sample string, read from a string resource, with a text symbolizer's label paint,
 * optionally ringed by a halo, inside a fixed 512 by 256 pixel box. Nothing is drawn until a
 * symbolizer is supplied, or while text visibility is off.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.sld.TextSymbolizer;

public class StyleLabelPreview extends View {
    /**
     * Null until setLabelSymbolizer is called; onDraw returns early while it stays null.
     */
    TextSymbolizer textSymbolizer = null;
    boolean textVisibility = true;

    public StyleLabelPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setLabelSymbolizer(TextSymbolizer textSymbolizer) {
        this.textSymbolizer = textSymbolizer;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's result is replaced straight after, so the view is always 512 by 256 pixels
        // whatever the layout asks for.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = 512;
        int h = 256;

        setMeasuredDimension(w, h);
    }

    public void setLabelTextVisable(boolean visable) {
        this.textVisibility = visable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (textSymbolizer == null || !textVisibility) {
            return;
        }

        String labelText = getResources().getString(R.string.layer_label_preview);
        Rect bounds = new Rect();
        textSymbolizer.resetLabelPaint();
        textSymbolizer.getLabelPaint().getTextBounds(labelText, 0, labelText.length(), bounds);

        // x starts three quarters of the text width left of centre: on a 512 px canvas with 100 px
        // wide text, 256 - (50 + 25) = 181. The baseline y is the canvas middle pushed down by
        // half the text height, e.g. (256 + 20) / 2 = 138.
        int width = ((canvas.getWidth() / 2) - (bounds.width() / 2 + bounds.width() / 4));
        int heigth = ((canvas.getHeight() + bounds.height()) / 2);

        // The halo is four copies of the text, shifted right, left, up and down by the halo
        // radius. They are drawn before the main text so the main text lies on top.
        if (textSymbolizer.getLabelHaloPaint() != null) {
            textSymbolizer.resetLabelHaloPaint();
            float labelHalo = textSymbolizer.getLabelHaloRadius();
            canvas.drawText(labelText, width + labelHalo, heigth, textSymbolizer.getLabelHaloPaint());
            canvas.drawText(labelText, -labelHalo + width, heigth, textSymbolizer.getLabelHaloPaint());
            canvas.drawText(labelText, width, heigth - labelHalo, textSymbolizer.getLabelHaloPaint());
            canvas.drawText(labelText, width, heigth + labelHalo, textSymbolizer.getLabelHaloPaint());
        }
        canvas.drawText(labelText, width, heigth, textSymbolizer.getLabelPaint());
        super.onDraw(canvas);
    }
}
