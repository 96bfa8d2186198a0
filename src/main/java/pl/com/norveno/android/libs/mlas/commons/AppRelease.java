package pl.com.norveno.android.libs.mlas.commons;

/**
 * Holds the release version registered by the application at start-up.
 */
public final class AppRelease {

	private static AppReleaseVersion version = null;

	private AppRelease() {
	}

	public static synchronized void registerVersion(AppReleaseVersion releaseVersion) {
		version = releaseVersion;
	}

	public static synchronized boolean wasVersionRegistered() {
		return version != null;
	}

	public static synchronized AppReleaseVersion getVersion() {
		return version;
	}
}
