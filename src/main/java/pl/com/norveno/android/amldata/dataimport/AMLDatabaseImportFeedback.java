package pl.com.norveno.android.amldata.dataimport;

/**
 * Told by AMLDatabaseImportTask how the import goes.
 */
public abstract class AMLDatabaseImportFeedback {

	public abstract void onImportProgress(String info);

	public abstract void onImportFinish(AMLDatabaseImportResult result);
}
