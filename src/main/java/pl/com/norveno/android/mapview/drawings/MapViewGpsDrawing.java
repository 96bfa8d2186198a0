/*
 * Draws the current GPS position on the map canvas as a dot, an accuracy circle and, while moving,
 * a bearing arrow. Each drawOnCanvas call reads the newest packet from the GPS component and
 * refreshes the WGS84-to-map transformation through updateMapCrs. When the packet is eligible and
 * falls inside the map's reference system, it stores the transformed point, accuracy and time. A
 * stored point survives invalid packets until it is more than ten seconds old, and paints switch
 * from green to red as validity or freshness is lost. A Toast about an incompatible reference
 * system appears once until GPS is switched off or another map is selected.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.Date;

import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.libs.gps.data.GpsAccuracy;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewSettings;

public class MapViewGpsDrawing implements MapViewDrawing {
	static final String TAG = MapViewGpsDrawing.class.getSimpleName();
	static final boolean DEBUG = false;

	/**
	 * Milliseconds, because it is compared with the difference between Date.getTime() and the
	 * stored packet time.
	 */
	private static final long LAST_LOCATION_EXPIRE_TIME = 10000L; // after this time last position is no longer valid
	private static final int VALID_LOCATION_COLOR = Color.parseColor("#00A000");
	private static final int VALID_ACCURACY_COLOR = Color.CYAN;
	private static final int INVALID_LOCATION_COLOR = Color.RED;
	private static final int ARROW_STROKE_COLOR = Color.YELLOW;

	private MapView mapView;
	private SRSTransformation srsTransform;

	private Paint arrowStrokePaint;
	private Paint validLocationPaint;
	private Paint invalidLocationPaint;
	private Paint validAccuracyFillPaint;
	private Paint accuracyStrokePaint;
	private Paint invalidAccuracyFillPaint;
	private Paint invalidAccuracyStrokePaint;

	/**
	 * Starts at 0, and updateMapCrs rebuilds srsTransform whenever the selected CRS differs from
	 * this value.
	 */
	private int currentMapCrs;
	/**
	 * The point, accuracy and time carry over between frames, so an invalid packet can still show
	 * the last good position until it expires.
	 */
	private MapPoint lastLocation = null;
	private GpsAccuracy lastLocationAccuracy = null;
	private Long lastLocationTime = null;
	private float dipGpsCircleRadius;

	/**
	 * Map id at which the warning flag was last reset; starting at -1 makes the first updateMapCrs
	 * call record the selected map unless that id is itself -1.
	 */
	private int incompatibleMapId = -1;
	private boolean incompatibleSridMsgShown = false;

	public MapViewGpsDrawing(MapView mapView) {
		this.mapView = mapView;
		prepareMapViewRelatedProperties(mapView);
	}

	@Override
	public String getTag() {
		return MapViewGpsDrawing.class.getSimpleName();
	}

	@Override
	public boolean isEnabled(MapComponent mapComponent) {
		boolean isGpsEnabled = mapComponent.getGpsComponent().isLocalizationEnabled();
		// Resetting here lets the out-of-system warning show again after GPS is turned back on.
		if (!isGpsEnabled) incompatibleSridMsgShown = false;
		return isGpsEnabled;
	}

	@Override
	public void drawOnCanvas(Canvas canvas, MapComponent mapComponent) {
		GpsMapComponent gpsComponent = mapComponent.getGpsComponent();
		GpsPacketData lastGpsPacket = gpsComponent.getLastGpsPacket();
		// With no packet yet nothing is drawn and the stored location is left untouched.
		if (lastGpsPacket == null) return;
		boolean isValidLocation = GpsPacketValidator.isEligibleForDrawing(lastGpsPacket);

		// Must run before srsTransform is used so points are projected into the CRS of the map
		// selected right now.
		updateMapCrs();

		if (isValidLocation) {
			// JTS coordinates take x before y, so longitude goes first; a point outside the target
			// system keeps the previous stored location and only triggers the warning.
			if (ReferenceSystemCompatibility.checkIfPointFitsReferenceSystem(
					new Coordinate(lastGpsPacket.longitude, lastGpsPacket.latitude),
					SpatialReferenceSystem.WGS84.srid, srsTransform.getDstSRID())) {
				lastLocation = srsTransform.transform(new MapPoint(lastGpsPacket.longitude, lastGpsPacket.latitude));
				lastLocationAccuracy = lastGpsPacket.accuracy;
				lastLocationTime = lastGpsPacket.locationTime;
			} else showIncompatibleSrid();
		}

		// Expired means either no location was ever stored or it is older than the threshold; for
		// example, a time 12000 ms before now exceeds 10000 and counts as expired.
		boolean lastLocationExpired;
		// No last location saved
		lastLocationExpired = lastLocationTime == null;
		// If last valid position is older than threshold
		if (!lastLocationExpired) lastLocationExpired = new Date().getTime() - lastLocationTime > LAST_LOCATION_EXPIRE_TIME;
		// Reject location if too old
		if (lastLocationExpired && !isValidLocation) {
			lastLocation = null;
			lastLocationAccuracy = null;
		}

		if (lastLocation != null) {
			MapViewSettings viewSettings = mapComponent.getMapViewSettings();
			PointF gpsPointOnCanvas = viewSettings.screenCoordsFromMapCoords(lastLocation.x, lastLocation.y);

			if (isValidLocation && lastLocationAccuracy != null) {
				// The radius comes from the current packet's accuracy, while lastLocationAccuracy
				// only serves as the null check; meters are converted to screen pixels and rounded
				// to whole pixels.
				float gpsAccuracyRadius = Math.round(viewSettings.screenOffsetFromMeterOffset(
					lastGpsPacket.accuracy.getValueInMeters()));
				canvas.drawCircle(gpsPointOnCanvas.x, gpsPointOnCanvas.y, gpsAccuracyRadius, lastLocationExpired ? invalidAccuracyFillPaint : validAccuracyFillPaint);
				canvas.drawCircle(gpsPointOnCanvas.x, gpsPointOnCanvas.y, gpsAccuracyRadius, lastLocationExpired ? invalidAccuracyStrokePaint : accuracyStrokePaint);
			}

			// The dot is always drawn once a point is stored, and it is green only when the packet
			// is valid and the point is fresh.
			canvas.drawCircle(gpsPointOnCanvas.x, gpsPointOnCanvas.y, dipGpsCircleRadius, isValidLocation && !lastLocationExpired ? validLocationPaint : invalidLocationPaint);

			// draw bearing information if location is acceptable (0.5 m/s == 1.8 km/h)
			if (isValidLocation && !lastLocationExpired &&
				lastGpsPacket.bearing != null && lastGpsPacket.speed >= 0.5f) {
				Path arrowPath = prepareBearingArrow(gpsPointOnCanvas, lastGpsPacket.bearing);
				// The arrow is filled green first, then outlined in semi-transparent yellow on
				// top.
				canvas.drawPath(arrowPath, validLocationPaint);
				canvas.drawPath(arrowPath, arrowStrokePaint);
			}
		}
	}

	/**
	 * Show an incompatible SRID warning if it hasn't been shown since GPS activation.
	 */
	private void showIncompatibleSrid() {
		// Without this flag the Toast would be raised on every frame; isEnabled and updateMapCrs
		// clear it.
		if (!incompatibleSridMsgShown) {
			Toast.makeText(mapView.getContext(), R.string.gps_out_of_map_srid_warning, Toast.LENGTH_LONG).show();
			incompatibleSridMsgShown = true;
		}
	}

	/**
	 * Compute point given an azimuth (bearing) and distance from origin point
	 *
	 * @param originPoint	Origin point
	 * @param azimuth		Bearing angle in degrees
	 * @param distance		Distance from origin
	 * @return				Output point
	 */
	private PointF calculatePoint(PointF originPoint, double azimuth, float distance) {

		// Keep angle in range 0 - 360 degrees and convert to radians for distance calculation
		double bearingRadians = Math.toRadians((azimuth + 360d) % 360);

		// Compute distance in each axis
		float lat = (float)(distance * Math.sin(bearingRadians));
		// Screen y grows downward, so north must give a negative y: distance 10 at azimuth 0 gives
		// (0, -10), and at azimuth 90 it gives (10, 0). Normalising first turns bearing - 150 =
		// -150 into 210.
		float lon = (float)(distance * (- Math.cos(bearingRadians)));

		// Add value to origin point to obtain distance from point 0
		return new PointF(originPoint.x + lat, originPoint.y + lon);
	}

	/**
	 * Prepare an arrow path indicating direction, placed ahead of the GPS point
	 *
	 * @param gpsPointOnCanvas	Canvas coordinates for GPS position
	 * @param bearing			Bearing in degrees clockwise from N
	 * @return					Arrow path
	 */
	private Path prepareBearingArrow(PointF gpsPointOnCanvas, float bearing) {
		// With r = dipGpsCircleRadius = 4 and bearing 0 at (x, y): center (x, y-18), frontal tip
		// (x, y-26), rightVertex at 210 degrees (x-8, y-4.1), middle notch (x, y-8), leftVertex at
		// 150 degrees (x+8, y-4.1). This forms a chevron pointing ahead of the dot.
		Path arrow = new Path();
		arrow.incReserve(5);

		// First calculate center
		PointF center = calculatePoint(new PointF(gpsPointOnCanvas.x, gpsPointOnCanvas.y), bearing, dipGpsCircleRadius * 4.5f);

		// Add points for frontal vertex
		PointF frontalVertex = calculatePoint(center, bearing, dipGpsCircleRadius * 2.0f);

		// Add points for outer vertices
		PointF rightVertex = calculatePoint(center, bearing - 150, dipGpsCircleRadius * 4.0f);
		PointF middleVertex = calculatePoint(new PointF(gpsPointOnCanvas.x, gpsPointOnCanvas.y), bearing, dipGpsCircleRadius * 2.0f);
		PointF leftVertex = calculatePoint(center, bearing + 150, dipGpsCircleRadius * 4.0f);

		// Build arrow path
		arrow.moveTo(frontalVertex.x, frontalVertex.y);
		arrow.lineTo(rightVertex.x, rightVertex.y);
		arrow.lineTo(middleVertex.x, middleVertex.y);
		arrow.lineTo(leftVertex.x, leftVertex.y);
		arrow.close();

		return arrow;
	}

	/**
	 * Reads the selected map and CRS from AppProperties on every frame. A new map id re-arms the
	 * warning, and a new CRS builds a fresh WGS84-to-CRS transformation. An IllegalStateException
	 * is only logged, so drawing goes on with whatever transformation was built last.
	 */
	private void updateMapCrs() {
		try {
			if (AppProperties.getInstance().getSelectedMapId() != incompatibleMapId) {
				incompatibleSridMsgShown = false;
				incompatibleMapId = AppProperties.getInstance().getSelectedMapId();
			}
			if (currentMapCrs != AppProperties.getInstance().getSelectedMapCrs()) {
				srsTransform = new SRSTransformation(SpatialReferenceSystem.WGS84.srid, AppProperties.getInstance().getSelectedMapCrs());
				currentMapCrs = AppProperties.getInstance().getSelectedMapCrs();
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "IllegalStateException while updating CRS: " + e.getMessage());
		}
	}

	/**
	 * Sizes are given in dp and converted to pixels: at density 2 the stroke is 2 px and the dot
	 * radius 8 px, and the arrow scales from that radius.
	 */
	private void prepareMapViewRelatedProperties(MapViewBase mapView) {
		DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
		float dipGpsStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, metrics);
		dipGpsCircleRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, metrics);

		validLocationPaint = new Paint();
		validLocationPaint.setStyle(Style.FILL_AND_STROKE);
		validLocationPaint.setStrokeWidth(dipGpsStrokeWidth);
		validLocationPaint.setColor(VALID_LOCATION_COLOR);
		validLocationPaint.setAntiAlias(true);

		invalidLocationPaint = new Paint();
		invalidLocationPaint.setStyle(Style.FILL_AND_STROKE);
		invalidLocationPaint.setStrokeWidth(dipGpsStrokeWidth);
		invalidLocationPaint.setColor(INVALID_LOCATION_COLOR);
		invalidLocationPaint.setAntiAlias(true);

		validAccuracyFillPaint = new Paint();
		validAccuracyFillPaint.setStyle(Style.FILL);
		validAccuracyFillPaint.setColor(VALID_ACCURACY_COLOR);
		// Alpha is set after the color because setColor also replaces the alpha channel.
		validAccuracyFillPaint.setAlpha(100);

		accuracyStrokePaint = new Paint();
		accuracyStrokePaint.setStyle(Style.STROKE);
		accuracyStrokePaint.setAntiAlias(true);
		accuracyStrokePaint.setStrokeWidth(dipGpsStrokeWidth);
		accuracyStrokePaint.setColor(VALID_LOCATION_COLOR);
		accuracyStrokePaint.setAlpha(100);

		invalidAccuracyFillPaint = new Paint();
		invalidAccuracyFillPaint.setStyle(Style.FILL);
		invalidAccuracyFillPaint.setColor(INVALID_LOCATION_COLOR);
		invalidAccuracyFillPaint.setAlpha(80);

		invalidAccuracyStrokePaint = new Paint();
		invalidAccuracyStrokePaint.setStyle(Style.STROKE);
		invalidAccuracyStrokePaint.setAntiAlias(true);
		invalidAccuracyStrokePaint.setStrokeWidth(dipGpsStrokeWidth);
		invalidAccuracyStrokePaint.setColor(INVALID_LOCATION_COLOR);
		invalidAccuracyStrokePaint.setAlpha(128);

		arrowStrokePaint = new Paint();
		arrowStrokePaint.setStyle(Style.STROKE);
		arrowStrokePaint.setAntiAlias(true);
		arrowStrokePaint.setStrokeWidth(dipGpsStrokeWidth);
		arrowStrokePaint.setColor(ARROW_STROKE_COLOR);
		arrowStrokePaint.setAlpha(128);

		// Builds the first transformation here so srsTransform is ready before the first draw.
		updateMapCrs();
	}
}
