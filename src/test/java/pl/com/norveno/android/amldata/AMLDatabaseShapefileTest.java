/*
 * Writes a two-point table with SpatiaLite, exports it to a shapefile and imports that into a new
 * AMLDatabase file that starts from the app's seeded schema. The imported layer is read back
 * through AMLDatabase: CRS, row count, geometry, extent, attribute values, identification at a
 * point, rendering through a where rule and the parsed error for a duplicate key. A second test
 * stores two record selections in a row and reads back the later one. transform turns an EPSG:2180
 * extent into EPSG:4326 through SpatiaLite for the rendering query.
 */
package pl.com.norveno.android.amldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.vividsolutions.jts.geom.Geometry;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jsqlite.VectorDatabase;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.sld.WhereCondition;
import pl.com.norveno.android.tileproviders.data.AMLRendererLabelParam;

/**
 * A new data database is created from the app's seed, a shapefile written by the test is imported into it and
 * read back through AMLDatabase: rows, geometry, extent, a spatial query at a point and a parsed SQLite error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AMLDatabaseShapefileTest {

	@Test
	public void shapefileImportedIntoNewDataDbIsReadBack() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		File dir = new File(ctx.getFilesDir(), "shp-test");
		File shapes = new File(dir, "shapes");
		shapes.mkdirs();

		VectorDatabase source = new VectorDatabase();
		// The 6 is passed as it stands; spatialite_create then gives the file SpatiaLite's
		// metadata, which AddGeometryColumn needs.
		source.openOrCreate(new File(dir, "source.sqlite").getPath(), 6);
		source.spatialite_create();
		// Two points in EPSG:2180, with "ambona" at (500000, 400000) and "paśnik" at (500300,
		// 400100).
		source.exec("CREATE TABLE punkty (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, nazwa TEXT);"
				+ "SELECT AddGeometryColumn('punkty', 'Geometry', 2180, 'POINT', 'XY');"
				+ "INSERT INTO punkty (nazwa, Geometry) VALUES ('ambona', MakePoint(500000, 400000, 2180));"
				+ "INSERT INTO punkty (nazwa, Geometry) VALUES ('paśnik', MakePoint(500300, 400100, 2180));", null);
		assertTrue(source.createShapeFiles("punkty", "UTF-8", shapes, null));
		source.close();

		AMLDatabase db = new AMLDatabase(ctx, new File(dir, "vectors.sqlite").getPath(),
				MultimediaEnabledDatabase.OPEN_MODE_READWRITE);
		// The mlas_selection table exists straight after creation, which shows the new file was
		// built from the seed.
		assertTrue("seeded schema", db.table_exists("mlas_selection"));
		assertTrue(db.importShapefile(new File(shapes, "punkty.shp"), "punkty", 2180, "UTF-8"));

		assertEquals(2180, db.getLayerCrs("punkty"));
		assertEquals(2, db.getNumberOfGeometries("punkty"));
		// Id 2 is the second point, so its coordinates are (500300, 400100).
		Geometry second = db.getGeometry("punkty", 2, 2180);
		assertEquals(500300, second.getCoordinate().x, 1e-6);
		assertEquals(400100, second.getCoordinate().y, 1e-6);
		// The extent spans both points, giving a minimum X of 500000 and a maximum Y of 400100.
		MapExtent extent = db.getLayerExtentWithMinExtent("punkty", 2180, 2180);
		assertEquals(500000, extent.getMinX(), 1e-6);
		assertEquals(400100, extent.getMaxY(), 1e-6);
		// Of the two names, only "paśnik" matches "pa".
		assertEquals(Collections.singletonList("paśnik"), db.getAttributesForColumn("nazwa", "punkty", "pa"));

		// A box of ±10 around (500000, 400000) covers only "ambona"; the other point is 300 away
		// in X.
		List<GeometryWithDataRow> atPoint = db.getObjectForIdentification(2180, 2180,
				new MapExtent(499990, 399990, 500010, 400010), Collections.singletonList("nazwa"), "punkty", null);
		assertEquals(1, atPoint.size());
		assertEquals("ambona", atPoint.get(0).getColumnValue("nazwa"));

		MapExtent all = new MapExtent(499000, 399000, 501000, 401000);
		// Geometries are requested in EPSG:4326 within the transformed extent, with one where
		// condition at rule index 0 that selects "ambona".
		DrawableGeometryIterator drawn = db.getGeometriesOfLayers(1.0, 2180, 4326, transform(db, all),
				new AMLRendererLabelParam(), "punkty", 0, 1,
				Collections.singletonList(new WhereCondition("nazwa = 'ambona'", 0, false)), false, false,
				LayerVector.LayerVectorType.POINT, new GeometryCropContext(transform(db, all)));
		int rows = 0;
		while (drawn.hasNext()) {
			GeometryWithLabelRow row = drawn.next();
			assertEquals(0, row.ruleIndex);
			// X 500000 lies on the central meridian of EPSG:2180, so the point's longitude is 19°.
			assertEquals(19.0, row.geometry.getCoordinate().x, 0.01);
			rows++;
		}
		assertEquals(1, rows);

		try {
			// PK_UID 1 already exists after the import, so the insert must fail.
			db.exec("INSERT INTO punkty (PK_UID, nazwa) VALUES (1, 'duplikat')", null);
			fail("duplicate key accepted");
		} catch (jsqlite.Exception e) {
			// JSqliteExceptionParser turns the SQLite message into the PRIMARY_KEY_MUST_BE_UNIQUE
			// case.
			assertEquals(JSqliteError.PRIMARY_KEY_MUST_BE_UNIQUE, JSqliteExceptionParser.parse(e));
		}
		assertNotNull(db.getProj4StringFor(2180));
		db.closeDb();
	}

	@Test
	public void latestOfTwoStoredSelectionsIsReadBack() throws Exception {
		// A search with hits, then a later search without: the stored selection is the later one.
		Context ctx = RuntimeEnvironment.getApplication();
		// AppProperties is initialised only when no instance exists yet.
		if (AppProperties.getInstance() == null) {
			AppProperties.initInstance(ctx, "selection-test");
		}
		AppProperties.getInstance().setExternalStoragePath(ctx.getFilesDir().getAbsolutePath());
		AppProperties.getInstance().changeProject(ctx, "selection", 2180);
		// The database instance is created only after the storage path and the project, with CRS
		// 2180, have been set.
		AMLDatabase.initInstance(ctx);
		JSqliteRecordSelectionService service = new JSqliteRecordSelectionService();
		// The first selection, dated 1000 ms, has hits 1 and 2; the second, dated 2000 ms, has
		// none.
		service.addSelection(new RecordSelectionInfo("wydz_pol", "id_adres", 2180, new Date(1000), "pierwsza",
				null, null, null), Arrays.asList(1L, 2L));
		service.addSelection(new RecordSelectionInfo("wydz_pol", "id_adres", 2180, new Date(2000), "druga",
				null, null, null), Collections.<Long>emptyList());
		RecordSelectionInfo stored = service.getSelection();
		assertEquals("druga", stored.description);
		// The stored selection is the later one, so its count is 0, not 2.
		assertEquals(Integer.valueOf(0), stored.itemsCount);
		AMLDatabase.getInstance().closeDb();
	}

	/** The extent in EPSG:4326, through SpatiaLite. */
	private static MapExtent transform(AMLDatabase db, MapExtent e) {
		// Builds the rectangle from four bound values in SRID 2180, transforms it to 4326 and
		// reads back its bounds.
		jsqlite.Stmt st = db.prepare("SELECT MbrMinX(g), MbrMinY(g), MbrMaxX(g), MbrMaxY(g) FROM (SELECT"
				+ " Transform(BuildMbr(?, ?, ?, ?, 2180), 4326) AS g)");
		try {
			st.bind(1, e.getMinX());
			st.bind(2, e.getMinY());
			st.bind(3, e.getMaxX());
			st.bind(4, e.getMaxY());
			// A single step reads the one row of the query.
			st.step();
			return new MapExtent(st.column_double(0), st.column_double(1), st.column_double(2), st.column_double(3));
		} finally {
			// Closing in finally releases the statement even when a bind or step throws.
			st.close();
		}
	}
}
