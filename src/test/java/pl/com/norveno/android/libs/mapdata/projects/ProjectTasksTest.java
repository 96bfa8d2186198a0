package pl.com.norveno.android.libs.mapdata.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumMap;

import pl.com.norveno.android.libs.properties.AppProperties;

/** A project zipped by ProjectZipTask and unpacked under another name by ProjectUnzipTask. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProjectTasksTest {

    /** The screen that runs the tasks receives their results. */
    public static class Host extends Activity implements ProjectTaskFeedback {
        final EnumMap<ProjectTaskTag, ProjectTaskResult> results = new EnumMap<ProjectTaskTag, ProjectTaskResult>(ProjectTaskTag.class);

        @Override
        public void updateProgress(String message) {
        }

        @Override
        public void taskFinished(ProjectTaskTag tag, ProjectTaskResult result) {
            results.put(tag, result);
        }
    }

    @Test
    public void projectIsZippedAndUnzipped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (AppProperties.getInstance() == null) {
            AppProperties.initInstance(app, "mLas-android");
        }
        AppProperties.getInstance().setExternalStoragePath(app.getFilesDir().getAbsolutePath());
        MapProjectManager.openProject("las", 2180, app, null);
        File project = new File(AppProperties.getInstance().getBaseFilePath());
        write(new File(project, "vectors.sqlite"), "wektory");
        write(new File(project, "meta_db.sqlite"), "meta");
        write(new File(project, "media/zdjecie.jpg"), "zdjęcie");

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ProjectZipTask zip = new ProjectZipTask(host);
        zip.execute(project);
        zip.get();
        shadowOf(Looper.getMainLooper()).idle();
        ProjectTaskResult zipped = host.results.get(ProjectTaskTag.ZIP_TASK);
        assertTrue(zipped.getMessage(), zipped.isSuccess());

        ProjectUnzipTask unzip = new ProjectUnzipTask(host, "kopia");
        unzip.execute(new File(zipped.getMessage()));
        unzip.get();
        shadowOf(Looper.getMainLooper()).idle();
        ProjectTaskResult unzipped = host.results.get(ProjectTaskTag.UNZIP_TASK);
        assertTrue(unzipped.getMessage(), unzipped.isSuccess());

        File copy = new File(AppProperties.getInstance().getProjectsPath(), "kopia");
        assertEquals("wektory", read(new File(copy, "vectors.sqlite")));
        assertEquals("meta", read(new File(copy, "meta_db.sqlite")));
        assertEquals("zdjęcie", read(new File(copy, "media/zdjecie.jpg")));
        assertTrue(new File(copy, "prj").isFile());
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
