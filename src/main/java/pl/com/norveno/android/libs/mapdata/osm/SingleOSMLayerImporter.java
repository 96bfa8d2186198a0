/*
 * Imports one layer's shapefile into the spatial database and records its metadata: the layer
 * vector entry, a default style per layer name, and a map layer with its own style copy on the
 * current map. importVector drives the steps, replacing any existing table of the same name and
 * reusing its metadata entry. A missing .shp or .def file makes the layer count as removed rather
 * than failed. Style, encoding and shape problems are reported through the listener together with
 * a false result, and database errors surface as IOException.
 */
package pl.com.norveno.android.libs.mapdata.osm;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.List;

import jsqlite.EncodingException;
import jsqlite.InvalidShapeException;
import jsqlite.VectorDatabase;

import org.apache.commons.io.FilenameUtils;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMLayerDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMMapLayerDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMStyleDef;

public class SingleOSMLayerImporter {

    private static final String TAG = SingleOSMLayerImporter.class.getSimpleName();
    private static final String LAYER_DEF_EXTENSION = ".def";

    /**
     * Implemented by the caller to learn why importVector returned false; in each importVector
     * call at most one of these methods is called, right before it returns false.
     */
    public interface OSMLayerImportListener {
        void onStyleNotFound();
        void onEncodingError();
        void onInvalidShapeError();
    }

    /**
     * Returns the first stored default style for layerName without reading any file; otherwise
     * reads the style file, stores it and returns it. readLine drops line breaks, so the stored
     * XML is the file's lines joined with nothing between them. Any read or database error is
     * logged and gives null.
     */
    private DefaultStyle loadOSMStyle(File styleDir, TCloudOSMStyleDef styleDef, String layerName,
                                      MetaDatabaseHelper helper) throws SQLException {
        List<DefaultStyle> defaultStyles = helper.getDaoFor(DefaultStyle.class).queryForEq("layer_name", layerName);
        if (defaultStyles != null && !defaultStyles.isEmpty()) {
            return defaultStyles.get(0);
        }

        String styleName = styleDef.getName();
        File styleXmlFile = new File(styleDir, styleDef.getFile());

        StringBuilder styleXmlBuilder = new StringBuilder();
        try {
            FileInputStream inputStream = new FileInputStream(styleXmlFile);
            BufferedReader bufferedReader = null;
            try {
                try {
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String nextLine = null;
                    while ((nextLine = bufferedReader.readLine()) != null) {
                        styleXmlBuilder.append(nextLine);
                    }

                    DefaultStyle defaultStyle = new DefaultStyle();
                    defaultStyle.setName(styleName);
                    defaultStyle.setDescription(styleName);
                    defaultStyle.setLayerName(layerName);
                    defaultStyle.setSldXml(styleXmlBuilder.toString());
                    helper.getDaoFor(DefaultStyle.class).create(defaultStyle);
                    return defaultStyle;
                } finally {
                    inputStream.close();
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "No such style file: " + styleXmlFile.getName());
            } catch (IOException e) {
                Log.e(TAG, "Error reading OSM style: " + e.getMessage());
            } catch (SQLException e) {
                Log.e(TAG, "Error creating OSM style: " + e.getMessage());
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "No such style file: " + styleXmlFile.getName());
        }
        return null;
    }

    /**
     * Removes the layer vector entry for a table, the rows linked to it, and every default style
     * stored under layerName. Failures are only logged, so clearing a dropped layer never fails
     * the import.
     */
    private void clearMetabaseLayerEntries(MetaDatabaseHelper helper, String dataTableName, String layerName) {
        try {
            LayerVector layerVector = findMatchingEntry(helper, dataTableName);
            QueryHelper.clearEntriesRelatedTo(helper, layerVector);
            helper.getDaoFor(LayerVector.class).delete(layerVector);

            DeleteBuilder<DefaultStyle, Integer> deleteDefaultStyleBuilder =
                helper.getDaoFor(DefaultStyle.class).deleteBuilder();
            deleteDefaultStyleBuilder.where().eq("layer_name", layerName);
            deleteDefaultStyleBuilder.delete();
        } catch (SQLException e) {
            Log.w(TAG, "Unable to clear meta database entries related to " + dataTableName + ": " + e.getMessage());
        }
    }

    /**
     * Loads every style definition and returns the first non-null result, or null if none loaded.
     * Because loadOSMStyle looks up layer_name first, once one style is stored, later iterations
     * return that same row without reading their own files.
     */
    private DefaultStyle createAndGetLayerStyle(MetaDatabaseHelper helper, File resourcesDirRoot,
                                                TCloudOSMMapLayerDef mapLayerDef, String layerName) throws SQLException {
        DefaultStyle defaultStyle = null;
        for (TCloudOSMStyleDef styleDef : mapLayerDef.getStyleList()) {
            DefaultStyle loadedStyle = loadOSMStyle(resourcesDirRoot, styleDef, layerName, helper);
            if (defaultStyle == null) {
                defaultStyle = loadedStyle;
            }
        }
        return defaultStyle;
    }

    /**
     * Returns true without changes when the current map already has this layer, so a re-import
     * keeps the existing map layer and its style. Otherwise a style is required: its name and XML
     * are copied into a new Style owned by the new map layer, which takes the order key
     * getNextOrderKey returns for vector layers on that map. False means no style could be loaded.
     */
    private boolean createMapAndStyleEntries(MetaDatabaseHelper helper, File resourcesDirRoot, TCloudOSMLayerDef layerDef,
                                          TCloudOSMMapLayerDef mapLayerDef, LayerVector layerVector) throws SQLException {
        String layerName = layerDef.getTitle();

        Dao<MapLayer, Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
        Map currentMap = QueryHelper.getCurrentMap(helper);
        Layer parentLayer = QueryHelper.getLayerForLayerData(helper, layerVector);

        MapLayer existingMapForLayer = mapLayerDao.queryBuilder().where().eq("map_id", currentMap.getId())
                                                  .and().eq("layer_id", parentLayer.getId()).queryForFirst();
        if (existingMapForLayer != null) {
            return true;
        }

        DefaultStyle defaultStyle = createAndGetLayerStyle(helper, resourcesDirRoot, mapLayerDef, layerName);
        if (defaultStyle == null) {
            return false;
        }

        Style mapLayerStyle = new Style();
        mapLayerStyle.setName(defaultStyle.getName());
        mapLayerStyle.setSldXml(defaultStyle.getSldXml());
        helper.getDaoFor(Style.class).create(mapLayerStyle);

        MapLayer mapLayer = new MapLayer();
        mapLayer.setMap(currentMap);
        mapLayer.setOrderKey(QueryHelper.getNextOrderKey(helper, currentMap.getId(), Layer.LayerType.VECTOR.toString()));
        mapLayer.setName(layerName);
        mapLayer.setStyle(mapLayerStyle);
        mapLayer.setLayer(parentLayer);
        mapLayerDao.create(mapLayer);
        return true;
    }

    /**
     * Refreshes geometry statistics from the imported table and saves them, then checks that every
     * attribute column in the entry exists in that table; a missing column throws, and that rolls
     * back the whole package.
     */
    private void updateMetabaseEntry(VectorDatabase db, MetaDatabaseHelper helper, TCloudOSMLayerDef layerDef,
                                     LayerVector foundEntry) throws SQLException, jsqlite.Exception {
        foundEntry.setAvgGeometryPoints(db.getAvgGeomPointNum(layerDef.getName()));
        foundEntry.setAvgGeometrySize(db.getAvgGeomSize(layerDef.getName()));
        foundEntry.setAttribution(layerDef.getAttribution());
        helper.getDaoFor(LayerVector.class).update(foundEntry);

        for (LayerVectorAttribute attribute : foundEntry.getAttributes()) {
            if (!db.column_exists_in_table(layerDef.getName(), attribute.getColumnName())) {
                throw new SQLException("Column in layer def not present in shapefile: " + attribute.getColumnName());
            }
        }
    }

    private void createMapLayerIfNeeded(MetaDatabaseHelper helper, LayerVector foundEntry) throws SQLException {
    }

    /**
     * Returns null when no entry has that table name.
     */
    private LayerVector findMatchingEntry(MetaDatabaseHelper helper, String name) throws SQLException {
        return helper.getDaoFor(LayerVector.class).queryBuilder().where().eq("data_table_name", name).queryForFirst();
    }

    /**
     * Returns true when the layer was imported or is absent from the package. Returns false after
     * a reported failure, or when importShapefile returns false, which calls no listener method.
     */
    public boolean importVector(VectorDatabase db, File selectedFile, File resourcesDirRoot, TCloudOSMMapLayerDef mapLayerDef,
                                MetaDatabaseHelper databaseHelper, OSMLayerImportListener listener)
            throws IOException, jsqlite.Exception {

        // The .def file sits next to the shapefile, e.g. dir/roads.shp gives dir/roads.def.
        String layerDefName = FilenameUtils.removeExtension(selectedFile.getName()) + LAYER_DEF_EXTENSION;
        File layerDefFile = new File(selectedFile.getParentFile(), layerDefName);

        try {
            // If either file is missing, an existing table is dropped, its metadata cleared and
            // true returned.
            boolean checkFailedShapeExistence = !layerDefFile.exists() || !selectedFile.exists();
            LayerVector foundEntry = null;
            // An existing table is always dropped before reimport; when both files are present,
            // its metadata entry is kept in foundEntry to be updated instead of recreated.
            if (db.table_exists(mapLayerDef.getName())) {
                db.drop_table(mapLayerDef.getName(), "Geometry");
                if (checkFailedShapeExistence) {
                    clearMetabaseLayerEntries(databaseHelper, mapLayerDef.getName(), mapLayerDef.getTitle());
                }
                else {
                    foundEntry = findMatchingEntry(databaseHelper, mapLayerDef.getName());
                }
            }

            if (checkFailedShapeExistence) {
                return true;
            }

            TCloudOSMLayerDefReader layerDefReader = new TCloudOSMLayerDefReader();
            TCloudOSMLayerDef layerDef = layerDefReader.readFile(layerDefFile);

            // The table name, SRS and encoding come from the .def file, not from the map
            // definition.
            if (db.importShapefile(selectedFile, layerDef.getName(), layerDef.getSrs(),
                    layerDef.getEncoding(), false, false)) {
                if (foundEntry == null) {
                    foundEntry = layerDef.createMetabaseEntry(databaseHelper);
                }
                else {
                    layerDef.updateExistingMetabaseEntry(databaseHelper, foundEntry);
                }

                // Map and style entries are created before updateMetabaseEntry runs its column
                // check.
                if (!createMapAndStyleEntries(databaseHelper, resourcesDirRoot, layerDef, mapLayerDef, foundEntry)) {
                    listener.onStyleNotFound();
                    return false;
                }
                updateMetabaseEntry(db, databaseHelper, layerDef, foundEntry);

                return true;
            }
        } catch (EncodingException e) {
            listener.onEncodingError();
        } catch (InvalidShapeException e) {
            listener.onInvalidShapeError();
        } catch (SQLException e) {
            // Wrapped so that the caller's IOException handling turns it into a transaction
            // rollback.
            throw new IOException(e);
        }
        return false;
    }
}
