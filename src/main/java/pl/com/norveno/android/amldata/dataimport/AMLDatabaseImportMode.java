package pl.com.norveno.android.amldata.dataimport;

/**
 * How a forest data package is imported: into an emptied database, as an update of the data there, or as an update
 * of the wood and plan data of a date range (forced: without the range check).
 */
public enum AMLDatabaseImportMode {
	EMPTY_MODE, UPDATE_MODE, UPDATE_WOOD_MODE, UPDATE_WOOD_MODE_FORCED
}
