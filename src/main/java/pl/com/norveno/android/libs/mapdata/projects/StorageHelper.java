/*
 * Static helpers for storage decisions. Free space on the configured data path is measured with
 * StatFs and compared with two byte thresholds. Project databases are detected either from the
 * configured paths or by scanning a projects folder. Folder sizes are summed recursively, and byte
 * counts are formatted with binary units.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.content.Context;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Iterator;

import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.properties.AppProperties;

public class StorageHelper {

    /**
     * Byte thresholds compared with a strict greater-than; formatted by bytesToHumanReadable they
     * read 953.72 MB for RECOMMENDED_SPACE and 97.28 MB for MIN_SPACE.
     */
    public final static long RECOMMENDED_SPACE = 1000049600L;
    public final static long MIN_SPACE = 102000400L;

    private static String getCurrentDataPath() {
        return AppProperties.getInstance().getBaseFilePath();
    }

    public static boolean isThereSufficientFreeSpace() {
        return isThereSufficientFreeSpace(getFreeSpace());
    }

    public static boolean isThereMinimalAmountOfFreeSpace() {
        return getFreeSpace() > MIN_SPACE;
    }

    /**
     * A plain string prefix test of the meta database path against the root folder that
     * ContextFileHelper reports; an unset path counts as not in the default location.
     */
    public static boolean isProjectInDefaultLocation(Context ctx) {
        String projectPathStr = AppProperties.getInstance().getMetaDbPath();
        if (StringUtils.isNullOrEmpty(projectPathStr)) {
            return false;
        }

        String path = ContextFileHelper.getRootDir(ctx, true).getAbsolutePath();

        return projectPathStr.startsWith(path);
    }


    /**
     * True only when both the meta and vector database paths are set and both files exist.
     */
    public static boolean areThereProjectFiles() {

        boolean result = false;
        File projectPathFile;
        File vectorsPathFile;

        String projectPathStr = AppProperties.getInstance().getMetaDbPath();
        String vectorsPathStr = AppProperties.getInstance().getVectorDbPath();

        if (!StringUtils.isNullOrEmpty(projectPathStr) && !StringUtils.isNullOrEmpty(vectorsPathStr)) {

            projectPathFile = new File(projectPathStr);
            vectorsPathFile = new File(vectorsPathStr);
            if (projectPathFile.exists() && vectorsPathFile.exists()) {
                result = true;
            }
        }

        return result;

    }

    /**
     * Returns the absolute path of the projects folder when at least one of its subfolders holds
     * both meta_db.sqlite and vectors.sqlite, otherwise null, including for a null argument.
     */
    public static String areThereProjectFiles(File path) {

        String result = null;
        File innerFolder;

        if (path == null) {
            return result;
        }

        String absolutePath = path.getAbsolutePath();

        // A path already inside a projects folder is cut back to that folder, so
        // /sdcard/app/projects/demo becomes /sdcard/app/projects. If no segment equals projects
        // exactly, the loop runs through every segment. A path without the word gets a projects
        // child instead.
        if (absolutePath.contains("projects")) {
            StringBuilder bld = new StringBuilder();
            TextUtils.SimpleStringSplitter sss = new TextUtils.SimpleStringSplitter(File.separatorChar);
            sss.setString(absolutePath);
            Iterator<String> iterator = sss.iterator();
            while (iterator.hasNext()) {
                String current = iterator.next();
                bld.append(File.separator);
                bld.append(current);
                if (current.equals("projects")) {
                    break;
                }
            }
            innerFolder = new File(bld.toString());
        } else {
            innerFolder = new File(path, "projects");

        }

        if (innerFolder.exists()) {
            for (File current : innerFolder.listFiles()) {

                if (current.isDirectory()) {
                    // The first subfolder holding both database files ends the search.
                    if (new File(current, "meta_db.sqlite").exists() && new File(current, "vectors.sqlite").exists()) {
                        return innerFolder.getAbsolutePath();
                    }
                }
            }
        }

        return result;


    }

    public static boolean isThereSufficientFreeSpace(long freeSpace) {
        return freeSpace > RECOMMENDED_SPACE;
    }

    public static File[] getAvailableStorages(Context context) {
        return ContextCompat.getExternalFilesDirs(context, null);
    }

    public static String getFreeSpaceHumanReadable() {
        return bytesToHumanReadable(getFreeSpace());

    }

    public static long getFreeSpace(String path) {
        StatFs stat = new StatFs(path);
        // Both factors are widened to long before multiplying because the product can exceed int
        // range: 2,000,000 available blocks of 4096 bytes is 8,192,000,000.
        return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
    }

    public static String getDirSizeWithContentHumanReadable(File path) {
        return bytesToHumanReadable(getDirSizeWithContent(path));

    }

    /**
     * Walks the tree recursively; a plain file yields its own length and a missing path yields 0.
     */
    public static long getDirSizeWithContent(File path) {
        long size = 0;
        if (path.exists()) {
            if (path.isFile()) {
                size = path.length();
            } else {
                for (File file : path.listFiles()) {
                    if (file.isDirectory()) {
                        size = size + getDirSizeWithContent(file);
                    } else {
                        size = size + file.length();
                    }
                }
            }
        }

        return size;
    }

    public static long getFreeSpace() {
        return getFreeSpace(getCurrentDataPath());
    }

    public static String bytesToHumanReadable(long bytes) {
        // Units step by 1024: 500 gives "500 byte", 1536 gives "1.5 KB" and 3 * 1024 * 1024 gives
        // "3 MB". A negative count falls into the first branch.
        final long Kb = 1 * 1024;
        final long Mb = Kb * 1024;
        final long Gb = Mb * 1024;

        String result;
        if (bytes < Kb) {
            result = toFloat(bytes) + " byte";
        } else if (bytes >= Kb && bytes < Mb) {
            result = toFloat((double) bytes / Kb) + " KB";
        } else if (bytes >= Mb && bytes < Gb) {
            result = toFloat((double) bytes / Mb) + " MB";
        } else if (bytes >= Gb) {
            result = toFloat((double) bytes / Gb) + " GB";
        } else {
            result = "-1";
        }

        return result;
    }

    private static String toFloat(double d) {
        // At most two decimals with trailing zeros dropped, using the default locale's decimal
        // separator.
        return new DecimalFormat("#.##").format(d);
    }
}
