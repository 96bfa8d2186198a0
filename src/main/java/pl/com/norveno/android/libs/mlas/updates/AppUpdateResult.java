package pl.com.norveno.android.libs.mlas.updates;

/**
 * Result of an update check, sent under "resultStateKey" in the local broadcast
 * "broadcastUpdateKey".
 */
public enum AppUpdateResult {
	/** A newer version of this app was found. */
	UPDATE_AVAILABLE,
	/** The installed version is the newest. */
	UPDATE_NOT_AVAILABLE,
	/** The update file lists no entry for this app code and version. */
	VERSION_NOT_MATCH,
	/** The update file could not be read. */
	CONNECTION_ERROR
}
