/*
 * Builds the sync server's login URL by appending a login suffix, filled with a login and
 * password, to the synchronization base URL.
 */
package pl.com.norveno.android.libs.mlasextension.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.Locale;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SyncUtils {
	private static final String TAG = SyncUtils.class.getSimpleName();

	/**
	 * Uses the measurement-server credentials held by AppProperties.
	 */
	public static String prepareLoginUrl(Context context) {

		return prepareLoginUrl(context, AppProperties.getInstance().getMeasurementServerLoginCredentials(), AppProperties.getInstance().getMeasurementServerPassCredentials());
	}
	public static String prepareLoginUrl(Context context, String login, String password) {
		StringBuilder sb = new StringBuilder();
		sb.append(context.getString(R.string.synchronization_url));

		// Both credentials are percent-encoded with Uri.encode, so characters such as & or spaces
		// cannot break the URL's query.
		String suffix = String.format(Locale.ENGLISH, context.getString(R.string.synchronization_login), Uri.encode(login), Uri.encode(password));
		sb.append(suffix);
		// the full url carries the credentials, so only the server part is logged
		Log.d(TAG,"Logging in with url: " + context.getString(R.string.synchronization_url));
		return sb.toString();
	}
}
