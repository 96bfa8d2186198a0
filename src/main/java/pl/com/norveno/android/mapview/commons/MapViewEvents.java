/*
 * Collects the string constants used as action names for local broadcasts between the map view's
 * parts. Each one is built from a shared prefix, so they all share one namespace.
 */
package pl.com.norveno.android.mapview.commons;

public class MapViewEvents {

	/**
	 * The prefix keeps these names apart from others sent through the same broadcast manager, such
	 * as the "goto:" actions.
	 */
	public static final String MAP_VIEW_PREFIX = "mapView:";
	
	public static final String ACTION_UPDATE_MAGNIFIER = MAP_VIEW_PREFIX + "updateMagnifier";
    public static final String ACTION_RESTORE_MAGNIFIER = MAP_VIEW_PREFIX + "restoreMagnifier";
    public static final String ACTION_SEND_TEXT = MAP_VIEW_PREFIX + "send";
    public static final String ACTION_REFRESH_GOTO = MAP_VIEW_PREFIX + "refreshGoto";
    /**
     * Besides serving as an action, this name is used by GotoObjectMapComponent as the key of the
     * boolean extra on refresh broadcasts.
     */
    public static final String ACTION_ZOOM_TO_ACTIVE_GOTO = MAP_VIEW_PREFIX + "zoomToActive";
    public static final String ACTION_ZOOM_TO_FULL_EXTENT = MAP_VIEW_PREFIX + "zoomToFullExtent";
    public static final String ACTION_ZOOM_TO_1KM_EXTENT = MAP_VIEW_PREFIX + "zoomTo1KmExtent";
    public static final String ACTION_SHOW_GPS_ERROR = MAP_VIEW_PREFIX + "showGpsError";
    public static final String ACTION_SHOW_GPS_CONFIG = MAP_VIEW_PREFIX + "showGpsConfig";
    public static final String ACTION_GPS_INTERRUPTED_ERROR = MAP_VIEW_PREFIX + "gpsInterruptedError";
    public static final String ACTION_REFRESH_VIEW = MAP_VIEW_PREFIX + "refreshView";
    /**
     * Handled by PreviewMapView, which reads an optional "centerPoint" extra.
     */
    public static final String ACTION_START_EXTENT_PICKER_TOOL = MAP_VIEW_PREFIX + "startExtentPicker";
    public static final String ACTION_UPDATE_GPS_BUTTON = MAP_VIEW_PREFIX + "updateGpsButton";
    public static final String ACTION_SHOW_GPS_ALERT = MAP_VIEW_PREFIX + "showGpsAlert";
    public static final String ACTION_SCROLL_GPS = MAP_VIEW_PREFIX + "scrollGps";
    public static final String ACTION_START_MEASURE_LINE = MAP_VIEW_PREFIX + "startMeasureLine";
	public static final String ACTION_START_MEASURE_AREA = MAP_VIEW_PREFIX + "startMeasureArea";
	public static final String ACTION_START_COORDINATE_TOOL = MAP_VIEW_PREFIX + "startCoordinateTool";

	/**
	 * Named as an event rather than an action because it reports a picked extent; PreviewMapView
	 * requires its "geometryWkt" and "geometrySrid" extras.
	 */
	public static final String EVENT_EXTENT_PICKED = MAP_VIEW_PREFIX + "extentPicked";

	/**
	 * These two are built the same way but have no ACTION_ prefix.
	 */
	public static final String SHOW_PROGRESS_DIALOG = MapViewEvents.MAP_VIEW_PREFIX + "showProgressDialog";
	public static final String HIDE_PROGRESS_DIALOG = MapViewEvents.MAP_VIEW_PREFIX + "hideProgressDialog";

}
