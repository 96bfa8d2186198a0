/*
 * Uploads a file to the measurement server on the IntentService worker thread and reports the
 * outcome by local broadcast. A request needs a non-empty path extra and stored login and password
 * values, then a GET to the login URL. Only when that succeeds is the file POSTed to the upload
 * URL with the session cookies. The fields httpClient, cookieJar and filePath are set in
 * onHandleIntent and read later by the two response handlers, so they must be assigned before the
 * GET starts.
 */
package pl.com.norveno.android.libs.mlasextension.dataexport;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.FileEntity;
import org.apache.http.message.BasicHeader;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.sync.SyncUtils;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ExportMeasurementService extends IntentService {

	private static final String TAG = ExportMeasurementService.class.getSimpleName();
	private static final boolean DEBUG = false;

	private static final int UPLOAD_TIMEOUT = 1200000; // 20 min

	/**
	 * Intent extra holding the path of the file to upload.
	 */
	public static final String FILE_PATH_TAG = "filePathTag";

	/**
	 * Action of the local broadcast; its RESULT_STATE_KEY extra holds a MeasurementExportResult.
	 */
	public static final String BROADCAST_EXPORT_KEY = "broadcastExportKey";
	public static final String RESULT_STATE_KEY = "resultStateKey";

	private SyncHttpClient httpClient;
	private CookieStore cookieJar;
	
	private String filePath; 

	public ExportMeasurementService() {
		super(ExportMeasurementService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing or empty path fails at once, with no network call.
		filePath = intent.getStringExtra(FILE_PATH_TAG);
		if(StringUtils.isNullOrEmpty(filePath)) {
			broadcastResult(MeasurementExportResult.FAILED);
			return ;
		}
		// Check for credentials, every further activity
		// requires them to be here.
		if(!hasLoginCredentials()) {
			broadcastResult(MeasurementExportResult.FAILED);
			return ;
		}

		final String url = SyncUtils.prepareLoginUrl(getApplicationContext());
		// initiate the cookie storage
		cookieJar = new PersistentCookieStore(getApplicationContext());
		// initiate the client
		httpClient = new SyncHttpClient();
		// The persistent store keeps the cookies set by the login response, which the upload later
		// turns into request headers.
		httpClient.setCookieStore(cookieJar);
		// setup the connection timeout. The value is twenty minutes.
		httpClient.setTimeout(UPLOAD_TIMEOUT);

		// IMPORTANT: adjust the synchronization response handlers to the
		// synchronization mode.
		loginResponse.setUseSynchronousMode(true);
		// In synchronous mode the callbacks run on the calling worker thread instead of being
		// posted through a Handler, so the login and upload chain finishes inside onHandleIntent.
		uploadResponse.setUseSynchronousMode(true);

		// The upload call is nested in loginResponse.onSuccess, so this GET drives the whole
		// export.
		httpClient.get(url, loginResponse);
	}

	private boolean hasLoginCredentials() {
		return !StringUtils.isNullOrEmpty(AppProperties.getInstance().getMeasurementServerLoginCredentials()) && !StringUtils.isNullOrEmpty(AppProperties.getInstance().getMeasurementServerPassCredentials());
	}

	private String prepareUploadUrl() {
		return getString(R.string.synchronization_url) + getString(R.string.synchronization_upload);
	}

	/**
	 * Any failed upload, including a non-2xx status, broadcasts FAILED, and any success broadcasts
	 * SUCCESS.
	 */
	AsyncHttpResponseHandler uploadResponse = new AsyncHttpResponseHandler() {

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
			broadcastResult(MeasurementExportResult.FAILED);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			broadcastResult(MeasurementExportResult.SUCCESS);
		}
	};

	AsyncHttpResponseHandler loginResponse = new AsyncHttpResponseHandler() {

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
			broadcastResult(MeasurementExportResult.FAILED);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			final String destinationUrl = prepareUploadUrl();

			// The file is checked only after login; if it has gone, FAILED is broadcast and
			// nothing is uploaded.
			File fileToUpload = new File(filePath);
			if (!fileToUpload.exists()) {
				broadcastResult(MeasurementExportResult.FAILED);
			} else {
				// The body is the raw file with the zip MIME type from resources, which is also
				// passed as the POST content type.
				HttpEntity entity = new FileEntity(fileToUpload, getString(R.string.synchronization_zip_mime_type));
				Header[] cookieHeaders = prepareCookie(cookieJar.getCookies());

				httpClient.post(getApplicationContext(), destinationUrl, cookieHeaders, entity, getString(R.string.synchronization_zip_mime_type), uploadResponse);
			}
		}

		private Header[] prepareCookie(List<Cookie> cookies) {
			// Each cookie becomes its own header with value "name=value", e.g. a cookie a with
			// value 1 gives "a=1"; an empty cookie list gives an empty array.
			Header[] headers = new Header[cookies.size()];

			for (int i = 0; i < cookies.size(); i++) {
				Cookie c = cookies.get(i);
				headers[i] = new BasicHeader(getString(R.string.synchronization_cookie_header_name), c.getName() + "=" + c.getValue());
			}

			return headers;
		}
	};

	private void broadcastResult(MeasurementExportResult result) {
		Intent intent = new Intent(BROADCAST_EXPORT_KEY);
		intent.putExtra(RESULT_STATE_KEY, result);
		// LocalBroadcastManager delivers only to receivers in this app's process that registered
		// for BROADCAST_EXPORT_KEY.
		LocalBroadcastManager.getInstance(ExportMeasurementService.this).sendBroadcast(intent);
	}
}
