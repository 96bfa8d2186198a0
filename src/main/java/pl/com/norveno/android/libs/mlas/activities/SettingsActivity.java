/*
 * Shows the app's settings as a list of rows and collects every change the user makes into one
 * result Intent for the calling activity. onCreate fills fields from system and app properties,
 * then loadSettings builds the rows in SettingsAdapter through the prepare* hooks.
 * SettingsClickListener then sends each click, by item id, to a dialog, a command or another
 * activity. Chosen values are stored as extras in resultIntent, keyed by BundleResultsTypes names,
 * and returned with setResult when back is pressed or a database transfer finishes. Receivers and
 * the import-service binding are paired across lifecycle calls: onStart/onStop for project
 * broadcasts and onResume/onPause for download completion and the service.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.gps.GPSSettingsDialogFragment;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheDbExtensions;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheSizeItem;
import pl.com.norveno.android.libs.mapdata.db.cache.CalcCacheSizeTask;
import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.activities.commands.StartUpdateActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.commands.StartUpdateActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.ClearCacheDialog;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.EncodingPickerDialog;
import pl.com.norveno.android.libs.mlas.dialogs.MeasurementEncodingDialog;
import pl.com.norveno.android.libs.mlas.dialogs.MeasurementToolSettingsDialog;
import pl.com.norveno.android.libs.mlas.dialogs.UserManualDownloadDialog;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowLoginCredentialsDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowLoginCredentialsDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartNotesSettingsCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartNotesSettingsCommandFactory;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewColorFilter;
import pl.com.norveno.android.mapview.views.MapViewMagnifierSettingsDialog;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsLoginCredentialsItemFactory;
import pl.com.norveno.android.settings.SettingsMeasurementItemFactory;
import pl.com.norveno.android.settings.SettingsNotesItemFactory;
import pl.com.norveno.android.settings.SettingsUpdateItemFactory;
import pl.com.norveno.android.view.OnBackPressedMode;
import pl.com.norveno.android.view.ScreenOrientationSetter;

/**
 * Besides being the screen, the activity receives callbacks from ClearCacheDialog, the file
 * picker, the cache-size task and the encoding picker. Several of them pass the call on to
 * whichever fragment is showing under a known tag.
 */
public class SettingsActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements ClearCacheDialog.ClearCacheResponse,
        NewFilePickerDialog.NewOnFilePickedListener, CalcCacheSizeTask.CacheSizeCalculation, EncodingPickerDialog.OnEncodingPickedHandler {
    static final boolean DEBUG = false;

    final static String TAG = SettingsActivity.class.getSimpleName();

    public static final String REQUESTED_ORIENTATION_KEY = "RequestedOrientation";
    public static final String REQUESTED_ROTATION_KEY = "RequestedRotation";
    public static final String LANGUAGE_KEY = "language_key";
    public static final String LANGUAGE_PREFERENCES_KEY = "language_preferences_key";
    public static final String SETTINGS_DIALOG_FRAGMENT = "dialogFragment";
    public static final int SETTINGS_SET_LANGUAGE = 100;

    /**
     * Saved in onSaveInstanceState so the download-complete receiver can still look up the manual
     * download after the activity is recreated.
     */
    private final static String DOWNLOAD_ENQUEUE_ID_KEY = "downloadEnqueueId";
    /**
     * Bundle key under which resultIntent survives recreation, so changes collected before a
     * rotation are still returned.
     */
    private final static String RESULT_INTENT_KEY = "RESULT_INTENT_KEY";
    /**
     * MIME type set on the ACTION_VIEW intent so that a PDF viewer is chosen to open the local
     * manual.
     */
    private final static String PDF_APPLICATION_TYPE = "application/pdf";
    /**
     * Density-independent gap between a language flag and its label; LanguageArrayAdapter.getView
     * converts it to pixels.
     */
    private final static float COMPOUND_DRAWABLE_PADDING_DIP = 6;

    /**
     * Saves the collected result extras and, when a manual download was started, its id. The id is
     * a nullable Long and Bundle.putLong needs a primitive, so it is written only when non-null;
     * onCreate checks containsKey before reading it back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(RESULT_INTENT_KEY, resultIntent);
        if (downloadEnqueueId != null) {
            outState.putLong(DOWNLOAD_ENQUEUE_ID_KEY, downloadEnqueueId);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Created again on every onStart and unregistered in onStop, so at most one registration is
     * live while the activity is visible.
     */
    private DownloadedProjectReceiver projectReceiver;

    /**
     * Listens for SilpDownloadService.BROADCAST_MSG; each broadcast leads to newProjectDialog.
     */
    private void registerNewProjectReceiver() {
        projectReceiver = new DownloadedProjectReceiver();
        IntentFilter filter = new IntentFilter(SilpDownloadService.BROADCAST_MSG);
        registerReceiver(projectReceiver, filter);
    }

    /**
     * Registered here and released in onStop; this pair must stay matched, or unregisterReceiver
     * in onStop fails for a receiver that was never registered.
     */
    @Override
    protected void onStart() {
        registerNewProjectReceiver();
        super.onStart();
    }

    /**
     * Static map keyed by language code, rebuilt in every onCreate with getString labels so the
     * names follow the current locale. Insertion order (en, pl, de, ru) is kept because it is a
     * LinkedHashMap.
     */
    private static LinkedHashMap<String, Language> languageLists;

    /**
     * Returns the language entries in insertion order, ready to feed a LanguageArrayAdapter in
     * subclasses.
     */
    protected Collection<Language> getLanguageListValues() {
        return languageLists.values();
    }

    protected LinkedHashMap<String, Language> getLanguageList() {
        return languageLists;
    }

    /**
     * The order of steps matters: mapComponent, backPressedMode, screenOrientation, colorFilter
     * and userManualFile must all be set before loadSettings, because the row descriptions are
     * computed from them while the rows are added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_settings);

        // preparation of languages map
        languageLists = new LinkedHashMap<String, Language>() {
            // The anonymous subclass of a serializable map declares its own serialVersionUID; its
            // instance initializer fills the entries.
            private static final long serialVersionUID = 8371410238471720197L;

            {
                put("en", new Language(getString(R.string.language_english), R.drawable.language_uk));
                put("pl", new Language(getString(R.string.language_polish), R.drawable.language_pl));
                put("de", new Language(getString(R.string.language_deutch), R.drawable.language_de));
                put("ru", new Language(getString(R.string.language_russian), R.drawable.language_ru));
            }
        };

        // Shared map component; prepareMapOptions reads its offline flag and
        // showLocalizationDialog reads its GPS component.
        mapComponent = MapComponent.getInstance();
        setContentView(R.layout.settings_activity);
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Restores the id of a manual download enqueued before recreation, so a later completion
        // broadcast still matches it.
        if (savedInstanceState != null && savedInstanceState.containsKey(DOWNLOAD_ENQUEUE_ID_KEY)) {
            downloadEnqueueId = savedInstanceState.getLong(DOWNLOAD_ENQUEUE_ID_KEY);
        }

        // The manual is kept next to the projects directory, in its parent. For example, a
        // projects path of /storage/app/projects with a manual path of manual/guide.pdf gives
        // /storage/app/manual/guide.pdf.
        File extRootDir = new File(AppProperties.getInstance().getProjectsPath()).getParentFile();
        String manualLocalPath = getString(R.string.app_manual_local_file_path);
        userManualFile = new File(extRootDir, manualLocalPath);

        backPressedMode = OnBackPressedMode.valueOf(AppProperties.getInstance().getBackButtonMode());
        // Reads the system accelerometer-rotation setting to show the current orientation mode;
        // when the setting is missing, the row shows ENABLED.
        try {
            int settingValue = android.provider.Settings.System.getInt(getContentResolver()
                    , android.provider.Settings.System.ACCELEROMETER_ROTATION);
            screenOrientation = ScreenOrientationSetter.Orientation.valueOf(settingValue);
        } catch (Settings.SettingNotFoundException e) {
            screenOrientation = ScreenOrientationSetter.Orientation.ENABLED;
        }

        colorFilter = MapViewColorFilter.valueOf(AppProperties.getInstance().getColorFilter());

        // The result is restored from saved state when possible; otherwise a new Intent is made,
        // so every later putExtra has a non-null target.
        if (savedInstanceState != null)
            resultIntent = (Intent) savedInstanceState
                    .get(RESULT_INTENT_KEY);
        if (resultIntent == null)
            resultIntent = new Intent();

        // The adapter must exist before loadSettings, because every prepare* method adds to
        // sAdapter.
        sAdapter = new SettingsAdapter();
        loadSettings();
        settingsList = (ListView) findViewById(R.id.settings_list);
        // Uses getSettingsClickListener so subclasses that override it can supply their own
        // dispatch.
        settingsList.setOnItemClickListener(getSettingsClickListener());
        settingsList.setAdapter(sAdapter);

        // show view list to load new SILP project
        String projectUri = getIntent().getStringExtra("DownloadedProjectUri");
        boolean isUpdate = getIntent().getBooleanExtra("DownloadedProjectIsUpdate", false);

        if (!StringUtils.isNullOrEmpty(projectUri)) {
            showDataDialog(projectUri, isUpdate);
        }

    }

    protected MapComponent mapComponent;
    /**
     * Created lazily by getSettingsClickListener and reused afterwards.
     */
    protected AdapterView.OnItemClickListener settingsClickListener;
    private ListView settingsList;
    private File userManualFile;

    protected SettingsAdapter sAdapter;
    private Intent resultIntent;
    /**
     * Replaced with a new connection on each onResume and unbound in onPause.
     */
    private ServiceConnection mConnection;
    /**
     * Null until the service connects, and again after it disconnects; isSilpServiceBusy treats
     * null as not busy.
     */
    private SilpDownloadService sDownloadService;
    /**
     * Started by the first prepareClearCacheDescription call and cancelled in onDestroy; its
     * callbacks fill cacheItems.
     */
    private CalcCacheSizeTask cacheCalcTask = null;

    /**
     * Null means this activity has not enqueued a manual download, so the completion receiver
     * ignores broadcasts.
     */
    private Long downloadEnqueueId = null;
    private DownloadManager downloadManager = null;
    private OnBackPressedMode backPressedMode;
    private ScreenOrientationSetter.Orientation screenOrientation;
    private MapViewColorFilter colorFilter;
    /**
     * Null until the first cache-size calculation starts. After that it maps each cache extension
     * to its size in bytes, and it is complete only when it has one entry per CacheDbExtensions
     * value.
     */
    private HashMap<CacheDbExtensions, Long> cacheItems = null;

    public MapComponent getMapComponent() {
        return mapComponent;
    }

    /**
     * Each constant's toString() is used as an extra key in resultIntent.
     * ItemOnCheckedChangeListener compares OFFLINE_MODE.ordinal(), which is 0, with a row id.
     */
    public enum BundleResultsTypes {
        OFFLINE_MODE, LOCALIZATION_SOURCE, DATA_IMPORTED, BACKBUTTON_MODE, SCREEN_ORIENTATION, MAGNIFIER_SETTINGS, COLOR_FILTER, CLEAR_CACHE, MEASUREMENT_SETTINGS, CLEAR_MEASUREMENTS,
        TRANSFER_PROJECTS, TRANSFER_MOVE_DB, RELOAD_MAP_CONFIG
    }

    /**
     * Removes the manual download progress fragment and cancels the cache-size task with
     * interruption, then drops the task reference.
     */
    @Override
    protected void onDestroy() {
        dismissProgressDialog();

        if (cacheCalcTask != null) {
            cacheCalcTask.cancel(true);
            cacheCalcTask = null;
        }

        super.onDestroy();
    }

    /**
     * Clears the download notification, then asks whether to open the downloaded project; Yes
     * opens the data dialog with the project uri. After the dialog is shown, the stored
     * last-imported project is reset to an empty string and false.
     */
    private void newProjectDialog(final String projectUri, final boolean isUpdate) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(SilpDownloadService.NOTIFICATION);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.silp_config_dialog_title)
                .setMessage(R.string.silp_import_finished_message)
                .setIcon(R.drawable.ic_action_about)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!StringUtils.isNullOrEmpty(projectUri))
                                    showDataDialog(projectUri, isUpdate);
                            }
                        }
                ).setNegativeButton(R.string.no, null);

        builder.create();
        builder.show();
        AppProperties.getInstance().setSilpLastImportedProject("");
        AppProperties.getInstance().setSilpLastImportedProjectIsUpdate(false);
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart.
        unregisterReceiver(projectReceiver);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Pairs with onResume, which registers the download receiver and binds the import service
        // each time.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        unbindService(mConnection);
        super.onPause();
    }

    private final UserManualDownloadBroadcastReceiver downloadReceiver = new UserManualDownloadBroadcastReceiver();

    @Override
    protected void onResume() {
        // Re-registered on every resume. notifyDataSetChanged redraws rows whose descriptions may
        // have changed while another screen was in front.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        bindToImportService();
        sAdapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For TRANSFER_DB_REQUEST_CODE the transfer destination path and move flag are copied
        // into the result, and the activity finishes straight away to return them.
        if (requestCode == DataDialog.TRANSFER_DB_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                resultIntent.putExtra(BundleResultsTypes.TRANSFER_PROJECTS.toString(), data.getStringExtra("transferDbDstPathKey"));
                resultIntent.putExtra(BundleResultsTypes.TRANSFER_MOVE_DB.toString(), data.getBooleanExtra("TRANSFER_MOVE_DB", false));
                finishWithOrmKill();
            }
        } else if (requestCode == DataDialog.IMPORT_DATA_TASK_CODE) {
            // After a successful import, DATA_IMPORTED is added to the result and the cache row
            // description is recomputed, because imported data may change the cache sizes.
            if (resultCode == RESULT_OK) {
                resultIntent.putExtra(BundleResultsTypes.DATA_IMPORTED.toString(), true);
                sAdapter.findItemById(SettingsAdapterItemId.CLEAR_CACHE).setDescription(prepareClearCacheDescription());
                sAdapter.notifyDataSetChanged();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void prepareMeasurementSection() {
        // The GPS row is always created; the measurement row comes from a factory and may be null,
        // which addItem skips.
        SettingsAdapterItem gpsItem = new SettingsAdapterItem(SettingsAdapterItemId.LOCALIZATION,
                ItemViewType.SIMPLE_ITEM, R.drawable.settings_localization, getString(R.string.gps_localization_title),
                getString(R.string.gps_localization_description), null);
        SettingsAdapterItem measureItem = SettingsMeasurementItemFactory.getInstance().create(this);

        // add items separator
        if (gpsItem != null && measureItem != null) {
            sAdapter.addItem(new SettingsAdapterItem(-1, ItemViewType.SEPARATOR_ITEM, null
                    , getString(R.string.settings_items_separator_measurements), null, null));
        }
        sAdapter.addItem(gpsItem);
        sAdapter.addItem(measureItem);
    }

    protected void prepareMapOptions() {
        // The checkbox starts from the map component's current offline state; toggling it is
        // handled by ItemOnCheckedChangeListener.
        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.OFFLINE_MODE
                , ItemViewType.CHECKBOX_ITEM, R.drawable.settings_offline_mode, getString(R.string.offline_mode)
                , getString(R.string.offline_mode_description), mapComponent.isOfflineMode()));

        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.MAGNIFIER_PROPERTIES
                , ItemViewType.SIMPLE_ITEM, R.drawable.settings_magnifier, getString(R.string.mapviewmagnifiersettings_title)
                , getString(R.string.mapviewmagnifiersettings_description), null));

        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.COLOR_FILTER, ItemViewType.SIMPLE_ITEM
                , R.drawable.settings_color_filter, getString(R.string.settings_color_filter)
                , prepareColorFilterDescription(), null));

        // Added as a PROGRESS_ITEM. On the first call prepareClearCacheDescription starts the size
        // task and returns null, so the row shows loading text and a spinner until every size has
        // arrived.
        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.CLEAR_CACHE, ItemViewType.PROGRESS_ITEM
                , R.drawable.settings_cache, getString(R.string.clear_cache_dialog_title)
                , prepareClearCacheDescription(), null));

    }

    protected void prepareDataOptions() {
        // add items separator
        sAdapter.addItem(new SettingsAdapterItem(-1, ItemViewType.SEPARATOR_ITEM, null
                , getString(R.string.settings_items_separator_data), null, null));

        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.DATA,
                ItemViewType.SIMPLE_ITEM, R.drawable.settings_data, getString(R.string.data),
                getString(R.string.data_description), null));

        // Either factory may return null, and addItem skips null items, so these rows are
        // optional.
        sAdapter.addItem(SettingsNotesItemFactory.getInstance().create(this));
        sAdapter.addItem(SettingsLoginCredentialsItemFactory.getInstance().create(this));
    }

    /**
     * Завантаження налаштувань. Тут додаються елементи в список.
     */
    protected void loadSettings() {
        // add items group separator
        sAdapter.addItem(new SettingsAdapterItem(-1, ItemViewType.SEPARATOR_ITEM, null
                , getString(R.string.settings_items_separator_map), null, null));

        // Sections are added in list order: map, measurements, data, then application settings.
        prepareMapOptions();

        prepareMeasurementSection();

        prepareDataOptions();

        // add items separator
        sAdapter.addItem(new SettingsAdapterItem(-1, ItemViewType.SEPARATOR_ITEM, null
                , getString(R.string.settings_items_separator_app), null, null));

        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.BACKBUTTON_MODE
                , ItemViewType.SIMPLE_ITEM, R.drawable.settings_back, getString(R.string.backbutton_mode)
                , prepareBackButtonDescription(), null));

        // Empty here; subclasses can override it to add a language row at this position.
        prepareLanguageOptions();
        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.SCREEN_ORIENTATION
                , ItemViewType.SIMPLE_ITEM, R.drawable.settings_orientation, getString(R.string.screen_orientation)
                , prepareScreenOrientationDescription(), null));

        // The update row comes from a factory and is left out when the factory returns null.
        sAdapter.addItem(SettingsUpdateItemFactory.getInstance().create(this));

        // The Help row shows a download hint while the manual still needs downloading. After a
        // successful download, the download receiver switches it to SINGLE_LINE_ITEM.
        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.HELP,
                prepareHelpDescription() == "" ? ItemViewType.SINGLE_LINE_ITEM : ItemViewType.SIMPLE_ITEM,
                R.drawable.settings_help, getString(R.string.help),
                prepareHelpDescription(), null));

        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.ABOUT, ItemViewType.SINGLE_LINE_ITEM,
                R.drawable.settings_about, getString(R.string.title_about_activity)
                , "", null));
    }

    /**
     * Method is used for initialization of language options. This method is called through
     * 'loadSettings()' method.
     */
    protected void prepareLanguageOptions() {

    }

    /**
     * Method used for recover language flag image
     */
    protected Integer getLanguageFlag() {

        Resources res = getResources();
        res.getConfiguration();
        // Looks up the stored language code; when the code has no entry, the English flag is
        // returned.
        return languageLists.get(AppProperties.getInstance().getLanguage()) != null ?
                languageLists.get(AppProperties.getInstance().getLanguage()).getLanguageFlagResource() : languageLists.get("en").getLanguageFlagResource();
    }

    /**
     * Method used for recover language name.
     */
    protected Language getLanguage() {
        Resources res = getResources();
        res.getConfiguration();
        // Returns null when the stored language code is not one of the four map keys.
        return languageLists.get(AppProperties.getInstance().getLanguage());
    }

    protected String prepareHelpDescription() {
        // Returns the download hint text, or an empty string when the local manual is present and
        // came from the current source URL.
        return userManualShouldBeDownloaded() ? getString(R.string.app_about_user_manual_download_current_version) : "";
    }

    /**
     * Shared warning popup for the manual's failure cases; it closes on the button or on a touch
     * outside it.
     */
    private void showWarningDialog(int stringResource) {
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_action_warning)
                .setTitle(R.string.warning).setMessage(stringResource)
                .setNeutralButton(R.string.close, null).create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }


    private void showUserManualLocalFileDoesNotExistDialog() {
        showWarningDialog(R.string.app_about_warning_local_user_manual_does_not_exist);
    }

    private void showUserManualFromAppLocalFile() {
        // Opens the manual through a file uri and the PDF type. When no installed app can handle
        // the intent, ActivityNotFoundException is caught and a warning is shown instead.
        Uri path = Uri.fromFile(userManualFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, PDF_APPLICATION_TYPE);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showWarningDialog(R.string.app_about_warning_cannot_show_manual_because_no_pdf_viewer_installed);
        }
    }

    private void dismissProgressDialog() {
        // Removes the download progress fragment by its tag. Both onDestroy and the
        // download-complete receiver call this, and it does nothing when the fragment is absent.
        Fragment fragment = getFragmentManager().findFragmentByTag(UserManualDownloadDialog.TAG);
        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    private boolean userManualLocalFileExists() {
        // A file counts only when it is larger than USER_MANUAL_FILE_MIN_LENGTH. For example, a
        // 3000-byte file fails 3000 > 4096, so the manual is downloaded again.
        return userManualFile.exists() && userManualFile.length() > USER_MANUAL_FILE_MIN_LENGTH;
    }

    /**
     * Looks up the command factory in the shared container, builds the command for this activity
     * and runs it; the other command-based actions below follow the same pattern.
     */
    private void showNotesSettingsDialog() {
        ((StartNotesSettingsCommand) CommandFactoryContainer.getInstance()
                .getFactory(StartNotesSettingsCommandFactory.class)
                .createCommand(this)).executeCommand();
    }

    private void showLoginCredentialsDialog() {
        ((ShowLoginCredentialsDialogCommand) CommandFactoryContainer.getInstance()
                .getFactory(ShowLoginCredentialsDialogCommandFactory.class)
                .createCommand(getFragmentManager())).executeCommand();
    }

    /**
     * Creates the listener once and returns the same instance on later calls; subclasses can
     * override this to install their own listener.
     */
    protected AdapterView.OnItemClickListener getSettingsClickListener() {
        if (settingsClickListener == null) {
            settingsClickListener = new SettingsClickListener();
        }
        return settingsClickListener;
    }

    public synchronized void userManual() {
        // Downloads when the local copy is missing, too small or from an older source URL;
        // otherwise the existing local file is opened.
        if (userManualShouldBeDownloaded()) {
            downloadUserManualAndShow();
        } else {
            if (userManualFile.exists()) {
                showUserManualFromAppLocalFile();
            } else {
                showUserManualLocalFileDoesNotExistDialog();
            }
        }
    }

    /**
     * 4 * 1024 = 4096 bytes, the size a local manual must exceed to be treated as present.
     */
    private static final long USER_MANUAL_FILE_MIN_LENGTH = 4 * 1024;    // 4 KB

    /**
     * Встановлення діалогу з показом можливостей управління проектами.
     */
    protected void showDataDialog(String projectUri, boolean isUpdate) {
        // While the bound import service is busy, the user is offered to cancel the import instead
        // of opening data management.
        if (isSilpServiceBusy()) {
            showImportInProgressDialog();
        } else {
            ((ShowDataManagementDialogCommand) CommandFactoryContainer.getInstance()
                    .getFactory(ShowDataManagementDialogCommandFactory.class)
                    .createCommand(this, projectUri, isUpdate)).executeCommand();

            // Opening data management always adds CLEAR_MEASUREMENTS = true to the result.
            sendExtras(BundleResultsTypes.CLEAR_MEASUREMENTS.toString(), true);
        }
    }

    /**
     * Lets subclasses add boolean flags to the result Intent the caller receives.
     */
    protected void sendExtras(String name, boolean value) {
        resultIntent.putExtra(name, value);
    }

    private void showAboutActivity() {
        ((StartAppAboutActivityCommand) CommandFactoryContainer.getInstance()
                .getFactory(StartAppAboutActivityCommandFactory.class)
                .createCommand(this)).executeCommand();
    }

    private void showUpdateActivity() {
        ((StartUpdateActivityCommand) CommandFactoryContainer.getInstance()
                .getFactory(StartUpdateActivityCommandFactory.class)
                .createCommand(this)).executeCommand();
    }

    /**
     * Has three outcomes. On the first call it starts the size task and returns null. While some
     * extension has no size yet it returns null, so the row keeps showing loading. Once every
     * extension has a size it returns their formatted total; for example, sizes of 100 and 200
     * bytes sum to 300.
     */
    protected String prepareClearCacheDescription() {
        String description = null;
        if (cacheCalcTask == null && cacheItems == null) {
            cacheItems = new HashMap<>();
            cacheCalcTask = new CalcCacheSizeTask(AppProperties.getInstance().getCachePath(), this);
            cacheCalcTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, CacheDbExtensions.values());
        } else if (cacheItems != null) {
            long sizeInBytes = 0;
            for (CacheDbExtensions extension : CacheDbExtensions.values()) {
                Long singleSize = cacheItems.get(extension);
                if (singleSize != null) {
                    sizeInBytes += singleSize;
                } else {
                    // -1 marks a missing extension, and real sums are never negative, so -1 cannot
                    // be confused with a total.
                    sizeInBytes = -1;
                    break;
                }
            }
            if (sizeInBytes != -1) {
                description = StorageHelper.bytesToHumanReadable(sizeInBytes);
            }
        }
        return description;
    }

    /**
     * Called after one cache type is cleared. Its size becomes 0, so the next total leaves it out,
     * and the row description is refreshed.
     */
    public void removeCacheItem(CacheDbExtensions cacheExt) {
        cacheItems.remove(cacheExt);
        cacheItems.put(cacheExt, 0L);
        onClearCacheDialogClose();
    }


    /**
     * Builds one label per mode and preselects the current mode, falling back to the first entry
     * when the current mode is not found. Picking a different mode writes its mode value into the
     * result and redraws the row; any pick closes the dialog.
     */
    private void showBackButtonSettings() {
        AlertDialog dialog;
        OnBackPressedMode[] modesArray = OnBackPressedMode.values();
        String[] items = new String[modesArray.length];
        int selected = -1;
        for (int i = 0; i < modesArray.length; i++) {
            items[i] = getEnumNameFromResources(modesArray[i]);
            if (modesArray[i] == backPressedMode) {
                selected = i;
            }
        }
        if (selected == -1) {
            selected = 0;
        }

        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.backbutton_mode)
                .setNeutralButton(R.string.close, null)
                .setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog's position maps straight back to the enum, because items were
                        // built in values() order.
                        OnBackPressedMode newValue = OnBackPressedMode.values()[which];
                        if (backPressedMode != newValue) {
                            backPressedMode = newValue;
                            resultIntent.putExtra(BundleResultsTypes.BACKBUTTON_MODE.toString(), backPressedMode.mode);

                            SettingsAdapterItem item = sAdapter.findItemById(SettingsAdapterItemId.BACKBUTTON_MODE);
                            item.setDescription(prepareBackButtonDescription());
                            sAdapter.notifyDataSetChanged();
                        }
                        dialog.dismiss();
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private String prepareBackButtonDescription() {
        return getEnumNameFromResources(backPressedMode);
    }


    /**
     * Shown only after isSilpServiceBusy found the bound service importing; Yes asks the service
     * to cancel the import.
     */
    protected void showImportInProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.silp_config_dialog_silp_title)
                .setIcon(R.drawable.ic_action_warning)
                .setMessage(R.string.silp_config_dialog_import_in_progress)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sDownloadService.cancelImport(true);
                            }
                        }
                ).setNegativeButton(R.string.no, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Виклик діалогу підчистки кешу
     */
    private void showClearCacheDialog() {
        // Hands the current per-extension sizes to the dialog as a serializable argument.
        // CLEAR_CACHE is set in the result as soon as the dialog opens, whether or not anything is
        // then cleared.
        FragmentManager fm = getFragmentManager();
        ClearCacheDialog cacheDialog = new ClearCacheDialog();
        Bundle extras = new Bundle();
        extras.putSerializable("KeyCacheSizeItems", cacheItems);
        cacheDialog.setArguments(extras);
        cacheDialog.show(fm, ClearCacheDialog.TAG);
        resultIntent.putExtra(BundleResultsTypes.CLEAR_CACHE.toString(), true);
    }

    private void showLocalizationDialog() {
        // Settings are refused with a toast while base satellites are present and localization is
        // enabled; otherwise the GPS settings dialog opens and LOCALIZATION_SOURCE is flagged in
        // the result.
        GpsMapComponent gpsComponent = mapComponent.getGpsComponent();
        if (gpsComponent.hasBaseSatellites() && gpsComponent.isLocalizationEnabled()) {
            Toast.makeText(this, R.string.gps_config_unavailable, Toast.LENGTH_SHORT).show();
        } else {
            FragmentManager fm = getFragmentManager();
            GPSSettingsDialogFragment gpsdialog = new GPSSettingsDialogFragment();
            gpsdialog.setGpsComponent(MapComponent.getInstance().getGpsComponent());
            gpsdialog.show(fm, "GPS");
            resultIntent.putExtra(BundleResultsTypes.LOCALIZATION_SOURCE.toString(), true);
        }
    }

    /**
     * Uses the localized string for the enum constant when one exists, and falls back to the
     * constant's name otherwise.
     */
    private String getEnumNameFromResources(Enum<?> value) {
        String name = ResourcesHelper.getStringForEnum(this, value);
        if (name == null) {
            name = value.name();
        }
        return name;
    }

    /**
     * This method shows the 'MapViewMagnifierSettingsDialog' dialog.
     */
    private void showMagnifierProperties() {
        // The result flag is set when the dialog opens, whatever the user then changes.
        MapViewMagnifierSettingsDialog mapViewMagnifierSettingsDialog = new MapViewMagnifierSettingsDialog(this);
        resultIntent.putExtra(BundleResultsTypes.MAGNIFIER_SETTINGS.toString(), true);
        mapViewMagnifierSettingsDialog.showDialog();
    }

    private void showMeasurementProperties() {
        // Opens the measurement tool settings; as with the magnifier, MEASUREMENT_SETTINGS is
        // flagged when the dialog is shown.
        MeasurementToolSettingsDialog mapViewMagnifierSettingsDialog = new MeasurementToolSettingsDialog(this);
        resultIntent.putExtra(BundleResultsTypes.MEASUREMENT_SETTINGS.toString(), true);
        mapViewMagnifierSettingsDialog.showDialog();
    }

    /**
     * Method for handling language settings click event
     */
    protected void languageSettings() {
        // Default handler for the language row, showing a toast; subclasses that offer languages
        // override it.
        Toast.makeText(getApplicationContext(), getString(R.string.only_one_supported_language), Toast.LENGTH_LONG).show();
    }

    /**
     * Unlike the back-button dialog, selected stays -1 when the current value is not found, so no
     * entry is preselected.
     */
    private void showScreenOrientationSettings() {
        AlertDialog dialog;
        ScreenOrientationSetter.Orientation[] orientationArray = ScreenOrientationSetter.Orientation.values();
        String[] items = new String[orientationArray.length];
        int selected = -1;
        for (int i = 0; i < orientationArray.length; i++) {
            ScreenOrientationSetter.Orientation o = orientationArray[i];
            items[i] = getEnumNameFromResources(o);
            if (o == screenOrientation) {
                selected = i;
            }
        }

        dialog = new AlertDialog.Builder(this).setTitle(R.string.screen_orientation)
                .setCancelable(true).setNeutralButton(R.string.close, null)
                .setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ScreenOrientationSetter.Orientation newValue = ScreenOrientationSetter.Orientation
                                .values()[which];
                        if (screenOrientation != newValue) {
                            screenOrientation = newValue;
                            resultIntent.putExtra(BundleResultsTypes.SCREEN_ORIENTATION.toString(), screenOrientation.enabled);

                            SettingsAdapterItem item = sAdapter.findItemById(SettingsAdapterItemId.SCREEN_ORIENTATION);
                            item.setDescription(prepareScreenOrientationDescription());
                            sAdapter.notifyDataSetChanged();

                            // Writes the choice into the system accelerometer-rotation setting.
                            // For DISABLED, the current display rotation is also stored as the
                            // user rotation, so the screen stays in the orientation it has now.
                            Settings.System.putInt(getContentResolver(),
                                       Settings.System.ACCELEROMETER_ROTATION,
                                       newValue.enabled);
                            if (ScreenOrientationSetter.Orientation.DISABLED.equals(newValue)) {
                                WindowManager windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));
                                Display display = windowManager.getDefaultDisplay();
                                Settings.System.putInt(getContentResolver(),
                                       Settings.System.USER_ROTATION,
                                       display.getRotation());
                            }
                        }
                        dialog.dismiss();
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private String prepareScreenOrientationDescription() {
        return getEnumNameFromResources(screenOrientation);
    }

    /**
     * Works like the other single-choice dialogs: it preselects the current filter, and a
     * different pick stores the filter's id in the result and redraws the row.
     */
    private void showColorFilterProperties() {
        MapViewColorFilter[] modesArray = MapViewColorFilter.values();
        String[] items = new String[modesArray.length];
        int selectedIndex = -1;
        for (int i = 0; i < modesArray.length; i++) {
            items[i] = getEnumNameFromResources(modesArray[i]);
            if (modesArray[i] == colorFilter) {
                selectedIndex = i;
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.settings_color_filter)
                .setCancelable(true).setNeutralButton(R.string.close, null)
                .setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MapViewColorFilter newValue = MapViewColorFilter.values()[which];
                        if (colorFilter != newValue) {
                            colorFilter = newValue;
                            resultIntent.putExtra(BundleResultsTypes.COLOR_FILTER.toString(), colorFilter.filterId);

                            SettingsAdapterItem item = sAdapter.findItemById(SettingsAdapterItemId.COLOR_FILTER);
                            item.setDescription(prepareColorFilterDescription());
                            sAdapter.notifyDataSetChanged();
                        }

                        dialog.dismiss();
                    }

                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    protected String prepareColorFilterDescription() {
        return getEnumNameFromResources(colorFilter);
    }

    private void bindToImportService() {
        // A new connection object is made on every bind. sDownloadService is set only once the
        // service connects, so isSilpServiceBusy returns false until then.
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                sDownloadService = ((SilpDownloadService.LocalBinder) service)
                        .getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                sDownloadService = null;
            }
        };

        Intent in = new Intent(this, SilpDownloadService.class);
        bindService(in, mConnection, Context.BIND_AUTO_CREATE);
    }

    protected boolean isSilpServiceBusy() {
        // Not busy whenever the service is not bound yet.
        return sDownloadService != null ? sDownloadService
                .isImportInProgress() : false;
    }

    // Control the BACK button behavior

    @Override
    public void onBackPressed() {
        // Back always finishes with RESULT_OK and the collected extras, even when nothing was
        // changed.
        finishWithOrmKill();
    }

    /**
     * The result must be set before finish so the caller receives resultIntent.
     */
    private void finishWithOrmKill() {
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private boolean userManualShouldBeDownloaded() {
        // For example, a local file larger than 4 KB still triggers a download when the configured
        // source URL differs from the last URL stored in properties.
        return !userManualLocalFileExists() || !StringUtils.equals(getString(R.string.app_manual_source_url),
                AppProperties.getInstance().getLastAppManualSourceUrl());
    }

    /**
     * Enqueues the manual into the public Downloads directory under the same relative path, keeps
     * the enqueue id for the receiver, and shows a progress fragment that is given that id.
     */
    private void downloadUserManualAndShow() {
        String appManualSourceUrl = getString(R.string.app_manual_source_url);
        Uri inputUri = Uri.parse(appManualSourceUrl);
        DownloadManager.Request request = new DownloadManager.Request(inputUri);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getString(R.string.app_manual_local_file_path));

        File destFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getString(R.string.app_manual_local_file_path));
        // Creates the missing parent directory, or removes a leftover file already at the
        // destination, before enqueuing.
        if (!destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        } else if (destFile.exists()) {
            destFile.delete();
        }
        downloadEnqueueId = downloadManager.enqueue(request);

        Bundle bundle = new Bundle();
        bundle.putLong("downloadIdKey", downloadEnqueueId);
        UserManualDownloadDialog downloadDialog = new UserManualDownloadDialog();
        downloadDialog.setArguments(bundle);
        getFragmentManager().beginTransaction().add(downloadDialog, UserManualDownloadDialog.TAG).commit();

        // The source URL is recorded when the download is enqueued, before it completes.
        AppProperties.getInstance().setLastAppManualSourceUrl(appManualSourceUrl);
    }

    /**
     * Reacts to DownloadManager completion only when this activity enqueued a download. It queries
     * by the stored id and checks the status. On success it moves the file into place, opens it
     * and switches the Help row to a single line; each failure shows its own warning.
     */
    private class UserManualDownloadBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                if (downloadEnqueueId != null) {
                    dismissProgressDialog();
                    intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    DownloadManager.Query query = new DownloadManager.Query();
                    // The query uses the stored downloadEnqueueId to find the download's status
                    // and local uri.
                    query.setFilterById(downloadEnqueueId);
                    Cursor c = downloadManager.query(query);
                    if (c.moveToFirst()) {
                        int statusColumnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(statusColumnIndex)) {
                            String localPath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            // The downloaded file is moved to userManualFile before it is shown,
                            // so later opens read from the app's location.
                            if (moveLocalFileToUserManualFile(localPath)) {
                                showUserManualFromAppLocalFile();
                                if (sAdapter != null) {
                                    SettingsAdapterItem sAdapterItem = sAdapter.findItemById(SettingsAdapterItemId.HELP);
                                    if (sAdapterItem != null) {
                                        sAdapterItem.setItemViewType(ItemViewType.SINGLE_LINE_ITEM);
                                        sAdapter.notifyDataSetChanged();
                                    }
                                }
                            } else {
                                Log.w(TAG, "onReceive() - file move problem: " + localPath);
                                showWarningDialog(R.string.app_about_manual_download_failed_on_file_copy);
                            }
                        } else {
                            Log.w(TAG, "onReceive() - wrong status: " + c.getString(statusColumnIndex));
                            showWarningDialog(R.string.app_about_manual_download_failed_on_download_manager_status);
                        }
                    } else {
                        Log.w(TAG, "onReceive() - problem with no results");
                        showWarningDialog(R.string.app_about_manual_download_failed_on_download_manager_file_query);
                    }
                }
            }
        }
    }

    /**
     * Converts the DownloadManager local uri to a file path and creates the target directory if
     * needed. It returns true only when the source file exists and FileHelper.move throws no
     * IOException.
     */
    private boolean moveLocalFileToUserManualFile(String localPath) {
        boolean result = false;
        Uri downloadedFileUri = Uri.parse(localPath);
        File localFile = new File(downloadedFileUri.getPath());
        if (!userManualFile.getParentFile().exists()) {
            userManualFile.getParentFile().mkdirs();
        }
        if (localFile.exists()) {
            try {
                FileHelper.move(localFile, userManualFile);
                result = true;
            } catch (IOException ex) {

                Log.e(TAG, "moveLocalFileToUserManualFile - IOException: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void onEncodingPicked(String encoding) {
        Fragment fragment = getFragmentManager().findFragmentByTag(
                MeasurementEncodingDialog.TAG);
        if (fragment != null) {
            ((MeasurementEncodingDialog) fragment).onEncodingPicked(encoding);
        }
    }

    @Override
    public void onClearCacheDialogClose() {
        sAdapter.findItemById(SettingsAdapterItemId.CLEAR_CACHE).setDescription(prepareClearCacheDescription());
        sAdapter.notifyDataSetChanged();
    }

    /**
     * Lets other components ask the caller to reload the map configuration.
     */
    public void setReloadMapResult() {
        resultIntent.putExtra(BundleResultsTypes.RELOAD_MAP_CONFIG.toString(), true);
    }

    @Override
    public void onFilePicked(File file) {
        Fragment fragment = getFragmentManager().findFragmentByTag("dialogFragment");
        if (fragment != null && fragment instanceof NewFilePickerDialog.NewOnFilePickedListener) {
            ((NewFilePickerDialog.NewOnFilePickedListener) fragment).onFilePicked(file);
        }
    }

    @Override
    public void onCacheSizeCalculate() {
        onClearCacheDialogClose();
    }

    @Override
    public void onNewCacheSizeItem(CacheSizeItem cacheSizeItem) {
        cacheItems.put(cacheSizeItem.cacheType, cacheSizeItem.cacheSize);
        Fragment fragment = getFragmentManager().findFragmentByTag(ClearCacheDialog.TAG);
        if (fragment != null) {
            ((ClearCacheDialog) fragment).addNewCacheItem(cacheSizeItem.cacheType, cacheSizeItem.cacheSize, cacheItems.size() == CacheDbExtensions.values().length);
        }
    }

    /**
     * Caches a row's child views for reuse; only the fields that the row's view type uses are
     * filled, so enabled exists only for checkbox rows and progressBar only for progress rows.
     */
    public static class ViewHolder {
        public TextView title;
        public TextView description;
        public CheckBox enabled;
        public ImageView iconView;
        public ProgressBar progressBar;
    }

    /**
     * Single-choice list of languages, each shown with its flag drawn to the left of its name.
     */
    protected class LanguageArrayAdapter extends ArrayAdapter<Language> {
        public LanguageArrayAdapter(Context context, ArrayList<Language> langName) {
            super(context, android.R.layout.simple_list_item_single_choice, android.R.id.text1, langName);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            TextView tv = ((TextView) v.findViewById(android.R.id.text1));
            Language lang = getItem(position);
            tv.setCompoundDrawablesWithIntrinsicBounds(lang.getLanguageFlagResource(), 0, 0, 0);
            tv.setText(lang.getName());

            //Add margin between image and text (support various screen densities).
            float d = getResources().getDisplayMetrics().density;
            // Converts dip to pixels and rounds; at density 1.5, 6 * 1.5 + 0.5 = 9.5 gives 9 px,
            // and at density 2 it gives 12 px.
            int padding = (int) (COMPOUND_DRAWABLE_PADDING_DIP * d + 0.5f);
            tv.setCompoundDrawablePadding(padding);

            return v;
        }
    }


    /**
     * Row layout kinds. Their values must stay within 0 to VIEW_TYPE_COUNT - 1, because
     * BaseAdapter recycles views per type index.
     */
    public static class ItemViewType {
        public static final int SIMPLE_ITEM = 0;
        public static final int CHECKBOX_ITEM = 1;
        public static final int SINGLE_LINE_ITEM = 2;
        public static final int SEPARATOR_ITEM = 3;
        public static final int PROGRESS_ITEM = 4;
        public static final int VIEW_TYPE_COUNT = 5;
    }

    /**
     * Display name and flag drawable for one language entry.
     */
    public static class Language {
        public final String langName;
        public final int langResouce;

        public Language(String langName, int langResouce) {
            this.langName = langName;
            this.langResouce = langResouce;
        }

        public int getLanguageFlagResource() {
            return langResouce;
        }

        public String getName() {
            return langName;
        }
    }

    /**
     * Row ids matched by SettingsClickListener; separators use -1. findItemById returns the first
     * match, so ids of clickable rows should stay distinct. GPS_QUALITY works out to 17.
     */
    public static class SettingsAdapterItemId {
        public static final int OFFLINE_MODE = 0;
        public static final int LOCALIZATION = 1;
        public static final int DATA = 2;
        public static final int BACKBUTTON_MODE = 3;
        public static final int LANGUAGE = 4;
        public static final int SCREEN_ORIENTATION = 5;
        public static final int MAGNIFIER_PROPERTIES = 6;
        public static final int COLOR_FILTER = 7;
        public static final int ABOUT = 8;
        public static final int CLEAR_CACHE = 9;
        public static final int MEASUREMENT_PROPERTIES = 10;
        public static final int HELP = 11;
        public static final int UPDATE = 12;
        public static final int LOGIN_CREDENTIALS = 13;
        public static final int NOTES_SETTINGS = 14;
        public static final int NOTIFICATIONS = 18;
        public static final int GPS_INFO = 16;
        public static final int GPS_QUALITY = GPS_INFO + 1;
        public static final int RANGEFINDER = 19;
    }

    /**
     * Keeps a checkbox row's model in step with its box. For the offline row, whose id 0 equals
     * BundleResultsTypes.OFFLINE_MODE.ordinal(), it also switches the map component and saves the
     * property; no result extra is added.
     */
    private class ItemOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        private SettingsAdapterItem item;

        public ItemOnCheckedChangeListener(SettingsAdapterItem item) {
            this.item = item;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            item.setChecked(isChecked);
            if (item.getId() == BundleResultsTypes.OFFLINE_MODE.ordinal()) {
                mapComponent.setOfflineMode(isChecked);
                AppProperties.getInstance().setOfflineMode(item.isChecked());
            }
        }
    }

    /**
     * Holds the rows in insertion order and builds one of five layouts per row according to its
     * view type.
     */
    public class SettingsAdapter extends BaseAdapter {
        private ArrayList<SettingsAdapterItem> items = new ArrayList<SettingsAdapterItem>(4);
        private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /**
         * Null items, such as those from factories that return null, are ignored; each added item
         * triggers a list refresh.
         */
        public void addItem(SettingsAdapterItem item) {
            if (item != null) {
                items.add(item);
                notifyDataSetChanged();
            }
        }

        /**
         * Returns the first row with the id, or null when none has it.
         */
        public SettingsAdapterItem findItemById(int id) {
            SettingsAdapterItem result = null;
            Iterator<SettingsAdapterItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                SettingsAdapterItem item = iterator.next();
                if (item.getId() == id) {
                    result = item;
                    break;
                }
            }
            return result;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getItemViewType();
        }

        @Override
        public int getViewTypeCount() {
            return ItemViewType.VIEW_TYPE_COUNT;
        }

        public SettingsAdapterItem get(int position) {
            return items.get(position);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return items.get(position).getId();
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) != ItemViewType.SEPARATOR_ITEM;
        }

        /**
         * A new view is inflated per view type and its holder stored in the tag; a recycled view
         * reuses the holder and only rebinds the values. Recycled views always have the same type,
         * because getItemViewType and getViewTypeCount are overridden.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            SettingsAdapterItem item = items.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                switch (item.getItemViewType()) {
                    case ItemViewType.SIMPLE_ITEM:
                        convertView = mInflater.inflate(R.layout.settings_simple_item, parent, false);
                        holder.iconView = (ImageView) convertView.findViewById(R.id.settings_item_icon);
                        holder.title = (TextView) convertView.findViewById(R.id.settings_simple_item_title);
                        holder.description = (TextView) convertView.findViewById(R.id.settings_simple_item_description);
                        holder.iconView.setImageResource(item.getIconRes());
                        holder.title.setText(item.getTitle());
                        holder.description.setText(item.getDescription());
                        break;
                    case ItemViewType.CHECKBOX_ITEM:
                        convertView = mInflater.inflate(R.layout.settings_switch_item, parent, false);
                        holder.iconView = (ImageView) convertView.findViewById(R.id.settings_item_icon);
                        holder.title = (TextView) convertView.findViewById(R.id.settings_simple_item_title);
                        holder.description = (TextView) convertView.findViewById(R.id.settings_simple_item_description);
                        holder.enabled = (CheckBox) convertView.findViewById(R.id.settings_simple_item_enabled);
                        // The listener is attached before setChecked, so setting the initial state
                        // calls it whenever the state changes, writing the row's own value back.
                        holder.enabled.setOnCheckedChangeListener(new ItemOnCheckedChangeListener(item));
                        holder.enabled.setChecked(item.getChecked() != null && item.getChecked() ? true : false);
                        holder.iconView.setImageResource(item.getIconRes());
                        holder.title.setText(item.getTitle());
                        holder.description.setText(item.getDescription());
                        break;
                    case ItemViewType.SINGLE_LINE_ITEM:
                        convertView = mInflater.inflate(R.layout.settings_single_line_item, parent, false);
                        holder.iconView = (ImageView) convertView.findViewById(R.id.settings_item_icon);
                        holder.iconView.setImageResource(item.getIconRes());
                        holder.title = (TextView) convertView.findViewById(R.id.settings_simple_item_title);
                        holder.title.setText(item.getTitle());
                        break;
                    case ItemViewType.SEPARATOR_ITEM:
                        convertView = mInflater.inflate(R.layout.settings_separator_item, parent, false);
                        convertView.setEnabled(false);
                        convertView.setClickable(false);
                        holder.title = (TextView) convertView.findViewById(R.id.settings_separator_item_title);
                        holder.title.setText(item.getTitle());
                        break;
                    case ItemViewType.PROGRESS_ITEM:
                        convertView = mInflater.inflate(R.layout.settings_progress_item, parent, false);
                        holder.iconView = (ImageView) convertView.findViewById(R.id.settings_item_icon);
                        holder.iconView.setImageResource(item.getIconRes());
                        holder.title = (TextView) convertView.findViewById(R.id.settings_progress_item_title);
                        holder.description = (TextView) convertView.findViewById(R.id.settings_progress_item_description);
                        holder.progressBar = (ProgressBar) convertView.findViewById(R.id.settings_progress_item_progress);

                        holder.title.setText(item.getTitle());
                        // An empty description means the cache sizes are still being computed, so
                        // loading text and the spinner are shown.
                        if (StringUtils.isNullOrEmpty(item.getDescription())) {
                            holder.description.setText(R.string.settings_items_progress_loading_description);
                            holder.progressBar.setVisibility(View.VISIBLE);
                        } else {
                            holder.description.setText(item.getDescription());
                            holder.progressBar.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        // An unknown view type fails loudly instead of returning a null view.
                        throw new IllegalStateException(String.format("Unsupported item view type: %d.", item.getItemViewType()));
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                switch (item.getItemViewType()) {
                    case ItemViewType.SIMPLE_ITEM:
                        holder.iconView.setImageResource(item.getIconRes());
                        holder.title.setText(item.getTitle());
                        holder.description.setText(item.getDescription());
                        break;
                    case ItemViewType.CHECKBOX_ITEM:
                        holder.iconView.setImageResource(item.getIconRes());
                        holder.title.setText(item.getTitle());
                        // A new listener bound to this position's item replaces the one left from
                        // the row that was previously drawn in this view.
                        holder.enabled.setOnCheckedChangeListener(new ItemOnCheckedChangeListener(item));
                        holder.enabled.setChecked(item.getChecked() == null ||
                                !item.getChecked() ? false : true);
                        holder.description.setText(item.getDescription());
                        break;
                    case ItemViewType.SINGLE_LINE_ITEM:
                        holder.iconView.setImageResource(item.getIconRes());
                        holder.title.setText(item.getTitle());
                        break;
                    case ItemViewType.SEPARATOR_ITEM:
                        holder.title.setText(item.getTitle());
                        break;
                    case ItemViewType.PROGRESS_ITEM:
                        holder.iconView.setImageResource(item.getIconRes());
                        holder.title.setText(item.getTitle());

                        if (StringUtils.isNullOrEmpty(item.getDescription())) {
                            holder.description.setText(R.string.settings_items_progress_loading_description);
                            holder.progressBar.setVisibility(View.VISIBLE);
                        } else {
                            holder.description.setText(item.getDescription());
                            holder.progressBar.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        throw new IllegalStateException(String.format("Unsupported item view type: %d.", item.getItemViewType()));
                }
            }
            return convertView;
        }
    }

    public class SettingsClickListener implements AdapterView.OnItemClickListener {
        protected SettingsClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row is resolved by position, then dispatched by its id; unknown ids fall through
            // without action.
            SettingsAdapterItem item = sAdapter.get(position);
            switch (item.getId()) {
                case SettingsAdapterItemId.LOCALIZATION:
                    showLocalizationDialog();
                    break;
                case SettingsAdapterItemId.DATA:
                    showDataDialog(null, false);
                    break;
                case SettingsAdapterItemId.BACKBUTTON_MODE:
                    showBackButtonSettings();
                    break;
                case SettingsAdapterItemId.LANGUAGE:
                    languageSettings();
                    break;
                case SettingsAdapterItemId.SCREEN_ORIENTATION:
                    showScreenOrientationSettings();
                    break;
                case SettingsAdapterItemId.MAGNIFIER_PROPERTIES:
                    showMagnifierProperties();
                    break;
                case SettingsAdapterItemId.COLOR_FILTER:
                    showColorFilterProperties();
                    break;
                case SettingsAdapterItemId.ABOUT:
                    showAboutActivity();
                    break;
                case SettingsAdapterItemId.CLEAR_CACHE:
                    // Compares the formatted total with the literal "0 byte". When they match, a
                    // toast says there is nothing to clear; any other description, including null
                    // while loading, opens the dialog.
                    if ("0 byte".equals(prepareClearCacheDescription())) {
                        Toast.makeText(SettingsActivity.this, getText(R.string.clear_cache_no_cache_toast), Toast.LENGTH_LONG).show();
                    } else {
                        showClearCacheDialog();
                    }
                    break;
                case SettingsAdapterItemId.MEASUREMENT_PROPERTIES:
                    showMeasurementProperties();
                    break;
                case SettingsAdapterItemId.HELP:
                    userManual();
                    break;
                case SettingsAdapterItemId.UPDATE:
                    showUpdateActivity();
                    break;
                case SettingsAdapterItemId.LOGIN_CREDENTIALS:
                    showLoginCredentialsDialog();
                    break;
                case SettingsAdapterItemId.NOTES_SETTINGS:
                    showNotesSettingsDialog();
                    break;
                case SettingsAdapterItemId.GPS_INFO:
                    // Opens the satellite status screen directly, without adding anything to the
                    // result.
                    Intent gpsInfoIntent = new Intent(SettingsActivity.this, GpsSatelliteStatusActivity.class);
                    startActivity(gpsInfoIntent);
                    break;
                default:
                    break;
            }
            // A click anywhere on a checkbox row toggles its box, which in turn runs
            // ItemOnCheckedChangeListener.
            if (item.getItemViewType() == ItemViewType.CHECKBOX_ITEM) {
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.settings_simple_item_enabled);
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                } else {
                    checkBox.setChecked(true);
                }
            }
        }
    }

    /**
     * Receives the import service's project broadcast and reads the same two extras that onCreate
     * reads from its launch intent.
     */
    private class DownloadedProjectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String projectUri = intent.getStringExtra("DownloadedProjectUri");
            boolean isUpdate = intent.getBooleanExtra("DownloadedProjectIsUpdate", false);
            newProjectDialog(projectUri, isUpdate);
        }
    }

}
