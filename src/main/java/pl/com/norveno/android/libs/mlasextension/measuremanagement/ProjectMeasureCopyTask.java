/*
 * Copies the editable vector measurement layers of another project into the current project, in
 * the background. doInBackground opens the source project's meta database and keeps only source
 * layers whose name and data table don't clash with the current project's measurement layers. It
 * copies each vector table into a temporary "_t" table inside a transaction on the attached source
 * database, then writes layers, attributes, dictionaries, styles and map layers into the current
 * meta database, and commits or rolls back that transaction. A second transaction renames the
 * temporary tables and registers their geometry, after which referenced media files are copied.
 * Progress goes through publishProgress to the feedback, and onPostExecute closes the source
 * helper and reports the result.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Pair;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.DatabaseOpenHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerData;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector.LayerVectorType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ProjectMeasureCopyTask extends AsyncTask<String, Integer, MeasureMngTaskResult> implements MeasureMngCommonTask {
	/**
	 * Passed to onTaskFinish so the feedback can tell which task finished.
	 */
	private static final MeasureMngTaskTag taskTag = MeasureMngTaskTag.COPY_MEASUREMENTS;
	
	/**
	 * Set through updateContext; an activity that is not a TaxusOrmLiteActivity makes the cast
	 * there throw.
	 */
	private TaxusOrmLiteActivity<MetaDatabaseHelper> activity;
	private MeasureMngTaskFeedback measureMngFeedback;
	/**
	 * Meta database of the current project, the copy destination, fetched lazily by getHelper.
	 */
	private MetaDatabaseHelper helper;
	/**
	 * Collects the comma-separated names of source layers skipped as conflicts; if it is non-empty
	 * at the end, the result carries success false with the duplicates message.
	 */
	private StringBuilder messageBuilder;
	/**
	 * Opened in doInBackground and closed in onPostExecute.
	 */
	private DatabaseOpenHelper srcMetaDbHelper;
	/**
	 * Maps a source layer id to the Layer created for it in the current project; filled by
	 * copyMetaData and read by removeMetaData to undo the copy.
	 */
	private HashMap<Integer, Layer> copiedLayers = new HashMap<Integer, Layer>();
	
	public ProjectMeasureCopyTask(Activity activty, MeasureMngTaskFeedback measureMngFeedback) {
		// Going through updateContext lets the same method later swap in a new activity and
		// feedback for a running task.
		updateContext(activty, measureMngFeedback);
		messageBuilder = new StringBuilder();
	}
	
	@Override
	public void updateContext(Activity activity, MeasureMngTaskFeedback measureMngFeedback) {
		this.activity = (TaxusOrmLiteActivity<MetaDatabaseHelper>) activity;
		this.measureMngFeedback = measureMngFeedback;
	}
	
	private MetaDatabaseHelper getHelper() {
		if (helper == null) {
			helper = activity.getHelper();
		}
		return this.helper;
	}
	
	@Override
	protected void onPreExecute() {
		// Runs on the main thread, so the feedback shows 0% before the background work starts.
		publishProgress(0);
		super.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		if (measureMngFeedback != null) {
			// The resource string is formatted with the percent value; with no feedback set,
			// progress is not reported.
			measureMngFeedback.onTaskProgressChange(String.format(Locale.ENGLISH,
					activity.getString(R.string.project_measure_copy_in_progress), values[0]));
		}
		super.onProgressUpdate(values);
	}
	
	@Override
	protected MeasureMngTaskResult doInBackground(String... params) {
		// params[0] is the source project's directory name under the projects path.
		File srcProjectPath = new File(AppProperties.getInstance().getProjectsPath(), params[0]);
		File srcMetaDb = new File(srcProjectPath, "meta_db.sqlite");
		File srcVectorDb = new File(srcProjectPath, "vectors.sqlite");
		srcMetaDbHelper = new DatabaseOpenHelper(srcMetaDb.getAbsolutePath(), 17);
		srcMetaDbHelper.getConnectionSource();
		
		List<Layer> layers;
		try {
			// The result is the list of source layers that don't clash; any SQL failure while
			// reading either database ends the task as failed.
			layers = prepareLayersToCopy();
		} catch (SQLException e) {
			e.printStackTrace();
			return new MeasureMngTaskResult(false, activity.getString(R.string.project_measure_copy_failed));
		}
		publishProgress(9);
		// An empty list means the source had no editable vector layers or every one clashed; the
		// message then lists the clashing names, which may be empty.
		if (layers == null || layers.size() == 0) {
			return new MeasureMngTaskResult(false, String.format(Locale.ENGLISH,
					activity.getString(R.string.project_measure_copy_duplicates_only), messageBuilder.toString()));
		}
		
		//Copy is done in following order:
		//1. Copy temp tables including data
		//2. Copy metadata (layer_vector, map_layer, layer_vector_attribute(incl. dictionaries))
		//3. Rename temp tables to regular tables
		//4. Copy multimedia
		boolean error = false;
		List<Pair<String, Layer>> tmpTables = null;
		AMLDatabase measureDb = AMLDatabase.getInstance();
		try {
			// On success the source database stays attached and the transaction begun in
			// copyTempVectorTables stays open until the commit or rollback below.
			tmpTables = copyTempVectorTables(measureDb, layers, srcVectorDb);
		}catch (Exception e) {
			e.printStackTrace();
			try {
				measureDb.rollbackTransaction();
				measureDb.detach_other_db();
			} catch (jsqlite.Exception inner) {
				inner.printStackTrace();
			}
			error = true;
		}
		
		publishProgress(18);
		
		if (error) {
			return new MeasureMngTaskResult(false, activity.getString(R.string.project_measure_copy_failed));
		}
		
		boolean skipInner = false;
		try {
			// Metadata is read from the source database and written to the current one; any
			// failure sets skipInner so the vector transaction is rolled back and the temporary
			// tables disappear.
			HashMap<Integer, MetaLayer> metaLayers = prepareMetaLayers(layers);
			copyMetaData(layers, metaLayers);
		} catch (Exception e) {
			e.printStackTrace();
			skipInner = true;
		}
		
		publishProgress(28);
		
		try {
			// Ends the transaction opened in copyTempVectorTables; the source database is detached
			// in both branches.
			if (skipInner) {
				//rollback
				measureDb.rollbackTransaction();
			} else {
				//commit
				measureDb.commitTransaction();
			}
			measureDb.detach_other_db();
		} catch (jsqlite.Exception e2) {
			e2.printStackTrace();
			return new MeasureMngTaskResult(false, activity.getString(R.string.project_measure_copy_failed));
		}
		publishProgress(46);
		
		if (skipInner) {
			return new MeasureMngTaskResult(false, activity.getString(R.string.project_measure_copy_failed));			
		}
		
		// Renaming happens in a new transaction because the temporary tables were committed above.
		try {
			measureDb.beginTransaction();
			prepareTempVectorLayers(measureDb, tmpTables);
		} catch (jsqlite.Exception e1) {
			e1.printStackTrace();
			error = true;
		}
		// On failure the rename is rolled back, the committed "_t" tables are dropped and the
		// metadata created by copyMetaData is deleted; if that cleanup itself fails the task
		// throws IllegalStateException.
		if (error) {
			//rollback
			try {
				measureDb.rollbackTransaction();
				removeTempVector(measureDb, tmpTables);
				removeMetaData(tmpTables);
			} catch (jsqlite.Exception e1) {
				e1.printStackTrace();
				throw new IllegalStateException("Armageddon");
			} catch (SQLException e) {
				e.printStackTrace();
				throw new IllegalStateException("Armageddon");
			}
		} else {
			//commit
			try {
				measureDb.commitTransaction();
				
			} catch (jsqlite.Exception e) {
				e.printStackTrace();
				throw new IllegalStateException("Armageddon");
			}
		}
		
		publishProgress(73);
		
		if (error) {
			return new MeasureMngTaskResult(false, activity.getString(R.string.project_measure_copy_failed));			
		}
		
		try {
			// The destination is the current project's directory.
			File dstProjectPath = new File(AppProperties.getInstance().getProjectsPath(),
					AppProperties.getInstance().getCurrentProjectName());
			// The current project's helper is passed because the attribute rows are now read from
			// the copied tables in the current project.
			copyMultimedia(srcProjectPath, dstProjectPath, getHelper(), layers);
		} catch (IOException e) {
			e.printStackTrace();
			return new MeasureMngTaskResult(false, activity.getString(R.string.project_measure_copy_failed));
		} catch (SQLException e) {
			e.printStackTrace();
			return new MeasureMngTaskResult(false, activity.getString(R.string.project_measure_copy_failed));
		} catch (jsqlite.Exception e) {
			e.printStackTrace();
			return new MeasureMngTaskResult(false, activity.getString(R.string.project_measure_copy_failed));
		}
		
		publishProgress(100);
		
		// Skipped duplicates make the result report success false even though the selected layers
		// were copied.
		if (messageBuilder != null && messageBuilder.length() > 0) {
			return new MeasureMngTaskResult(false, String.format(Locale.ENGLISH,
					activity.getString(R.string.project_measure_copy_success_duplicates), messageBuilder.toString()));
		}
		
		return new MeasureMngTaskResult(true, activity.getString(R.string.project_measure_copy_success));
	}
	
	/**
	 * Drops each table by its temporary name, the first element of each pair.
	 */
	private void removeTempVector(AMLDatabase measureDb, List<Pair<String, Layer>> tables) throws jsqlite.Exception {
		String dropTable = "DROP TABLE %1$s;";
		for (Pair<String, Layer> pair: tables) {
			measureDb.exec(String.format(Locale.ENGLISH, dropTable, pair.first), null);
		}
	}

	/**
	 * For each copied source layer, looks up the new layer in copiedLayers and skips layers that
	 * were never created. After QueryHelper.getLayerData loads the layer's data, it deletes its
	 * map layers with their styles, each attribute's dictionary rows and the attribute, and
	 * finally the Layer and its LayerVector.
	 */
	private void removeMetaData(List<Pair<String, Layer>> data) throws SQLException {
		for (Pair<String, Layer> pair: data) {
			Layer layer = copiedLayers.get(pair.second.getId());
			if (layer == null) {
				continue;
			}
			QueryHelper.getLayerData(getHelper(), layer);
			LayerVector lv = (LayerVector)layer.getData();
			Dao<MapLayer, Integer> mapLayerDao = getHelper().getDaoFor(MapLayer.class);
			Dao<Style, Integer> styleDao = getHelper().getDaoFor(Style.class);
			List<MapLayer> mapLayerList = mapLayerDao.queryBuilder().where().eq("layer_id", layer.getId()).query();
			for (MapLayer ml: mapLayerList) {
				if (ml.getStyle() != null) {
					styleDao.delete(ml.getStyle());
				}
				mapLayerDao.delete(ml);
			}
			Dao<LayerVectorAttribute, Integer> layerVectorAttrDao = getHelper().getDaoFor(LayerVectorAttribute.class);
			Dao<LayerVectorAttributeDict, Integer> lvatDao = getHelper().getDaoFor(LayerVectorAttributeDict.class);
			DeleteBuilder<LayerVectorAttributeDict, Integer> lvatDb = lvatDao.deleteBuilder();
			for (Iterator<LayerVectorAttribute> attrs = lv.getAttributes().iterator(); attrs.hasNext(); ) {
				LayerVectorAttribute attr = attrs.next();
				// The delete builder is reused, so it is reset to keep the previous attribute's
				// where clause from carrying over.
				lvatDb.reset();
				lvatDb.where().eq("layer_vector_attribute_id", attr.getId());
				lvatDb.delete();
				layerVectorAttrDao.delete(attr);
			}
			getHelper().getDaoFor(Layer.class).delete(layer);
			getHelper().getDaoFor(LayerVector.class).delete(lv);
		}
	}

	private void prepareTempVectorLayers(AMLDatabase measureDb, List<Pair<String, Layer>> tmpTables) throws jsqlite.Exception {
		// Each table is renamed back to its original data table name; RecoverGeometryColumn then
		// registers the Geometry column with the project CRS, the geometry type and dimension 2
		// (XY), and CreateSpatialIndex builds the spatial index for it.
		String renameTable = "ALTER TABLE %1$s RENAME TO '%2$s';";
		String recoveGeometry = "SELECT RecoverGeometryColumn('%1$s', 'Geometry', %2$d, '%3$s', 2);";
		String createSpatialIndex = "SELECT CreateSpatialIndex('%1$s', 'Geometry');";
		// The SRID comes from the current project's CRS, not from the source layer.
		int crsId = AppProperties.getInstance().getCrsForProject(AppProperties.getInstance().getCurrentProjectName());
		for (Pair<String, Layer> p : tmpTables) {
			// The pair's Layer is the source layer, whose data table name is the temporary name
			// without the "_t" suffix.
			LayerVector lv = (LayerVector)p.second.getData();
			String name = lv.getDataTableName();
			measureDb.exec(String.format(Locale.ENGLISH, renameTable, p.first, name), null);
			measureDb.exec(String.format(Locale.ENGLISH, recoveGeometry, name, crsId, prepareTableGeometryType(p.second)), null);
			measureDb.exec(String.format(Locale.ENGLISH, createSpatialIndex, name), null);
		}
	}

	/**
	 * Builds, per source layer id, the source map layer with its style plus every attribute of the
	 * layer's vector data and that attribute's dictionary rows, all read from the source meta
	 * database.
	 */
	private HashMap<Integer, ProjectMeasureCopyTask.MetaLayer> prepareMetaLayers(List<Layer> layers) throws SQLException {
		HashMap<Integer, MetaLayer> result = new HashMap<Integer, MetaLayer>();
		for(Layer l : layers) {
			MetaLayer metaLayer = new MetaLayer(l.getId(),
					getMapLayer(srcMetaDbHelper, l.getId()));
			for (LayerVectorAttribute a : srcMetaDbHelper.getDao(
					LayerVectorAttribute.class).queryForEq("layer_vector_id",
					l.getLayerDataId())) {
				metaLayer
						.addAtribute(
								a,
								srcMetaDbHelper
										.getDao(
												LayerVectorAttributeDict.class)
										.queryForEq(
												"layer_vector_attribute_id",
												a.getId()));
			}
			result.put(l.getId(), metaLayer);
		}
		return result;
	}

	/**
	 * For each layer, creates a new editable LayerVector with the source table name and CRS, a
	 * matching Layer, copies of the attributes and string dictionaries, a copied Style and a
	 * MapLayer; all creates run inside one callBatchTasks call on the Layer DAO.
	 */
	private void copyMetaData(final List<Layer> layers,
			final HashMap<Integer, MetaLayer> metaLayers) throws SQLException, Exception {
		// copy layer
		final Dao<LayerVector, Integer> layerVectorDao = getHelper().getDaoFor(LayerVector.class);
		final Dao<LayerVectorAttribute, Integer> layerVectorAttrDao = getHelper().getDaoFor(LayerVectorAttribute.class);
		final Dao<MapLayer, Integer> mapLayerDao = getHelper().getDaoFor(MapLayer.class);
		final Dao<LayerVectorAttributeDict, Integer> layerVectorAttrDictDao = getHelper().getDaoFor(LayerVectorAttributeDict.class);
		getHelper().getDao(Layer.class).callBatchTasks(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				for (Layer l : layers) {

					LayerVector lv = new LayerVector();
					lv.setDataTableName(((LayerVector) l.getData()).getDataTableName());
					lv.setEditable(true);
					lv.setCrs(((LayerVector) l.getData()).getCrs());

					// The source type is mapped through fromGeneralLayerType to one of the POINT,
					// LINE or POLYGON type strings.
					switch (LayerVectorType.fromGeneralLayerType(((LayerVector) l.getData()).getType())) {
					case POINT:
						lv.setType(LayerVectorType.POINT.toString());
						break;
					case LINE:
						lv.setType(LayerVectorType.LINE.toString());
						break;
					case POLYGON:
						lv.setType(LayerVectorType.POLYGON.toString());
						break;
					}
					layerVectorDao.create(lv);

					// Recorded so removeMetaData can later find and delete this layer.
					Layer newLayer = lv.createCorespondingLayer(getHelper(), l.getName());
					copiedLayers.put(l.getId(), newLayer);

					// copy layer_vector_attribute
					MetaLayer metaLayer = metaLayers.get(l.getId());
					for (LayerVectorAttribute srcAttr : metaLayer.getAttributes()) {
						LayerVectorAttribute attr = new LayerVectorAttribute();
						attr.setLayerVector(lv);
						attr.setName(srcAttr.getName());
						attr.setLength(srcAttr.getLength());
						attr.setColumnName(srcAttr.getColumnName());
						attr.setType(srcAttr.getType());
						attr.setOrderKey(srcAttr.getOrderKey());
						attr.setVisible(srcAttr.isVisible());
						layerVectorAttrDao.create(attr);
						// Dictionaries are copied only for STRING attributes that have at least
						// one entry; each new entry points at the newly created attribute.
						if (srcAttr.getTypeEnum() == LayerVectorAttributeType.STRING
								&& metaLayer.getDictForAttr(srcAttr).size() > 0) {
							for (LayerVectorAttributeDict lvad : metaLayer
									.getDictForAttr(srcAttr)) {
								LayerVectorAttributeDict dict = new LayerVectorAttributeDict();
								dict.setLayerVectorAttribute(attr);
								dict.setValue(lvad.getValue());
								dict.setOrderKey(lvad.getOrderKey());
								layerVectorAttrDictDao.create(dict);
							}
						}
					}

					// The style is duplicated so the new map layer has its own style row, which
					// removeMetaData deletes with it.
					Style style = new Style();
					style.setName(metaLayer.mapLayer.getStyle().getName());
					style.setSldXml(metaLayer.mapLayer.getStyle().getSldXml());
					getHelper().getDao(Style.class).create(style);

					MapLayer mapLayer = new MapLayer();
					mapLayer.setLayer(newLayer);
					mapLayer.setName(metaLayer.mapLayer.getName());
					mapLayer.setStyle(style);
					// The copied map layer starts fully opaque and visible, with its order key
					// taken from QueryHelper.getNextMeasurementOrderKey.
					mapLayer.setOpacity(100);
					mapLayer.setVisible(true);
					mapLayer.setOrderKey(QueryHelper
							.getNextMeasurementOrderKey(getHelper()));
					mapLayerDao.create(mapLayer);
				}
				return null;
			}
		});
	}
	
	/**
	 * 
	 * @param measureDb
	 * @param layers
	 * @param srcVectorDb
	 * @return {@link Pair} of table's temp name & Layer
	 * @throws jsqlite.Exception
	 */
	private List<Pair<String, Layer>> copyTempVectorTables(AMLDatabase measureDb, List<Layer> layers, File srcVectorDb) throws jsqlite.Exception {
		// Each pair holds a temporary table name and the source layer it copies.
		List<Pair<String, Layer>> hangarTables = new ArrayList<Pair<String,Layer>>();
		String dstTableCopySufix = "_t";

		// Attaching the source vector database makes its tables readable under the schema "other";
		// the transaction begun here is ended by doInBackground.
		measureDb.attach_other_db(srcVectorDb.getAbsolutePath());
		measureDb.beginTransaction();
		// Each temporary table gets a PK_UID autoincrement key, the source's columns with their
		// types and a Geometry column of the layer's geometry type.
		String createTable = "CREATE TABLE %1$s (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, %2$s, Geometry %3$s);";
		String copyContent = "INSERT INTO %1$s (%2$s, Geometry) SELECT %2$s, Geometry FROM other.%3$s";
		
		for (Layer l : layers) {
			String tblName = ((LayerVector) l.getData()).getDataTableName();
			String hangarName = tblName + dstTableCopySufix;
			hangarTables.add(new Pair<String, Layer>(hangarName, l));

			// Example: source columns a INTEGER and b TEXT give the header "a" INTEGER,"b" TEXT
			// and the list a,b.
			List<Pair<String, String>> columns = measureDb.getTableColumnsWithTypes("other", tblName);
			StringBuilder columnsHeader = new StringBuilder();
			int i = 0;
			for (Pair<String, String> col : columns) {
				columnsHeader.append('"').append(col.first).append("\" ").append(col.second);
				// The column with the UUID attribute's default name gets a UNIQUE constraint, so
				// an insert of repeated values into it fails.
				if (col.first.equalsIgnoreCase(LayerVectorAttributeType.UUID.defaultName))
				{
					columnsHeader.append(" UNIQUE");
				}
				if (i < columns.size() -1) {
					columnsHeader.append(',');
				}
				i++;
			}
			StringBuilder columnsList = new StringBuilder();
			i = 0;
			for (Pair<String, String> col : columns) {
				columnsList.append(col.first);
				if (i < columns.size() -1) {
					columnsList.append(',');
				}
				i++;
			}
			measureDb.exec(String.format(Locale.ENGLISH, createTable, hangarName, columnsHeader.toString(), prepareTableGeometryType(l)), null);
			// Copies every row of the source table into the temporary table, naming the listed
			// columns and Geometry explicitly.
			measureDb.exec(String.format(Locale.ENGLISH, copyContent, hangarName, columnsList.toString(), tblName), null);
		}
		return hangarTables;
	}
	
	/**
	 * Finds LayerVector rows by data table name and returns the first one's attributes sorted by
	 * ascending order_key, or null if no row matches.
	 */
	public List<LayerVectorAttribute> getAttributesForVectorLayer2(DatabaseOpenHelper helper, String dataTable) throws SQLException {
		List<LayerVector> lvs = helper.getDao(LayerVector.class).queryForEq("data_table_name", dataTable);
		if (lvs.size() > 0) {
			Dao<LayerVectorAttribute, Integer> layerVectorAttrDao = helper.getDao(LayerVectorAttribute.class);
			return layerVectorAttrDao.queryBuilder().orderBy("order_key",true).where().eq("layer_vector_id", lvs.get(0).getId()).query();
	       				
		} else {
			return null;
		}
	}
	
	/**
	 * 
	 * @param srcProjectPath
	 * @param dstProjectPath
	 * @param srcHelper
	 * @param layers list of {@link Layer}s which meta-data, attributes and geometry was imported from source database
	 * @throws IOException
	 * @throws SQLException
	 * @throws jsqlite.Exception
	 */
	private void copyMultimedia(File srcProjectPath, File dstProjectPath, MetaDatabaseHelper srcHelper, List<Layer> layers) throws IOException, SQLException, jsqlite.Exception {
		// The media directory name comes from a resource, and the destination directory is created
		// when missing.
		File multimediaSource = new File(srcProjectPath, activity.getString(R.string.multimedia_dir));
		File multimediaDestination = new File(dstProjectPath, activity.getString(R.string.multimedia_dir));
		if (!multimediaDestination.exists()) {
			multimediaDestination.mkdirs();
		}
		
		for (Layer l : layers) {
			// A layer with no attribute rows is skipped.
			List<AttributeTableItem> list = AMLDatabase.getInstance().getAttributeTableItems(srcHelper, ((LayerVector)l.getData()).getDataTableName(), null, 0);
			if (list == null || list.size() <= 0) {
				continue;
			}
			// Column types are taken from the first row and applied to every row; the indexes of
			// PHOTO, MOVIE and RECORD columns become the rules.
			List<LayerVectorAttributeType> types = list.get(0).getTypes();
			ArrayList<Integer> rules = new ArrayList<Integer>(); 
			for (int i = 0; i < types.size(); i++) {
				LayerVectorAttributeType lvat = types.get(i);
				if (lvat.equals(LayerVectorAttributeType.PHOTO)
				|| lvat.equals(LayerVectorAttributeType.MOVIE)
				|| lvat.equals(LayerVectorAttributeType.RECORD)) {
					rules.add(i);
				}
			}
			for (AttributeTableItem att : list) {
				for (Integer i : rules) {
					// A value such as "a.jpg;b.jpg" names two files; each is copied from the
					// source media directory unless the destination already has a file with that
					// name.
					ArrayList<String> mediaList = StringUtils.splitStringByChar(att.getValues().get(i), ';');
					if (mediaList.size() > 0) {
						for (String mediaName : mediaList) {
							File mediaFile = new File(multimediaDestination, mediaName);
							if (!mediaFile.exists()) {
								FileHelper.copy(new File(multimediaSource, mediaName), mediaFile);
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	protected void onPostExecute(MeasureMngTaskResult result) {
		// Runs on the main thread after doInBackground, including after a failed run.
		srcMetaDbHelper.close();
		if (measureMngFeedback != null) {
			measureMngFeedback.onTaskFinish(taskTag, result.success, result.resultMsg);
		}
		super.onPostExecute(result);
	}

	/**
	 * Maps POINT to POINT, LINE to MULTILINESTRING and POLYGON to MULTIPOLYGON; any other type
	 * throws IllegalStateException. It is used for both CREATE TABLE and RecoverGeometryColumn, so
	 * the two always agree.
	 */
	private String prepareTableGeometryType(Layer l) {
		String layerVectorType = ((LayerVector) l.getData()).getType();
		switch (LayerVectorType.fromGeneralLayerType(layerVectorType)) {
		case POINT:
			return "POINT";
		case LINE:
			return "MULTILINESTRING";
		case POLYGON:
			return "MULTIPOLYGON";
		}
		throw new IllegalStateException();
	}

	/**
	 * Reads the layer's map layer that has a null map_id, then reads its style_id with a raw query
	 * and attaches the Style with that id; it expects such rows to exist, and with none the get(0)
	 * calls throw.
	 */
	public MapLayer getMapLayer(DatabaseOpenHelper srcMetaDbHelper, Integer layerId) throws SQLException {
		MapLayer mapLayer = srcMetaDbHelper.getDao(MapLayer.class).queryBuilder()
				.where().isNull("map_id").and().eq("layer_id", layerId).queryForFirst();
		GenericRawResults<String[]> styleIdR = srcMetaDbHelper
				.getDao(MapLayer.class)
				.queryRaw("SELECT style_id FROM map_layer WHERE layer_id = ? AND map_id IS NULL ",
						String.valueOf(layerId));
		String styleId = styleIdR.getResults().get(0)[0];
		mapLayer.setStyle(srcMetaDbHelper
				.getDao(Style.class).queryForEq("id", Integer.valueOf(styleId)).get(0));
		return mapLayer;
	}

	/**
	 * Same lookup as getAttributesForVectorLayer2, run against the helper passed in: first
	 * matching LayerVector's attributes by ascending order_key, or null.
	 */
	public List<LayerVectorAttribute> getAttributesForVectorLayer(DatabaseOpenHelper srcMetaDbHelper, String dataTable) throws SQLException {
		List<LayerVector> lvs = srcMetaDbHelper.getDao(LayerVector.class).queryForEq("data_table_name", dataTable);
		if (lvs.size() > 0) {
			Dao<LayerVectorAttribute, Integer> layerVectorAttrDao = srcMetaDbHelper.getDao(LayerVectorAttribute.class);
			return layerVectorAttrDao.queryBuilder().orderBy("order_key",true).where().eq("layer_vector_id", lvs.get(0).getId()).query();
	       				
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the source measurement layers that don't conflict with the current project.
	 * Names of conflicting layers are appended to messageBuilder.
	 * @throws SQLException
	 */
	public List<Layer> prepareLayersToCopy() throws SQLException {
		List<Layer> srcMeasurements = getMeasurementLayersWithData(srcMetaDbHelper);
		List<Layer> dstMeasurements = QueryHelper.getMeasurementLayersWithData(getHelper());
		List<Layer> layersToCopy = new ArrayList<Layer>();
		for (Layer src : srcMeasurements) {
			boolean groundSpace = false;
			String srcLayerName = src.getName();
			String dataTableName = ((LayerVector)src.getData()).getDataTableName();
			for (Layer dst : dstMeasurements) {
				if (srcLayerName.equalsIgnoreCase(dst.getName()) || dataTableName.equalsIgnoreCase(((LayerVector)dst.getData()).getDataTableName())) {
					groundSpace = true;
					break;
				}
			}
			if (groundSpace) {
				if (messageBuilder.length() > 0) {
					messageBuilder.append(", ");
				}
				messageBuilder.append(src.getName());
				continue;
			}
			layersToCopy.add(src);
		}
		return layersToCopy;
	}

	/**
	 * Returns the editable vector layers of the given database with their vector data loaded.
	 * @param helper
	 * @throws SQLException
	 */
	public List<Layer> getMeasurementLayersWithData(DatabaseOpenHelper helper) throws SQLException {
		Dao<Layer, Integer> dao = helper.getDao(Layer.class);
		List<Layer> layers = dao.queryBuilder().where().eq("type", Layer.LayerType.VECTOR.toString()).query();
		
		Iterator<Layer> iter = layers.iterator();
		while (iter.hasNext()) {
			Layer l = iter.next();
			l.setData((LayerData) helper.getDao(LayerVector.class).queryBuilder().where()
					.eq("id", l.getLayerDataId()).queryForFirst());
			if (!((LayerVector)l.getData()).isEditable()) {
				iter.remove();
			}
		}
		return layers;
	}

	/**
	 * Holds one source layer's map layer, its attributes in query order and each attribute's
	 * dictionary rows, keyed by the source attribute id.
	 */
	private class MetaLayer{
		public final Integer layerId;
		public final MapLayer mapLayer;
		private List<LayerVectorAttribute> attributes;
		private HashMap<Integer, List<LayerVectorAttributeDict>> dictionaries;

		public MetaLayer(Integer layerId, MapLayer mapLayer) {
			this.layerId = layerId;
			this.mapLayer = mapLayer;
			attributes = new ArrayList<LayerVectorAttribute>();
			dictionaries = new HashMap<Integer, List<LayerVectorAttributeDict>>();
		}
		
		public void addAtribute(LayerVectorAttribute atribute, List<LayerVectorAttributeDict> dict) {
			attributes.add(atribute);
			// Keyed by the attribute id, which getDictForAttr looks up again; a second attribute
			// with the same id replaces the earlier dictionary.
			dictionaries.put(atribute.getId(), dict);
		}
		public List<LayerVectorAttribute> getAttributes() {
			return attributes;
		}
		public List<LayerVectorAttributeDict> getDictForAttr(LayerVectorAttribute lvad) {
			return dictionaries.get(lvad.getId());
		}
	}
}
