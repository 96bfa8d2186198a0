/*
 * Renders JTS geometries and text labels onto an Android Canvas according to SLD-style
 * symbolizers. The collection methods cast each element to the expected geometry type and hand it
 * down to drawLineString, drawPolygon or drawPoint. Those methods project every coordinate with
 * MapPerspective, then either draw a Path or pass the point to DrawGeometry. drawText places a
 * label once per TextSymbolizer: it measures and wraps the text, anchors and optionally rotates
 * it, and pulls it back on screen within the allowed displacement. It then drops the label if it
 * collides with one already recorded in the caller's SpatialIndex. Apart from that index, the only
 * state shared between calls is the static LOCK, which is taken only around pattern fills.
 */
package pl.com.norveno.android.drawing;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.index.SpatialIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import pl.com.norveno.android.libs.commons.graphics.TextOnCanvasHelper;
import pl.com.norveno.android.mapview.commons.MapPerspective;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.TextSymbolizer;

public final class AMLDrawOnCanvas {

	static final boolean DEBUG = false;
	static final String TAG = AMLDrawOnCanvas.class.getSimpleName();
	/**
	 * Process-wide lock held only while a pattern-filled polygon is painted, so such fills from
	 * different threads never run at the same time.
	 */
	private static final ReentrantLock LOCK = new ReentrantLock();

	private AMLDrawOnCanvas() {
	}

	/**
	 * Each element must be a LineString or the cast throws ClassCastException; an empty list draws
	 * nothing.
	 */
	public static void drawLineStrings(Canvas canvas,
			MapPerspective mapPerspective, LineSymbolizer styleLine,
			List<Geometry> geometries) {

		for (int ii = 0; ii < geometries.size(); ii++) {
			LineString geometry = (LineString) geometries.get(ii);
			drawLineString(canvas, mapPerspective, styleLine, geometry);
		}
	}

	/**
	 * Every element must be a MultiLineString; each is unpacked into its member lines.
	 */
	public static void drawMultiLineStrings(Canvas canvas,
			MapPerspective mapPerspective, LineSymbolizer styleLine,
			List<Geometry> geometries) {

		for (int ii = 0; ii < geometries.size(); ii++) {
			MultiLineString multiLine = (MultiLineString) geometries.get(ii);
			drawMultiLineString(canvas, mapPerspective, styleLine, multiLine);
		}
	}

	public static void drawMultiLineString(Canvas canvas,
			MapPerspective mapPerspective, LineSymbolizer styleLine,
			MultiLineString multiLine) {

		for (int ii2 = 0; ii2 < multiLine.getNumGeometries(); ii2++) {

			LineString line = (LineString) multiLine.getGeometryN(ii2);
			drawLineString(canvas, mapPerspective, styleLine, line);

		}
	}

	/**
	 * Every element must be a MultiPolygon; each member polygon goes through drawPolygon.
	 */
	public static void drawMultiPolygons(Canvas canvas,
			MapPerspective mapPerspective, PolygonSymbolizer stylePolygon,
			List<Geometry> geometries) {

		for (int ii = 0; ii < geometries.size(); ii++) {
			MultiPolygon multiPoli = (MultiPolygon) geometries.get(ii);
			drawMultiPolygon(canvas, mapPerspective, stylePolygon, multiPoli);
		}
	}

	public static void drawMultiPolygon(Canvas canvas,
			MapPerspective mapPerspective, PolygonSymbolizer stylePolygon,
			MultiPolygon multiPoli) {

		for (int ii2 = 0; ii2 < multiPoli.getNumGeometries(); ii2++) {
			Polygon poli = (Polygon) multiPoli.getGeometryN(ii2);
			drawPolygon(canvas, mapPerspective, stylePolygon, poli);
		}
	}

	/**
	 * Every element must be a Polygon or the cast throws ClassCastException.
	 */
	public static void drawPolygons(Canvas canvas,
			MapPerspective mapPerspective, PolygonSymbolizer stylePolygon,
			List<Geometry> polygons) {

		for (int ii = 0; ii < polygons.size(); ii++) {
			Polygon poli = (Polygon) polygons.get(ii);
			drawPolygon(canvas, mapPerspective, stylePolygon, poli);
		}
	}

	/**
	 * Only point symbols are drawn here; a non-null text symbolizer is rejected with
	 * IllegalStateException before anything is drawn.
	 */
	public void drawPoints(Canvas canvas, MapPerspective mapPerspective,
			PointSymbolizer stylePoint, TextSymbolizer styleText,
			List<Geometry> geometries) {
		if (styleText != null) {
			throw new IllegalStateException(
					"styleText!=null is temporary not supported.");
		}

		for (int ii = 0; ii < geometries.size(); ii++) {
			Point geometry = (Point) geometries.get(ii);
			drawPoint(canvas, mapPerspective, stylePoint, geometry);
		}
	}

	/**
	 * Builds one open Path through the projected vertices and strokes it. Nothing is drawn when
	 * the stroke paint is missing or has zero width, or when the line has fewer than two
	 * coordinates, since a single vertex gives no segment.
	 */
	public static void drawLineString(Canvas canvas,
			MapPerspective mapPerspective, LineSymbolizer styleLine,
			LineString geometryLineString) {

		if (styleLine.getLineStrokePaint() == null
				|| styleLine.getLineStrokePaint().getStrokeWidth() == 0)
			return;

		final Coordinate[] coords = geometryLineString.getCoordinates();

		if (coords.length <= 1) {
			return;
		}

		// One PointF is reused as the output of every projection, so its x and y must be read
		// before the next updateCanvasPosition call.
		final PointF point = new PointF(0, 0);
		final Path path = new Path();
		path.incReserve(coords.length);
		mapPerspective.updateCanvasPosition(coords[0], point);
		path.moveTo(point.x, point.y); // first vertex

		for (int idx = 1; idx < coords.length; idx++) {
			mapPerspective.updateCanvasPosition(coords[idx], point);
			path.lineTo(point.x, point.y);
		}
		canvas.drawPath(path, styleLine.getLineStrokePaint());

	}

	public static void drawMultiPoint(Canvas canvas,
			MapPerspective mapPerspective, PointSymbolizer stylePoint,
			MultiPoint multiPoint) {

		for (int i = 0; i < multiPoint.getNumGeometries(); i++) {
			drawPoint(canvas, mapPerspective, stylePoint,
					(Point) multiPoint.getGeometryN(i));
		}
	}

	/**
	 * Projects the single coordinate to canvas space and leaves the symbol drawing to
	 * DrawGeometry.
	 */
	public static void drawPoint(Canvas canvas, MapPerspective mapPerspective,
			PointSymbolizer stylePoint, Point point) {
		DrawGeometry.drawPointOnCanvas(canvas,
				mapPerspective.toCanvasPosition(point.getCoordinate()),
				stylePoint);
	}

	/**
	 * A JTS Polygon reports itself as its only sub-geometry, so this loop runs once with poly
	 * itself.
	 */
	public static void drawPolygon(Canvas canvas,
			MapPerspective mapPerspective, PolygonSymbolizer stylePolygon,
			Polygon poly) {

		for (int ii2 = 0; ii2 < poly.getNumGeometries(); ii2++) {
			Polygon poliT = (Polygon) poly.getGeometryN(ii2);
			drawSubPolygon(canvas, mapPerspective, stylePolygon, poliT);
		}
	}

	/**
	 * Builds one path from the exterior ring followed by every hole, then paints fill first and
	 * stroke second, so the outline lies over the fill. Returns early when neither paint is set.
	 */
	private static void drawSubPolygon(Canvas canvas,
			MapPerspective mapPerspective, PolygonSymbolizer stylePolygon,
			Polygon poliT) {

		if (stylePolygon.getPolygonFillPaint() == null
				&& stylePolygon.getPolygonStrokePaint() == null) {
			return;
		}

		// konstruujemy sciezke po ktorej bedziemy malowac
		List<Coordinate[]> polygonRings = new ArrayList<Coordinate[]>();
		// zewnetrzny otok
		polygonRings.add(poliT.getExteriorRing().getCoordinates());
		// dolozymy dziury
		for (int ringNo = 0; ringNo < poliT.getNumInteriorRing(); ringNo++) {
			Coordinate[] coordinates = poliT.getInteriorRingN(ringNo)
					.getCoordinates();

			polygonRings.add(coordinates);
		}

		Path path = new Path();
		// Each ring becomes its own contour; close() runs after every ring, even an empty one, to
		// shut the last contour.
		for (int ii = 0; ii < polygonRings.size(); ii++) {
			Coordinate[] coords = polygonRings.get(ii);
			if (coords.length > 0) {
				PointF point = new PointF();
				Path pathPart = new Path();
				pathPart.incReserve(coords.length);
				mapPerspective.updateCanvasPosition(coords[0], point);
				pathPart.moveTo(point.x, point.y); // first vertex

				for (int idx = 1; idx < coords.length; idx++) {
					mapPerspective.updateCanvasPosition(coords[idx], point);
					pathPart.lineTo(point.x, point.y);
				}

				path.addPath(pathPart);

			}
			path.close();
		}

		// Even-odd filling leaves a hole unpainted where an interior ring lies inside the exterior
		// ring, because points there are enclosed by two contours.
		path.setFillType(Path.FillType.EVEN_ODD);
		if (stylePolygon.getPolygonFillPaint() != null) {
			// Only pattern fills are drawn under the shared LOCK; plain fills and the stroke are
			// not locked.
			boolean needsLock = stylePolygon.hasPatternFill();
			if (needsLock) {
				LOCK.lock();
			}
			canvas.drawPath(path, stylePolygon.getPolygonFillPaint());
			if (needsLock) {
				LOCK.unlock();
			}

		}
		if (stylePolygon.getPolygonStrokePaint() != null) {
			canvas.drawPath(path, stylePolygon.getPolygonStrokePaint());
		}

	}

	/**
	 * For each TextSymbolizer the label is measured, fitted, positioned and checked for
	 * collisions. A failed step skips only that symbolizer, so the others are still tried.
	 */
	public static void drawText(Canvas canvas, MapPerspective mapPerspective,
			List<TextSymbolizer> styleTextList, AMLLabelData label,
			SpatialIndex labelTree) {
		PointF canvasPosition = new PointF();
		for (TextSymbolizer styleText : styleTextList) {
			StringBuilder labelTextBuilder = new StringBuilder();
			labelTextBuilder.append(styleText.getLabelContent().getPrefix())
					.append(label.text)
					.append(styleText.getLabelContent().getSuffix());
			// Leading and trailing whitespace from prefix, text or suffix is removed before
			// measuring.
			String labelText = labelTextBuilder.toString().trim();
			// When a halo paint exists it is used for measuring, so the bounds reflect the halo
			// rather than the plain text paint.
			final Paint textPaint;
			if (styleText.getLabelHaloPaint() != null) {
				textPaint = styleText.getLabelHaloPaint();
			} else {
				textPaint = styleText.getLabelPaint();
			}
			Rect labelBounds = TextOnCanvasHelper.calculateBoundsOfLabel(labelText, textPaint);
			// Too large for the canvas: the text is wrapped to the canvas width and re-measured.
			// If wrapping is impossible, or the wrapped block still does not fit, this symbolizer
			// is skipped.
			if (!TextOnCanvasHelper.sizeFitsOnScreen(labelBounds,
					canvas.getWidth(), canvas.getHeight())) {
				try {
					labelText = TextOnCanvasHelper.wrapTextIfNecessary(
							labelText, textPaint, canvas.getWidth());
					labelBounds = TextOnCanvasHelper.calculateBoundsOfLabel(
							labelText, textPaint);
				} catch (TextOnCanvasHelper.TextWillNeverFitException ex) {
					continue;
				}
				if (!TextOnCanvasHelper.sizeFitsOnScreen(labelBounds,
						canvas.getWidth(), canvas.getHeight())) {
					continue;
				}
			}
			mapPerspective.updateCanvasPosition(label.coordinate,
					canvasPosition);
			final float xMove;
			final float yMove;
			// Line labels are centred horizontally on the point and raised by their full height;
			// other labels use the symbolizer's anchor fractions. Example: bounds 100 by 20 with
			// anchor 0.5, 0.5 give a shift of 50 left and 10 up.
			if (label.labelType == AMLLabelData.LABEL_TYPE_LINE) {
				xMove = labelBounds.width() / 2;
				yMove = labelBounds.height();
			} else {
				xMove = labelBounds.width() * styleText.getLabelAnchorPointX();
				yMove = labelBounds.height() * styleText.getLabelAnchorPointY();
			}
			RectF labelOnCanvasBounds = new RectF(labelBounds);
			// Keeps the measured bottom before the rectangle is moved; single-line text is later
			// drawn at bottom minus this value.
			float bottomOffset = labelOnCanvasBounds.bottom;
			// The top-left corner goes to the projected point, then the anchor shift is applied.
			labelOnCanvasBounds.offsetTo(canvasPosition.x, canvasPosition.y);
			labelOnCanvasBounds.offset(-xMove, -yMove);
			PointF rotatePoint = new PointF(labelOnCanvasBounds.centerX(),
					labelOnCanvasBounds.centerY());
			// Only a positive rotation is applied. The rotated copy is the axis-aligned box around
			// the turned label and is used for the screen and collision tests, while the unrotated
			// box gives the drawing position.
			RectF rotatedLabelBounds = new RectF(labelOnCanvasBounds);
			if (label.rotation > 0) {
				Matrix matrix = new Matrix();
				matrix.setRotate(label.rotation, rotatePoint.x, rotatePoint.y);
				matrix.mapRect(rotatedLabelBounds);
			}
			// Off-screen line labels are dropped. Other labels are moved back onto the canvas only
			// when the shortest needed move does not exceed getMaxDisplacement, and are dropped
			// otherwise.
			if (!TextOnCanvasHelper.positionFitsOnScreen(rotatedLabelBounds,
					canvas.getWidth(), canvas.getHeight())) {
				if (label.labelType == AMLLabelData.LABEL_TYPE_LINE) {
					continue;
				}
				float minDistanceToContain = TextOnCanvasHelper
						.shortestDistanceToContain(rotatedLabelBounds,
								canvas.getWidth(), canvas.getHeight());
				if (minDistanceToContain <= styleText.getMaxDisplacement()) {
					TextOnCanvasHelper.fitLabelOnCanvas(rotatedLabelBounds,
							labelOnCanvasBounds, label.rotation,
							canvas.getWidth(), canvas.getHeight());
				} else {
					// offset is bigger than maxDisplacement
					continue;
				}
			}
			// The collision test comes after every placement step because isOverlapping also
			// records the final box in labelTree when there is no collision.
			if (isOverlapping(rotatedLabelBounds, styleText, labelTree)) {
				continue;
			}

			// save and restore run under the same rotation > 0 test, which keeps the canvas state
			// balanced.
			if (label.rotation > 0) {
				canvas.save();
				canvas.rotate(label.rotation, rotatePoint.x, rotatePoint.y);
			}
			if (labelText.contains("\n")) {
				// multiline text
				if (styleText.getLabelHaloPaint() != null) {
					// Halo: the text is painted four times with the halo paint, shifted by the
					// halo radius left, right, up and down, before the main paint draws over it.
					TextOnCanvasHelper.drawMultilineText(
							canvas,
							labelText,
							labelOnCanvasBounds.left
									- styleText.getLabelHaloRadius(),
							labelOnCanvasBounds.bottom, true,
							styleText.getLabelHaloPaint());
					TextOnCanvasHelper.drawMultilineText(
							canvas,
							labelText,
							labelOnCanvasBounds.left
									+ styleText.getLabelHaloRadius(),
							labelOnCanvasBounds.bottom, true,
							styleText.getLabelHaloPaint());
					TextOnCanvasHelper.drawMultilineText(
							canvas,
							labelText,
							labelOnCanvasBounds.left,
							labelOnCanvasBounds.bottom
									- styleText.getLabelHaloRadius(), true,
							styleText.getLabelHaloPaint());
					TextOnCanvasHelper.drawMultilineText(
							canvas,
							labelText,
							labelOnCanvasBounds.left,
							labelOnCanvasBounds.bottom
									+ styleText.getLabelHaloRadius(), true,
							styleText.getLabelHaloPaint());
				}

				// Multiline text is positioned from the box's bottom edge itself, unlike the
				// single-line branch, which subtracts bottomOffset.
				TextOnCanvasHelper.drawMultilineText(canvas, labelText,
						labelOnCanvasBounds.left,
						labelOnCanvasBounds.bottom,
						true, styleText.getLabelPaint());
			} else {
				// singleline text
				if (styleText.getLabelHaloPaint() != null) {
					// Same four-way halo for a single line, drawn at the baseline bottom -
					// bottomOffset.
					canvas.drawText(labelText,
							labelOnCanvasBounds.left
									- styleText.getLabelHaloRadius(),
							labelOnCanvasBounds.bottom - bottomOffset,
							styleText.getLabelHaloPaint());
					canvas.drawText(labelText,
							labelOnCanvasBounds.left
									+ styleText.getLabelHaloRadius(),
							labelOnCanvasBounds.bottom - bottomOffset,
							styleText.getLabelHaloPaint());
					canvas.drawText(labelText, labelOnCanvasBounds.left,
							labelOnCanvasBounds.bottom - bottomOffset
									- styleText.getLabelHaloRadius(),
							styleText.getLabelHaloPaint());
					canvas.drawText(labelText, labelOnCanvasBounds.left,
							labelOnCanvasBounds.bottom - bottomOffset
									+ styleText.getLabelHaloRadius(),
							styleText.getLabelHaloPaint());
				}

				canvas.drawText(labelText, labelOnCanvasBounds.left,
						labelOnCanvasBounds.bottom - bottomOffset,
						styleText.getLabelPaint());
			}
			if (label.rotation > 0) {
				canvas.restore();
			}
		}
	}

	/**
	 * Returns true if the box meets any envelope already in labelTree. Otherwise it inserts the
	 * box and returns false, so checking a label and reserving its space happen in one step. A
	 * null tree or a negative space-around value turns collision handling off: the label is then
	 * neither checked nor recorded.
	 */
	private static boolean isOverlapping(RectF labelOnCanvasBounds,
			TextSymbolizer styleText, SpatialIndex labelTree) {
		if (labelTree == null || styleText.getLabelSpaceAround() < 0) {
			return false;
		}
		// A JTS Envelope takes x1, x2, y1, y2, so the rectangle's left/right and top/bottom map
		// onto it directly.
		Envelope labelEnvelope = new Envelope(labelOnCanvasBounds.left,
				labelOnCanvasBounds.right, labelOnCanvasBounds.top,
				labelOnCanvasBounds.bottom);
		// The index query may return candidates whose boxes do not actually touch, so each one is
		// tested with intersects; the stored items are the envelopes themselves.
		List<Envelope> intersectionList = labelTree.query(labelEnvelope);
		if (intersectionList != null && !intersectionList.isEmpty()) {
			for (Envelope envelope : intersectionList) {
				if (envelope.intersects(labelEnvelope)) {
					return true;
				}
			}
		}
		// no collision: reserve this label's area for later labels
		labelTree.insert(labelEnvelope, labelEnvelope);
		return false;
	}

}
