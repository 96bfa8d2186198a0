package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The backup of an unfinished survey, cut short after a tag line (as by a crash), is still read
 * when the survey tool or the unfinished-survey dialog starts, without the value that was cut.
 */
public class SurveyToolFileBackupTest {

	@Test
	public void truncatedBackupIsRead() throws Exception {
		File file = File.createTempFile("backup", ".txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("[guid]\nabc\n[layer]\nuprawy\n[geometry]\n".getBytes("UTF-8"));
		}
		SurveyToolFileBackup.BackupFileContent content = new SurveyToolFileBackup().loadFromFile(file);
		assertTrue(content.isValid());
		assertEquals("uprawy", content.layer);
		assertNull(content.geometry);
		file.delete();
	}
}
