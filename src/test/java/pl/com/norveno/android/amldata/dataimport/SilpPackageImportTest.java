/*
 * Tests AMLDatabaseImportTask on packages downloaded from SilpServerStandIn and unpacked into a
 * folder under the app's files. The first test checks a good import (geometry count, CRS, extent,
 * the join between polygons and the SILP tables, and distinct forest ranges). It then imports
 * again while a JDBC reader holds the data open and expects the project-update stage to fail with
 * the earlier data kept. The second test empties f_arodes in the package's SILP.db and expects the
 * SILP stage to fail and no geometry to remain. Both go through importPackage, which resets the
 * project and database singletons for each call and reads the result right after startImport
 * returns.
 */
package pl.com.norveno.android.amldata.dataimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jsqlite.Stmt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.silp.MLasForestryService;
import pl.com.norveno.android.amldata.silp.SilpForestryItem;
import pl.com.norveno.android.libs.properties.AppProperties;
import standin.SilpServerStandIn;

/**
 * A forest data package is asked of the SILP stand-in server through MLasForestryService, downloaded, unpacked
 * and imported by AMLDatabaseImportTask into the project's data database: geometry from the shapefiles, the SILP
 * description tables from SILP.db, joined by the forest object numbers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SilpPackageImportTest {

	@Test
	public void packageFromSilpServerIsImported() throws Exception {
		// The application context is enough here; no screen is involved.
		Context ctx = RuntimeEnvironment.getApplication();
		SilpServerStandIn server = new SilpServerStandIn(0, "silp", "silp",
				new File("src/main/assets/sql/forest_num_schema.sql"));
		// The package is unpacked flat into this folder, which is then the import source.
		File dir = new File(ctx.getFilesDir(), "silp-package");
		try {
			MLasForestryService service = new MLasForestryService();
			SilpForestryItem[] forestries = service.getForestryArray("127.0.0.1", server.getPort(), "silp", "silp",
					SilpServerStandIn.DB_NAME);
			// The server offers exactly two forestries; the first one is downloaded.
			assertEquals(2, forestries.length);
			String link = service.getProjectLink("127.0.0.1", server.getPort(), "silp", "silp",
					SilpServerStandIn.DB_NAME, "2020", "2024", new String[] { "nadl_pol", "les_pol", "oddz_pol", "wydz_pol" },
					new String[] { "ewidencja" }, new String[] { forestries[0].forestryAddress });
			assertNotNull(link);
			dir.mkdirs();
			try (ZipInputStream zip = new ZipInputStream(new URL(link).openStream())) {
				for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
					// ZipInputStream ends each read at the end of the current entry, so one copy
					// writes one file; Files.copy without options throws if a file of that name
					// already exists.
					Files.copy(zip, new File(dir, e.getName()).toPath());
				}
			}
		} finally {
			// The server is stopped once the package is on disk, before the import, which reads
			// only the local files.
			server.stop();
		}

		assertEquals(AMLDatabaseImportResult.SUCCESS, importPackage(ctx, "silp", dir));
		AMLDatabase db = AMLDatabase.getInstance();
		// Four polygons in wydz_pol, stored in CRS 2180, with an extent known for that CRS.
		assertEquals(4, db.getNumberOfGeometries("wydz_pol"));
		assertEquals(2180, db.getLayerCrs("wydz_pol"));
		assertNotNull(db.getForestDataExtent(2180));
		// The join of each polygon through id_adres to f_subarea and through adr_les to f_arodes
		// must give 4 rows, as many as there are polygons.
		Stmt st = db.prepare("SELECT count(*) FROM wydz_pol w JOIN f_subarea s ON s.arodes_int_num = w.id_adres"
				+ " JOIN f_arodes a ON a.arodes_int_num = s.arodes_int_num AND a.adress_forest = w.adr_les");
		try {
			// count(*) yields one row; the statement is closed in finally even if the assertion
			// fails.
			st.step();
			assertEquals(4, st.column_int(0));
		} finally {
			st.close();
		}
		// The forest ranges table holds a single distinct range address.
		assertEquals(1, db.getAttributeTableUniqueItemsCountForColumn("f_forest_range", "f_range_adress"));

		// Imported again while another connection reads the data: the final commit fails, and so does the import.
		try (Connection reader = DriverManager.getConnection("jdbc:sqlite:" + AppProperties.getInstance().getVectorDbPath());
				ResultSet rows = reader.createStatement().executeQuery("SELECT * FROM wydz_pol")) {
			// next() starts reading, so the reader's query is still active while the second import
			// runs.
			rows.next();
			assertEquals(AMLDatabaseImportResult.FAILED_ON_UPDATING_PROJECT, importPackage(ctx, "silp", dir));
		}
		// The failed import leaves the first import's four polygons in place.
		assertEquals(4, AMLDatabase.getInstance().getNumberOfGeometries("wydz_pol"));
		AMLDatabase.getInstance().closeDb();
	}

	@Test
	public void packageWithoutSubareasFailsAndKeepsNothing() throws Exception {
		// A package of a forestry whose SILP.db lists no subareas: the SILP stage fails after the geometry.
		Context ctx = RuntimeEnvironment.getApplication();
		SilpServerStandIn server = new SilpServerStandIn(0, "silp", "silp",
				new File("src/main/assets/sql/forest_num_schema.sql"));
		// A separate folder and, below, a separate project "silp-empty", so nothing from the first
		// test is reused.
		File dir = new File(ctx.getFilesDir(), "silp-empty");
		dir.mkdirs();
		try {
			MLasForestryService service = new MLasForestryService();
			SilpForestryItem[] forestries = service.getForestryArray("127.0.0.1", server.getPort(), "silp", "silp",
					SilpServerStandIn.DB_NAME);
			// Only the wydz_pol layer is asked for this time.
			String link = service.getProjectLink("127.0.0.1", server.getPort(), "silp", "silp",
					SilpServerStandIn.DB_NAME, "2020", "2024", new String[] { "wydz_pol" },
					new String[] { "ewidencja" }, new String[] { forestries[0].forestryAddress });
			try (ZipInputStream zip = new ZipInputStream(new URL(link).openStream())) {
				for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
					Files.copy(zip, new File(dir, e.getName()).toPath());
				}
			}
		} finally {
			server.stop();
		}
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "SILP.db"))) {
			// SILP.db is changed in place through JDBC before the import; the connection is closed
			// before the import opens the file.
			c.createStatement().execute("DELETE FROM f_arodes");
		}

		assertEquals(AMLDatabaseImportResult.FAILED_ON_SILP_DATA, importPackage(ctx, "silp-empty", dir));
		// No polygon remains although the geometry stage ran before the SILP stage failed.
		assertEquals(0, AMLDatabase.getInstance().getNumberOfGeometries("wydz_pol"));
		AMLDatabase.getInstance().closeDb();
	}

	/** Imports the unpacked package in dir into the given project, as the import screen does, and gives the result. */
	private static AMLDatabaseImportResult importPackage(Context ctx, String project, File dir) {
		// Made only when missing, because AppProperties is shared by the whole JVM.
		if (AppProperties.getInstance() == null) {
			AppProperties.initInstance(ctx, "silp-test");
		}
		AppProperties.getInstance().setExternalStoragePath(ctx.getFilesDir().getAbsolutePath());
		// Switching the project here sets the paths that AMLDatabase.initInstance then opens; the
		// first test calls this twice for the same project.
		AppProperties.getInstance().changeProject(ctx, project, 2180);
		AMLDatabase.initInstance(ctx);
		ShpFileImportTaskFactory.registerInstance(ShpFileImportTask.DEFAULT_FACTORY);
		// A one-element array lets the anonymous feedback store the result in a local that must be
		// effectively final.
		final AMLDatabaseImportResult[] result = new AMLDatabaseImportResult[1];
		new AMLDatabaseImportTask(ctx, new AMLDatabaseImportFeedback() {
			@Override
			public void onImportProgress(String info) {
			}

			@Override
			public void onImportFinish(AMLDatabaseImportResult r) {
				result[0] = r;
			}
		}, AMLDatabaseImportMode.EMPTY_MODE, null, null).startImport(dir.getAbsolutePath());
		// The result is read as soon as startImport returns, so it is null unless onImportFinish
		// was already called by then.
		return result[0];
	}
}
