package pl.com.norveno.android.amldata;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import jsqlite.Stmt;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.AttributeData;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.WhereCondition;
import pl.com.norveno.android.tileproviders.data.AMLRendererLabelParam;
import pl.com.norveno.android.tileproviders.data.AMLRendererLabelSingleParam;

/**
 * The application's data database (vectors.sqlite): one instance, opened for the whole app. Reads geometries for
 * drawing, identification and zooming, serves the attribute table and stores measured geometries.
 */
public class AMLDatabase extends MultimediaEnabledDatabase {

	private static final String TAG = AMLDatabase.class.getSimpleName();

	/** Rows of the attribute table read at once. */
	public static final int ATTRIBUTE_TABLE_PAGE_SIZE = 1000;
	/** Smallest extent, in metres, shown when zooming to one geometry. */
	public static final double MIN_EXTENT_METERS = 80;
	/** Metres in one degree of latitude, for CRSs in degrees. */
	private static final double METERS_PER_DEGREE = 111320;
	/** Forest geometry tables whose union is the forest data extent. */
	private static final String[] FOREST_TABLES = { "nadl_pol", "les_pol", "oddz_pol", "wydz_pol" };

	private static final ReentrantLock LOCK = new ReentrantLock();
	private static AMLDatabase instance;

	protected AMLDatabase(Context appCtx, String dbPath, int openMode) {
		super(appCtx, dbPath, openMode);
	}

	public static synchronized void initInstance(Context context) {
		if (instance != null) {
			instance.closeDb();
		}
		instance = new AMLDatabase(context.getApplicationContext(), getDbPathDefault(), OPEN_MODE_READWRITE);
	}

	public static AMLDatabase getInstance() {
		return instance;
	}

	public static String getDbPathDefault() {
		return AppProperties.getInstance().getVectorDbPath();
	}

	public static void acquireLock() {
		LOCK.lock();
	}

	public static void releaseLock() {
		LOCK.unlock();
	}

	// ---------------------------------------------------------------- schema

	public boolean isDbEmpty() {
		try {
			for (String table : queryStrings("SELECT f_table_name FROM geometry_columns")) {
				if (queryLong("SELECT count(*) FROM " + q(table)) > 0) {
					return false;
				}
			}
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "isDbEmpty: " + e.getMessage());
		}
		return true;
	}

	/** Column names of the table, in the attached database dbAlias or in the main one when it is null. */
	public Collection<String> getTableColumns(String dbAlias, String table) throws jsqlite.Exception {
		return columnsOf(dbAlias == null ? "main" : dbAlias, table);
	}

	/** (name, declared type) of the table's columns other than PK_UID and Geometry. */
	public List<Pair<String, String>> getTableColumnsWithTypes(String dbAlias, String table) throws jsqlite.Exception {
		List<Pair<String, String>> out = new ArrayList<Pair<String, String>>();
		Stmt st = prepare("PRAGMA " + (dbAlias == null ? "main" : dbAlias) + ".table_info(" + q(table) + ")");
		try {
			while (st.step()) {
				String name = st.column_string(1);
				if (!KEY_ID_COLUMN.equalsIgnoreCase(name) && !KEY_GEOMETRY_COLUMN.equalsIgnoreCase(name)) {
					out.add(new Pair<String, String>(name, st.column_string(2)));
				}
			}
		} finally {
			st.close();
		}
		return out;
	}

	public boolean checkIfColumnExist(String table, String column) throws jsqlite.Exception {
		return column_exists_in_table(table, column);
	}

	/** The SRID of the table's geometry column, or -1 when the table has none. */
	public int getLayerCrs(String table) {
		try {
			Stmt st = prepareWith("SELECT srid FROM geometry_columns WHERE lower(f_table_name)=lower(?)", table);
			try {
				return st.step() ? st.column_int(0) : -1;
			} finally {
				st.close();
			}
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "getLayerCrs: " + e.getMessage());
			return -1;
		}
	}

	public String getProj4StringFor(int srid) {
		try {
			Stmt st = prepareWith("SELECT proj4text FROM spatial_ref_sys WHERE srid=?", srid);
			try {
				return st.step() ? st.column_string(0) : null;
			} finally {
				st.close();
			}
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "getProj4StringFor: " + e.getMessage());
			return null;
		}
	}

	/** The length of meters metres in units of the CRS (degrees for a geographic CRS). */
	public double nMetersInCrs(double meters, int srid) {
		String proj4 = getProj4StringFor(srid);
		if (proj4 != null && proj4.contains("+proj=longlat")) {
			return meters / METERS_PER_DEGREE;
		}
		return meters;
	}

	/** The smallest zoom extent in units of the selected map CRS. */
	public double nMetersInCrs() {
		return nMetersInCrs(MIN_EXTENT_METERS, AppProperties.getInstance().getSelectedMapCrs());
	}

	/**
	 * Creates a measurement layer table: PK_UID, a column per attribute (named as the layer editor names them) and
	 * the geometry column in the given SRID, with a spatial index.
	 */
	public void createGeometryTable(String table, Integer epsg, List<AttributeData> attributes) throws SQLException {
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(q(table)).append(" (")
				.append(KEY_ID_COLUMN).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		String geometryType = null;
		for (AttributeData attribute : attributes) {
			LayerVectorAttributeType type = attribute.type.layerVectorAttributeType;
			if (LayerVectorAttributeType.isGeometryAttribute(type)) {
				geometryType = LayerVectorAttributeValue.getAttributeDbType(type);
			} else {
				sql.append(", ").append(q(columnName(attribute.name.toString())))
						.append(' ').append(LayerVectorAttributeValue.getAttributeDbType(type));
			}
		}
		sql.append(")");
		try {
			exec(sql.toString(), null);
			if (geometryType != null) {
				Stmt st = prepareWith("SELECT AddGeometryColumn(?, ?, ?, ?, 'XY'), CreateSpatialIndex(?, ?)", table,
						KEY_GEOMETRY_COLUMN, epsg, geometryType, table, KEY_GEOMETRY_COLUMN);
				try {
					st.step();
				} finally {
					st.close();
				}
			}
		} catch (jsqlite.Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	/** The column name the layer editor gives an attribute name: plain letters, a leading digit prefixed. */
	private static String columnName(String name) {
		if (KEY_GEOMETRY_COLUMN.equals(name)) {
			return name;
		}
		String normalized = StringUtils.normalizeWhitespaceAndCapitalization(StringUtils.removeDiacriticalMarks(name));
		return name.matches("^\\d.*") ? "v" + normalized : normalized;
	}

	// ---------------------------------------------------------------- attribute table

	public List<AttributeTableItem> getAttributeTableItems(MetaDatabaseHelper helper, String table, String guid,
			int start) throws jsqlite.Exception, SQLException {
		return getFilteredAttributeTableItems(helper, table, guid, start, null, null);
	}

	/**
	 * One page of rows of a layer's table, from row start, with the layer's attribute columns; only the row with
	 * the guid when one is given. where and orderBy are SQL the attribute table filter builds.
	 */
	public List<AttributeTableItem> getFilteredAttributeTableItems(MetaDatabaseHelper helper, String table,
			String guid, int start, String where, String orderBy) throws jsqlite.Exception, SQLException {
		List<String> columns = new ArrayList<String>();
		List<LayerVectorAttributeType> types = new ArrayList<LayerVectorAttributeType>();
		StringBuilder select = new StringBuilder("SELECT ").append(KEY_ID_COLUMN);
		for (LayerVectorAttribute attribute : QueryHelper.getAttributesForVectorLayer(helper, table)) {
			if (LayerVectorAttributeType.isGeometryAttribute(attribute.getTypeEnum())) {
				continue;
			}
			columns.add(attribute.getColumnName());
			types.add(attribute.getTypeEnum());
			select.append(", ").append(q(attribute.getColumnName()));
		}
		select.append(" FROM ").append(q(table));
		List<Object> args = new ArrayList<Object>();
		List<String> conditions = new ArrayList<String>();
		if (guid != null) {
			conditions.add(KEY_GUID_COLUMN + "=?");
			args.add(guid);
		}
		where = clause(where, "WHERE");
		if (!where.isEmpty()) {
			conditions.add("(" + where + ")");
		}
		if (!conditions.isEmpty()) {
			select.append(" WHERE ").append(android.text.TextUtils.join(" AND ", conditions));
		}
		orderBy = clause(orderBy, "ORDER BY");
		select.append(" ORDER BY ").append(!orderBy.isEmpty() ? orderBy : KEY_ID_COLUMN);
		select.append(" LIMIT ? OFFSET ?");
		args.add(ATTRIBUTE_TABLE_PAGE_SIZE);
		args.add(start);
		List<AttributeTableItem> items = new ArrayList<AttributeTableItem>();
		Stmt st = prepareWith(select.toString(), args.toArray());
		try {
			while (st.step()) {
				List<String> values = new ArrayList<String>(columns.size());
				for (int i = 0; i < columns.size(); i++) {
					values.add(st.column_string(i + 1));
				}
				items.add(new AttributeTableItem(table, st.column_long(0), new ArrayList<String>(columns), values,
						new ArrayList<LayerVectorAttributeType>(types)));
			}
		} finally {
			st.close();
		}
		return items;
	}

	public int getAttributeTableItemsCount(String table) {
		return getFilteredAttributeTableItemsCount(table, null);
	}

	public int getFilteredAttributeTableItemsCount(String table, String where) {
		try {
			where = clause(where, "WHERE");
			return (int) queryLong("SELECT count(*) FROM " + q(table) + (!where.isEmpty() ? " WHERE (" + where + ")" : ""));
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "getFilteredAttributeTableItemsCount: " + e.getMessage());
			return 0;
		}
	}

	public int getAttributeTableUniqueItemsCountForColumn(String table, String column) {
		try {
			return (int) queryLong("SELECT count(DISTINCT " + q(column) + ") FROM " + q(table));
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "getAttributeTableUniqueItemsCountForColumn: " + e.getMessage());
			return 0;
		}
	}

	public ArrayList<String> getAttributesForColumn(String column, String table) {
		return getAttributesForColumn(column, table, null);
	}

	/** Distinct values of the column, sorted; only those starting with prefix when one is given. */
	public ArrayList<String> getAttributesForColumn(String column, String table, String prefix) {
		ArrayList<String> out = new ArrayList<String>();
		String sql = "SELECT DISTINCT " + q(column) + " FROM " + q(table)
				+ (prefix != null && !prefix.isEmpty() ? " WHERE " + q(column) + " LIKE ? || '%'" : "") + " ORDER BY 1";
		try {
			Stmt st = prefix != null && !prefix.isEmpty() ? prepareWith(sql, prefix) : prepare(sql);
			try {
				while (st.step()) {
					out.add(st.column_string(0));
				}
			} finally {
				st.close();
			}
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "getAttributesForColumn: " + e.getMessage());
		}
		return out;
	}

	public String getMinAttributeForColumn(String column, String table) {
		return queryStringOrNull("SELECT min(" + q(column) + ") FROM " + q(table));
	}

	public String getMaxAttributeForColumn(String column, String table) {
		return queryStringOrNull("SELECT max(" + q(column) + ") FROM " + q(table));
	}

	/** Values of a whole-number column in the rows that pass filterExpr (SQL). */
	public List<Long> getLongColumnValues(String table, String column, String filterExpr) {
		List<Long> out = new ArrayList<Long>();
		try {
			Stmt st = prepare("SELECT " + q(column) + " FROM " + q(table)
					+ (filterExpr != null && !filterExpr.isEmpty() ? " WHERE " + filterExpr : ""));
			try {
				while (st.step()) {
					out.add(st.column_long(0));
				}
			} finally {
				st.close();
			}
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "getLongColumnValues: " + e.getMessage());
		}
		return out;
	}

	public void removeAttributeTableItems(String table, String where) throws jsqlite.Exception, SQLException {
		where = clause(where, "WHERE");
		exec("DELETE FROM " + q(table) + (!where.isEmpty() ? " WHERE (" + where + ")" : ""), null);
	}

	/**
	 * The attribute table hands its filter as " WHERE ..." and its sort as " ORDER BY ...": the clause
	 * without its keyword, "" for none.
	 */
	private static String clause(String sql, String keyword) {
		String s = sql == null ? "" : sql.trim();
		if (s.regionMatches(true, 0, keyword, 0, keyword.length())) {
			s = s.substring(keyword.length()).trim();
		}
		return s;
	}

	/** Empties the tables. */
	public void removeTableItems(List<String> tables) {
		for (String table : tables) {
			try {
				exec("DELETE FROM " + q(table), null);
			} catch (jsqlite.Exception e) {
				Log.e(TAG, "removeTableItems " + table + ": " + e.getMessage());
			}
		}
	}

	public int getNumberOfGeometries(String table) {
		try {
			return (int) queryLong("SELECT count(*) FROM " + q(table));
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "getNumberOfGeometries: " + e.getMessage());
			return 0;
		}
	}

	// ---------------------------------------------------------------- single geometries

	public String getGeometryGuid(String table, Long pkUid) {
		return queryStringOrNull("SELECT " + KEY_GUID_COLUMN + " FROM " + q(table) + " WHERE " + KEY_ID_COLUMN + "=?",
				pkUid);
	}

	public String getGeometryGuid(String table, int pkUid) {
		return getGeometryGuid(table, Long.valueOf(pkUid));
	}

	public Long getGeometryPkUid(String table, String guid) {
		String pk = queryStringOrNull("SELECT " + KEY_ID_COLUMN + " FROM " + q(table) + " WHERE " + KEY_GUID_COLUMN
				+ "=?", guid);
		return pk == null ? null : Long.valueOf(pk);
	}

	/** The geometry of the row, in the given SRID, or null. */
	public Geometry getGeometry(String table, long pkUid, int srid) {
		try {
			Stmt st = prepareWith("SELECT AsBinary(Transform(" + KEY_GEOMETRY_COLUMN + ", ?)) FROM " + q(table)
					+ " WHERE " + KEY_ID_COLUMN + "=?", srid, pkUid);
			try {
				return st.step() ? readGeometry(st.column_bytes(0), srid) : null;
			} finally {
				st.close();
			}
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "getGeometry: " + e.getMessage());
			return null;
		}
	}

	/** The row's geometry in the map's SRID with the values of the given attributes, for editing. */
	public GeometryWithDataRow getGeometryForEdit(MetaDatabaseHelper helper, Long pkUid, String table,
			ArrayList<LayerVectorAttribute> attributes, int mapSrid) {
		List<String> columns = new ArrayList<String>();
		StringBuilder sql = new StringBuilder("SELECT AsBinary(Transform(").append(KEY_GEOMETRY_COLUMN).append(", ?))");
		for (LayerVectorAttribute attribute : attributes) {
			if (!LayerVectorAttributeType.isGeometryAttribute(attribute.getTypeEnum())) {
				columns.add(attribute.getColumnName());
				sql.append(", ").append(q(attribute.getColumnName()));
			}
		}
		sql.append(" FROM ").append(q(table)).append(" WHERE ").append(KEY_ID_COLUMN).append("=?");
		try {
			Stmt st = prepareWith(sql.toString(), mapSrid, pkUid);
			try {
				if (!st.step()) {
					return null;
				}
				GeometryWithDataRow row = new GeometryWithDataRow(readGeometry(st.column_bytes(0), mapSrid), pkUid, table);
				for (int i = 0; i < columns.size(); i++) {
					row.addColumn(columns.get(i), st.column_string(i + 1));
				}
				return row;
			} finally {
				st.close();
			}
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "getGeometryForEdit: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Stores a measured geometry with its attribute values: the row with the guid is updated, or a new row is
	 * added. The geometry is turned into the layer's SRID; useMapCodedSrid takes its SRID from the geometry itself,
	 * else it is taken to be in the layer's SRID already.
	 */
	public boolean saveMeasuredGeometry(String table, String guid, List<LayerAttributeValue> values, Geometry geometry,
			boolean useMapCodedSrid) {
		int layerCrs = getLayerCrs(table);
		int geomSrid = useMapCodedSrid && geometry.getSRID() > 0 ? geometry.getSRID() : layerCrs;
		String geomType = null;
		try {
			geomType = get_geometry_type(table);
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "saveMeasuredGeometry: " + e.getMessage());
		}
		String geomExpr = "Transform(GeomFromWKB(?, ?), ?)";
		if (geomType != null && geomType.startsWith("MULTI")) {
			geomExpr = "CastToMulti(" + geomExpr + ")";
		}
		List<String> columns = new ArrayList<String>();
		List<Object> args = new ArrayList<Object>();
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
		boolean modDateGiven = false;
		for (LayerAttributeValue value : values) {
			LayerVectorAttributeType type = value.getAttrType();
			if (type == null || LayerVectorAttributeType.isGeometryAttribute(type) || type == LayerVectorAttributeType.UUID) {
				continue;
			}
			columns.add(value.getAttrName());
			if (type == LayerVectorAttributeType.MOD_DATE) {
				modDateGiven = true;
				args.add(now);
			} else {
				args.add(value.getAttrTextValue());
			}
		}
		if (!modDateGiven && columnExists(table, LayerVectorAttributeType.MOD_DATE.defaultName)) {
			columns.add(LayerVectorAttributeType.MOD_DATE.defaultName);
			args.add(now);
		}
		byte[] wkb = new WKBWriter().write(geometry);
		acquireLock();
		try {
			boolean exists = guid != null && getGeometryPkUid(table, guid) != null;
			StringBuilder sql = new StringBuilder();
			if (exists) {
				sql.append("UPDATE ").append(q(table)).append(" SET ");
				for (String column : columns) {
					sql.append(q(column)).append("=?, ");
				}
				sql.append(KEY_GEOMETRY_COLUMN).append("=").append(geomExpr).append(" WHERE ").append(KEY_GUID_COLUMN)
						.append("=?");
				args.add(wkb);
				args.add(geomSrid);
				args.add(layerCrs);
				args.add(guid);
			} else {
				sql.append("INSERT INTO ").append(q(table)).append(" (").append(KEY_GUID_COLUMN);
				StringBuilder marks = new StringBuilder("?");
				for (String column : columns) {
					sql.append(", ").append(q(column));
					marks.append(", ?");
				}
				if (columnExists(table, LayerVectorAttributeType.CREATE_DATE.defaultName)
						&& !containsIgnoreCase(columns, LayerVectorAttributeType.CREATE_DATE.defaultName)) {
					sql.append(", ").append(LayerVectorAttributeType.CREATE_DATE.defaultName);
					marks.append(", ?");
					args.add(now);
				}
				sql.append(", ").append(KEY_GEOMETRY_COLUMN).append(") VALUES (").append(marks).append(", ")
						.append(geomExpr).append(")");
				args.add(0, guid != null ? guid : java.util.UUID.randomUUID().toString());
				args.add(wkb);
				args.add(geomSrid);
				args.add(layerCrs);
			}
			Stmt st = prepareWith(sql.toString(), args.toArray());
			try {
				st.step();
			} finally {
				st.close();
			}
			return true;
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "saveMeasuredGeometry: " + e.getMessage());
			return false;
		} finally {
			releaseLock();
		}
	}

	public void removeMeasuredGeometry(String table, String guid) {
		try {
			Stmt st = prepareWith("DELETE FROM " + q(table) + " WHERE " + KEY_GUID_COLUMN + "=?", guid);
			try {
				st.step();
			} finally {
				st.close();
			}
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "removeMeasuredGeometry: " + e.getMessage());
		}
	}

	/** Whether the row with the guid has no geometry yet. */
	public boolean checkIfGeometryIsNull(String table, String guid) {
		String isNull = queryStringOrNull("SELECT " + KEY_GEOMETRY_COLUMN + " IS NULL FROM " + q(table) + " WHERE "
				+ KEY_GUID_COLUMN + "=?", guid);
		return "1".equals(isNull);
	}

	// ---------------------------------------------------------------- extents

	public MapExtent getGeometryExtent(String table, long pkUid, Integer layerCrs, int mapSrid) {
		return extent("SELECT Extent(Transform(" + KEY_GEOMETRY_COLUMN + ", ?)) AS e FROM " + q(table) + " WHERE "
				+ KEY_ID_COLUMN + "=?", mapSrid, pkUid);
	}

	public MapExtent getGeometryExtentWithMinExtent(String table, long pkUid, Integer layerCrs, int mapSrid) {
		return withMinExtent(getGeometryExtent(table, pkUid, layerCrs, mapSrid), mapSrid);
	}

	public MapExtent getLayerExtentWithMinExtent(String table, Integer layerCrs, int mapSrid) {
		return withMinExtent(extent("SELECT Extent(Transform(" + KEY_GEOMETRY_COLUMN + ", ?)) AS e FROM " + q(table),
				mapSrid), mapSrid);
	}

	/** The extent of the selected rows (by their referenced column) in the map's SRID. */
	public MapExtent getSelectionExtent(String table, String column, int layerCrs, Long[] selectionIds, int mapSrid) {
		List<Object> args = new ArrayList<Object>();
		args.add(mapSrid);
		String sql = "SELECT Extent(Transform(" + KEY_GEOMETRY_COLUMN + ", ?)) AS e FROM " + q(table) + " WHERE "
				+ selectionCondition(column, selectionIds, args);
		return withMinExtent(extent(sql, args.toArray()), mapSrid);
	}

	/** The extent of the forest geometry tables, in the given SRID; null when there are none. */
	public MapExtent getForestDataExtent(int srid) {
		MapExtent result = null;
		for (String table : FOREST_TABLES) {
			try {
				if (table_exists(table)) {
					MapExtent e = extent("SELECT Extent(Transform(" + KEY_GEOMETRY_COLUMN + ", ?)) AS e FROM "
							+ q(table), srid);
					result = e == null ? result : MapExtent.incrementOrReturn(result, e);
				}
			} catch (jsqlite.Exception e) {
				Log.e(TAG, "getForestDataExtent: " + e.getMessage());
			}
		}
		return result;
	}

	/** The extent of every vector layer of the meta database, in the given SRID. */
	public MapExtent getFullExtent(MetaDatabaseHelper helper, int srid) throws SQLException {
		MapExtent result = null;
		for (LayerVector layerVector : helper.getDaoFor(LayerVector.class).queryForAll()) {
			try {
				if (layerVector.getDataTableName() != null && table_exists(layerVector.getDataTableName())) {
					MapExtent e = extent("SELECT Extent(Transform(" + KEY_GEOMETRY_COLUMN + ", ?)) AS e FROM "
							+ q(layerVector.getDataTableName()), srid);
					result = e == null ? result : MapExtent.incrementOrReturn(result, e);
				}
			} catch (jsqlite.Exception e) {
				Log.e(TAG, "getFullExtent: " + e.getMessage());
			}
		}
		return result;
	}

	private MapExtent withMinExtent(MapExtent extent, int srid) {
		return extent == null ? null : extent.expandToIfSmaller(nMetersInCrs(MIN_EXTENT_METERS, srid));
	}

	private MapExtent extent(String extentSql, Object... args) {
		try {
			Stmt st = prepareWith("SELECT MbrMinX(e), MbrMinY(e), MbrMaxX(e), MbrMaxY(e) FROM (" + extentSql + ")",
					args);
			try {
				if (st.step() && st.column(0) != null) {
					return new MapExtent(st.column_double(0), st.column_double(1), st.column_double(2),
							st.column_double(3));
				}
				return null;
			} finally {
				st.close();
			}
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "extent: " + e.getMessage());
			return null;
		}
	}

	// ---------------------------------------------------------------- drawing and identification

	/**
	 * Rows of the layer to draw in the extent (given in the destination CRS), one query per style rule: rule
	 * index, geometry and, for rules with labels, the label point, text and rotation, all in the destination CRS.
	 */
	public DrawableGeometryIterator getGeometriesOfLayers(double displayRatio, Integer layerCrs, int destinationCrs,
			MapExtent extent, AMLRendererLabelParam labelParams, String table, double avgGeometrySize,
			double avgGeometryPoints, List<WhereCondition> whereConditions, boolean uniqueLabelsOnly,
			boolean onlyLines, LayerVector.LayerVectorType layerVectorType, GeometryCropContext cropContext) {
		int crs = layerCrs != null ? layerCrs : getLayerCrs(table);
		StringBuilder sql = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		for (WhereCondition condition : whereConditions) {
			if (sql.length() > 0) {
				sql.append(" UNION ALL ");
			}
			sql.append("SELECT ?, AsBinary(");
			args.add(condition.getRuleIndex());
			sql.append(transformed(KEY_GEOMETRY_COLUMN, crs, destinationCrs, args)).append(")");
			AMLRendererLabelSingleParam label = labelParams == null ? null
					: labelParams.getLabelSingleParamForRule(condition.getRuleIndex());
			if (label != null && label.getLabelColumns() != null && !label.getLabelColumns().isEmpty()) {
				sql.append(", AsBinary(").append(transformed("PointOnSurface(" + KEY_GEOMETRY_COLUMN + ")", crs,
						destinationCrs, args)).append("), ");
				appendLabel(sql, args, label.getLabelColumns());
				sql.append(", ");
				appendRotation(sql, args, label.getRotation());
			} else {
				sql.append(", NULL, NULL, 0");
			}
			sql.append(" FROM ").append(q(table)).append(" WHERE ");
			sql.append(spatialFilter(table, crs, extent, destinationCrs, args));
			if (condition.getWhereCondition() != null && !condition.getWhereCondition().isEmpty()) {
				sql.append(" AND (").append(condition.getWhereCondition()).append(")");
			}
		}
		try {
			return new DrawableGeometryIterator(prepareWith(sql.toString(), args.toArray()), layerVectorType,
					cropContext, uniqueLabelsOnly);
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "getGeometriesOfLayers " + table + ": " + e.getMessage());
			return new EmptyDrawableGeometryIterator();
		}
	}

	/**
	 * The rows of the table that meet the finger extent (given in the map CRS) and one of the rules' conditions,
	 * with the geometry in the layer's CRS and the values of the given columns; null when no row meets them.
	 */
	public List<GeometryWithDataRow> getObjectForIdentification(int mapCrs, int layerCrs, MapExtent fingerExtent,
			List<String> columns, String table, List<WhereCondition> whereConditions) {
		StringBuilder sql = new StringBuilder("SELECT ").append(KEY_ID_COLUMN).append(", AsBinary(")
				.append(KEY_GEOMETRY_COLUMN).append(")");
		for (String column : columns) {
			sql.append(", ").append(q(column));
		}
		List<Object> args = new ArrayList<Object>();
		sql.append(" FROM ").append(q(table)).append(" WHERE ")
				.append(spatialFilter(table, layerCrs, fingerExtent, mapCrs, args))
				.append(" AND Intersects(").append(KEY_GEOMETRY_COLUMN).append(", Transform(BuildMbr(?, ?, ?, ?, ?), ?))");
		args.add(fingerExtent.getMinX());
		args.add(fingerExtent.getMinY());
		args.add(fingerExtent.getMaxX());
		args.add(fingerExtent.getMaxY());
		args.add(mapCrs);
		args.add(layerCrs);
		if (whereConditions != null && !whereConditions.isEmpty()) {
			List<String> conditions = new ArrayList<String>();
			for (WhereCondition condition : whereConditions) {
				if (condition.getWhereCondition() == null || condition.getWhereCondition().isEmpty()) {
					conditions.clear();
					break;
				}
				conditions.add("(" + condition.getWhereCondition() + ")");
			}
			if (!conditions.isEmpty()) {
				sql.append(" AND (").append(android.text.TextUtils.join(" OR ", conditions)).append(")");
			}
		}
		List<GeometryWithDataRow> out = new ArrayList<GeometryWithDataRow>();
		String[] names = columns.toArray(new String[0]);
		try {
			Stmt st = prepareWith(sql.toString(), args.toArray());
			try {
				while (st.step()) {
					String[] values = new String[names.length];
					for (int i = 0; i < names.length; i++) {
						values[i] = st.column_string(i + 2);
					}
					out.add(new GeometryWithDataRow(readGeometry(st.column_bytes(1), layerCrs), st.column_long(0), table,
							names, values));
				}
			} finally {
				st.close();
			}
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "getObjectForIdentification " + table + ": " + e.getMessage());
			return null;
		}
		return out.isEmpty() ? null : out;
	}

	/** The geometries of the selected rows in the extent (given in the target CRS), in the target CRS. */
	public DrawableGeometryIterator getGeometriesFromRecordSelection(String table, String column, int layerCrs,
			Long[] selectionIds, int targetEpsg, MapExtent extent, GeometryCropContext cropContext) {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT AsBinary(" + transformed(KEY_GEOMETRY_COLUMN, layerCrs, targetEpsg, args) + ") FROM " + q(table)
				+ " WHERE " + spatialFilter(table, layerCrs, extent, targetEpsg, args) + " AND "
				+ selectionCondition(column, selectionIds, args);
		try {
			return new SimpleDrawableGeometryIterator(prepareWith(sql, args.toArray()), vectorType(table), cropContext);
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "getGeometriesFromRecordSelection: " + e.getMessage());
			return new EmptyDrawableGeometryIterator();
		}
	}

	/**
	 * The visible go-to objects in the extent (given in the target CRS), one iterator per go-to table: geometry,
	 * label point and object number as label, in the target CRS.
	 */
	public List<DrawableGeometryIterator> getVisibleGoToGeometries(int targetEpsg, MapExtent extent,
			GeometryCropContext cropContext) {
		List<DrawableGeometryIterator> out = new ArrayList<DrawableGeometryIterator>();
		String[][] tables = { { "mlas_goto_point", "POINT" }, { "mlas_goto_line", "LINE" },
				{ "mlas_goto_polygon", "POLYGON" } };
		for (String[] table : tables) {
			int crs = getLayerCrs(table[0]);
			if (crs == -1) {
				continue;
			}
			List<Object> args = new ArrayList<Object>();
			String sql = "SELECT AsBinary(" + transformed(KEY_GEOMETRY_COLUMN, crs, targetEpsg, args) + "), AsBinary("
					+ transformed("PointOnSurface(" + KEY_GEOMETRY_COLUMN + ")", crs, targetEpsg, args)
					+ "), CAST(object_number AS TEXT) FROM " + table[0] + " WHERE visible=1 AND "
					+ spatialFilter(table[0], crs, extent, targetEpsg, args);
			try {
				out.add(new SimpleDrawableWithLabelGeometryIterator(prepareWith(sql, args.toArray()),
						LayerVector.LayerVectorType.valueOf(table[1]), cropContext));
			} catch (jsqlite.Exception e) {
				Log.e(TAG, "getVisibleGoToGeometries " + table[0] + ": " + e.getMessage());
			}
		}
		return out;
	}

	private LayerVector.LayerVectorType vectorType(String table) {
		try {
			return LayerVector.LayerVectorType.fromGeneralLayerType(get_geometry_type(table));
		} catch (jsqlite.Exception e) {
			return null;
		}
	}

	/** The expression in the CRS toCrs; the CRS goes to args. */
	private static String transformed(String geomExpr, int fromCrs, int toCrs, List<Object> args) {
		if (fromCrs == toCrs) {
			return geomExpr;
		}
		args.add(toCrs);
		return "Transform(" + geomExpr + ", ?)";
	}

	/**
	 * SQL that keeps the rows whose bounding box meets the extent (given in extentCrs), through the table's
	 * spatial index when it has one; its values go to args.
	 */
	private String spatialFilter(String table, int layerCrs, MapExtent extent, int extentCrs, List<Object> args) {
		String frame = "Transform(BuildMbr(?, ?, ?, ?, ?), ?)";
		boolean indexed = "1".equals(queryStringOrNull(
				"SELECT spatial_index_enabled FROM geometry_columns WHERE lower(f_table_name)=lower(?)", table));
		String sql;
		if (indexed) {
			args.add(table);
			sql = KEY_ID_COLUMN + " IN (SELECT ROWID FROM SpatialIndex WHERE f_table_name=? AND f_geometry_column='"
					+ KEY_GEOMETRY_COLUMN.toLowerCase(Locale.ENGLISH) + "' AND search_frame=" + frame + ")";
		} else {
			sql = "MbrIntersects(" + KEY_GEOMETRY_COLUMN + ", " + frame + ")";
		}
		args.add(extent.getMinX());
		args.add(extent.getMinY());
		args.add(extent.getMaxX());
		args.add(extent.getMaxY());
		args.add(extentCrs);
		args.add(layerCrs);
		return sql;
	}

	private static String selectionCondition(String column, Long[] selectionIds, List<Object> args) {
		StringBuilder sql = new StringBuilder(q(column)).append(
				" IN (SELECT referenced_id FROM mlas_selection_integer_item WHERE selection_id IN (");
		for (int i = 0; i < selectionIds.length; i++) {
			sql.append(i > 0 ? ", ?" : "?");
			args.add(selectionIds[i]);
		}
		return sql.append("))").toString();
	}

	/** Label text: for each label content its prefix, columns with their connectors and suffix, joined by spaces. */
	private static void appendLabel(StringBuilder sql, List<Object> args, List<LabelContent> contents) {
		List<String> parts = new ArrayList<String>();
		for (LabelContent content : contents) {
			StringBuilder part = new StringBuilder("?");
			args.add(content.getPrefix() != null ? content.getPrefix() : "");
			List<String> columns = content.getLabelColumns();
			List<String> connectors = content.getLabelsConnectors();
			for (int i = 0; i < columns.size(); i++) {
				if (i > 0) {
					part.append(" || ?");
					args.add(connectors != null && connectors.size() >= i && connectors.get(i - 1) != null
							? connectors.get(i - 1) : " ");
				}
				part.append(" || COALESCE(").append(q(columns.get(i))).append(", '')");
			}
			part.append(" || ?");
			args.add(content.getSuffix() != null ? content.getSuffix() : "");
			parts.add(part.toString());
		}
		sql.append("(");
		for (int i = 0; i < parts.size(); i++) {
			sql.append(i > 0 ? " || ' ' || " : "").append(parts.get(i));
		}
		sql.append(")");
	}

	/** Rotation: the fixed value, or the value of the named attribute. */
	private static void appendRotation(StringBuilder sql, List<Object> args, String rotation) {
		try {
			args.add((int) Float.parseFloat(rotation));
			sql.append("?");
		} catch (NumberFormatException | NullPointerException e) {
			sql.append("CAST(COALESCE(").append(q(rotation)).append(", 0) AS INTEGER)");
		}
	}

	// ---------------------------------------------------------------- helpers

	private static Geometry readGeometry(byte[] wkb, int srid) throws jsqlite.Exception {
		if (wkb == null) {
			return null;
		}
		try {
			Geometry geometry = new WKBReader().read(wkb);
			geometry.setSRID(srid);
			return geometry;
		} catch (ParseException e) {
			throw new jsqlite.Exception("invalid geometry: " + e.getMessage());
		}
	}

	private boolean columnExists(String table, String column) {
		try {
			return column_exists_in_table(table, column);
		} catch (jsqlite.Exception e) {
			return false;
		}
	}

	private static boolean containsIgnoreCase(List<String> list, String value) {
		for (String s : list) {
			if (s.equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	private String queryStringOrNull(String sql, Object... args) {
		try {
			Stmt st = prepareWith(sql, args);
			try {
				return st.step() ? st.column_string(0) : null;
			} finally {
				st.close();
			}
		} catch (jsqlite.Exception e) {
			Log.e(TAG, e.getMessage() + " at " + sql);
			return null;
		}
	}
}
