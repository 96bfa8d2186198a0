/*
 * Background service that imports vector data packages from a picked file or directory and reports
 * back through local broadcasts. onHandleIntent checks the path and unzips archives into an
 * extraction directory. It then collects each directory holding a file that ends in the extension
 * and checks that some file name starts with a known vector layer name. After that it runs one
 * import task per directory. Task callbacks reach publishProgress and publishResult through
 * importFeedback; both share packageCounter and packageTotal, so with several packages only
 * results sent during the last one are broadcast.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.dataimport.ImporterServiceBase;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mlas.R;

public class ImportVectorDataService extends ImporterServiceBase{
	
	private static final String TAG = ImportVectorDataService.class.getSimpleName();	 
	 
	 private static final String SILP_DB_FILE = "SILP.db";
	
	 public static final String IMPORT_DATA_ACTION = "importDataAction";
	 public static final String IMPORT_STATUS_ACTION = "importProgressAction";
	 public static final String IMPORT_MODE_PARAM = "importModeParam";
	 public static final String FILE_PATH_PARAM = "filePathParam";
	 
	 //progress
	 public static final String IMPORT_PROGRESS_MSG_PARAM = "importProgressMsgParam";
	 public static final String IMPORT_FINISH_RESULT_PARAM = "importFinishResultParam";
	 public static final String IMPORT_FINISH_IS_FILE_EXTRACTED = "importFinishIsFileExtracted";
	 public static final String IMPORT_FINISH_FILE_LOCATION = "importFinishFileLocation";
	 
	 public static final String MLAS_FILE_EXTENSION = "mlas";
	 
	 /**
	  * Sent with the final result so the receiver knows that pickedLocation is an extraction
	  * directory made from an archive.
	  */
	 boolean isExtracted = false;
	 /**
	  * Current import location. After unpacking, or when a single extension file was picked, it
	  * points to a directory, and it is broadcast with the final result.
	  */
	 File pickedLocation = null;
	 /**
	  * 1-based number of the package being imported, next to the package count. publishProgress
	  * prefixes messages with both, and publishResult uses them to hold back results until the
	  * last package.
	  */
	 private int packageCounter;
	 private int packageTotal;	 
	 
	 public ImportVectorDataService() {
		 super(ImportVectorDataService.class.getSimpleName());
	 }
	 

	 /**
	  * Starts as FAILED_ON_INITIALIZATION, so getImportResult reports that until a result is
	  * published. Being static, the value is shared by all instances.
	  */
	 private static AtomicReference<AMLDatabaseImportResult> WORK_RESULT = new AtomicReference<AMLDatabaseImportResult>(AMLDatabaseImportResult.FAILED_ON_INITIALIZATION);
	 public static AMLDatabaseImportResult getImportResult() {
		 return WORK_RESULT.get();
	 }
	 
	 /**
	  * Receives the callbacks of each AMLDatabaseImportTask and routes them to this service's
	  * broadcast helpers.
	  */
	 private AMLDatabaseImportFeedback importFeedback = new AMLDatabaseImportFeedback () {

		@Override
		public void onImportProgress(String progressInfo) {
			publishProgress(progressInfo);			
		}

		@Override
		public void onImportFinish(AMLDatabaseImportResult result) {
			publishResult(result);			
		}
		 
	 };
	 
	 
	 @Override
	 protected void onHandleIntent(Intent intent) {
		 // Intents without this action or without both extras are ignored, and the busy flag is
		 // left untouched.
		 if (IMPORT_DATA_ACTION.equals(intent.getAction()) && intent.hasExtra(FILE_PATH_PARAM) && intent.hasExtra(IMPORT_MODE_PARAM)) {
			 // Each branch below clears this flag again when it finishes.
			 DOING_WORK.set(true);
			 isExtracted = false;
			 pickedLocation = new File(intent.getStringExtra(FILE_PATH_PARAM));
			 AMLDatabaseImportMode importMode = (AMLDatabaseImportMode) intent.getSerializableExtra(IMPORT_MODE_PARAM);

			 if (!pickedLocation.exists()){
				 publishResult(AMLDatabaseImportResult.FAILED_ON_SILP_DATA_NO_DB);
				 DOING_WORK.set(false);
			 }else{
				 
				 // Archives are validated and then unpacked. Afterwards pickedLocation is the
				 // extraction directory itself, not the value returned by unzipFile.
				 if (isZipFile(pickedLocation)) {
					 if (!FileHelper.isValidZipFile(pickedLocation)) {
						 pickedLocation = null;
						 publishResult(AMLDatabaseImportResult.FAILED_ON_INVALID_ZIP);
						 DOING_WORK.set(false);
						 return;
					 }
					 isExtracted = true;
					 
					 try {
						 File extractionPath = prepareExtractPlace(pickedLocation);
						 pickedLocation = unzipFile(pickedLocation, extractionPath);
						 pickedLocation = extractionPath;
					 }catch (FileNotFoundException e) {
						 e.printStackTrace();
						 publishResult(AMLDatabaseImportResult.FAILED_ON_SILP_DATA_NO_DB);
						 DOING_WORK.set(false);
						 return;
					 } catch (IOException e) {
						 e.printStackTrace();
						 publishResult(AMLDatabaseImportResult.FAILED_ON_UNPACK);
						 DOING_WORK.set(false);
						 return;
					 }
				 } else if (isMlasFile(pickedLocation)){
					 pickedLocation = pickedLocation.getParentFile();
				 }
				 
				 // Each directory holding a file ending in the extension is added once, searched
				 // recursively. Each entry is imported as a separate package.
				 List<File> projects = countMlasFiles(pickedLocation);
				 
				 String[] mlasLayerNames;
				 try {
					 // Known vector layer names from the meta database, against which
					 // containsMlasLayer matches file names.
					 mlasLayerNames = QueryHelper.getMLasVectorLayerNames(getHelper());
				 } catch (SQLException e) {
					 e.printStackTrace();
					 publishResult(AMLDatabaseImportResult.FAILED_ON_UNPACK);
					 DOING_WORK.set(false);
					 return;
				 }
				 
				 // Fails when no package directory was found or when, outside UPDATE_WOOD_MODE, no
				 // file name starts with a layer name.
				 if (projects.size() == 0 || !containsMlasLayer(importMode, pickedLocation, mlasLayerNames)){
					 publishResult(AMLDatabaseImportResult.FAILED_ON_SILP_DATA_NO_DB);
					 DOING_WORK.set(false);
				 }else{
					 packageTotal = projects.size();
					 packageCounter = 0;
					 
					 for(int i = 0; i < projects.size(); i++) {
						 packageCounter++;
						 
						 File project = projects.get(i);
						 AMLDatabaseImportMode currentMode;
						 
						 // Example: three packages in EMPTY_MODE run as EMPTY, UPDATE, UPDATE.
						 if (i != 0 && AMLDatabaseImportMode.EMPTY_MODE.equals(importMode)){//empty mode is only valid for the first package
							 currentMode = AMLDatabaseImportMode.UPDATE_MODE;
						 }else{
							 currentMode = importMode;
						 }
						 
						 switch (currentMode) {
							 case EMPTY_MODE:
							 case UPDATE_MODE:
								 importData(project, currentMode, null);
								 break;
							 case UPDATE_WOOD_MODE:
							 case UPDATE_WOOD_MODE_FORCED:
								 boolean isForceUpdate = (AMLDatabaseImportMode.UPDATE_WOOD_MODE_FORCED.equals(currentMode));
								 // The first item's result decides the outcome. SUCCESS runs the
								 // import with the whole list as update options, any other result
								 // is published, and a null or empty list is reported as an
								 // initialization failure. The loop goes on to the next package
								 // either way.
								 List<AMLDatabaseWoodUpdateItem> updateResult = checkIfWoodUpdateIsNecessary(project, isForceUpdate);
								 if (updateResult == null || updateResult.size() == 0) {
									 publishResult(AMLDatabaseImportResult.FAILED_ON_INITIALIZATION);
								 } else if (AMLDatabaseImportResult.SUCCESS.equals(updateResult.get(0).result)){
									 importData(project, currentMode, updateResult);
								 }else{
									 publishResult(updateResult.get(0).result);
								 }
								 break;
						 }
					 }
					 DOING_WORK.set(false);
				 }
			 }
		 }			
	 }
	 
	 @Override
	 protected void unzipProgressCallback(int entryNumber, int entriesCount) {
		 // Percentage by integer division, rounded down: entry 3 of 12 gives 3*100/12 = 25.
		 // Multiplying first keeps small ratios from truncating to 0.
		 publishProgress(String.format(Locale.ENGLISH, getString(R.string.data_import_zip_extract_progress_format), entryNumber * 100/entriesCount));
	 }
	 
	 private void publishProgress(String currentMsg) {
			final StringBuilder msgBuilder = new StringBuilder();
			// The package prefix appears only when there are several packages, e.g. a counter such
			// as 2/5 followed by an HTML line break and then the message.
			if (packageTotal > 1) {
				msgBuilder.append(String.format(getString(R.string.data_import_forestry_progress))).append(' ').append(String.valueOf(packageCounter)).append('/').append(String.valueOf(packageTotal)).append("<br>");
			}
			msgBuilder.append(currentMsg);
			Intent progressIntent = new Intent(IMPORT_STATUS_ACTION);
			progressIntent.putExtra(IMPORT_PROGRESS_MSG_PARAM, msgBuilder.toString());
			LocalBroadcastManager.getInstance(ImportVectorDataService.this).sendBroadcast(progressIntent);			
	 }
	 
	 private void publishResult(AMLDatabaseImportResult importResult) {
		 // With several packages, results published before the last package started are dropped.
		 // With one package, every result is sent.
		 if (packageTotal > 1 && packageCounter != packageTotal) {
			 return;
		 }
		 WORK_RESULT.set(importResult);
		 Intent progressIntent = new Intent(IMPORT_STATUS_ACTION);
		 progressIntent.putExtra(IMPORT_FINISH_RESULT_PARAM, importResult);
		 progressIntent.putExtra(IMPORT_FINISH_IS_FILE_EXTRACTED, isExtracted);
		 // Null when the picked archive failed validation.
		 progressIntent.putExtra(IMPORT_FINISH_FILE_LOCATION, pickedLocation != null ? pickedLocation.getAbsolutePath() : null);
		 LocalBroadcastManager.getInstance(ImportVectorDataService.this).sendBroadcast(progressIntent);
	 }
	 
	 private void importData(File pickedLocation, AMLDatabaseImportMode importMode, List<AMLDatabaseWoodUpdateItem> updateOptions) {
		 // A new task for each package, sharing this service's database helper and the feedback
		 // object above.
		 AMLDatabaseImportTask dataImportTask = new AMLDatabaseImportTask(this, importFeedback, importMode, updateOptions, getHelper());
		 dataImportTask.startImport(pickedLocation.getAbsolutePath());
	 }
	 
	 private List<AMLDatabaseWoodUpdateItem> checkIfWoodUpdateIsNecessary(File pickedLocation, boolean isForceUpdate) {
		 return AMLDatabaseWoodCheckTask.check(getResources(), pickedLocation, isForceUpdate);
	 }
	 
	/**
	 * Recursively collects the parent directories of files whose names end with the extension
	 * text. No dot is required, so the suffix is matched as plain text. Returns an empty list when
	 * dir is not a directory.
	 */
	private List<File> countMlasFiles(final File dir){
	 	List<File> result;
		if (!dir.isDirectory()){
			Log.w(TAG, "File: " + dir.getAbsolutePath() + " is not a directory");
			result = new ArrayList<File>();
		}else{
			result = new ArrayList<File>();
			for(File f : dir.listFiles()) {
				if (f.isDirectory()){
					result.addAll(countMlasFiles(f));
				}else{
					// contains checks the whole accumulated list, including directories added by
					// deeper calls, so a directory with several matching files appears once.
					if (f.getName().endsWith(MLAS_FILE_EXTENSION) && !result.contains(f.getParentFile())){
						result.add(f.getParentFile());
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns true without looking at any files only in UPDATE_WOOD_MODE, not in
	 * UPDATE_WOOD_MODE_FORCED. Otherwise it searches dir recursively and returns true at the first
	 * file whose lower-cased name starts with a lower-cased layer name, e.g. layer Roads matches
	 * roads.shp. It returns false when nothing matches or dir is not a directory.
	 */
	private boolean containsMlasLayer(AMLDatabaseImportMode importMode, final File dir, final String[] mlasLayerNames){
		boolean result = true;
		
		if (!importMode.equals(AMLDatabaseImportMode.UPDATE_WOOD_MODE)){
			
			if (!dir.isDirectory()){
				Log.w(TAG, "File: " + dir.getAbsolutePath() + " is not a directory");
				result = false;
			}else{
				for(File f : dir.listFiles()) {
					if (!f.isDirectory()){
						String fileName = f.getName().toLowerCase();
						boolean isMlasFile = false;
						for (String mlasLayerName : mlasLayerNames) {
							if (fileName.startsWith(mlasLayerName.toLowerCase())){
								isMlasFile = true;
								break;
							}
						}
						if (isMlasFile) return result;
					}else{
						if (containsMlasLayer(importMode, f, mlasLayerNames)) return result;
					}
				}
				result = false;
			}
		}
		return result;
	}
	
	private boolean isMlasFile(final File path) {
		return FileHelper.getExtensionOfFile(path).equalsIgnoreCase(MLAS_FILE_EXTENSION);
	}

}
