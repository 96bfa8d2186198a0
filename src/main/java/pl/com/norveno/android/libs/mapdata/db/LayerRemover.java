/*
 * Removes map-to-layer links, whole layers and maps from the meta database, together with their
 * dependent rows. With removeLayerModel false, each layer method deletes only the given MapLayer
 * link, and the vector variant also deletes that link's style. With removeLayerModel true, it
 * loads the layer's type-specific data, drops the raster or vector data table, then deletes every
 * MapLayer referencing the layer, the Layer and its data row. The vector variant also deletes the
 * related styles and attribute dictionaries. Vector and WMS removals clear the matching
 * VectorDatabaseCache or WMSDatabaseCache entries. Deletes are issued one by one, so a failure
 * partway leaves the earlier ones applied unless the caller wraps them in a transaction.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import jsqlite.RasterDatabase;
import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.properties.AppProperties;

public class LayerRemover {
	
	private final static String TAG = LayerRemover.class.getSimpleName();
	
	public void removeRasterLayer(MetaDatabaseHelper dbHelper, MapLayer mapLayer, boolean removeLayerModel) throws SQLException{
		if(removeLayerModel){
			Layer layer = mapLayer.getLayer();
			// Loads the layer's type-specific data so getData() returns the LayerRaster cast
			// below.
			QueryHelper.getLayerData(dbHelper, layer);
			LayerRaster layerRaster = (LayerRaster)layer.getData();
			int dbIndex = layerRaster.getDbIndex();
			// dbIndex picks which raster database file holds this layer's table, and several
			// layers can share one file.
			String rasterDbFile = AppProperties.getInstance().getRasterDbPath(dbIndex);
			RasterDatabase rasterDb = new RasterDatabase();
			try{
				rasterDb.open(rasterDbFile, 2);
				rasterDb.drop_table(layerRaster.getDataTableName());
			}catch(jsqlite.Exception e){
				Log.e(TAG, "Cannot remove raster layer due to error: "+e.getMessage());
				throw new java.sql.SQLException(e);
			}finally{
				try{
					rasterDb.close();
				}catch(jsqlite.Exception e){
					Log.e(TAG, "Cannot remove raster layer due to error: "+e.getMessage());
					throw new java.sql.SQLException(e);
				}
			}
			// Deletes every link from any map to this layer, not just the mapLayer passed in.
			Dao<MapLayer, Integer> mapLayersDao = dbHelper.getDaoFor(MapLayer.class);
			DeleteBuilder<MapLayer, Integer> mapLayerDeleteBuilder = mapLayersDao.deleteBuilder();
			mapLayerDeleteBuilder.where().eq("layer_id", layer.getId());
			mapLayerDeleteBuilder.delete();
			dbHelper.getDaoFor(Layer.class).delete(layer);
			dbHelper.getDaoFor(LayerRaster.class).delete(layerRaster);
			
			//remove raster db file if it is empty
			int layersInDb = RasterQueryHelper.getLayersInDb(dbHelper, dbIndex);
			
			// The count is taken after this layer's rows were deleted above, so 0 means no
			// remaining layer uses file dbIndex. Only then are the file and its journal removed,
			// and the results of delete are not checked.
			if(layersInDb == 0){
				new File(RasterDatabase.getJournalFilePath(rasterDbFile)).delete();
				new File(rasterDbFile).delete();
			}
			
			
		}else{
			// Only the link goes; the layer, its data table and any other maps using it stay.
			dbHelper.getDaoFor(MapLayer.class).delete(mapLayer);
		}
	}
	
	public void removeVectorLayer(MetaDatabaseHelper dbHelper, MapLayer mapLayer, boolean removeLayerModel) throws SQLException{
		// Uses the default vector database path from AppProperties.
		removeVectorLayer(dbHelper, AppProperties.getInstance().getVectorDbPath(), mapLayer, removeLayerModel);
	}
	
	public void removeVectorLayer(MetaDatabaseHelper dbHelper, String vectorDbPath, MapLayer mapLayer, boolean removeLayerModel) throws SQLException{
		if(removeLayerModel){
			Layer layer = mapLayer.getLayer();
			QueryHelper.getLayerData(dbHelper, layer);
			LayerVector layerVector = (LayerVector)layer.getData();
			VectorDatabase vectorDb = new VectorDatabase();
			try{
				vectorDb.open(vectorDbPath, 2);
				vectorDb.drop_table(layerVector.getDataTableName(), "Geometry");
			}catch(jsqlite.Exception e){
				Log.e(TAG, "Cannot remove vector layer due to error: "+e.getMessage());
				throw new java.sql.SQLException(e);
			}finally{
				try{
					vectorDb.close();
				}catch(jsqlite.Exception e){
					Log.e(TAG, "Cannot remove vector layer due to error: "+e.getMessage());
					throw new java.sql.SQLException(e);
				}
			}
			
			Dao<MapLayer, Integer> mapLayersDao = dbHelper.getDaoFor(MapLayer.class);
			Dao<Style, Integer> styleDao = dbHelper.getDaoFor(Style.class);
			// For each link, clears the vector cache of its map, deletes its own style, then
			// deletes the link itself.
			List<MapLayer> mapLayers = mapLayersDao.queryBuilder().where().eq("layer_id", layer.getId()).query();
			for(MapLayer vectorLayerMapConnection : mapLayers){
				if(vectorLayerMapConnection.getMap() != null){
					VectorDatabaseCache.getInstance().clearCacheForMap(vectorLayerMapConnection.getMap().getId());
				}
				if(vectorLayerMapConnection.getStyle() != null){
					styleDao.delete(vectorLayerMapConnection.getStyle());
				}
				mapLayersDao.delete(vectorLayerMapConnection);
			}
			Dao<LayerVectorAttribute, Integer> attributesDao = dbHelper.getDaoFor(LayerVectorAttribute.class);
			Dao<LayerVectorAttributeDict, Integer> dictsDao = dbHelper.getDaoFor(LayerVectorAttributeDict.class);
			DeleteBuilder<LayerVectorAttributeDict, Integer> dictsDeleteBuilder = dictsDao.deleteBuilder();
			// Dictionary rows are deleted before their attribute. reset() clears the previous
			// where clause, so each pass filters on one attribute id instead of adding to the last
			// one.
			for(LayerVectorAttribute attribute : layerVector.getAttributes()){
				dictsDeleteBuilder.reset();
				dictsDeleteBuilder.where().eq("layer_vector_attribute_id", attribute.getId());
				dictsDeleteBuilder.delete();
				attributesDao.delete(attribute);
			}
			dbHelper.getDaoFor(Layer.class).delete(layer);
			dbHelper.getDaoFor(LayerVector.class).delete(layerVector);
		}else{
			if(mapLayer.getStyle() != null){
				dbHelper.getDaoFor(Style.class).delete(mapLayer.getStyle());
			}
			// Clears this map's vector cache so removed layer content is not served from cache.
			VectorDatabaseCache.getInstance().clearCacheForMap(mapLayer.getMap().getId());
			dbHelper.getDaoFor(MapLayer.class).delete(mapLayer);
		}
	}

	/**
	 * Deletes the styles of every link on this map, then all those links in one batch, then the
	 * map itself, and finally clears its vector cache. The layers and their data tables are not
	 * touched.
	 */
	public void removeMap(MetaDatabaseHelper dbHelper, Map map) throws SQLException {
		Dao<MapLayer, Integer> mapLayersDao = dbHelper.getDaoFor(MapLayer.class);
		List<MapLayer> mapLayers = mapLayersDao.queryBuilder().where().eq("map_id", map.getId()).query();
		Dao<Style, Integer> styleDao = dbHelper.getDaoFor(Style.class);
		Dao<MapLayer, Integer> mapLayerDao = dbHelper.getDaoFor(MapLayer.class);
		for(MapLayer mapLayer : mapLayers){
			if(mapLayer.getStyle() != null){
				styleDao.delete(mapLayer.getStyle());
			}
		}
		mapLayerDao.delete(mapLayers);
		dbHelper.getDaoFor(Map.class).delete(map);
		CacheManager.clearVectorCacheForMap(map.getId());
	}
	
	public void removeWMSLayer(MetaDatabaseHelper dbHelper, MapLayer mapLayer, boolean removeLayerModel) throws SQLException {
		if(removeLayerModel){
			Layer layer = mapLayer.getLayer();
			QueryHelper.getLayerData(dbHelper, layer);
			LayerWms layerWms = (LayerWms)layer.getData();
			
			Dao<MapLayer, Integer> mapLayersDao = dbHelper.getDaoFor(MapLayer.class);
			DeleteBuilder<MapLayer, Integer> mapLayerDeleteBuilder = mapLayersDao.deleteBuilder();
			mapLayerDeleteBuilder.where().eq("layer_id", layer.getId());
			mapLayerDeleteBuilder.delete();
			
			dbHelper.getDaoFor(Layer.class).delete(layer);
			dbHelper.getDaoFor(LayerWms.class).delete(layerWms);
			
			// WMS layers have no local data table to drop; only their cache, keyed by layer id and
			// CRS, is cleared after the rows go.
			WMSDatabaseCache.getInstance().clearCacheForLayer(layerWms.getId(), layerWms.getCrs());
			
		}else{
			// Deletes only this one link between the map and the WMS layer.
			Dao<MapLayer, Integer> mapLayerDao = dbHelper.getDaoFor(MapLayer.class);
			mapLayerDao.delete(mapLayer);
		}
		
	}

}
