/*
 * A map view widget that adds GPS controls, a magnifier, licence text and measurement and
 * coordinate tools on top of its toolbar base class. The constructor finds the child views,
 * registers one local broadcast receiver under thirteen "mapView:" actions, and builds the GPS,
 * goto-point and rangefinder managers, so other components drive the view by sending those
 * intents. lateInitialization adds on-top drawings and hooks selection changes to a toolbar
 * refresh and redraw. recycle unregisters the receiver and releases the managers before handing
 * over to the base class.
 */
package pl.com.norveno.android.mapview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.mapview.delegates.GotoPointGUIManager;
import pl.com.norveno.android.mapview.delegates.GpsGUIManager;
import pl.com.norveno.android.mapview.delegates.RangefinderGUIManager;
import pl.com.norveno.android.mapview.drawings.GpsFixInfoPanel;
import pl.com.norveno.android.mapview.drawings.MapViewGotoPointDrawing;
import pl.com.norveno.android.mapview.drawings.MapViewGpsDrawing;
import pl.com.norveno.android.mapview.drawings.MapViewMagnifierDrawing;
import pl.com.norveno.android.mapview.maptools.CoordinatesMapTool;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.mapview.maptools.MeasureMapTool;
import pl.com.norveno.android.mapview.maptools.ScrollGpsTrackingTool;
import pl.com.norveno.android.mapview.views.GpsButtonView;
import pl.com.norveno.android.mapview.views.MapActionButtons;
import pl.com.norveno.android.mapview.views.MapViewLicenceText;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

public class MapView extends MapViewBaseWithToolbar {
	final static boolean DEBUG = false;
	static final String TAG = MapView.class.getSimpleName();

	public final static String KEY_ZOOM_BUTTONS_POSITION = "keyZoomButtonsPosition";

	private MapViewMagnifier magnifier;
	private MapViewLicenceText licenceTextView;

	/**
	 * Runs on every selection change once lateInitialization has registered it: it refreshes
	 * toolbar items, redraws, and asks the host to reload its top layers, but only when the host
	 * is an MLasMainActivity.
	 */
	private SelectionLayerManager.OnSelectionChangeListener selectionChangeListener = new SelectionLayerManager.OnSelectionChangeListener() {

		@Override
		public void onSelectionChange(SelectionLayerManager source) {
			refreshToolbarItems();
			invalidateView();
			if (activity instanceof MLasMainActivity) {
				((MLasMainActivity) activity).reloadTopLayers();
			}
		}
	};

	/**
	 * Java runs field initializers right after the superclass constructor returns and before the
	 * constructor body, so activity and findViewById here depend on state the base constructor has
	 * already set up.
	 */
	private final MapActionButtons mapActionButtons = new MapActionButtons(activity,
			(ViewGroup)findViewById(R.id.map_action_buttons));

	private GpsButtonView gpsButtonView;
	private GpsFixInfoPanel gpsFixInfoPanel;
	private final GpsGUIManager gpsGUIManager;
	private final GotoPointGUIManager gotoPointGUIManager;
	private final RangefinderGUIManager rangefinderGUIManager;
	private final HapticFeedback hapticFeedback;

	@Override
	protected int getLayoutResource() {
		return R.layout.map_view;
	}

	/**
	 * One receiver serves every registered "mapView:" action and picks the branch by comparing the
	 * exact action string.
	 */
	private BroadcastReceiver mapViewReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any action without the "mapView:" prefix falls through and is ignored.
			if (intent.getAction().startsWith("mapView:")) {
				if ("mapView:updateGpsButton".equals(intent.getAction())) {
					final boolean locationEnabled = intent.getBooleanExtra("locationEnabled", false);
					// fixState must be the exact name of a GpsComponentStateType constant, because
					// valueOf accepts nothing else.
					GpsComponentStateType gpsState =
							GpsComponentStateType.valueOf(intent.getStringExtra("fixState"));
					gpsButtonView.updateState(gpsState, locationEnabled);
					gpsGUIManager.updateButtons();
					// The GPS info button follows locationEnabled, which defaults to false when
					// the extra is absent.
					if (locationEnabled) {
						mapActionButtons.showGpsInfoButton();
					} else {
						mapActionButtons.hideGpsInfoButton();
					}
				} else if ("mapView:showGpsConfig".equals(intent.getAction())) {
					GpsReader.ConfigType configType = GpsReader.ConfigType.valueOf(intent.getStringExtra(
							"gpsConfigType"));
					gpsGUIManager.showGpsConfig(configType);
				} else if ("mapView:showGpsError".equals(intent.getAction())) {
					gpsGUIManager.showGpsError();
				} else if ("mapView:gpsInterruptedError".equals(intent.getAction())) {
					Toast.makeText(context, R.string.gps_connection_interrupted, Toast.LENGTH_LONG).show();
					vibrateCall(150L);
				} else if ("mapView:showGpsAlert".equals(intent.getAction())) {
					GpsPacketValidator.GpsPacketAlert alert = intent.getParcelableExtra("gpsAlert");
					// notice type is a bit set: 1 and 2 are haptic/sound notices, 4 shows a toast
					if (isSet(alert.getNoticeType(), 1) || isSet(alert.getNoticeType(), 2)) {
						hapticFeedback.notify(alert);
					}
					// Example: notice type 5 (1|4) passes both checks, so it triggers haptic
					// feedback and shows the alert message as a toast, while type 2 only triggers
					// haptic feedback.
					if (isSet(alert.getNoticeType(), 4)) {
						Toast.makeText(context, alert.getMessage(), Toast.LENGTH_LONG).show();
					}

				} else if ("mapView:updateMagnifier".equals(intent.getAction())) {
					// Each magnifier extra is optional and applied on its own, so a sender can
					// change just the visibility mode or just the preview source.
					if (intent.hasExtra("magnifierVisibilityMode")) {
						MapViewMagnifier.VisibilityMode visibilityMode =
								MapViewMagnifier.VisibilityMode.valueOf(intent.getStringExtra(
										"magnifierVisibilityMode"));
						magnifier.setVisibilityMode(visibilityMode);
					}
					if (intent.hasExtra("magnifierPreviewSource")) {
						MapViewMagnifier.PreviewSource previewSource =
								MapViewMagnifier.PreviewSource.valueOf(intent.getStringExtra(
										"magnifierPreviewSource"));
						magnifier.setPreviewSource(previewSource);
					}
				} else if ("mapView:restoreMagnifier".equals(intent.getAction())) {
					magnifier.restore();
				} else if ("mapView:send".equals(intent.getAction())) {
					// Wraps the received text in a plain-text ACTION_SEND intent and starts it
					// from the host activity.
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT,
							intent.getStringExtra(Intent.EXTRA_TEXT));
					activity.startActivity(sendIntent);
				} else if ("mapView:startMeasureLine".equals(intent.getAction())) {
					// The tool is handed to executeCustomTool first, and only then does the
					// optional startingPoint, a PointF in screen coordinates, become its first
					// measured point.
					MeasureMapTool measureMapTool =
							new MeasureMapTool(MeasureMapTool.OperationMode.MEASURE_LINE);
					executeCustomTool(measureMapTool);
					if (intent.hasExtra("startingPoint")) {
						PointF startPoint =
								intent.getParcelableExtra("startingPoint");
						measureMapTool.addMeasureScreenCoord(startPoint.x, startPoint.y);
					}
				} else if ("mapView:startMeasureArea".equals(intent.getAction())) {
					// Same flow as the line measurement, but in area mode.
					MeasureMapTool measureMapTool =
							new MeasureMapTool(MeasureMapTool.OperationMode.MEASURE_AREA);
					executeCustomTool(measureMapTool);
					if (intent.hasExtra("startingPoint")) {
						PointF startPoint =
								intent.getParcelableExtra("startingPoint");
						measureMapTool.addMeasureScreenCoord(startPoint.x, startPoint.y);
					}
				} else if ("mapView:scrollGps".equals(intent.getAction())) {
					// duration falls back to 0 when absent, and without a centerPoint nothing
					// happens. The scroll runs as a navigation tool, not a custom tool.
					final PointF centerPoint = intent.getParcelableExtra("centerPoint");
					final int duration = intent.getIntExtra("duration", 0);
					if (centerPoint != null) {
						ScrollGpsTrackingTool scrollTool = new ScrollGpsTrackingTool(centerPoint.x,
								centerPoint.y);
						scrollTool.setDurationMillis(duration);
						executeNavigationTool(scrollTool);
					}
				} else if ("mapView:startCoordinateTool".equals(intent.getAction())) {
					CoordinatesMapTool coordinatesMapTool = new CoordinatesMapTool();
					executeCustomTool(coordinatesMapTool);
					// The optional centerPoint becomes the coordinate tool's touch point, given in
					// screen coordinates.
					if (intent.hasExtra("centerPoint")) {
						PointF centerPoint = intent.getParcelableExtra("centerPoint");
						coordinatesMapTool.setTouchPoint(centerPoint.x, centerPoint.y);
					}
				} else if ("mapView:refreshGoto".equals(intent.getAction())) {
					// This extra key carries the "mapView:" prefix itself, and the view is
					// refreshed without the flag when it is missing.
					gotoPointGUIManager.refreshView(
							intent.getBooleanExtra("mapView:zoomToActive",
									false));
				}
			}
		}

	};

	public MapView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		// One listener serves both the GPS and the centre-position buttons and dispatches on the
		// clicked view's id.
		View.OnClickListener mapButtonAnyClickListener = new MapViewAnyButtonClickListener();
		gpsButtonView = (GpsButtonView) findViewById(R.id.map_view_gpsButton);
		gpsButtonView.setOnClickListener(mapButtonAnyClickListener);
		findViewById(R.id.map_view_centerPosButton).setOnClickListener(mapButtonAnyClickListener);
		magnifier = (MapViewMagnifier) findViewById(R.id.map_view_magnifier);
		licenceTextView = (MapViewLicenceText) findViewById(R.id.map_view_licenceText);
		// The panel is kept only so recycle can release it.
		gpsFixInfoPanel = new GpsFixInfoPanel(this, mapComponent.getGpsComponent());
		// Each action gets its own filter, but all of them point at the same receiver, so the
		// single unregister call in recycle removes every registration.
		localBroadcastManager.registerReceiver(mapViewReceiver,
				new IntentFilter("mapView:updateGpsButton"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:showGpsConfig"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:showGpsError"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:gpsInterruptedError"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:showGpsAlert"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:updateMagnifier"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:restoreMagnifier"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:scrollGps"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:startMeasureLine"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:startMeasureArea"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:startCoordinateTool"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:refreshGoto"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:send"));
		gpsGUIManager = new GpsGUIManager(this, mapComponent.getGpsComponent());
		gotoPointGUIManager = new GotoPointGUIManager(this, mapComponent);
		rangefinderGUIManager = new RangefinderGUIManager(this, mapComponent);
		hapticFeedback = new HapticFeedback(getContext());
	}

	@Override
	public boolean lateInitialization() {
		boolean result;
		if (super.lateInitialization()) {
			mapViewDrawings.addOnTopDrawing(new MapViewMagnifierDrawing(this));

			mapComponent.runOnInitializedMap(new Runnable() {

				@Override
				public void run() {
					mapViewDrawings.addOnTopDrawing(new MapViewGotoPointDrawing(gotoPointGUIManager,
							getContext()));
					mapViewDrawings.addOnTopDrawing(new MapViewGpsDrawing(MapView.this));
					// false is passed through as the zoom-to-active flag, matching the default of
					// the refreshGoto broadcast.
					gotoPointGUIManager.refreshView(false);
				}
			});

			mapComponent.getSelectionLayerManager().setOnSelectionChangeListener(
					selectionChangeListener);

			// The magnifier gets its map view only after base late initialization has succeeded.
			magnifier.setMapView(this);
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	public MapViewMagnifier getMagnifier() {
		return magnifier;
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);

		// Magnifier state goes into the same bundle, after the base class has written its own.
		magnifier.onSaveInstanceState(outBundle);
	}

	@Override
	protected void actuallyRestoreInstanceState(Bundle inBundle) {
		// Restoring runs in the reverse order of saving: the magnifier first, then the base class.
		magnifier.onRestoreInstanceState(inBundle);

		super.actuallyRestoreInstanceState(inBundle);
	}

	@Override
	public void recycle() {
		// Unregistering first means no further broadcast can reach the managers that are released
		// below.
		localBroadcastManager.unregisterReceiver(mapViewReceiver);

		gpsFixInfoPanel.recycle();
		gpsGUIManager.recycle();
		gotoPointGUIManager.recycle();
		rangefinderGUIManager.recycle();

		// The check keeps the magnifier from being recycled twice.
		if (!magnifier.isRecycled()) {
			magnifier.recycle();
		}

		super.recycle();
	}

	/**
	 * True only when every bit of flag is set in set. For example, set 6 with flag 2 gives 6&2=2,
	 * so true; with flag 1 it gives 0, so false.
	 */
	private boolean isSet(int set, int flag) {
		return ((set & flag) == flag);
	}

	public void setLicenseTextView(String licenseText) {
		licenceTextView.setLicenceText(licenseText);
	}

	public void updateKeepScreenOnWindowFlag(final boolean keepScreenMode) {
		// runOnUiThread runs the change at once on the UI thread or posts it there otherwise, so
		// this method can be called from any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (keepScreenMode) {
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}

	@Override
	protected void updateMapViewControlsState() {
		super.updateMapViewControlsState();
		// The GPS button and the magnifier stay disabled until the map component reports that it
		// is initialized.
		gpsButtonView.setEnabled(mapComponent.isInitialized());
		magnifier.setEnabled(mapComponent.isInitialized());
	}

	protected class MapViewAnyButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The GPS button toggles localization, while the centre-position button toggles
			// keeping the map centred on the user.
			if (v.getId() == R.id.map_view_gpsButton) {
				gpsGUIManager.gpsLocalizationToggle();
			} else if (v.getId() == R.id.map_view_centerPosButton) {
				gpsGUIManager.toggleGpsLocalizationCenterOnUser();
			}
		}
	}
}
