/*
 * Imports shapefile geometry into the AML database by running SQL scripts stored as raw resources.
 * Each .shp file in the given folder is matched to a script by resource entry name, its .shx and
 * .dbf companions are checked, progress is published, and the script is executed with ${path}
 * replaced by the folder. The region polygon script is followed by one of two insert scripts,
 * chosen by the columns of the resulting table. Instances come from the static factory, since the
 * constructor is protected.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.R;

public class ShpFileImportTask {

	/**
	 * Shared factory; callers outside the package or class hierarchy obtain tasks through this or
	 * another factory subclass.
	 */
	public static final ShpFileImportTaskFactory DEFAULT_FACTORY = new Factory();
	private static class Factory extends ShpFileImportTaskFactory {
		@Override
		public ShpFileImportTask createTask() {
			return new ShpFileImportTask();
		}
	};

	private static final boolean DEBUG = false;
	protected static final String tag = ShpFileImportTask.class.getSimpleName();

	/**
	 * Stripped from a script's resource entry name to get the lowercase table name it handles,
	 * e.g. aml_import_shp_les_pol matches les_pol.shp.
	 */
	protected static final String SHP_IMPORT_RES_NAME_PREFIX = "aml_import_shp_"; 

	/**
	 * Scripts searched in this order by findImportScriptResIdByShpName; the two wydz_pol insert
	 * variants are also loaded directly by the wydz_pol branch of importGeometry.
	 */
	private static final Integer[] SHP_IMPORT_SCRIPT_RAW_RES_IDS = new Integer[] {
		  R.raw.aml_import_shp_ciek_lin
		, R.raw.aml_import_shp_gr_pkt
		, R.raw.aml_import_shp_kom_lin
		, R.raw.aml_import_shp_komp_lin
		, R.raw.aml_import_shp_les_pol
		, R.raw.aml_import_shp_low_pkt
		, R.raw.aml_import_shp_nadl_pol
		, R.raw.aml_import_shp_od_pkt
		, R.raw.aml_import_shp_oddz_pol
		, R.raw.aml_import_shp_ol_pkt
		, R.raw.aml_import_shp_oprz_pkt
		, R.raw.aml_import_shp_os_p_pkt
		, R.raw.aml_import_shp_ow_pkt
		, R.raw.aml_import_shp_pnsw_pol
		, R.raw.aml_import_shp_ppoz_pkt
		, R.raw.aml_import_shp_syt_pkt
		, R.raw.aml_import_shp_syt_pol
		, R.raw.aml_import_shp_uzbr_lin
		, R.raw.aml_import_shp_wydz_pol
		, R.raw.aml_import_shp_wydz_pol_insert_full
		, R.raw.aml_import_shp_wydz_pol_insert_simple
	};

	protected ShpFileImportTask() {
	}

	/**
	 * Files are processed in listing order. Files with no matching script are skipped silently,
	 * and files missing a companion are skipped with a warning. The first failing script stops the
	 * loop, logs the shapefile name and the last database error, and is rethrown.
	 */
	public void importGeometry(AMLDatabase dataDb, String shapefilesFolder, AMLDatabaseImportContext importContext, MetaDatabaseHelper dbHelper) throws jsqlite.Exception {

		File folder = new File(shapefilesFolder);
		File[] shpFiles = folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// A fixed locale keeps lowercasing independent of the device locale, so ".SHP" and
				// ".shp" both match.
				return filename.toLowerCase(Locale.ENGLISH).endsWith(".shp");
			}
		});
		// Declared outside the try so the catch block can report which shapefile was being
		// imported.
		String shpName = null;
		String importProgressFormat = importContext.getStringResources(R.string.shp_import_import_data);

		try {
			Integer rawResId;
			// Incremented for every listed file, including skipped ones, so progress reflects
			// position in the whole listing.
			int fileIndex = -1;
			for (File shpFile : shpFiles) {
				fileIndex++;
				shpName = shpFile.getName();
				String shpNameLc = shpName.toLowerCase(Locale.ENGLISH);
				// E.g. "LES_POL.SHP" becomes the lookup key "les_pol".
				String tableName = shpNameLc.replace(".shp", "");

				rawResId = findImportScriptResIdByShpName(importContext, tableName);
				if (rawResId != null) {
					// The base name keeps its original case; a companion is found only with an
					// all-lowercase or all-uppercase extension.
					String shpBase = shpName.substring(0, shpName.length() - ".shp".length());
					if(! new File(shpFile.getParentFile(), shpBase + ".shx").exists()
					&& ! new File(shpFile.getParentFile(), shpBase + ".SHX").exists()){
						Log.w(tag, "Lack of SHX file for shapefile: "+shpName);
						continue;
					}
					if(! new File(shpFile.getParentFile(), shpBase + ".dbf").exists()
					&& ! new File(shpFile.getParentFile(), shpBase + ".DBF").exists()){
						Log.w(tag, "Lack of DBF file for shapefile: "+shpName);
						continue;
					}

					// Integer percentage taken before the file is imported: index 3 of 20 files
					// gives 15, the first file gives 0, and 100 is never reported here.
					importContext.publishProgress(String.format(importProgressFormat, (fileIndex * 100 / shpFiles.length)));
					String shpScript = importContext.getTextFromRawResources(rawResId);
					shpScript = shpScript.replace("${path}", shapefilesFolder);
					dataDb.exec(shpScript, null);

					// The second script runs after the first, so the column check sees wydz_pol_t
					// as that script left it.
					if(rawResId == R.raw.aml_import_shp_wydz_pol){
						// the full insert script is used only when the region table has both optional columns
						if(dataDb.checkIfColumnExist("wydz_pol_t", "map_tsl")
						&& dataDb.checkIfColumnExist("wydz_pol_t", "map_spec")){
							shpScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_wydz_pol_insert_full);
						} else {
							shpScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_wydz_pol_insert_simple);
						}
						shpScript = shpScript.replace("${path}", shapefilesFolder);

						dataDb.exec(shpScript, null);
					}
				} else {
					continue;
				}
			}
		} catch (jsqlite.Exception ex) {
			Log.e(tag, String.format("JSQLite Exception for shape (%s): %s", shpName, ex.getMessage()));
			// Adds the database's own error code and message, which the exception text may not
			// include.
			Log.e(tag, String.format("Last DB error(%d): %s", dataDb.last_error(), dataDb.error_message()));
			throw ex;
		}
	}

	/**
	 * Linear search returning the first script whose entry name, with the prefix removed, equals
	 * the given name, or null when none does.
	 */
	protected Integer findImportScriptResIdByShpName(AMLDatabaseImportContext importContext, String shpNameLcWoExtension) {
		Integer searchedRawResId = null;
		for (Integer integer : SHP_IMPORT_SCRIPT_RAW_RES_IDS) {
			if (StringUtils.equals(importContext.getResourceEntryName(integer).replace(SHP_IMPORT_RES_NAME_PREFIX, ""), shpNameLcWoExtension)) {
				searchedRawResId = integer;
				break;
			}
		}
		return searchedRawResId;
	}
}
