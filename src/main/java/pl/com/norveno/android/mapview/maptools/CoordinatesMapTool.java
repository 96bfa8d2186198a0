/*
 * Lets the user pick a map location by touch, shows its coordinates in the project reference
 * system and in WGS84 in two on-screen panels, and can share them as text. executeTool creates the
 * panels, two temporary memory layers (a circle marker and a small cross of two lines), the
 * crosshair paint and the coordinate transformations; finishTool removes them again. Touch events
 * pass from onTouch to the down, move and up handlers. These turn screen positions into map
 * coordinates, update row 0 of the marker layer, rebuild the cross and refresh the panels.
 * Conversions need the state set by setTransformations: the geometry factory's SRID and the two
 * transformations.
 */
package pl.com.norveno.android.mapview.maptools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.text.DecimalFormat;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.drawings.OnScreenInfoPanel;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Stroke;

public class CoordinatesMapTool extends CustomMapToolBase implements OnTouchListener {
	/**
	 * Bundle key for the marker position in map coordinates, written on save and read back on
	 * restore.
	 */
	public static final String CENTER_POINT_PARAM = "centerPoint";
	private static final float COORD_WGS_PANEL_WIDTH = 135f;
	/**
	 * Unicode degree sign used in the degree-minute-second strings.
	 */
	private static final char DEGREE_CHAR = (char)176;
	private static final String currentCrossLineColor = "#D0C000";
    private static final float currentCrossLineWidth = 2f;
	private static final String defaultDecimalFormat = "#.##";
	private static final String measurePointColorBg = "#FF0000";
	/**
	 * Marker circle diameter in dip; executeTool turns half of it into the pixel radius.
	 */
	private static final int measurePointSizeBg = 15;
	private static final String wgsDecimalFormat = "#.#####";
	private Paint currentCrossPaint;
	/**
	 * Last picked position in map coordinates; stays null until a point is placed, so the saved
	 * Bundle value may be null.
	 */
	private MapPoint currentMapPoint;
	/**
	 * Screen position of the finger while it is down; null otherwise, which stops drawOnMapView
	 * from drawing the full-screen crosshair.
	 */
	private PointF currentTouchPoint;
	private GeometryFactory gf;
	private OnScreenInfoPanel infoPanelProjectCrs;
	private OnScreenInfoPanel infoPanelWgs;
	private SRSTransformation mapToProjectTransform;
	private SRSTransformation mapToWgsTransform;
	private String outOfBoundsString;

	/**
	 * Half the marker diameter in pixels, also used as the arm length of each cross line, so the
	 * cross spans the circle.
	 */
	private float radius;
	private ImageButton coordsButton = null;
	private MemoryMapLayer<Point, Object> coordsPointLayerBg = null;
	private MemoryMapLayer<LineString, Object> coordsLineLayer = null;
	/**
	 * When true, onTouch returns false so touches reach the map instead of moving the marker.
	 */
	private boolean mapNavigationMode = false;

	public CoordinatesMapTool(){
		super();
	}

	public CoordinatesMapTool(Bundle savedState){
		super(savedState);
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		outBundle.putParcelable(CENTER_POINT_PARAM, currentMapPoint);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// The saved map position is projected to screen coordinates with the current view settings
		// and placed again as if touched there; setTouchPoint needs the layers and geometry
		// factory that executeTool creates.
		MapPoint currentPointReal = state.getParcelable(CENTER_POINT_PARAM);
		if(currentPointReal != null){
			PointF screenCoords = getMapComponent().getMapViewSettings().screenCoordsFromMapCoords(currentPointReal.x, currentPointReal.y);
			setTouchPoint(screenCoords.x, screenCoords.y);
		}
	}
	
	@Override
	protected void executeTool() {
		// Panel text used whenever a point cannot be converted into a reference system.
		outOfBoundsString = getMapComponent().getAppContext().getString(R.string.coordinates_out_of_bounds);
		infoPanelWgs = getMapView().getPanelsContainer().newPanel();
		infoPanelWgs.setMinWidth(COORD_WGS_PANEL_WIDTH);

		infoPanelProjectCrs = getMapView().getPanelsContainer().newPanel();
		
		DisplayMetrics dispMetrics = getMapComponent().getAppContext().getResources().getDisplayMetrics();
		TemporalMapLayerCollection temporalLayers = getMapView().getTemporalLayers();
        // Example: 15 dip at a density of 2 gives 30 px, so the radius is 15 px.
        radius = calculateDipValue(dispMetrics, measurePointSizeBg) / 2f;
        PointSymbolizer measuredStylePointBg = new PointSymbolizer(null, 0, Float.MAX_VALUE);
        measuredStylePointBg.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
        measuredStylePointBg.setPointSize(radius * 2, null);
        measuredStylePointBg.setMarksBorderWidth(currentCrossLineWidth, dispMetrics);
        measuredStylePointBg.setPointColor(measurePointColorBg);

        LineSymbolizer measuredStyleLine = new LineSymbolizer(null, 0, Float.MAX_VALUE);
        Stroke lineStroke = new Stroke();
        lineStroke.setStrokeColor(measurePointColorBg);
        measuredStyleLine.setStroke(lineStroke);
        
        // This layer holds the picked point; insertCoord clears it before adding, so it has at
        // most one row and the point is read from row 0.
        coordsPointLayerBg = temporalLayers.addMemoryLayer(GeometryType.POINT, measuredStylePointBg);
        
        coordsLineLayer = temporalLayers.addMemoryLayer(GeometryType.LINESTRING, measuredStyleLine);

        updatePaintProperties(dispMetrics);

        // Must run before any panel update or share, because both convert points with these
        // transformations and the factory SRID.
        setTransformations(getMapComponent().getMapViewSettings().getMapReferenceSystem().getSRID());
        showMapMagnifier();
		super.executeTool();
	}

	private void setTransformations(int mapSrid) {
		// The factory carries the map SRID; points read back from the marker layer are stamped
		// with it before they are converted.
		gf = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), mapSrid);
		// A null transformation means the map already uses that system, and the prepare methods
		// then pass the point through unchanged.
		if (mapSrid != AppProperties.getInstance().getProjectEpsg()) {
			mapToProjectTransform = new SRSTransformation(mapSrid, AppProperties.getInstance().getProjectProj4Def(), AppProperties.getInstance().getProjectEpsg());
		} else{
			mapToProjectTransform = null;
		}

		if (mapSrid != SpatialReferenceSystem.WGS84.srid) {
			mapToWgsTransform = new SRSTransformation(mapSrid, SpatialReferenceSystem.WGS84.srid);
		} else{
			mapToWgsTransform = null;
		}
	}
	
	@Override
	protected void onMapChange(int newMapCrs) {
		setTransformations(newMapCrs);
		updatePanels();
		super.onMapChange(newMapCrs);
	}
	
	@Override
	protected void finishTool() {
		// The WGS panel and the two layers are removed without null checks, so this expects
		// executeTool to have run.
		if(infoPanelProjectCrs != null){
			getMapView().getPanelsContainer().removePanel(infoPanelProjectCrs);
		}
		getMapView().getPanelsContainer().removePanel(infoPanelWgs);
		getMapView().getTemporalLayers().removeLayer(coordsPointLayerBg);
		getMapView().getTemporalLayers().removeLayer(coordsLineLayer);
		mapToProjectTransform = null;
		mapToWgsTransform = null;
		
		super.finishTool();
	}

	@Override
	public void onBackPressed() {
		stopCustomTool();
	}

	@Override
	public boolean addMapToolbarItems(MapViewBase mapView) {
		clearToolbar();
		if (!(mapView instanceof MapView)) {
        	throw new IllegalStateException("Cannot add map toolbar items to non MapView instances");
        }
		// Share button: acts only when a marker point exists, stamping it with the map SRID so the
		// prepare methods know its source system.
		addImageButtonToMapToolbar((MapView)mapView, null, R.drawable.ic_action_share, true, new OnClickListener() {
			@Override
			public void onClick(View v) {
			    	if(coordsPointLayerBg.getRowsCount() != 0){
			    		Point p = coordsPointLayerBg.getGeometry(0);
			    		p.setSRID(gf.getSRID());
			    		prepareMessage(p);
			    	}
			}
		}, null);
		// Toggle button: shown as selected while in pick mode, matching the initial false value of
		// mapNavigationMode.
		coordsButton = addImageButtonToMapToolbar((MapView)mapView, null, R.drawable.coord, false, new OnClickListener() {
			@Override
			public void onClick(View v) {
				setMapNavigationMode(!mapNavigationMode);
			}
		}, null);
		coordsButton.setSelected(true);

		return super.addMapToolbarItems(mapView);
	}
	
	private void setMapNavigationMode(boolean navigationMode) {
		// Does nothing when the mode is unchanged; if the view is not attached yet, only the flag
		// changes and the magnifier and button stay as they were.
		if (mapNavigationMode != navigationMode) {
			mapNavigationMode = navigationMode;
			MapViewBase mapView = getMapView();
			if (mapView != null) {
				if (!(mapView instanceof MapView)) {
		        	throw new IllegalStateException("Cannot perform measurements on non MapView instances");
		        }
				// In navigation mode the magnifier previews the map centre; in pick mode it
				// follows the touch point.
				if (mapNavigationMode) {
					((MapView) mapView).getMagnifier().setPreviewSource(MapViewMagnifier.PreviewSource.MAP_CENTER);
				} else {
					((MapView) mapView).getMagnifier().setPreviewSource(MapViewMagnifier.PreviewSource.TOUCH_POINT);
				}
				updateOperationModeButtons();
			}
		}
	}
	
	private void updateOperationModeButtons() {
		coordsButton.setSelected(!mapNavigationMode);
	}
	
	/**
	 * Shows a progress dialog by local broadcast, converts the point off the UI thread, then hides
	 * the dialog and either broadcasts a send intent with the text or shows a failure toast.
	 */
	protected void prepareMessage(Point p) {
		AsyncTask<Point, Void, Point[]> asyncTask = new AsyncTask<Point, Void, Point[]>() {
			@Override
			protected void onPreExecute() {
				Intent showProgressIntent = new Intent("mapView:showProgressDialog");
				showProgressIntent.putExtra("message", getMapComponent().getAppContext().getString(R.string.preparing_data));
				getMapComponent().getLocalBroadcastManager().sendBroadcast(showProgressIntent);
				super.onPreExecute();
			}

			@Override
			protected Point[] doInBackground(Point... params) {
				Point pointInMapCrs = params[0];
				Point pointInWgs84 = preparePointInWgsSrid(pointInMapCrs);
				Point pointInProjectCrs = preparePointInProjectSrid(pointInMapCrs);
				// When the project system is WGS84 both results share one SRID, so the project
				// entry is dropped to avoid listing the same coordinates twice.
				if (pointInWgs84 != null && pointInProjectCrs != null && pointInWgs84.getSRID() == pointInProjectCrs.getSRID()) {
					pointInProjectCrs = null;
				}
				return new Point[]{pointInWgs84, pointInProjectCrs};
			}

			@Override
			protected void onPostExecute(Point[] result) {
				getMapComponent().getLocalBroadcastManager().sendBroadcast(new Intent("mapView:hideProgressDialog"));
				Context context = getMapComponent().getAppContext();
				if(result != null && result.length >= 1){
					StringBuilder messageBuilder = new StringBuilder();
					// The order is WGS84 first, then project; null entries are skipped.
					for (Point point : result) {
						if (point != null) {
							// PL1992 and generic points print X then Y, while WGS84 passes Y
							// before X so latitude comes first; any other system adds its EPSG
							// code.
							if (point.getSRID() == SpatialReferenceSystem.PL1992.srid) {
								messageBuilder.append(String.format(context.getString(R.string.coordinates_text_message_coords_pl), point.getX(), point.getY()));
							} else if (point.getSRID() == SpatialReferenceSystem.WGS84.srid) {
								messageBuilder.append(String.format(context.getString(R.string.coordinates_text_message_coords_wgs), point.getY(), point.getX()));
							} else {
								messageBuilder.append(String.format(context.getString(R.string.coordinates_text_message_coords_map), point.getX(), point.getY(), "EPSG:"+String.valueOf(point.getSRID())));
							}
						}
					}
					// An empty builder means neither conversion succeeded, which leads to the
					// failure toast instead of a send intent.
					if (messageBuilder.length() > 1) {
						Intent sendIntent = new Intent("mapView:send");
						sendIntent.putExtra(Intent.EXTRA_TEXT, messageBuilder.toString());
						getMapComponent().getLocalBroadcastManager().sendBroadcast(sendIntent);
					} else {
						Toast.makeText(context, R.string.coordinates_determining_forestry_failed, Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(context, R.string.coordinates_determining_forestry_failed, Toast.LENGTH_LONG).show();
				}
				super.onPostExecute(result);
			}
		};
		asyncTask.execute(p);
	}

	/**
	 * Returns {@code null} if the point is null, lies outside the project's
	 * reference system or cannot be transformed.
	 */
	protected Point preparePointInProjectSrid(Point pointInMapSrid) {
		Point pointInProjectCrs = null;
		if (pointInMapSrid != null) {
			if (mapToProjectTransform != null) {
				// Points outside the project reference system are left null, which the panel shows
				// as the out-of-bounds text.
				if (ReferenceSystemCompatibility.checkIfGeometryFitsProjectsReferenceSystem(pointInMapSrid)) {
					pointInProjectCrs = mapToProjectTransform.getTransformation().transform(pointInMapSrid);
				}
			} else {
				// Without a transformation the same Point object is returned, so the SRID set
				// below also changes the caller's point.
				pointInProjectCrs = pointInMapSrid;
			}
			if (pointInProjectCrs != null) {
				pointInProjectCrs.setSRID(AppProperties.getInstance().getProjectEpsg());
			}
		}
		return pointInProjectCrs;
	}

	/**
	 * Returns {@code null} if the point is null or cannot be transformed.
	 */
	protected Point preparePointInWgsSrid(Point pointInMapSrid) {
		Point pointInWgs84 = null;
		if (pointInMapSrid != null) {
			if (mapToWgsTransform != null) {
				// The transformation result may be null, and the method then returns null.
				pointInWgs84 = mapToWgsTransform.getTransformation().transform(pointInMapSrid);
			} else {
				pointInWgs84 = pointInMapSrid;
			}
			if (pointInWgs84 != null) {
				pointInWgs84.setSRID(SpatialReferenceSystem.WGS84.srid);
			}
		}
		return pointInWgs84;
	}

	private void updatePanels() {
		// An empty marker layer clears both panels.
		if(coordsPointLayerBg.getRowsCount() == 0){
			infoPanelProjectCrs.setText(null);
			infoPanelWgs.setText(null);
		}else{
			Point point = coordsPointLayerBg.getGeometry(0);
			point.setSRID(gf.getSRID());
			infoPanelProjectCrs.setText(buildProjectCoordinateString(preparePointInProjectSrid(point)));
			infoPanelWgs.setText(buildWgsCoordinateString(preparePointInWgsSrid(point)));
		}
	}

	private String buildProjectCoordinateString(Point point) {
		// Uses five decimals when the project system is WGS84 and two otherwise; for example,
		// 123.456 becomes "123.46".
		return point == null ? outOfBoundsString : new StringBuilder()
				.append(String.format(getMapComponent().getAppContext().getString(R.string.coordinates_pl_panel_x),
						new DecimalFormat(point.getSRID() == SpatialReferenceSystem.WGS84.srid ? wgsDecimalFormat : defaultDecimalFormat).format(point.getX())))
				.append("\n")
				.append(String.format(getMapComponent().getAppContext().getString(R.string.coordinates_pl_panel_y),
						new DecimalFormat(point.getSRID() == SpatialReferenceSystem.WGS84.srid ? wgsDecimalFormat : defaultDecimalFormat).format(point.getY())))
				.toString();
	}

	private String buildWgsCoordinateString(Point point) {
		// Latitude comes from Y and longitude from X; zero or positive values get the N or E
		// suffix and negative ones S or W, because the degree string drops the sign.
		return point == null ? outOfBoundsString : new StringBuilder()
				.append(String.format(getMapComponent().getAppContext().getString(R.string.coordinates_wgs_panel_lat),
						convertDecimalToDegreeString(point.getY())))
				.append(point.getY() >= 0 ? getMapComponent().getAppContext().getString(R.string.goto_point_add_coords_wgs84_n) : getMapComponent().getAppContext()
						.getString(R.string.goto_point_add_coords_wgs84_s)).append("\n")
				.append(String.format(getMapComponent().getAppContext().getString(R.string.coordinates_wgs_panel_lon),
						convertDecimalToDegreeString(point.getX())))
				.append(point.getX() >= 0 ? getMapComponent().getAppContext().getString(R.string.goto_point_add_coords_wgs84_e) : getMapComponent().getAppContext()
						.getString(R.string.goto_point_add_coords_wgs84_w)).toString();
	}

	/**
	 * Example: 52.2297 gives 52 degrees; 3133.782 mod 60 gives 13 minutes; 188026.92 mod 60 gives
	 * 46.92 seconds, so the result is 52°13'46.92". Seconds use the default locale's decimal
	 * separator.
	 */
	private String convertDecimalToDegreeString(double value) {
    	double abs = Math.abs(value);
        int deg = (int) abs;
        int min = (int) ((abs * 60) % 60);
        float sec = (float) ((abs * 3600) % 60);
        return deg + String.valueOf(DEGREE_CHAR) + min + "'" + String.format("%.2f", sec) + "\"";
    }
    
    /**
     * Clearing first keeps the marker layer at a single row, which updatePanels and the share
     * button read as row 0.
     */
    private void insertCoord(Point point){
    	clearPointLayers();
        coordsPointLayerBg.addGeometry(point);
        currentMapPoint = new MapPoint(point.getX(), point.getY());
    }

    /**
     * Each arm is measured in screen pixels and then converted to map coordinates, so the cross
     * keeps the same on-screen size at any zoom.
     */
    private void modCross(float x, float y){
    	coordsLineLayer.clear();
    	
    	MapViewSettings mapViewSettings = getMapComponent().getMapViewSettings();
    	
        Coordinate coords[] = new Coordinate[] {
    			JtsGeometryHelper.createCoordinate(mapViewSettings.mapCoordsFromScreenCoords(x-radius, y)),
    			JtsGeometryHelper.createCoordinate(mapViewSettings.mapCoordsFromScreenCoords(x+radius, y)),
        };
        LineString ls = gf.createLineString(coords);
        coordsLineLayer.addGeometry(ls);

        coords = new Coordinate[] {
    			JtsGeometryHelper.createCoordinate(mapViewSettings.mapCoordsFromScreenCoords(x, y-radius)),
    			JtsGeometryHelper.createCoordinate(mapViewSettings.mapCoordsFromScreenCoords(x, y+radius)),
        };
        ls = gf.createLineString(coords);
        coordsLineLayer.addGeometry(ls);
    }
    
    /**
     * Replaces row 0 only when one exists; on an empty layer only currentMapPoint changes.
     */
    private void moveCoord(Point point){
    	if(coordsPointLayerBg != null && coordsPointLayerBg.getRowsCount() > 0){
            coordsPointLayerBg.setGeometry(0, point);
    	}
        currentMapPoint = new MapPoint(point.getX(), point.getY());
    }
    
    private void clearPointLayers(){
		if (coordsPointLayerBg.getRowsCount() >= 1) {
			coordsPointLayerBg.clear();
		}
    }

	private void updatePaintProperties(DisplayMetrics dispMetrics) {
		currentCrossPaint = new Paint();
		currentCrossPaint.setColor(Color.parseColor(currentCrossLineColor));
		currentCrossPaint.setStrokeWidth(calculateDipValue(dispMetrics, currentCrossLineWidth));

		currentCrossPaint.setStyle(Paint.Style.STROKE);
	}

    @Override
	public void drawOnMapView(Canvas canvas, Paint filterPaint) {
		// Draws a crosshair across the whole canvas through the finger position, only while a
		// finger is down.
		if(!isRecycled() && currentTouchPoint != null){
			canvas.drawLine(0, currentTouchPoint.y, canvas.getWidth()-1, currentTouchPoint.y, currentCrossPaint);
			canvas.drawLine(currentTouchPoint.x, 0, currentTouchPoint.x, canvas.getHeight()-1, currentCrossPaint);
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(isRecycled()){
			return false;
		}
		if(mapNavigationMode){
			return false;
		}
		// Events with more than one pointer are ignored here, yet still consumed by the return
		// below.
		if (event.getPointerCount() == 1) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN :
			case MotionEvent.ACTION_POINTER_DOWN :
				onOnePointerDown(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE :
				onOnePointerMove(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				onOnePointerUp();
				break;
			}
		}
		// Consuming the event keeps the map from panning while in pick mode.
		return true;
	}
	
	/**
	 * Unlike a touch-down, a move updates the existing point in place instead of clearing and
	 * re-adding it.
	 */
	private void onOnePointerMove(float xScreen, float yScreen) {
		if(currentTouchPoint == null){
			currentTouchPoint = new PointF();
		}
		currentTouchPoint.set(xScreen, yScreen);
		modCross(xScreen, yScreen);
		MapPoint realPoint = getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(xScreen, yScreen);
		moveCoord(JtsGeometryHelper.createPoint(realPoint));
		updatePanels();
		
		invalidateMapView();
	}

	/**
	 * Releasing hides the full-screen crosshair but keeps the marker, the cross and the panel
	 * values.
	 */
	private void onOnePointerUp() {
		currentTouchPoint = null;
		updatePanels();
		invalidateMapView();
	}

	private void onOnePointerDown(float xScreen, float yScreen) {
		if (currentTouchPoint == null) {
			currentTouchPoint = new PointF();
		}
		currentTouchPoint.set(xScreen, yScreen);
		setTouchPoint(xScreen, yScreen);
	}
	
	/**
	 * Places a new marker at a screen position; used for touch-down and for restoring saved state.
	 */
	public void setTouchPoint(float x, float y) {
		MapPoint realPoint = getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
		insertCoord(JtsGeometryHelper.createPoint(realPoint));
		modCross(x, y);
		updatePanels();
    }

	/**
	 * Converts dip to pixels; if the metrics are null, the value is returned unchanged.
	 */
	private float calculateDipValue(DisplayMetrics metrics, float value) {
		if (metrics != null) {
			return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
		}
		return value;
	}
}
