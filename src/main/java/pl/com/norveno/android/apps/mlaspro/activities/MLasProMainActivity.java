/*
 * Main map screen of the app, which adds license checks, notes backup, update checks and
 * forest-address search to the base map activity. On each start it checks registration through
 * AppLicenseRegistrationModule and may open the license activity or move the task to the back. It
 * then may start NotesAutoBackupService and AppUpdateService, depending on time stamps stored in
 * AppProperties. A SubareaInfoSearchResultHandler created in onCreate follows the activity
 * lifecycle and receives search results; onActivityResult also zooms the map to a forest address
 * looked up in AMLDatabase on a background task, and opens shp file pickers after layer
 * configuration. The projectInitialization flag set in loadMapConfiguration is read once in
 * onStyleLoadFinish to offer startup help, and UpdateResultReceiver turns the update service's
 * broadcast into a stored flag and a dialog.
 */
package pl.com.norveno.android.apps.mlaspro.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.apps.mlaspro.activities.commands.StartAppLicenseActivityCommand;
import pl.com.norveno.android.apps.mlaspro.notes.NotesAutoBackupService;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicensePeriodicCheck;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationSafeException;
import pl.com.norveno.android.libs.applicenseclient.modules.AppRegistrationStatus;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.dialogs.ApplicationUpdateAvailableDialog;
import pl.com.norveno.android.libs.mlas.dialogs.GetFromDropboxDialog;
import pl.com.norveno.android.libs.mlas.dialogs.StartupHelpDialog;
import pl.com.norveno.android.libs.mlas.fragments.MapLayerConfigUnderlaysFragment;
import pl.com.norveno.android.libs.mlas.updates.ApkVersion;
import pl.com.norveno.android.libs.mlas.updates.AppUpdateResult;
import pl.com.norveno.android.libs.mlas.updates.AppUpdateService;
import pl.com.norveno.android.libs.mlasextension.activities.MLasExtendedMainActivity;
import pl.com.norveno.android.libs.mlasextension.maptools.SubareaInfoSearchResultHandler;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MLasProMainActivity extends MLasExtendedMainActivity {

    /**
     * Key of the intent extra that holds the forest address; its value is matched against
     * FOREST_ADDRESS_COLUMN in WYDZ_POL_TABLE.
     */
    private static final String ADDRESS_FORREST = "address_forest";
    private static final String FOREST_ADDRESS_COLUMN = "adr_les";
    private static final String WYDZ_POL_TABLE = "wydz_pol";

    /**
     * Set by loadMapConfiguration and cleared in onStyleLoadFinish after the startup help check,
     * so help is considered once per project initialization.
     */
    private boolean projectInitialization = false;
    /**
     * Created in onCreate; onActivityResult, initializeMapComponents and onStyleLoadFinish call it
     * without a null check, so they rely on onCreate having run first.
     */
    private SubareaInfoSearchResultHandler subareaSearchResultHandler;
    /**
     * Non-null only after triggerUpdate has started an update check; onPause unregisters it from
     * LocalBroadcastManager.
     */
    private UpdateResultReceiver updateReceiver;

    /**
     * Constant false, so the license check in onStart always runs; true would skip the whole
     * block, including its exception handling.
     */
    private static final boolean DISABLE_REGISTRATION = false;

    /**
     * Request code for the forest info search; results with this request code go to
     * subareaSearchResultHandler.
     */
    public static final int FOREST_INFO_SEARCH_ACTIVITY_REQUEST = 101;
    private static final String SHP_FILE_EXT = "shp";
    /**
     * Compared with the result code, not the request code, in onActivityResult to trigger the zoom
     * to a forest address.
     */
    public static final int NOTE_SHOW_MAP_POSITION = 102;
    public static final int STORAGE_SHOW_MAP_POSITION = 103;

    public MLasProMainActivity() {
    }

    /**
     * Decides on every start whether licensing must be done again, then runs the notes backup and
     * update triggers in every case, even after a licensing failure.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!DISABLE_REGISTRATION) {
            AppLicenseRegistrationModule licRegMod = AppLicenseRegistrationModule.getInstance();
            try {
                // Only the first two branches set this; the third branch just runs a periodic
                // online check and leaves it false.
                boolean startAppLicensing = false;
                // czy w ogóle była rejestracja i odczytano poprawnie z konfigurcji pliku
                if (licRegMod.getRegistrationStatus() != AppRegistrationStatus.APP_WAS_REGISTERED) {
                    startAppLicensing = true;
                } else if (licRegMod.getAppLicenseExpirationDate() != null
                        // czy stan progrmau uległ zmianie
                        && licRegMod.refreshAppRegistrationStatus() != AppRegistrationStatus.APP_WAS_REGISTERED) {
                    // Reached when an expiration date is stored and the refreshed status is no
                    // longer registered; with a null date, && short-circuits and the refresh is
                    // not called.
                    startAppLicensing = true;
                } else if (licRegMod.shouldCheckOnline()) {
                    // czy nie uplynal czas do sprawdzenia online
                    AppLicensePeriodicCheck.checkIt();
                }

                if (startAppLicensing) {
                    new StartAppLicenseActivityCommand(this).executeCommand();
                }
            } catch (AppLicenseRegistrationSafeException ex) {
                // The task is only moved to the back, not finished, so the backup and update
                // triggers below still run.
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
                // zamykamy aplikacje bo nic sensownego nie mozemy zrobić
                moveTaskToBack(true);
            }
        }
        triggerNotesBackup();
        triggerUpdate();
    }

    /**
     * Branches are tried in this order and are exclusive: forest search request, settings request
     * 1 (used by showSettings), a result code of 102 or 103, then vector layer addition. For
     * example, request 101 with result 102 goes to the search handler, not to the map zoom. The
     * base implementation is called at the end for every result.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == FOREST_INFO_SEARCH_ACTIVITY_REQUEST) {
            subareaSearchResultHandler.handleActivityResult(resultCode, data);
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Clears the previous search selection only when settings report imported data;
                // any other settings result is ignored here.
                if (data.getBooleanExtra(SettingsActivity.BundleResultsTypes.DATA_IMPORTED.toString(),
                        false)) {
                    subareaSearchResultHandler.clearLastSearchSelection();
                }
            }
        } else if (resultCode == NOTE_SHOW_MAP_POSITION || resultCode == STORAGE_SHOW_MAP_POSITION) {
            // Looks up the first WYDZ_POL_TABLE row whose address column matches and zooms the map
            // to its extent, showing a progress dialog tagged ProgressInfoDialogFragment.TAG while
            // the query runs.
            AsyncTask<String, Void, MapExtent> extentQueryTask = new AsyncTask<String, Void, MapExtent>() {
                @Override
                protected void onPostExecute(MapExtent mapExtent) {
                    // When the activity is finishing, nothing is done, so neither the dialog nor
                    // the map is touched.
                    if (!isFinishing()) {
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction transaction = getFragmentManager()
                                .beginTransaction();
                        Fragment fragment = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG);
                        if (fragment != null) {
                            transaction.remove(fragment);
                        }
                        // commitAllowingStateLoss lets the removal go through even after the
                        // activity state was saved, where commit would throw.
                        transaction.commitAllowingStateLoss();
                        // doInBackground returns null when no row matches, which shows the
                        // not-found message here.
                        if (isCancelled() || mapExtent == null) {
                            Toast.makeText(MLasProMainActivity.this,
                                    R.string.message_search_subarea_item_not_found,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            mapView.getMapComponent().setMapExtent(
                                    mapExtent, -1d);
                            super.onPostExecute(mapExtent);
                        }
                    }
                }

                @Override
                protected void onPreExecute() {
                    ProgressInfoDialogFragment dialog = new ProgressInfoDialogFragment();
                    dialog.setProgressInfo(getString(R.string.loading));
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction transaction = getFragmentManager()
                            .beginTransaction();
                    // Any earlier progress dialog with the same tag is removed in the same
                    // transaction, so only one is on screen.
                    Fragment fragment = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG);
                    if (fragment != null) {
                        transaction.remove(fragment);
                    }
                    transaction.add(dialog, ProgressInfoDialogFragment.TAG);
                    transaction.commitAllowingStateLoss();
                    super.onPreExecute();
                }

                @Override
                protected MapExtent doInBackground(String... params) {
                    // Runs off the UI thread, so the database queries do not block the map.
                    final AMLDatabase amlDb = AMLDatabase.getInstance();
                    // double quotes inside the value are doubled so it stays a single quoted literal
                    final String address = params[0] == null ? null : params[0].replace("\"", "\"\"");
                    // Locale.ENGLISH keeps the format independent of the device locale; for the
                    // input A"1 the filter becomes adr_les = "A""1".
                    final String filterExpr = String.format(Locale.ENGLISH,
                            "%s = \"%s\"", FOREST_ADDRESS_COLUMN,
                            address);
                    List<Long> geometryIds = amlDb.getLongColumnValues(
                            WYDZ_POL_TABLE,
                            "PK_UID",
                            filterExpr);
                    MapExtent geometryExtentWithMinExtent = null;
                    // When several rows share the address, only the first PK_UID is used; an empty
                    // list leaves the extent null.
                    if (!geometryIds.isEmpty()) {
                        // The extent is converted from the layer's own CRS to the map CRS
                        // currently selected in AppProperties.
                        geometryExtentWithMinExtent = amlDb
                                .getGeometryExtentWithMinExtent(WYDZ_POL_TABLE,
                                        geometryIds.get(0),
                                        amlDb.getLayerCrs(WYDZ_POL_TABLE),
                                        AppProperties.getInstance()
                                                .getSelectedMapCrs());
                    }
                    return geometryExtentWithMinExtent;
                }
            };
            // The address read from the extras under ADDRESS_FORREST becomes params[0] in
            // doInBackground.
            extentQueryTask.execute(data.getExtras().getString(
                    ADDRESS_FORREST));
        } else if (requestCode == MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST) {
            if (resultCode == RESULT_OK) {
                // ADD_VECTOR_LAYER_REQUEST with RESULT_OK reloads the map configuration; results
                // CHANGE_DPORBOX_FILE and CHANGE_FILE open file pickers limited to shp.
                loadMapConfiguration();
            } else if (resultCode == MapLayerConfigActivity.CHANGE_DPORBOX_FILE) {
                // GetFromDropboxDialog reads its filter from the fileExtensions argument, here
                // limited to shp.
                Bundle bundle = new Bundle(1);
                String[] fileExtensions = {SHP_FILE_EXT};
                bundle.putStringArray("fileExtensions", fileExtensions);
                GetFromDropboxDialog filePickerDialog = new GetFromDropboxDialog();

                filePickerDialog.setArguments(bundle);

                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                // The dialog is added only when this lookup returns null.
                if (fm.getFragment(bundle, GetFromDropboxDialog.class.getSimpleName()) == null) {
                    ft.add(filePickerDialog, GetFromDropboxDialog.class.getSimpleName());
                    ft.commitAllowingStateLoss();
                }
            } else if (resultCode == MapLayerConfigActivity.CHANGE_FILE) {
                Bundle bundle = new Bundle(1);
                String[] fileExtensions = {SHP_FILE_EXT};
                NewFilePickerDialog filePicker = new NewFilePickerDialog();
                // NewFilePickerDialog takes its filter under filterExtensions, a different key
                // from the one GetFromDropboxDialog gets.
                bundle.putStringArray("filterExtensions", fileExtensions);
                filePicker.setArguments(bundle);

                getFragmentManager().beginTransaction().add(filePicker, "filePickerDialogFragment").
                        commit();
            }
        }
        // Runs after every branch, so the base activity also receives the results handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only unregisters when triggerUpdate created the receiver; it is registered again only
        // when a new update check starts.
        if (updateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        }
    }

    @Override
    protected int getMainLayoutResourceId() {
        // Supplies the layout geo_main_mlas_pro to the base class.
        return R.layout.geo_main_mlas_pro;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The handler needs the map view, so it is created after super.onCreate; it then restores
        // its own state from savedInstanceState.
        super.onCreate(savedInstanceState);
        subareaSearchResultHandler = new SubareaInfoSearchResultHandler(getMapView());
        subareaSearchResultHandler.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because the handler is set only after super.onCreate returns.
        if (subareaSearchResultHandler != null) {
            subareaSearchResultHandler.onDestroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (subareaSearchResultHandler != null) {
            subareaSearchResultHandler.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void loadMapConfiguration(boolean projectInitialization, int requestedMapId) {
        // Stored before calling super, so the flag is already in place when onStyleLoadFinish
        // reads it.
        this.projectInitialization = projectInitialization;
        super.loadMapConfiguration(projectInitialization, requestedMapId);
    }

    @Override
    protected void showSettings(String projectUri, boolean isUpdate) {
        // Opens the pro settings screen with request code 1, which onActivityResult matches;
        // FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing instance in the task. The
        // project extras are added only for a non-empty URI.
        Intent intent = new Intent(this, MLasProSettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!StringUtils.isNullOrEmpty(projectUri)) {
            intent.putExtra("DownloadedProjectUri", projectUri);
            intent.putExtra("DownloadedProjectIsUpdate", isUpdate);
        }
        startActivityForResult(intent, 1);
    }

    @Override
    public void initializeMapComponents() {
        // The base components are set up first, then the search handler prepares its selection
        // data on them.
        super.initializeMapComponents();
        subareaSearchResultHandler.prepareSelectionData();
    }

    @Override
    protected void onStyleLoadFinish(final int currentMapCrs) {
        // showing info dialog after empty database load
        if (projectInitialization) {
            showStartupHelpData();
            projectInitialization = false;
        }
        subareaSearchResultHandler.updateForestSearchButtonSelection();
        super.onStyleLoadFinish(currentMapCrs);
    }

    private void showStartupHelpData() {
        // The help dialog is shown only when the database is empty, the user has not opted out and
        // no dialog with its tag exists yet.
        boolean doNotShowStartupHelp = AppProperties.getInstance()
                .getstartupNoDataDoNotShowHelpDialog();
        if (AMLDatabase.getInstance().isDbEmpty()
                && !doNotShowStartupHelp) {
            FragmentManager fm = getFragmentManager();
            Fragment fragment = fm.findFragmentByTag(
                    StartupHelpDialog.class.getSimpleName());

            if (fragment == null) {
                try {
                    FragmentTransaction ft = fm.beginTransaction();
                    StartupHelpDialog startupHelpDialog = new StartupHelpDialog();
                    ft.add(startupHelpDialog, StartupHelpDialog.class.getSimpleName());
                    ft.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Activity already destroyed");
                }
            }
        }
    }

    public SubareaInfoSearchResultHandler getSubareaSearchResultHandler() {
        return subareaSearchResultHandler;
    }

    private void triggerNotesBackup() {
        // Starts the backup when at least notes_auto_backup_time, a string resource parsed as a
        // long, has passed since the stored time stamp. For example, with 86400000 and a last
        // backup 90000000 ms ago, the service starts. The stored time stamp is not updated in this
        // method.
        if (System.currentTimeMillis() - AppProperties.getInstance().getLastTimeStampOfAutoNotesBackup()
                >= Long.valueOf(getString(R.string.notes_auto_backup_time))) {
            Intent intent = new Intent(this, NotesAutoBackupService.class);
            // The notes database is notatki.sqlite inside the current project's folder under the
            // projects path.
            File notesPath = new File(AppProperties.getInstance().getProjectsPath(), AppProperties.getInstance().getCurrentProjectName());
            intent.putExtra("notesFilePath", new File(notesPath, "notatki.sqlite").getAbsolutePath());
            startService(intent);

        }

    }

    /**
     * Returns at once in offline mode; otherwise it checks only when the configured interval has
     * passed, auto check is enabled and a network is available.
     */
    private void triggerUpdate() {

        //if offline return
        if (AppProperties.getInstance().getOfflineMode())
            return;
        //check if time have exceed
        if (System.currentTimeMillis() - AppProperties.getInstance().getLastTimeStampOfUpdateCheck()
                >= AppProperties.getInstance().getTimeOfUpdateCheck()) {
            if (AppProperties.getInstance().getAutoUpdateCheck() && isOnline()) {
                // Stored before the service starts, so a check is not repeated until the next
                // interval, even if it later fails.
                AppProperties.getInstance().setLastTimeStampOfUpdateCheck(System.currentTimeMillis());

                Intent mServiceIntent = new Intent(this, AppUpdateService.class);
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // The installed versionCode and string resources describe the current version
                    // that AppUpdateService receives.
                    ApkVersion currentVersion = new ApkVersion(packageInfo.versionCode,
                            getString(R.string.applicenseclient_app_version),
                            getString(R.string.applicenseclient_app_code),
                            getString(R.string.url_to_update_file));
                    mServiceIntent.putExtra(ApkVersion.TAG, currentVersion);
                    updateReceiver = new UpdateResultReceiver();
                    IntentFilter mStatusIntentFilter = new IntentFilter("broadcastUpdateKey");
                    // The receiver listens for the broadcastUpdateKey action sent through
                    // LocalBroadcastManager.
                    LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, mStatusIntentFilter);
                    startService(mServiceIntent);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Returns false when there is no active network, and true when one is connected or connecting.
     */
    private boolean isOnline() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * UPDATE_AVAILABLE stores the flag and shows ApplicationUpdateAvailableDialog with the new
     * ApkVersion, replacing any dialog with the same tag; UPDATE_NOT_AVAILABLE clears the flag;
     * any other result changes nothing.
     */
    private class UpdateResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getSerializableExtra("resultStateKey").equals(AppUpdateResult.UPDATE_AVAILABLE)) {
                    //update is available
                    AppProperties.getInstance().setNewVersionAvailable(true);
                    ApkVersion newVersion = intent.getParcelableExtra(ApkVersion.TAG);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(ApkVersion.TAG, newVersion);
                    ApplicationUpdateAvailableDialog dialog = new ApplicationUpdateAvailableDialog();
                    dialog.setArguments(bundle);
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction trans = fm.beginTransaction();
                    Fragment dlgFragment = fm.findFragmentByTag(ApplicationUpdateAvailableDialog.TAG);
                    if (dlgFragment != null) {
                        trans.remove(dlgFragment);
                    }
                    trans.add(dialog, ApplicationUpdateAvailableDialog.TAG);
                    trans.commitAllowingStateLoss();
                } else if (intent.getSerializableExtra("resultStateKey").equals(AppUpdateResult.UPDATE_NOT_AVAILABLE)) {
                    AppProperties.getInstance().setNewVersionAvailable(false);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base menu is built first so the bug report item exists before it is hidden.
        boolean result = super.onCreateOptionsMenu(menu);

        menu.findItem(R.id.map_menu_bug_report).setVisible(false);

        return result;
    }
}
