/*
 * Runs the app's main map screen. It checks external storage, applies the stored language, builds
 * the map view and starts a background MapLoader, whose callbacks finish the load on the UI
 * thread. Loads begin in loadMapConfiguration or reloadTopLayers, which set isReloading, lock
 * screen orientation and show a progress dialog; onStyleLoadFinish or onTopVectorsLoaded undo
 * these for the load that was started. Lifecycle methods pause, resume, start and stop the map
 * component, and register local broadcast receivers for downloaded projects and network changes
 * between onResume and onPause. Results from the settings, layer, attribute table and GPS screens
 * return through onActivityResult and become reloads, zooms, cache clears or AppProperties writes.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.MapLoader;
import pl.com.norveno.android.amldata.TopVectorLoader;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.LayerUtils;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.lang.RunnableWithParam;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.commons.AppUncaughtExceptionHandler;
import pl.com.norveno.android.libs.mlas.dialogs.MapPickerFragment;
import pl.com.norveno.android.libs.mlas.dialogs.MultibuttonDialogFragment;
import pl.com.norveno.android.libs.mlas.dialogs.ProjectFilesDisappearedDialog;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommandFactory;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewColorFilter;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.tileproviders.BaseTileProvider;
import pl.com.norveno.android.view.OnBackPressedHandler;
import pl.com.norveno.android.view.OnBackPressedMode;

/**
 * Main MLas activity
 *
 */
public class MLasMainActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements MapPickerFragment.MapPickerDialogListener,
		ActionBarProgressDisplay, BaseTileProvider.OnTimeoutListener, TopVectorLoader.OnTopVectorLoaderListener, GpsInfoDelegate,
		MapLoader.MapComponentsInitializer {
	protected static final String TAG = MLasMainActivity.class.getSimpleName();
	protected static final boolean DEBUG = false;
	protected MapView mapView = null;
	/**
	 * Guard shared by loadMapConfiguration and reloadTopLayers: while true, further load requests
	 * are ignored. Only onStyleLoadFinish and onTopVectorsLoaded set it back to false.
	 */
	protected boolean isReloading = false;

	/**
	 * Compared against the result code, not the request code, in onActivityResult, so any screen
	 * that returns 100 makes this activity recreate itself.
	 */
	public static final int SETTINGS_SET_LANGUAGE = 100;
	public static final int SETTINGS_ACTIVITY_REQUEST = 1;
	public static final int CHANGE_MAP_LAYER_CONFIG_REQUEST = 1338;
	public static final int ATTRIBUTE_TABLE_ACTIVITY_REQUEST = 10258;
	protected static final int MEASURE_LAYER_EDITOR_REQUEST = 456;

	public static final String START_MESSAGE_PARAM = "startMessage";
	public static final String RELOAD_MAP_PARAM = "reloadMap";
	public static final String DIALOG_TAG = "dialog";

	/**
	 * Replaced by a fresh instance on every onResume; onPause unregisters whichever instance was
	 * registered last.
	 */
	private MapEventReceiver mapEventReceiver;

	/**
	 * Tutaj w razie potrzeby wtyczki modyfikuja menu.
	 */
	protected Menu mapMenu = null;

	/**
	 * The map change menu item, whose action view holds the animated earth image started and
	 * stopped by updateProgressBarVisibility.
	 */
	protected MenuItem animatedIcon;

	/**
	 * Plain startup dialog shown by styleLoadingDialog during a first load, while the map view is
	 * not yet initialized.
	 */
	private Dialog dialogLoading;

	/**
	 * Defaults to asking for confirmation before closing; onCreate and the BACKBUTTON_MODE
	 * settings result replace the mode with the stored one.
	 */
	private OnBackPressedHandler backPressedHandler = new OnBackPressedHandler(OnBackPressedMode.CONFIRM_TO_CLOSE);

	@TargetApi(14)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so the updated locale is already in the resource
		// configuration when the layout and title strings are loaded.
		setLanguage();
		// Without mounted, writable external storage the screen is not built at all;
		// super.onCreate is still called to satisfy the activity lifecycle, and the error dialog
		// ends the process.
		if (!checkForStorageAvailability()) {
			super.onCreate(savedInstanceState);
			showExternalMemoryError();

			return;
		} else {
			// The flag is cleared right after the dialog is queued, so the dialog is shown once
			// per time the flag is set.
			if (AppProperties.getInstance().getProjectPathIsRestarted()) {
				ProjectFilesDisappearedDialog dialog = new ProjectFilesDisappearedDialog();
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				Fragment fragment = fm.findFragmentByTag(ProjectFilesDisappearedDialog.TAG);

				// Removing a fragment already under the same tag keeps a recreated activity from
				// stacking two copies of the dialog.
				if (fragment != null) {
					ft.remove(fragment);
				}

				ft.add(dialog, ProjectFilesDisappearedDialog.TAG);
				ft.commit();

				AppProperties.getInstance().setProjectPathIsRestarted(false);
			}

			// Window features must be requested before any content is set, hence before
			// setContentView below.
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			MapComponent mapComponent = MapComponent.getInstance();

			// The map component is a singleton that can outlive this activity; it is started only
			// if it was already initialized and is not yet running.
			if (mapComponent.isInitialized()) {
				if (!mapComponent.isStartedComponent()) {
					mapComponent.startComponent(this);
				}
			}

			// Server timeouts and unreachable servers from tile loading come back to
			// onServerTimeout and onServerUnreachable here.
			mapComponent.setOnTimeoutListener(this);

			super.onCreate(savedInstanceState);

			setTitle(R.string.app_title_name);

			// getMainLayoutResourceId is overridable, but the layout must contain a MapView with
			// the id geo_main_mapView, or the cast and later calls fail.
			setContentView(getMainLayoutResourceId());
			mapView = (MapView) findViewById(R.id.geo_main_mapView);

			// A negative stored mode means none was saved, and the default confirm-to-close mode
			// stays.
			int backButtonMode = AppProperties.getInstance().getBackButtonMode();
			if (backButtonMode >= 0) {
				backPressedHandler.setMode(OnBackPressedMode.valueOf(backButtonMode));
			}

			// Applies the stored color filter and magnifier settings before the magnifier listener
			// is attached, so restoring them is not written back to AppProperties.
			updateMapViewWithAppProperties();

			// The first map load waits for the map view's late initialization and runs as a
			// preload, which chooses between the progress fragment and the startup dialog in
			// loadMapConfiguration.
			mapView.addLateInitializationHook(new MapViewBase.LateInitializationHook() {
				public void lateInitialization() {
					loadMapConfiguration(true);
				}
			});

			// Keeps AppProperties in step with magnifier changes made in the view; removed again
			// in onDestroy.
			mapView.getMagnifier().addPropertyChangeListener(magnifierPropertyChangeListener);

			// The zoom button state is restored from the key written in onSaveInstanceState, and
			// then the view restores its own state.
			if (savedInstanceState != null) {
				recoverZoomButtonsPosition(savedInstanceState);
				mapView.onRestoreInstanceState(savedInstanceState);
			}

			// The warning is shown below the sufficient threshold unless the user chose to ignore
			// it, and always below the minimal threshold; in that forced case the checkbox is
			// hidden.
			if ((!StorageHelper.isThereSufficientFreeSpace() && !AppProperties.getInstance().getIgnoreLowDiscSpace())
					|| !StorageHelper.isThereMinimalAmountOfFreeSpace()) {
				showInsufficientFreeSpaceDialog(!StorageHelper.isThereMinimalAmountOfFreeSpace());
			}

			// Any .mlasLog file left in the current project's logs folder opens the crash report
			// dialog through its command factory.
			if (hasUnsentLogs()) {
				ShowCrashReportDialogCommand command = (ShowCrashReportDialogCommand) CommandFactoryContainer.getInstance()
						.getFactory(ShowCrashReportDialogCommandFactory.class).createCommand(getFragmentManager());
				command.executeCommand();
			}

			// The home button is clickable without an up arrow; onOptionsItemSelected opens the
			// about screen for it.
			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBar().setHomeButtonEnabled(true);
			// Callers can pass a one-off message to show as a long toast when this screen starts.
			if (getIntent() != null && getIntent().hasExtra(START_MESSAGE_PARAM)) {
				Toast.makeText(this, getIntent().getStringExtra(START_MESSAGE_PARAM), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * With a stored language, it sets that locale on the application resources, but only if the
	 * activity is not finishing. Without one, it derives a language from the current locale and
	 * stores it, without changing the configuration.
	 */
	public void setLanguage() {
		if (!isFinishing() && AppProperties.getInstance().isLanguageSet()) {
			Resources res = getApplicationContext().getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();

			conf.locale = new Locale(AppProperties.getInstance().getLanguage());
			res.updateConfiguration(conf, dm);
		} else if (!AppProperties.getInstance().isLanguageSet()) {
			Resources res = getApplicationContext().getResources();
			Configuration conf = res.getConfiguration();

			// Takes the first two characters of the locale string, e.g. "de_DE" gives "de" and
			// "fr_FR" gives "fr".
			String language = conf.locale.toString().toLowerCase().substring(0, 2);

			// Only pl, en and de are kept; "fr" from the example above is stored as "en".
			if (!language.equalsIgnoreCase("pl") && !language.equalsIgnoreCase("en") && !language.equalsIgnoreCase("de")) {
				language = "en";
			}

			AppProperties.getInstance().setLanguage(language);
		}
	}

	/**
	 * Formats the free space into the message; force selects the stronger message and hides the
	 * opt-out checkbox, so the user cannot silence a critically low warning.
	 */
	private void showInsufficientFreeSpaceDialog(boolean force) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.common_info_not_show_again, null);
		TextView textView = (TextView) view.findViewById(R.id.common_info_not_show_again_helpMessage);
		textView.setText(String
				.format(Locale.ENGLISH, getString(
						force ? R.string.storage_management_insufficient_space_forced : R.string.storage_management_insufficient_space),
						StorageHelper.getFreeSpaceHumanReadable()));

		CheckBox doNotShowThisAgain = (CheckBox) view.findViewById(R.id.common_info_not_show_again_doNotShowThisAgain);
		doNotShowThisAgain.setChecked(false);
		doNotShowThisAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Ticking the checkbox sets the flag that onCreate checks, so later starts skip
				// the non-forced warning.
				AppProperties.getInstance().setIgnoreLowDiscSpace(isChecked);
			}
		});

		doNotShowThisAgain.setVisibility(force ? View.GONE : View.VISIBLE);

		builder.setIcon(R.drawable.ic_action_warning).setTitle(R.string.dialog_title_warning).setView(view)
				.setNeutralButton(R.string.close, null).show();
	}

	/**
	 * The key is only present if onSaveInstanceState ran earlier, so a missing key leaves the
	 * view's default.
	 */
	private void recoverZoomButtonsPosition(Bundle savedState) {
		if (savedState.containsKey("keyZoomButtonsPosition")) {
			boolean isDefaultState = savedState.getBoolean("keyZoomButtonsPosition");
			mapView.setZoomButtonsState(isDefaultState);
		}
	}

	/**
	 * Read-only media counts as unavailable: both readable and writable are needed for a true
	 * result.
	 */
	private boolean checkForStorageAvailability() {
		// Check external memory state.
		String state = Environment.getExternalStorageState();

		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
		} else {
			// Something else is wrong. We can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		return mExternalStorageAvailable && mExternalStorageWriteable;
	}

	/**
	 * Builds the path projectsPath/currentProjectName/logs; listFiles returns null when that
	 * folder is missing, which counts as no logs.
	 */
	private boolean hasUnsentLogs() {
		File dir = new File(AppProperties.getInstance().getProjectsPath(), AppProperties.getInstance().getCurrentProjectName());
		dir = new File(dir, "logs");

		File[] list = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".mlasLog");
			}
		});

		if (list != null && list.length > 0) {
			return true;
		} else {
			return false;
		}
	}

	protected MapView getMapView() {
		return mapView;
	}

	@Override
	public void onBackPressed() {
		// Back press order: a running custom map tool handles it first, then an open toolbar that
		// is not frozen is closed, and only then the handler decides whether to close the
		// activity.
		CustomMapTool currentTool = mapView.getMapToolExecutor().getExecutingCustomTool();
		if (currentTool != null) {
			currentTool.onBackPressed();
		} else if(mapView.getToolbarView().isOpened() && !mapView.getToolbarView().isFrozen()) {
			mapView.getToolbarView().closeToolbarView();
		} else if (!backPressedHandler.handleOnBackPressed(this)) {
			super.onBackPressed();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		// Stops a load still in progress so the loader does not keep running against a view that
		// is about to be recycled.
		if (mapLoader != null) {
			mapLoader.interrupt();
		}

		// The listener is removed before the view is recycled, and mapView is set to null so the
		// null checks in late callbacks such as onStyleLoadFinish skip the view.
		if (mapView != null) {
			mapView.getMagnifier().removePropertyChangeListener(magnifierPropertyChangeListener);
			mapView.recycle();
			mapView = null;
		}

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		// Closes any open multi-button dialog before the activity goes to the background.
		if (mapView != null) {
			FragmentManager fm = mapView.getFragmentManager();
			FragmentTransaction trans = fm.beginTransaction();

			Fragment dlgFragment = fm.findFragmentByTag(MultibuttonDialogFragment.TAG);

			if (dlgFragment != null) {
				((DialogFragment) dlgFragment).dismiss();
			}

			trans.commitAllowingStateLoss();
		}

		super.onPause();
		if (mapView != null) {
			// Pausing the view and storing the map center here means the last placement is saved
			// every time the screen leaves the foreground.
			mapView.pause();

			saveLastMapLocation();
		}

		// Both receivers were registered in onResume, so unregistering here keeps them active only
		// while the screen is in the foreground.
		if (networkStateChangeReceiver != null) {
			unregisterNetworkStateReceiver();
		}
		if (mapEventReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mapEventReceiver);
		}
	}

	/**
	 * Synchronized because both onPause and loadMapConfiguration call it. It stores the center x
	 * and y, the scale resolution at the current scale index and the SRID, and skips an invalid
	 * center.
	 */
	private synchronized void saveLastMapLocation() {
		if (mapView != null && mapView.isInitialized()) {
			MapComponent mapComponent = mapView.getMapComponent();
			if (mapComponent != null) {
				MapPoint mapCenter = mapComponent.getMapCenter();
				// save the map center only when it is valid
				if (!mapCenter.isInvalid()) {
					// app properties
					AppProperties.getInstance().setLastMapPlacement(mapCenter.x, mapCenter.y,
							mapComponent.getMapViewSettings().getMapReferenceSystem().getScaleResolution(mapComponent.getScaleIndex()),
							mapComponent.getMapViewSettings().getMapReferenceSystem().getSRID());
				}
			}
		}
	}

	@Override
	public void showGpsInfo() {
		// The same request code is checked literally in onActivityResult to notice that the GPS
		// info screen closed.
		final int MAP_GPS_INFO_REQUEST = 6751770;

		Intent startGpsInfoIntent = new Intent(this, GpsSatelliteStatusActivity.class);

		// GPS is started on the application context before the info screen opens, and is stopped
		// again through onGpsInfoHidden.
		getMapComponent().getGpsComponent().startComponent(getApplicationContext());

		startActivityForResult(startGpsInfoIntent, MAP_GPS_INFO_REQUEST);
	}

	@Override
	public void onGpsInfoHidden() {
		getMapComponent().getGpsComponent().stopComponent();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// After a sync of the current project the screen is made anew, its databases opened on that project.
		if (intent.getBooleanExtra(RELOAD_MAP_PARAM, false)) {
			recreate();
		}
	}

	@Override
	protected void onResume() {
		// Resume order: the map view resumes, the receivers are registered, a pending downloaded
		// project is offered, and the network receiver is enabled.
		super.onResume();

		if (mapView != null) {
			mapView.resume();
		}

		registerMapEventReceiver();
		checkForRecentlyDownloadedProject();
		registerNetworkStateReceiver();
	}

	/**
	 * Enables the manifest component named NetworkStatusChange and listens for the local
	 * "networkStateChanged" broadcast; unregisterNetworkStateReceiver reverses both steps.
	 */
	private void registerNetworkStateReceiver() {
		PackageManager pm = getApplicationContext().getPackageManager();
		ComponentName componentName = new ComponentName(this, "pl.com.norveno.android.libs.mlas.NetworkStatusChange");
		pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		IntentFilter intentFilter = new IntentFilter("networkStateChanged");
		LocalBroadcastManager.getInstance(this).registerReceiver(networkStateChangeReceiver, intentFilter);
	}
	
	private void unregisterNetworkStateReceiver() {
		PackageManager pm = getApplicationContext().getPackageManager();
		ComponentName componentName = new ComponentName(this, "pl.com.norveno.android.libs.mlas.NetworkStatusChange");
		pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(networkStateChangeReceiver);
	}

	/**
	 * A download finished while the screen was away leaves its URI in AppProperties; a non-empty
	 * value brings up the import dialog on resume.
	 */
	private void checkForRecentlyDownloadedProject() {
		String projectUri = AppProperties.getInstance().getSilpLastImportedProject();
		if (!StringUtils.isNullOrEmpty(projectUri)) newProjectDialog(projectUri, AppProperties.getInstance()
				.getSilpLastImportedProjectIsUpdate());
	}

	private void newProjectDialog(final String projectUri, final boolean isUpdate) {

		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The download service's notification is cancelled once the user sees the dialog.
		mNM.cancel(SilpDownloadService.NOTIFICATION);
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.silp_config_dialog_silp_title)
				.setMessage(R.string.silp_import_finished_message).setIcon(R.drawable.ic_action_about)
				.setPositiveButton(R.string.yes, new Dialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (!StringUtils.isNullOrEmpty(projectUri)) showSettings(projectUri, isUpdate);
						// Both buttons clear the stored URI and update flag, so the dialog is not
						// offered again on the next resume.
						AppProperties.getInstance().setSilpLastImportedProject("");
						AppProperties.getInstance().setSilpLastImportedProjectIsUpdate(false);
					}
				}).setNegativeButton(R.string.no, new Dialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AppProperties.getInstance().setSilpLastImportedProject("");
						AppProperties.getInstance().setSilpLastImportedProjectIsUpdate(false);
					}
				});

		builder.create();
		builder.show();
	}

	/**
	 * Local broadcast receiver created through the overridable getMapEventReceiver. Here it acts
	 * only on the download-finished broadcast, reading the project URI and update flag from the
	 * intent's extras.
	 */
	public class MapEventReceiver extends BroadcastReceiver {
		protected MapEventReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (SilpDownloadService.BROADCAST_MSG.equals(intent.getAction())) {
				String projectUri = intent.getStringExtra("DownloadedProjectUri");
				boolean isUpdate = intent.getBooleanExtra("DownloadedProjectIsUpdate", false);
				newProjectDialog(projectUri, isUpdate);
			}
		}

		/**
		 * Each filter is registered on its own in registerMapEventReceiver, so a subclass can add
		 * actions by overriding this list.
		 */
		protected List<IntentFilter> getIntentFilters() {
			return new ArrayList<IntentFilter>(Arrays.asList(new IntentFilter(SilpDownloadService.BROADCAST_MSG), new IntentFilter(
					"createOfflineMap")));
		}

	}

	/**
	 * Keeps the created instance in mapEventReceiver so onPause can unregister the same object.
	 */
	private void registerMapEventReceiver() {
		mapEventReceiver = getMapEventReceiver();
		for (IntentFilter filter : mapEventReceiver.getIntentFilters()) {
			LocalBroadcastManager.getInstance(this).registerReceiver(mapEventReceiver, filter);
		}
	}

	protected MapEventReceiver getMapEventReceiver() {
		return new MapEventReceiver();
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (mapView != null) {
			// The map component is started here only when no map loader is running; during a load,
			// onStyleLoadFinish starts it instead.
			if (mapLoader == null || !mapLoader.isAlive()) {
				MapComponent mapComponent = mapView.getMapComponent();

				if (mapComponent.isInitialized()) {
					if (!mapComponent.isStartedComponent()) {
						mapComponent.startComponent(this);
					}
				}
			}
		}
	}

	@Override
	protected void onStop() {
		// Uses the singleton rather than mapView, so the component is stopped even when the view
		// has already been destroyed.
		MapComponent mapComponent = MapComponent.getInstance();
		if (mapComponent != null) {
			mapComponent.stopComponent();
		}

		super.onStop();
	}

	public MapComponent getMapComponent() {
		return mapView.getMapComponent();
	}

	/**
	 * The language result code is checked before any request code; the other branches switch on
	 * the request code. showMapPicker defers the map picker until all settings keys have been
	 * handled, so it is shown at most once.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		boolean showMapPicker = false;
		if (resultCode == SETTINGS_SET_LANGUAGE) {
			if (!isFinishing()) {
				recreate();
			}
		} else if (requestCode == 6751770 /* gps info hide request */) {
			// receives result from gps info activity (when it is finished)
			new Handler().post(new Runnable() {
				// Posting defers stopping GPS until after the current result has been dispatched.
				public void run() {
					onGpsInfoHidden();
				}
			});
		} else if (requestCode == CHANGE_MAP_LAYER_CONFIG_REQUEST) {
			// The layer screen and the attribute table screen share the zoom and go-to result
			// codes, so both request codes lead to the same helpers.
			if (resultCode == MapLayerConfigActivity.RESULT_ZOOM_TO_EXTENT) {
				zoomToExtent(data);
			} else if (resultCode == AttributeTableActivity.RESULT_GOTO_OBJECT_SELECTED) {
				addGoToObject(data);
			} else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(MapLayerConfigActivity.NEW_MAP_SWITCH_REQUEST)) {
				// A map created on the layer screen comes back with its id: the app switches to it.
				loadMapConfiguration(data.getIntExtra(MapLayerConfigActivity.NEW_MAP_SWITCH_REQUEST, -1));
			} else if (resultCode == Activity.RESULT_OK) {
				// The layer screen returns RESULT_OK when it changed the map's layers.
				loadMapConfiguration();
			}
		} else if (requestCode == SETTINGS_ACTIVITY_REQUEST) {
			// returning from SettingActivity not using mapView.addLateInitializationHook
			if (resultCode == Activity.RESULT_OK) {
				// A RESULT_OK from settings without extras changes nothing.
				final Bundle resultData = data.getExtras();
				if (resultData == null) return;

				@SuppressWarnings("rawtypes")
				Iterator it = resultData.keySet().iterator();
				final AppProperties appProps = AppProperties.getInstance();
				while (it.hasNext()) {
					// Each key must be the name of a BundleResultsTypes constant, or valueOf
					// throws. Keys without a case below, such as TRANSFER_MOVE_DB, which only
					// travels with TRANSFER_PROJECTS, pass through the switch unchanged.
					SettingsActivity.BundleResultsTypes bundleKey = SettingsActivity.BundleResultsTypes.valueOf((String) it.next());
					switch (bundleKey) {
						case RELOAD_MAP_CONFIG:
							loadMapConfiguration();
							break;
						case DATA_IMPORTED:
							// After an import, the vector cache for the selected map is dropped so
							// new data is read instead of cached features.
							CacheManager.clearVectorCacheForMap(AppProperties.getInstance().getSelectedMapId());

							MapComponent mapComponent = mapView.getMapComponent();
							if (mapComponent.isInitialized()) {
								mapComponent.getSelectionLayerManager().clearSelection();
								final MapExtent dataExtent = LayerUtils.getForestDataExtent();
								final MapExtent extent;
								// Falls back to the full extent of the map's reference system when
								// the imported data has no extent or a zero extent.
								if (dataExtent == null || dataExtent.isEqualZero()) {
									extent = mapComponent.getMapViewSettings().getMapReferenceSystem().getMapExtent();
								} else {
									extent = dataExtent;
								}
								mapComponent.setMapExtent(extent, -1);
								// Saving right after the zoom keeps the stored placement on the
								// imported data, even if the app stops before onPause.
								saveLastMapLocation();
								mapComponent.clearMemoryCache(true);
							} else {
								// With no initialized map there is nothing to zoom, so the user is
								// asked to pick a map once the loop ends.
								showMapPicker = true;
							}
							break;
						case BACKBUTTON_MODE:
							int backbuttonMode = resultData.getInt(SettingsActivity.BundleResultsTypes.BACKBUTTON_MODE.toString());
							// The mode is applied to the handler at once and also stored, so
							// onCreate restores it on the next start.
							backPressedHandler.setMode(OnBackPressedMode.valueOf(backbuttonMode));

							appProps.setBackButtonMode(backbuttonMode);
							break;
						case MAGNIFIER_SETTINGS:
							MapViewMagnifier magnifier = mapView.getMagnifier();
							// The magnifier values were already stored by the settings screen, so
							// they are read back from AppProperties and not from the bundle.
							magnifier.setMagnification(MapViewMagnifier.Magnification.valueOf(appProps.getMagnifierMagnification()));
							magnifier.setVisibilityMode(MapViewMagnifier.VisibilityMode.valueOf(appProps.getMagnifierVisibilityMode()));
							break;
						case COLOR_FILTER:
							// The filter id is stored and applied to the view; valueOf maps the id
							// to a MapViewColorFilter.
							int filterId = resultData.getInt(SettingsActivity.BundleResultsTypes.COLOR_FILTER.toString());
							appProps.setColorFilter(filterId);
							mapView.setColorFilter(MapViewColorFilter.valueOf(filterId));
							break;
						case CLEAR_CACHE:
							mapComponent = mapView.getMapComponent();
							if (mapComponent.isInitialized()) {
								mapComponent.clearMemoryCache(true);
								mapView.invalidateView();
							}
							break;
						case CLEAR_MEASUREMENTS:
							mapComponent = mapView.getMapComponent();
							if (mapComponent.isInitialized()) {
								mapComponent.clearMeasurementCache(true);
								mapComponent.clearMemoryCache(true);
								mapView.invalidateView();
							}
							break;
						case TRANSFER_PROJECTS:
							// Hands the destination path and the move-or-copy flag to the data
							// location switcher screen.
							startActivityForResult(new Intent(this, AppDataLocationSwitcherActivity.class)
									.putExtra(AppDataLocationPickerActivity.TRANSFER_DB_DST_PATH_KEY, resultData.getString(bundleKey.toString()))
									.putExtra(AppDataLocationPickerActivity.TRANSFER_MOVE_DB, resultData.getBoolean(SettingsActivity.BundleResultsTypes.TRANSFER_MOVE_DB.toString())),
									AppDataLocationSwitcherActivity.REQUEST_CODE);
							break;

					}
				}
			}
		} else if (requestCode == MEASURE_LAYER_EDITOR_REQUEST) {
			// The measure layer editor returns RESULT_OK after a change, which needs a full reload
			// of the map configuration.
			if (resultCode == Activity.RESULT_OK) {
				loadMapConfiguration();
			}
		} else if (requestCode == ATTRIBUTE_TABLE_ACTIVITY_REQUEST) {
			if (resultCode == AttributeTableActivity.RESULT_GOTO_OBJECT_SELECTED) {
				addGoToObject(data);
			} else if (resultCode == MapLayerConfigActivity.RESULT_ZOOM_TO_EXTENT) {
				zoomToExtent(data);
			}
		} else {
			// Pass on the activity result to the map tool executor for handling
			mapView.addLateInitializationHook(new MapViewBase.LateInitializationHook() {

				@Override
				public void lateInitialization() {
					// Any other result goes to the map tool executor through a late initialization
					// hook, so a tool that started another screen gets its answer even while the
					// view is being set up again.
					mapView.getMapToolExecutor().onParentActivityResult(requestCode, resultCode, data);
				}
			});
		}

		if (showMapPicker) {
			showMapPickerDialog();
		}
	}

	/**
	 * Requires the intent and a "zoomExtent" parcelable and throws IllegalStateException when
	 * either is missing. An InvalidExtentException from the component only shows a toast.
	 */
	private void zoomToExtent(Intent data) {
		if (data == null) {
			throw new IllegalStateException("Zoom to extent requested with null data");
		}

		MapExtent extent = data.getParcelableExtra("zoomExtent");
		if (extent == null) {
			throw new IllegalStateException("Cannot zoom to null extent");
		}

		try {
			mapView.getMapComponent().zoomToExtent(extent);
		} catch (InvalidExtentException e) {
			Toast.makeText(this, getString(R.string.invalid_extent), Toast.LENGTH_SHORT).show();
		}

		// "zoomWithRefresh" reloads the configuration even when the zoom itself failed.
		if (data.getBooleanExtra("zoomWithRefresh", false)) {
			loadMapConfiguration();
		}
	}

	private void addGoToObject(Intent data) {
		// Reads the table name, the key (-1 when absent) and a type name that must match an
		// MLasGotoObjectType constant; the final true is passed on to addGotoObject.
		getMapComponent().getGotoPointComponent().addGotoObject(data.getStringExtra("gotoObjectTable"),
				data.getLongExtra("gotoObjectPkuid", -1L),
				MLasGotoObjectType.valueOf(data.getStringExtra("gotoObjectType")), true);

		if (data.getBooleanExtra("zoomWithRefresh", false)) {
			loadMapConfiguration();
		}
	}

	/**
	 * Deleting a layer changes the map configuration, so the whole map is reloaded.
	 */
	public void onLayerDeleted() {
		loadMapConfiguration();
	}

	/**
	 * Subclasses can supply another menu, which must still contain the map_menu_mapChange item,
	 * because onCreateOptionsMenu looks it up and uses it.
	 */
	protected int getMenuResourceId() {
		return R.menu.map_menu;
	}

	protected int getMainLayoutResourceId() {
		return R.layout.geo_main;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(getMenuResourceId(), menu);

		// The item's action view is the animated earth; because it replaces the item's normal
		// click, its own click listener opens the map picker.
		animatedIcon = menu.findItem(R.id.map_menu_mapChange);

		LayoutInflater layoutInflater = LayoutInflater.from(this);
		ImageView iv = (ImageView) layoutInflater.inflate(R.layout.menu_item_animated_earth, null);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				showMapPickerDialog();
			}
		});

		animatedIcon.setActionView(iv);

		mapMenu = menu;
		// The layers item stays hidden until the map view is initialized; onStyleLoadFinish shows
		// it again after a load.
		updateMapMenuLayersVisible();
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Written under the same key that recoverZoomButtonsPosition reads in onCreate.
		outState.putBoolean("keyZoomButtonsPosition", mapView.isZoomButtonsDefaultState());
		mapView.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	private void updateMapMenuLayersVisible() {
		if (mapMenu != null) {
			// Hidden when mapView is null, e.g. after onDestroy, as well as before the first load.
			boolean visible = mapView != null && mapView.isInitialized();
			MenuItem layersItem = mapMenu.findItem(R.id.map_menu_layers);
			if (layersItem != null) layersItem.setVisible(visible);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		int itemId = item.getItemId();
		// The home button opens the about screen rather than navigating up.
		if (itemId == android.R.id.home) {
			showAboutActivity();
		} else if (itemId == R.id.map_menu_layers) {
			Intent editMapIntent = new Intent(this, MapLayerConfigActivity.class);
			// The layer screen's result is handled under CHANGE_MAP_LAYER_CONFIG_REQUEST in
			// onActivityResult.
			startActivityForResult(editMapIntent, CHANGE_MAP_LAYER_CONFIG_REQUEST);
		} else if (itemId == R.id.map_menu_mapChange) {
			showMapPickerDialog();
		} else if (itemId == R.id.map_menu_settings) {
			showSettings(null, false);
		} else if (itemId == R.id.map_menu_bug_report) {
			reportBug();
		} else if (itemId == R.id.map_menu_applicationExit) {
			applicationExitConfirmation();
		} else if (itemId == R.id.map_menu_crash_app_for_debug) {
			mapView.executeCustomTool(null);
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Volume keys zoom the map by one step and are consumed, so the system volume does not
		// change while this screen is shown.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// zoom in
			mapView.zoomByButton(1);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// zoom out
			mapView.zoomByButton(-1);
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	private void reportBug() {
		// Sends a plain e-mail through a chooser, with the report address from resources and a
		// header describing the app and device.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.report_email_address) });
		i.putExtra(Intent.EXTRA_SUBJECT, getReportSubject());
		i.putExtra(Intent.EXTRA_TEXT, getReportHeader());

		startActivity(Intent.createChooser(i, getString(R.string.bug_report_dialog_title)));
	}

	private String getReportHeader() {
		String appDescription = "";
		String deviceDescription = "";

		StringBuilder headerText = new StringBuilder();

		try {
			// The app and device descriptions are only available when the installed default
			// handler is an AppUncaughtExceptionHandler; otherwise they stay empty and are left
			// out of the header.
			Thread.UncaughtExceptionHandler exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

			if (exceptionHandler != null && exceptionHandler instanceof AppUncaughtExceptionHandler) {
				AppUncaughtExceptionHandler defaultHandler = (AppUncaughtExceptionHandler) exceptionHandler;

				appDescription = defaultHandler.appDescription;
				deviceDescription = defaultHandler.deviceDescription;
			}
		} finally {
			// The header always has the application label, the optional descriptions, a blank line
			// and the bug description prompt, so the user types below it.
			headerText.append(getString(R.string.bug_report_application));
			headerText.append("\n");
			if (!StringUtils.isNullOrEmpty(appDescription)) {
				headerText.append(appDescription);
			}
			if (!StringUtils.isNullOrEmpty(deviceDescription)) {
				headerText.append(deviceDescription);
			}
			headerText.append("\n");
			headerText.append("\n");
			headerText.append(getString(R.string.bug_report_bug_description));
			headerText.append("\n");
		}

		return headerText.toString();
	}

	private String getReportSubject() {
		try {
			Thread.UncaughtExceptionHandler exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

			if (exceptionHandler != null && exceptionHandler instanceof AppUncaughtExceptionHandler) {
				AppUncaughtExceptionHandler defaultHandler = (AppUncaughtExceptionHandler) exceptionHandler;
				return defaultHandler.appFullName;
			}
		} finally {
			return getString(R.string.application_name);
		}
	}

	private void showAboutActivity() {
		// The about screen is started through a command from the shared factory container, not by
		// a direct intent.
		StartAppAboutActivityCommand command = (StartAppAboutActivityCommand) CommandFactoryContainer.getInstance()
				.getFactory(StartAppAboutActivityCommandFactory.class).createCommand(this);
		command.executeCommand();
	}

	protected void applicationExitConfirmation() {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.application_close)
				.setMessage(R.string.confirm_close_application_message).setIcon(R.drawable.ic_launcher)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming only finishes this activity; it does not kill the process.
						finish();
					}
				}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Without usable storage the app cannot run, so the OK button and any other dismissal, such as
	 * the back key, end the process.
	 */
	private void showExternalMemoryError() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.no_external_memory_dialog_title);
		dialog.setIcon(R.drawable.ic_action_warning);
		dialog.setMessage(R.string.no_external_memory_dialog_description);
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		AlertDialog errorDialog = dialog.create();
		// Touching outside cannot close the dialog, so the user has to go through OK or the back
		// key, both of which end the process.
		errorDialog.setCanceledOnTouchOutside(false);
		errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		errorDialog.show();
	}

	public void loadMapConfiguration() {
		loadMapConfiguration(false);
	}
	/**
	 * Called back by MapLoader through the MapComponentsInitializer interface; subclasses override
	 * it to add their own components.
	 */
	@Override
	public void initializeMapComponents() {
		//do nothing by default
	}

	public void loadMapConfiguration(boolean isPreload) {
		// Before map properties exist no map is selected yet, so -1 is passed as the map id.
		if (AppProperties.getInstance().mapPropertiesInitialized()) {
			loadMapConfiguration(isPreload, AppProperties.getInstance().getSelectedMapId());
		} else {
			loadMapConfiguration(isPreload, -1);
		}
	}

	public void loadMapConfiguration(int mapId) {
		loadMapConfiguration(false, mapId);
	}

	/**
	 * Reloads only the top vector layers with a TopVectorLoader. It shares the isReloading guard
	 * with full loads, and onTopVectorsLoaded releases it; with no map view the flag is not set.
	 */
	public void reloadTopLayers() {
		if (!isReloading) {
			if (mapView != null) {
				isReloading = true;
				ScreenOrientationHelper.lockScreenOrientation(this);

				showReloadingMap();

				mapView.pause();

				new TopVectorLoader(getMapComponent(), this, getHelper()).start();
			}
		}
	}

	/**
	 * Synchronized and guarded by isReloading, so at most one loader is started until
	 * onStyleLoadFinish resets the flag. Orientation is locked so a rotation does not recreate the
	 * activity during the load.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected synchronized void loadMapConfiguration(boolean isPreload, int mapId) {
		if (!isReloading) {
			isReloading = true;
			ScreenOrientationHelper.lockScreenOrientation(this);

			// A map already on screen is paused and covered by the progress fragment; a first
			// preload with no initialized view gets the startup dialog instead.
			if (mapView != null && mapView.isInitialized()) {
				mapView.pause();
				if (isPreload) {
					invalidateOptionsMenu();
				}
				showReloadingMap();
			} else if (isPreload) {
				styleLoadingDialog();
			}

			// The app's internal files path is stored before the loader starts.
			AppProperties.getInstance().setAppPath(getFilesDir().getAbsolutePath());

			// The current position is stored before switching, so the placement of the outgoing
			// map is kept.
			saveLastMapLocation();

			// The screen stays on during the load; onStyleLoadFinish clears the flag.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// The loader is kept in mapLoader so onStart can tell whether a load is still running
			// and onDestroy can interrupt it.
			mapLoader = getMapLoader(isPreload, mapId);
			mapLoader.start();
		}
	}

	/**
	 * Listener given to every MapLoader. onLoadFinish and setMapAttribution are moved to the UI
	 * thread with runOnUiThread, so views are changed there whatever thread the loader calls from.
	 */
	protected MapLoader.OnLoadFinishListener styleLoadFinishListener = new MapLoader.OnLoadFinishListener() {
		@Override
		public void onLoadFinish(final int currentMapCrs) {
			runOnUiThread(new RunnableWithParam<Integer>(currentMapCrs) {
				@Override
				public void run() {
					onStyleLoadFinish(getParam());
				}
			});
		}

		@Override
		public void setMapAttribution(final String attribution) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mapView != null) {
						mapView.setLicenseTextView(attribution);
					}
				}
			});
		}

		@Override
		public void cleanupFinish() {
			// Unlocks orientation directly, without runOnUiThread.
			ScreenOrientationHelper.unlockScreenOrientation(MLasMainActivity.this);
		}
	};
	/**
	 * Non-null and alive only while a load started by loadMapConfiguration is running;
	 * onStyleLoadFinish sets it back to null.
	 */
	private MapLoader mapLoader;
	/**
	 * Bit mask of the progress sources that are currently active; the earth animation runs while
	 * any bit is set.
	 */
	private int progressBarVisibleMask;

	/**
	 * Overridable factory; this activity is passed as the components initializer, which makes
	 * MapLoader call initializeMapComponents.
	 */
	protected MapLoader getMapLoader(boolean isPreload, int mapId) {
		return new MapLoader(getHelper(), mapView, styleLoadFinishListener, this, isPreload, mapId);
	}

	protected void showSettings(String downloadedProjectUri, boolean downloadedProjectIsUpdate) {
		Intent intent = new Intent(this, SettingsActivity.class);
		// The URI extra is only added when non-empty, while the update flag is always sent; the
		// settings result returns under SETTINGS_ACTIVITY_REQUEST.
		if (!StringUtils.isNullOrEmpty(downloadedProjectUri)) {
			intent.putExtra("DownloadedProjectUri", downloadedProjectUri);
		}
		intent.putExtra("DownloadedProjectIsUpdate", downloadedProjectIsUpdate);
		startActivityForResult(intent, SETTINGS_ACTIVITY_REQUEST);
	}

	private void showReloadingMap() {
		FragmentManager fm = getFragmentManager();
		ProgressInfoDialogFragment dialog = new ProgressInfoDialogFragment();
		dialog.setCancelable(false);
		dialog.setProgressInfo(getString(R.string.start_screen_progress_message));
		FragmentTransaction trans = fm.beginTransaction();

		// Any progress fragment already under the tag is removed first, so only one is shown.
		Fragment dlgFragment = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG);
		if (dlgFragment != null) {
			trans.remove(dlgFragment);
		}

		trans.add(dialog, ProgressInfoDialogFragment.TAG);

		// commitAllowingStateLoss lets this run after the state was saved; a finishing activity
		// gets no commit.
		if (!isFinishing()) {
			trans.commitAllowingStateLoss();
		}
	}

	private void dismissReloadingMap() {
		FragmentManager fm = getFragmentManager();
		Fragment dlgFragment = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG);

		// With no fragment found, or while finishing, nothing is committed.
		if (dlgFragment != null && !isFinishing()) {
			FragmentTransaction trans = fm.beginTransaction();
			trans.remove(dlgFragment);

			trans.commitAllowingStateLoss();
		}
	}

	// show map picker
	protected void showMapPickerDialog() {
		FragmentManager fm = getFragmentManager();
		MapPickerFragment mapPickerDialog = new MapPickerFragment();

		// The current map id goes to the picker as its "selectedMapId" argument; an old picker
		// under the same tag is replaced.
		Bundle args = new Bundle(1);
		args.putInt("selectedMapId", AppProperties.getInstance().getSelectedMapId());
		mapPickerDialog.setArguments(args);

		FragmentTransaction trans = fm.beginTransaction();

		Fragment dlgFragment = fm.findFragmentByTag(MapPickerFragment.TAG);
		if (dlgFragment != null) {
			trans.remove(dlgFragment);
		}

		trans.add(mapPickerDialog, MapPickerFragment.TAG);
		trans.commitAllowingStateLoss();
	}

	@Override
	public void onFinishMapPickerDialog(int mapId) {
		// Picking the map already selected does nothing; any other map sets the schema busy flag
		// and starts a full load.
		if (mapId != AppProperties.getInstance().getSelectedMapId()) {
			setMapSchemaBusyUpdate(true); // show progress bar until the map is loaded
			loadMapConfiguration(mapId);
		}
	}

	private void styleLoadingDialog() {
		// A previous startup dialog is closed first, so at most one exists.
		if (dialogLoading != null) {
			dialogLoading.dismiss();
			dialogLoading = null;
		}

		if (!isFinishing()) {
			dialogLoading = new Dialog(this);
			dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogLoading.setContentView(R.layout.start_screen_dialog);
			dialogLoading.setCanceledOnTouchOutside(false);
			dialogLoading.show();
		}
	}

	/**
	 * May be called from the loader's thread, so the work is moved to the UI thread. It reverses
	 * the steps in reloadTopLayers and marks the map buffer for refresh.
	 */
	@Override
	public void onTopVectorsLoaded() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissReloadingMap();
				ScreenOrientationHelper.unlockScreenOrientation(MLasMainActivity.this);
				if (mapView != null) {
					mapView.resume();

					mapView.getMapComponent().setMapBufferNeedsRefresh(true);
				}

				isReloading = false;
			}

		});
	}

	/**
	 * Runs on the UI thread via styleLoadFinishListener. It starts the component if needed, closes
	 * whichever loading dialog was shown, and releases the screen-on flag, the orientation lock
	 * and the isReloading guard.
	 */
	protected void onStyleLoadFinish(int currentMapCrs) {
		if (mapView != null) {
			MapComponent mapComponent = mapView.getMapComponent();
			if (mapComponent.isInitialized()) {
				if (!mapComponent.isStartedComponent()) {
					mapComponent.startComponent(this);
				}
			}
		}
		dismissReloadingMap();
		if (dialogLoading != null && dialogLoading.isShowing()) {
			dialogLoading.dismiss();
			dialogLoading = null;
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ScreenOrientationHelper.unlockScreenOrientation(this);

		isReloading = false;

		if (mapView != null) {
			// View updates are skipped while finishing, but mapLoader is still cleared.
			if (!isFinishing()) {
				setMapSchemaBusyUpdate(false);
				updateMapMenuLayersVisible();

				// Views are refreshed with the CRS the loader reported, and the buffer is marked
				// for redraw before the view resumes.
				mapView.getMapComponent().refreshViews(currentMapCrs);
				mapView.getMapComponent().setMapBufferNeedsRefresh(true);
				mapView.resume();
			}

			mapLoader = null;
		}
	}

	/**
	 * Uses bit 2 of progressBarVisibleMask for loading a map schema.
	 */
	private void setMapSchemaBusyUpdate(boolean update) {
		// schema progress flag
		setProgressBarVisibility(2, update);
	}

	/**
	 * Reads the stored color filter and magnifier values and maps them back to view enums with
	 * valueOf.
	 */
	private void updateMapViewWithAppProperties() {
		final AppProperties appProps = AppProperties.getInstance();

		MapViewColorFilter colorFilter = MapViewColorFilter.valueOf(appProps.getColorFilter());
		mapView.setColorFilter(colorFilter);

		MapViewMagnifier magnifier = mapView.getMagnifier();
		magnifier.setMagnification(MapViewMagnifier.Magnification.valueOf(appProps.getMagnifierMagnification()));
		magnifier.setVisibilityMode(MapViewMagnifier.VisibilityMode.valueOf(appProps.getMagnifierVisibilityMode()));
	}

	/**
	 * Sets or clears a bit and redraws only when the mask changed. Example: with mask 1, showing
	 * flag 2 gives 3 and the animation keeps running; hiding flag 2 returns 1, still visible;
	 * hiding flag 1 then gives 0 and stops it.
	 */
	@Override
	public void setProgressBarVisibility(int progressFlag, boolean visible) {
		int oldMask = progressBarVisibleMask;
		if (visible) {
			progressBarVisibleMask |= progressFlag;
		} else {
			progressBarVisibleMask &= ~progressFlag;
		}

		if (oldMask != progressBarVisibleMask)
			updateProgressBarVisibility();
	}
	
	private void updateProgressBarVisibility() {
		// Any non-zero mask means at least one source still needs the animation.
		boolean visible = progressBarVisibleMask != 0;

		if (visible) {
			// The menu may not be created yet, in which case there is no action view and nothing
			// is animated; the drawable must be an AnimationDrawable.
			if (animatedIcon != null && animatedIcon.getActionView() != null) {
				ImageView iv = (ImageView) animatedIcon.getActionView();
				AnimationDrawable animatedEarth = (AnimationDrawable) iv.getDrawable();
				if (!animatedEarth.isRunning()) {
					animatedEarth.start();
				}
			}
		} else {
			if (animatedIcon != null && animatedIcon.getActionView() != null) {
				ImageView iv = (ImageView) animatedIcon.getActionView();
				AnimationDrawable animatedEarth = (AnimationDrawable) iv.getDrawable();
				animatedEarth.stop();
			}
		}
	}

	@Override
	public void onServerUnreachable(String serverName, String mapLayerName) {
		// Formats the message with the layer name and posts the toast with runOnUiThread, so the
		// callback can come from any thread.
		final String msgTemplate = getString(R.string.server_unreachable);
		final String msg = String.format(msgTemplate, mapLayerName);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MLasMainActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onServerTimeout(final String serverName, final String mapLayerName) {
		// Same as onServerUnreachable, with the timeout message.
		final String msgTemplate = getString(R.string.server_timeout);
		final String msg = String.format(msgTemplate, mapLayerName);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MLasMainActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Writes magnifier changes from the view back to AppProperties: the Magnification factor or
	 * the VisibilityMode mode. Other property names are ignored.
	 */
	private class MagnifierPropertyChangeListener implements PropertyChangeListener {
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			AppProperties appProps = AppProperties.getInstance();

			if ("Magnification".equals(evt.getPropertyName())) {
				appProps.setMagnifierMagnification(((MapViewMagnifier.Magnification) evt.getNewValue()).factor);
			} else if ("VisibilityMode".equals(evt.getPropertyName())) {
				appProps.setMagnifierVisibilityMode(((MapViewMagnifier.VisibilityMode) evt.getNewValue()).mode);
			}
		}
	}

	/**
	 * A single instance is kept in a field, so onDestroy can remove the same listener that
	 * onCreate added.
	 */
	private final MagnifierPropertyChangeListener magnifierPropertyChangeListener = new MagnifierPropertyChangeListener();
	/**
	 * When the active network is connected or connecting, it clears the map component's memory
	 * cache and redraws the view, but only if the component is initialized.
	 */
	private BroadcastReceiver networkStateChangeReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm =
			        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
				MapComponent mapComponent = mapView.getMapComponent();
				if (mapComponent.isInitialized()) {
					mapComponent.clearMemoryCache(true);
					mapView.invalidateView();
				}
			}
		}
	};
}
