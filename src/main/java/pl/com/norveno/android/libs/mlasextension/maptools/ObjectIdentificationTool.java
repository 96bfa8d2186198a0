/*
 * Lets the user tap the map to identify vector objects near the tap, flash the best match on a
 * temporary selection layer and open a dialog listing every match. A single-finger touch in
 * identification mode starts a background search. The search converts the tap to map coordinates
 * and queries each visible vector layer whose style applies at the current scale, within a small
 * square around the tap. The results are filtered by size and distance, then ranked. The first
 * result is drawn and blinked before the dialog opens, while the showStarted flag blocks a new
 * search until the current one ends. In single-show mode there is no toolbar button, and the tool
 * finishes itself once one identification completes.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.GeometryWithDataRow;
import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsInfoDialog;
import pl.com.norveno.android.libs.mlasextension.mapview.commons.SelectionStyleHolder;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.MapToolType;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldHelper;
import pl.com.norveno.android.sld.WhereCondition;
import pl.com.norveno.android.tileproviders.AMLTileRenderer;

public class ObjectIdentificationTool extends CustomMapToolBase implements
		View.OnTouchListener{

	static final boolean DEBUG = false;

	static final String TAG = ObjectIdentificationTool.class.getSimpleName();

	/**
	 * Half-width of the search square around the tap, in density-independent pixels;
	 * calcFingerOffset converts it to map units.
	 */
	private static final int fingerOffset = 15;

	public static final String CENTER_POINT_PARAM = "centerPoint";
	public static final String SINGLE_SHOW_MODE_PARAM = "singleShowMode";

	private ImageButton identifyObjectButton = null;

	private DisplayMetrics metrics = null;

	private GeometryType selectionLayerGeometryType = null;
	/**
	 * Temporary layer that holds the highlighted geometry. It is recreated whenever the geometry
	 * type of the first result changes, because it is built for one type with that type's
	 * selection symbolizer.
	 */
	private MemoryMapLayer<Geometry, Object> selectionMemoryLayer = null;
	private boolean singleShowMode = false;
	/**
	 * Set on the touch that starts a search and cleared when a result or an empty message is
	 * shown, so overlapping taps are ignored meanwhile.
	 */
	private boolean showStarted = false;

	/**
	 * When true, touches pass through to map navigation; when false, a single-finger touch starts
	 * identification.
	 */
	private boolean mapNavigationMode = false;

	IdentifiedObjectsInfoDialog objectDialog;

	/**
	 * Restores the mode written by onSaveInstanceState; a bundle without the key gives the default
	 * false, the normal toolbar-driven mode.
	 */
	public ObjectIdentificationTool(Bundle initArgs) {
		super(initArgs);
		singleShowMode = initArgs.getBoolean(SINGLE_SHOW_MODE_PARAM, false);
	}

	public ObjectIdentificationTool(boolean singleShowMode) {
		this.singleShowMode = singleShowMode;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the mode so the Bundle constructor can rebuild the tool in the same mode.
		outState.putBoolean(SINGLE_SHOW_MODE_PARAM, singleShowMode);
	}

	/**
	 * Returns null when the map view does not live in a TaxusOrmLiteActivity; every database call
	 * below assumes it does.
	 */
	protected MetaDatabaseHelper getHelper(){
		Context context = getMapView().getContext();
		if(context instanceof TaxusOrmLiteActivity){
			return (MetaDatabaseHelper)((TaxusOrmLiteActivity) context).getHelper();
		}
		return null;
	}

	protected DisplayMetrics getMetrics() {
		return metrics;
	}

	/**
	 * Multiplies the map resolution at the current scale index by the finger offset converted from
	 * dip to pixels. For example, if applyDimension yields 30 px on a density-2 screen and the
	 * resolution is 0.5, the offset is 15. It needs metrics, which executeTool sets, so the tool
	 * must be executed before searching.
	 */
	protected double calcFingerOffset(MapViewSettings settings) {
		double resolution = settings.getMapReferenceSystem().getScaleResolution(
				settings.getScaleIndex());
		float transformFingerOffset = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, fingerOffset,
				metrics);

		return  resolution * transformFingerOffset;
	}

	/**
	 * Builds a degenerate extent one tile wide (zero height) starting at the origin, and lets the
	 * tile renderer compute the display scale from tile size, horizontal dpi and SRID. This scale
	 * is compared with the style rule scale ranges.
	 */
	protected double calcMapScale(MapViewSettings settings) {
		double startX = 0.0;
	    double startY = 0.0;
	    double endX = startX + settings.tileSize * settings.getMapReferenceSystem()
	                        .getScaleResolution(settings.getScaleIndex());

	    MapExtent tileWithMargin = new MapExtent(startX, startY, endX, startY);
	    return  AMLTileRenderer.countScale(settings.tileSize,
	    		settings.xdpi, tileWithMargin, settings.getMapReferenceSystem().getSRID());
	}

	protected boolean isInSingleShowMode() {
		return singleShowMode;
	}

	protected void setShowStarted(boolean isStarted){
		showStarted = isStarted;
	}

	/**
	 * Returns map layers whose linked layer is of type VECTOR, belonging to the selected map or to
	 * no map (map_id is null), that are marked visible, in ascending order_key.
	 */
	protected List<MapLayer> getVisibleVectorLayers(double scale, DisplayMetrics metrics) throws SQLException{
		Dao<MapLayer, Integer> mapLayerDao = getHelper().getDaoFor(MapLayer.class);
		Dao<Layer, Integer> layerDao = getHelper().getDaoFor(Layer.class);

		QueryBuilder<Layer, Integer> qb = layerDao.queryBuilder();
		qb.where().eq("type", Layer.LayerType.VECTOR.toString());

		int mapId = AppProperties.getInstance().getSelectedMapId();
		return mapLayerDao.queryBuilder()
			.join(qb)
			.orderBy("order_key", true)
			.where()
				.eq("map_id", mapId).isNull("map_id").or(2)
				.and().eq("visible", true).query();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void searchForObject(final float x, final float y) {
		// The search runs off the UI thread. onPreExecute shows a progress dialog by local
		// broadcast, and onPostExecute hides it and hands a non-null result to
		// finishIdentification.
		AsyncTask<PointF, Void, List<IdentifiedGeometryObject>> showIdentifyProgress = new AsyncTask<PointF, Void, List<IdentifiedGeometryObject>>(){

			@Override
			protected List<IdentifiedGeometryObject> doInBackground(PointF... params) {
				MapViewSettings settings = MapComponent.getInstance().getMapViewSettings();
				// Converts the raw touch position (screen pixels) into a map point; the search
				// square and the distance filter are centred on it.
				MapPoint point = settings.mapCoordsFromScreenCoords(params[0].x, params[0].y);

				double offset = calcFingerOffset(settings);

				double mapScale = calcMapScale(settings);

				// Square of side 2 × offset centred on the tap, passed to the database as the
				// spatial search window.
				final MapExtent fingerExtent = new MapExtent(
						point.x - offset, point.y - offset,
						point.x + offset, point.y + offset);


				try {
					int mapCrs = AppProperties.getInstance().getSelectedMapCrs();
					List<MapLayer> searchLayers = getVisibleVectorLayers(mapScale, metrics);
					List<IdentifiedGeometryObject> rows = new ArrayList<IdentifiedGeometryObject>();

					for(MapLayer layer : searchLayers){

						QueryHelper.getLayerData(getHelper(), layer.getLayer());
						List<WhereCondition> whereConditions = new ArrayList<WhereCondition>();
						List<Rule> rules = SldHelper.getRulesForStyle(MapComponent.getInstance().getAppContext(), layer.getStyle(), metrics);
						boolean scaleFits = false;

						// the layer is searched only if at least one style rule applies at the current scale
						for(int i = 0; i < rules.size(); i++){
							Rule rule = rules.get(i);
							if(!scaleFits)
								scaleFits = rule.checkIfScaleFits((float)mapScale);
							// Only rules that fit the current scale and carry a filter expression
							// become where conditions, tagged with the rule's index. A layer can
							// therefore be searched with no conditions when its fitting rules have
							// no filters.
							if(rule.checkIfScaleFits((float)mapScale) &&
									rule.getRuleFilterExpression() != null)
								whereConditions.add(new WhereCondition(rule.getRuleFilterExpression(), i, true));

						}

						if(scaleFits){
							List<IdentifiedGeometryObject> layerResult = searchForGeometry(
									mapCrs, layer, whereConditions, fingerExtent);
							if(layerResult != null){
								rows.addAll(layerResult);
							}
						}
					}
					// Post-processing order: drop oversized polygons, then objects farther than
					// the offset from the tap, then rank what remains. Both filters rewrite the
					// list in place.
					filterResultWithSize(rows, settings.getMapExtent());
					filterResultsWithDistance(rows , point , offset);
					sortByRelevance(rows);
					return rows;
				} catch(SQLException e) {
					Log.e(TAG, e.getMessage());
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
				}

				return null;
			}

			@Override
			protected void onPreExecute() {
				Intent intent = new Intent("mapView:showProgressDialog");
				intent.putExtra("message",
						getMapComponent().getAppContext().getString(R.string.object_identification_in_progress));

				getMapComponent().getLocalBroadcastManager().sendBroadcast(intent);

				super.onPreExecute();

			}

			@Override
			protected void onPostExecute(List<IdentifiedGeometryObject> result) {
				MapComponent component = getMapComponent();
				if(component != null) {
					component.getLocalBroadcastManager()
					.sendBroadcast(new Intent("mapView:hideProgressDialog"));
				}
				if(result != null){
					finishIdentification(result);
				}
			}

		};

		// On Honeycomb and later the task runs on the thread pool executor instead of the default
		// executor.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			showIdentifyProgress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PointF(x, y));
		else
			showIdentifyProgress.execute(new PointF(x, y));
	}

	/**
	 * Selects the visible attribute columns, plus the geometry column even when it is hidden, and
	 * queries the layer's table inside fingerExtent with the given conditions. Each returned row
	 * is wrapped as an IdentifiedGeometryObject that carries its non-null attribute values.
	 * Returns null when the query yields nothing.
	 */
	protected List<IdentifiedGeometryObject> searchForGeometry(int mapCRS,
			MapLayer mapLayer, List<WhereCondition> whereCondition,
			MapExtent fingerExtent){
		LayerVector layerData = (LayerVector) mapLayer.getLayer().getData();

		List<String> columns = new ArrayList<String>();

		LayerVectorAttributeType geometryAttributeType = null;
		for(LayerVectorAttribute a : layerData.getAttributes()){
			// Hidden attributes are skipped, but the geometry attribute is always processed,
			// because its type is required below.
			if(!a.isVisible() &&
			    !"Geometry".equalsIgnoreCase(a.getColumnName())){
				continue;
			}
			if(LayerVectorAttributeType.DATE.equals(a.getTypeEnum())){
				// Date columns are wrapped in date() and IFNULL so that a null date comes back as
				// an empty string under the same column name.
				columns.add("IFNULL(date(" + a.getColumnName() + "), '')"
						+ " as " + a.getColumnName());
			}
			else if(!"Geometry".equalsIgnoreCase(a.getColumnName())){
				columns.add(a.getColumnName());
			}
			else {
				// The geometry column is not added to the select list; only its attribute type is
				// kept. It is later used for ranking by geometry type.
				geometryAttributeType = a.getTypeEnum();
			}
		}

		// A layer without a column named Geometry (case-insensitive) cannot be identified, and the
		// exception aborts the whole search.
		if(geometryAttributeType == null){
			throw new IllegalArgumentException(
					"Layer with no geometry attribute cannot be identified ("+
							 mapLayer.getName() +")");
		}

		List<GeometryWithDataRow> geometriesWithDataUntransformed =
				AMLDatabase.getInstance().getObjectForIdentification(
						mapCRS,
						layerData.getCrs(),
				fingerExtent, columns, layerData.getDataTableName(),
				whereCondition);

		List<IdentifiedGeometryObject> identifiedGeometries = null;

		if(geometriesWithDataUntransformed != null) {

			int layerSrid;
			try {
				// The SRID is looked up once, from the first row's layer name, and applied to
				// every object from this layer.
				layerSrid = QueryHelper.getVectorLayerSrid(getHelper(),
						geometriesWithDataUntransformed.get(0).layerName);
			} catch (SQLException e1) {
				e1.printStackTrace();
				// fall back to the SRID stored in the geometry itself
				layerSrid = geometriesWithDataUntransformed.get(0).geometry.getSRID();
			}
			String layerrCrsProjText = AMLDatabase.getInstance().getProj4StringFor(layerSrid);

			identifiedGeometries = new ArrayList<IdentifiedGeometryObject>(
					geometriesWithDataUntransformed.size());

			for(GeometryWithDataRow untransformedObject : geometriesWithDataUntransformed){
				IdentifiedGeometryObject transformedObject = new IdentifiedGeometryObject(untransformedObject.geometry,
						untransformedObject.objectId, untransformedObject.layerName,
						mapLayer.getName(), layerSrid, layerrCrsProjText, geometryAttributeType,
						layerData.isEditable());

				// Iterates over all layer attributes, not just the selected columns; an attribute
				// is attached only when the row returned a non-null value for it.
				for(LayerVectorAttribute a :layerData.getAttributes()){
					String value = untransformedObject.getColumnValue(a.getColumnName());
					if(value != null){
						transformedObject.addAttribute(
								a.getColumnName(),
								value, a.getName(), a.getTypeEnum());
					}

				}
				identifiedGeometries.add(transformedObject);
			}


			if(identifiedGeometries.size() <= 0){
				identifiedGeometries = null;
			}
		}
		return identifiedGeometries;
	}


	protected void finishIdentification(List<IdentifiedGeometryObject> searchedGeometries) {
		// Any match highlights and then shows the results. An empty list shows a toast, ends a
		// single-show session and re-enables touches, since showResult will not run to clear
		// showStarted.
		if(searchedGeometries.size() >= 1) {
			invalidateMapView();
			showSelectedRecord(searchedGeometries);
		}
		else {
			Toast.makeText(MapComponent.getInstance().getAppContext(),
					R.string.object_identification_no_gemetry,
					Toast.LENGTH_SHORT).show();

			if(singleShowMode) {
				finish();
			}
			showStarted = false;
		}
	}


	/**
	 * Pairs each object with its area, sorts with ComparableGeometry's ordering and refills the
	 * list in that order. Collections.sort is stable, so equal objects keep the layer order of the
	 * query.
	 */
	protected void sortByRelevance(List<IdentifiedGeometryObject> rows){
		ArrayList<ComparableGeometry> tmpBufor = new ArrayList<ObjectIdentificationTool.ComparableGeometry>(rows.size());

			for(IdentifiedGeometryObject g:rows){
				double area = g.getGeometry().getArea();

				tmpBufor.add(new ComparableGeometry(area, g));
			}


		Collections.sort(tmpBufor);

		rows.clear();
		for(ComparableGeometry g:tmpBufor){
			rows.add(g.getGeometry());
		}

	}

	// drops polygons whose envelope is larger than the expanded visible extent in both dimensions
	protected void filterResultWithSize(List<IdentifiedGeometryObject> rows, MapExtent visibleExtent){
		// Size limits come from the visible extent enlarged through expand(2) and are compared
		// against each polygon's envelope.
		MapExtent visibleExtentExpanded = visibleExtent.expand(2);
		List<IdentifiedGeometryObject> geometries = new ArrayList<IdentifiedGeometryObject>();
		for(int i=0 ; i<rows.size() ; i++){

			String type = rows.get(i).getGeometry().getGeometryType();

			if(type.equalsIgnoreCase(GeometryType.MULTIPOLYGON.toString())
					|| type.equalsIgnoreCase(GeometryType.POLYGON.toString())){

				// For a JTS envelope polygon the ring starts at (minX, minY) and runs through
				// (minX, maxY) and (maxX, maxY). That is why index 0 gives the minimums, index 2
				// the max x and index 1 the max y.
				com.vividsolutions.jts.geom.Polygon p = (com.vividsolutions.jts.geom.Polygon)rows.get(i).getGeometry().getEnvelope();

				Coordinate[] cor = p.getCoordinates();


				double maxx = cor[2].x;
				double minx = cor[0].x;
				double maxy = cor[1].y;
				double miny = cor[0].y;

				// A polygon is kept if either its width or its height fits; it is dropped only
				// when both exceed the enlarged extent.
				if( visibleExtentExpanded.getWidth() >= maxx - minx
						|| visibleExtentExpanded.getHeight() >= maxy - miny){
					geometries.add(rows.get(i));
				}

			}else{
				geometries.add(rows.get(i));
			}
		}

		rows.clear();
		rows.addAll(geometries);
	}

	protected void filterResultsWithDistance(List<IdentifiedGeometryObject> rows, MapPoint centerPoint, double maxDist){
		List<IdentifiedGeometryObject> geometries = new ArrayList<IdentifiedGeometryObject>();
		Point realPoint = JtsGeometryHelper.createPoint(centerPoint);
		for(int i = 0; i < rows.size(); i++){
			String type = rows.get(i).getGeometry().getGeometryType();
			if(type.equalsIgnoreCase("POINT")){
				geometries.add(rows.get(i));
				continue;
			}
			double dist = rows.get(i).getGeometry().distance(realPoint);
			if(dist <= maxDist){
				geometries.add(rows.get(i));
			}
		}
		rows.clear();
		rows.addAll(geometries);

	}

	protected void showResult(List<IdentifiedGeometryObject> searchResult){
		// The dialog receives a copy of the list as a parcelable ArrayList under searchResultKey.
		// commitAllowingStateLoss lets the transaction proceed even after the activity has saved
		// its state.
		if(searchResult.size() > 0){
			// A recycled tool returns here before the single-show finish and before showStarted is
			// reset.
			if(isRecycled()) {
				return;
			}
			FragmentTransaction ft = getMapView().getFragmentManager().beginTransaction();
			Bundle bundle = new Bundle();

			ArrayList<IdentifiedGeometryObject> result =
					new ArrayList<IdentifiedGeometryObject>(searchResult);

			bundle.putParcelableArrayList(
					"searchResultKey", result);

			objectDialog = new IdentifiedObjectsInfoDialog();
			objectDialog.setArguments(bundle);

			ft.add(objectDialog, "dialog");
			ft.commitAllowingStateLoss();
		}
		if(singleShowMode) {
			finish();
		}
		showStarted = false;
	}

	@Override
	public boolean addMapToolbarItems(MapViewBase mapView) {
		boolean result = false;

		// The toolbar is cleared first, so in single-show mode the tool leaves no buttons and
		// returns false.
		clearToolbar();

		if(!(mapView instanceof MapViewBaseWithToolbar)) {
			throw new IllegalStateException("Cannot add map toolbar items to non MapViewToolbar instances");
		}

		if(!singleShowMode) {
			identifyObjectButton = addImageButtonToMapToolbar((MapViewBaseWithToolbar) mapView,
					null,
					R.drawable.object_identification, false, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The button toggles between identification and map navigation;
							// updateMapToolbarItems then marks it selected while identification is
							// active.
							ObjectIdentificationTool.this.setOperationMode(
									!ObjectIdentificationTool.this.mapNavigationMode);
						}
					},
					null);

			updateMapToolbarItems();
			result = super.addMapToolbarItems(mapView);
		}

		return result;
	}

	@Override
	protected void executeTool() {
		super.executeTool();
		// Display metrics are needed by calcFingerOffset and the style rule loading, so they are
		// read here before any touch can trigger a search.
		metrics = MapComponent.getInstance().getAppContext()
				.getResources().getDisplayMetrics();

		if(!singleShowMode) {
			setOperationMode(false);
		}
	}

	@Override
	public boolean canBeReplacedByCustomTool(CustomMapTool tool) {
		// The one-point tool of the context ring also replaces a running identification tool.
		return super.canBeReplacedByCustomTool(tool) || ((ObjectIdentificationTool) tool).singleShowMode;
	}

	@Override
	public boolean isNavigationToolAllowed(MapToolType toolType) {
		// Panning is blocked while identifying, so that single touches reach onTouch; all other
		// navigation tools stay allowed.
		return (mapNavigationMode || toolType != MapToolType.PAN);
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent event) {
		boolean consumed = false;
		if(!mapNavigationMode) {
			// Only a one-pointer ACTION_DOWN starts a search, and only when none is already in
			// progress; multi-finger gestures are not consumed.
			if(!isRecycled() && !showStarted) {
				if(event.getAction() == MotionEvent.ACTION_DOWN
						&& event.getPointerCount() == 1) {
					showStarted = true;
					consumed = true;
					showScreenPositionInfo(event.getX(), event.getY());
				}
			}
		}
		return consumed;
	}


	@Override
	protected void recycleTool() {
		super.recycleTool();
		removeSelectionMemoryLayer();
	}

	private void removeSelectionMemoryLayer() {
		// Removes the layer from the map's temporal layers before recycling it. The field is not
		// cleared, so showSelectedRecord still compares against its old type.
		if(selectionMemoryLayer != null) {
			getMapView().getTemporalLayers()
			.removeLayer(selectionMemoryLayer);
			selectionMemoryLayer.recycle();
		}
	}

	private void setOperationMode(boolean mapNavigationMode) {
		// Redraws the toolbar only when the mode actually changes.
		if(this.mapNavigationMode != mapNavigationMode) {
			this.mapNavigationMode = mapNavigationMode;
			updateMapToolbarItems();
		}
	}

	public void showScreenPositionInfo(float x, float y) {
		searchForObject(x, y);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showSelectedRecord(List<IdentifiedGeometryObject> geometryListWithData) {

		// Only the first result, the highest-ranked after sortByRelevance, is highlighted on the
		// map.
		GeometryType geoType = JtsGeometryHelper.getGeometryType(geometryListWithData.get(0).getGeometry());

		// An existing selection layer of the same geometry type is emptied and reused; otherwise a
		// new one is built for the new type.
		if(selectionMemoryLayer != null &&
				geoType == selectionLayerGeometryType) {
			selectionMemoryLayer.clear();
		}
		else {
			removeSelectionMemoryLayer();
			selectionLayerGeometryType = geoType;
			addSelectionMemoryLayer();
		}

		addGeometryToSelectionLayer(geometryListWithData.get(0).getGeometry());
		if(!isRecycled()){
			AsyncTask<List<IdentifiedGeometryObject>, Void, List<IdentifiedGeometryObject>> showBlink = new AsyncTask<List<IdentifiedGeometryObject>, Void, List<IdentifiedGeometryObject>>() {

				@Override
				protected void onPreExecute() {

					// Orientation is locked for the blink so the activity is not recreated
					// mid-animation. The finally in onPostExecute unlocks it even if showResult
					// throws.
					ScreenOrientationHelper.lockScreenOrientation((Activity)getMapView().getContext());

				}

				@Override
				protected List<IdentifiedGeometryObject> doInBackground(
						List<IdentifiedGeometryObject>... params) {

					// Runs on a pool thread, so the sleeps inside do not block the UI; the list is
					// passed through unchanged to onPostExecute.
					blinkSelectionLayer();
					return params[0];
				}

				@Override
				protected void onPostExecute(
						List<IdentifiedGeometryObject> geoWithData) {
					try{

						showResult(geoWithData);
					}
					finally{
						ScreenOrientationHelper.unlockScreenOrientation((Activity) getMapView().getContext());
					}
				}

			};
			showBlink.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, geometryListWithData);
		}
	}

	/**
	 * Hides, shows and then clears the selection layer, with a 300 ms pause before each step,
	 * about 900 ms in total. The highlight is therefore gone by the time the results dialog opens.
	 */
	private void blinkSelectionLayer(){
		if(!isRecycled()){

			try {
				Thread.sleep(300);
				selectionMemoryLayer.setVisible(false);
				invalidateMapView();

				Thread.sleep(300);
				selectionMemoryLayer.setVisible(true);
				invalidateMapView();

				Thread.sleep(300);
				selectionMemoryLayer.clear();
				invalidateMapView();

			} catch (InterruptedException ex) {
				Log.w(tag, "InterruptedException: " + ex.getMessage());
			}
		}
	}

	private void addGeometryToSelectionLayer(Geometry geometry) {
		selectionMemoryLayer.addGeometry(geometry);
		invalidateMapView();
	}

	private <T extends Geometry> void addSelectionMemoryLayer() {
		selectionMemoryLayer = getMapView().getTemporalLayers()
				.addMemoryLayer(selectionLayerGeometryType,
					SelectionStyleHolder.getSelectionSymbolizerFor(
						getMapView().getContext(), selectionLayerGeometryType));
	}

	private void updateMapToolbarItems() {
		// The button is selected while the tool is in identification mode.
		if(!isRecycled()) {
			identifyObjectButton.setSelected(!mapNavigationMode);
		}
	}

	@Override
	public void onBackPressed() {
		// Back stops the tool instead of falling through to the default back handling.
		stopCustomTool();

	}

	/**
	 * Ranking wrapper that caches each object's area so the sort does not recompute it on every
	 * comparison.
	 */
	public static class ComparableGeometry implements Comparable<ComparableGeometry>{
		private double area;
		private IdentifiedGeometryObject geometry;

		public ComparableGeometry(double area, IdentifiedGeometryObject geometry) {
			this.area = area;
			this.geometry = geometry;
		}

		public IdentifiedGeometryObject getGeometry() {
			return geometry;
		}

		// orders by layer type (measurement layers first), then geometry type, then ascending area
		@Override
		public int compareTo(ComparableGeometry another) {
			int res = compareLayerTypes(getGeometry(), another.geometry);

			if(res  == 0) {
				res = compareGeometryTypes(getGeometry(), another.geometry);

				// Within equal layer and geometry types, smaller areas sort first. For example,
				// areas 4.0 and 9.0 compare as -1, which puts the smaller, more specific object on
				// top.
				res = res != 0 ? res : (this.area == another.area ?   0  :
					this.area > another.area ?  1 : -1);
			}
			return res;
		}

		private static int compareLayerTypes(IdentifiedGeometryObject geometry1, IdentifiedGeometryObject geometry2
				) {
			int res = 0;
			// XOR is true only when exactly one object comes from a measurement layer; that object
			// sorts first.
			boolean areTheSame = !(geometry1.isMeasurementLayer() ^ geometry2.isMeasurementLayer());

			if(!areTheSame) {
				res = geometry1.isMeasurementLayer() ? -1 : 1;
			}
			return res;
		}
		private static int compareGeometryTypes(IdentifiedGeometryObject geometry1,
				IdentifiedGeometryObject geometry2) {
			int res = 0;

			LayerVectorAttributeType typeG1 = geometry1.getGeometryAttribute();
			LayerVectorAttributeType typeG2 = geometry2.getGeometryAttribute();

			// Points sort before other types and polygons after them. For example, POINT against
			// LINE gives -1, POLYGON against POINT gives 1, and two types that are neither point
			// nor polygon give 0.
			if(!(typeG1.equals(typeG2))){
				if(typeG1.equals(LayerVectorAttributeType.POINT)
						|| typeG2.equals(LayerVectorAttributeType.POLYGON)){
					res = -1;
				}
				else if(typeG2.equals(LayerVectorAttributeType.POINT)
						|| typeG1.equals(LayerVectorAttributeType.POLYGON)){
					res = 1;
				}
			}

			return res;
		}
	}


	/**
	 * Groups a map layer with the where conditions to query it with and a style flag; all three
	 * fields are final and set only in the constructor.
	 */
	public class MapLayerToIdentify{
		public final MapLayer mapLayer;
		public final List<WhereCondition> whereCondition;
		public final boolean styleWithoutFill;

		public MapLayerToIdentify(MapLayer mapLayer, List<WhereCondition> whereCondition,
				boolean styleWithoutFill) {
			this.mapLayer = mapLayer;
			this.whereCondition = whereCondition;
			this.styleWithoutFill = styleWithoutFill;
		}
	}
}
