/*
 * Imports measurement shapefiles in the background: a picked .shp file, or a directory containing
 * one, is used only if a file name matches the data table of a measurement map layer, and the
 * chosen shapefiles are then synced by SurveyImporter. The AsyncTask steps run in order:
 * onPreExecute locks orientation and shows a prepare message, doInBackground resolves the files
 * and syncs, importer callbacks arrive through onImportProgress and reach the UI thread via
 * publishProgress, and onPostExecute cleans up and reports the result. A lazily opened meta
 * database helper and a cached list of measurement map layers are shared by these steps.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.app.Activity;
import android.os.AsyncTask;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileFilter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jsqlite.EncodingException;
import jsqlite.InvalidShapeException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveySyncResult;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasureMngImportTask extends AsyncTask<File, String, MeasureMngTaskResult>
		implements MeasureMngCommonTask, SurveyImporter.SurveyImporterFeedback {

	/**
	 * Checked ignoring case and without a leading dot, both when a picked file is tested as a
	 * measurement layer and when a directory is filtered for shapefiles.
	 */
	private static final String SHP_FILE_EXT = "shp";
	private static final MeasureMngTaskTag TAG = MeasureMngTaskTag.IMPORT_TASK;
	/**
	 * Opened lazily by getMetaHelper and released in onPostExecute only if it was set.
	 */
	private MetaDatabaseHelper helper;
	/**
	 * Loaded once on first use by getMeasureMapLayers, so testing many files in a directory
	 * queries the database only once.
	 */
	private List<MapLayer> measureMapLayers;
	private Activity activity;
	private MeasureMngTaskFeedback measureMngFeedback;
	/**
	 * When true, a picked directory is deleted with its content after the task finishes; a picked
	 * single file is never deleted.
	 */
	private boolean removeAfterImport;
	/**
	 * Kept from doInBackground so that onPostExecute can decide whether to delete it.
	 */
	private File pickedFile;

	public MeasureMngImportTask(Activity activity, MeasureMngTaskFeedback measureMngFeedback, boolean removeAfterImport) {
		updateContext(activity, measureMngFeedback);
		this.removeAfterImport = removeAfterImport;
	}

	@Override
	public void updateContext(Activity activity, MeasureMngTaskFeedback measureMngFeedback) {
		this.activity = activity;
		helper = null;
		this.measureMngFeedback = measureMngFeedback;
	}

	@Override
	protected void onPreExecute() {
		// Unlocked in onPostExecute, so the screen orientation stays fixed for the whole run.
		ScreenOrientationHelper.lockScreenOrientation(activity);
		measureMngFeedback.onTaskProgressChange(activity.getString(R.string.measurement_import_layer_prepare_progress));
		super.onPreExecute();
	}

	@Override
	protected MeasureMngTaskResult doInBackground(File... params) {

		File shpRootFile = null;

		pickedFile = params[0];
		try {
			// Get shp file
			if ((pickedFile != null) && (pickedFile.isDirectory())) {
				File[] listFiles = pickedFile.listFiles();
				for (File curFile : listFiles) {
					if (curFile.isFile() && (isMeasureLayer(curFile))) {
						shpRootFile = curFile.getParentFile();
						break;
					}
				}
			} else if ((pickedFile != null) && (pickedFile.isFile())
					&& (isMeasureLayer(pickedFile))) {
				shpRootFile = pickedFile;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return new MeasureMngTaskResult(false,
					activity.getString(R.string.measurement_export_progress_layers_error));
		}

		// A null root means the picked path was missing, a non-matching file, or a directory
		// without any matching shapefile.
		if (shpRootFile == null) {
			return new MeasureMngTaskResult(false,
					activity.getString(R.string.measurement_export_settings_no_measurement_layers));
		}

		try {

			List<String> measTableNames = new ArrayList<String>();
			// collect all available measurement table names
			for (Layer measLayer : QueryHelper.getMeasurementLayersWithData(getMetaHelper())) {
				measTableNames.add( ((LayerVector)measLayer.getData()).getDataTableName());
			}

			File[] shpFiles;
			// Normalises both cases to an array, so the importer always gets a list of shapefiles.
			if (shpRootFile.isDirectory()) {
				shpFiles = shpRootFile.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						return pathname.getName().toLowerCase().endsWith(SHP_FILE_EXT);
					}
				});
			} else  {
				shpFiles = new File[] {shpRootFile};
			}

			SurveyImporter surveyImporter = new SurveyImporter(activity, AMLDatabase.getInstance(), this);

			// Sync survey data
			SurveySyncResult syncResult = surveyImporter.syncSurveyFeatures(activity,
					getMetaHelper(),
					measTableNames,
					shpFiles,
					AppProperties.getInstance().getProjectEpsg(),
					AppProperties.getInstance().getMeasurementCharset(),
					MultimediaStorage.getInstance().getMultimediaDir());


			// Trimmed attributes turn the result into a failure even when the sync itself reported
			// success.
			if ( (syncResult.trimmedLayers != null) && (syncResult.trimmedLayers.size()>0) ) {
				return new MeasureMngTaskResult(false,
						activity.getString(R.string.data_import_result_mesaure_attrs_trimmed));
			} else {
				return new MeasureMngTaskResult(syncResult.success,
						syncResult.success ? null : activity.getString(R.string.measurement_import_layer_failed));
			}

		} catch (EncodingException e) {
			return new MeasureMngTaskResult(false,
					activity.getString(R.string.add_vector_file_encoding_error));
		} catch (InvalidShapeException e) {
			return new MeasureMngTaskResult(false,
					activity.getString(R.string.add_vector_file_shape_error));
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (jsqlite.Exception e) {
			e.printStackTrace();
		}

		return new MeasureMngTaskResult(false,
				activity.getString(R.string.measurement_import_layer_failed));
	}

	/**
	 * Obtains the helper through OpenHelperManager on first use; onPostExecute pairs it with a
	 * single releaseHelper.
	 */
	private MetaDatabaseHelper getMetaHelper() {
		if (helper == null) {
			helper = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
		}
		return helper;
	}

	/**
	 * Example: for Trees.SHP the name ends with shp ignoring case, the regex strips .SHP to give
	 * Trees, and a layer whose data table is trees makes this return true.
	 */
	private boolean isMeasureLayer(File file) throws SQLException {
		if (StringUtils.endsWith(file.getName(), SHP_FILE_EXT, true)) {
			List<MapLayer> measureMapLayers = getMeasureMapLayers();
			for (MapLayer measureMapLayer : measureMapLayers) {
				if (((LayerVector) measureMapLayer.getLayer().getData()).getDataTableName()
						.equalsIgnoreCase(file.getName().replaceAll("(?i)\\.shp", ""))) {
					return true;
				}
			}
		}
		return false;
	}

	private List<MapLayer> getMeasureMapLayers() throws SQLException {
		if (measureMapLayers == null) {
			measureMapLayers = QueryHelper.getMeasurementMapLayers(getMetaHelper());
		}
		return measureMapLayers;
	}

	@Override
	protected void onPostExecute(MeasureMngTaskResult resultObj) {
		// Deletion happens before the feedback is notified, so a picked directory is gone by the
		// time the result is reported.
		if(removeAfterImport && pickedFile.isDirectory()){
			FileHelper.deleteDirectoryWithContent(pickedFile);
		}
		// Release only when getMetaHelper ran, so releaseHelper is never called without a matching
		// getHelper.
		if (helper != null) {
			OpenHelperManager.releaseHelper();
		}
		measureMngFeedback.onTaskFinish(TAG, resultObj.success, resultObj.resultMsg);
		ScreenOrientationHelper.unlockScreenOrientation(activity);
		super.onPostExecute(resultObj);
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Inserts the importer's progress text into the localized progress template.
		measureMngFeedback.onTaskProgressChange(String.format(
				activity.getString(R.string.measurement_import_layer_progress), values[0]));
		super.onProgressUpdate(values);
	}

	@Override
	public void onImportProgress(String progressInfo) {
		this.publishProgress(progressInfo);
	}
}
