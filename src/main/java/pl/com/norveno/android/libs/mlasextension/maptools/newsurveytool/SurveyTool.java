/*
 * Lets the user capture or edit the geometry of one feature in a vector layer on the map. Points
 * come from a swappable source (GPS, rangefinder or manual), are kept in measuredCoordinates in
 * the map SRID, and are drawn by a GUI helper. executeTool loads the layer's attributes and any
 * existing geometry from a backup file or the database, then creates the source and the GUI; those
 * two must exist before most other methods run. Each edit goes through notifyCoordinatesChanged,
 * which updates the backup file, redraw, buttons and change watcher. saveSurvey validates the
 * geometry, then either opens the attribute activity or saves directly.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.GeometryWithDataRow;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.InsertPolygonAreaDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.SurveyGeometryHelper;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.ValidationError;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.AverageGpsPointsDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.SurveyDialogs;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.SurveyGui;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.SurveySource;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.SurveySourceGps;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.SurveySourceManual;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.SurveySourceRangefinder;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.SurveySourceType;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.ObjectModeHelper;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtended;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.mapview.maptools.MultiImageButton;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

/**
 * The tool is also the listener for its own touch, click, long-click, mode-switch and dialog
 * callbacks, so button and dialog events land directly in this class.
 */
public class SurveyTool extends CustomMapToolBase implements View.OnTouchListener, SurveyComm, MultiImageButton.MultiImageButtonSwitchListener, View.OnClickListener, View.OnLongClickListener, InsertPolygonAreaDialog.PolygonAreaFeedback, AverageGpsPointsDialog.AveragingGpsFeedback {

	/**
	 * Created in executeTool once operationMode is known; null before that.
	 */
	private SurveyGui surveyGui;
	/**
	 * Replaced in setSurveySource; each new source gets this tool through registerSurveyComm and
	 * reports points back through addNewPoint and modPoint.
	 */
	private SurveySource surveySource;

	private ImageButton editButton;
	/**
	 * Index into measuredCoordinates of the selected vertex, null when nothing is selected, or
	 * LAST_POINT_ID to mean whichever point is currently last.
	 */
	private Integer editVertexIndex;
	/**
	 * Held in mapSrid; onMapChange reprojects them. Some methods assign a new list instead of
	 * clearing this one, so other code should not keep a reference to it.
	 */
	protected ArrayList<Coordinate> measuredCoordinates = null;

	private MultiImageButton surveyMode;

	/**
	 * Read once in executeTool and then reset, so later runs do not re-enter vertex editing.
	 */
	private boolean startWithEditMode = false;
	private PowerManager.WakeLock wakeLock;
	protected String layerTableName;
	/**
	 * A non-null key means an existing feature is being edited (inEditMode); after a save the tool
	 * then stops instead of restarting for a new feature.
	 */
	private Long pk_uid;
	private OperationMode operationMode;
	private int mapSrid;
	/**
	 * Identifier of the feature being captured: read from the backup file or the database, or
	 * generated at random for a new feature.
	 */
	private String uuid;
	/**
	 * SRID of the layer table; geometry is validated and saved against it, while
	 * measuredCoordinates stay in mapSrid.
	 */
	private int measurementSrid;
	/**
	 * Mirrors coordinates and attributes to a file, so loadLayer can resume an unfinished survey
	 * on the next start.
	 */
	private SurveyToolFileBackup surveyToolFileBackup;
	private ArrayList<LayerAttributeValue> layerAttributes;
	private SurveyChangeWatcher surveyChangeWatcher;
	private SurveyMultimediaRemover multimediaRemover;

	private int mapLayerId;

	/**
	 * Sentinel accepted by removeCoordinate, modCoordinate and setEditVertexIndex to refer to the
	 * last point without knowing its index.
	 */
	public static final Integer LAST_POINT_ID = -2;

	/**
	 * Bundle key for whether the source was in vertex-edit mode.
	 */
	private static final String SURVEY_SOURCE_EDIT_MODE = "surveySourceEditMode";

	/**
	 * Bundle key for editVertexIndex; it is written only when an index is selected.
	 */
	private static final String SURVEY_SOURCE_EDIT_VERTEX_INDEX = "surveySourceEditVertexIndex";

	/**
	 * Rebuilds the tool from a saved Bundle. Only the layer, key and settings are read here; the
	 * coordinates are applied later in onRestoreInstanceState. Because the attributes are
	 * restored, executeTool treats the layer as already loaded and skips the database.
	 */
	public SurveyTool(Bundle inState) {
		super(inState);
		measuredCoordinates = new ArrayList<Coordinate>();
		this.layerTableName = inState.getString(SurveyTool.SURVEY_TABLE_NAME_KEY);
		// The key is stored only when non-null, so a missing key means a new feature.
		if (inState.containsKey(SurveyTool.SURVEY_PK_UID_KEY)) {
			this.pk_uid = inState.getLong(SurveyTool.SURVEY_PK_UID_KEY);
		}
		this.layerAttributes = inState.getParcelableArrayList(SurveyTool.SURVEY_LAYER_ATTRIBUTES_KEY);
		this.operationMode = (OperationMode) inState.getSerializable(SurveyTool.SURVEY_OPERATION_MODE_KEY);
		this.uuid = inState.getString(SurveyTool.SURVEY_OBJECT_UUID_KEY);
		this.measurementSrid = inState.getInt(SurveyTool.SURVEY_OBJECT_TARGET_SRID_KEY);
		this.mapLayerId = inState.getInt(SurveyTool.SURVEY_MAPLAYER_ID_KEY);
	}

	/**
	 * layerTableName stays null; loadLayer then takes the layer name from the backup file when
	 * that file is valid.
	 */
	public SurveyTool(File backupFile) {
		surveyToolFileBackup = new SurveyToolFileBackup();
		measuredCoordinates = new ArrayList<Coordinate>();
	}

	public SurveyTool(final String measurementLayerName) {
		surveyToolFileBackup = new SurveyToolFileBackup();
		this.layerTableName = measurementLayerName;
		measuredCoordinates = new ArrayList<Coordinate>();
	}

	/**
	 * A survey that is not recent opens straight into vertex editing. A recent one is centred on
	 * the map in executeTool instead.
	 */
	public SurveyTool(String layerTableName, Long pk_uid, boolean isRecentSurvey) {
		surveyToolFileBackup = new SurveyToolFileBackup();
		this.layerTableName = layerTableName;
		this.pk_uid = pk_uid;
		startWithEditMode = !isRecentSurvey;
		measuredCoordinates = new ArrayList<Coordinate>();
	}

	protected ArrayList<LayerAttributeValue> getLayerAttributes() {
		return layerAttributes;
	}

	/**
	 * The order matters. The modules get the new SRID first, while still holding the old
	 * coordinates. The coordinates are then reprojected from the old mapSrid. mapSrid is updated
	 * before notifyCoordinatesChanged, because that call writes the backup using mapSrid.
	 */
	protected void onMapChange(int newMapSrid) {
		setSridInModules(newMapSrid);
		transformCoordinates(mapSrid, newMapSrid);
		mapSrid = newMapSrid;
		notifyCoordinatesChanged();
		super.onMapChange(newMapSrid);
	}

	/**
	 * Sets SRID in modules of SurveyTool
	 * 
	 * @param sridToSet
	 */
	private void setSridInModules(int sridToSet) {
		// Receives the current coordinates as they are; during onMapChange the reprojected ones
		// follow through notifyCoordinatesChanged.
		surveyGui.updateSrid(sridToSet);
		surveyGui.updateGeometry(getCoordinatesArray());
		surveySource.updateSrid(sridToSet);
	}

	private Integer getEditVertexIndex() {
		return editVertexIndex;
	}

	/**
	 * With no unsaved change, a broadcast stops the measurement at once. Otherwise the user is
	 * asked to confirm first.
	 */
	public void onBackPressed() {
		if (surveyChangeWatcher.isFeatureChanged()) {
			SurveyDialogs.confirmCancelDialog(getMapView().getContext());
		} else {
			Intent stopMeaureIntent = new Intent("mapView:stopLayerMeasurement");
			MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(stopMeaureIntent);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		outBundle.putString(SurveyTool.SURVEY_TABLE_NAME_KEY, layerTableName);
		if (pk_uid != null) {
			outBundle.putLong(SurveyTool.SURVEY_PK_UID_KEY, pk_uid);
		}
		outBundle.putParcelableArrayList(SurveyTool.SURVEY_LAYER_ATTRIBUTES_KEY, layerAttributes);
		outBundle.putSerializable(SurveyTool.SURVEY_OPERATION_MODE_KEY, operationMode);
		outBundle.putSerializable(SurveyTool.SURVEY_COORDINATES_KEY, new ArrayList<Coordinate>(measuredCoordinates));		
		outBundle.putBoolean(SurveyTool.SURVEY_SOURCE_EDIT_MODE, surveySource.inEditVertexMode());
		outBundle.putString(SurveyTool.SURVEY_OBJECT_UUID_KEY, uuid);
		outBundle.putInt(SurveyTool.SURVEY_OBJECT_TARGET_SRID_KEY, measurementSrid);
		outBundle.putInt(SurveyTool.SURVEY_MAPLAYER_ID_KEY, mapLayerId);
		if (editVertexIndex != null) {
			outBundle.putInt(SurveyTool.SURVEY_SOURCE_EDIT_VERTEX_INDEX, editVertexIndex);
		}
		surveyChangeWatcher.onSaveInstanceState(outBundle);
		surveySource.onSaveInstanceState(outBundle);
		super.onSaveInstanceState(outBundle);
	}

	@Override
	public void hapticNotify(HapticFeedback.NotificationEvents event) {
		// Only events that map to a real GPS alert, not EMPTY_ALERT, are broadcast to the map
		// view.
		GpsPacketValidator.GpsPacketAlert packetAlert = GpsPacketValidator.getPacketAlertFor(getMapView().getContext(), event);
		if (!GpsPacketValidator.GpsPacketAlert.EMPTY_ALERT.equals(packetAlert)) {
			Intent showGpsAlertIntent = new Intent("mapView:showGpsAlert");
			showGpsAlertIntent.putExtra("gpsAlert", packetAlert);
			getMapComponent().getLocalBroadcastManager().sendBroadcast(showGpsAlertIntent);
		}
	}

	@Override
	public void addNewPoint(Coordinate coordinate) {
		// -1 tells addCoordinate to append.
		addCoordinate(-1, coordinate);
	}

	@Override
	public void modPoint(Integer indexOfPoint, Coordinate coordinate) {
		modCoordinate(indexOfPoint, coordinate);
	}

	public Polygon getGeometryExtent() {
		return SurveyGeometryHelper.getGeometryExtent(operationMode, measuredCoordinates);
	}

	public void invalidateMap() {
		invalidateMapView();
	}

	/**
	 * Shifts the points in place and refreshes only the GUI, then returns the new extent so the
	 * caller can track the moved shape.
	 */
	public Polygon moveGeometry(double diffX, double diffY) {
		SurveyGeometryHelper.moveGeometry(measuredCoordinates, diffX, diffY);
		surveyGui.updateGeometry(getCoordinatesArray());

		return getGeometryExtent();
	}

	public void rotateGeometry(double angle) {
		SurveyGeometryHelper.rotateGeometry(operationMode, measuredCoordinates, angle);
		surveyGui.updateGeometry(getCoordinatesArray());
	}

	/**
	 * The list is rebuilt from the returned polygon's coordinates, so its points are whatever the
	 * helper produced for the target area.
	 */
	public Polygon expandGeometry(GeometryShape shape, double targetArea, Polygon currentGeometryExtent) {
		Polygon expandGeometry = SurveyGeometryHelper.expandGeometry(shape, measuredCoordinates, targetArea, currentGeometryExtent);
		measuredCoordinates.clear();
		measuredCoordinates = new ArrayList<Coordinate>(Arrays.asList(expandGeometry.getCoordinates()));
		surveyGui.updateGeometry(getCoordinatesArray());
		return expandGeometry;
	}

	public void setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource previewSource) {
		setMagnifierPreviewSource(previewSource);
	}

	public void setVisibiltyOfMagnifier(boolean show) {
		showMapMagnifier();
	}

	/**
	 * Switches to the source recorded as the one before the last mode. valueOf throws if the
	 * stored name is not a SurveySourceType constant.
	 */
	public void restorePreviousSurveyTool() {
		setSurveySource(SurveySourceType.valueOf(AppProperties.getInstance().getMeasurementToolBeforeLastMode()));
		reloadMapButtons();
	}

	private void transformCoordinates(int fromSrid, int toSrid) {
		SurveyGeometryHelper.transformCoordinates(measuredCoordinates, fromSrid, toSrid);
	}

	/**
	 * Returns a snapshot array, so later list edits do not change what was handed to the GUI or
	 * the backup.
	 */
	private Coordinate[] getCoordinatesArray() {
		return measuredCoordinates.toArray(new Coordinate[measuredCoordinates.size()]);
	}

	/**
	 * Common step after every coordinate edit. It clears any error marker from the last
	 * validation. An empty list on a new feature counts as cleared rather than changed, so the
	 * watcher can treat the survey as untouched again.
	 */
	private void notifyCoordinatesChanged() {
		Coordinate[] coords = getCoordinatesArray();
		surveyToolFileBackup.updateGeometry(coords, mapSrid);
		surveyGui.updateGeometry(coords);
		updateSurveyButtonState();
		refreshButtonsState();
		surveyGui.markGeometryError(null);
		invalidateMap();
		if (coords.length == 0 && pk_uid == null) {
			surveyChangeWatcher.geometryCleared();
		} else {
			surveyChangeWatcher.geometryChanged();
		}
	}

	/**
	 * The add-measurement button shows its edit state while at least one point exists.
	 */
	private void updateSurveyButtonState() {
		( (MapViewExtended) getMapView()).setAddMeasurementButtonInEditMode(measuredCoordinates != null && measuredCoordinates.size() > 0);
	}

	/**
	 * When the list is already at operationMode.maxPoints, the last point is dropped first. For
	 * example, with maxPoints 3 and [a,b,c], appending d gives [a,b,d], and inserting e at index 1
	 * gives [a,e,b].
	 */
	private void addCoordinate(int index, Coordinate coord) {
		if (measuredCoordinates.size() == operationMode.maxPoints) {
			measuredCoordinates.remove(measuredCoordinates.size() - 1);
		}
		if (index == -1) {
			measuredCoordinates.add(coord);
		} else {
			measuredCoordinates.add(index, coord);
		}

		notifyCoordinatesChanged();
	}

	/**
	 * A null index returns before any state changes. Every real removal clears the selection and
	 * notifies listeners. Once the list is empty, vertex editing is switched off and the pencil
	 * button is deselected.
	 */
	private void removeCoordinate(Integer index) {
		if (index == LAST_POINT_ID) {
			measuredCoordinates.remove(measuredCoordinates.size() - 1);
		} else if (index == null) {
			return;
		} else {
			measuredCoordinates.remove(index.intValue());
		}

		setEditVertexIndex(null);
		notifyCoordinatesChanged();

		if (measuredCoordinates.size() == 0) {
			setEditVertexMode(false);
			editButton.setSelected(false);
		}
	}

	/**
	 * Replaces a point at the same position by removing it and inserting the new one. A null index
	 * leaves the list as it is but still notifies.
	 */
	private void modCoordinate(Integer index, Coordinate coord) {
		if (index == LAST_POINT_ID) {
			measuredCoordinates.remove(measuredCoordinates.size() - 1);
			measuredCoordinates.add(coord);
		} else if (index != null) {
			measuredCoordinates.remove(index.intValue());
			measuredCoordinates.add(index.intValue(), coord);
		}

		notifyCoordinatesChanged();
	}

	/**
	 * Needs the toolbar to exist, because it deselects editButton directly.
	 */
	public void removeAllCoordinates() {
		measuredCoordinates.clear();
		setEditVertexIndex(null);
		setEditVertexMode(false);
		editButton.setSelected(false);

		notifyCoordinatesChanged();
	}

	/**
	 * Passes a plain index, not LAST_POINT_ID. An empty list only shows a toast.
	 */
	private void removeLastCoordinate() {
		if (measuredCoordinates.size() > 0) {
			removeCoordinate(measuredCoordinates.size() - 1);
		} else {
			Toast.makeText(getMapView().getContext(), R.string.gps_measurment_remove_geometry_no_geometry, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The source enables its own buttons from the point count; the pencil is disabled while there
	 * are no points.
	 */
	private void refreshButtonsState() {
		surveySource.refreshButtonsState(measuredCoordinates.size());
		editButton.setEnabled(!(measuredCoordinates.size() == 0));
	}

	/**
	 * Throws when the surveys feature is disabled. Otherwise it resets the change watcher and
	 * multimedia remover and takes a wake lock, which finishTool releases. It loads the layer or
	 * reuses restored state, then creates the source and the GUI. If the layer cannot be loaded, a
	 * toast is shown and the measurement is cancelled.
	 */
	protected void executeTool() {
		if (AppFeatures.getInstance().stateOfSurveys().equals(AppFeatureState.DISABLED)) {
			throw new IllegalStateException("Surveys are not available in this app");
		}
		surveyChangeWatcher = new SurveyChangeWatcher(null);
		multimediaRemover = new SurveyMultimediaRemover();

		MapViewExtended mapView = (MapViewExtended) getMapView();

		wakeLock = SurveyToolHelper.setWakeLock(getMapView().getContext(), null, true);
		mapView.setVisibilityOfScaleBar(false);
		mapView.setZoomButtonsState(false);
		mapView.setAddMeasurementButtonSelection(true);

		mapSrid = AppProperties.getInstance().getSelectedMapCrs();

		boolean loadLayerSucceeded = true;

		// With no restored attributes the database is queried. With restored ones, only the backup
		// file is re-initialised from the fields already set.
		if (!isLayerLoaded()) {
			loadLayerSucceeded = loadLayer(layerTableName, pk_uid);
		} else {
			if (surveyToolFileBackup == null) {
				surveyToolFileBackup = new SurveyToolFileBackup();
			}
			surveyToolFileBackup.initFile(SurveyToolFileBackup.getBackupFile(mapView.getContext()), uuid, mapSrid, layerTableName, operationMode);
			surveyToolFileBackup.updateAttributes(layerAttributes);
			surveyToolFileBackup.updateGeometry(getCoordinatesArray(), mapSrid);
		}

		if (loadLayerSucceeded) {
			// The source and GUI are created only after loadLayer has set operationMode, because
			// both take it in their constructors.
			loadLastSurveySource();
			surveyGui = new SurveyGui(mapView, operationMode);
			setSridInModules(mapSrid);
			surveyGui.updateGeometry(getCoordinatesArray());
			super.executeTool();
			if (startWithEditMode) {
				setEditVertexMode(true);
				startWithEditMode = false;
			} else {
				// Editing an existing feature without vertex mode only moves the map to it.
				if (pk_uid != null) {
					// If editing existing geometry - center geometry.
					SurveyToolHelper.moveToRecentSurvey(getMapView(), measuredCoordinates);
				}
			}
		} else {
			Toast.makeText(MapComponent.getInstance().getAppContext(), R.string.gps_measurment_edit_object_cannot_start, Toast.LENGTH_SHORT).show();
			cancelMeasurement();
		}
	}

	/**
	 * Attributes exist only after loadLayer has run or after they came from a restored Bundle.
	 */
	private boolean isLayerLoaded() {
		return layerAttributes != null && layerAttributes.size() > 0;
	}

	/**
	 * Allowed only while no points are captured; otherwise it throws IllegalStateException. The
	 * source and GUI are kept and receive the new operation mode.
	 */
	public void reloadTool(String layerTableName, Long pk_uid) {
		if (!canChangeLayer()) {
			throw new IllegalStateException();
		}

		this.layerTableName = layerTableName;
		this.pk_uid = pk_uid;
		uuid = null;
		startWithEditMode = false;

		measuredCoordinates.clear();
		// The backup is deleted before loadLayer runs, so loadLayer does not restore the previous
		// layer name and uuid from it.
		surveyToolFileBackup.deleteFile();

		loadLayer(layerTableName, pk_uid);

		surveySource.updateOperationMode(operationMode);
		surveyGui.updateOperationMode(operationMode);
		surveyGui.updateGeometry(getCoordinatesArray());

		setEditVertexMode(false);
		SurveyToolHelper.moveToRecentSurvey(getMapView(), measuredCoordinates);

		reloadSurveyLayer();
		reloadMapButtons();
	}

	/**
	 * Prepares a fresh capture on the same layer after a new feature is saved. Clearing pk_uid and
	 * uuid, and deleting the backup before loadLayer, makes loadLayer generate a new random uuid.
	 */
	private void restartTool() {
		measuredCoordinates.clear();
		surveyGui.updateGeometry(new Coordinate[0]);
		pk_uid = null;
		uuid = null;

		surveyToolFileBackup.deleteFile();
		loadLayer(layerTableName, null);
		updateSurveyButtonState();
		reloadSurveyLayer();

		setEditVertexMode(false);

		surveySource.cancelRequests();

		surveyChangeWatcher = new SurveyChangeWatcher(null);
		multimediaRemover.onRestoreState(null);
		refreshButtonsState();
	}

	/**
	 * Drops cached measurement and map tiles so the saved or edited feature is redrawn from the
	 * data.
	 */
	private void reloadSurveyLayer() {
		MapViewBase mapView = getMapView();
		mapView.getMapComponent().clearMeasurementCache(true);
		mapView.getMapComponent().clearMemoryCache(true);
		mapView.getMapComponent().invalidateMapView();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);

		measuredCoordinates = (ArrayList<Coordinate>) inState.getSerializable(SurveyTool.SURVEY_COORDINATES_KEY);
		surveyGui.updateGeometry(getCoordinatesArray());
		surveyToolFileBackup.updateGeometry(getCoordinatesArray(), mapSrid);

		// Edit mode is set before the index, because setEditVertexMode clears the index whenever
		// the mode changes.
		setEditVertexMode(inState.getBoolean(SurveyTool.SURVEY_SOURCE_EDIT_MODE));

		if (inState.containsKey(SurveyTool.SURVEY_SOURCE_EDIT_MODE)) {
			editButton.setSelected(inState.getBoolean(SurveyTool.SURVEY_SOURCE_EDIT_MODE));
		}

		if (inState.containsKey(SurveyTool.SURVEY_SOURCE_EDIT_VERTEX_INDEX)) {
			setEditVertexIndex(inState.getInt(SurveyTool.SURVEY_SOURCE_EDIT_VERTEX_INDEX));
		}

		surveySource.onRestoreInstanceState(inState);

		refreshButtonsState();
		updateSurveyButtonState();
		invalidateMapView();
		// This reports a change to the old watcher; the watcher is replaced with the saved one
		// right afterwards, so the restored change state wins.
		notifyCoordinatesChanged();
		surveyChangeWatcher = new SurveyChangeWatcher(inState);
		multimediaRemover.onRestoreState(inState);
	}

	/**
	 * Deleting the backup file means the next start does not resume this survey. The wake lock
	 * from executeTool is released before the base class finishes.
	 */
	protected void finishTool() {
		measuredCoordinates.clear();
		
		MapViewBase mapView = getMapView();
		reloadSurveyLayer();

		mapView.setVisibilityOfScaleBar(true);
		mapView.setZoomButtonsState(true);
		if (mapView instanceof MapViewExtended) {
			(( MapViewExtended) mapView).setAddMeasurementButtonSelection(false);
			updateSurveyButtonState();
		}
		if (surveyGui != null) {
			surveyGui.recycle();
		}
		if (surveySource != null) {
			surveySource.recycle();
		}
		surveyToolFileBackup.deleteFile();
		SurveyToolHelper.setWakeLock(getMapView().getContext(), wakeLock, false);
		super.finishTool();
	}

	/**
	 * Returns null when the map's context is not a TaxusOrmLiteActivity.
	 */
	private MetaDatabaseHelper getHelper() {
		Context context = getMapView().getContext();				
		return (context instanceof TaxusOrmLiteActivity) ? (MetaDatabaseHelper) ( (TaxusOrmLiteActivity) context).getHelper() : null;
	}

	/**
	 * Reads the live map setting, which can differ from the mapSrid field that the tool keeps for
	 * its coordinates.
	 */
	private int getCurrentMapSrid() {
		return MapComponent.getInstance().getMapViewSettings().getMapReferenceSystem().getSRID();
	}

	/**
	 * Returns false when the layer has no attributes and throws IllegalStateException on an
	 * SQLException. The backup file is read first; an invalid one is ignored. The first
	 * geometry-typed attribute sets operationMode. Values from the database row override the
	 * backup's attribute values. mapLayerId and measurementSrid are read from the database last.
	 */
	private boolean loadLayer(String layerName, Long pkUid) {
		try {

			SurveyToolFileBackup.BackupFileContent backupFileContent = null;
			Map<String, String> defaultAttributes = null;
			layerTableName = layerName;
			File backupFile = SurveyToolFileBackup.getBackupFile(getMapView().getContext());

			if (backupFile.exists()) {
				backupFileContent = surveyToolFileBackup.loadFromFile(backupFile);
				if (backupFileContent != null && backupFileContent.isValid()) {
					// A backup CRS of 0 or less leaves measurementSrid unchanged.
					if (backupFileContent.crs > 0) {
						measurementSrid = backupFileContent.crs;
					}
					uuid = backupFileContent.uuid;
					layerTableName = backupFileContent.layer;
					defaultAttributes = backupFileContent.attributes;

				} else {
					backupFileContent = null;
				}
			}
			List<LayerVectorAttribute> attributes = QueryHelper.getAttributesForVectorLayer(getHelper(), layerTableName);

			if (attributes == null || attributes.size() == 0) {
				return false;
			}

			ArrayList<LayerVectorAttribute> mutableAttributes = new ArrayList<LayerVectorAttribute>(attributes);

			for (LayerVectorAttribute attribute : mutableAttributes) {
				if (LayerVectorAttributeType.isGeometryAttribute(attribute.getTypeEnum())) {
					setOperationMode(attribute.getTypeEnum());
					break;
				}
			}

			// Backup geometry is stored in measurementSrid and is reprojected to mapSrid by
			// loadGeometry.
			if (backupFileContent != null) {
				loadGeometry(backupFileContent.geometry, measurementSrid);
			}

			layerAttributes = new ArrayList<LayerAttributeValue>();
			GeometryWithDataRow geometryWithDataRow = null;
			if (pkUid != null) {
				// The edited row's geometry comes back in the current map SRID, which is passed to
				// loadGeometry below.
				geometryWithDataRow = AMLDatabase.getInstance().getGeometryForEdit(getHelper(), pkUid, layerTableName, mutableAttributes,
						getCurrentMapSrid());
				defaultAttributes = geometryWithDataRow.data;
				uuid = AMLDatabase.getInstance().getGeometryGuid(layerTableName, pk_uid);
			} else {
				// A uuid from the backup, without a key, resumes that feature: its key is looked
				// up so the save goes in as an edit.
				if (uuid != null) {
					pk_uid = AMLDatabase.getInstance().getGeometryPkUid(layerTableName, uuid);
				} else {
					uuid = UUID.randomUUID().toString();
				}
			}
			loadAttributeValues(mutableAttributes, defaultAttributes, layerAttributes);

			if (surveyToolFileBackup == null) {
				surveyToolFileBackup = new SurveyToolFileBackup();
			}
			surveyToolFileBackup.initFile(SurveyToolFileBackup.getBackupFile(getMapView().getContext()), uuid, mapSrid, layerTableName,
					operationMode);
			surveyToolFileBackup.updateAttributes(layerAttributes);

			if (geometryWithDataRow != null) {
				loadGeometry(geometryWithDataRow.geometry, getCurrentMapSrid());
			}

			mapLayerId = QueryHelper.getMapLayerForMeasurementLayer(getHelper(), layerTableName).getId();
			measurementSrid = QueryHelper.getVectorLayerSrid(getHelper(), layerTableName);

		} catch (SQLException e) {
			e.printStackTrace();
			throw new IllegalStateException("Cannot load attributes of: " + layerTableName);
		}
		return true;
	}

	/**
	 * Builds one value per non-geometry attribute, in the given order. Each value is read from the
	 * map by column name, or is an empty string when there is no map at all. A missing key in a
	 * present map gives null. Dictionary entries become a list of their string values, which is
	 * empty when there is no dictionary.
	 */
	protected void loadAttributeValues(List<LayerVectorAttribute> attributes, Map<String, String> attributeValuesMap,
			ArrayList<LayerAttributeValue> layerAttributes) {
		for (LayerVectorAttribute attr : attributes) {
			if (!LayerVectorAttributeType.isGeometryAttribute(attr.getTypeEnum())) {
				ArrayList<String> dictForAttr = new ArrayList<String>();
				if (attr.getDictionary() != null && attr.getDictionary().size() > 0) {
					for (LayerVectorAttributeDict dict : attr.getDictionary()) {
						dictForAttr.add(dict.getValue());
					}
				}
				layerAttributes.add(new LayerAttributeValue(attr.getName(), attr.getColumnName(), (attributeValuesMap != null) ? attributeValuesMap
						.get(attr.getColumnName()) : "", attr.getLength(), attr.getTypeEnum(), attr.isRequired(), attr.isVisible(), dictForAttr));
			}
		}
	}

	private boolean inEditMode() {
		return pk_uid != null;
	}

	/**
	 * Ignores a null geometry or an SRID of 0 or less. Points are reprojected to mapSrid when
	 * needed and appended. A closed line or polygon loses its repeated end point; for example,
	 * ring A,B,C,A becomes A,B,C.
	 */
	private void loadGeometry(Geometry g, int geometrySrid) {
		if (g != null && geometrySrid > 0) {
			Coordinate[] geometryCoords;

			if (geometrySrid != mapSrid) {
				SRSTransformation geomTransformation = new SRSTransformation(geometrySrid, mapSrid);
				geometryCoords = geomTransformation.getTransformation().transform(g.getCoordinates());
			} else {
				geometryCoords = g.getCoordinates();
			}

			measuredCoordinates.addAll(Arrays.asList(geometryCoords));

			if ((OperationMode.MEASURE_POLYGON.equals(operationMode) || OperationMode.MEASURE_LINE.equals(operationMode))
					&& measuredCoordinates.size() >= OperationMode.MEASURE_POLYGON.minPoints
					&& measuredCoordinates.get(0).equals(measuredCoordinates.get(measuredCoordinates.size() - 1))) {
				measuredCoordinates.remove(measuredCoordinates.size() - 1);
			}

			SurveyToolHelper.zoomToGeometry(getMapView(), measuredCoordinates);
			updateSurveyButtonState();
		}
	}

	/**
	 * Falls back to GPS when no last mode is stored. A stored name that is not a SurveySourceType
	 * constant makes valueOf throw.
	 */
	private void loadLastSurveySource() {
		String lastMode = AppProperties.getInstance().getMeasurementToolLastMode();

		if (StringUtils.isNullOrEmpty(lastMode)) {
			setSurveySource(SurveySourceType.GPS);
		} else {
			setSurveySource(SurveySourceType.valueOf(lastMode));
		}
	}

	/**
	 * Geometry types other than these leave operationMode unchanged.
	 */
	private void setOperationMode(LayerVectorAttributeType typeEnum) {
		switch (typeEnum) {
		case LINESTRING:
		case MULTILINESTRING:
			operationMode = OperationMode.MEASURE_LINE;
			break;
		case POLYGON:
		case MULTIPOLYGON:
			operationMode = OperationMode.MEASURE_POLYGON;
			break;
		case POINT:
			operationMode = OperationMode.MEASURE_POINT;
			break;
		default:
			break;
		}
	}

	@Override
	public void drawOnMapView(Canvas canvas, Paint paint) {
		// The source draws first, so the base class content is painted on top of it.
		surveySource.drawOnMapView(canvas);
		super.drawOnMapView(canvas, paint);
	}

	/**
	 * Buttons are told apart in onClick by the drawable id each carries as its tag. The remove
	 * button depends on edit mode: it removes the selected point or the last point. Only that
	 * button gets this tool as its long-click listener, which offers to remove all points. Point
	 * mode gets neither the pencil nor a remove button.
	 */
	public boolean addMapToolbarItems(final MapViewBase mapView) {
		surveyMode = addMultiImageButtonToMapToolbar((MapView) mapView, R.layout.button_survey_mode, null, this);
		surveyMode.switchPickedButton(surveySource.getSurveySourceIconRes());
		editButton = addImageButtonToMapToolbar((MapView) mapView, null, R.drawable.common_pencil, true, this, null);
		editButton.setSelected(surveySource.inEditVertexMode());

		editButton.setEnabled(!(measuredCoordinates.size() == 0));

		if (OperationMode.MEASURE_POINT.equals(operationMode)) {
			//hide edit button if it's no need to edit survey point
			editButton.setVisibility(View.GONE);
		}

		surveySource.addMapButtons(this, (MapView) mapView);

		if (!OperationMode.MEASURE_POINT.equals(operationMode)) {
			if (surveySource.inEditVertexMode()) {
				// Remove selected point button
				addImageButtonToMapToolbar((MapView) mapView, null, R.drawable.layer_measurement_remove_point, true, this, this);
			} else {
				// Remove last point button
				addImageButtonToMapToolbar((MapView) mapView, null, R.drawable.layer_measurement_remove_last_point, true, this, this);
			}
		}

		addImageButtonToMapToolbar((MapView) mapView, null, R.drawable.layer_measurement_apply, true, this, null);

		return true;
	}

	/**
	 * Called whenever the source or edit mode changes, because the source's buttons and the kind
	 * of remove button depend on both.
	 */
	public void reloadMapButtons() {
		clearToolbar();
		addMapToolbarItems(getMapView());
	}

	public Integer getMeasuredLayerId() {
		return mapLayerId;
	}

	/**
	 * Returns false and does nothing if that source type is already active. Otherwise the old
	 * source's edit-vertex mode is carried over before the old source is recycled. The new type is
	 * stored as the last mode, which loadLastSurveySource reads on the next start.
	 */
	private boolean setSurveySource(SurveySourceType surveySourceType) {
		if (surveySource != null && surveySourceType.equals(surveySource.getSurveyType())) {
			return false;
		}

		boolean editVertexMode = false;
		if (surveySource != null) {
			editVertexMode = surveySource.inEditVertexMode();
			surveySource.recycle();
		}

		int selectedMapCrs = AppProperties.getInstance().getSelectedMapCrs();
		switch (surveySourceType) {
		case GPS:
			surveySource = new SurveySourceGps(getMapView(), operationMode, selectedMapCrs);
			break;
		case RANGEFINDER:
			surveySource = new SurveySourceRangefinder(getMapView(), operationMode, selectedMapCrs);
			break;
		case MANUAL:
			surveySource = new SurveySourceManual(getMapView(), operationMode, selectedMapCrs);
			break;
		}

		surveySource.registerSurveyComm(this);
		surveySource.editVertexMode(editVertexMode);
		AppProperties.getInstance().setMeasurementToolLastMode(surveySourceType.toString());
		surveySource.afterStart();
		return true;
	}

	/**
	 * The toolbar is rebuilt only when the source actually changed.
	 */
	public void onSwitchMultiImageButton(Integer resId) {
		boolean changed = false;
		if (resId == R.drawable.layer_measurement_gps_method_ext) {
			changed = setSurveySource(SurveySourceType.GPS);
		} else if (resId == R.drawable.layer_measurement_rangefinder_method_ext) {
			changed = setSurveySource(SurveySourceType.RANGEFINDER);
		} else if (resId == R.drawable.layer_measurement_manual_method_ext) {
			changed = setSurveySource(SurveySourceType.MANUAL);
		}

		if (changed) {
			reloadMapButtons();
		}
	}

	/**
	 * The tag holds the drawable id set in addMapToolbarItems. For the pencil, the selection is
	 * flipped first and then read back as the new edit mode.
	 */
	public void onClick(View view) {
		int resId = (Integer) view.getTag();
		if (resId == R.drawable.layer_measurement_remove_last_point) {
			removeLastCoordinate();
			invalidateMapView();
		} else if (resId == R.drawable.common_pencil) {
			view.setSelected(!view.isSelected());
			setEditVertexMode(view.isSelected());
		} else if (resId == R.drawable.layer_measurement_remove_point) {
			removeCoordinate(getEditVertexIndex());
		} else if (resId == R.drawable.layer_measurement_apply) {
			saveSurvey();
		}
	}

	/**
	 * Multimedia files added during this session are deleted before the tool stops.
	 */
	public void cancelMeasurement() {
		multimediaRemover.removeAddedFiles();
		stopCustomTool();
	}

	/**
	 * The layer can change only while no points are captured; reloadTool depends on this.
	 */
	public boolean canChangeLayer() {
		return measuredCoordinates.size() == 0;
	}	

	@Override
	public void onParentActivityResult(int requestCode, int resultCode, Intent data) {
		if (SAVE_SURVEY_ACTIVITY_CODE == requestCode) {
			if (data.getIntExtra("saveSurveyResultKey", -1) == SaveSurveyActivity.RESULT_SAVED) {
				Toast.makeText(MapComponent.getInstance().getAppContext(),R.string.gps_measurment_measurement_saved,Toast.LENGTH_LONG).show();
				if (inEditMode()) {
					stopCustomTool();
				} else {
					restartTool();
				}
			} else if (data.getIntExtra("saveSurveyResultKey", -1) == SaveSurveyActivity.RESULT_ATTRIBUTES) {
				List<LayerAttributeValue> receivedAttributes = data
						.getParcelableArrayListExtra(SurveyTool.SURVEY_LAYER_ATTRIBUTES_KEY);
				if (receivedAttributes != null) {
					for (LayerAttributeValue newAttr : receivedAttributes) {
						for (LayerAttributeValue oldAttr : layerAttributes) {
							if (newAttr.getAttrName().equals(oldAttr.getAttrName())) {
								oldAttr.setAttrTextValue(newAttr.getAttrTextValue());
								break;
							}
						}
					}
					surveyToolFileBackup.updateAttributes(layerAttributes);
				}

				if (data.hasExtra("saveSurveyAttributesModifiedKey")
						&& data.getBooleanExtra("saveSurveyAttributesModifiedKey", true)) {
					surveyChangeWatcher.attributesChanged();
				}

				multimediaRemover.onRestoreState(data.getExtras());
			}
		}
		super.onParentActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The geometry is validated before anything is saved. On an error, the map scrolls to the
	 * nearest offending coordinate and marks it. When there are editable attributes, saving moves
	 * to SaveSurveyActivity and finishes in onParentActivityResult. A failed direct save keeps the
	 * points so the user can retry.
	 */
	private void saveSurvey() {
		ValidationError error = SurveyGeometryHelper.validateGeometry(operationMode, measuredCoordinates, mapSrid, measurementSrid);
		if (error != null) {
			SurveyDialogs.showErrorDialog(getMapView().getContext(), error.errorMessageResource);
			if (error.nearErrorCoordinate != null) {
				surveyGui.markGeometryError(error.nearErrorCoordinate);
				SurveyToolHelper.scrollToCoordinate(getMapView(), error.nearErrorCoordinate);
				invalidateMap();
			}
		} else if (SurveyToolHelper.hasEditableAttributes(layerAttributes)) {
			surveySource.cancelRequests();
			showAttributesActivity();
		} else {
			boolean saveOk = SurveyToolHelper.saveSurvey(operationMode, layerTableName, uuid, layerAttributes, measuredCoordinates,
					measurementSrid, getCurrentMapSrid(), inEditMode());
			if (!saveOk) {
				Toast.makeText(getMapView().getContext(), R.string.cannot_save, Toast.LENGTH_SHORT).show();
			} else {
				surveySource.cancelRequests();
				Toast.makeText(MapComponent.getInstance().getAppContext(), R.string.gps_measurment_measurement_saved, Toast.LENGTH_LONG).show();
				if (inEditMode()) {
					stopCustomTool();
				} else {
					restartTool();
				}
			}
		}
	}

	/**
	 * Coordinates are sent in mapSrid together with that SRID, plus the layer's SRID, so the
	 * activity can convert them. The context must be an Activity to start it for a result.
	 */
	private void showAttributesActivity() {
		Intent i = new Intent(getMapView().getContext(), SaveSurveyActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString(SurveyTool.SURVEY_TABLE_NAME_KEY, layerTableName);
		if (pk_uid != null) {
			bundle.putLong(SurveyTool.SURVEY_PK_UID_KEY, pk_uid);
		}
		bundle.putSerializable(SurveyTool.SURVEY_OPERATION_MODE_KEY, operationMode);
		bundle.putParcelableArrayList(SurveyTool.SURVEY_LAYER_ATTRIBUTES_KEY, getLayerAttributes());
		bundle.putSerializable(SurveyTool.SURVEY_COORDINATES_KEY, measuredCoordinates);
		bundle.putInt(SurveyTool.SURVEY_COORDINATES_SRID_KEY, mapSrid);
		bundle.putBoolean(SurveyTool.SURVEY_EDIT_MODE_KEY, inEditMode());
		bundle.putString(SurveyTool.SURVEY_OBJECT_UUID_KEY, uuid);
		bundle.putInt(SurveyTool.SURVEY_OBJECT_TARGET_SRID_KEY, measurementSrid);
		multimediaRemover.onSaveInstanceState(bundle);
		i.putExtras(bundle);
		( (Activity) getMapView().getContext()).startActivityForResult(i, SAVE_SURVEY_ACTIVITY_CODE);
	}

	/**
	 * Does nothing when the mode is already set. Otherwise the selection is cleared and the
	 * toolbar is rebuilt, because the remove button changes with the mode.
	 */
	private void setEditVertexMode(boolean newValue) {
		if (surveySource.inEditVertexMode() != newValue) {
			surveySource.editVertexMode(newValue);
			setEditVertexIndex(null);
			surveyGui.showBetweenPointsLayer(newValue);
			reloadMapButtons();
			refreshButtonsState();
		}
	}

	public boolean isSridChangeSafe(int sridToSet) {
		return SurveyToolHelper.isSridChangeSafe(getMapView().getContext(), JtsGeometryHelper.createCoordinate(getMapComponent().getMapCenter()),
				measuredCoordinates, AppProperties.getInstance().getSelectedMapCrs(), sridToSet);
	}

	/**
	 * The source handles the touch first, and its result is what this method returns. In vertex
	 * edit mode, touching an in-between marker inserts a new vertex there and selects it;
	 * otherwise the nearest vertex is selected. Outside edit mode, touch selection lasts only
	 * until the finger lifts.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean processed = surveySource.onTouch(v, event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			if (surveySource.inEditVertexMode()) {
				Pair<Integer, Coordinate> betweenPoint = surveyGui.getBetweenPoint(event.getX(), event.getY());
				Integer indexOfVertex;
				if (betweenPoint != null) {
					addCoordinate(betweenPoint.first, betweenPoint.second);
					indexOfVertex = betweenPoint.first;
				} else {
					indexOfVertex = surveyGui.searchVertexIndex(event.getX(), event.getY());
				}
				setEditVertexIndex(indexOfVertex);
				invalidateMap();
			} else {
				if (surveySource.selectVertexInTouchMode()) {
					Integer indexOfVertex = surveyGui.searchVertexIndex(event.getX(), event.getY());
					setEditVertexIndex(indexOfVertex);
					invalidateMap();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if (!surveySource.inEditVertexMode()) {
				if (surveySource.selectVertexInTouchMode()) {
					setEditVertexIndex(null);
					invalidateMap();
				}
			}
			break;
	}

		return processed;
	}

	/**
	 * The source gets the raw value. The GUI gets LAST_POINT_ID turned into the real last index;
	 * for example, with 4 points it gets 3.
	 */
	private void setEditVertexIndex(Integer indexOfVertex) {
		editVertexIndex = indexOfVertex;
		surveySource.setEditVertexIndex(indexOfVertex);
		if (indexOfVertex == LAST_POINT_ID) {
			surveyGui.setSelectedPoint(measuredCoordinates.size() - 1);
		} else {
			surveyGui.setSelectedPoint(indexOfVertex);
		}
		invalidateMap();
	}

	/**
	 * Replaces the points with a generated shape of the requested area, centred on the map. It
	 * then switches edit mode on directly rather than through setEditVertexMode, so the change
	 * applies even if edit mode was already on.
	 */
	public void onNewPolygonArea(GeometryShape geometryShape, Double area) {
		Polygon poly = ObjectModeHelper.generateGeometry(geometryShape, getMapView().getMapComponent().getMapCenter(), area,
				getMapView().getMapComponent().getMapViewSettings().getMapReferenceSystem().getSRID());
		measuredCoordinates.clear();
		measuredCoordinates = new ArrayList<Coordinate>(Arrays.asList(poly.getCoordinates()));
		surveyGui.updateGeometry(getCoordinatesArray());

		surveySource.editVertexMode(true);
		editButton.setSelected(true);
		surveyGui.showBetweenPointsLayer(true);
		reloadMapButtons();
		refreshButtonsState();
		if (surveySource instanceof SurveySourceManual) {
			( (SurveySourceManual) surveySource).setShapeSize(geometryShape, area);
		}
	}

	/**
	 * Returning true consumes the event, so no click follows the long press.
	 */
	public boolean onLongClick(View v) {
		// With no points there is nothing to remove, so only a toast is shown.
		if (measuredCoordinates != null && measuredCoordinates.size() != 0) {
			SurveyDialogs.showRemoveAllPointsDialog(getMapView().getContext());
		} else {
			Toast.makeText(getMapComponent().getAppContext(), R.string.gps_measurment_remove_geometry_no_geometry, Toast.LENGTH_LONG).show();
		}
		return true;
	}

	public void onAveragingGpsDialogResult(Boolean withRmsUse) {
		// Forwarded only when the active source handles GPS averaging.
		if (( surveySource instanceof AverageGpsPointsDialog.AveragingGpsFeedback)) {
			( (AverageGpsPointsDialog.AveragingGpsFeedback) surveySource).onAveragingGpsDialogResult(withRmsUse);
		}
	}

	/**
	 * Request code that onParentActivityResult matches for SaveSurveyActivity results.
	 */
	private final static int SAVE_SURVEY_ACTIVITY_CODE = 123;
	/**
	 * These keys are shared by the instance-state Bundle and the extras sent to
	 * SaveSurveyActivity, so both sides must use the same strings.
	 */
	public final static String SURVEY_COORDINATES_KEY = "surveyCoordinatesKey";
	public final static String SURVEY_COORDINATES_SRID_KEY = "surveyCoordinatesSridKey";
	public final static String SURVEY_EDIT_MODE_KEY = "surveyEditModeKey";
	public final static String SURVEY_PK_UID_KEY = "surveyPkUidKey";
	public final static String SURVEY_TABLE_NAME_KEY = "surveyTableNameKey";
	public final static String SURVEY_LAYER_ATTRIBUTES_KEY = "surveyLayerAttributesKey";
	public final static String SURVEY_OPERATION_MODE_KEY = "surveyOperationModeKey";
	public final static String SURVEY_OBJECT_UUID_KEY = "surveyObjectUuidKey";
	public final static String SURVEY_OBJECT_TARGET_SRID_KEY = "surveyObjectTargetSridKey";
	public final static String BACKUP_FILE_PARAM = "backupFilePath";
	public final static String PREDEFINED_POLYGON_AREA = "predefinedPolygonArea";
	public final static String LAYER_TABLE_NAME_PARAM = "layerName";
	public final static String PKUID_PARAM = "pkuid";
	public final static String SURVEY_MAPLAYER_ID_KEY = "surveyMapLayerIdKey";
	public final static String SURVEY_IS_RECENT_KEY = "surveyIsRecnetSurvey";

}
