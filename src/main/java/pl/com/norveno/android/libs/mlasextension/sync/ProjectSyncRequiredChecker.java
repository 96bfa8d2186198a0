/*
 * Asks the sync server whether a project's local copy is stale and, if it is, flags the project
 * and announces it with a local broadcast. The check runs only for a project that is not already
 * flagged. It makes two chained asynchronous GETs on one client: a login, then a check request
 * sent from the login's success callback. A success response to the check marks the project, while
 * a failure response to either request leaves the project unflagged.
 */
package pl.com.norveno.android.libs.mlasextension.sync;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlasextension.R;

public class ProjectSyncRequiredChecker {
	private static final String TAG = ProjectSyncRequiredChecker.class.getSimpleName();

	/**
	 * Action of the local broadcast sent once a project has been flagged for sync.
	 */
	public static final String STATUS_PROJECT_NEEDS_SYNC	=  "syncChecker:projectNeedsSync";

	private static final String TIMESTAMP_REQUEST_PARAM = "timestamp";

	public  static void checkIfProjectNeedsSync(final Context appContext, final String projectName){
		if(MapProjectManager.projectNeedsSync(appContext,projectName) == false){
			final AsyncHttpClient client = new AsyncHttpClient();
			//try to login first:
			final String loginUrl = SyncUtils.prepareLoginUrl(appContext);
			client.get(loginUrl, new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] arg1, byte[] arg2,
						Throwable arg3) {
					//do nothing..
				}

				@Override
				public void onSuccess(int statusCode, Header[] arg1, byte[] arg2) {
					//prepare url
					final String checkUrl = appContext.getString(R.string.synchronization_url) + appContext.getString(R.string.synchronization_check);
					Log.d(TAG, "Checking if project needs sync: "+checkUrl);
					// The timestamp of the project's last synced copy goes out as the timestamp
					// query parameter.
					Long localTimestamp = MapProjectManager.getProjectSyncedCopyTimestamp(projectName);
					RequestParams params = new RequestParams(TIMESTAMP_REQUEST_PARAM, localTimestamp);
					client.get(checkUrl, params, new AsyncHttpResponseHandler(){

						@Override
						public void onFailure(int statusCode, Header[] arg1, byte[] arg2, Throwable arg3) {
							// A non-success status from the check is read as the project being up
							// to date.
							Log.d(TAG,"No need for project sync ("+statusCode+")");
						}

						@Override
						public void onSuccess(int statusCode, Header[] arg1, byte[] arg2) {
							Log.d(TAG,"Project needs synchronization ("+statusCode+")");
							MapProjectManager.setProjectNeedsSync(appContext,projectName);
							LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(STATUS_PROJECT_NEEDS_SYNC));
						}

					});
				}
			});
		}
	}

}
