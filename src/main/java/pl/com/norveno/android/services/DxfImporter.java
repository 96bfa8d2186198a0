package pl.com.norveno.android.services;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.sld.SldHelper;

public class DxfImporter {
	public static final String DXF_LABEL_TABLE_SUFFIX = "text_layer_2d";
	private static final String DXF_POINT_TABLE_SUFFIX = "point_layer_2d";
	private static final String DXF_LINE_TABLE_SUFFIX = "line_layer_2d";
	private static final String DXF_POLYGON_TABLE_SUFFIX = "polyg_layer_2d";
	private static final String DXF_POINT_MULTIPLE_TABLES_SUFFIX = "_point_2d";
	private static final String DXF_LINE_MULTIPLE_TABLES_SUFFIX = "_line_2d";
	private static final String DXF_POLYGON_MULTIPLE_TABLES_SUFFIX = "_polyg_2d";
	/**
	 * The "magic string" added to names of all of DXF tables
	 */
	public static final String DXF_TABLE_PREFIX_ADDON = "_dxf_";
	private static final String DXF_LAYER_NAME_ATTRIBUTE = "layer";
	private static final String DXF_LABEL_CONTENT_ATTRIBUTE = "label";

	private static final String TAG = DxfImporter.class.getSimpleName();

	/**
	 * Import DXF file
	 * @param delegate delegate object used to get context and db helper from
	 * @param layerName name of the new layer
	 * @param tablePrefix prefix of the created vector tables
	 * @param selectedFile source DXF file
	 * @param currentEpsg EPSG number for this layer
	 */
	public void importDxf(ImporterDelegate delegate, String layerName, String tablePrefix, final File selectedFile, int currentEpsg) {
		// onImportFinished is called exactly once, with the outcome of the transactional import.
		if (importWithinTransaction(delegate, layerName, tablePrefix, selectedFile, currentEpsg)) {
			delegate.onImportFinished(true);
		} else {
			delegate.onImportFinished(false);
		}
	}
	
	/**
	 * Check if this layer is a text layer imported by the DXF importer.
	 * There is no autodetection of loaded layer type, it is assumed that the layer with DXF_LABEL_TABLE_SUFFIX suffix is a text layer
	 * @param layerVector
	 * @return <code>true</code> if the layer is a DXF text layer, <code>false</code> otherwise
	 */
	public static boolean isLayerDxfTextLayer(LayerVector layerVector) {
		String tableName = layerVector.getDataTableName();
		// Only the table name suffix is checked. Any table whose name ends in "_dxf_text_layer_2d"
		// counts as a DXF text layer.
		return tableName.endsWith(DXF_TABLE_PREFIX_ADDON + DXF_LABEL_TABLE_SUFFIX);
	}
	
	/**
	 * Check if DXF importer had imported this point, line or polygon layer.
	 * @param layerVector
	 * @return <code>true</code> if the DXF importer has imported this layer, <code>false</code> otherwise
	 */
	public static boolean isLayerDxf(LayerVector layerVector) {
		String tableName = layerVector.getDataTableName();
		// The text table suffix is not in this list, so DXF text layers give false here.
		return tableName.endsWith(DXF_TABLE_PREFIX_ADDON + DXF_POINT_TABLE_SUFFIX)
				|| tableName.endsWith(DXF_TABLE_PREFIX_ADDON + DXF_LINE_TABLE_SUFFIX)
				|| tableName.endsWith(DXF_TABLE_PREFIX_ADDON + DXF_POLYGON_TABLE_SUFFIX);
	}
	
	/**
	 * Returns true if any of the four tables built from this prefix already exists. A database
	 * error is logged and reported as false.
	 */
	public boolean tableExists(String prefix) {
		VectorDatabase db = new VectorDatabase();
		String[] potentialTables = {
			getPointTableName(prefix),
			getLineTableName(prefix),
			getPolygonTableName(prefix),
			getTextTableName(prefix)
		};
		try {
			try {
				// open mode 1: read-only
				db.openOrCreate(AppProperties.getInstance().getVectorDbPath(), 1);
				for (String potentialTable : potentialTables) {
					if (db.table_exists(potentialTable)) {
						return true;
					}
				}
			} finally {
				db.close();
			}
		} catch (jsqlite.Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return false;
	}
	
	private static String getPointTableName(String prefix) {
		return prefix + DXF_TABLE_PREFIX_ADDON + DXF_POINT_TABLE_SUFFIX;
	}
	
	private static String getLineTableName(String prefix) {
		return prefix + DXF_TABLE_PREFIX_ADDON + DXF_LINE_TABLE_SUFFIX;
	}
	
	private static String getPolygonTableName(String prefix) {
		return prefix + DXF_TABLE_PREFIX_ADDON + DXF_POLYGON_TABLE_SUFFIX;
	}
	
	private static String getTextTableName(String prefix) {
		return prefix + DXF_TABLE_PREFIX_ADDON + DXF_LABEL_TABLE_SUFFIX;
	}
	
	/**
	 * Get the default label style stored in {@link MetaDatabase}.
	 * @param context
	 * @param dbHelper
	 * @return the default label style or <code>null</code> if the style could not be found
	 * @throws SQLException in case style object cannot be created in db
	 */
	public static Style getDxfTextLayerStyle(Context context, MetaDatabaseHelper dbHelper) throws SQLException {
		final String dxfLabelStyle = context.getString(R.string.dxf_label_style_name);
		DefaultStyle defaultStyle = dbHelper.getDaoFor(DefaultStyle.class).queryBuilder().where().
			eq("name", dxfLabelStyle).queryForFirst();
		// Returns null when no DefaultStyle has this name. Otherwise each call inserts a new Style
		// row copying its name and SLD, so every label layer owns a separate copy.
		Style style = null;
		if(defaultStyle != null) {
			style = new Style();
			style.setName(defaultStyle.getName());
			style.setSldXml(defaultStyle.getSldXml());
			dbHelper.getDaoFor(Style.class).create(style);
		}
		return style;
	}
	
	/**
	 * Create randomly coloured, "categorized" layer style for the given table
	 * @param context used to create style
	 * @param dbHelper used to create style
	 * @param layerVector table for which style is created
	 * @param layerName layer name, used to name the missing "layer" attribute styling rule
	 * @return new style object, saved in MetaDatabase
	 * @throws SQLException in case style object cannot be created in db
	 */
	public static Style getRandomLayerStyle(Context context, MetaDatabaseHelper dbHelper, LayerVector layerVector, String layerName) throws SQLException {
		// This overload opens its own read-write connection and closes it again. Vector database
		// errors are thrown as SQLException.
		VectorDatabase db = new VectorDatabase();
		try {
			// open mode 2: read-write
			db.openOrCreate(AppProperties.getInstance().getVectorDbPath(), 2);
			try {
				return getRandomLayerStyle(context, dbHelper, db, layerVector, layerName);
			} finally {
				db.close();
			}
		} catch (jsqlite.Exception e) {
			throw new SQLException(e);
		}
	}
	
	/**
	 * Create randomly coloured, "categorized" layer style for the given table
	 * @param context used to create style
	 * @param dbHelper used to create style
	 * @param db opened vector database instance used to read the layer attribute values
	 * @param layerVector table for which style is created
	 * @param layerName layer name, used to name the missing "layer" attribute styling rule
	 * @return new style object, saved in MetaDatabase
	 * @throws SQLException in case style object cannot be created in db
	 */
	private static Style getRandomLayerStyle(Context context, MetaDatabaseHelper dbHelper, VectorDatabase db, LayerVector layerVector, String layerName) throws SQLException {
		final String tableName = layerVector.getDataTableName();
		final LayerVector.LayerVectorType layerType = LayerVector.LayerVectorType.fromGeneralLayerType(layerVector.getType());
		Style layerStyle;
		try {
			try {
				// This uses the import's already open connection, so the values are read from rows
				// written under the dxf_import savepoint that has not yet been released.
				List<String> attributeValues = db.getAllStringAttributeValues(tableName, DXF_LAYER_NAME_ATTRIBUTE);
				layerStyle = SldHelper.createMultiRuleStyleForLayer(context, layerName, DXF_LAYER_NAME_ATTRIBUTE, attributeValues, layerType, dbHelper);
			} catch (jsqlite.Exception e) {
				Log.w(TAG, "Unable to retrieve layer name attributes, assigning single style to layer " + layerName);
				layerStyle = SldHelper.createSimpleStyleForLayer(layerType, dbHelper);
			}
		} catch (IOException e) {
			Log.e(TAG, "Unable to generate style: " + e.getMessage());
			throw new SQLException(e);
		}
		return layerStyle;
	}

	private boolean importWithinTransaction(final ImporterDelegate delegate, final String layerName, final String tablePrefix, final File selectedFile, final int currentEpsg) {
		boolean retval;
		final VectorDatabase db = new VectorDatabase();
		try {
			try {
				// open mode 2: read-write
				db.openOrCreate(AppProperties.getInstance().getVectorDbPath(), 2);
				// Set the page cache size
				db.exec("PRAGMA cache_size = 500", null);
				// Create the "restore point"
				db.exec("SAVEPOINT dxf_import", null);
				try {
					// The vector database savepoint and this ORM transaction on the meta database
					// are separate. doImport either returns true or throws, so retval is false
					// only when an SQLException reached this catch, and the savepoint is then
					// rolled back as well.
					retval = TransactionManager.callInTransaction(
							delegate.getHelper().getConnectionSource(),
							new Callable<Boolean>() {

						@Override
						public Boolean call() throws SQLException {
							return doImport(delegate, db, layerName, tablePrefix, selectedFile, currentEpsg);
						}
					});
				} catch (SQLException e) {
					Log.e(TAG, "Error processing transaction while importing DXF: " + e.getMessage());
					e.printStackTrace();
					retval = false;
				}
				// commit work or rollback depending on transaction result 
				if (retval) {
					db.exec("RELEASE SAVEPOINT dxf_import", null);
				} else {
					db.exec("ROLLBACK TO SAVEPOINT dxf_import", null);
				}
			} finally {
				db.close();
			}
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "Error in vector database while importing DXF: " + e.getMessage());
			retval = false;
		}
		return retval;
	}

	private void createEntriesFor(String prefix, String tableName, String suffix,
			LayerVector.LayerVectorType vectorType, boolean labelLayer, int currentEpsg,
			ImporterDelegate delegate, VectorDatabase db)
			throws jsqlite.Exception, SQLException {
		List<String> layers = db.get_tables_matching(prefix + "%" + suffix);
		String layerNameSuffix = "";
		if (labelLayer) {
			layerNameSuffix = " " + delegate.getContext().getString(R.string.dxf_label_layer_suffix);
		}
		for (String layer: layers) {
			String prefixedTable = layer.substring(0, layer.length() - suffix.length());
			String layerName = prefixedTable.substring(prefix.length());
			layerName += layerNameSuffix;
			createMetabaseEntries(delegate, db, layer, layerName, currentEpsg, labelLayer, vectorType);
		}
	}
	
	private void createEntryFor(String tableName, String layerName,
			LayerVector.LayerVectorType vectorType, boolean labelLayer, int currentEpsg,
			ImporterDelegate delegate, VectorDatabase db)
			throws jsqlite.Exception, SQLException {
		// A table of one geometry type may be missing. That type is then skipped with a warning
		// and the import continues.
		if (db.table_exists(tableName)) {
			createMetabaseEntries(delegate, db, tableName, layerName, currentEpsg, labelLayer, vectorType);
		} else {
			Log.w(TAG, "DXF table " + tableName + " does not exist, skipping type " + vectorType.toString());
		}
	}

	private boolean doImport(final ImporterDelegate delegate, final VectorDatabase db, final String layerName,
			final String tablePrefix, final File selectedFile, final int currentEpsg) throws SQLException {
		// With tablePrefix "roads", the tables are "roads_dxf_text_layer_2d",
		// "roads_dxf_point_layer_2d", "roads_dxf_line_layer_2d" and "roads_dxf_polyg_layer_2d".
		final String prefix = tablePrefix + DXF_TABLE_PREFIX_ADDON;
		// A false result from the load throws, so the whole import is rolled back in both
		// databases.
		if (!db.importDxf(selectedFile, prefix, currentEpsg)) {
			throw new SQLException("Cannot load DXF data to vector database");
		}

		try {
			if (db.table_exists(prefix + DXF_LABEL_TABLE_SUFFIX)) {
				// Reverse the rotation direction of rotated labels
				db.exec("UPDATE " + prefix + DXF_LABEL_TABLE_SUFFIX + " SET rotation = -rotation WHERE rotation != 0", null);
			}
			
			// The label table is registered first and is typed POINT. Only the label flag sets it
			// apart from the point table.
			createEntryFor(prefix + DXF_LABEL_TABLE_SUFFIX, layerName + 
					" " + delegate.getContext().getString(R.string.text_layer_suffix),
					LayerVector.LayerVectorType.POINT, true, currentEpsg, delegate, db);
			createEntryFor(prefix + DXF_POINT_TABLE_SUFFIX, layerName +
					" " + delegate.getContext().getString(R.string.points_layer_suffix),
					LayerVector.LayerVectorType.POINT, false, currentEpsg, delegate, db);
			createEntryFor(prefix + DXF_LINE_TABLE_SUFFIX, layerName +
					" " + delegate.getContext().getString(R.string.lines_layer_suffix),
					LayerVector.LayerVectorType.LINE, false, currentEpsg, delegate, db);
			createEntryFor(prefix + DXF_POLYGON_TABLE_SUFFIX, layerName +
					" " + delegate.getContext().getString(R.string.polygons_layer_suffix),
					LayerVector.LayerVectorType.POLYGON, false, currentEpsg, delegate, db);
		} catch (jsqlite.Exception e) {
			throw new SQLException(e);
		}
		return true;
	}
	
	/**
	 * Create a LayerVectorAttribute with special "label" column name
	 * @param layerVector
	 * @param delegate
	 * @throws SQLException 
	 */
	private void createLabelContentAttribute(LayerVector layerVector, ImporterDelegate delegate) throws SQLException {
		LayerVectorAttribute layerAttribute = new LayerVectorAttribute();
		layerAttribute.setLayerVector(layerVector);
		layerAttribute.setVisible(true);
		layerAttribute.setType(LayerVectorAttributeType.STRING.toString());
		// The label content is stored as a string of at most 254 characters, the same length as
		// the "layer" attribute.
		layerAttribute.setLength(254);
		layerAttribute.setOrderKey(QueryHelper.getNextAttributeOrderKey(delegate.getHelper(), layerVector.getId()));
		// The "label" attribute is created after the geometry and "layer" attributes, so it gets
		// the highest order key of the three.
		layerAttribute.setColumnName(DXF_LABEL_CONTENT_ATTRIBUTE);
		layerAttribute.setName(delegate.getContext().getString(R.string.label_label));
		delegate.getHelper().getDaoFor(LayerVectorAttribute.class).create(layerAttribute);
	}
	
	private void createMetabaseEntries(final ImporterDelegate delegate, VectorDatabase db,
			String tableName, String layerName, int currentCrs,
			boolean labelLayer, LayerVector.LayerVectorType geometryType) throws SQLException {
		LayerVector layerVector = new LayerVector();
		layerVector.setCrs(currentCrs);
		layerVector.setDataTableName(tableName);
		layerVector.setEditable(false);
		layerVector.setType(geometryType.toString());
		layerVector.setAvgGeometryPoints(db.getAvgGeomPointNum(tableName));
		layerVector.setAvgGeometrySize(db.getAvgGeomSize(tableName));
		// The LayerVector row is created first, so that getId() has a value for the attribute
		// order key lookups below.
		delegate.getHelper().getDaoFor(LayerVector.class).create(layerVector);
		
		Layer layer = layerVector.createCorespondingLayer(delegate.getHelper(), layerName);

		LayerVectorAttributeType attributeType = LayerVectorAttributeType.geometryAttributeFromVectorType(geometryType);
		LayerVectorAttribute geometryAttribute = new LayerVectorAttribute();
		geometryAttribute.setLayerVector(layerVector);
		geometryAttribute.setVisible(false);
		geometryAttribute.setType(attributeType.toString());
		// Each attribute is created before the next getNextAttributeOrderKey call. This keeps the
		// order geometry, then "layer", then "label" for label layers.
		geometryAttribute.setOrderKey(QueryHelper.getNextAttributeOrderKey(delegate.getHelper(), layerVector.getId()));
		geometryAttribute.setName(attributeType.defaultName);
		geometryAttribute.setColumnName(attributeType.defaultName);
		delegate.getHelper().getDaoFor(LayerVectorAttribute.class).create(geometryAttribute);

		LayerVectorAttribute layerAttribute = new LayerVectorAttribute();
		layerAttribute.setLayerVector(layerVector);
		layerAttribute.setVisible(true);
		layerAttribute.setType(LayerVectorAttributeType.STRING.toString());
		layerAttribute.setLength(254);
		layerAttribute.setOrderKey(QueryHelper.getNextAttributeOrderKey(delegate.getHelper(), layerVector.getId()));
		layerAttribute.setColumnName(DXF_LAYER_NAME_ATTRIBUTE);
		layerAttribute.setName(delegate.getContext().getString(R.string.label_layer));
		delegate.getHelper().getDaoFor(LayerVectorAttribute.class).create(layerAttribute);

		Style layerStyle = null;
		if (labelLayer) {
			// In case it is DXF label layer, create attribute for labels
			// text content, then find or create style for label
			createLabelContentAttribute(layerVector, delegate);
			layerStyle = getDxfTextLayerStyle(delegate.getContext(), delegate.getHelper());
		}
		// A label layer whose default label style is not found falls back to the same categorized
		// style as the geometry layers.
		if (layerStyle == null) {
			// In case it is generic vector layer or label style could not be found,
			// create "categorized" style using rules generated for DXF layer names
			layerStyle = getRandomLayerStyle(delegate.getContext(), delegate.getHelper(), db, layerVector, layerName);
		}
		
		Map currentMap = QueryHelper.getCurrentMap(delegate.getHelper());
		
		MapLayer mapLayer = new MapLayer();
		mapLayer.setLayer(layer);
		mapLayer.setName(layerName);
		mapLayer.setStyle(layerStyle);
		mapLayer.setMap(currentMap);
		// Every new map layer is given order key 1, after prepareFirstOrderKey has run for the
		// vector layers of the current map.
		QueryHelper.prepareFirstOrderKey(delegate.getHelper(), currentMap.getId(), Layer.LayerType.VECTOR.toString());
		mapLayer.setOrderKey(1);
		delegate.getHelper().getDaoFor(MapLayer.class).create(mapLayer);
	}
}
