/*
 * Registers an imported vector table in the meta database so that it appears on the current map.
 * addImportedVectorMapLayer writes the vector layer record, its layer and its attribute records.
 * It then adds a map layer whose name and style come from the predefined style definition matched
 * by table name. A table already registered under the same data table name is skipped. A table
 * without a predefined style keeps its layer records but gets no map layer.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.dataimport.LayerAttributeExtractor;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;

public class MapLayerImportHelper {

	private static final String TAG = MapLayerImportHelper.class.getSimpleName();

	/**
	 * Linear search returning the first definition whose table name equals tableName, or null when
	 * none does.
	 */
	private static PredefinedMapLayerStyleDefinition getMatchingPredefinedStyle(String tableName, AMLDatabaseImportContext importContext) {
		List<PredefinedMapLayerStyleDefinition> predefinedStyles = importContext.getPredefinedStyleDefinitions();
		for (PredefinedMapLayerStyleDefinition definition : predefinedStyles) {
			if (definition.getTableName().equals(tableName))
				return definition;
		}
		return null;
	}
	
	/**
	 * @return true if mapLayer should be written
	 */
	private static boolean setMapLayerInfo(String tableName, MapLayer mapLayer, Layer layer, AMLDatabaseImportContext importContext, MetaDatabaseHelper dbHelper) throws SQLException {
		// Takes the map layer's name from the predefined definition. When that name is non-null
		// and differs, the Layer row is renamed and updated too, so both names match.
		PredefinedMapLayerStyleDefinition predefinedStyle = getMatchingPredefinedStyle(tableName, importContext);
		if (predefinedStyle != null) {
			mapLayer.setName(predefinedStyle.getLayerName());
			if (mapLayer.getName() != null && !mapLayer.getName().equals(layer.getName())) {
				layer.setName(mapLayer.getName());
				Dao<Layer, Integer> layersDao = dbHelper.getDaoFor(Layer.class);
				layersDao.update(layer);
			}
			Dao<Style, Integer> stylesDao = dbHelper.getDaoFor(Style.class);
			// Styles are looked up by name and the first match is used. No match throws
			// SQLException, by which time the caller has already written the vector layer, its
			// layer and its attributes.
			List<Style> matchingStyles = stylesDao.queryForEq("name", predefinedStyle.getStyleName());
			if (matchingStyles.isEmpty())
				throw new SQLException("Matching style does not exist in database");
			mapLayer.setStyle(matchingStyles.get(0));
		} else {
			// Returning false tells the caller not to create the map layer, while the records
			// already written stay.
			Log.w(TAG, "No defined style for layer " + tableName + ", not adding to meta database");
			return false;
		}
		return true;
	}
	
	public static void addImportedVectorMapLayer(String tableName, String layerName, int epsg, double avgGeomSize, double avgGeomPointCount, AMLDatabaseImportContext importContext, VectorDatabase db, MetaDatabaseHelper dbHelper) throws SQLException {
			Dao<LayerVector, Integer> vectorLayerDao = dbHelper.getDaoFor(LayerVector.class);
			// Duplicate guard: this method creates at most one vector layer per data table name.
			List<LayerVector> existingLayers = vectorLayerDao.queryForEq("data_table_name", tableName);
			if (existingLayers.isEmpty()) {
				Map currentMap = QueryHelper.getCurrentMap(dbHelper);
        LayerVector layerVector = new LayerVector();
        layerVector.setDataTableName(tableName);
        layerVector.setCrs(epsg);
        layerVector.setEditable(false);
        layerVector.setAvgGeometryPoints(avgGeomPointCount);
        layerVector.setAvgGeometrySize(avgGeomSize);
				//get table data from db
				LayerAttributeExtractor layerAttributeExtractor = new LayerAttributeExtractor();
				List<LayerVectorAttribute> layerAttributes = layerAttributeExtractor.getVectorLayerAttributes(tableName, db);
				Dao<LayerVectorAttribute, Integer> layerAttributeDao = dbHelper.getDaoFor(LayerVectorAttribute.class);
				// Resolved before anything is written, so a table without a Geometry column throws
				// IllegalArgumentException and leaves no new rows.
				String geometryType = getLayerGeometryType(tableName, layerAttributes);
        layerVector.setType(geometryType);
				// Created before createCorespondingLayer and before the attributes, which
				// reference this layerVector.
				vectorLayerDao.create(layerVector);
				Layer mainLayer = layerVector.createCorespondingLayer(dbHelper, layerName);
				mainLayer.setAlterable(false);
				Dao<Layer, Integer> layerDao = dbHelper.getDaoFor(Layer.class);
				layerDao.update(mainLayer);
        for (LayerVectorAttribute layerVectorAttribute : layerAttributes) {
        	// The Geometry column is stored as an attribute but marked invisible.
        	if ("Geometry".equals(layerVectorAttribute.getColumnName())) {
          	layerVectorAttribute.setVisible(false);
          }
        	layerVectorAttribute.setLayerVector(layerVector);
        	layerAttributeDao.create(layerVectorAttribute);
        }
        MapLayer mapLayer = new MapLayer();
				mapLayer.setAlterable(false);
        mapLayer.setLayer(mainLayer);
        mapLayer.setMap(currentMap);
        // The order key comes from QueryHelper for the current map's id and the vector layer type.
        mapLayer.setOrderKey(QueryHelper.getNextOrderKey(dbHelper, currentMap.getId(), Layer.LayerType.VECTOR.toString()));
        mapLayer.setVisible(true);
				//set style
				boolean shouldWriteMapLayer = setMapLayerInfo(tableName, mapLayer, mainLayer, importContext, dbHelper);
        if (shouldWriteMapLayer) {
	        Dao<MapLayer, Integer> mapLayersDao = dbHelper.getDaoFor(MapLayer.class);
	        mapLayersDao.create(mapLayer);
        }
			} else {
				Log.w(TAG, "Layer for " + tableName + " already exists, skipping");
      }
	}

	/**
	 * The layer's geometry type is the type of the attribute named exactly Geometry; the match is
	 * case-sensitive.
	 */
	private static String getLayerGeometryType(String layerName, List<LayerVectorAttribute> attributes) {
		for (LayerVectorAttribute attribute : attributes) {
			if ("Geometry".equals(attribute.getColumnName()))
				return attribute.getType();
		}
		throw new IllegalArgumentException("Layer " + layerName + " needs to have Geometry column");
	}
	
}
