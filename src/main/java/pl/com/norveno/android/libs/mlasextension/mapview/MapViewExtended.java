/*
 * Extends the base map view with surveying (layer measurement), object identification, geometry
 * blinking and project synchronisation, driven mostly by local broadcasts. The constructor wires
 * the sync and add-measurement buttons and registers one receiver for fourteen "mapView:" actions.
 * recycle() unregisters that receiver. The receiver picks a branch by action name and forwards the
 * request either to the currently executing custom map tool or to the LayerMeasurementGUIManager.
 * Before forwarding to the tool, it checks that the tool is a SurveyTool or implements the
 * matching feedback interface. New surveys start only when the map center lies inside the project
 * reference system extent.
 */
package pl.com.norveno.android.libs.mlasextension.mapview;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.io.File;
import java.io.Serializable;

import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.commons.views.ShowContentDescriptoinOnLongClick;
import pl.com.norveno.android.libs.mapdata.db.InitConfigType;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommandFacotry;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.DatabaseSyncActivity;
import pl.com.norveno.android.libs.mlasextension.activities.MLasExtendedMainActivity;
import pl.com.norveno.android.libs.mlasextension.activities.SearchVectorsActivity;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.InsertPolygonAreaDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.RemoveMeasurementsDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.ObjectIdentificationTool;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.AverageGpsPointsDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.SurveyDialogs;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.mlasextension.mapview.commons.GeometryBlinker;
import pl.com.norveno.android.libs.mlasextension.mapview.delegates.LayerMeasurementGUIManager;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;

public class MapViewExtended extends MapView {

    private static final String TAG = MapViewExtended.class.getSimpleName();

	/**
	 * One receiver serves every registered action by comparing intent.getAction() branch by
	 * branch; an action no branch matches is ignored. As a field initializer it already exists
	 * when the constructor registers it.
	 */
	private BroadcastReceiver mapViewExtendedReceiver = new BroadcastReceiver() {

		@Override
        public void onReceive(Context context, Intent intent) {
			// When a running survey tool refuses a layer change, the GUI manager reports it and
			// the whole intent is dropped, including any reload or backup request it carries.
			if ("mapView:startLayerMeasurement".equals(intent.getAction())) {
				if (isMeasurementToolExecuting()) {
					CustomMapTool customMapTool = getMapToolExecutor().getExecutingCustomTool();
					if ( customMapTool != null && customMapTool instanceof SurveyTool ) {
						if ( !((SurveyTool)customMapTool).canChangeLayer() ) {
							layerMeasurementGUIManager.cantChangeLayer();
							return;
						}
					}
				}
				// this method also is used to reload tool (properties) if
				// survey tool is executing
				// we analyze layerName intent param if exist we will reload
				// current survey tool else we will show MeasurementSelectLayerFragment
				if (intent.hasExtra("layerName") && intent.hasExtra("pkuid")) {
					// Both extras were checked above, so the default pkuid of 0 applies only if
					// the extra holds a non-long value.
					String layerName = intent.getStringExtra("layerName");
					long pkuid = intent.getLongExtra("pkuid", 0);
					// A running survey is reloaded in place with the new layer and pkuid.
					// Otherwise a new survey starts, but only if the map center passes the extent
					// check.
					if (isMeasurementToolExecuting()) {
						CustomMapTool customMapTool = getMapToolExecutor().getExecutingCustomTool();
						if (customMapTool != null && customMapTool instanceof SurveyTool) {
							((SurveyTool) customMapTool).reloadTool(layerName, pkuid);
						}
					} else {
						if (canStartSurveyHere()) {
							// The recent-survey flag defaults to false when the extra is absent.
							CustomMapTool customTool = createSurveyTool(layerName, pkuid, intent.getBooleanExtra("surveyIsRecnetSurvey", false));
							executeCustomTool(customTool);
						}
					}
 					// The drawer is hidden whenever both layerName and pkuid were sent, even when
 					// the extent check stopped a new survey from starting.
 					Activity parentActivity = ((Activity) getContext());
 					if (parentActivity instanceof MLasExtendedMainActivity)
					{
						((MLasExtendedMainActivity) parentActivity).hideDrawer();
					}
				} else if (intent.hasExtra("layerName")) {
					// With a layerName but no pkuid, a running tool reloads with a null pkuid, and
					// a new tool is built from the layer name alone.
					String layerName = intent.getStringExtra("layerName");
					if (isMeasurementToolExecuting()) {
						CustomMapTool customMapTool = getMapToolExecutor().getExecutingCustomTool();
						if (customMapTool != null && customMapTool instanceof SurveyTool) {
							customMapTool = (SurveyTool) customMapTool;
							((SurveyTool) customMapTool).reloadTool(layerName, null);
						}
					} else {
						if (canStartSurveyHere()) {
							CustomMapTool customTool = createSurveyTool(layerName);
							executeCustomTool(customTool);
						}
					}
				} else if (intent.hasExtra("backupFilePath")) {
					// A backup path resumes a survey from that file; this branch does not look at
					// whether a survey is already running.
					File backupFile = new File(intent.getStringExtra("backupFilePath"));
					if (canStartSurveyHere()) {
						CustomMapTool customTool = createSurveyTool(backupFile);
						executeCustomTool(customTool);
					}
				} else {
					// With no extras: the layer selector is shown while a survey runs. Otherwise
					// the unfinished-measurement dialog is shown if a backup exists, else the
					// layer selector.
					if (isMeasurementToolExecuting())
					{
						layerMeasurementGUIManager.showMeasurementLayerSelector();
					} else if (hasUnfinishedMeasurement(getContext()))
					{
						layerMeasurementGUIManager.showUnfinishedMeasurementDialog();
					} else {
						layerMeasurementGUIManager.showMeasurementLayerSelector();
					}

				}
			}
			else if ("mapView:zoomToAnimation".equals(intent.getAction())) {
				// The screen point is truncated to int pixels, e.g. (120.7, 45.2) becomes (120,
				// 45); a missing offsetScale means an offset of 0.
				PointF centerPoint = intent.getParcelableExtra("centerPoint");
				int scaleOffset = intent.getIntExtra("offsetScale", 0);
				zoomToAnimation((int)centerPoint.x, (int)centerPoint.y, scaleOffset);
			}
			else if ("mapView:startIdentification".equals(intent.getAction())) {
				boolean singleShowMode = intent.getBooleanExtra("singleShowMode", false);
				// The tool is executed before showing position info, so the info for centerPoint
				// is handled by the now-running identification tool.
				ObjectIdentificationTool it = new ObjectIdentificationTool(singleShowMode);
				executeCustomTool(it);
				if (intent.hasExtra("centerPoint")) {
					PointF centerPoint = intent.getParcelableExtra("centerPoint");
					it.showScreenPositionInfo(centerPoint.x, centerPoint.y);
				}
			}
			else if ("mapView:blinkGeometry".equals(intent.getAction())) {
				// The geometry arrives as WKT text; blink() sits inside the try, so a parse
				// failure only logs a warning and nothing blinks.
				String geometryWkt  = intent.getStringExtra("geometry");
                WKTReader readerWkt = new WKTReader();
                Geometry geometry = null;
                try {
					geometry = readerWkt.read(geometryWkt);
                    geometryBlinker.blink(geometry);
				} catch (ParseException e) {
                    Log.w(TAG, "Cannot show geometry to blink");
				}
			}
			// insert polygon with a predefined area
			else if ("mapView:insertPolygonWithArea".equals(intent.getAction())) {
				// A missing area arrives as -1 and is passed to the tool unchanged, together with
				// the shape that was sent.
				double polygonArea = intent.getDoubleExtra("predefinedPolygonArea", -1);
				GeometryShape geometryShape = (GeometryShape) intent.getSerializableExtra("polygonTypeKey");
				CustomMapTool customMapTool = getMapToolExecutor().getExecutingCustomTool();
				if (customMapTool != null && customMapTool instanceof InsertPolygonAreaDialog.PolygonAreaFeedback) {
					((InsertPolygonAreaDialog.PolygonAreaFeedback) customMapTool).onNewPolygonArea(geometryShape, polygonArea);
				}
			}
			// average gps points measuring screen
			else if ("mapView:averageGpsPoints".equals(intent.getAction())) {
				// Null means the result key was not sent at all, which lets the tool tell a
				// missing result apart from an explicit false.
				Boolean dialogResult = null;
				if (intent.getExtras() != null && intent.getExtras().containsKey("averagedGpsPointsKey")) {
					dialogResult = intent.getBooleanExtra("averagedGpsPointsKey", false);
				}
				CustomMapTool customMapTool = getMapToolExecutor().getExecutingCustomTool();
				if (customMapTool != null && customMapTool instanceof AverageGpsPointsDialog.AveragingGpsFeedback) {
					((AverageGpsPointsDialog.AveragingGpsFeedback) customMapTool).onAveragingGpsDialogResult(dialogResult);
				}
			}
			else if ("mapView:removeAllMeasurementCoordinates".equals(intent.getAction())) {
				CustomMapTool customMapTool = getMapToolExecutor().getExecutingCustomTool();
				if (customMapTool != null && customMapTool instanceof SurveyTool) {
					((SurveyTool) customMapTool).removeAllCoordinates();
				}
			}
			// restore the previous survey source of the executing survey tool
			else if ("mapView:restoreSurveySource".equals(intent.getAction())) {
				CustomMapTool customMapTool = getMapToolExecutor().getExecutingCustomTool();
				if (customMapTool != null && customMapTool instanceof SurveyComm) {
					((SurveyTool) customMapTool).restorePreviousSurveyTool();
				}
			}
			else if ("mapView:stopLayerMeasurement".equals(intent.getAction())) {
				// Cancelling is delegated to the running survey tool; with no survey running the
				// broadcast has no effect.
				CustomMapTool customMapTool = getMapToolExecutor().getExecutingCustomTool();
				if (customMapTool != null && customMapTool instanceof SurveyTool) {
					((SurveyTool) customMapTool).cancelMeasurement();
				}
			}
			else if ("mapView:noMeasurementLayers".equals(intent.getAction())) {
				layerMeasurementGUIManager.onNoMeasurementLayers();
			}
			else if ("mapView:showMeasureManagementDialog".equals(intent.getAction())) {
				layerMeasurementGUIManager.showMeasureManagementDialog();
			}
			else if ("mapView:search".equals(intent.getAction())) {
				// The result (RESULT_ZOOM_TO_EXTENT, "zoomExtent") goes back through the attribute-table request.
				activity.startActivityForResult(new Intent(activity, SearchVectorsActivity.class),
						MLasMainActivity.ATTRIBUTE_TABLE_ACTIVITY_REQUEST);
			}
			else if ("mapView:showInsertShapeDialog".equals(intent.getAction())) {
				// The shape is handed over as a plain Serializable; the GUI manager decides how to
				// interpret it.
				Serializable shapeGeom = intent.getSerializableExtra("polygonTypeKey");
				layerMeasurementGUIManager.showInsertShapeDialog(shapeGeom);
			}
			else if ("mapView:measurementsClear".equals(intent.getAction()))
			{
				// Clearing stored measurements is refused with a toast while a survey tool runs;
				// otherwise a confirmation dialog is shown.
				if (isMeasurementToolExecuting())
				{
					Toast.makeText(activity, R.string.data_dialog_cannot_clear_measurement, Toast.LENGTH_LONG).show();
				} else {
					FragmentManager fm = activity.getFragmentManager();
					RemoveMeasurementsDialog removeMeasurementsDialog = new RemoveMeasurementsDialog();
					removeMeasurementsDialog.show(fm, RemoveMeasurementsDialog.TAG);
				}
			}
        }
    };
	/**
	 * The GUI manager gets this view so its dialogs and messages act on this map.
	 */
	private final LayerMeasurementGUIManager layerMeasurementGUIManager = new LayerMeasurementGUIManager(this);
    private final View projectSyncButton;
    private final View addMeasurementButton;
    private final GeometryBlinker geometryBlinker;

    public MapViewExtended(Context context, AttributeSet attrs) {
		super(context, attrs);

		// One listener serves both buttons and tells them apart by view id.
		MapViewBase.MapButtonClickListener mapButtonClickListener = new ExtendedMapButtonClickListener();

        projectSyncButton = findViewById(R.id.map_view_syncProjectButton);
		projectSyncButton.setOnClickListener(mapButtonClickListener);
        addMeasurementButton = findViewById(R.id.map_view_addMeasurementButton);
		addMeasurementButton.setOnClickListener(mapButtonClickListener);
		// A long press shows the button's content description.
		addMeasurementButton.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());

		// Each action gets its own IntentFilter, all pointing to the same receiver, so one
		// unregister call in recycle() removes every registration.
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
                new IntentFilter("mapView:startLayerMeasurement"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
				new IntentFilter("mapView:zoomToAnimation"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
				new IntentFilter("mapView:startIdentification"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
				new IntentFilter("mapView:insertPolygonWithArea"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
				new IntentFilter("mapView:averageGpsPoints"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
				new IntentFilter("mapView:noMeasurementLayers"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
                new IntentFilter("mapView:showMeasureManagementDialog"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
				new IntentFilter("mapView:removeAllMeasurementCoordinates"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
				new IntentFilter("mapView:stopLayerMeasurement"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
				new IntentFilter("mapView:restoreSurveySource"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
                new IntentFilter("mapView:blinkGeometry"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
                new IntentFilter("mapView:showInsertShapeDialog"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
                new IntentFilter("mapView:measurementsClear"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
                new IntentFilter("mapView:search"));
		// Enables the add-measurement button according to whether the map component is
		// initialised.
		updateMapViewControlsState();

        // The blinker is created last, after all receivers are registered.
        geometryBlinker = new GeometryBlinker(this);
    }

    @Override
    public void recycle() {
		// The receiver is unregistered before the base view recycles.
		localBroadcastManager.unregisterReceiver(mapViewExtendedReceiver);
        super.recycle();
    }

    @Override
	protected void updateMapViewControlsState() {
		// While addMeasurementButton is still null, the override does nothing, and that includes
		// skipping the superclass update. This happens, for example, when the method runs before
		// the constructor assigns the button.
		if (addMeasurementButton != null) {
			addMeasurementButton.setEnabled(mapComponent.isInitialized());
			super.updateMapViewControlsState();
		}
	}

	/**
	 * Selection is changed only when it differs from the current state.
	 */
	public void setAddMeasurementButtonSelection(boolean selected) {
		if (addMeasurementButton.isSelected() != selected) {
			addMeasurementButton.setSelected(selected);
		}
	}

	/**
	 * The view is cast to ImageButton to swap between the edit-mode icon and the normal icon.
	 */
	public void setAddMeasurementButtonInEditMode(boolean inEditMode) {
		((ImageButton) addMeasurementButton).setImageResource(inEditMode ? R.drawable.layer_measurement_in_edit : R.drawable.layer_measurement);
	}

	/**
	 * Enabled and visible together, so the button can be tapped once shown.
	 */
	public void showProjectNeedsSyncButton() {
        projectSyncButton.setEnabled(true);
        projectSyncButton.setVisibility(View.VISIBLE);
	}

	/**
	 * GONE also removes the button from layout, not just from view.
	 */
	public void hideProjectNeedsSyncButton() {
        projectSyncButton.setEnabled(false);
        projectSyncButton.setVisibility(View.GONE);
	}

	/**
	 * True only when the executing custom tool is a SurveyTool; any other tool, or none, gives
	 * false.
	 */
	public boolean isMeasurementToolExecuting() {
		CustomMapTool mapTool = getMapToolExecutor().getExecutingCustomTool();
		return mapTool != null && mapTool instanceof SurveyTool;
	}

    /**
     * Blinks a stored feature identified by its table name and pkuid rather than by WKT.
     */
    public void blinkGeometry(String tableName, long pkUid) {
        geometryBlinker.blink(tableName, pkUid);
    }

    protected class ExtendedMapButtonClickListener implements MapViewBase.MapButtonClickListener {

		@Override
        public void onClick(View v) {
			if (v.getId() == R.id.map_view_syncProjectButton) {
                // The sync button hides itself at once, and queued map tasks are cancelled before
                // the sync activity starts.
                projectSyncButton.setEnabled(false);
                projectSyncButton.setVisibility(View.GONE);
                // canceling all others map tasks and clear queue. Synchronization should have priority
                if (mapComponent != null) {
                    mapComponent.cancelTasksFromQueue();
				}
				startProjectSync();
			} else if (v.getId() == R.id.map_view_addMeasurementButton) {
				// The add-measurement button does not send a broadcast itself; it runs a
				// StartLayerMeasurementCommand built by the registered factory for the map
				// component.
				StartLayerMeasurementCommandFacotry factory = CommandFactoryContainer.getInstance().getFactory(StartLayerMeasurementCommandFacotry.class);
				StartLayerMeasurementCommand command = (StartLayerMeasurementCommand) factory.createCommand(mapComponent);
				command.executeCommand();
			}
		}

		@Override
        public boolean onLongClick(View v) {
			// Returning false leaves long clicks unconsumed.
			return false;
		}

	}
    @Override
    protected int getLayoutResource() {
		// Subclasses override this to supply their own layout.
		return R.layout.map_view_ext;
	}

    private void startProjectSync() {
        // The data URI is the sync base URL followed by the download path. When the current config
        // is the TMAP grid type, a permissions URI is added from the base URL followed by the
        // layers path. Login before download and opening the project after syncing are always
        // requested.
        Intent syncIntent = new Intent(activity, DatabaseSyncActivity.class);
        syncIntent.setAction(Intent.ACTION_VIEW);
        StringBuilder downloadUrlBuilder = new StringBuilder();
        downloadUrlBuilder.append(activity.getString(R.string.synchronization_url));
        downloadUrlBuilder.append(activity.getString(R.string.synchronization_download));
        if (InitConfigType.TYPE_TMAP_GRID.equals(InitConfigType.getCurrentConfig(getContext()))) {
            syncIntent.putExtra("syncMeasurementPermissionsUri",
                    activity.getString(R.string.synchronization_url) + activity.getString(R.string.synchronization_layers));
        }
        syncIntent.putExtra("loginBeforeDownload", true);
        syncIntent.putExtra(DatabaseSyncActivity.OPEN_PROJECT_AFTER_SYNCING_PARAM, true);
        syncIntent.setData(Uri.parse(downloadUrlBuilder.toString()));
        activity.startActivity(syncIntent);
    }

    private boolean hasUnfinishedMeasurement(Context context) {
		// The backup file lives in the app's base file path under the name held by the
		// measure_backup_file string.
		File backupFile = new File(AppProperties.getInstance().getBaseFilePath(),
                context.getString(R.string.measure_backup_file));
		// Only a file longer than one byte counts as unfinished, so an empty or one-byte backup is
		// treated as no measurement.
		return backupFile.exists() && backupFile.length() > 1;
	}

    // a survey may only start when the map center lies within the project's reference system extent
    private boolean canStartSurveyHere() {
        // The map center is tagged with the selected map CRS as its SRID before the extent check.
        // On failure, a dialog shows the project EPSG code and false is returned.
        Point mapViewCenterPoint = JtsGeometryHelper.createPoint(mapComponent.getMapViewSettings().getMapCenter());
        mapViewCenterPoint.setSRID(AppProperties.getInstance().getSelectedMapCrs());
        boolean fitInExtent = ReferenceSystemCompatibility.checkIfGeometryFitsProjectsReferenceSystem(mapViewCenterPoint);
        if (!fitInExtent) {
            SurveyDialogs.showGeometryOutOfSridBoundsDialog(getContext(), String.format(
                    getResources().getString(R.string.layermeasurementtool_measurement_out_of_map_extent),
                    AppProperties.getInstance().getProjectEpsg()));
        }
        return fitInExtent;
    }

    /**
     * The receiver creates every survey tool through these three overloads; subclasses can
     * override them to supply a different tool.
     */
    protected CustomMapTool createSurveyTool(String layerName, long pkuid, boolean surveyIsRecnetSurvey) {
        return new SurveyTool(layerName, pkuid, surveyIsRecnetSurvey);
    }
    protected CustomMapTool createSurveyTool(String layerName) {
        return new SurveyTool(layerName);
    }
    protected CustomMapTool createSurveyTool(File backupFile) {
        return new SurveyTool(backupFile);
    }

}
