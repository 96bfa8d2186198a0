/*
 * Extracts a zip archive on a background thread into a folder named after the project under the
 * configured projects path. It reports overall percentage progress to the hosting activity and
 * hands it a ProjectTaskResult at the end. The activity is also the ProjectTaskFeedback receiver,
 * and updateContext swaps both references together so a new activity instance can take over a
 * running task. Progress is bytes written divided by the total uncompressed size that contentSize
 * reads before extraction starts, and each entry must resolve inside the project folder before it
 * is written.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ProjectUnzipTask extends AsyncTask<File, Integer, ProjectTaskResult> implements ProjectCommonTask {

    private static final int BUFFER_SIZE = 1024;
    private static final ProjectTaskTag TAG = ProjectTaskTag.UNZIP_TASK;
    private Activity activity;
    private ProjectTaskFeedback feedback;
    private final String projectName;

    /**
     * Last percentage forwarded to the feedback, so repeated values are dropped; it starts at 0 to
     * match the 0% message sent in onPreExecute.
     */
    private int lastPercent = 0;

    public ProjectUnzipTask(Activity activity, String projectName) {
        updateContext(activity);
        this.projectName = projectName;
    }

    @Override
    public void updateContext(Activity activity) {
        this.activity = activity;
        // The cast throws ClassCastException unless the activity implements ProjectTaskFeedback; a
        // null activity leaves feedback null, which the UI callbacks check before use.
        this.feedback = (ProjectTaskFeedback) activity;
    }

    @Override
    protected void onPreExecute() {
        if (feedback != null) {
            feedback.updateProgress(String.format(Locale.ENGLISH, activity.getString(R.string.project_unzip_in_progress), 0));
        }
        super.onPreExecute();
    }

    @Override
    protected ProjectTaskResult doInBackground(File... params) {


        // Only the first argument is used; calling execute with no files throws
        // ArrayIndexOutOfBoundsException here.
        File zipFile = params[0];


        File projectDir = new File(AppProperties.getInstance().getProjectsPath(), projectName);

        try {
            InputStream is = new FileInputStream(zipFile);
            BufferedInputStream bis = new BufferedInputStream(is);
            ZipInputStream zis = new ZipInputStream(bis);
            try {
                ZipEntry ze;
                long size = contentSize(zipFile);
                long readedFileSize = 0;
                int readed = 0;
                byte[] buffer = new byte[BUFFER_SIZE];
                String projectRoot = projectDir.getCanonicalPath();


                while ((ze = zis.getNextEntry()) != null) {

                    File returnPath = new File(projectDir, ze.getName());
                    // reject entries that would be extracted outside of the project directory
                    String targetPath = returnPath.getCanonicalPath();
                    // Appending the separator stops a sibling folder with a longer name from
                    // passing the prefix test: with root /p/demo, an entry ../demo2/a resolves to
                    // /p/demo2/a, which starts with /p/demo but not /p/demo/, so it is rejected
                    // and the task ends with the failure result.
                    if (!targetPath.equals(projectRoot) && !targetPath.startsWith(projectRoot + File.separator)) {
                        throw new ZipException("Entry outside of the project directory: " + ze.getName());
                    }
                    if (ze.isDirectory()) {
                        returnPath.mkdirs();
                    } else {
                        // Parent folders are created here too, since an archive need not list a
                        // directory entry before the files inside it.
                        File parentDir = returnPath.getParentFile();
                        if (!parentDir.exists()) {
                            parentDir.mkdirs();
                        }
                        FileOutputStream fout = new FileOutputStream(returnPath);

                        try {
                            while ((readed = zis.read(buffer)) != -1) {
                                fout.write(buffer, 0, readed);
                                // The counter spans all entries, so the percentage is for the
                                // whole archive: with a total of 4096 bytes, 1024 bytes written so
                                // far publishes 25.
                                readedFileSize += readed;
                                publishProgress((int) (readedFileSize * 100 / size));
                            }
                        } finally {
                            fout.close();
                        }
                        zis.closeEntry();
                    }
                }
            } finally {
                zis.close();
            }


        } catch (FileNotFoundException e) {
            // FileNotFoundException and ZipException are subclasses of IOException, so all three
            // handlers end with the same failure message.
            e.printStackTrace();
            return new ProjectTaskResult(false, activity.getString(R.string.project_unzip_failed));
        } catch (ZipException e) {
            e.printStackTrace();
            return new ProjectTaskResult(false, activity.getString(R.string.project_unzip_failed));
        } catch (IOException e) {
            e.printStackTrace();
            return new ProjectTaskResult(false, activity.getString(R.string.project_unzip_failed));
        }

        // On success the result carries the project name instead of a message.
        return new ProjectTaskResult(true, projectName);
    }

    /**
     * Sums the uncompressed sizes declared in the archive through a separate ZipFile, so the
     * archive is opened once here and again by the extraction stream.
     */
    private long contentSize(File inputFile) throws IOException {
        long content = 0;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(inputFile);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry next = entries.nextElement();
                content += next.getSize();
            }
        } finally {
            if (zipFile != null) {
                zipFile.close();
            }
        }

        return content;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        if (feedback != null) {
            // Values above 100, which occur when more bytes are extracted than the declared total,
            // are ignored along with repeats.
            if (values[0] != lastPercent && values[0] <= 100) {
                lastPercent = values[0];
                feedback.updateProgress(String.format(activity.getString(R.string.project_unzip_in_progress), values[0]));
            }
        }

    }

    @Override
    protected void onPostExecute(ProjectTaskResult result) {
        if (feedback != null) {
            feedback.taskFinished(TAG, result);
        }
    }

}
