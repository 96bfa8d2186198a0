/*
 * Downloads a project archive, and optionally a measurement-permissions file, through the system
 * DownloadManager, then passes the local files to DatabaseSyncService and shows that service's
 * progress broadcasts. onCreate reads a VIEW intent and may first log in through AsyncHttpClient,
 * whose cookies land in a PersistentCookieStore that downloadRequest reads to attach a matching
 * session cookie. downloadFinishedReceiver, registered only between onStart and onStop, records
 * each finished file and calls startSync(false). SyncStatusReceiver, registered for the whole
 * activity lifetime, moves syncState through DOWNLOADING, DURING_SYNC, CONFLICT_QUERY and
 * AFTER_SYNC. If layers conflict, the OK button calls startSync(true) to request merging, and
 * onSaveInstanceState keeps all of this across recreation.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.sync.DatabaseSyncService;
import pl.com.norveno.android.libs.mlasextension.sync.DeviceIdPersister;
import pl.com.norveno.android.libs.mlasextension.sync.SyncUtils;
import pl.com.norveno.android.libs.properties.AppProperties;

public class DatabaseSyncActivity extends Activity implements View.OnClickListener {
    public static final String OPEN_PROJECT_AFTER_SYNCING_PARAM = "openAfterSyncing";
    private static final String PROJECT_NAME_PARAM = "projectName";
    private static final String PROJECT_URL_PARAM = "projectUrl";
    public static final String LOGIN_BEFORE_DOWNLOAD_PARAM = "loginBeforeDownload";
    public static final String SYNC_MEASUREMENTS_PERMISSIONS_URI = "syncMeasurementPermissionsUri";
    private static final String TAG = DatabaseSyncActivity.class.getSimpleName();
    private static final String PROJECT_NAME = "project1";
    /**
     * -1 means no project download has been enqueued, and checkDownloadFinishedWhileStopped skips
     * that value.
     */
    private Long projectDownloadId = -1L;
    /**
     * Stays -1 unless the intent carried a permissions URI, because only then does
     * startArchiveDownload enqueue a second download.
     */
    private Long layersDownloadId = -1L;
    private static final String SYNC_STATE_PARAM = "syncState";
    private static final String SYNC_MSG_PARAM = "syncMessage";
    private static final String PROJECT_FILE_PARAM = "projectFile";

    /**
     * Query parameter name that startArchiveDownload adds to the project URL when a device id is
     * stored.
     */
    private static final String SYNC_URI_DEVICE_ID_PARAM = "device_id";

    /**
     * Only a cookie with this name, in any letter case, is copied into download requests.
     */
    private static final String AUTH_COOKIE_NAME = "jsessionid";

    private SyncStatusReceiver syncStatusReceiver;
    private View progressView;
    private View okButton;
    private View cancelButton;
    private TextView conflictingLayersHead;
    private TextView conflictingLayers;
    private TextView syncStatusMsg;
    private String projectFileUrl;
    private String projectName;
    private boolean openAfterSyncing;
    /**
     * True when the intent had a non-empty permissions URI; the sync then waits for both downloads
     * to finish.
     */
    private boolean syncMeasurePermissions;
    private File projectFile;
    private File layersFile;
    /**
     * Decides what the back button and the OK button do and how onCreate rebuilds the screen after
     * recreation.
     */
    private SyncState syncState;
    /**
     * Text last shown, saved so a recreated screen shows it again; in CONFLICT_QUERY it holds the
     * comma-joined layer list instead of a status message.
     */
    private String currentMessage;
    private static final String DOWNLOAD_ID_PARAM = "downloadId";
    private static final String LAYERS_DOWNLOAD_ID_PARAM = "layersDownloadId";
    private static final String LAYERS_FILE_PARAM = "layersFile";

	/**
	 * Handles DownloadManager completion broadcasts and also the intents that
	 * checkDownloadFinishedWhileStopped builds; ids that match neither download of this activity
	 * are ignored.
	 */
	private BroadcastReceiver downloadFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Intents without the extra give 0, which does not match the initial -1 ids.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,
					0);

			if (downloadId == projectDownloadId
					|| downloadId == layersDownloadId) {
				DownloadManager downloadManager = (DownloadManager) context
						.getSystemService(Context.DOWNLOAD_SERVICE);
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId);
				Cursor c = downloadManager.query(query);
				// With no row for the id, the state stays DOWNLOADING and no sync starts.
				if (c.moveToFirst()) {
					int columnIndex = c
							.getColumnIndex(DownloadManager.COLUMN_STATUS);
					if (DownloadManager.STATUS_SUCCESSFUL == c
							.getInt(columnIndex)) {

						int filenameIndex = c
								.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
						// Each completion fills only the file field of the download that finished,
						// so with two downloads this runs twice.
						if (downloadId == projectDownloadId) {
							projectFile = new File(c.getString(filenameIndex));
						} else if (downloadId == layersDownloadId) {
							layersFile = new File(c.getString(filenameIndex));
						}
						// Every downloaded project is synced under this fixed name, whatever name
						// the restored state held.
						projectName = PROJECT_NAME;
						c.close();
						
						// With measurement permissions both downloads must be finished before syncing
						if(syncMeasurePermissions){
							// Example: if the project finishes first, layersFile is still null and
							// this returns; when the layers download then completes, both files
							// exist and the sync starts.
							if (projectFile == null || !projectFile.exists() || layersFile == null || !layersFile.exists()) {
								return;
							}
						}
						// Starts the service without the "realDeal" action. The merging variant is
						// only sent later by continueSync, after the user confirms on the conflict
						// screen.
						startSync(false);
					} else {
						Log.w(TAG, "Download Failed");
						c.close();
						// showError sets AFTER_SYNC, so the OK button it shows relaunches the app
						// instead of continuing.
						showError(getString(R.string.sync_download_error));
					}
				} else {
					Log.e(TAG, "Empty row");
					c.close();
				}
			}
		}
	};

    // Removes a trailing "-<digits>" suffix from the file name.
    private static String stripRedundancySuffix(String fileName) {
        // Example: "project-12" becomes "project" and "a-1-2" becomes "a-1"; a name with no
        // trailing dash-and-digits comes back unchanged.
        return fileName.replaceAll("\\-\\d+$", "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_database_sync);
        conflictingLayersHead = (TextView) findViewById(R.id.conflicting_layers_head);
        conflictingLayers = (TextView) findViewById(R.id.conflicting_layers);
        syncStatusMsg = (TextView) findViewById(R.id.sync_status_msg);
        progressView = findViewById(R.id.sync_progress);
        okButton = findViewById(R.id.ok);
        cancelButton = findViewById(R.id.cancel);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Fresh-start defaults; the restore branch below overwrites them.
        currentMessage = getString(R.string.sync_downloading);
        syncStatusMsg.setText(currentMessage);
        syncState = SyncState.DOWNLOADING;
        syncStatusReceiver = new SyncStatusReceiver();
        // Registered before the early returns below, so onDestroy can always unregister it.
        registerSyncBroadcastReceiver();

        if (savedInstanceState != null) {
            // Reads back the toString value that onSaveInstanceState always writes.
            syncState = SyncState.valueOf(savedInstanceState.getString(SYNC_STATE_PARAM));
            projectFileUrl = savedInstanceState.getString(PROJECT_URL_PARAM);
            currentMessage = savedInstanceState.getString(SYNC_MSG_PARAM);
            projectDownloadId = savedInstanceState.getLong(DOWNLOAD_ID_PARAM);
            // A missing key reads as -1, so checkDownloadFinishedWhileStopped ignores it.
            layersDownloadId = savedInstanceState.getLong(LAYERS_DOWNLOAD_ID_PARAM, -1L);
            String layersFilePath = savedInstanceState.getString(LAYERS_FILE_PARAM, null);
            if (layersFilePath != null) {
                layersFile = new File(layersFilePath);
            }
            projectName = savedInstanceState.getString(PROJECT_NAME_PARAM);
            openAfterSyncing = savedInstanceState.getBoolean(OPEN_PROJECT_AFTER_SYNCING_PARAM, false);
            syncMeasurePermissions = savedInstanceState.getBoolean(SYNC_MEASUREMENTS_PERMISSIONS_URI, false);
            String projectFilePath = savedInstanceState.getString(PROJECT_FILE_PARAM, null);
            if (projectFilePath != null) {
                projectFile = new File(projectFilePath);
            }
            // The conflict screen is rebuilt from currentMessage, which holds the layer list in
            // this state.
            if (syncState == SyncState.CONFLICT_QUERY) {
                conflictingLayers.setText(currentMessage);
                conflictingLayers.setVisibility(View.VISIBLE);
                conflictingLayersHead.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                syncStatusMsg.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
            } else {
                // In DOWNLOADING and DURING_SYNC the progress view stays visible and only the
                // message is restored.
                if (SyncState.AFTER_SYNC == syncState) {
                    progressView.setVisibility(View.GONE);
                    okButton.setVisibility(View.VISIBLE);
                }
                syncStatusMsg.setText(currentMessage);
            }

        } else {
            Intent intent = getIntent();
            // Only VIEW intents start work; otherwise the screen keeps the downloading message and
            // nothing is enqueued.
            if (intent == null || !"android.intent.action.VIEW".equals(intent.getAction())) {
                Log.e(TAG, "Invalid intent action");
                return;
            }
            openAfterSyncing = intent.getBooleanExtra(OPEN_PROJECT_AFTER_SYNCING_PARAM, false);

            // Reads the same extra parsed below; an empty string counts as absent.
            syncMeasurePermissions = !StringUtils.isNullOrEmpty(intent.getStringExtra(SYNC_MEASUREMENTS_PERMISSIONS_URI));

            Uri projectDownloadUri = intent.getData();
            String syncMeasurementPermissionsUriString = intent.getStringExtra(SYNC_MEASUREMENTS_PERMISSIONS_URI);

            Uri syncMeasurementPermissionsUri;

            if (!StringUtils.isNullOrEmpty(syncMeasurementPermissionsUriString)) {
                syncMeasurementPermissionsUri = Uri.parse(syncMeasurementPermissionsUriString);
            } else {
                syncMeasurementPermissionsUri = null;
            }

            // With no data URI the activity stays on the downloading message without enqueuing
            // anything.
            if (projectDownloadUri == null) {
                Log.e(TAG, "No data to open");
                return;
            }
            projectFileUrl = projectDownloadUri.toString();

            // Logging in first puts the session cookie into the persistent store before
            // downloadRequest reads it.
            if (intent.getBooleanExtra(LOGIN_BEFORE_DOWNLOAD_PARAM, false)) {
                loginBeforeDownload(projectDownloadUri, syncMeasurementPermissionsUri);
            } else {
                startArchiveDownload(projectDownloadUri, syncMeasurementPermissionsUri);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Null when it was already unregistered.
        if (syncStatusReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(syncStatusReceiver);
            syncStatusReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Sends a GET to the URL built by SyncUtils.prepareLoginUrl; cookies from the response are
     * kept in the persistent store. Any failure, including network errors, shows the
     * invalid-credentials message, and only success goes on to the downloads.
     */
    private void loginBeforeDownload(final Uri projectDownloadUri, final Uri syncMeasurePermissionsUri) {
        final PersistentCookieStore cookieStore = new PersistentCookieStore(getApplicationContext());
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(cookieStore);
        client.get(SyncUtils.prepareLoginUrl(getApplicationContext()), new AsyncHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] responseBody, Throwable error) {
                        showError(getString(R.string.invalid_credentials));
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            byte[] responseBody) {
                        startArchiveDownload(projectDownloadUri, syncMeasurePermissionsUri);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the service is syncing, so the user cannot leave mid-sync.
        if (syncState != SyncState.DURING_SYNC) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // syncState is never null here because onCreate always sets it.
        outState.putString(SYNC_STATE_PARAM, syncState.toString());
        outState.putString(PROJECT_URL_PARAM, projectFileUrl);
        outState.putLong(DOWNLOAD_ID_PARAM, projectDownloadId);
        outState.putLong(LAYERS_DOWNLOAD_ID_PARAM, layersDownloadId);
        // The file keys are written only when known; onCreate reads a missing key as null.
        if (layersFile != null) {
            outState.putString(LAYERS_FILE_PARAM, layersFile.getAbsolutePath());
        }
        outState.putString(PROJECT_NAME_PARAM, projectName);
        outState.putBoolean(OPEN_PROJECT_AFTER_SYNCING_PARAM, openAfterSyncing);
        outState.putBoolean(SYNC_MEASUREMENTS_PERMISSIONS_URI, syncMeasurePermissions);
        if (projectFile != null) {
            outState.putString(PROJECT_FILE_PARAM, projectFile.getAbsolutePath());
        }
        outState.putString(SYNC_MSG_PARAM, currentMessage);
        super.onSaveInstanceState(outState);
    }

    /**
     * Subclasses can override this to return a different main activity class.
     */
    protected Class<?> getMainActivityClass() {
        return MLasMainActivity.class;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            finish();
        } else if (v.getId() == R.id.ok) {
            // AFTER_SYNC covers both success and error and relaunches the app's launch activity.
            // In any other state OK is only shown on the conflict screen, so it confirms merging.
            if (SyncState.AFTER_SYNC == syncState) {
                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                String currentProjectName = AppProperties.getInstance().getCurrentProjectName();
                // Asks the launched activity to reload the map when the synced project is the one
                // currently open.
                if (currentProjectName != null && currentProjectName.equals(projectName)) {
                    intent.putExtra("reloadMap", true);
                }
                startActivity(intent);
                finish();
            } else {
                continueSync();
            }
        }
    }

    /**
     * Resets the conflict screen to the progress view before asking the service to merge.
     */
    private void continueSync() {
        okButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        currentMessage = getString(R.string.sync_merging);
        syncStatusMsg.setText(currentMessage);
        conflictingLayers.setVisibility(View.GONE);
        conflictingLayersHead.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        syncStatusMsg.setVisibility(View.VISIBLE);
        syncState = SyncState.DURING_SYNC;
        startSync(true);
    }

    /**
     * All six service actions go to the same receiver, which dispatches on the action string.
     */
    private void registerSyncBroadcastReceiver() {

        IntentFilter intentFilter = new IntentFilter("syncService:synchronized");
        IntentFilter intentFilter2 = new IntentFilter("syncService:errorInSync");
        LocalBroadcastManager.getInstance(this).registerReceiver(syncStatusReceiver, intentFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(syncStatusReceiver, intentFilter2);

        IntentFilter intentFilter3 = new IntentFilter("syncService:conflict");
        IntentFilter intentFilter4 = new IntentFilter("syncService:checkingCompatibility");
        IntentFilter intentFilter5 = new IntentFilter("syncService:compatible");
        IntentFilter intentFilter6 = new IntentFilter("syncService:extracting");
        LocalBroadcastManager.getInstance(this).registerReceiver(syncStatusReceiver, intentFilter4);
        LocalBroadcastManager.getInstance(this).registerReceiver(syncStatusReceiver, intentFilter3);
        LocalBroadcastManager.getInstance(this).registerReceiver(syncStatusReceiver, intentFilter5);
        LocalBroadcastManager.getInstance(this).registerReceiver(syncStatusReceiver, intentFilter6);
    }

    /**
     * projectFile must be set before this is called, since its path is read unconditionally; the
     * layers path may be passed as null.
     */
    private void startSync(boolean withMerging) {
        Intent syncService = new Intent(DatabaseSyncActivity.this, DatabaseSyncService.class);
        if (withMerging) {
            syncService.setAction("realDeal");
        }
        syncService.putExtra(
                "projectUrl",
                projectFileUrl);
        
        syncService.putExtra(
                "sourceProjectPackageFile",
                projectFile.getAbsolutePath());
        
        syncService.putExtra(
                "sourceLayersPermissionsFile",
                layersFile != null ? layersFile.getAbsolutePath() : null);
        
        syncService.putExtra("projectName", projectName);
        // Set before the service starts so the back button is blocked at once.
        syncState = SyncState.DURING_SYNC;
        startService(syncService);
    }

    private void startArchiveDownload(Uri uri, Uri syncMeasurePermissionsUri) {
        
        String deviceId = DeviceIdPersister.getDeviceId(this);
        if(deviceId != null && !deviceId.isEmpty()) {
            uri = uri.buildUpon().appendQueryParameter(DatabaseSyncActivity.SYNC_URI_DEVICE_ID_PARAM, deviceId).build();
        }
        Log.i(TAG, "Attempting to download: " + uri.toString());
        // Both downloads are enqueued at once; their ids are how downloadFinishedReceiver tells
        // the two completions apart.
        projectDownloadId = downloadRequest(uri);
        if(syncMeasurePermissionsUri != null){
            layersDownloadId = downloadRequest(syncMeasurePermissionsUri);
        }
    }

    /**
     * Builds a visible-notification DownloadManager request, adds the session cookie header for
     * matching cookies, enqueues it, and returns the id.
     */
    private long downloadRequest(Uri uri) {
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDescription(getString(R.string.download_desc));
        request.setTitle(getString(R.string.download_name));
        PersistentCookieStore cookies = new PersistentCookieStore(getApplicationContext());
        List<Cookie> cks = cookies.getCookies();
        for (Cookie c : cks) {
            // Only the cookie name and value are sent, as one Cookie header per matching cookie.
            if (AUTH_COOKIE_NAME.equalsIgnoreCase(c.getName()) && cookieMatchesUri(c, uri)) {
                Log.i(TAG, "Setting auth cookie: " + c.getName());
                request.addRequestHeader("Cookie", c.getName() + "=" + c.getValue());
            }
        }
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setDestinationUri(null);

        DownloadManager dmanager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        return dmanager.enqueue(request);
    }

    /**
     * Example: a cookie for ".example.org" matches hosts "example.org" and "a.example.org" but not
     * "badexample.org". A secure cookie never matches a non-https URI, and a null host or domain
     * never matches.
     */
    private static boolean cookieMatchesUri(Cookie cookie, Uri uri) {
        String host = uri.getHost();
        String domain = cookie.getDomain();
        if (host == null || domain == null) {
            return false;
        }
        if (cookie.isSecure() && !"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        domain = domain.toLowerCase(Locale.US);
        if (domain.startsWith(".")) {
            domain = domain.substring(1);
        }
        // A domain that is empty after removing the dot, such as ".", matches nothing.
        return !domain.isEmpty() && (host.equals(domain) || host.endsWith("." + domain));
    }

    /**
     * Example: ["roads", "rivers"] is shown as "roads, rivers", and that text is saved in
     * currentMessage so a recreated screen can show it again.
     */
    private void showConflictingLayers(final String layers[]) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                conflictingLayersHead.setVisibility(View.VISIBLE);
                conflictingLayers.setVisibility(View.VISIBLE);
                StringBuilder builder = new StringBuilder();
                for (String layer : layers) {
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(layer);
                }
                currentMessage = builder.toString();
                conflictingLayers.setText(currentMessage);
                okButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                syncStatusMsg.setVisibility(View.GONE);
                // In CONFLICT_QUERY the OK button leads to continueSync and Cancel closes the
                // activity.
                syncState = SyncState.CONFLICT_QUERY;
            }
        });
    }

    private void showCheckingCompatibility() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentMessage = getString(R.string.sync_checking_compatibility);
                syncStatusMsg.setText(currentMessage);
                syncStatusMsg.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Every error ends in AFTER_SYNC with an OK button and no Cancel, so OK relaunches the app.
     */
    private void showError(final String msg) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                syncState = SyncState.AFTER_SYNC;
                currentMessage = msg;
                syncStatusMsg.setText(currentMessage);
                syncStatusMsg.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Marking the project synced and opening it happen on the calling thread, before the UI update
     * is posted.
     */
    private void showSyncedSuccessfully() {
        MapProjectManager.setProjectSynced(this, projectName);
        if (openAfterSyncing) {
            MapProjectManager.openProject(projectName, this);
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                syncState = SyncState.AFTER_SYNC;
                currentMessage = getString(R.string.sync_succeeded);
                syncStatusMsg.setText(currentMessage);
                syncStatusMsg.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
            }
        });

    }

    private void showCompatible() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentMessage = getString(R.string.sync_merging);
                syncStatusMsg.setText(currentMessage);
                syncStatusMsg.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showExtracting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentMessage = getString(R.string.sync_extracting);
                syncStatusMsg.setText(currentMessage);
                syncStatusMsg.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * DOWNLOADING, then DURING_SYNC, then optionally CONFLICT_QUERY and DURING_SYNC again, ending
     * in AFTER_SYNC on success or error.
     */
    private enum SyncState {
        DOWNLOADING, DURING_SYNC, CONFLICT_QUERY, AFTER_SYNC
    }

    /**
     * Error intents carry "errorMsg" and conflict intents carry "conflictingLayers"; any action
     * not listed is ignored.
     */
    private class SyncStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("syncService:errorInSync".equals(intent.getAction())) {
                showError(intent.getStringExtra("errorMsg"));
            } else if ("syncService:conflict".equals(intent.getAction())) {
                String[] conflictingLayers = intent.getStringArrayExtra("conflictingLayers");
                showConflictingLayers(conflictingLayers);
            } else if ("syncService:checkingCompatibility".equals(intent.getAction())) {
                showCheckingCompatibility();
            } else if ("syncService:synchronized".equals(intent.getAction())) {
                showSyncedSuccessfully();
            } else if ("syncService:compatible".equals(intent.getAction())) {
                showCompatible();
            } else if ("syncService:extracting".equals(intent.getAction())) {
                showExtracting();
            }
        }
    }


    /**
     * Completion broadcasts sent while the activity was stopped were missed, so each enqueued
     * download is checked again here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadFinishedReceiver, downloadFilter);
        checkDownloadFinishedWhileStopped(projectDownloadId);
        checkDownloadFinishedWhileStopped(layersDownloadId);
    }

    private void checkDownloadFinishedWhileStopped(long downloadId) {
        // Only checked while still DOWNLOADING, because running the receiver after the sync has
        // started would start it again.
        if (downloadId == -1L || syncState != SyncState.DOWNLOADING) {
            return;
        }
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        // -1 when the download row is gone, which is treated as not finished.
        int status = c.moveToFirst() ? c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) : -1;
        c.close();
        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
            // Reuses the receiver with a built intent so a download that finished while stopped
            // takes the same path as a live completion broadcast.
            downloadFinishedReceiver.onReceive(this, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
        }
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart.
        unregisterReceiver(downloadFinishedReceiver);
        super.onStop();
    }
}
