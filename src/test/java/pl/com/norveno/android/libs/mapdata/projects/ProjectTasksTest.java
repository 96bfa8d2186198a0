/*
 * Checks that a project can be zipped and then unpacked under a new name with its files intact,
 * and that copying a project onto a name already in use fails and leaves the existing folder as it
 * was. Each test opens the project "las" in the app's files directory and writes a few files into
 * it. It then runs a task with a Host activity as its feedback target, waits for the background
 * work and idles the main looper before reading the result Host recorded under the task's tag.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/**
 * A project zipped by ProjectZipTask and unpacked under another name by ProjectUnzipTask; a copy by
 * ProjectCopyTask under a name already taken.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProjectTasksTest {

    /** The screen that runs the tasks receives their results. */
    public static class Host extends Activity implements ProjectTaskFeedback {
        /**
         * Holds the last result for each task tag; a tag never reported stays absent, so get
         * returns null for it.
         */
        final EnumMap<ProjectTaskTag, ProjectTaskResult> results = new EnumMap<ProjectTaskTag, ProjectTaskResult>(ProjectTaskTag.class);

        @Override
        public void updateProgress(String message) {
        }

        @Override
        public void taskFinished(ProjectTaskTag tag, ProjectTaskResult result) {
            // A later result with the same tag replaces the earlier one.
            results.put(tag, result);
        }
    }

    /** Opens the project "las" in the app's storage, as the project screen does, and gives its folder. */
    private static File openProject() {
        Application app = RuntimeEnvironment.getApplication();
        // AppProperties is a singleton: it is created only when missing, and later calls reuse it.
        if (AppProperties.getInstance() == null) {
            AppProperties.initInstance(app, "mLas-android");
        }
        // Points storage at the sandboxed files directory, so every project path below resolves
        // inside it.
        AppProperties.getInstance().setExternalStoragePath(app.getFilesDir().getAbsolutePath());
        MapProjectManager.openProject("las", 2180, app, null);
        // The opened project's folder, into which the tests write their files.
        return new File(AppProperties.getInstance().getBaseFilePath());
    }

    @Test
    public void projectIsZippedAndUnzipped() throws Exception {
        File project = openProject();
        write(new File(project, "vectors.sqlite"), "wektory");
        write(new File(project, "meta_db.sqlite"), "meta");
        write(new File(project, "media/zdjecie.jpg"), "zdjęcie");

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ProjectZipTask zip = new ProjectZipTask(host);
        zip.execute(project);
        // Waits for the background work to finish before the main looper is drained.
        zip.get();
        // Runs callbacks posted to the main thread, so the result reaches taskFinished before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        ProjectTaskResult zipped = host.results.get(ProjectTaskTag.ZIP_TASK);
        assertTrue(zipped.getMessage(), zipped.isSuccess());

        ProjectUnzipTask unzip = new ProjectUnzipTask(host, "kopia");
        // On success the zip result's message is taken as the archive's path and passed to the
        // unzip task.
        unzip.execute(new File(zipped.getMessage()));
        unzip.get();
        shadowOf(Looper.getMainLooper()).idle();
        ProjectTaskResult unzipped = host.results.get(ProjectTaskTag.UNZIP_TASK);
        assertTrue(unzipped.getMessage(), unzipped.isSuccess());

        File copy = new File(AppProperties.getInstance().getProjectsPath(), "kopia");
        assertEquals("wektory", read(new File(copy, "vectors.sqlite")));
        assertEquals("meta", read(new File(copy, "meta_db.sqlite")));
        assertEquals("zdjęcie", read(new File(copy, "media/zdjecie.jpg")));
        // The test never writes "prj" itself, yet the unpacked copy must contain it.
        assertTrue(new File(copy, "prj").isFile());
    }

    @Test
    public void copyUnderTakenNameFailsWithoutOverwriting() throws Exception {
        File project = openProject();
        write(new File(project, "vectors.sqlite"), "wektory");
        File taken = new File(AppProperties.getInstance().getProjectsPath(), "zajety");
        // Gives the name "zajety" a folder with its own content, so the copy's target is already
        // taken.
        write(new File(taken, "vectors.sqlite"), "inne");

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ProjectCopyTask copy = new ProjectCopyTask(host, "zajety");
        copy.execute(project);
        copy.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(host.results.get(ProjectTaskTag.COPY_TASK).isSuccess());
        // The taken folder still holds its own text, so the failed copy wrote nothing there.
        assertEquals("inne", read(new File(taken, "vectors.sqlite")));
    }

    private static void write(File file, String text) throws Exception {
        // Creates missing parent folders, such as "media", before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        // Decodes as UTF-8 to match write, so the Polish text compares equal.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
