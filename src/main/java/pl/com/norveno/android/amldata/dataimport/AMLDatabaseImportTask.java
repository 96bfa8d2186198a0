/*
 * Runs one data import into the application's vector database. It picks the database, attaches a
 * SILP.db found in the data directory under an alias, and opens a single transaction. Inside it,
 * the task either refreshes the chosen wood-data groups, or clears old data, imports shapefile
 * geometry and copies SILP tables as laid down in XML definitions in raw resources. Progress and
 * the final result go to the feedback object. The task also serves as the import context passed to
 * the shapefile and per-table tasks, which share its resources, cached text reader and lazily
 * built style list. startImport is the entry point.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jsqlite.Database;
import jsqlite.Stmt;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.JSqliteDatabaseHelper;
import pl.com.norveno.android.amldata.JSqliteError;
import pl.com.norveno.android.amldata.JSqliteExceptionParser;
import pl.com.norveno.android.amldata.silp.SilpUpdateHelper;
import pl.com.norveno.android.libs.commons.content.res.CachedRawResourcesTextReader;
import pl.com.norveno.android.libs.commons.content.res.RawResourcesTextReader;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorDatabaseCache;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class AMLDatabaseImportTask implements AMLDatabaseImportContext{

	private static final String TAG = AMLDatabaseImportTask.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	/**
	 * Both the SILP file and its alias are used by startImport. The alias is also put in place of
	 * ${dbAlias} in the SQL scripts so they address the attached schema.
	 */
	public static final String SILP_DB_FILE_NAME = "SILP.db";
	public static final String SILP_DB_ALIAS = "SILP_DB";
	private static final String CHARSET_NAME_DEFAULT = "UTF-8";
	
	private final AMLDatabaseImportFeedback importFeedback;
	
	@SuppressWarnings("unused")
	private final File mediaDir;
	
	private final Resources resources;
	/**
	 * Reads raw SQL, XML-related and style text as UTF-8 through a caching reader shared with the
	 * import tasks via the context methods.
	 */
	private final RawResourcesTextReader rawResTextReader;
	
	private final AMLDatabaseImportMode importMode;
	/**
	 * Read only in the two wood update modes, both to delete old rows and to pick the XML
	 * definitions to run.
	 */
	private final List<AMLDatabaseWoodUpdateItem> updateOptions;
	
	private final MetaDatabaseHelper dbHelper;
	/**
	 * Stays null until getPredefinedStyleDefinitions first runs, then holds the parsed list for
	 * the life of this task.
	 */
	private List<PredefinedMapLayerStyleDefinition> predefinedMapLayerStyleDefinitions;

	public AMLDatabaseImportTask(Context ctx, AMLDatabaseImportFeedback importFeedback, 
			AMLDatabaseImportMode importMode, List<AMLDatabaseWoodUpdateItem> updateOptions,
			MetaDatabaseHelper dbHelper) {
		super();
		// Resolves the multimedia directory under the application's base file path.
		mediaDir = new File(AppProperties.getInstance().getBaseFilePath(), ctx.getString(R.string.multimedia_dir));
		this.updateOptions = updateOptions;
		this.importFeedback = importFeedback;
		this.resources = ctx.getResources();
		this.rawResTextReader = new CachedRawResourcesTextReader(ctx.getResources(), CHARSET_NAME_DEFAULT);
		this.importMode = importMode;
		this.dbHelper = dbHelper;
	}
	
	private boolean deleteCacheDbFiles() {
		return VectorDatabaseCache.deleteDbFile();
	}
	
	private void updateProgress(String value){
		importFeedback.onImportProgress(value);
	}
	
	/**
	 * importResult is set to the current stage before each step, so when an exception ends the
	 * import it reports the stage that failed.
	 */
	public void startImport(String dataDirectoryPath){
		//database preparation before start data import to created db
		AMLDatabaseImportResult importResult = AMLDatabaseImportResult.FAILED_ON_INITIALIZATION;
		// Runs before the try block: it resets the stored map placement and deletes the vector
		// cache file before any database work.
		prepareDatabaseBeforeImport();
		
		//data import process
		AMLDatabase dataDb = null;
		boolean transactionCommited = false;
		boolean attachedDb = false;
		try {
			String dataDirectory = dataDirectoryPath;
			
			// Both branches return the same database singleton and differ only in the progress
			// message. The flag also decides below whether existing data may need removing.
			boolean createNewDb = !new File(AppProperties.getInstance().getVectorDbPath()).exists();
			if (createNewDb) {
				dataDb = createNewDbToImport();
			}else{
				dataDb = prepareExistingDbToImport();
			}

			File silpDb = new File(dataDirectory, SILP_DB_FILE_NAME);
			// Attachment happens only when SILP.db is present. The same flag drives SILP
			// validation, the SILP import and the detach in the finally block.
			attachedDb = silpDb.exists();
			if (attachedDb) {
				JSqliteDatabaseHelper.attachDatabase(dataDb, silpDb.getAbsolutePath(), SILP_DB_ALIAS);
			}
			dataDb.beginTransaction();
			// Despite its name, the flag means a transaction is open and must be committed or
			// rolled back. The catch blocks clear it after rolling back.
			transactionCommited = true;
			// Wood updates need the attached SILP database. In a wood mode without SILP.db,
			// control falls through to the geometry import path.
			if (attachedDb && (importMode == AMLDatabaseImportMode.UPDATE_WOOD_MODE || importMode == AMLDatabaseImportMode.UPDATE_WOOD_MODE_FORCED)) {
				//UPDATE_WOOD_MODE
				importResult = AMLDatabaseImportResult.FAILED_ON_UPDATING_PROJECT;
				publishProgress(resources.getString(R.string.data_import_remove_existing_data));
				
				// Old rows for every selected item are removed before any copying starts.
				for (AMLDatabaseWoodUpdateItem item : updateOptions) {
					SilpUpdateHelper.removeOldData(dataDb, item);
				}
				
				updateDataFromAttachedSilpDb(dataDb, updateOptions);
				//update successfully ended
				importResult = AMLDatabaseImportResult.SUCCESS;
				
				publishImportFinish(importResult);

				// This return, like the one after the duplicate check, still passes through the
				// finally block, which commits and detaches.
				return;
			}
			
			if (attachedDb && importMode == AMLDatabaseImportMode.UPDATE_MODE) {
				//normal mode - checks if still valid
				boolean validationResult = validateAttachedDatabaseDuplicates(dataDb);
				if (!validationResult) {
					publishImportFinish(AMLDatabaseImportResult.FAILED_ON_SILP_DATA_DUPLICATES_CHECK);
					return;
				}
			}
			
			// EMPTY_MODE clears previously imported geometry and SILP data only when the database
			// already existed. A newly created one has nothing to remove.
			if (!createNewDb && importMode == AMLDatabaseImportMode.EMPTY_MODE) {
				importResult = AMLDatabaseImportResult.FAILED_ON_REMOVE_EXISTING_DATA;
				removeExistingImportedData(dataDb);
			}
			
			//geometry import
			importResult = AMLDatabaseImportResult.FAILED_ON_GEOMETRY;
			// The shapefile task receives this object as its import context, so its progress
			// reaches the same feedback.
			ShpFileImportTask shpImportTask = ShpFileImportTaskFactory.getInstance().createTask();
			shpImportTask.importGeometry(dataDb, dataDirectory, this, dbHelper);
			//SILP data import 
			if (attachedDb) {
				importResult = AMLDatabaseImportResult.FAILED_ON_SILP_DATA;
				importDataFromAttachedSilpDb(dataDb);
			}
			importResult = AMLDatabaseImportResult.SUCCESS;
			
		} catch (jsqlite.Exception e) {
			if (transactionCommited) {
				transactionCommited = false;
				rollbackTransaction(dataDb);
			}
			
			JSqliteError jsqliteError = JSqliteExceptionParser.parse(e);
			
			Log.e(TAG, "jsqlite.Exception: " + e.toString());
			// Only errors from the SILP copy stage get finer result codes. For example, a
			// unique-key violation while copying becomes FAILED_ON_SILP_DATA_PRIMARY_KEY; an error
			// in any other stage keeps that stage's code.
			if (importResult == AMLDatabaseImportResult.FAILED_ON_SILP_DATA) {
				if (jsqliteError == JSqliteError.PRIMARY_KEY_MUST_BE_UNIQUE) {
					importResult = AMLDatabaseImportResult.FAILED_ON_SILP_DATA_PRIMARY_KEY;
				}else if(jsqliteError == JSqliteError.DATABASE_DISK_IMAGE_IS_MALFORMED){
					importResult = AMLDatabaseImportResult.FAILED_ON_SILP_DATA_MALFORMED_DB;
				}else{
					e.printStackTrace();
				}
			}else{
				e.printStackTrace();
			}
		} catch (IOException | RuntimeException e) {
			if (transactionCommited) {
				transactionCommited = false;
				rollbackTransaction(dataDb);
			}
			Log.e(TAG, "Import failed: " + e.toString());
			e.printStackTrace();
		} finally{
			// Every caught exception, including the IllegalStateException from XML parsing or
			// INT_NUM base selection, rolls back and clears the flag, so only completed work or
			// early returns are committed here.
			if (transactionCommited) {
				publishProgress(resources.getString(R.string.shp_import_import_ending));
				try {
					dataDb.commitTransaction();
				} catch (jsqlite.Exception e) {
					// Nothing was stored: the transaction still open is undone and the import is
					// reported as failed.
					e.printStackTrace();
					rollbackTransaction(dataDb);
					importResult = AMLDatabaseImportResult.FAILED_ON_UPDATING_PROJECT;
				}
			}
			// A "database is locked" error while detaching is swallowed. Any other
			// IllegalStateException is rethrown, which skips the final publishImportFinish.
			if (attachedDb) {
				try {
					JSqliteDatabaseHelper.detachDatabase(dataDb, SILP_DB_ALIAS);
				} catch (IllegalStateException e) {
					if (!( e.getCause() instanceof jsqlite.Exception
						&& JSqliteExceptionParser.parse((jsqlite.Exception)e.getCause()) == JSqliteError.DATABASE_IS_LOCKED)) {
						throw e;
					}
				}
			}
		}
		publishImportFinish(importResult);
	}
	
	/**
	 * Rollback errors are only printed, so callers carry on and report their own failure code.
	 */
	private void rollbackTransaction(AMLDatabase dataDb) {
		publishProgress(resources.getString(R.string.shp_import_import_ending));
		try {
			dataDb.rollbackTransaction();
		} catch (jsqlite.Exception e) {
			e.printStackTrace();
		}
	}

	private void removeExistingImportedData(AMLDatabase dataDb) throws jsqlite.Exception {
		publishProgress(resources.getString(R.string.data_import_remove_existing_data));
		
		// The two scripts run in this order, geometry first and SILP data second, each as one exec
		// call.
		final String sqlCmd = rawResTextReader.readText(R.raw.aml_import_remove_imported_geometry);		
		dataDb.exec(sqlCmd, null);
		
		final String sqlCmdSilp = rawResTextReader.readText(R.raw.aml_import_remove_imported_silp_data);
		dataDb.exec(sqlCmdSilp, null);
	}

	private boolean validateAttachedDatabaseDuplicates(AMLDatabase dataDb) throws IOException, jsqlite.Exception {
		// The script is read from a raw resource, and its alias placeholder is replaced so the
		// query runs against the attached SILP schema.
		String sqlCmd = rawResTextReader.readText(R.raw.aml_import_silp_forest_range_duplicates_check)
						.replace("${dbAlias}", SILP_DB_ALIAS);
		
		Stmt selectStmt = dataDb.prepare(sqlCmd);
		
		try {
			//returned records means validation failed
			return !selectStmt.step();
		}finally{
			selectStmt.close();
		}
	}

	private void importDataFromAttachedSilpDb(Database dataDb) throws IOException, jsqlite.Exception {
		// The -1 pair tells the XML reader to take children_count from this file's root tag and
		// start counting from -1.
		execImportFromAttachedSilpDb(dataDb, R.raw.aml_import_silp_plan, -1, -1);
	}
	
	private void updateDataFromAttachedSilpDb(Database dataDb, List<AMLDatabaseWoodUpdateItem> updateOptions) throws IOException, jsqlite.Exception{
		
		// The table total over all items lets one percentage span every update file. The index
		// returned by each run is passed into the next. For example, 3 and 5 tables give a total
		// of 8; the first file ends at index 2, and the second file's first tag reaches index 3,
		// giving 3*100/8 = 37%.
		int childrenCount = countNumberOfTables(updateOptions);
		int childrenIndex = -1;
		
		for (AMLDatabaseWoodUpdateItem item : updateOptions) {
			childrenIndex = execImportFromAttachedSilpDb(dataDb, getResourceOfUpdate(item), childrenCount, childrenIndex);
		}
	
	}

	private int countNumberOfTables(List<AMLDatabaseWoodUpdateItem> updateOptions) throws IOException {
		int counter = 0;
		
		for (AMLDatabaseWoodUpdateItem item : updateOptions) {
			counter += getNumberOfTables(item);
		}
		
		return counter;
	}

	/**
	 * Reads only the root tag's children_count. An item with no definition (-1) counts 0, and a
	 * missing attribute makes Integer.valueOf throw NumberFormatException.
	 */
	private int getNumberOfTables(AMLDatabaseWoodUpdateItem item)
			throws IOException {
		
		XmlPullParser parser;
		int numberOfTables = 0;
		
		Integer importDef = getResourceOfUpdate(item);
		if (importDef != -1) {
			parser = null;
			try {
				parser = XmlPullParserFactory.newInstance().newPullParser();
				InputStream inStream = resources.openRawResource(importDef);
				try {
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					parser.setInput(inStream, null);
					parser.nextTag();
					numberOfTables = Integer.valueOf(parser.getAttributeValue(null, "children_count"));
				}finally{
					inStream.close();
				}
			} catch (XmlPullParserException e) {
				if (parser != null) {
					Log.e(TAG, "Error in line number: " + parser.getLineNumber());
				}
				// Parser errors are wrapped as IllegalStateException, which startImport catches as
				// a RuntimeException.
				throw new IllegalStateException("XmlPullParserException: " + e.getMessage(), e);
			}
		}
		
		return numberOfTables;
	}

	private Integer getResourceOfUpdate(AMLDatabaseWoodUpdateItem item) {
		Integer resourceId;
		
		// Each known option maps to its XML update definition. Any other option yields -1, which
		// the callers treat as nothing to import.
		switch (item.importOption) {
		case MAGAZYN:
			resourceId = R.raw.aml_update_silp_magazyn;
			break;
		case PLANYPROJ:
			resourceId = R.raw.aml_update_silp_projekty_planow;
			break;
		case PLANY:
			resourceId = R.raw.aml_update_silp_plany;
			break;
		case ZLECENIA:
			resourceId = R.raw.aml_update_silp_zlecenia;
			break;
		case ZESTAWIENIA:
			resourceId = R.raw.aml_update_silp_zestawienia;
			break;
		default:
			resourceId = -1;
			break;
		}
		
		return resourceId;
	}

	private int execImportFromAttachedSilpDb(Database dataDb, Integer importDef, int childrenCount, int childrenIndex) throws IOException,jsqlite.Exception  {
		XmlPullParser parser;
		// Stays 0 when there is no definition, and that value becomes the returned index.
		int lastChildrenIndex = 0;
		if (importDef != -1) {
			parser = null;
			try {
				parser = XmlPullParserFactory.newInstance().newPullParser();
				InputStream inStream = resources.openRawResource(importDef);
				try {
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					parser.setInput(inStream, null);
					parser.nextTag();
					lastChildrenIndex = importDataFromAttachedSilpDbWithXmlParser(dataDb, parser, childrenCount, childrenIndex);
				}finally{
					inStream.close();
				}
			} catch (XmlPullParserException e) {
				if (parser != null) {
					Log.e(TAG, "Error in line number: " + parser.getLineNumber());
				}
				throw new IllegalStateException("XmlPullParserException: " + e.getMessage(), e);
			}
		}
		
		return lastChildrenIndex;
	}

	private int importDataFromAttachedSilpDbWithXmlParser(Database dataDb, XmlPullParser xmlParser, int childrenCount, int childrenIndex) throws XmlPullParserException, IOException, jsqlite.Exception {
		// The root element must be silp_table_import, otherwise the parser throws
		// XmlPullParserException.
		xmlParser.require(XmlPullParser.START_TAG, null, "silp_table_import");

		
		final String numberOfChildrenStr = xmlParser.getAttributeValue(null, "children_count");
		// A count of -1 marks a standalone run, so the total and the starting index come from this
		// file alone.
		if (childrenCount == -1) {
			childrenCount = Integer.valueOf(numberOfChildrenStr);
			childrenIndex = -1;
		}

		final String progressMessageFormat = resources.getString(R.string.silp_import_import_data);
		
		// The base is fetched once per definition file and shared by every INT_NUM-aware table
		// task it creates.
		Long intNumBase = prepareIntNumBaseValue(dataDb);
		if (intNumBase == null) {
			throw new IllegalStateException("Problem with INT_NUM base generation.");
		}
		
		// Every start tag seen by this loop counts as one table and advances the progress. A tag
		// name not listed here aborts the import with IllegalStateException.
		while(xmlParser.next() != XmlPullParser.END_DOCUMENT){
			
			if (xmlParser.getEventType() == XmlPullParser.START_TAG) {
				childrenIndex++;
				publishProgress(String.format(progressMessageFormat, Integer.valueOf(childrenIndex*100/childrenCount)));
				if (StringUtils.equals(xmlParser.getName(), "full_copy")) {
					new FullCopyTableImportTask(this)
						.importData(dataDb, xmlParser);
					
				}else if(StringUtils.equals(xmlParser.getName(), "copy_if_not_exists")){
					new CopyIfNotExistsOfSilpTableImportTask(this)
						.importData(dataDb, xmlParser);
					
				}else if(StringUtils.equals(xmlParser.getName(), "full_copy_with_int_num_columns")){
					new FullCopyWithIntNumColumnsTableImportTask(this, intNumBase)
						.importData(dataDb, xmlParser);
					
				}else if (StringUtils.equals(xmlParser.getName(), "partial_copy_with_int_num_columns")) {
					new PartialCopyWithIntNumColumnsTableImportTask(this, intNumBase)
						.importData(dataDb, xmlParser);
					
				}else if(StringUtils.equals(xmlParser.getName(), "copy_with_int_num_columns_if_not_exists")){
					new CopyWithIntNumColumnsIfNotExistsTableImportTask(this, intNumBase)
					.importData(dataDb, xmlParser);
					
				} else {
					throw new IllegalStateException("Unexpected tag name: " + xmlParser.getName());
				}
			}
			
		}
		
		return childrenIndex;

	}

	/**
	 * Exactly one row is accepted. No rows returns null, which the caller turns into an exception,
	 * and a second row throws at once.
	 */
	private Long prepareIntNumBaseValue(Database dataDb) throws jsqlite.Exception {
		String sql = rawResTextReader.readText(R.raw.aml_import_silp_select_int_num_base)
				.replace("${dbAlias}", SILP_DB_ALIAS);
		
		Stmt queryStmt = dataDb.prepare(sql);
		try {
			if (queryStmt.step()) {
				long intNumBase = queryStmt.column_long(0);
				
				if (queryStmt.step()) {
					throw new IllegalStateException("More than one result of INT_NUM base selection.");
				}
				
				return Long.valueOf(intNumBase);
			}
		}finally{
			queryStmt.close();
		}
		
		return null;
	}

	private AMLDatabase prepareExistingDbToImport() throws jsqlite.Exception, IOException {
		
		publishProgress(resources.getString(R.string.data_import_prepare_db));
		
		return AMLDatabase.getInstance();
	}

	private AMLDatabase createNewDbToImport() throws jsqlite.Exception, IOException {
		
		publishProgress(resources.getString(R.string.data_import_create_structure));
		
		return AMLDatabase.getInstance();
	}
	
	private void prepareDatabaseBeforeImport(){
		// Clears the remembered map position before the data it pointed at is replaced.
		AppProperties.getInstance().setLastMapPlacement(0.0, 0.0, -1.0, 0);
		final boolean databaseExist = (new File(AMLDatabase.getDbPathDefault())).exists();
		if (databaseExist) {
			deleteCacheDbFiles();
		}
	}
	
	private void publishImportFinish(AMLDatabaseImportResult importResult) {
		importFeedback.onImportFinish(importResult);
	}
	
	//------------------- AMLDatabaseImportContext implementation -------------------

	@Override
	public String getResourceEntryName(int resId) {
		return resources.getResourceEntryName(resId);
	}
	
	@Override
	public String getStringResources(int stringResId) {
		return resources.getString(stringResId);
	}

	@Override
	public String getTextFromRawResources(int rawResId) {
		return rawResTextReader.readText(rawResId);
	}

	@Override
	public void publishProgress(String info) {
		updateProgress(info);
	}
	
	@Override
	public List<PredefinedMapLayerStyleDefinition> getPredefinedStyleDefinitions() {
		// Each line must split on ';' into exactly three fields, otherwise it is skipped with a
		// warning. For example, "a;b;c" is kept, while "a;b;" splits into two fields, because Java
		// drops trailing empty strings, and is skipped.
		if (predefinedMapLayerStyleDefinitions == null) {
			final List<String> predefinedStyleDefinitionLines = rawResTextReader.readLines(R.raw.layer_styles);
			predefinedMapLayerStyleDefinitions = new ArrayList<PredefinedMapLayerStyleDefinition>(predefinedStyleDefinitionLines.size());
			for (String s: predefinedStyleDefinitionLines) {
				String[] predefinedStyleDef = s.split(";");
				if (predefinedStyleDef.length == 3) {
					predefinedMapLayerStyleDefinitions.add(new PredefinedMapLayerStyleDefinition(predefinedStyleDef[0], predefinedStyleDef[1], predefinedStyleDef[2]));
				} else {
					Log.w(TAG, "Invalid predefined style definition, skipping");
				}
			}
		}
		return predefinedMapLayerStyleDefinitions;
	}

}
