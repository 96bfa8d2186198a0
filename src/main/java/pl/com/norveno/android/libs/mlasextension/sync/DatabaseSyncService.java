/*
 * Merges a downloaded map project package into the app's project storage and meta database,
 * reporting each stage through local broadcasts. A project that does not exist yet is simply
 * extracted into the projects directory. An existing project is first extracted into the cache
 * directory and checked for vector layers reported by
 * VectorLayerSynchronizer.getLayersToBeDeleted. On conflicts it broadcasts them and stops, unless
 * the intent action is ACTION_SYNC_WITH_CONFLICTS, which reuses that earlier extraction. Syncing
 * copies the meta tables from the extracted meta_db.sqlite into the app meta database in one
 * transaction, then records the project URL partial and timestamp and prunes layers missing from
 * an optional permissions file. The two database helpers are opened lazily, shared by all steps
 * and closed after every intent.
 */
package pl.com.norveno.android.libs.mlasextension.sync;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.LayerRemover;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDbUtils;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.sync.RasterLayerSynchronizer;
import pl.com.norveno.android.libs.mapdata.db.sync.SourceMetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.sync.VectorLayerSynchronizer;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectImporter;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.properties.AppProperties;

public class DatabaseSyncService extends IntentService {

    private static final String TAG = DatabaseSyncService.class.getSimpleName();

    public final static String PROJECT_NAME_PARAM = "projectName";
    public final static String SOURCE_PROJECT_PACKAGE_FILE_PATH_PARAM = "sourceProjectPackageFile";
    public final static String EXTRACTED_PROJECT_DIR_PARAM = "extractedProjectDirectory";
    public final static String PROJECT_URL_PARAM = "projectUrl";
    public final static String SOURCE_LAYERS_PERMISSIONS_FILE_PATH_PARAM = "sourceLayersPermissionsFile";
    public static final String CONFLICTING_LAYERS = "conflictingLayers";

    private static final String URL_PARTIAL_REGEX = ".+(/[a-zA-Z0-9_\\-]+/[a-zA-Z0-9_\\-\\.]+)";

    public static final String ACTION_TEST_RUN = "testRun";
    /**
     * An intent with this action skips extraction and the conflict check, so it relies on the
     * cache extraction left behind by an earlier run that stopped on conflicts.
     */
    public static final String ACTION_SYNC_WITH_CONFLICTS = "realDeal";

    public final static String ERROR_PARAM = "errorMsg";

    public final static String STATUS_ERROR = "syncService:errorInSync";

    public static final String STATUS_CONFLICT = "syncService:conflict";

    public static final String STATUS_CHECKING_COMPATIBILITY = "syncService:checkingCompatibility";

    public static final String STATUS_EXTRACTING = "syncService:extracting";
    public static final String STATUS_COMPATIBLE = "syncService:compatible";

    public static final String STATUS_SYNCING = "syncService:syncing";

    public static final String STATUS_SYNCHRONIZED = "syncService:synchronized";
    /**
     * Both helpers live only for one intent. They are created on first use and closed and nulled
     * by closeHandlers.
     */
    private MetaDatabaseHelper metaDbHelper;

    private SourceMetaDatabaseHelper sourceMetaDbHelper;


    public DatabaseSyncService() {

        super(TAG);
    }

    protected MetaDatabaseHelper getAppMetaDbHelper() {
        // ORMLite's OpenHelperManager counts references, and the null check keeps one getHelper
        // matched with one releaseHelper.
        if (metaDbHelper == null) {
            metaDbHelper = OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
        }

        return metaDbHelper;
    }

    /**
     * The path is needed only on the first call. Later calls return the cached helper whatever
     * path is passed, until closeHandlers resets it.
     */
    protected SourceMetaDatabaseHelper getSourceMetaDbHelper(final String extractedProjectPath) {
        if (sourceMetaDbHelper == null) {
            if (extractedProjectPath == null) {
                throw new IllegalStateException("Cannot open source meta db");
            }
            // SourceMetaDatabaseHelper is passed where a MetaDatabaseHelper is expected in the
            // new-project branch, so it must be a subtype of that class.
            sourceMetaDbHelper = new SourceMetaDatabaseHelper(this, new File(extractedProjectPath, "meta_db.sqlite").getAbsolutePath());
        }
        return sourceMetaDbHelper;
    }

    /**
     * Runs from cleanup, after each intent and from onDestroy. Nulling the fields makes a second call a no-op.
     */
    private void closeHandlers() {
        if (metaDbHelper != null) {
            OpenHelperManager.releaseHelper();
            metaDbHelper = null;
        }

        if (sourceMetaDbHelper != null) {
            sourceMetaDbHelper.close();
            sourceMetaDbHelper = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeHandlers();
    }

    private void sendError(final String errorMsg) {
        Intent errorIntent = new Intent(STATUS_ERROR);
        errorIntent.putExtra(ERROR_PARAM, errorMsg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
    }

    private void sendConflict(final List<String> conflictingLayers) {
        Intent conflictIntent = new Intent(STATUS_CONFLICT);
        // Layer names are sent as a String array extra under CONFLICTING_LAYERS.
        conflictIntent.putExtra(CONFLICTING_LAYERS, conflictingLayers.toArray(new String[conflictingLayers.size()]));
        LocalBroadcastManager.getInstance(this).sendBroadcast(conflictIntent);
    }

    private void sendCheckingCompatibility() {
        Intent checkingCompatibilityIntent = new Intent(STATUS_CHECKING_COMPATIBILITY);
        LocalBroadcastManager.getInstance(this).sendBroadcast(checkingCompatibilityIntent);
    }

    private void sendCompatible() {
        Intent compatibleIntent = new Intent(STATUS_COMPATIBLE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(compatibleIntent);
    }

    private void sendExtracting() {
        Intent extractingIntent = new Intent(STATUS_EXTRACTING);
        LocalBroadcastManager.getInstance(this).sendBroadcast(extractingIntent);
    }

    private void sendSuccess() {
        Intent synchronizedIntent = new Intent(STATUS_SYNCHRONIZED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(synchronizedIntent);
    }

    /**
     * The new-project branch passes null because its files were extracted straight into the
     * projects directory and must be kept. In every case the downloaded package file is deleted.
     */
    private void cleanup(final File extractedProjectTempDir, final String sourceProjectPackagePath) {
        if (extractedProjectTempDir != null) {
            deleteRecursive(extractedProjectTempDir);
        }
        closeHandlers();
        new File(sourceProjectPackagePath).delete();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {

            final String sourceProjectPackagePath = intent.getStringExtra(SOURCE_PROJECT_PACKAGE_FILE_PATH_PARAM);
            final String projectName = intent.getStringExtra(PROJECT_NAME_PARAM);
            final String projectUrl = intent.getStringExtra(PROJECT_URL_PARAM);
            // a missing project name is reported below through sendError
            final File extractedDir = projectName != null ? new File(getCacheDir(), projectName) : null;


            final String layersPermissionsFilePath = intent.getStringExtra(SOURCE_LAYERS_PERMISSIONS_FILE_PATH_PARAM);
            ArrayList<String> mappedLayersAvailableForTeam = null;
            // A missing or empty path, or a file that cannot be read, leaves the list null, and no
            // layers are pruned.
            if (!StringUtils.isNullOrEmpty(layersPermissionsFilePath)) {
                mappedLayersAvailableForTeam = parseLayersJson(new File(layersPermissionsFilePath));
            }

            // All three extras are required. Otherwise only an error broadcast is sent.
            if (sourceProjectPackagePath != null && projectName != null && projectUrl != null) {
                final File targetDir = new File(AppProperties.getInstance().getProjectsPath(), projectName);

                if (MapProjectManager.projectExists(projectName)) {
                    Log.d(TAG, "Project " + projectName + " exists");
                    String extractedProjectPath;
                    // Any other action, including none at all or ACTION_TEST_RUN, does a fresh
                    // extraction followed by the conflict check.
                    if (!ACTION_SYNC_WITH_CONFLICTS.equals(intent.getAction())) {
                        sendExtracting();
                        // A previous extraction is removed first so that stale files do not mix
                        // with the new package.
                        if (extractedDir.exists()) {
                            deleteRecursive(extractedDir);
                        }
                        extractProjectPackage(extractedDir, projectName, sourceProjectPackagePath);
                        extractedProjectPath = extractedDir.getAbsolutePath();

                        sendCheckingCompatibility();
                        final List<String> conflictingLayers = VectorLayerSynchronizer.getLayersToBeDeleted(getSourceMetaDbHelper(extractedProjectPath),
                                getAppMetaDbHelper());
                        // On conflicts the method returns before cleanup. The cache extraction and
                        // the package file stay in place for a follow-up
                        // ACTION_SYNC_WITH_CONFLICTS intent, while finally still closes the
                        // helpers.
                        if (conflictingLayers != null && !conflictingLayers.isEmpty()) {
                            Log.d(TAG, "Project contains conflicts");


                            sendConflict(conflictingLayers);
                            return;
                        }
                    }


                    // On the sync-with-conflicts path, this catches a missing earlier extraction.
                    // The IOException is turned into an error broadcast below.
                    if (!extractedDir.exists()) {
                        throw new IOException("Extracted directory should exist by now");
                    }
                    Log.d(TAG, "No conflicts detected, syncing project");
                    sendCompatible();


                    syncDatabases(extractedDir.getAbsolutePath());


                    createOrUpdateProjectPartialUrlFile(projectName, projectUrl);

                    // The timestamp copy runs after the meta sync, and a failed copy is only
                    // logged.
                    updateTimestamp(extractedDir, targetDir);

                    // Pruning runs only for a non-empty list. An empty permissions array keeps
                    // every layer.
                    if(mappedLayersAvailableForTeam != null && mappedLayersAvailableForTeam.size() > 0) {
                        removeNotPermittedLayers(getAppMetaDbHelper(), new File(targetDir, "vectors.sqlite").getAbsolutePath(), mappedLayersAvailableForTeam);
                    }
                    sendSuccess();
                    cleanup(extractedDir, sourceProjectPackagePath);
                } else {
                    sendExtracting();
                    Log.d(TAG, "Project " + projectName + " doesn't exist, creating directory structure");
                    // A new project goes directly into its final directory, so there is nothing to
                    // compare and no conflict check.
                    extractProjectPackage(targetDir, projectName, sourceProjectPackagePath);
                    createOrUpdateProjectPartialUrlFile(projectName, projectUrl);

                    if(mappedLayersAvailableForTeam != null && mappedLayersAvailableForTeam.size() > 0) {
                        // Pruning here uses the meta_db.sqlite in the new project's directory,
                        // opened as the source helper, rather than the app meta database.
                        removeNotPermittedLayers(getSourceMetaDbHelper(targetDir.getAbsolutePath()), new File(targetDir, "vectors.sqlite").getAbsolutePath(), mappedLayersAvailableForTeam);
                    }
                    sendSuccess();
                    cleanup(null, sourceProjectPackagePath);
                }

            } else {
                sendError("Project package path or project name or project url not supplied");
            }
        } catch (final SQLException e) {
            sendError(e.getMessage());
        } catch (final IOException e) {
            sendError(e.getMessage());
        } finally {
            closeHandlers();
        }
    }

    /**
     * Expects a JSON object whose "layers" array holds objects with a "name" string. For example,
     * {"layers":[{"name":"a"},{"name":"b"}]} gives ["a","b"]. Lines are joined without separators,
     * and read or JSON errors are printed, not rethrown.
     */
    private ArrayList<String> parseLayersJson(File jsonFile) {
        ArrayList<String> listLayers = null;
        if (jsonFile != null && jsonFile.exists()) {
            BufferedReader bufferedReader = null;
            try {
                final FileInputStream fis = new FileInputStream(jsonFile);
                try {
                    final InputStreamReader isr = new InputStreamReader(fis);
                    bufferedReader = new BufferedReader(isr);

                    final StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                    final JSONObject jsonLayersObject = new JSONObject(sb.toString());
                    final JSONArray layers = jsonLayersObject.getJSONArray("layers");
                    listLayers = new ArrayList<>();
                    for (int i = 0; i < layers.length(); i++) {
                        JSONObject jsonLayer = layers.getJSONObject(i);
                        listLayers.add(jsonLayer.getString("name"));
                    }

                } finally {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                }

            } catch (final FileNotFoundException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }

        return listLayers;
    }

    private void updateTimestamp(File extractedDir, File targetDir) {
        try {
            // The package's timestamp file replaces the one in the project directory.
            FileUtils.copyFile(new File(extractedDir, "timestamp"), new File(targetDir, "timestamp"));
        } catch (final IOException e) {
            Log.e(TAG, "Cannot update timestamp file due to error: " + e.getMessage());

        }
    }

    private void createOrUpdateProjectPartialUrlFile(final String projectName, final String projectUrl) {
        final Pattern projectUrlPartialPattern = Pattern.compile(URL_PARTIAL_REGEX);
        final Matcher matcher = projectUrlPartialPattern.matcher(projectUrl);
        // When the URL does not match, no sync copy partial is recorded for the project.
        if(matcher.find()) {
            final String projectUrlPartial = matcher.group(1);
            MapProjectManager.setProjectSyncCopy(projectName, projectUrlPartial);
        }
    }

    private void deleteRecursive(File fileOrDirectory) {
        // Children are removed first because File.delete does not remove a non-empty directory.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    private void extractProjectPackage(File targetDir, String projectName, String projectPackagePath) {
        // The target directory is created before the importer writes into it.
        targetDir.mkdirs();
        MapProjectImporter.extract(new File(projectPackagePath), projectName, targetDir);
    }

    private void syncDatabases(
                                  final String extractedProjectDir
                               ) throws SQLException {

        // All six steps run inside one transaction on the app meta database connection, so a
        // failure in any of them rolls back the table changes made through it.
        TransactionManager.callInTransaction(getAppMetaDbHelper().getConnectionSource(), new Callable<Void>() {

            @Override
            public Void call() throws Exception {

                syncMaps(extractedProjectDir);
                syncLayers(extractedProjectDir);
                syncWmsEntries(extractedProjectDir);
                syncVectors(extractedProjectDir);
                syncRasters(extractedProjectDir);
                syncStyles(extractedProjectDir);

                return null;
            }
        });
    }

    /**
     * Mirrors one table from the source meta database into the app one by id. An empty source
     * table clears the app table. Otherwise app rows whose id is absent from the source are
     * deleted, and every source row is inserted or updated. For example, app ids {1,2,3} and
     * source ids {2,4} delete 1 and 3, update 2 and insert 4.
     */
    private <T extends IdentifiableDbObject<K>, K> void performSimpleSync(final Class<T> dboClass, final String extractedProjectDir) throws SQLException {
        final Dao<T, K> sourceDao = getSourceMetaDbHelper(extractedProjectDir).getDao(dboClass);
        final Dao<T, K> appDao = getAppMetaDbHelper().getDao(dboClass);

        final List<T> sourceItems = sourceDao.queryForAll();
        if (sourceItems.isEmpty()) {

            appDao.deleteBuilder().delete();
        } else {
            final List<K> sourceIds = new ArrayList<>(sourceItems.size());

            for (T item : sourceItems) {
                sourceIds.add(item.getId());
            }

            //remove objects from app db with ids not in source db
            DeleteBuilder<T, K> qb = appDao.deleteBuilder();
            qb.where().notIn(MetaDbUtils.getIdFieldNameFor(dboClass),
                    sourceIds);
            qb.delete();

            //update/create objects
            for (T item : sourceItems) {
                appDao.createOrUpdate(item);
            }
        }
    }

    private void removeNotPermittedLayers(MetaDatabaseHelper appMetaDbHelper, String path, ArrayList<String> mappedLayersAvailableForTeam) {
        try {
            LayerRemover layerRemover = new LayerRemover();
            // Only measurement map layers are checked. Each one's data is cast to LayerVector and
            // kept only if its data table name is in the permitted list. SQL errors are printed
            // and do not stop the sync from reporting success.
            final List<MapLayer> mapLayers = QueryHelper.getMeasurementMapLayers(appMetaDbHelper);
            for (int i = 0; i < mapLayers.size(); i++) {
                MapLayer mapLayer = mapLayers.get(i);
                Layer layer = mapLayer.getLayer();
                LayerVector layerVector = (LayerVector) layer.getData();
                if(!mappedLayersAvailableForTeam.contains(layerVector.getDataTableName())) {
                    layerRemover.removeVectorLayer(appMetaDbHelper, path, mapLayer, true);
                }
            }
        } catch (final SQLException e) {
            e.printStackTrace();
        }
    }

    private void syncMaps(String extractedProjectDir) throws SQLException {
        performSimpleSync(Map.class, extractedProjectDir);

        performSimpleSync(MapLayer.class, extractedProjectDir);
        //select the first map if the selected one no longer exists
        final Dao<Map, Integer> appMapDao = getAppMetaDbHelper().getDaoFor(Map.class);
        // If the previously selected map was removed by the sync, the first remaining map becomes
        // the selection together with its CRS.
        Map oldMap = appMapDao.queryForId(AppProperties.getInstance().getSelectedMapId());


        if (oldMap == null) {
            Map newMap = appMapDao.queryForAll().get(0);
            AppProperties.getInstance().setSelectedMapId(newMap.getId());
            AppProperties.getInstance().setSelectedMapCrs(newMap.getCrs());
        }
    }


    private void syncLayers(String extractedProjectDir) throws SQLException {
        performSimpleSync(Layer.class, extractedProjectDir);

        performSimpleSync(LayerWms.class, extractedProjectDir);

        performSimpleSync(LayerTms.class, extractedProjectDir);
    }

    private void syncWmsEntries(String extractedProjectDir) throws SQLException {
        performSimpleSync(WmsServer.class, extractedProjectDir);

        performSimpleSync(WmsServerCrs.class, extractedProjectDir);

        performSimpleSync(WmsServerLayer.class, extractedProjectDir);

        // The WMS cache is cleared once its server, CRS and layer tables have been replaced.
        WMSDatabaseCache.getInstance().clearCache();
    }

    private void syncStyles(String extractedProjectDir) throws SQLException {
        performSimpleSync(Style.class, extractedProjectDir);

        performSimpleSync(StyleResource.class, extractedProjectDir);
    }

    private void syncRasters(String extractedProjectDir) throws SQLException {
        performSimpleSync(LayerRaster.class, extractedProjectDir);

        final File rastersFile = new File(extractedProjectDir, "rasters.sqlite");
        // Raster data is synchronized from the package's rasters.sqlite, using both meta
        // databases.
        RasterLayerSynchronizer.sync(getSourceMetaDbHelper(extractedProjectDir), getAppMetaDbHelper(), rastersFile.getAbsolutePath());

    }

    private void syncVectors(String extractedProjectDir) throws SQLException {

        final File vectorsFile = new File(extractedProjectDir, "vectors.sqlite");
        VectorLayerSynchronizer.sync(getSourceMetaDbHelper(extractedProjectDir), getAppMetaDbHelper(), vectorsFile.getAbsolutePath());
        // Vector data is synchronized from the package's vectors.sqlite, and the vector cache is
        // then cleared in an asynchronous task.
        new CacheManager.ClearVectorCacheTask().execute();

    }

}
