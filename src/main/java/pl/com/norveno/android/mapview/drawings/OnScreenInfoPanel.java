/*
 * Holds one rounded-rectangle panel of one or more text lines, drawn on a canvas at a screen
 * position. setText, the width setters and setPanelWidth rebuild rectToDraw. Its width is the
 * larger of the minimum width and the panel width, and its height is 1.2 times the text size per
 * line. drawOnScreen moves that rectangle to the given top-left point, then draws the background
 * and the text centred in it. Paints are created lazily, and compareTo orders panels by priority,
 * with unset priorities last.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import pl.com.norveno.android.libs.commons.graphics.TextOnCanvasHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;

public class OnScreenInfoPanel implements Comparable<OnScreenInfoPanel> {

    private static final int textColorDefault = Color.BLACK;
    private static final float panelOvalRadiusDefault = 4f;
    /**
     * Corner radius of 4 dp, already converted to pixels.
     */
    private final float dipPanelOvalRadius;
    private final int backgroundColor;
    private final int textSizePix;

    private RectF textRect;

    private Paint backgroundPaint;
    private Paint textPaint;

    /**
     * Minimum width in pixels: setMinWidth converts its dp argument, while setMinWidthIfLarger and
     * setMinWidthInPix store theirs as given. Null means no minimum.
     */
    private Float dipMinWidth;
    private float dipInfoPanelWidth = 0f;

    private String textToDraw;
    private Integer textColor;

    /**
     * Last position the rectangle was moved to; reset to null whenever the rectangle is rebuilt,
     * so the next draw places the new one.
     */
    private MapPoint panelsCoord;
    private RectF rectToDraw;

    private Integer priority = null;
    private final DisplayMetrics metrics;

    OnScreenInfoPanel(Context viewContext) {
        metrics = viewContext.getResources().getDisplayMetrics();
        dipPanelOvalRadius = calculateDipValue(panelOvalRadiusDefault);

        Resources res = viewContext.getResources();
        backgroundColor = res.getColor(R.color.info_panels_background_color);
        textSizePix = res.getDimensionPixelSize(R.dimen.info_panels_text_size_default);
    }

    /**
     * Zero when no rectangle exists or the text is null or empty.
     */
    float getBottom() {
        if (rectToDraw == null || StringUtils.isNullOrEmpty(textToDraw)) {
            return 0f;
        }
        return rectToDraw.bottom;
	}

    public Integer getPriority() {
        return priority;
    }

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	/**
	 * Sets minimal width of info panel in density independent units, to properly visualise on
	 * different screen sizes and densities.
	 * 
	 * @param minWidth
	 *            - minimal width of panel in density independent units
	 */
    public void setMinWidth(float minWidth) {
        // Rebuilds the rectangle at once, which takes effect only after text has been set.
        dipMinWidth = calculateDipValue(minWidth);
        recalculateRectSize();
    }

    /** Sets minimal width only if calculated minimal width is larger then already specified */
    public void setMinWidthIfLarger(float newDipMinWidth) {
        if (dipMinWidth == null || dipMinWidth < newDipMinWidth) {
            dipMinWidth = newDipMinWidth;
        }
        recalculateRectSize();
    }

    /**
     * Sets min width to specific value in pixels. Use if you need to have exact min panel's width.
     * Be aware that it might have different looking on different screen sizes and densities.
     */
    public void setMinWidthInPix(float minWidthPix) {
        dipMinWidth = minWidthPix;
        recalculateRectSize();
    }

    /**
     * Per default text color is black.
     */
    public void setTextColor(Integer textColor) {
        this.textColor = textColor;
        clearTextPaint();
    }

    private void setPosition(MapPoint newCoord) {
        // Skips when the point matches the last one; only the rectangle's origin moves, never its
        // size.
        if (rectToDraw == null || MapPoint.equals(newCoord, panelsCoord)) {
            return;
        }
        rectToDraw.offsetTo((float) newCoord.x, (float) newCoord.y);
        panelsCoord = new MapPoint(newCoord);
    }

    /**
     * Care about order of calls of setText and setMinWidth methods
     * 
     */
    public void setText(String text) {
        // A null text is stored but leaves the old rectangle in place, and drawOnScreen then draws
        // nothing. The rectangle is sized from the current width, and any later width setter
        // rebuilds it.
        textToDraw = text;
        if (text != null) {
            recalculateRectSize();
            // Text bounds come from the current text paint and are kept until the next setText.
            textRect = new RectF(TextOnCanvasHelper.calculateBoundsOfLabel(text, getTextPaint()));
            panelsCoord = null;
        }
    }

    public String getTextToDraw() {
        return textToDraw;
    }

    void setPanelWidth(float width) {
        // An unchanged width skips the rebuild, so the current position is kept.
        if (dipInfoPanelWidth == width) {
            return;
        }
        dipInfoPanelWidth = width;
        recalculateRectSize();
    }

    float getWidth() {
        if (dipMinWidth != null) {
            return dipMinWidth > dipInfoPanelWidth ? dipMinWidth : dipInfoPanelWidth;
        }
        return dipInfoPanelWidth;
    }

    private void recalculateRectSize() {
        if (textToDraw != null) {
            int numberOfLines = StringUtils.countOccurrences(textToDraw, "\n") + 1;
            // The rectangle starts at (-1, -1) and setPosition moves it at draw time; two lines at
            // a 30 px text size give a height of 72 px.
            rectToDraw = new RectF(-1, -1, getWidth(), (textSizePix * numberOfLines) * 1.2f);
            panelsCoord = null;
        }
    }

    /**
	 * @param leftTop
	 *            - top-left corner of info panel in screen-coordinates
	 */
    public void drawOnScreen(Canvas canvas, MapPoint leftTop) {
        if (textToDraw == null || rectToDraw == null) {
            return;
        }
		setPosition(leftTop);
        // The text is offset from the rectangle's centre by half of textRect's width and height so
        // its bounds sit centred.
        canvas.drawRoundRect(rectToDraw, dipPanelOvalRadius, dipPanelOvalRadius, getBackgroundPaint());
        TextOnCanvasHelper.drawMultilineText(
                canvas,
                textToDraw,
                rectToDraw.centerX() - (textRect.width() / 2.0f),
                rectToDraw.centerY() + (textRect.height() / 2.0f),
                true, getTextPaint());
    }

    private Paint getBackgroundPaint() {
        if (backgroundPaint == null) {
            backgroundPaint = new Paint();
            backgroundPaint.setColor(backgroundColor);
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setAntiAlias(true);
        }
        return backgroundPaint;
    }

    private void clearTextPaint() {
        textPaint = null;
    }

    private Paint getTextPaint() {
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setTextSize(textSizePix);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setAntiAlias(true);
        }
        // Colour is set on every call, so textColor applies even to a cached paint.
        textPaint.setColor(this.textColor == null ? textColorDefault : this.textColor);
        return textPaint;
    }

    /**
     * Calculates and returns the corresponding pixel value for dpi independent value.
     */
    private float calculateDipValue(float dipVal) {
        float pixVal = dipVal;
        if (metrics != null) {
            pixVal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipVal, metrics);
        }
        return pixVal;
    }

    /** Enlarges the minimal width so that the given text fits */
    public void resizeToAdapt(String text) {
        // measureText returns pixels, so the value is stored without dp conversion.
        float newMinWidth = measureText(text);
        setMinWidthIfLarger(newMinWidth);
    }

    /**
     * Returns the width of the widest line, measured with the text paint.
     */
    public float measureText(String text) {
        Paint textPaint = getTextPaint();
        float width = 0;
        if (text.contains("\n")) {
            String[] lines = text.split("\n");
            for (String line: lines) {
                float lineWidth = textPaint.measureText(line);
                if (width > lineWidth) {
                    continue;
                }
                width = lineWidth;
            }
        } else {
            width = textPaint.measureText(text);
        }
        return width;
    }

    @Override
    public int compareTo(OnScreenInfoPanel another) {
        // Lower priority values sort first, and null priorities sort after any set one, so 1 comes
        // before 3, and 3 before null.
        if (priority == null && another.priority == null) {
            return 0;
        }
        if (priority != null && another.priority == null) {
            return -1;
        }
        if (priority == null && another.priority != null) {
            return 1;
        }
        return priority - another.priority;
    }
}
