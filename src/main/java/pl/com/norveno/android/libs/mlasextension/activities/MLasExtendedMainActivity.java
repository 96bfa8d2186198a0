/*
 * Extends the main map activity with a survey drawer on the END edge. The drawer is locked closed
 * against swiping and is opened only through the menu item or toggleDrawer, which first creates
 * the MeasurementListFragment if it is missing and reloads its layers. File picks, Dropbox
 * downloads, and export and clear choices from the survey dialogs are forwarded to that fragment,
 * and dropped when it does not exist. On each resume and on a sync-status broadcast the map view's
 * sync button is shown, and the map picker it opens enables the add-map button.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.util.List;

import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlas.dialogs.AsyncDropboxDownloadFileResult;
import pl.com.norveno.android.libs.mlas.dialogs.MapPickerFragment;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.utils.MLasDrawerToggle;
import pl.com.norveno.android.libs.mlasextension.dialogs.ExtMapPickerFragment;
import pl.com.norveno.android.libs.mlasextension.dialogs.MeasurementExportDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.RemoveMeasurementsDialog;
import pl.com.norveno.android.libs.mlasextension.fragments.MeasurementListFragment;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtended;
import pl.com.norveno.android.libs.mlasextension.mapview.MeasurementAwareActivity;
import pl.com.norveno.android.libs.mlasextension.sync.ProjectSyncRequiredChecker;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Main map activity with surveys: a drawer on the END side holding the survey layer list
 * (MeasurementListFragment), and the host callbacks its file pickers, export and remove dialogs use.
 */
public abstract class MLasExtendedMainActivity extends MLasMainActivity implements MeasurementAwareActivity,
		NewFilePickerDialog.NewOnFilePickedListener, MeasurementExportDialog.ExportMeasurementDialogFeedback,
		RemoveMeasurementsDialog.ClearMeasurementDialogFeedback, AsyncDropboxDownloadFileResult {

	/**
	 * Tag under which the survey list fragment is added and looked up; both must use the same
	 * value.
	 */
	protected static final String MEASUREMENT_LIST_FRAGMENT_TAG = "measurementListFragment";

	/**
	 * Stays null when the layout has no drawer; the drawer methods then do nothing, and back goes
	 * to the parent.
	 */
	private DrawerLayout drawerLayout = null;
	private MLasDrawerToggle drawerToggle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without writable storage the parent shows its error and sets no content.
		if (mapView == null) {
			return;
		}
		drawerLayout = (DrawerLayout) findViewById(R.id.geo_main_drawerLayout);
		if (drawerLayout != null) {
			drawerToggle = new MLasDrawerToggle(this, drawerLayout);
			drawerLayout.setDrawerListener(drawerToggle);
			// Locked closed so the user cannot swipe it open; DrawerLayout still opens it from
			// code, as toggleDrawer does.
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
		}
	}

	/**
	 * On each resume the sync button shows when the project is flagged for sync, and the sync server
	 * is asked whether it is; its answer comes back as STATUS_PROJECT_NEEDS_SYNC.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mapView instanceof MapViewExtended) {
			String project = AppProperties.getInstance().getCurrentProjectName();
			// The stored flag shows the button at once, before the server check below answers.
			if (MapProjectManager.projectNeedsSync(this, project)) {
				((MapViewExtended) mapView).showProjectNeedsSyncButton();
			}
			ProjectSyncRequiredChecker.checkIfProjectNeedsSync(getApplicationContext(), project);
		}
	}

	@Override
	protected MapEventReceiver getMapEventReceiver() {
		return new MapEventReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the sync-status action is handled here; every other action goes to the
				// parent receiver.
				if (ProjectSyncRequiredChecker.STATUS_PROJECT_NEEDS_SYNC.equals(intent.getAction())) {
					((MapViewExtended) mapView).showProjectNeedsSyncButton();
				} else {
					super.onReceive(context, intent);
				}
			}

			@Override
			protected List<IntentFilter> getIntentFilters() {
				List<IntentFilter> filters = super.getIntentFilters();
				// Added to the parent's filters so the receiver also gets the sync-status
				// broadcast.
				filters.add(new IntentFilter(ProjectSyncRequiredChecker.STATUS_PROJECT_NEEDS_SYNC));
				return filters;
			}
		};
	}

	/**
	 * The survey layer list is created the first time the drawer opens.
	 */
	private void ensureMeasurementListFragment() {
		FragmentManager fm = getFragmentManager();
		if (fm.findFragmentByTag(MEASUREMENT_LIST_FRAGMENT_TAG) == null) {
			fm.beginTransaction()
					.add(R.id.geo_main_measurementDrawer, new MeasurementListFragment(), MEASUREMENT_LIST_FRAGMENT_TAG)
					.commit();
			// Run now so that toggleDrawer can find the fragment by its tag right after.
			fm.executePendingTransactions();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// The menu entry exists only when the layout has a drawer to open.
		if (drawerLayout != null) {
			menu.add(Menu.NONE, R.id.map_menu_measurements, Menu.NONE, R.string.open_measurement_drawer);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.map_menu_measurements) {
			toggleDrawer();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null) {
			// Called after state is restored so the toggle matches whether the drawer is open.
			drawerToggle.syncState();
		}
	}

	protected MeasurementListFragment getMeasurementListFragment() {
		Fragment fragment = getFragmentManager().findFragmentByTag(MEASUREMENT_LIST_FRAGMENT_TAG);
		// Null when the fragment was never added or the tag holds another type.
		return fragment instanceof MeasurementListFragment ? (MeasurementListFragment) fragment : null;
	}

	private View getDrawerView() {
		return drawerLayout == null ? null : drawerLayout.findViewById(R.id.geo_main_measurementDrawer);
	}

	/**
	 * Opens the survey layer drawer when it is closed and closes it when it is open.
	 */
	public void toggleDrawer() {
		View drawer = getDrawerView();
		if (drawer == null) {
			return;
		}
		if (drawerLayout.isDrawerOpen(drawer)) {
			drawerLayout.closeDrawer(drawer);
		} else {
			ensureMeasurementListFragment();
			MeasurementListFragment fragment = getMeasurementListFragment();
			// Layers are reloaded on each opening so the list reflects changes made while it was
			// closed.
			if (fragment != null && fragment.isAdded()) {
				fragment.loadLayers();
			}
			drawerLayout.openDrawer(drawer);
		}
	}

	public void hideDrawer() {
		View drawer = getDrawerView();
		if (drawer != null && drawerLayout.isDrawerOpen(drawer)) {
			drawerLayout.closeDrawer(drawer);
		}
	}

	@Override
	public void onBackPressed() {
		View drawer = getDrawerView();
		// Back first closes an open drawer; only a closed or missing drawer lets the parent handle
		// it.
		if (drawer != null && drawerLayout.isDrawerOpen(drawer)) {
			drawerLayout.closeDrawer(drawer);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The picker of this app offers "add map", which it refuses while the survey tool runs.
	 */
	@Override
	protected void showMapPickerDialog() {
		MapPickerFragment mapPickerDialog = new ExtMapPickerFragment();
		Bundle args = new Bundle(2);
		args.putInt(MapPickerFragment.SELECTED_MAP_ID_KEY, AppProperties.getInstance().getSelectedMapId());
		args.putBoolean(MapPickerFragment.SHOW_ADD_MAP_BTN_KEY, true);
		mapPickerDialog.setArguments(args);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();
		Fragment dlgFragment = fm.findFragmentByTag(MapPickerFragment.TAG);
		// An earlier picker under the same tag is removed in the same transaction, so only one is
		// attached.
		if (dlgFragment != null) {
			trans.remove(dlgFragment);
		}
		trans.add(mapPickerDialog, MapPickerFragment.TAG);
		// Allowing state loss avoids an exception when this is called after the activity saved its
		// state.
		trans.commitAllowingStateLoss();
	}

	@Override
	public boolean isMeasurementToolExecuting() {
		return mapView instanceof MapViewExtended && ((MapViewExtended) mapView).isMeasurementToolExecuting();
	}

	/**
	 * A file picked in the survey drawer (new survey layer from a shapefile, or a package to sync).
	 */
	@Override
	public void onFilePicked(File file) {
		MeasurementListFragment fragment = getMeasurementListFragment();
		if (fragment != null) {
			// false marks a local pick; processFinish passes true for a downloaded file.
			fragment.onFilePicked(file, false);
		}
	}

	/**
	 * A file downloaded from Dropbox for the survey drawer.
	 */
	@Override
	public void processFinish(String downloadedFilePath) {
		MeasurementListFragment fragment = getMeasurementListFragment();
		// A null path means there is no file to hand over, so it is ignored.
		if (fragment != null && downloadedFilePath != null) {
			fragment.onFilePicked(new File(downloadedFilePath), true);
		}
	}

	@Override
	public void onExportLayersPicked(String[] layers, boolean addMultimedia) {
		MeasurementListFragment fragment = getMeasurementListFragment();
		if (fragment != null) {
			// Export and clear choices are lost when the survey list fragment has not been
			// created.
			fragment.exportMeasurement(layers, addMultimedia);
		}
	}

	@Override
	public void onLayersToClearPicked(List<String> layerNames) {
		MeasurementListFragment fragment = getMeasurementListFragment();
		if (fragment != null) {
			fragment.clearMeasurement(layerNames);
		}
	}
}
