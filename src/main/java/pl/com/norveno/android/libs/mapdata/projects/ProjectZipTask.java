/*
 * Packs a project's files into <projectName>.zip in the app's external cache folder on a
 * background thread, reporting percentage progress to the hosting activity and delivering a
 * ProjectTaskResult. ProjectHelper.prepareListOfProjectFilesToZip supplies a map from source file
 * to entry name, and the LinkedHashMap iteration order fixes the order of entries in the archive.
 * Progress is bytes read divided by the combined length of all source files, summed before writing
 * starts. On success the result carries the zip's absolute path, and a missing source file gets
 * its own failure message.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.com.norveno.android.libs.R;

public class ProjectZipTask extends AsyncTask<File, Integer, ProjectTaskResult> implements ProjectCommonTask {

    private static final int BUFFER = 2048;
    private static final ProjectTaskTag TAG = ProjectTaskTag.ZIP_TASK;
    private Activity activity;
    private ProjectTaskFeedback feedback;

    private int lastPercent = 0;

    public ProjectZipTask(Activity activity) {
        updateContext(activity);
    }

    @Override
    public void updateContext(Activity activity) {
        this.activity = activity;
        this.feedback = (ProjectTaskFeedback) activity;
    }

    @Override
    protected void onPreExecute() {
        if (feedback != null) {
            feedback.updateProgress(String.format(Locale.ENGLISH, activity.getString(R.string.project_zip_in_progress), 0));
        }
        super.onPreExecute();
    }

    @Override
    protected ProjectTaskResult doInBackground(File... params) {
        File zipFileSrc = params[0];
        // The project name is the last segment of the given folder, so a folder /x/projects/demo
        // produces demo.zip.
        String projectName = zipFileSrc.getName();
        LinkedHashMap<File, String> fileList = ProjectHelper.prepareListOfProjectFilesToZip(activity.getResources(),
                zipFileSrc);
        return zipFiles(projectName, fileList);
    }

    private ProjectTaskResult zipFiles(String projectName, LinkedHashMap<File, String> fileList) {


        String zipFileName = projectName + ".zip";

        File zipFile = new File(activity.getExternalCacheDir(), zipFileName);

        BufferedInputStream origin = null;
        FileOutputStream dest = null;
        ZipOutputStream out = null;
        File zip = null;
        try {
            // remove if zip already exists
            if (zipFile.exists()) {
                // An old archive is removed first; otherwise the cache folder is created, because
                // FileOutputStream does not create parent folders.
                zipFile.delete();
            } else {

                zipFile.getParentFile().mkdirs();
            }

            zip = new File(zipFile.getPath());
            dest = new FileOutputStream(zip);
            out = new ZipOutputStream(new BufferedOutputStream(dest));

            byte data[] = new byte[BUFFER];

            // Totals are summed before writing so the percentage covers all files: with sources of
            // 1000 and 3000 bytes, finishing the first file publishes 25.
            long filesSize = 0;
            long currentProgress = 0;
            for (File f : fileList.keySet()) {
                filesSize += f.length();
            }

            for (File f : fileList.keySet()) {
                FileInputStream fi = new FileInputStream(f);
                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(fileList.get(f));
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                    currentProgress += count;
                    publishProgress((int) (currentProgress * 100 / filesSize));
                }
                out.closeEntry();
                origin.close();
            }

        } catch (FileNotFoundException e) {
            // A source listed by the helper but absent on disk lands here and is reported as
            // missing required files.
            e.printStackTrace();
            return new ProjectTaskResult(false, activity.getString(R.string.project_zip_failed_no_req_files));
        } catch (IOException e) {
            e.printStackTrace();
            return new ProjectTaskResult(false, activity.getString(R.string.project_zip_failed));
        } finally {
            // Closing the zip stream writes its central directory, so it must happen before the
            // result is used; a return from these handlers replaces whatever the try or catch
            // blocks returned.
            try {
                if (out != null) out.close();
                if (dest != null) dest.close();
                if (origin != null) origin.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return new ProjectTaskResult(false, activity.getString(R.string.project_zip_failed_no_req_files));
            } catch (IOException e) {
                e.printStackTrace();
                return new ProjectTaskResult(false, activity.getString(R.string.project_zip_failed));
            }
        }

        return new ProjectTaskResult(true, zipFile.getAbsolutePath());
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        if (feedback != null) {
            // Only changed values up to 100 percent are forwarded.
            if (values[0] != lastPercent && values[0] <= 100) {
                lastPercent = values[0];
                feedback.updateProgress(String.format(activity.getString(R.string.project_zip_in_progress), values[0]));
            }
        }

    }

    @Override
    protected void onPostExecute(ProjectTaskResult result) {
        if (feedback != null) {
            // The tag lets one feedback receiver tell this task's result apart from the unzip
            // task's.
            feedback.taskFinished(TAG, result);
        }
    }

}
