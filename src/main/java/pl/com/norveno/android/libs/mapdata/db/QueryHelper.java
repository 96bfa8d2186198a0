/*
 * Static ORMLite query helpers over the map metadata database. They join map-layer rows to layer
 * rows, filter by map, visibility and layer type, and load each layer's type-specific data row
 * through getLayerData before that data is cast. Measurement layers are map-layer rows with a null
 * map_id whose vector data is editable. Order keys are computed as MAX(order_key)+1 within a
 * scope, and the prepareFirstOrderKey methods shift existing keys up by one. clearEntriesRelatedTo
 * removes a layer's dependent rows, children before parents; every method gets its DAOs from the
 * MetaDatabaseHelper passed in.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.content.res.Resources;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerData;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.properties.AppProperties;

public class QueryHelper {

	/**
	 * Returns the map-layer rows of mapId in ascending order_key. ORMLite's join is an inner join,
	 * so a map-layer row whose layer row is missing is left out of the result.
	 */
	static public List<MapLayer> getAllMapLayersWithLayers(MetaDatabaseHelper helper, int mapId) throws SQLException {
		Dao<MapLayer, Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
		Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);
		QueryBuilder<MapLayer, Integer> mapLayerQuery = mapLayerDao.queryBuilder();
		QueryBuilder<Layer, Integer> layerQuery = layerDao.queryBuilder();
		Where<MapLayer, Integer> where = mapLayerQuery.where();
		where = where.eq("map_id", mapId);
		mapLayerQuery.setWhere(where);
		return mapLayerQuery.join(layerQuery).orderBy("order_key", true).query();
	}

    /**
     * Walks from a vector data table name to its LayerVector id, then to the VECTOR Layer with
     * that layer_data_id, then to the first MapLayer for that layer. The first two steps call
     * getId on queryForFirst results, so an unknown table name or a missing Layer throws
     * NullPointerException; only the last step returns null when nothing matches.
     */
    static public MapLayer getMapLayerForMeasurementLayer(MetaDatabaseHelper helper, String layerTableName) throws SQLException {
        int id = helper.getDaoFor(LayerVector.class).queryBuilder().where().eq("data_table_name", layerTableName).queryForFirst().getId();
        id = helper.getDaoFor(Layer.class).queryBuilder().where().eq("layer_data_id", id).and().eq("type", Layer.LayerType.VECTOR).queryForFirst().getId();
        return helper.getDaoFor(MapLayer.class).queryBuilder().where().eq("layer_id", id).queryForFirst();
    }

    /**
     * The type column is compared with the enum's string form, the same form getLayerData compares
     * against.
     */
    static public List<Layer> getLayersByType(MetaDatabaseHelper helper, Layer.LayerType layerType) throws SQLException {
        Dao<Layer, Integer> dao = helper.getDaoFor(Layer.class);
        return dao.queryForEq("type", layerType.toString());
    }

	/**
	 * Selects vector layers with alterable=false, loads each one's LayerVector and keeps only the
	 * data objects whose isEditable is false. The Layer objects are not returned, only their data.
	 */
	static public List<LayerVector> getMLasLayers(MetaDatabaseHelper helper) throws SQLException {
		Dao<Layer, Integer> dao = helper.getDaoFor(Layer.class);
		List<Layer> mlasLayers = dao.queryBuilder().where().eq("type", Layer.LayerType.VECTOR).and().eq("alterable", false)
				.query();
		List<LayerVector> layerNames = new ArrayList<LayerVector>();
		for (int i = 0; i < mlasLayers.size(); i++) {
			// getLayerData fills getData() in place, so it must run before the cast on the next
			// line; a layer whose data row is missing leaves getData() null and isEditable then
			// throws.
			getLayerData(helper, mlasLayers.get(i));
			if (!((LayerVector) mlasLayers.get(i).getData()).isEditable()) {
				layerNames.add((LayerVector) mlasLayers.get(i).getData());
			}
		}
		return layerNames;
	}

	/**
	 * Returns vector Layer objects, with data loaded, whose LayerVector is editable. This is the
	 * opposite selection to getMLasLayers, and no alterable filter is applied here.
	 */
	static public List<Layer> getMeasurementLayersWithData(MetaDatabaseHelper helper) throws SQLException {
		Dao<Layer, Integer> dao = helper.getDaoFor(Layer.class);
		List<Layer> vectorLayers = dao.queryBuilder().where().eq("type", Layer.LayerType.VECTOR.toString()).query();
		Iterator<Layer> it = vectorLayers.iterator();
		while (it.hasNext()) {
			Layer currentLayer = it.next();
			getLayerData(helper, currentLayer);
			if (!((LayerVector) currentLayer.getData()).isEditable()) {
				// Removing through the iterator changes the queried list in place without the
				// ConcurrentModificationException that list.remove would cause inside a for-each.
				it.remove();
			}
		}
		return vectorLayers;
	}

	public static List<MapLayer> getMeasurementMapLayers(MetaDatabaseHelper helper) throws SQLException {

		// Defaults: visible and hidden rows alike, in descending order_key.
		return getMeasurementMapLayers(helper, false, false);
	}

	/**
	 * Measurement map layers are rows with a null map_id joined to VECTOR layers. onlyVisible adds
	 * visible=true, and orderAscending picks the order_key direction. The editable test cannot be
	 * expressed in this query, so it runs in memory afterwards and costs one data lookup per row.
	 */
	public static List<MapLayer> getMeasurementMapLayers(MetaDatabaseHelper helper, boolean onlyVisible, boolean orderAscending)
			throws SQLException {
		QueryBuilder<Layer, Integer> layerQueryBuilder = helper.getDaoFor(Layer.class).queryBuilder();
		layerQueryBuilder.where().eq("type", Layer.LayerType.VECTOR);
		QueryBuilder<MapLayer, Integer> mapLayerQueryBuilder = helper.getDaoFor(MapLayer.class).queryBuilder();
		Where<MapLayer, Integer> mapLayerWhere = mapLayerQueryBuilder.where();
		mapLayerWhere.isNull("map_id");
		if (onlyVisible) {
			mapLayerWhere.and().eq("visible", true);
		}

		List<MapLayer> vectorLayers = mapLayerQueryBuilder.join(layerQueryBuilder).orderBy("order_key", orderAscending).query();
		List<MapLayer> measurementLayers = new ArrayList<MapLayer>();

		for (MapLayer mapLayer : vectorLayers) {
			Layer layer = mapLayer.getLayer();
			getLayerData(helper, layer);
			LayerVector layerVector = (LayerVector) layer.getData();
			if (layerVector.isEditable()) {
				measurementLayers.add(mapLayer);
			}
		}

		return measurementLayers;
	}

	/**
	 * Visible map layers of mapId whose joined layer has layerType, sorted by descending
	 * order_key, so the highest key comes first.
	 */
	static public List<MapLayer> getVisibleMapLayersByType(MetaDatabaseHelper helper, int mapId, Layer.LayerType layerType) throws SQLException {
		Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);
		Dao<MapLayer, Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
		QueryBuilder<MapLayer, Integer> mapLayerQueryBuilder = mapLayerDao.queryBuilder();
		QueryBuilder<Layer, Integer> layerQueryBuilder = layerDao.queryBuilder();
		Where<MapLayer, Integer> where = mapLayerQueryBuilder.where();
		where = where.eq("visible", true).and().eq("map_id", mapId);
		mapLayerQueryBuilder.setWhere(where);
		mapLayerQueryBuilder = mapLayerQueryBuilder.orderBy("order_key", false);

		Where<Layer, Integer> layerWhere = layerQueryBuilder.where();
		layerWhere = layerWhere.eq("type", layerType.toString());
		layerQueryBuilder.setWhere(layerWhere);

		return mapLayerQueryBuilder.join(layerQueryBuilder).query();
	}

    /**
     * Get all visible layers for given map, and return the first available attribution for vector layers.
     *
     * @param helper meta db helper
     * @param mapId map id
     * @return the first not null attribution for vector layers
     * @throws SQLException
     */
    static public String getAnyVectorLayerAttribution(MetaDatabaseHelper helper, int mapId)
            throws SQLException {
        Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);
        Dao<MapLayer, Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
        Dao<LayerVector, Integer> vectorLayerDao = helper.getDaoFor(LayerVector.class);
        QueryBuilder<MapLayer, Integer> mapLayerQueryBuilder = mapLayerDao.queryBuilder();
        QueryBuilder<Layer, Integer> layerQueryBuilder = layerDao.queryBuilder();
        QueryBuilder<LayerVector, Integer> vectorLayerQueryBuilder = vectorLayerDao.queryBuilder();

        Where<MapLayer, Integer> where = mapLayerQueryBuilder.where();
        where = where.eq("visible", true).and().eq("map_id", mapId);
        mapLayerQueryBuilder.setWhere(where);
        mapLayerQueryBuilder = mapLayerQueryBuilder.orderBy("order_key", false);

        Where<Layer, Integer> layerWhere = layerQueryBuilder.where();
        // The join below starts from Layer, so the result holds Layer rows and their layer_data_id
        // values, not MapLayer rows.
        layerWhere = layerWhere.eq("type", Layer.LayerType.VECTOR);
        layerQueryBuilder.setWhere(layerWhere);

        List<Layer> visibleLayers = layerQueryBuilder.join(mapLayerQueryBuilder).query();
        List<Integer> layerDataIds = new ArrayList<Integer>(visibleLayers.size());
        for (Layer layer: visibleLayers) {
            layerDataIds.add(layer.getLayerDataId());
        }
        // Picks any LayerVector with a non-null attribution among the collected data ids. This
        // query has no ORDER BY, so which attribution is returned does not follow the map layers'
        // order_key.
        Where<LayerVector, Integer> vectorLayerWhere = vectorLayerQueryBuilder.where().isNotNull(
                "attribution").and().in("id", layerDataIds);
        vectorLayerQueryBuilder.setWhere(vectorLayerWhere);
        LayerVector first = vectorLayerQueryBuilder.queryForFirst();
        // A null result means no visible vector layer of the map has an attribution.
        return first == null? null : first.getAttribution();
    }

    /**
     * Get all visible layers for given map, pick only layer with given type and return the first
     * available attribution.
     *
     * @param helper meta db helper
     * @param mapId map id
     * @param layerType layer type for which we want to take attribution
     * @return first not null attribution
     * @throws SQLException
     */
    static public String getAttributionOfFirstLayerByType(MetaDatabaseHelper helper, int mapId,
                                                          Layer.LayerType layerType) throws SQLException {
        // Only WMS, TMS and WMTS are handled below, so other types are rejected before any query
        // runs.
        if (layerType != Layer.LayerType.WMS && layerType != Layer.LayerType.TMS &&
                layerType != Layer.LayerType.WMTS) {
            throw new IllegalArgumentException("Can not get the attribution for " + layerType
                    + " layer");
        }
        Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);
        Dao<MapLayer, Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
        QueryBuilder<MapLayer, Integer> mapLayerQueryBuilder = mapLayerDao.queryBuilder();
        QueryBuilder<Layer, Integer> layerQueryBuilder = layerDao.queryBuilder();

        Where<MapLayer, Integer> where = mapLayerQueryBuilder.where();
        where = where.eq("visible", true).and().eq("map_id", mapId);
        mapLayerQueryBuilder.setWhere(where);
        mapLayerQueryBuilder = mapLayerQueryBuilder.orderBy("order_key", false);

        Where<Layer, Integer> layerWhere = layerQueryBuilder.where();
        layerWhere = layerWhere.eq("type", layerType.toString());
        layerQueryBuilder.setWhere(layerWhere);
        // With descending order_key, queryForFirst yields the visible layer of this type with the
        // highest key, or null when the map has none.
        MapLayer first = mapLayerQueryBuilder.join(layerQueryBuilder).queryForFirst();
        if (first != null) {
            // Data must be loaded before the casts below; the null guard makes a map without such
            // a layer return null instead of failing.
            getLayerData(helper, first.getLayer());
        }
        // A WMS attribution is read from the layer's WMS server object, while WMTS and TMS data
        // hold it directly. The final branch can only be TMS because of the check at the top.
        return first == null? null : layerType == Layer.LayerType.WMS?
                ((LayerWms) first.getLayer().getData()).getWmsServer().getAttribution() :
                layerType == Layer.LayerType.WMTS?
                ((LayerWmts) first.getLayer().getData()).getAttribution() :
                ((LayerTms) first.getLayer().getData()).getAttribution();
    }

	/**
	 * Maps each layer from getMLasLayers to its data table name, keeping the same order.
	 */
	static public String[] getMLasVectorLayerNames(MetaDatabaseHelper helper) throws SQLException {
		List<LayerVector> layers = getMLasLayers(helper);
		String[] layerNames = new String[layers.size()];
		for (int i = 0; i < layers.size(); i++) {
			layerNames[i] = layers.get(i).getDataTableName();
		}
		return layerNames;
	}

	/**
	 * Loads a layer's data only when it is not already set, choosing the DAO by comparing the
	 * stored type string with each enum's toString. An unmatched type leaves data null, and so
	 * does a missing row, because queryForId returns null when no row has that id.
	 */
	static public void getLayerData(MetaDatabaseHelper helper, Layer layer) throws SQLException {
		if (layer.getData() == null) {
			if (layer.getType().equals(Layer.LayerType.VECTOR.toString())) {
				layer.setData(helper.getDaoFor(LayerVector.class).queryForId(layer.getLayerDataId()));
			} else if (layer.getType().equals(Layer.LayerType.RASTER.toString())) {
				layer.setData(helper.getDaoFor(LayerRaster.class).queryForId(layer.getLayerDataId()));
			} else if (layer.getType().equals(Layer.LayerType.TMS.toString())) {
				layer.setData(helper.getDaoFor(LayerTms.class).queryForId(layer.getLayerDataId()));
			} else if (layer.getType().equals(Layer.LayerType.WMS.toString())) {
				layer.setData(helper.getDaoFor(LayerWms.class).queryForId(layer.getLayerDataId()));
			} else  if (layer.getType().equals(Layer.LayerType.WMTS.toString())) {
				layer.setData(helper.getDaoFor(LayerWmts.class).queryForId(layer.getLayerDataId()));
			}
		}
	}

	/**
	 * Looks up the LayerVector by data table name and returns its attributes in ascending
	 * order_key. When several LayerVectors share the name only the first is used; when none
	 * matches the result is null, not an empty list.
	 */
	static public List<LayerVectorAttribute> getAttributesForVectorLayer(MetaDatabaseHelper helper, String layerTableName)
			throws SQLException {
		List<LayerVector> layer = helper.getDaoFor(LayerVector.class).queryForEq("data_table_name", layerTableName);
		List<LayerVectorAttribute> list;
		if (layer.size() > 0) {
			Dao<LayerVectorAttribute, Integer> attrDao = helper.getDaoFor(LayerVectorAttribute.class);
			list = attrDao.queryBuilder()
					.orderBy("order_key", true)
					.where().eq("layer_vector_id", layer.get(0).getId())
					.query();
		} else {
			list = null;
		}
		return list;
	}

	/**
	 * Matches the attribute by its name column and returns its column_name. If the LayerVector
	 * exists but no attribute has that name, attributes.get(0) throws IndexOutOfBoundsException.
	 */
	static public String getAttributeColumnName(MetaDatabaseHelper helper, String layerTableName, String name)
			throws SQLException {
		List<LayerVector> layer = helper.getDaoFor(LayerVector.class).queryForEq("data_table_name", layerTableName);
		if (layer.size() > 0) {
			List<LayerVectorAttribute> attributes = helper.getDaoFor(LayerVectorAttribute.class).queryBuilder().where()
					.eq("layer_vector_id", layer.get(0).getId()).and().eq("name", name).query();
			return attributes.get(0).getColumnName();
		} else {
			return null;
		}
	}

	/**
	 * Unlike getAttributeColumnName, the lookup key here is matched against column_name, and the
	 * attribute's type is returned. An unknown column on a known table makes get(0) throw.
	 */
	static public String getAttributeColumnType(MetaDatabaseHelper helper, String layerTableName, String name) throws SQLException {
		List<LayerVector> layer = helper.getDaoFor(LayerVector.class).queryForEq("data_table_name", layerTableName);
		if (layer.size() > 0) {
			List<LayerVectorAttribute> attributes = helper.getDaoFor(LayerVectorAttribute.class).queryBuilder().where()
					.eq("layer_vector_id", layer.get(0).getId()).and().eq("column_name", name)
					.query();
			return attributes.get(0).getType();
		} else {
			return null;
		}
	}

    /**
     * The SRID is the LayerVector's crs value; an unknown table name makes queryForFirst return
     * null and getCrs throw NullPointerException.
     */
    static public int getVectorLayerSrid(MetaDatabaseHelper metaDatabaseHelper,
                                         String layerVectorTableName) throws SQLException {
        return metaDatabaseHelper.getDaoFor(LayerVector.class).queryBuilder().where().eq(
                "data_table_name", layerVectorTableName).queryForFirst().getCrs();
    }

	static public Map getCurrentMap(MetaDatabaseHelper metaDatabaseHelper) throws SQLException {
		// Uses the map id currently selected in AppProperties; returns null when no map has that
		// id.
		return metaDatabaseHelper.getDaoFor(Map.class).queryForId(AppProperties.getInstance().getSelectedMapId());
	}

	static public Layer getLayerForLayerData(MetaDatabaseHelper helper, LayerData layerData) throws SQLException {
		Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);
		// Each layer type keeps its data in its own table, so the same data id can occur for
		// different types; matching the type as well picks the Layer for this specific row.
		return layerDao.queryBuilder().where().eq("layer_data_id", layerData.getId()).and()
				.eq("type", layerData.getLayerType().toString()).queryForFirst();
	}

	static public Layer getLayerForLayerDataId(MetaDatabaseHelper helper, int layerDataId, Layer.LayerType layerType) throws SQLException {
		Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);
		// Same lookup as getLayerForLayerData, for callers holding only the id and the type.
		return layerDao.queryBuilder().where().eq("layer_data_id", layerDataId).and().eq("type", layerType).queryForFirst();
	}

	/**
	 * Visible map layers of the currently selected map whose layer type is neither VECTOR nor
	 * RASTER.
	 */
	public static List<MapLayer> getVisibleNonVectorNonRasterLayers(MetaDatabaseHelper dbHelper) throws SQLException {
		QueryBuilder<Layer, Integer> layerQueryBuilder = dbHelper.getDaoFor(Layer.class).queryBuilder();
		layerQueryBuilder.where().ne("type", Layer.LayerType.VECTOR).and().ne("type", Layer.LayerType.RASTER);
		return dbHelper.getDaoFor(MapLayer.class).queryBuilder().join(layerQueryBuilder).where().eq("visible", true).and()
				.eq("map_id", AppProperties.getInstance().getSelectedMapId()).query();
	}

	/**
	 * Collects each non-empty map attribution once through a HashSet, so duplicates collapse and
	 * the returned order is not defined.
	 */
	static public List<String> getMapsLicenceInfo(MetaDatabaseHelper helper) throws SQLException {
		List<Map> maps = helper.getDaoFor(Map.class).queryForAll();
		HashSet<String> licences = new HashSet<String>();
		for (Map map : maps) {
			if (!StringUtils.isNullOrEmpty(map.getAttribution())) {
				licences.add(map.getAttribution());
			}
		}
		return new ArrayList<String>(licences);
	}

	/**
	 * Next key among measurement rows (null map_id). SQL MAX over no rows gives NULL, which yields
	 * 1; keys 1, 2 and 5 yield 6.
	 */
	static public int getNextMeasurementOrderKey(MetaDatabaseHelper helper) throws SQLException {
		String[] countRawResult = helper.getDaoFor(MapLayer.class).queryBuilder().selectRaw("MAX(order_key)").where()
				.isNull("map_id").queryRawFirst();
		return countRawResult[0] != null ? Integer.valueOf(countRawResult[0]) + 1 : 1;
	}

	/**
	 * Same MAX+1 scheme, scoped to the attributes of one vector layer.
	 */
	static public int getNextAttributeOrderKey(MetaDatabaseHelper helper, int layerVectorId) throws SQLException {
		String[] maxOrderKey = helper.getDaoFor(LayerVectorAttribute.class).queryBuilder().selectRaw("MAX(order_key)")
				.where().eq("layer_vector_id", layerVectorId).queryRawFirst();
		return maxOrderKey[0] != null ? Integer.valueOf(maxOrderKey[0]) + 1 : 1;
	}

	/**
	 * Same scheme across all maps, with no filter.
	 */
	static public int getNextMapOrderKey(MetaDatabaseHelper helper) throws SQLException {
		String[] countRawResult = helper.getDaoFor(Map.class).queryBuilder().selectRaw("MAX(order_key)").queryRawFirst();
		return countRawResult[0] != null ? Integer.valueOf(countRawResult[0]) + 1 : 1;
	}

	/**
	 * Same scheme, scoped to the dictionary entries of one attribute.
	 */
	static public int getNextAttributeDictOrderKey(MetaDatabaseHelper helper, int layerVectorAttributeId) throws SQLException {
		String[] maxOrderKey = helper.getDaoFor(LayerVectorAttributeDict.class).queryBuilder().selectRaw("MAX(order_key)")
				.where().eq("layer_vector_attribute_id", layerVectorAttributeId).queryRawFirst();
		return maxOrderKey[0] != null ? Integer.valueOf(maxOrderKey[0]) + 1 : 1;
	}

	/**
	 * Next key among map layers of layerType within mapId, or among measurement rows when mapId is
	 * null. For example, WMS layers in map 3 with keys 2 and 4 give 5; no such layers give 1.
	 */
	static public int getNextOrderKey(MetaDatabaseHelper helper, Integer mapId, String layerType) throws SQLException {
		Dao<MapLayer, Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
		Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);
		QueryBuilder<MapLayer, Integer> mapLayerQueryBuilder = mapLayerDao.queryBuilder();
		QueryBuilder<Layer, Integer> layerQueryBuilder = layerDao.queryBuilder();
		Where<Layer, Integer> layerWhere = layerQueryBuilder.where().eq("type", layerType);
		Where<MapLayer, Integer> mapLayerWhere = mapLayerQueryBuilder.where();
		if (mapId == null) {
			mapLayerWhere = mapLayerWhere.isNull("map_id");
		} else {
			mapLayerWhere = mapLayerWhere.eq("map_id", mapId);
		}

		layerQueryBuilder.setWhere(layerWhere);
		mapLayerQueryBuilder.setWhere(mapLayerWhere);
		String[] countRawResult = mapLayerQueryBuilder.join(layerQueryBuilder).selectRaw("MAX(order_key)").queryRawFirst();
		return countRawResult[0] != null ? Integer.valueOf(countRawResult[0]) + 1 : 1;
	}

	/**
	 * Adds one to the order_key of every map layer of layerType in mapId, so keys 1, 2 and 3
	 * become 2, 3 and 4 and key 1 is free for a layer placed first. Each row is updated
	 * separately, and a failure part way leaves some rows shifted.
	 */
	static public void prepareFirstOrderKey(MetaDatabaseHelper helper, Integer mapId, String layerType) throws SQLException {
		if (mapId == null) {
			// Measurement rows have no map id and are shifted by
			// prepareFirstOrderKeyForMeasurements instead.
			throw new IllegalArgumentException("Map id can not be null");
		}
		Dao<MapLayer, Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
		Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);
		QueryBuilder<MapLayer, Integer> mapLayerQueryBuilder = mapLayerDao.queryBuilder();
		QueryBuilder<Layer, Integer> layerQueryBuilder = layerDao.queryBuilder();
		Where<Layer, Integer> layerWhere = layerQueryBuilder.where().eq("type", layerType);
		Where<MapLayer, Integer> mapLayerWhere = mapLayerQueryBuilder.where().eq("map_id", mapId);

		layerQueryBuilder.setWhere(layerWhere);
		mapLayerQueryBuilder.setWhere(mapLayerWhere);

		List<MapLayer> layersToUpdate = mapLayerQueryBuilder.join(layerQueryBuilder).query();
		for (MapLayer layerToUpate : layersToUpdate) {
			layerToUpate.setOrderKey(layerToUpate.getOrderKey() + 1);
			mapLayerDao.update(layerToUpate);
		}
	}

	/**
	 * Same shift for all measurement rows with a null map_id, whatever their layer type.
	 */
	static public void prepareFirstOrderKeyForMeasurements(MetaDatabaseHelper helper) throws SQLException {
		Dao<MapLayer, Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
		List<MapLayer> layersToUpdate = mapLayerDao.queryBuilder().where().isNull("map_id").query();
		for (MapLayer layerToUpate : layersToUpdate) {
			layerToUpate.setOrderKey(layerToUpate.getOrderKey() + 1);
			mapLayerDao.update(layerToUpate);
		}
	}

	/**
	 * Builds the next default map name from the template resource. With no maps, or no names
	 * matching, the template is returned unchanged. With the maps "T" then "T 1" (template "T"),
	 * the bare name sets lastNumeric to 1, the next gives 1+1=2, and the result is "T 2".
	 */
	public static String getNextDefaultMapName(MetaDatabaseHelper helper, Resources res) {
		try {
			List<Map> maps = helper.getDaoFor(Map.class).queryForAll();
			String mapNameTemplate = res.getString(R.string.new_map_name_template);
			if (maps.size() != 0) {
				// matches() tests the whole name, so only the bare template or the template
				// followed by a space and digits counts.
				String pattern = mapNameTemplate + "($|\\s[0-9]+)";

				int lastNumeric = 0;
				for (Map map : maps) {
					String mapName = map.getName();
					if (mapName.matches(pattern)) {
						// Strips the template and one following space, so "T 7" leaves "7" and the
						// bare template leaves an empty string.
						String numericPart = mapName.replaceAll(mapNameTemplate + "($|\\s)", "");
						if (numericPart.length() > 0) {
							try {
								int nextNumeric = Integer.valueOf(numericPart) + 1;
								if (nextNumeric > lastNumeric) {
									lastNumeric = nextNumeric;
								}
							} catch (NumberFormatException e) {
								// Reached when the digits do not fit in an int, for example a
								// twelve-digit suffix; the count is then raised by one.
								lastNumeric += 1;
							}
						} else {
							lastNumeric += 1;
						}
					}
				}
				// A zero count means no name matched, and the bare template is used without a
				// number.
				mapNameTemplate = mapNameTemplate + (lastNumeric != 0 ? " " + String.valueOf(lastNumeric) : "");
			}
			return mapNameTemplate;
		} catch (Exception e) {
			// Any failure, such as the query's SQLException or a missing resource, is wrapped as
			// an unchecked IllegalStateException, so the method declares no checked exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Deletes the rows tied to a data row: each map layer's style, the map layers, the Layer, and
	 * for vector data its attribute dictionary entries and then its attributes. The data row
	 * itself is not deleted here. If no Layer matches, layer is null and getId throws.
	 */
	static public void clearEntriesRelatedTo(MetaDatabaseHelper helper, LayerData layerData) throws SQLException {
		Layer layer = getLayerForLayerData(helper, layerData);
		List<MapLayer> mapLayers = helper.getDaoFor(MapLayer.class).queryForEq("layer_id", layer.getId());
		for (MapLayer mapLayer : mapLayers) {
			Style style = mapLayer.getStyle();
			// Styles are deleted first, while the map layers that point to them can still be read.
			helper.getDaoFor(Style.class).delete(style);
		}
		helper.getDaoFor(MapLayer.class).delete(mapLayers);
		helper.getDaoFor(Layer.class).delete(layer);
		if (layerData instanceof LayerVector) {
			LayerVector layerVector = (LayerVector) layerData;
			List<LayerVectorAttribute> attributes = helper.getDaoFor(LayerVectorAttribute.class).queryForEq("layer_vector_id",
					layerVector.getId());
			if (attributes != null && !attributes.isEmpty()) {
				// Dictionary entries point to attribute ids, so they are deleted before the
				// attributes themselves.
				for (LayerVectorAttribute attribute : attributes) {
					List<LayerVectorAttributeDict> dicts = helper.getDaoFor(LayerVectorAttributeDict.class).queryForEq(
							"layer_vector_attribute_id", attribute.getId());
					if (dicts != null && !dicts.isEmpty()) {
						helper.getDaoFor(LayerVectorAttributeDict.class).delete(dicts);
					}
				}
				helper.getDaoFor(LayerVectorAttribute.class).delete(attributes);
			}
		}
	}

	/**
	 * Looks up the WmsServerCrs row for a WMS server id and a crs value, returning null when no
	 * row matches.
	 */
	public static WmsServerCrs getLayerCrsText(MetaDatabaseHelper helper, Integer id, Integer crs) throws SQLException {
		return helper.getDaoFor(WmsServerCrs.class).queryBuilder().where().eq("wms_server_id", id).and()
				.eq("crs", crs).queryForFirst();
	}
}
