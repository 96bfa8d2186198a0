package pl.com.norveno.android.mapview.maptools;

public enum MapToolStatus {
	/** Created, not yet executed. */
	READY,
	/** Executing on a map component. */
	EXECUTING,
	/** Finished; it cannot be executed again. */
	FINISHED
}
