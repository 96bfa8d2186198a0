/*
 * Runs as an intent service that handles one action: it downloads an OSM package for a requested
 * extent and layer list, unzips it into a working directory, imports each layer and font the
 * package describes, then deletes the downloaded and extracted files. Progress messages are
 * broadcast under the "importInfo" event while downloading, extracting and importing. Layer data
 * goes into a spatial database and layer metadata into the helper's database. The two are
 * committed or rolled back together by pairing a savepoint on the first with an ORM transaction on
 * the second. After a successful import the vector cache of every stored map is cleared.
 */
package pl.com.norveno.android.libs.mapdata.osm;

import android.content.Intent;
import android.util.Log;

import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.mapdata.dataimport.ImporterServiceBase;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMMapDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMMapLayerDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMResourceDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMResourceListDef;
import pl.com.norveno.android.libs.mapdata.osm.remote.TCloudOSMPackageDownloader;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Imports OSM data from T-Cloud into app.
 *
 */
public class ImportOSMDataService extends ImporterServiceBase
		implements SingleOSMLayerImporter.OSMLayerImportListener, TCloudOSMPackageDownloader.PackageDownloaderListener {

	/**
	 * Adds the code sent from onStyleNotFound to the inherited error codes; the other failures in
	 * this class pass literal string codes.
	 */
	public static class OSMErrorCode extends ErrorCode {
		public static final String STYLE_NOT_FOUND = "styleNotFound";
	}

	public static final String IMPORT_OSM_PACKAGE_ACTION = "importOSMPackage";

	private static final String TAG = ImportOSMDataService.class.getSimpleName();
	private static final String LAYER_FILE_EXTENSION = ".shp";

	/**
	 * Intent extra keys read by onHandleIntent; the SRID extra defaults to -1 when absent, and the
	 * extent and layer list go to the downloader as received.
	 */
	public static final String OSM_DATA_DOWNLOAD_URL = "dataDownloadUrl";
	public static final String OSM_GEOMETRY_EXTENT_WKT = "geometryWkt";
	public static final String OSM_GEOMETRY_SRID = "srid";
	public static final String OSM_LAYERS_LIST = "layersList";

	/**
	 * Resolved from string resources in onCreate, so they stay null until the service has been
	 * created.
	 */
	private String mapDefFileName;
	private String resourcesDefFileName;
	private String resourcesDirName;

	/**
	 * Format templates taking one argument: a percentage text for extracting and downloading, and
	 * the layer name for importing.
	 */
	private String extractingMsgTemplate;
	private String downloadingMsgTemplate;
	private String importingMsgTemplate;

	public ImportOSMDataService() {
		super(TAG);
	}

	public void onCreate() {
        super.onCreate();
        mapDefFileName = getString(R.string.tcloud_map_def_file);
        resourcesDefFileName = getString(R.string.tcloud_resources_def_file);
        resourcesDirName = getString(R.string.tcloud_resources_dir);

        extractingMsgTemplate = getString(R.string.tcloud_extracting_package);
        downloadingMsgTemplate = getString(R.string.tcloud_downloading_package);
        importingMsgTemplate = getString(R.string.tcloud_importing_layer);
    }

    /**
	 * Calls progress callback during unzipping with formatted message.
	 */
	protected void unzipProgressCallback(int numberExtracted, int entriesCount) {
        // The int numerator divided by a float gives a fractional percentage that the cast
        // truncates, e.g. 3 of 8 entries gives 37.5, shown as 37%.
        int progress = (int)(100 * numberExtracted / (float)entriesCount);
        String progressInfo = String.format(Locale.getDefault(), extractingMsgTemplate,
                                            new StringBuilder().append(progress).append('%'));
		broadcastEventWithMessage("importInfo", progressInfo);
	}

    @Override
    public void downloadProgressCallback(long bytesRead, long bytesTotal) {
        int progress = 0;
        // A total of zero or less leaves progress at 0 instead of being divided by; otherwise 512
        // of 2048 bytes gives 25.
        if (bytesTotal > 0) {
            progress = (int)(100 * bytesRead / (float)bytesTotal);
        }
        String progressInfo = String.format(Locale.getDefault(), downloadingMsgTemplate,
                new StringBuilder().append(progress).append('%'));
        broadcastEventWithMessage("importInfo", progressInfo);
    }

    @Override
    protected void onImportingLayer(String layerTitle) {
        // Called by importExtractedPackage once per layer, just before that layer's shapefile is
        // imported.
        String progressInfo = String.format(Locale.getDefault(), importingMsgTemplate, layerTitle);
        broadcastEventWithMessage("importInfo", progressInfo);
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (IMPORT_OSM_PACKAGE_ACTION.equals(intent.getAction())) {
            TCloudOSMPackageDownloader packageDownloader = new TCloudOSMPackageDownloader();

			String downloadUrl = intent.getStringExtra(OSM_DATA_DOWNLOAD_URL);
            String geometryWkt = intent.getStringExtra(OSM_GEOMETRY_EXTENT_WKT);
            int srid = intent.getIntExtra(OSM_GEOMETRY_SRID, -1);
			String[] layersList = intent.getStringArrayExtra(OSM_LAYERS_LIST);

			// Declared outside the try so the cleanup after it can reach them; either one stays
			// null if an earlier step threw.
			File extractDestinationDir = null;
            File downloadedFile = null;

            try {
                broadcastEventWithMessage("importInfo", getString(R.string.tcloud_preparing_package));

                // The OpenStreetMap SRID is passed along with the extent's own SRID, and this
                // service is the listener that receives download progress.
                downloadedFile = packageDownloader.download(downloadUrl, geometryWkt, srid,
                        SpatialReferenceSystem.OpenStreetMap.srid, layersList, this);

                extractDestinationDir = prepareExtractPlace(downloadedFile);

                unzipFile(downloadedFile, extractDestinationDir);

                // False covers both a failed layer and a database error; a layer callback has
                // already called failWithErrorCode with its specific code, so a failed layer leads
                // to two failWithErrorCode calls.
                if (!importExtractedPackageWithinTransaction(extractDestinationDir)) {
                    onImportFailed();
                } else {
                    // Runs only after both databases have committed, and before success is
                    // announced.
                    clearVectorCacheForAllMaps();
                    onImportSuccessful();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error importing OSM: " + e.getMessage());
                onImportFailed();
            }

            // Runs after success and after an IOException; any other exception skips these three
            // calls.
            clearDownloadedFile(downloadedFile);
            clearZipExtractedData(extractDestinationDir);
            cleanup();
		} else {
			Log.w(TAG, "Unsupported action: " + intent.getAction());
		}
	}

	/**
	 * Returns true only when every layer and font was imported and both databases committed. The
	 * spatial database gets a savepoint and the metadata an ORM transaction; the savepoint is
	 * released or rolled back according to the transaction's outcome, so both databases end with
	 * the same result.
	 */
	private boolean importExtractedPackageWithinTransaction(final File extractedPackageDir) {
		final jsqlite.VectorDatabase db = new jsqlite.VectorDatabase();
		boolean importResult = false;
		try {
			try {
				db.openOrCreate(AppProperties.getInstance().getVectorDbPath(), 2);
				db.exec("SAVEPOINT osm_import", null);
				// callInTransaction rethrows the SQLException raised inside call, which lands in
				// the catch below and leaves importResult false.
				importResult = TransactionManager.callInTransaction(
						getHelper().getConnectionSource(),
						new Callable<Boolean>() {
							@Override
							public Boolean call() throws Exception {
								if (!importExtractedPackage(db, extractedPackageDir)) {
									// Throwing makes callInTransaction roll the metadata back as well.
									throw new SQLException("Layer import failed");
								}
								return true;
							}
						}
				);
				if (importResult) {
					db.exec("RELEASE SAVEPOINT osm_import", null);
				}
				else {
					db.exec("ROLLBACK TO SAVEPOINT osm_import", null);
				}
			} catch (SQLException e) {
				Log.e(TAG, "Error processing transaction while importing OSM: " + e.getMessage());
				e.printStackTrace();
				// This rollback can itself throw jsqlite.Exception; the finally still closes the
				// database and the outer catch then returns false.
				db.exec("ROLLBACK TO SAVEPOINT osm_import", null);
			}
			finally {
				db.close();
			}
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "Error in vector database while importing OSM: " + e.getMessage());
			return false;
		}
		return importResult;
	}

	/**
	 * Imports layers in map definition order, then stores font resources; the first layer that
	 * fails returns false at once, skipping the remaining layers and all fonts. Parse and vector
	 * database errors are rethrown as SQLException so the enclosing transaction rolls back.
	 */
	private boolean importExtractedPackage(jsqlite.VectorDatabase db, File extractedPackageDir) throws SQLException {
		try {
            File resourcesDirRoot = new File(extractedPackageDir, resourcesDirName);
            SingleOSMLayerImporter osmLayerImporter = new SingleOSMLayerImporter();
            OSMResourceImporter resourceImporter = new OSMResourceImporter();

			File mapDefinitionFile = new File(extractedPackageDir, mapDefFileName);
			File resourcesDefinitionFile = new File(extractedPackageDir, resourcesDefFileName);

			TCloudOSMMapDefReader mapDefReader = new TCloudOSMMapDefReader();
			TCloudOSMResourceDefReader resourceDefReader = new TCloudOSMResourceDefReader();

			TCloudOSMMapDef mapDef = mapDefReader.readFile(mapDefinitionFile);
            for (TCloudOSMMapLayerDef mapLayerDef : mapDef.getLayerDefs()) {
                String layerName = mapLayerDef.getName();
                onImportingLayer(layerName);

                // The shapefile is looked up in the package root by layer name plus .shp, e.g.
                // roads becomes roads.shp.
                File shapeFileName = new File(extractedPackageDir, layerName + LAYER_FILE_EXTENSION);
                if (!osmLayerImporter.importVector(db, shapeFileName, resourcesDirRoot, mapLayerDef, getHelper(), this)) {
                    return false;
                }
            }

            TCloudOSMResourceListDef resources = resourceDefReader.readFile(resourcesDefinitionFile);
            for (TCloudOSMResourceDef resourceDef : resources.getResourceDefList()) {
                // Only FONT entries are imported; other resource types are ignored.
                if (TCloudOSMResourceDef.ResourceType.FONT.equals(resourceDef.getResourceType())) {
                    File fontFile = new File(resourcesDirRoot, resourceDef.getFile());
                    resourceImporter.importFontFile(fontFile, getHelper());
                }
            }


		} catch (IOException e) {
			Log.e(TAG, "Error parsing XML definitions: " + e.getMessage());
            e.printStackTrace();
			throw new SQLException(e);
		} catch (jsqlite.Exception e) {
            Log.e(TAG, "Error handling vector database: " + e.getMessage());
            throw new SQLException(e);
        }
        return true;
	}

    /**
     * Errors are only logged, so a cache failure after a committed import does not turn it into a
     * failure.
     */
    private void clearVectorCacheForAllMaps() {
        List<Map> maps;
        try {
            maps = getHelper().getDaoFor(Map.class).queryForAll();
            for (Map map : maps) {
                CacheManager.clearVectorCacheForMap(map.getId());
            }
        } catch (SQLException e) {
            Log.e(TAG, "Cannot clear vector cache for maps: " + e.getMessage());
        }
    }

    @Override
    public void onStyleNotFound() {
        failWithErrorCode(OSMErrorCode.STYLE_NOT_FOUND);
    }

    @Override
    public void onEncodingError() {
        failWithErrorCode("encodingError");
    }

    @Override
    public void onInvalidShapeError() {
        failWithErrorCode("invalidShapeError");
    }

    private void onImportFailed() {
        failWithErrorCode("generalError");
    }
}
