/*
 * Imports map data in the background and registers it as layers of the current map. The supported
 * inputs are a single raster, a directory of TIFF rasters, a shapefile vector or a DXF file.
 * onHandleIntent sends each work intent to one import method. That method reads and checks the
 * extras, looks for a name clash, loads the file with jsqlite, and then writes LayerRaster or
 * LayerVector, Layer and MapLayer rows through DAOs of the meta database helper. The helper is
 * shared state: getHelper obtains it lazily, and cleanup releases it after every handled intent
 * and on destroy. Outcomes reach the UI only as in-process local broadcasts.
 */
package pl.com.norveno.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import jsqlite.CompressionException;
import jsqlite.EncodingException;
import jsqlite.InvalidShapeException;
import jsqlite.InvalidShapeExceptionMultigeometry;
import jsqlite.RasterDatabase;
import jsqlite.TileImageType;
import jsqlite.TypeException;
import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.dataimport.LayerAttributeExtractor;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.RasterQueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.sld.SldHelper;

/**
 * Passed as the delegate to DxfImporter, so that importer reaches the helper, the Context and the
 * broadcast callbacks through the overrides below.
 */
public class VectorAndRasterImporterService extends IntentService implements ImporterDelegate {
	private static final String TAG = VectorAndRasterImporterService.class.getSimpleName();

	/**
	 * Values accepted under IMPORT_LAYER_TYPE_KEY; any other value is only logged by
	 * onHandleIntent.
	 */
	public static final String LAYER_TYPE_RASTER = "raster";
	public static final String LAYER_TYPE_GROUP_OF_RASTERS = "rasterGroup";
	public static final String LAYER_TYPE_VECTOR = "vector";
	public static final String LAYER_TYPE_DXF = "dxfVector";
	/**
	 * Intent extra keys read by the import methods.
	 */
	public static final String IMPORT_LAYER_TYPE_KEY = "importLayerType";
	public static final String ENCODING_KEY = "encoding";
	public static final String TABLE_NAME_KEY = "tableName";
	public static final String EPSG_KEY = "epsg";
	public static final String FILENAME_KEY = "fileName";
	public static final String LAYER_NAME_KEY = "layerName";
	public static final String STYLE_ID_KEY = "styleId";
	public static final String LAYER_EDITABLE_KEY = "layerEditable";
	/**
	 * Broadcast actions and extras sent back to listeners; TOO_MANY_RASTERS_IN_DIRECTORY serves as
	 * both the action and the extra key of its count.
	 */
	public static final String IMPORT_FINISHED = "importFinished";
	public static final String IMPORT_SUCCESSFUL_KEY = "importSuccessful";
	public static final String IMPORT_ERROR_MESSAGE_KEY = "importErrorMessage";
	public static final String TABLE_EXISTS = "tableAlreadyExists";
	public static final String TABLE_NAME_EXISTS = "tableWithThisNameAlreadyExists";
	public static final String TOO_MANY_RASTERS_IN_DIRECTORY = "tooManyRastersInDirectory";
	/**
	 * Inclusive cap for a raster group: a directory with 20 .tif files is imported, one with 21 is
	 * rejected before anything is opened.
	 */
	public static final int RASTER_IMPORT_SIMULTANEOUS_QUANTITY_LIMIT = 20;

	/**
	 * String.matches needs the whole name to match, so this means "first character is a digit":
	 * "12roads" matches, "roads12" does not.
	 */
	private static final String STARTS_WITH_DIGIT_PATTERN = "\\d+.*";

	/**
	 * Null whenever no helper reference is held; cleanup resets it so that acquisitions and
	 * releases stay paired.
	 */
	private MetaDatabaseHelper metaDatabaseHelper;

	/**
	 * ORMLite's OpenHelperManager counts getHelper and releaseHelper calls, so the null check
	 * makes the service take at most one reference and a single cleanup balances it.
	 */
	@Override
	public MetaDatabaseHelper getHelper() {
		if (metaDatabaseHelper == null) {
			metaDatabaseHelper = OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
		}
		return metaDatabaseHelper;
	}

	/**
	 * Safe to call repeatedly: after the first call the field is null and later calls do nothing,
	 * so the call at the end of onHandleIntent and the one in onDestroy don't double-release.
	 */
	private void cleanup() {
		if (metaDatabaseHelper != null) {
			OpenHelperManager.releaseHelper();
			metaDatabaseHelper = null;
		}
	}

	/**
	 * The service is itself the Context handed to collaborators such as SurveyImporter.
	 */
	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public VectorAndRasterImporterService() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		cleanup();
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, so imports never overlap. A
	 * missing type throws, and an unknown type sends no broadcast, so listeners hear nothing. If
	 * an import method throws, the cleanup below is skipped and onDestroy releases the helper
	 * instead.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String importTypeKey = intent.getStringExtra(IMPORT_LAYER_TYPE_KEY);

		if (importTypeKey == null) {
			throw new IllegalStateException("Invalid work intent!");
		} else if (LAYER_TYPE_RASTER.equals(importTypeKey)) {
			importRaster(intent);
		} else if (LAYER_TYPE_GROUP_OF_RASTERS.equals(importTypeKey)) {
			importGroupOfRasters(intent);
		} else if (LAYER_TYPE_VECTOR.equals(importTypeKey)) {
			importVectorWrapper(intent);
		} else if (LAYER_TYPE_DXF.equals(importTypeKey)) {
			importDxf(intent);
		} else {
			Log.w(TAG, "Unsupported import layer type: " + importTypeKey);
		}
		cleanup();
	}

	/**
	 * The DXF table name goes through the same digit-prefix rule as vector tables ("7lakes"
	 * becomes "v7lakes"). The clash is reported under the layer name, and no import is attempted.
	 */
	private void importDxf(Intent intent) {
		final String layerName = intent.getStringExtra(LAYER_NAME_KEY);
		String tableName = intent.getStringExtra(TABLE_NAME_KEY);
		File file = new File(intent.getStringExtra(FILENAME_KEY));
		int epsg = intent.getIntExtra(EPSG_KEY, -1);
		if (-1 == epsg || layerName == null) {
			throw new IllegalArgumentException("Insufficient data to import DXF");
		}
		tableName = normalizeTableName(tableName);
		DxfImporter importer = new DxfImporter();
		if (importer.tableExists(tableName)) {
			onTableExists(layerName);
		} else {
			importer.importDxf(this, layerName, tableName, file, epsg);
		}
	}

	/**
	 * Loads one raster into the current raster database file. If that file is already too big, the
	 * next index is requested and the raster goes into a new file. The index actually used is
	 * stored on the LayerRaster so the data can be found later. Metadata is written without a
	 * transaction.
	 */
	private void importRaster(Intent intent) {
		final String tableName = intent.getStringExtra(TABLE_NAME_KEY);
		final String layerName = intent.getStringExtra(LAYER_NAME_KEY);
		File file = new File(intent.getStringExtra(FILENAME_KEY));
		int epsg = intent.getIntExtra(EPSG_KEY, -1);
		if (-1 == epsg || tableName == null || layerName == null) {
			throw new IllegalArgumentException("Insufficient data to import raster");
		}

		RasterDatabase db = new RasterDatabase();
		try {
			int idx = RasterQueryHelper.getCurrentDbIndex(getHelper());
			File dbf = new File(AppProperties.getInstance().getRasterDbPath(idx));
			if (RasterDatabase.isFileTooBig(dbf)) {
				idx = RasterQueryHelper.getNextDbIndex(getHelper());
				dbf = new File(AppProperties.getInstance().getRasterDbPath(idx));
			}

			db.openOrCreate(dbf.getAbsolutePath(), 2);

			// Only the chosen database file is searched for a clash; the layer name, not the table
			// name, is reported.
			if (db.table_exists(tableName)) {
				onTableExists(layerName);
				return;
			}
			// Each load failure gets its own broadcast; returning here skips all metadata writes,
			// and the finally block still closes the raster database.
			try {
				db.load_file(file.getAbsolutePath(), tableName, TileImageType.PNG, epsg);
			} catch (CompressionException e) {
				Log.e(TAG, e.getMessage());
				onUnsupportedCompression();
				return;
			} catch (TypeException e) {
				Log.e(TAG, e.getMessage());
				onInvalidFormat();
				return;
			} catch (jsqlite.Exception e) {
				Log.e(TAG, e.getMessage());
				onImportFinished(false);
				return;
			}

			// Creation order matters: the LayerRaster row must exist before
			// createCorespondingLayer builds the generic Layer, and that Layer is then linked to
			// the current map through a MapLayer.
			LayerRaster layer = new LayerRaster();
			layer.setCrs(epsg);
			layer.setDataTableName(tableName);
			layer.setDbIndex(idx);
			layer.setDataExtent(layerExtentToString(db.getRasterExtent(tableName)));
			Dao<LayerRaster, Integer> daoLayer = getHelper().getDaoFor(LayerRaster.class);
			daoLayer.create(layer);

			Layer mainLayer = layer.createCorespondingLayer(getHelper(), tableName);

			Map map = QueryHelper.getCurrentMap(getHelper());

			MapLayer mapLayer = new MapLayer();
			mapLayer.setMap(map);
			mapLayer.setName(layerName);
			mapLayer.setOpacity(MapLayer.OPACITY_OPAQUE);

			// Runs before the new layer takes order key 1 among the map's raster layers, so the
			// preparation must come first.
			QueryHelper.prepareFirstOrderKey(getHelper(), map.getId(), Layer.LayerType.RASTER.toString());
			mapLayer.setOrderKey(1);
			mapLayer.setLayer(mainLayer);

			Dao<MapLayer, Integer> daoMapLayer = getHelper().getDaoFor(MapLayer.class);
			daoMapLayer.create(mapLayer);
			onImportFinished(true);

		} catch (jsqlite.Exception e) {
			Log.e(TAG, "Error while imporing raster: " + e.getMessage());
			onImportFinished(false);
		} catch (SQLException e) {
			Log.e(TAG, "Error while creating raster layer: " + e.getMessage());
			onImportFinished(false);
		} finally {
			try {
				db.close();
			} catch (jsqlite.Exception e) {
				Log.e(TAG, "Cannot close the database");
			}
		}
	}

	/**
	 * Imports every .tif in a directory as a separate raster layer, in two passes, so that a name
	 * clash found in any existing raster file aborts the group before any file is loaded.
	 */
	private void importGroupOfRasters(Intent intent) {
		File directory = new File(intent.getStringExtra(FILENAME_KEY));
		int epsg = intent.getIntExtra(EPSG_KEY, -1);
		if (-1 == epsg || directory == null) {
			throw new IllegalArgumentException("Insufficient data to import raster");
		}

		File[] files = directory.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				// Case-insensitive suffix test: "A.TIF" is accepted, "a.tiff" is not.
				return filename.toLowerCase().endsWith(".tif");
			}
		});

		if (files.length > RASTER_IMPORT_SIMULTANEOUS_QUANTITY_LIMIT) {
			Log.e(TAG, "Too many files");
			onTooManyRasters(files.length);
			return;
		}

		RasterDatabase db = new RasterDatabase();
		try {

			// First pass: every known raster database file is opened and searched for each
			// normalized name. The clash is reported with the file's base name rather than the
			// table name.
			int[] idxs = MetaDatabaseHelper.getAllDbIndexes(getHelper());
			for (int idx : idxs) {
				db.open(new File(AppProperties.getInstance().getRasterDbPath(idx)).getAbsolutePath(), 1);
				for (File file : files) {
					String name = FileHelper.getFileWithoutExtension(file).getName();
					if (db.table_exists(normalizeRasterTableName(name))) {
						onTableNameExists(name);
						db.close();
						return;
					}
				}
				db.close();
			}

			// Second pass: the target database index is checked again for every file, so a large
			// group can spill into a new database file partway through. A load failure returns
			// after the earlier files are already loaded and registered.
			for (File file : files) {
				// The layer keeps the file's base name; only the table name is normalized.
				String layerName = FileHelper.getFileWithoutExtension(file).getName();
				String tableName = normalizeRasterTableName(layerName);

				int idx = RasterQueryHelper.getCurrentDbIndex(getHelper());
				File dbf = new File(AppProperties.getInstance().getRasterDbPath(idx));
				if (RasterDatabase.isFileTooBig(dbf)) {
					idx = RasterQueryHelper.getNextDbIndex(getHelper());
					dbf = new File(AppProperties.getInstance().getRasterDbPath(idx));
				}

				db.openOrCreate(dbf.getAbsolutePath(), 2);

				try {
					db.load_file(file.getAbsolutePath(), tableName, TileImageType.PNG, epsg);
				} catch (CompressionException e) {
					Log.e(TAG, e.getMessage());
					onUnsupportedCompression();
					return;
				} catch (TypeException e) {
					Log.e(TAG, e.getMessage());
					onInvalidFormat();
					return;
				} catch (jsqlite.Exception e) {
					Log.e(TAG, e.getMessage());
					onImportFinished(false);
					return;
				}

				LayerRaster layer = new LayerRaster();
				layer.setCrs(epsg);
				layer.setDataTableName(tableName);
				layer.setDbIndex(idx);
				layer.setDataExtent(layerExtentToString(db.getRasterExtent(tableName)));
				Dao<LayerRaster, Integer> daoLayer = getHelper().getDaoFor(LayerRaster.class);
				daoLayer.create(layer);

				Layer mainLayer = layer.createCorespondingLayer(getHelper(), tableName);

				Map map = QueryHelper.getCurrentMap(getHelper());

				MapLayer mapLayer = new MapLayer();
				mapLayer.setMap(map);
				mapLayer.setName(layerName);
				mapLayer.setOpacity(MapLayer.OPACITY_OPAQUE);
				QueryHelper.prepareFirstOrderKey(getHelper(), map.getId(), Layer.LayerType.RASTER.toString());
				mapLayer.setOrderKey(1);
				mapLayer.setLayer(mainLayer);
				Dao<MapLayer, Integer> daoMapLayer = getHelper().getDaoFor(MapLayer.class);
				daoMapLayer.create(mapLayer);

			}
			// One success broadcast covers the whole group, and it is sent only after every file
			// is registered.
			onImportFinished(true);

		} catch (jsqlite.Exception e) {
			Log.e(TAG, "Error while imporing raster: " + e.getMessage());
			onImportFinished(false);
		} catch (SQLException e) {
			Log.e(TAG, "Error while creating raster layer: " + e.getMessage());
			onImportFinished(false);
		} finally {
			try {
				db.close();
			} catch (jsqlite.Exception e) {
				Log.e(TAG, "Cannot close the database");
			}
		}
	}

	/**
	 * Reorders the raster extent into MapExtent's (minX, minY, maxX, maxY) constructor and stores
	 * its serialized form as the layer's data extent.
	 */
	private static String layerExtentToString(RasterDatabase.LayerExtent extent) {
		MapExtent mapExtent = new MapExtent(extent.getMinX(), extent.getMinY(), extent.getMaxX(), extent.getMaxY());
		return mapExtent.serialize();
	}

	/**
	 * Checks the extras, rejects reserved names and then runs importVector inside an ORMLite
	 * transaction on the meta database. callInTransaction commits when the callable returns
	 * normally and rolls back when it throws, so meta rows written before a thrown error are
	 * undone.
	 */
	private void importVectorWrapper(Intent intent) {
		final String tableName = intent.getStringExtra(TABLE_NAME_KEY);
		final String layerName = intent.getStringExtra(LAYER_NAME_KEY);
		final File file = new File(intent.getStringExtra(FILENAME_KEY));
		final String encoding = intent.getStringExtra(ENCODING_KEY);
		final int sourceEpsg = intent.getIntExtra(EPSG_KEY, -1);
		final boolean isEditable = intent.getBooleanExtra(LAYER_EDITABLE_KEY, false);
		if ((tableName == null) || (layerName == null) || (encoding == null) || (-1 == sourceEpsg) || !file.exists()) {
			throw new IllegalArgumentException("Insufficient data to import vector");
		}

		final String normalizedTableName = normalizeTableName(tableName);

		// The check uses the normalized name, but the message shows the name as the user gave it.
		if (tableNameReserved(normalizedTableName)) {
			onReservedTableName(tableName);
			return;
		}

		try {
			// the import runs inside a transaction on the meta database
			TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws SQLException {
					VectorDatabase db = new VectorDatabase();
					importVector(db, normalizedTableName, layerName, sourceEpsg, encoding, file, isEditable);
					return null;
				}
			});
		} catch (SQLException e) {
			Log.e(TAG, "Error while creating vector layer: " + e.getMessage());
			onImportFinished(false);
			return;
		}
	}

	/**
	 * Loads the file into the single vector database and registers its metadata. Editable layers
	 * go through SurveyImporter and are reprojected to the project EPSG; other layers keep the
	 * source EPSG through importShapefile. The table is created before the vector database
	 * transaction starts, so later failures must drop it explicitly.
	 */
	private void importVector(VectorDatabase db, String tableName, String layerName, int sourceEpsg, String encoding,
			File file, boolean isEditable) throws SQLException {
		try {
			boolean transactionInProgress = false;
			try {
				db.openOrCreate(AppProperties.getInstance().getVectorDbPath(), 2);

				// This clash is reported with the normalized table name, unlike the raster and DXF
				// paths.
				if (db.table_exists(tableName)) {
					onTableExists(tableName);
					return;
				}

				boolean importSuccess;
				if (isEditable) {
					// editable layers are imported as survey layers
					SurveyImporter importer = new SurveyImporter(getContext(), db, null);
					importSuccess = importer.importNewSurveyLayer(file, tableName, sourceEpsg, AppProperties
							.getInstance().getProjectEpsg(), encoding);
				} else {
					importSuccess = db.importShapefile(file, tableName, sourceEpsg, encoding, isEditable, isEditable);
				}

				// The vector database transaction covers the validation query and the metadata
				// steps that follow; the flag tells the catch blocks whether a rollback is needed.
				if (importSuccess) {
					db.beginTransaction();
					transactionInProgress = true;

					LayerVector layerVector = new LayerVector();
					// The CRS must match the stored data: the project EPSG for editable layers
					// (reprojected), the source EPSG otherwise.
					layerVector.setCrs(isEditable ? AppProperties.getInstance().getProjectEpsg() : sourceEpsg);
					layerVector.setDataTableName(tableName);
					layerVector.setEditable(isEditable);
					if (!isEditable) {
						layerVector.setAvgGeometryPoints(db.getAvgGeomPointNum(tableName));
						layerVector.setAvgGeometrySize(db.getAvgGeomSize(tableName));
					}

					// read the attributes (name and type) of the created table
					LayerAttributeExtractor attributeExtractor = new LayerAttributeExtractor();
					// The boolean passed is true only for read-only layers.
					List<LayerVectorAttribute> attributes = attributeExtractor.getVectorLayerAttributes(tableName, db,
							!isEditable);

					Dao<LayerVectorAttribute, Integer> daoAttributes = getHelper().getDaoFor(
							LayerVectorAttribute.class);
					// Throws IllegalArgumentException when no column is named "Geometry". None of
					// the catches below handle it, so it leaves the method and the transaction
					// callable.
					String geometryType = getLayerGeometryType(tableName, attributes);
					layerVector.setType(geometryType);

					Dao<LayerVector, Integer> daoLayer = getHelper().getDaoFor(LayerVector.class);
					daoLayer.create(layerVector);

					Layer mainLayer = layerVector.createCorespondingLayer(getHelper(), tableName);

					for (LayerVectorAttribute attr : attributes) {
						// general columns such as Geometry are hidden
						if (LayerVectorAttributeType.isGeneralAttribute(attr)) {
							attr.setVisible(false);
						}

						// The length is a per-type default, not one measured from the data.
						attr.setLength(LayerVectorAttributeValue.getAttributeDefaultLength(attr.getTypeEnum()));
						attr.setLayerVector(layerVector);

						daoAttributes.create(attr);
					}

					// query the created columns once to validate them; a failure
					// rolls back and drops the table
					db.exec(selectForValidationColumnNames(attributes, tableName), null);

					// Styling is optional: a generation or serialization failure is only logged
					// and the layer is saved with a null style.
					Style simpleStyle = null;
					try {
						simpleStyle = SldHelper.createSimpleStyleForLayer(
								LayerVector.LayerVectorType.fromGeneralLayerType(layerVector.getType()), getHelper());
					} catch (SQLException e) {
						Log.e(TAG, "Cannot generate style due to error: " + e.getMessage());
					} catch (IOException e) {
						Log.e(TAG, "Cannot serialize generated style due to error: " + e.getMessage());
					}

					Map map = QueryHelper.getCurrentMap(getHelper());

					MapLayer mapLayer = new MapLayer();

					// Editable layers are not bound to a map and are ordered among measurement
					// layers; read-only layers join the current map and take the first slot among
					// its vector layers.
					if (isEditable) {
						QueryHelper.prepareFirstOrderKeyForMeasurements(getHelper());
						mapLayer.setOrderKey(1);
					} else {
						mapLayer.setMap(map);
						QueryHelper.prepareFirstOrderKey(getHelper(), map.getId(), Layer.LayerType.VECTOR.toString());
						mapLayer.setOrderKey(1);
					}

					mapLayer.setName(layerName);
					mapLayer.setStyle(simpleStyle);
					mapLayer.setLayer(mainLayer);

					Dao<MapLayer, Integer> daoMapLayer = getHelper().getDaoFor(MapLayer.class);
					daoMapLayer.create(mapLayer);

					// The vector database is committed only after all meta rows are written; the
					// success broadcast follows the commit.
					db.commitTransaction();
					onImportFinished(true);
				} else {
					onImportFinished(false);
				}
			} catch (EncodingException e) {
				if (transactionInProgress) {
					db.rollbackTransaction();
				}
				onEncodingError();
				return;
			} catch (InvalidShapeExceptionMultigeometry e) {
				if (transactionInProgress) {
					db.rollbackTransaction();
				}
				onInvalidShapeMultigeometryError();
				return;
			} catch (InvalidShapeException e) {
				if (transactionInProgress) {
					db.rollbackTransaction();
				}
				onInvalidShapeError();
				return;
			} catch (jsqlite.Exception e) {
				if (transactionInProgress) {
					db.rollbackTransaction();
				}

				db.drop_table(tableName, "Geometry");
				throw e;

			} catch (SQLException e) {
				if (transactionInProgress) {
					db.rollbackTransaction();
				}
				db.drop_table(tableName, "Geometry");
				throw e;
			}
		} finally {
			try {
				db.close();
			} catch (jsqlite.Exception e) {
				throw new SQLException(e);
			}
		}
	}

	/**
	 * Builds a one-row SELECT over the attribute columns in list order, separated by commas with
	 * no trailing comma. Names are inserted unquoted, so SQLite itself checks them.
	 */
	private String selectForValidationColumnNames(List<LayerVectorAttribute> attrList, String tablename) {
		StringBuilder res = new StringBuilder();
		res.append("SELECT ");

		for (int i = 0; i < attrList.size(); i++) {
			res.append(attrList.get(i).getColumnName());
			if (i < attrList.size() - 1) {
				res.append(',');
			}
		}

		res.append(" FROM " + tablename + " LIMIT 1;");
		return res.toString();
	}

	/**
	 * Returns the type of the first attribute whose column name is exactly "Geometry"
	 * (case-sensitive); that string becomes the layer's type.
	 */
	private static String getLayerGeometryType(String tableName, List<LayerVectorAttribute> attributes) {
		for (LayerVectorAttribute attr : attributes) {
			if ("Geometry".equals(attr.getColumnName())) {
				return attr.getType();
			}
		}
		throw new IllegalArgumentException("Layer " + tableName + " needs to have Geometry column");
	}

	/**
	 * Prefixes "v" when the name starts with a digit: "7lakes" becomes "v7lakes" and "lakes7"
	 * stays. A null name throws from String.matches.
	 */
	private static String normalizeTableName(String tableName) {
		if (tableName.matches(STARTS_WITH_DIGIT_PATTERN)) {
			return "v" + tableName;
		}
		return tableName;
	}

	/**
	 * Raster tables get diacritics removed and whitespace and capitalization normalized before the
	 * digit check; a result starting with a digit gets an "r" prefix.
	 */
	private static String normalizeRasterTableName(String string) {
		String res = StringUtils.normalizeWhitespaceAndCapitalization(StringUtils.removeDiacriticalMarks(string));
		if (res.matches(STARTS_WITH_DIGIT_PATTERN)) {
			return "r" + res;
		}
		return res;
	}

	/**
	 * Exact, case-sensitive match against a string array resource. Normalizing an already
	 * normalized name changes nothing, because a "v"-prefixed name no longer starts with a digit.
	 */
	private boolean tableNameReserved(String tableName) {
		String[] reservedNames = getResources().getStringArray(R.array.forest_num_layers);
		String normalizedName = normalizeTableName(tableName);

		if (Arrays.asList(reservedNames).contains(normalizedName)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Failure broadcasts share the IMPORT_FINISHED action with success false; listeners tell them
	 * apart only by the localized message.
	 */
	private void onUnsupportedCompression() {

		Intent i = new Intent(IMPORT_FINISHED);
		i.putExtra(IMPORT_SUCCESSFUL_KEY, false);
		i.putExtra(IMPORT_ERROR_MESSAGE_KEY, getString(R.string.add_raster_unsupported_compression));

		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * The name is inserted into a localized format string using the default locale.
	 */
	private void onReservedTableName(String tableName) {
		Intent i = new Intent(IMPORT_FINISHED);
		i.putExtra(IMPORT_SUCCESSFUL_KEY, false);
		i.putExtra(IMPORT_ERROR_MESSAGE_KEY,
				String.format(Locale.getDefault(), getString(R.string.layer_name_reserved), tableName));

		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	private void onInvalidFormat() {

		Intent i = new Intent(IMPORT_FINISHED);
		i.putExtra(IMPORT_SUCCESSFUL_KEY, false);
		i.putExtra(IMPORT_ERROR_MESSAGE_KEY, getString(R.string.add_raster_invalid_format));

		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	private void onEncodingError() {

		Intent i = new Intent(IMPORT_FINISHED);
		i.putExtra(IMPORT_SUCCESSFUL_KEY, false);
		i.putExtra(IMPORT_ERROR_MESSAGE_KEY, getString(R.string.add_vector_file_encoding_error));

		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	private void onInvalidShapeError() {

		Intent i = new Intent(IMPORT_FINISHED);
		i.putExtra(IMPORT_SUCCESSFUL_KEY, false);
		i.putExtra(IMPORT_ERROR_MESSAGE_KEY, getString(R.string.add_vector_file_shape_error));

		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	private void onInvalidShapeMultigeometryError() {

		Intent i = new Intent(IMPORT_FINISHED);
		i.putExtra(IMPORT_SUCCESSFUL_KEY, false);
		i.putExtra(IMPORT_ERROR_MESSAGE_KEY, getString(R.string.add_vector_file_shape_error_multigeometry));

		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * The plain outcome broadcast carries no error message, unlike the specific failure helpers
	 * above.
	 */
	@Override
	public void onImportFinished(boolean success) {

		Intent i = new Intent(IMPORT_FINISHED);
		i.putExtra(IMPORT_SUCCESSFUL_KEY, success);

		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Uses its own action, not IMPORT_FINISHED. The name under TABLE_NAME_KEY is the layer name
	 * from the raster and DXF paths and the normalized table name from the vector path.
	 */
	@Override
	public void onTableExists(String newTableName) {

		Intent i = new Intent(TABLE_EXISTS);
		i.putExtra(TABLE_NAME_KEY, newTableName);

		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Receives the raster file's base name from importGroupOfRasters and sends it under
	 * TABLE_NAME_KEY.
	 */
	@Override
	public void onTableNameExists(String filePath) {
		Intent i = new Intent(TABLE_NAME_EXISTS);
		i.putExtra(TABLE_NAME_KEY, filePath);

		LocalBroadcastManager.getInstance(this).sendBroadcast(i);

	}

	/**
	 * The directory's .tif count is sent under the same key as the action name.
	 */
	@Override
	public void onTooManyRasters(int rastersInDirectory) {
		Intent i = new Intent(TOO_MANY_RASTERS_IN_DIRECTORY);
		i.putExtra(TOO_MANY_RASTERS_IN_DIRECTORY, rastersInDirectory);

		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
