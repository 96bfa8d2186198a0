/*
 * Computes the disk size of each requested cache type on a background thread and reports each
 * result to an optional listener as soon as it is ready, followed by a completion callback. WMS
 * and WMTS caches are measured as directory trees; every other type is measured as the single
 * database file in the cache path.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import android.os.AsyncTask;

import java.io.File;

public class CalcCacheSizeTask extends AsyncTask<CacheDbExtensions, CacheSizeItem, Void>{

    private final String cachePatch;
    private CacheSizeCalculation feedback;

    public CalcCacheSizeTask(String cachePatch, CacheSizeCalculation feedback) {
        this.cachePatch = cachePatch;
        this.feedback = feedback;
    }

    @Override
    protected Void doInBackground(CacheDbExtensions... params) {
        for(CacheDbExtensions extension : params) {
            // A cancelled task stops before measuring the next type, so the listener may get fewer
            // items than were requested.
            if(isCancelled())
                break;
            if(extension.equals(CacheDbExtensions.WMS)) {
                publishProgress(new CacheSizeItem(extension, calculateDirSize(WMSDatabaseCache.getCacheDir())));
            } else
            if(extension.equals(CacheDbExtensions.WMTS)) {
                publishProgress(new CacheSizeItem(extension, calculateDirSize(WMTSDatabaseCache.getCacheDir())));
            } else {
                // File.length() gives 0 for a missing file, so an absent database reports size 0.
                publishProgress(new CacheSizeItem(extension, new File(cachePatch + extension.dbExtension).length()));
            }
        }
        return null;
    }

    private long calculateDirSize(File dir) {
        long size = 0;
        if(!dir.exists()) {
            // a missing file or directory has size 0
        } else if (dir.isDirectory()) {
            // Recursion adds up file lengths through subdirectories; on cancellation the partial
            // total so far is returned.
            if (dir != null && dir.listFiles()!=null && dir.listFiles().length > 0) { // listFiles() may return null
                for (File file : dir.listFiles()) {
                    if(isCancelled())
                        return size;
                    size += calculateDirSize(file);
                }
            }
        } else {
            size = dir.length();
        }

        return size;
    }

    @Override
    protected void onProgressUpdate(CacheSizeItem... values) {
        if(feedback != null) {
            // Each publishProgress call carries exactly one item, so only values[0] is read.
            feedback.onNewCacheSizeItem(values[0]);
        }

        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if(feedback != null) {
            // AsyncTask skips onPostExecute after cancellation, so the completion callback fires
            // only for a full run.
            feedback.onCacheSizeCalculate();
        }

        super.onPostExecute(aVoid);
    }

    public interface CacheSizeCalculation {
        void onCacheSizeCalculate();
        void onNewCacheSizeItem(CacheSizeItem item);
    }
}
