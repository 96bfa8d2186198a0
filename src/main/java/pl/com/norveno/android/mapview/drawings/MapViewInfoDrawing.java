/*
 * Draws a crosshair at the screen center of the map, with a white semi-transparent copy shifted
 * one pixel right and down beneath the black one. The constructor converts the dp sizes into
 * pixels, prepares the main and shadow paints and reads the action bar height. drawOnCanvas draws
 * the shadow first so the black lines end up on top. drawMapInfoOnCanvas lays out coordinate and
 * scale text in a block below the action bar.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.text.DecimalFormat;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.view.ActionBarHelper;

public class MapViewInfoDrawing implements MapViewDrawing {

	private static final int mainColor = Color.BLACK;
	private static final Point crosshairShadowOffset = new Point(1, 1);
	private static final int shadowColor = Color.WHITE;
	private static final int shadowAlpha = 160;
	private static final DecimalFormat decimalFormat = new DecimalFormat("#.##");
	private static final float crosshairRadius = 10f;
	private static final float textSize = 10f;
	private static final Point textShadowOffset = new Point(2, 2);
	/**
	 * Static and rewritten by every constructor, so all instances share the offset computed last.
	 */
	private static Point textOffsetVector;
	private static final Point zeroOffsetVector = new Point(0, 0);

	private boolean enabled = true;

	private int actionBarHeight;

	private float dipTextSize;
	private float dipCrosshairRadius;
	private Paint textPaint;
	private Paint textShadowPaint;
	private Paint crosshairPaint;
	private Paint crosshairShadowPaint;

	public MapViewInfoDrawing(Context context, MapViewBase mapView) {
		// 55 by 15 dp converted to pixels and truncated; at density 2 this gives (110, 30).
		textOffsetVector = new Point((int) pxToDip(context, 55f), (int) pxToDip(context, 15f));

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float dipCrosshairStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, metrics);
		// This pixel size is also used as the line spacing of the info text.
		dipTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, metrics);
		dipCrosshairRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, crosshairRadius, metrics);

		crosshairPaint = new Paint();
		crosshairPaint.setColor(mainColor);
		crosshairPaint.setStyle(Style.STROKE);
		crosshairPaint.setStrokeWidth(dipCrosshairStrokeWidth);

		// The copy keeps the stroke style and width, and only the color and alpha are changed
		// afterwards.
		crosshairShadowPaint = new Paint(crosshairPaint);
		crosshairShadowPaint.setColor(shadowColor);
		// decrease opacity
		crosshairShadowPaint.setAlpha(shadowAlpha);

		textPaint = new Paint();
		textPaint.setColor(mainColor);
		textPaint.setTextSize(dipTextSize);
		textPaint.setAntiAlias(true);

		textShadowPaint = new Paint(textPaint);
		textShadowPaint.setColor(shadowColor);
		// decrease opacity
		textShadowPaint.setAlpha(shadowAlpha);

		updateActionBarHeight(mapView);
	}

	private float pxToDip(Context context, float px) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Falls back to the raw value when no display metrics are available.
		return metrics != null ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, metrics) : px;
	}

	private void updateActionBarHeight(MapViewBase mapView) {

		// actionBarHeight stays 0 when there is no map view.
		if (mapView != null) {
			actionBarHeight = ActionBarHelper.getActionBarHeight(mapView.getContext());
		}
	}

	@Override
	public void drawOnCanvas(Canvas canvas, MapComponent mapComponent) {
		if (enabled) {
			PointF mapCenter = mapComponent.getMapViewSettings().getScreenCenter();
			drawMapCrosshairOnCanvas(canvas, mapCenter, crosshairShadowPaint, crosshairShadowOffset);
			drawMapCrosshairOnCanvas(canvas, mapCenter, crosshairPaint, zeroOffsetVector);
		}
	}

	@Override
	public String getTag() {
		return MapViewInfoDrawing.class.getSimpleName();
	}

	@Override
	public boolean isEnabled(MapComponent mapComponent) {
		return enabled;
	}

	private void drawMapCrosshairOnCanvas(Canvas canvas, PointF mapCenter, Paint paint, Point offsetVector) {
		// The center is cast to int before the offset is added, so the shadow lands exactly one
		// whole pixel right and down from the main lines.
		Point centerWithOffset = new Point((int) mapCenter.x + offsetVector.x, (int) mapCenter.y + offsetVector.y);
		canvas.drawLine(centerWithOffset.x, centerWithOffset.y - dipCrosshairRadius, centerWithOffset.x, centerWithOffset.y + dipCrosshairRadius, paint);
		canvas.drawLine(centerWithOffset.x - dipCrosshairRadius, centerWithOffset.y, centerWithOffset.x + dipCrosshairRadius, centerWithOffset.y, paint);
	}

	/**
	 * Three lines start at textOffsetVector plus the given offset, pushed below the action bar and
	 * spaced by dipTextSize. The scale line gets a trailing "v" when scaleVirtual is set.
	 */
	private void drawMapInfoOnCanvas(Canvas canvas, MapPoint mapCenter, Paint paint, int zoom, boolean scaleVirtual, Point offsetVector) {
		float textOriginX = textOffsetVector.x + offsetVector.x;
		float textOriginY = textOffsetVector.y + offsetVector.y + actionBarHeight;
		canvas.drawText("x: " + decimalFormat.format(mapCenter.x), textOriginX, textOriginY, paint);
		canvas.drawText("y: " + decimalFormat.format(mapCenter.y), textOriginX, textOriginY + dipTextSize, paint);
		canvas.drawText("skala: " + String.valueOf(zoom) + (scaleVirtual ? "v" : ""), textOriginX, textOriginY + (dipTextSize * 2), paint);
	}
}
