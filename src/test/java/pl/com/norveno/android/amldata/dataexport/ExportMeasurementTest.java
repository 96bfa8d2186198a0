/*
 * Builds a measurement project with one point layer, stores a surveyed point whose photo attribute
 * names a file in the project's media directory, and checks that ExportMeasurement packs the
 * layer's shapefiles and that photo into a zip. The data table and the layer's attribute metadata
 * are both made from the same two parallel arrays. The export finishes on its own schedule, so the
 * test polls the shapes folder while idling the main looper. Only then does it read the zip's
 * entry names.
 */
package pl.com.norveno.android.amldata.dataexport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.AttributeData;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.LayerVectorAttributeTypeData;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * A measurement layer with a surveyed point and its photo is exported by ExportMeasurement: the shapefiles of the
 * layer and the photo end up in a zip (ZipPackerTask).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExportMeasurementTest {

	@Test
	public void measurementLayerIsExportedToZipWithMedia() throws Exception {
		// The set-up activity is the Context for the properties, both databases and the string
		// resources used below.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// AppProperties is a process-wide singleton that an earlier test in the same JVM may
		// already have made, so it is created only when missing.
		if (AppProperties.getInstance() == null) {
			AppProperties.initInstance(activity, "export-test");
		}
		AppProperties.getInstance().setExternalStoragePath(activity.getFilesDir().getAbsolutePath());
		// The storage path is set before changeProject, so the project named here with EPSG 2180
		// is opened under the activity's files directory; the meta database and AMLDatabase are
		// made after it, for that project.
		AppProperties.getInstance().changeProject(activity, "pomiary", 2180);
		MetaDatabaseHelper.createFromAssets(activity);
		AMLDatabase.initInstance(activity);
		AMLDatabase db = AMLDatabase.getInstance();

		List<AttributeData> attributes = new ArrayList<AttributeData>();
		// types and names are parallel arrays; index i pairs them for both the data table columns
		// and the layer attributes, so they must keep the same length and order.
		LayerVectorAttributeType[] types = { LayerVectorAttributeType.UUID, LayerVectorAttributeType.STRING,
				LayerVectorAttributeType.PHOTO, LayerVectorAttributeType.POINT };
		String[] names = { "guid", "nazwa", "photo", "Geometry" };
		for (int i = 0; i < types.length; i++) {
			attributes.add(new AttributeData(names[i], new LayerVectorAttributeTypeData(types[i], names[i]), 20, null, false));
		}
		// Creates the data table in CRS 2180 with the four columns, each of length 20.
		db.createGeometryTable("pomiar", 2180, attributes);
		// The helper from OpenHelperManager must be released; the finally block releases it even
		// when a create throws.
		MetaDatabaseHelper helper = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
		try {
			LayerVector layer = new LayerVector();
			layer.setCrs(2180);
			layer.setDataTableName("pomiar");
			layer.setType("POINT");
			layer.setEditable(true);
			// The layer row is created before its attributes, which point back to it through
			// setLayerVector.
			helper.getDaoFor(LayerVector.class).create(layer);
			for (int i = 0; i < types.length; i++) {
				LayerVectorAttribute a = new LayerVectorAttribute();
				a.setLayerVector(layer);
				a.setName(names[i]);
				a.setColumnName(names[i]);
				a.setType(types[i].toString());
				a.setLength(20);
				// The order key is the array index, so the attributes keep the order of the
				// arrays.
				a.setOrderKey(i);
				a.setVisible(true);
				helper.getDaoFor(LayerVectorAttribute.class).create(a);
			}
		} finally {
			OpenHelperManager.releaseHelper();
		}

		// The media directory is under the project's base path and named by the multimedia_dir
		// resource; the exporter gets this same directory, and its name is the folder expected
		// inside the zip.
		File mediaDir = new File(AppProperties.getInstance().getBaseFilePath(), activity.getString(R.string.multimedia_dir));
		mediaDir.mkdirs();
		// The file's bytes do not matter; the test only checks that a file of this name is packed.
		Files.write(new File(mediaDir, "ambona.jpg").toPath(), new byte[] { 1, 2, 3 });
		Point point = new GeometryFactory(new PrecisionModel(), 2180).createPoint(new Coordinate(500000, 400000));
		// The photo value is just the file name "ambona.jpg", which ties the record to the file in
		// mediaDir; the point's SRID 2180 matches the table's CRS.
		assertTrue(db.saveMeasuredGeometry("pomiar", "0c1f-ambona", Arrays.asList(
				new LayerAttributeValue("nazwa", "nazwa", "ambona", 20, LayerVectorAttributeType.STRING, false, true, null),
				new LayerAttributeValue("zdjęcie", "photo", "ambona.jpg", 254, LayerVectorAttributeType.PHOTO, false, true, null)),
				point, true));

		// The zip is not waited for here; the loop below polls for it.
		new ExportMeasurement(activity, mediaDir).export(Arrays.asList("pomiar"), true);
		File shapes = new File(new File(Environment.getExternalStorageDirectory(), "temp"), "shapes");
		File zip = null;
		// Up to 400 rounds of 25 ms, about 10 s, each idling the main looper so posted work can
		// run; only a zip whose name starts with the project name "pomiary-" is taken.
		for (int i = 0; i < 400 && zip == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
			File[] zips = shapes.listFiles((d, n) -> n.startsWith("pomiary-") && n.endsWith(".zip"));
			// A file of length zero is skipped, so a zip that has been created but not yet written
			// is not taken.
			zip = zips != null && zips.length > 0 && zips[0].length() > 0 ? zips[0] : null;
		}
		assertTrue("zip written", zip != null);
		// The pause lets the writer finish after the file first became non-empty; a partly written
		// zip could lack entries.
		Thread.sleep(200);
		Set<String> entries = new HashSet<String>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				// Backslashes are turned into slashes, so a media entry written with either
				// separator matches "dir/ambona.jpg".
				entries.add(e.getName().replace('\\', '/'));
			}
		}
		// containsAll allows extra entries; on failure the message lists the entries found.
		assertTrue(entries.toString(), entries.containsAll(Arrays.asList("pomiar.shp", "pomiar.shx", "pomiar.dbf",
				mediaDir.getName() + "/ambona.jpg")));
		db.closeDb();
	}
}
