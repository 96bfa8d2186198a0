/*
 * Declares string keys that name map view events and actions for this extension. They cover
 * measurement, search, identification, shape insertion, zoom animation, geometry blinking and
 * survey-source restoring, and they sit alongside the keys inherited from MapViewEvents. Each
 * event key carries the "mapView:" prefix.
 */
package pl.com.norveno.android.libs.mlasextension.mapview;

import pl.com.norveno.android.mapview.commons.MapViewEvents;

public class MapViewEventsExtended extends MapViewEvents {
	public static final String SHOW_MEASURE_MANAGEMENT_DIALOG = "mapView:showMeasureManagementDialog";
	public static final String EVENT_NO_MEASUREMENT_LAYERS = "mapView:noMeasurementLayers";
	public static final String ACTION_START_LAYER_MEASUREMENT = "mapView:startLayerMeasurement";
	public static final String ACTION_STOP_LAYER_MEASUREMENT = "mapView:stopLayerMeasurement";
	public static final String ACTION_CLEAR_MEASUREMENTS = "mapView:measurementsClear";
	public static final String ACTION_AVERAGE_GPS_POINTS = "mapView:averageGpsPoints";
	public static final String ACTION_REMOVE_ALL_MEASUREMENT_COORDINATES = "mapView:removeAllMeasurementCoordinates";	
	public static final String ACTION_SEARCH = "mapView:search";
	public static final String ACTION_START_IDENTIFICATION = "mapView:startIdentification";
	public static final String SHOW_INSERT_SHAPE_DIALOG = "mapView:showInsertShapeDialog";
	public static final String ACTION_INSERT_POLYGON_WITH_AREA = "mapView:insertPolygonWithArea";

	public static final String ACTION_ZOOM_TO_ANIMATION = "mapView:zoomToAnimation";
	
	public static final String ACTION_BLINK_GEOMETRY = "mapView:blinkGeometry";
	public static final String ACTION_RESTORE_SURVEY_SOURCE = "mapView:restoreSurveySource";
	/**
	 * A parameter name rather than an event key, so it has no "mapView:" prefix.
	 */
	public static final String GEOMETRY_PARAM = "geometry";
}
