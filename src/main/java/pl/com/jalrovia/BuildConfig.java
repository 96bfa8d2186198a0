package pl.com.jalrovia;

/**
 * Stands in for the BuildConfig that the Android build generates; only the application id is used.
 * It must equal the app package so the FileProvider authority in the manifest matches.
 */
public final class BuildConfig {
	public static final String APPLICATION_ID = "pl.com.norveno.android.apps.mlaspro";
}
