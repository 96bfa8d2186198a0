package pl.com.norveno.android.services;

import android.content.Context;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

/**
 * What an importer needs of the service that runs it: a context, the meta database and the places it reports to.
 */
public interface ImporterDelegate {

	Context getContext();

	MetaDatabaseHelper getHelper();

	void onImportFinished(boolean success);

	void onTableExists(String newTableName);

	void onTableNameExists(String filePath);

	void onTooManyRasters(int maxRasters);
}
