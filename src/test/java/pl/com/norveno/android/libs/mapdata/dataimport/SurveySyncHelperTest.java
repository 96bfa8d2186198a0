/*
 * A plain JUnit test with no Android runner. It builds a media folder holding one readable file
 * and one dangling symbolic link, and a database row that references both. It then runs
 * validateMultimedia with a photo attribute for that column. The reference string must come
 * through unchanged when a copy fails.
 */
package pl.com.norveno.android.libs.mapdata.dataimport;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import jsqlite.Stmt;
import jsqlite.VectorDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;

/**
 * The media of a survey package are copied into the project before references to missing files are pruned.
 */
public class SurveySyncHelperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void referencesStayWhenMediaCopyFails() throws Exception {
		File source = tmp.newFolder("multimedia");
		File target = tmp.newFolder("project-multimedia");
		Files.write(new File(source, "a.jpg").toPath(), new byte[] { 1 });
		// A file of the package that cannot be read.
		Files.createSymbolicLink(new File(source, "b.jpg").toPath(), new File(source, "gone.jpg").toPath());
		VectorDatabase db = new VectorDatabase();
		db.open(new File(tmp.getRoot(), "data.sqlite").getPath(), 6);
		db.exec("CREATE TABLE slupki (guid TEXT, zdjecie TEXT)", null);
		db.exec("INSERT INTO slupki VALUES ('g1', 'a.jpg;b.jpg')", null);
		// The attribute type photo marks the zdjecie column as one that holds media file names.
		LayerVectorAttribute photo = new LayerVectorAttribute();
		photo.setColumnName("zdjecie");
		photo.setType("photo");

		// Maps the layer table to its media attributes and copies from the package folder into the
		// project folder.
		new SurveySyncHelper(Collections.singletonList("slupki")).validateMultimedia(db,
				Collections.singletonMap("slupki", Collections.singletonList(photo)), source, target);
		Stmt st = db.prepare("SELECT zdjecie FROM slupki");
		st.step();
		// Both names stay, including b.jpg, whose copy failed.
		assertEquals("a.jpg;b.jpg", st.column_string(0));
		st.close();
		db.close();
	}
}
