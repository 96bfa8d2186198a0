/*
 * Packs the current project's three databases, its "prj" file, the plain files of its media
 * directory and a freshly written timestamp file into a zip archive with the exported extension,
 * on a background AsyncTask. export starts the task, and doInBackground gathers paths through
 * getProjectFiles and adds the file from createTimestamp. It then streams each existing file into
 * the archive and deletes the timestamp once the archive is closed. onPostExecute then reports
 * back on the UI thread through OnMapProjectExportedHandler, with either the archive or an error
 * callback. Every location comes from AppProperties' base file path, and entries under it are
 * stored relative to it.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.com.norveno.android.libs.properties.AppProperties;

public class MapProjectExporter {
    private static final String TAG = MapProjectExporter.class.getSimpleName();

    /**
     * Extension of exported files
     */
    public static final String EXPORT_FILE_EXTENSTION = "tmap";
    
    /**
     * Subdirectory of the base file path whose direct plain files are exported; nested directories
     * are skipped.
     */
    private static final String MEDIA_DIR = "media";

    /**
     * Used both as the read chunk size and as the BufferedInputStream size, so each read copies at
     * most 1024 bytes into the zip.
     */
    private static final int BUFFER = 1024;

    /**
     * Wrapped in a new ArrayList because the list returned by Arrays.asList has a fixed size, and
     * export later appends the timestamp path to this list. Paths are not checked for existence
     * here; export skips missing ones.
     */
    private static List<String> getProjectFiles() {
        AppProperties properties = AppProperties.getInstance();
        ArrayList<String> paths = new ArrayList<String>(Arrays.asList(new String[] {
                properties.getMetaDbPath(), properties.getVectorDbPath(), properties.getRasterDbPath(),
                new File(properties.getBaseFilePath(), "prj").getAbsolutePath(),
        }));
        paths.addAll(getMultimediaFiles());
        return paths;
    }

    private static List<String> getMultimediaFiles() {
        File mediaDir = new File(AppProperties.getInstance().getBaseFilePath(), MEDIA_DIR);
        ArrayList<String> res = new ArrayList<String>();
        for (File f : mediaDir.listFiles()) {
            if (!f.isDirectory()) {
                res.add(f.getAbsolutePath());
            }
        }
        return res;
    }

    /**
     * Writes the current time in whole seconds (for example 12345678 ms becomes "12345") to
     * "timestamp" in the base file path. It returns null if either writing or closing fails, so
     * the export goes on without it.
     */
    protected static File createTimestamp() {
        File timestamp = new File(AppProperties.getInstance().getBaseFilePath(), "timestamp");
        FileWriter writer = null;
        try {
            writer = new FileWriter(timestamp);
            writer.write(String.valueOf(System.currentTimeMillis()/1000L));
        } catch (IOException e) {
            Log.w(TAG, "Cannot create timestamp file, ignoring");
            return null;
        } finally {
            try {
                if (writer != null) writer.close();
            } catch (IOException e) {
                Log.w(TAG, "Cannot create timestamp file, ignoring");
                return null;
            }
        }
        return timestamp;
    }

    /**
     * Accepts null so export can pass createTimestamp's result straight through.
     */
    protected static void clearTimestamp(File timestampFile) {
        if (timestampFile != null && timestampFile.exists()) {
            timestampFile.delete();
        }
    }

    /**
     * Returns at once. projectName is both the archive base name (params[0]) and the name handed
     * back to the handler, which is called on the UI thread.
     */
    public static void export(final String projectName, final OnMapProjectExportedHandler handler) {
        new AsyncTask<String, Void, File>() {
            @Override
            protected File doInBackground(String... params) {
                String zipBaseName = params[0];

                /* create a buffer for reading the files */
                byte[] data = new byte[BUFFER];
                // Kept to strip this prefix from entry names below.
                String basePath = AppProperties.getInstance().getBaseFilePath();

                try {
                    // The archive is written into the base file path itself, replacing any earlier
                    // file of the same name; it is not part of the collected list, so it never
                    // includes itself.
                    File exportedZip = new File(AppProperties.getInstance().getBaseFilePath(),
                            zipBaseName + "." + EXPORT_FILE_EXTENSTION);
                    FileOutputStream dest = new FileOutputStream(exportedZip);
                    ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(
                            dest));

                    List<String> projectFiles = getProjectFiles();
                    // Created after the list is built, so the timestamp is always the last entry
                    // when present.
                    File timestampFile = createTimestamp();
                    if (timestampFile != null) {
                        projectFiles.add(timestampFile.getAbsolutePath());
                    }
                    for (int i = 0; i < projectFiles.size(); i++) {
                        String file = projectFiles.get(i);
                        // Absent files, such as a database that was never created, are left out
                        // instead of failing the export.
                        if (!new File(file).exists())
                            continue;
                        Log.d(TAG, "Adding file: " + file);
                        FileInputStream fi = new FileInputStream(file);
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(fi,
                                BUFFER);
                        String relativeFilePath = file;
                        // The +1 drops the separator: with base "/a/b", "/a/b/media/x.jpg" becomes
                        // "media/x.jpg". Paths outside the base stay absolute.
                        if (file.startsWith(basePath)) relativeFilePath = file.substring(basePath
                                .length() + 1);
                        ZipEntry entry = new ZipEntry(relativeFilePath);
                        zipOutputStream.putNextEntry(entry);
                        int count;
                        while ((count = bufferedInputStream.read(data, 0, BUFFER)) != -1) {
                            zipOutputStream.write(data, 0, count);
                        }
                        bufferedInputStream.close();
                    }

                    // Closing writes the zip's central directory; the archive is only complete
                    // after this, and only then is the timestamp file removed so it exists solely
                    // inside the archive.
                    zipOutputStream.close();
                    clearTimestamp(timestampFile);
                    return exportedZip;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error while exporting project " + zipBaseName + ": "
                            + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File result) {
                if (result != null) {
                    handler.onMapProjectExported(projectName, result);
                } else {
                    handler.onExportError();
                }
            }

        }.execute(projectName);
    }

    /**
     * Both callbacks run on the UI thread from onPostExecute, exactly one per export call.
     */
    public interface OnMapProjectExportedHandler {
        void onMapProjectExported(String projectName, File zipArchive);
        void onExportError();
    }
}
