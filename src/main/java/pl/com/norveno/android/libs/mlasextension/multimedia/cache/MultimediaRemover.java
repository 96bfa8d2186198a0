package pl.com.norveno.android.libs.mlasextension.multimedia.cache;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jsqlite.Stmt;
import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

/**
 * Deletes the files named in the photo, movie and record columns of a vector data table, finding
 * those columns through the layer metadata.
 */
public class MultimediaRemover {

	/**
	 * When we want remove all multimedia from db.
	 * 
	 * @param db
	 * @param metaDatabaseHelper
	 * @param dataTableName
	 * @throws SQLException
	 */
	public static void removeAllMultimedia(VectorDatabase db, MetaDatabaseHelper metaDatabaseHelper,
			String dataTableName) throws SQLException {
		// A null condition selects every row of the table.
		removeMultimedia(db, metaDatabaseHelper, dataTableName, null);
	}

	/**
	 * When selected object which we want remove.
	 * 
	 * @param db
	 * @param metaDatabaseHelper
	 * @param dataTableName
	 * @param uuidValue
	 * @throws SQLException
	 */
	public static void removeMultimediaByObject(VectorDatabase db, MetaDatabaseHelper metaDatabaseHelper,
			String dataTableName, String uuidValue) throws SQLException {
		// single quotes are doubled so the value stays inside the SQL literal
		removeMultimedia(db, metaDatabaseHelper, dataTableName, LayerVectorAttributeType.UUID.defaultName
				+ "='" + String.valueOf(uuidValue).replace("'", "''") + "'");
	}

	/**
	 * When we want reject some objects from removing while delete by filter.
	 * 
	 * @param db
	 * @param metaDatabaseHelper
	 * @param dataTableName
	 * @param where
	 * @throws SQLException
	 */
	public static void removeMultimediaByWhere(VectorDatabase db, MetaDatabaseHelper metaDatabaseHelper,
			String dataTableName, String where) throws SQLException {
		removeMultimedia(db, metaDatabaseHelper, dataTableName, where);
	}


	/**
	 * Delete images with condition which item select.
	 * 
	 * @param db
	 * @param metaDatabaseHelper
	 * @param dataTableName
	 * @param where
	 * @throws SQLException
	 */
	private static void removeMultimedia(VectorDatabase db, MetaDatabaseHelper metaDatabaseHelper,
			String dataTableName, String where) throws SQLException {
		List<String> dataTableMultimediaColumns = getMultimediaColumns(metaDatabaseHelper, dataTableName);

		// For a table without multimedia columns, no query runs and nothing is deleted.
		if (dataTableMultimediaColumns != null && dataTableMultimediaColumns.size() > 0) {
			String query = prepareQuery(dataTableMultimediaColumns, dataTableName, where);
			List<String> filesToRemove = getFilesToRemove(db, query);
			removeMultimediaFiles(filesToRemove);
		}
	}

	/**
	 * Removing multimedia files from MultimediaStorage.
	 * 
	 * @param filesToRemove
	 */
	private static void removeMultimediaFiles(List<String> filesToRemove) {
		File multimediaDir = MultimediaStorage.getInstance().getMultimediaDir();
		for (String fileName : filesToRemove) {
			// Names are resolved against the multimedia directory. The delete result is ignored,
			// so files that are already missing are skipped.
			new File(multimediaDir, fileName).delete();
		}
	}

	/**
	 * Adding all files from database.
	 * 
	 * @param db
	 * @param query
	 * @return
	 */
	private static List<String> getFilesToRemove(VectorDatabase db, String query) {
		List<String> filesToRemove = new ArrayList<String>();
		Stmt stmt = null;
		try {
			stmt = db.prepare(query);

			while (stmt.step()) {
				for (int i = 0; i < stmt.column_count(); i++) {
					// One cell can list several files separated by ';', so "a.jpg;b.jpg" adds two
					// names.
					filesToRemove.addAll(StringUtils.splitStringByChar(stmt.column_string(i), ';'));
				}
			}
		} catch (jsqlite.Exception e) {
			// On a query error, the names collected so far are still returned and deleted.
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (jsqlite.Exception e) {
				e.printStackTrace();
			}
		}

		return filesToRemove;
	}

	/**
	 * Columns [photo, movie] and table t give "SELECT photo,movie FROM t". Names and condition are
	 * inserted as they are.
	 */
	private static String prepareQuery(List<String> dataTableMultimediaColumns, String dataTableName, String where) {
		final String SELECT = "SELECT ";
		final String FROM = " FROM ";
		final String WHERE = " WHERE ";

		StringBuilder tempBuilder = new StringBuilder();
		tempBuilder.append(SELECT);
		for (int i = 0; i < dataTableMultimediaColumns.size(); i++) {
			tempBuilder.append(dataTableMultimediaColumns.get(i));
			if (i < dataTableMultimediaColumns.size() - 1) {
				tempBuilder.append(',');
			}
		}
		tempBuilder.append(FROM).append(dataTableName);
		if (!StringUtils.isNullOrEmpty(where)) {
			// Every uppercase "WHERE" is stripped, so callers may pass the condition with or
			// without its own keyword.
			tempBuilder.append(WHERE).append(where.replace("WHERE", ""));
		}

		return tempBuilder.toString();
	}

	/**
	 * Select columns with type which we want remove.
	 * 
	 * @param metaDatabaseHelper
	 * @param dataTableName
	 * @return
	 * @throws SQLException
	 */
	private static List<String> getMultimediaColumns(MetaDatabaseHelper metaDatabaseHelper, String dataTableName)
			throws SQLException {

		Dao<LayerVectorAttribute, Integer> layerDataAttributeDao = metaDatabaseHelper
				.getDaoFor(LayerVectorAttribute.class);
		Dao<LayerVector, Integer> layerDataDao = metaDatabaseHelper.getDaoFor(LayerVector.class);

		QueryBuilder<LayerVectorAttribute, Integer> dataAttributeQb = layerDataAttributeDao.queryBuilder();
		QueryBuilder<LayerVector, Integer> dataQb = layerDataDao.queryBuilder();

		// The join keeps only the attributes of the layer whose data_table_name matches.
		dataAttributeQb.where().in("type", LayerVectorAttributeType.PHOTO, LayerVectorAttributeType.MOVIE,
				LayerVectorAttributeType.RECORD);
		dataQb.where().eq("data_table_name", dataTableName);

		List<LayerVectorAttribute> layerDataAttributesList = dataAttributeQb.join(dataQb).query();
		List<String> columnsList = new ArrayList<String>();

		for (LayerVectorAttribute actualAttribute : layerDataAttributesList) {
			columnsList.add(actualAttribute.getColumnName());
		}

		return columnsList;
	}
}
