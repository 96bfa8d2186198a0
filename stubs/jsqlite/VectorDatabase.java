// Stands in for jsqlite.VectorDatabase of the vendor's SpatiaLite JNI wrapper: a SpatiaLite data database with
// schema, attach, statistics and shapefile/DXF helpers. Every member is SQL handed to SpatiaLite (mod_spatialite)
// through Database; shapefiles go through SpatiaLite's ImportSHP/ExportSHP, DXF through ImportDXF.
package jsqlite;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class VectorDatabase extends Database {

	public static final String OTHER_DB = "other";

	private boolean inTransaction;

	public VectorDatabase() {
	}

	public void openOrCreate(String filename, int mode) throws Exception {
		open(filename, mode | 0x6);
	}

	/** Creates the SpatiaLite metadata tables (spatial_ref_sys filled) in a new database. */
	public void spatialite_create() throws Exception {
		exec("SELECT InitSpatialMetadata(1)", null);
	}

	public void beginTransaction() throws Exception {
		exec("BEGIN", null);
		inTransaction = true;
	}

	public void commitTransaction() throws Exception {
		inTransaction = false;
		exec("COMMIT", null);
	}

	/** Rolls back the open transaction; without one there is nothing to undo. */
	public void rollbackTransaction() throws Exception {
		inTransaction = false;
		try {
			exec("ROLLBACK", null);
		} catch (Exception e) {
			if (e.getMessage() == null || !e.getMessage().contains("no transaction is active")) {
				throw e;
			}
		}
	}

	public void vacuum() throws Exception {
		exec("VACUUM", null);
	}

	public boolean table_exists(String table) throws Exception {
		return queryLong("SELECT count(*) FROM sqlite_master WHERE type IN ('table','view') AND lower(name)=lower(?)",
				table) > 0;
	}

	public boolean column_exists_in_table(String table, String column) throws Exception {
		for (String c : columnsOf("main", table)) {
			if (c.equalsIgnoreCase(column)) {
				return true;
			}
		}
		return false;
	}

	public void add_column_to_table(String table, String column, String sqlType) throws Exception {
		exec("ALTER TABLE " + q(table) + " ADD COLUMN " + q(column) + " " + sqlType, null);
	}

	/** Drops the table with its geometry registration and spatial index. */
	public void drop_table(String table, String geomColumn) throws Exception {
		if (queryLong("SELECT count(*) FROM geometry_columns WHERE lower(f_table_name)=lower(?)", table) > 0) {
			Stmt st = prepare("SELECT DisableSpatialIndex(?, ?), DiscardGeometryColumn(?, ?)");
			try {
				st.bind(1, table);
				st.bind(2, geomColumn);
				st.bind(3, table);
				st.bind(4, geomColumn);
				st.step();
			} finally {
				st.close();
			}
		}
		exec("DROP TABLE IF EXISTS " + q("idx_" + table + "_" + geomColumn), null);
		exec("DROP TABLE IF EXISTS " + q(table), null);
	}

	/** The geometry type name of the table's registered geometry column (POINT, MULTIPOLYGON ...), or null. */
	public String get_geometry_type(String table) throws Exception {
		return geometryType("main", table);
	}

	public List<String> get_tables_matching(String likePattern) throws Exception {
		return queryStrings("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE ? ORDER BY name", likePattern);
	}

	public void attach_other_db(String path) throws Exception {
		Stmt st = prepare("ATTACH DATABASE ? AS " + OTHER_DB);
		try {
			st.bind(1, path);
			st.step();
		} finally {
			st.close();
		}
	}

	public void detach_other_db() throws Exception {
		exec("DETACH DATABASE " + OTHER_DB, null);
	}

	/** INSERT INTO table (dstColumns) SELECT selectExpressions FROM other.table */
	public void copy_table_from_attached_db(String table, String dstColumns, String selectExpressions)
			throws Exception {
		exec("INSERT INTO main." + q(table) + " (" + dstColumns + ") SELECT " + selectExpressions + " FROM "
				+ OTHER_DB + "." + q(table), null);
	}

	/**
	 * Makes the attached database's table anew in this one, with its rows, its geometry column registered in the
	 * given SRID and a spatial index.
	 */
	public void copy_table_structure_from_attached_db(String table, String geomColumn, Integer srid)
			throws Exception {
		String createSql = null;
		Stmt st = prepare("SELECT sql FROM " + OTHER_DB + ".sqlite_master WHERE type='table' AND lower(name)=lower(?)");
		try {
			st.bind(1, table);
			if (st.step()) {
				createSql = st.column_string(0);
			}
		} finally {
			st.close();
		}
		if (createSql == null) {
			throw new Exception("no such table: " + OTHER_DB + "." + table);
		}
		String geomType = geometryType(OTHER_DB, table);
		exec(createSql, null);
		exec("INSERT INTO main." + q(table) + " SELECT * FROM " + OTHER_DB + "." + q(table), null);
		if (geomType != null) {
			st = prepare("SELECT RecoverGeometryColumn(?, ?, ?, ?, 'XY'), CreateSpatialIndex(?, ?)");
			try {
				st.bind(1, table);
				st.bind(2, geomColumn);
				st.bind(3, srid);
				st.bind(4, geomType);
				st.bind(5, table);
				st.bind(6, geomColumn);
				st.step();
			} finally {
				st.close();
			}
		}
	}

	/**
	 * Brings the attached table's rows in by their uuid column: rows this table lacks are added, rows changed later
	 * there (modDateColumn) replace the ones here.
	 */
	public void merge_table_from_attached_db(String table, String modDateColumn, String uuidColumn)
			throws Exception {
		List<String> local = columnsOf("main", table);
		StringBuilder cols = new StringBuilder();
		for (String c : columnsOf(OTHER_DB, table)) {
			if (c.equalsIgnoreCase("PK_UID")) {
				continue;
			}
			for (String l : local) {
				if (l.equalsIgnoreCase(c)) {
					cols.append(cols.length() > 0 ? "," : "").append(q(c));
					break;
				}
			}
		}
		String t = q(table), u = q(uuidColumn), m = q(modDateColumn);
		exec("DELETE FROM main." + t + " WHERE " + u + " IN (SELECT o." + u + " FROM " + OTHER_DB + "." + t
				+ " o JOIN main." + t + " l ON o." + u + "=l." + u + " WHERE o." + m + ">l." + m + ")", null);
		exec("INSERT INTO main." + t + " (" + cols + ") SELECT " + cols + " FROM " + OTHER_DB + "." + t + " WHERE "
				+ u + " IS NULL OR " + u + " NOT IN (SELECT " + u + " FROM main." + t + " WHERE " + u
				+ " IS NOT NULL)", null);
	}

	/** Average number of points of the table's geometries. */
	public double getAvgGeomPointNum(String table) throws Exception {
		return queryDouble("SELECT avg(ST_NPoints(Geometry)) FROM " + q(table));
	}

	/** Average size (the longer side of the bounding box) of the table's geometries, in the layer's units. */
	public double getAvgGeomSize(String table) throws Exception {
		return queryDouble("SELECT avg(max(MbrMaxX(Geometry)-MbrMinX(Geometry), MbrMaxY(Geometry)-MbrMinY(Geometry)))"
				+ " FROM " + q(table));
	}

	public List<String> getAllStringAttributeValues(String table, String column) throws Exception {
		return queryStrings("SELECT DISTINCT " + q(column) + " FROM " + q(table) + " WHERE " + q(column)
				+ " IS NOT NULL ORDER BY 1");
	}

	/** Width, in the layer's CRS, of the span minX..maxX at minY given in the map's CRS. */
	public double get_meta_tile_width(double minX, double maxX, double minY, int mapCrs, int layerCrs)
			throws Exception {
		Stmt st = prepare("SELECT ST_Distance(Transform(MakePoint(?, ?, ?), ?), Transform(MakePoint(?, ?, ?), ?))");
		try {
			st.bind(1, minX);
			st.bind(2, minY);
			st.bind(3, mapCrs);
			st.bind(4, layerCrs);
			st.bind(5, maxX);
			st.bind(6, minY);
			st.bind(7, mapCrs);
			st.bind(8, layerCrs);
			return st.step() ? st.column_double(0) : 0;
		} finally {
			st.close();
		}
	}

	public boolean importShapefile(File shp, String table, int srid, String encoding) throws Exception {
		return importShapefile(shp, table, srid, encoding, false, false);
	}

	/**
	 * Loads a shapefile into a new table with PK_UID, the DBF columns and a Geometry column in the given SRID, with
	 * a spatial index. An unknown encoding throws EncodingException, a shapefile SpatiaLite cannot read
	 * InvalidShapeException.
	 */
	public boolean importShapefile(File shp, String table, int srid, String encoding, boolean editable,
			boolean spatialIndex) throws Exception {
		try {
			Charset.forName(encoding);
		} catch (RuntimeException e) {
			throw new EncodingException("unknown encoding: " + encoding);
		}
		String path = shp.getAbsolutePath();
		if (path.toLowerCase().endsWith(".shp")) {
			path = path.substring(0, path.length() - 4);
		}
		long rows;
		if (!table_exists("spatial_ref_sys")) { // ImportSHP types the Geometry column only with spatial metadata (else BLOB)
			exec("SELECT InitSpatialMetadata()", null);
		}
		Stmt st = prepare("SELECT ImportSHP(?, ?, ?, ?, 'Geometry', 'PK_UID', 'AUTO', 1, 0, 1, 0, 'SAME', 1, 0)");
		try {
			st.bind(1, path);
			st.bind(2, table);
			st.bind(3, encoding);
			st.bind(4, srid);
			rows = st.step() && st.column(0) != null ? st.column_long(0) : -1;
		} finally {
			st.close();
		}
		if (inTransaction) { // ImportSHP ends the caller's open transaction: open it again
			try {
				exec("BEGIN", null);
			} catch (Exception e) {
				// still open
			}
		}
		if (rows < 0 || !table_exists(table)) {
			throw new InvalidShapeException("shapefile cannot be imported: " + shp.getName());
		}
		return true;
	}

	/**
	 * Loads a DXF drawing into the tables prefix + point_layer_2d, line_layer_2d, polyg_layer_2d and text_layer_2d,
	 * each with the DXF layer in the column layer (SpatiaLite's ImportDXF, mode MIXED). ImportDXF begins its own
	 * transaction, which fails inside the caller's savepoint, so it loads into a scratch database whose tables,
	 * rows and geometry columns are then copied here.
	 */
	public boolean importDxf(File dxf, String tablePrefix, int srid) throws Exception {
		File scratchFile = new File(dxf.getPath() + ".sqlite");
		VectorDatabase scratch = new VectorDatabase();
		try {
			scratch.openOrCreate(scratchFile.getPath(), 6);
			scratch.spatialite_create();
			Stmt st = scratch.prepare("SELECT ImportDXF(?, ?, 0, '2D', 'MIXED', 'NONE', ?, NULL)");
			try {
				st.bind(1, dxf.getAbsolutePath());
				st.bind(2, srid);
				st.bind(3, tablePrefix);
				if (!st.step() || st.column_int(0) != 1) {
					return false;
				}
			} finally {
				st.close();
			}
			String[] types = { "GEOMETRY", "POINT", "LINESTRING", "POLYGON", "MULTIPOINT", "MULTILINESTRING", "MULTIPOLYGON",
					"GEOMETRYCOLLECTION" };
			String[] dims = { "XY", "XYZ", "XYM", "XYZM" };
			java.sql.ResultSet gc = scratch.conn.createStatement().executeQuery("SELECT g.f_table_name, g.f_geometry_column,"
					+ " g.geometry_type, g.srid, g.spatial_index_enabled, m.sql FROM geometry_columns g JOIN sqlite_master m"
					+ " ON lower(m.name) = lower(g.f_table_name) AND m.type = 'table'");
			while (gc.next()) {
				String table = gc.getString(1);
				conn.createStatement().execute(gc.getString(6));
				java.sql.ResultSet rows = scratch.conn.createStatement().executeQuery("SELECT * FROM \"" + table + "\"");
				int n = rows.getMetaData().getColumnCount();
				java.sql.PreparedStatement insert = conn.prepareStatement("INSERT INTO \"" + table + "\" VALUES ("
						+ String.join(",", java.util.Collections.nCopies(n, "?")) + ")");
				while (rows.next()) {
					for (int i = 1; i <= n; i++) {
						insert.setObject(i, rows.getObject(i));
					}
					insert.executeUpdate();
				}
				insert.close();
				rows.close();
				int type = gc.getInt(3);
				java.sql.PreparedStatement recover = conn.prepareStatement("SELECT RecoverGeometryColumn(?, ?, ?, ?, ?)");
				recover.setString(1, table);
				recover.setString(2, gc.getString(2));
				recover.setInt(3, gc.getInt(4));
				recover.setString(4, types[type % 1000]);
				recover.setString(5, dims[type / 1000]);
				recover.executeQuery().close();
				recover.close();
				if (gc.getInt(5) == 1) {
					exec("SELECT CreateSpatialIndex('" + table + "', '" + gc.getString(2) + "')", null);
				}
			}
			gc.close();
			return true;
		} catch (java.sql.SQLException e) {
			throw new Exception(e.getMessage());
		} finally {
			scratch.close();
			scratchFile.delete();
		}
	}

	/** Writes the table as outDir/table.shp/.shx/.dbf in the given encoding (SpatiaLite's ExportSHP). */
	public boolean createShapeFiles(String table, String encoding, File outDir, AttributeMaxLength[] maxLengths) {
		try {
			String geomType = get_geometry_type(table);
			Stmt st = prepare("SELECT ExportSHP(?, 'Geometry', ?, ?, ?)");
			try {
				st.bind(1, table);
				st.bind(2, new File(outDir, table).getAbsolutePath());
				st.bind(3, encoding);
				st.bind(4, geomType == null ? null : geomType.replace("MULTI", ""));
				return st.step() && st.column(0) != null && st.column_long(0) >= 0;
			} finally {
				st.close();
			}
		} catch (Exception e) {
			return false;
		}
	}

	protected List<String> columnsOf(String dbAlias, String table) throws Exception {
		List<String> out = new ArrayList<String>();
		Stmt st = prepare("PRAGMA " + dbAlias + ".table_info(" + q(table) + ")");
		try {
			while (st.step()) {
				out.add(st.column_string(1));
			}
		} finally {
			st.close();
		}
		return out;
	}

	protected String geometryType(String dbAlias, String table) throws Exception {
		Stmt st = prepare("SELECT geometry_type FROM " + dbAlias
				+ ".geometry_columns WHERE lower(f_table_name)=lower(?)");
		try {
			st.bind(1, table);
			if (!st.step()) {
				return null;
			}
			int code = st.column_int(0) % 1000;
			String[] names = { "GEOMETRY", "POINT", "LINESTRING", "POLYGON", "MULTIPOINT", "MULTILINESTRING",
					"MULTIPOLYGON", "GEOMETRYCOLLECTION" };
			return code >= 0 && code < names.length ? names[code] : "GEOMETRY";
		} finally {
			st.close();
		}
	}

	/** Prepares sql and binds the values in order (String, Integer, Long, Double, byte[] or null). */
	protected Stmt prepareWith(String sql, Object... args) throws Exception {
		Stmt st = prepare(sql);
		try {
			for (int i = 0; i < args.length; i++) {
				Object a = args[i];
				if (a == null) {
					st.bind(i + 1);
				} else if (a instanceof Integer) {
					st.bind(i + 1, (Integer) a);
				} else if (a instanceof Long) {
					st.bind(i + 1, (Long) a);
				} else if (a instanceof Double) {
					st.bind(i + 1, (Double) a);
				} else if (a instanceof byte[]) {
					st.bind(i + 1, (byte[]) a);
				} else {
					st.bind(i + 1, a.toString());
				}
			}
		} catch (Exception e) {
			st.close();
			throw e;
		}
		return st;
	}

	protected long queryLong(String sql, Object... args) throws Exception {
		Stmt st = prepareWith(sql, args);
		try {
			return st.step() ? st.column_long(0) : 0;
		} finally {
			st.close();
		}
	}

	/** The first column of every row. */
	protected List<String> queryStrings(String sql, Object... args) throws Exception {
		List<String> out = new ArrayList<String>();
		Stmt st = prepareWith(sql, args);
		try {
			while (st.step()) {
				out.add(st.column_string(0));
			}
		} finally {
			st.close();
		}
		return out;
	}

	protected double queryDouble(String sql) throws Exception {
		Stmt st = prepare(sql);
		try {
			return st.step() ? st.column_double(0) : 0;
		} finally {
			st.close();
		}
	}

	/** An SQL identifier in double quotes. */
	protected static String q(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
