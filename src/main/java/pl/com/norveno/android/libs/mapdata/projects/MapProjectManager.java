/*
 * Static bookkeeping for map projects. One SharedPreferences file holds the last opened project
 * name, and a second holds a needs-sync flag per project name. Marker files record whether a
 * project is shared or a synced copy, each holding a stored URL fragment, and a static field keeps
 * the in-memory current project name. openProject ties these together: it switches AppProperties
 * to the project, persists it as the last project, sets the static name and then notifies the
 * listener. Per-project lookups resolve the project directory as a child of AppProperties'
 * projects path and use AppProperties' current project name.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.properties.AppProperties;

public class MapProjectManager {

    private static final String TAG = MapProjectManager.class.getSimpleName();

    /**
     * PKG_NAME names the preferences file for the last project; SYNC_PKG_NAME names the one
     * holding sync flags keyed directly by project name.
     */
    private static final String PKG_NAME = "pl.com.norveno.android.tmap",
            SYNC_PKG_NAME = "pl.com.norveno.android.tmap.sync";

    public static final String PACKAGE_MIME_TYPE = "application/zip";

    private static final String LAST_PROJECT_KEY = "lastProject";

    /**
     * Null until setLastProject has stored a value.
     */
    public static String getLastProject(Context ctx) {
        return ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE).getString(
                LAST_PROJECT_KEY, null);
    }

    /**
     * Callback invoked after a project has been opened.
     */
    public static interface OnMapProjectOpenListener {
        public void onProjectOpened(String newProjectName);
    }

    /**
     * commit writes synchronously; each project has its own boolean key, so flags of different
     * projects never interfere.
     */
    public static void setProjectNeedsSync(Context ctx, String projectName) {
        SharedPreferences prefs = ctx.getSharedPreferences(SYNC_PKG_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(projectName, true).commit();
    }

    /**
     * Stores false instead of removing the key, which projectNeedsSync reads the same as an absent
     * key.
     */
    public static void setProjectSynced(Context ctx, String projectName) {
        SharedPreferences prefs = ctx.getSharedPreferences(SYNC_PKG_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(projectName, false).commit();
    }

    /**
     * Projects never flagged report false.
     */
    public static boolean projectNeedsSync(Context ctx, String projectName) {
        SharedPreferences prefs = ctx.getSharedPreferences(SYNC_PKG_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(projectName, false);
    }

    public static void setLastProject(Context ctx, String projectName) {
        SharedPreferences prefs = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(LAST_PROJECT_KEY, projectName).commit();
    }

    /**
     * True for any file or directory with this name under the projects path.
     */
    public static boolean projectExists(String projectName) {
        File f = new File(AppProperties.getInstance().getProjectsPath(), projectName);
        return f.exists();
    }
    
    /**
     * No-op listener used by the two-argument openProject so the listener is never null there.
     */
    public static final OnMapProjectOpenListener NO_LISTENER = new OnMapProjectOpenListener() {        
        @Override
        public void onProjectOpened(String newProjectName) {
        }
    };

    /**
     * Change project and notify the listener, if one is provided, via
     * {@link OnMapProjectOpenListener#onProjectOpened(String)}.
     */
    public static void openProject(String projectName, int projectEpsg, Context appContext, OnMapProjectOpenListener listener) {
        // Order matters: AppProperties is switched first, so code run by the listener at the end
        // already sees the new project.
        AppProperties.getInstance().changeProject(appContext, projectName, projectEpsg);
        MapProjectManager.setLastProject(appContext, projectName);
        // Only held in memory, so unlike the last project it is lost when the process ends.
        setCurrentProject(projectName);
        if (listener != null) {
            listener.onProjectOpened(projectName);
        }
    }
    
    public static void openProject(String projectName, Context appContext, OnMapProjectOpenListener listener) {
        // Passes -1 as the EPSG value to the full overload.
        openProject(projectName, -1, appContext, listener);
    }

    public static void openProject(String projectName, Context appContext) {
        openProject(projectName, appContext, NO_LISTENER);
    }
    
    /**
     * Separate from AppProperties' current project name, which the shared and sync-copy queries
     * below use instead.
     */
    private static String currentProject = null;
    
    public static String getCurrentProject() {
        return currentProject;
    }
    
    public static void setCurrentProject(String currentProjectName) {
        currentProject = currentProjectName;
    }
    
    private static final String SHARED_PROJECT_INDICATOR_FILE = ".shared";
    
    /**
     * Writes ".shared" into the base file path only when absent, so an existing URL fragment is
     * never replaced; I/O errors are logged, not thrown.
     */
    public static void setCurrentProjectShared(String urlPartial) {
        File f = new File(AppProperties.getInstance().getBaseFilePath(), SHARED_PROJECT_INDICATOR_FILE); 
        if (!f.exists()) {
            FileWriter fw = null;
            try {
                fw = new FileWriter(f);
                fw.write(urlPartial);
            } catch (IOException e) {
                Log.e(TAG, "Exception while creating shared file indicator: " + e.getMessage());
            } finally {
                try {
                    if (fw != null) fw.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception while creating shared file indicator: " + e.getMessage());
                }
            }
        }
    }
    
    private static final String SYNC_COPY_PROJECT_INDICATOR_FILE = ".sync";

    /**
     * Unlike the shared marker, ".sync" is overwritten on every call; if the project directory is
     * missing, FileWriter fails and the error is only logged.
     */
    public static void setProjectSyncCopy(String projectName, String urlPartial) {
        File dir = new File(AppProperties.getInstance().getProjectsPath(), projectName);
        File f = new File(dir, SYNC_COPY_PROJECT_INDICATOR_FILE);
        FileWriter fw = null;
        try {
            fw = new FileWriter(f);
            fw.write(urlPartial);
        } catch (IOException e) {
            Log.e(TAG, "Exception while creating synced copy file indicator: " + e.getMessage());
        } finally {
            try {
                if (fw != null) fw.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception while creating synced copy file indicator: " + e.getMessage());
            }
        }
    }
    
    public static boolean isCurrentProjectShared() {
        return isProjectShared(AppProperties.getInstance().getCurrentProjectName());
    }
    
    public static boolean isCurrentProjectSyncCopy() {
        return isProjectSyncCopy(AppProperties.getInstance().getCurrentProjectName());
    }
    
    /**
     * Only the marker's presence counts; its contents are not read.
     */
    public static boolean isProjectShared(String projectName) {
        File dir = new File(AppProperties.getInstance().getProjectsPath(), projectName);
        if (!dir.exists()) {
            return false;
        }
        File f = new File(dir, SHARED_PROJECT_INDICATOR_FILE);
        return f.exists();
    }
    
    public static boolean isProjectSyncCopy(String projectName) {
        File dir = new File(AppProperties.getInstance().getProjectsPath(), projectName);
        if (!dir.exists()) {
            return false;
        }
        File f = new File(dir, SYNC_COPY_PROJECT_INDICATOR_FILE);
        return f.exists();
    }
    
    public static String getCurrentProjectSharedUrlPartial() {
        return getProjectSharedUrlPartial(AppProperties.getInstance().getCurrentProjectName());
    }
    
    /**
     * Reads at most 1024 characters in a single read call, so any longer content is cut. A missing
     * marker throws FileNotFoundException, which is an IOException, and gives null.
     */
    public static String getProjectSharedUrlPartial(String projectName) {
        File dir = new File(AppProperties.getInstance().getProjectsPath(), projectName);
        if (!dir.exists()) {
            Log.e(TAG, "Project was not shared yet");
            return null;
        }
        File f = new File(dir, SHARED_PROJECT_INDICATOR_FILE);
        FileReader fr = null;
        try {
            fr = new FileReader(f);
            char buf[] = new char[1024];
            int read = fr.read(buf);
            return new String(buf, 0, read);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read shared url partial due to error: " + e.getMessage());
            return null;
        } finally {
            try {
                if (fr != null) fr.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot read shared url partial due to error: " + e.getMessage());
            }
        }
    }
    
    /**
     * Same single-read pattern as the shared fragment, applied to the ".sync" marker.
     */
    public static String getProjectSyncedCopyUrlPartial(String projectName) {
        File dir = new File(AppProperties.getInstance().getProjectsPath(), projectName);
        if (!dir.exists()) {
            Log.e(TAG, "Project does not exist");
            return null;
        }
        File f = new File(dir, SYNC_COPY_PROJECT_INDICATOR_FILE);
        FileReader fr = null;
        try {
            fr = new FileReader(f);
            char buf[] = new char[1024];
            int read = fr.read(buf);
            return new String(buf, 0, read);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read synced copy url partial due to error: " + e.getMessage());
            return null;
        } finally {
            try {
                if (fr != null) fr.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot read synced copy url partial due to error: " + e.getMessage());
            }
        }
    }
    
    /**
     * Reads the "timestamp" file, the name the exporter writes its seconds value under, and parses
     * the whole read text as a Long.
     */
    public static Long getProjectSyncedCopyTimestamp(String projectName) {
        File dir = new File(AppProperties.getInstance().getProjectsPath(), projectName);
        if (!dir.exists()) {
            Log.e(TAG, "Project does not exist");
            return null;
        }
        File f = new File(dir, "timestamp");
        FileReader fr = null;
        try {
            fr = new FileReader(f);
            char buf[] = new char[1024];
            int read = fr.read(buf);
            return Long.valueOf(new String(buf, 0, read));
        } catch (IOException e) {
            Log.e(TAG, "Cannot read synced copy timestamp due to error: " + e.getMessage());
            return null;
        } finally {
            try {
                if (fr != null) fr.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot read synced copy timestamp due to error: " + e.getMessage());
            }
        }
    }
    
    /**
     * Keeps only directories whose name differs from AppProperties' current project; plain files
     * are skipped. Order follows listFiles.
     */
    public static List<String> getProjectsExcludingCurrent() {
        List<String> res = new ArrayList<String>();
        File dir = new File(AppProperties.getInstance().getProjectsPath());
        String currentProject = AppProperties.getInstance().getCurrentProjectName();
        for (File p : dir.listFiles()) {
            if (!(p.isDirectory() && !currentProject.equals(p.getName()))) continue; 
            res.add(p.getName());
        }
        return res;
    }

}
