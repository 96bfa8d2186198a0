/*
 * Shares a map project by exporting it to a zip and posting that zip to a server, then reports the
 * outcome through local broadcasts. An intent with a project name marks the share service as
 * running and starts the export, which passes this service in as its callback handler. On a
 * successful export the zip is uploaded. A new project goes to the share URL, while an already
 * shared one goes to the update URL built from its stored URL partial. The upload's success and
 * failure handlers both delete the zip, broadcast a status and mark the service as stopped.
 */
package pl.com.norveno.android.libs.mlasextension.sync;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;

import pl.com.norveno.android.libs.mapdata.projects.MapProjectExporter;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.services.ServiceStatusPersister;

public class DatabaseShareService extends IntentService implements MapProjectExporter.OnMapProjectExportedHandler {

    public final static String PROJECT_NAME_PARAM = "projectName";
    /**
     * Extra key on the STATUS_SHARED broadcast, which carries the server's response body.
     */
    public final static String PROJECT_URL_PARTIAL_PARAM = "projectUrlPartial";

    /**
     * Both status values are used as intent actions for LocalBroadcastManager, so receivers must
     * register for these exact strings.
     */
    public static final String STATUS_SHARED = "shared";
    public static final String STATUS_ERROR = "sharingError";

    private static final String TAG = DatabaseShareService.class.getSimpleName();

    public DatabaseShareService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Log.d(TAG, "Received intent: " + intent.toString());

        final String projectName = intent.getStringExtra(PROJECT_NAME_PARAM);
        if (projectName != null) {
            // The running flag is cleared again in onExportError and in both upload callbacks.
            ServiceStatusPersister.setShareServiceRunning(this);
            Log.d(TAG, "Exporting project " + projectName);
            // The exporter reports back to this service through onMapProjectExported or
            // onExportError.
            MapProjectExporter.export(projectName, this);

        } else {
            Log.w(TAG, "No project name, ignoring");
        }
    }


    @Override
    public void onMapProjectExported(final String projectName, final File zipFile) {
        Log.d(TAG, "Project exported, uploading to server");

        uploadFile(projectName, zipFile);


    }

    @Override
    public void onExportError() {
        // When the export fails, no upload is attempted, so the flag is cleared and the error is
        // broadcast here.
        ServiceStatusPersister.setShareServiceStopped(this);
        final Intent sharingErrorIntent = new Intent(STATUS_ERROR);
        LocalBroadcastManager.getInstance(this).sendBroadcast(sharingErrorIntent);
    }

    private void uploadFile(final String projectName, final File zipFile) {

        final AsyncHttpClient client = new AsyncHttpClient();
        // The timeout is given in milliseconds, so 20 * 1000 * 60 = 1,200,000 ms, or 20 minutes
        // for posting the zip.
        client.setTimeout(20 * 1000 * 60);

        String url;


        // A project that is already shared is re-uploaded to its existing location. Any other
        // project goes to the generic share URL.
        if (MapProjectManager.isProjectShared(projectName)) {
            final String projectUrlPartial = MapProjectManager.getProjectSharedUrlPartial(projectName);
            // When the partial already begins with a slash, the slash in front of the placeholder
            // is replaced as well, so none is doubled. For example, "…/{p}" with "/team/x.zip"
            // gives "…/team/x.zip". If the template has no matching token, the URL stays
            // unchanged.
            final String p = projectUrlPartial.startsWith("/") ? "/{p}" : "{p}";
            url = getString(R.string.update_url);
            url = url.replace(p, projectUrlPartial);

        } else {
            url = getString(R.string.share_url);
        }
        Log.d(TAG, "Uploading to " + url);

        final RequestParams p = new RequestParams();
        try {
            p.put("file", zipFile);

            client.post(url, p, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {

                    final Intent sharedIntent = new Intent(STATUS_SHARED);
                    // The response body is decoded with the platform default charset and passed on
                    // as the project's URL partial.
                    sharedIntent.putExtra(PROJECT_URL_PARTIAL_PARAM, new String(responseBody));
                    LocalBroadcastManager.getInstance(DatabaseShareService.this).sendBroadcast(sharedIntent);

                    // The exported zip is temporary and is deleted whether the upload succeeds or
                    // fails.
                    zipFile.delete();
                    ServiceStatusPersister.setShareServiceStopped(DatabaseShareService.this);
                }

                @Override
                public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
                    // A connect timeout is recognised through the error's cause. For other
                    // failures, the server's body is logged when one was returned.
                    if (error.getCause() instanceof ConnectTimeoutException) {
                        Log.e(TAG, "Connection timeout");
                    } else if (responseBody != null) {
                        Log.e(TAG, new String(responseBody));
                    }


                    final Intent sharingErrorIntent = new Intent(STATUS_ERROR);
                    LocalBroadcastManager.getInstance(DatabaseShareService.this).sendBroadcast(sharingErrorIntent);

                    zipFile.delete();
                    ServiceStatusPersister.setShareServiceStopped(DatabaseShareService.this);
                }
            });
        } catch (final FileNotFoundException e) {
            // A missing zip is only logged here. No status broadcast is sent on this path.
            Log.e(TAG, "Cannot upload file: " + zipFile.getName() + " due to error: " + e.getMessage());
        }
    }


}
