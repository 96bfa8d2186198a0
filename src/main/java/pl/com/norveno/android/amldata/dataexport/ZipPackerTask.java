/*
 * Packs a list of files into one zip archive on a background AsyncTask and reports percent
 * progress and the outcome through a ZipPackerFeedback. start() stores the source files, the
 * parallel list of entry paths, the archive path and the delete flag in fields that ZipTask then
 * reads. Progress and the SUCCESS or FAILED result arrive on the UI thread, and after SUCCESS with
 * deleteAfter set the sources are deleted.
 */
package pl.com.norveno.android.amldata.dataexport;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipPackerTask
{
    private static final String TAG = ZipPackerTask.class.getSimpleName();
    /**
     * Size of the read buffer and the step by which progress is counted.
     */
    private static final int BUFFER = 2048;
    private ZipPackerFeedback zipPackerFeedback;
    private boolean deleteAfter = true;
    private List<File> filesToZip;
    /**
     * Entry paths matched by index to filesToZip; it needs at least as many items, or the lookup
     * throws and the result is FAILED.
     */
    private List<File> filesInZip;
    private String zipFile;
    /**
     * Like any AsyncTask this one runs only once, so each ZipPackerTask can build one archive.
     */
    private AsyncTask<Void, Integer, ZipPackerResult> ZipTask = new AsyncTask<Void, Integer, ZipPackerResult>()
    {
        @Override
        protected ZipPackerResult doInBackground(Void... params)
        {
            FileOutputStream dest = null;
            ZipOutputStream out = null;
            BufferedInputStream origin = null;
            try
            {
                File zipF = new File(zipFile);
                dest = new FileOutputStream(zipF);
                out = new ZipOutputStream(new BufferedOutputStream(dest));
                byte data[] = new byte[BUFFER];
                // Total bytes are summed before writing so each chunk can be turned into a percent
                // of the whole.
                long filesSize = 0;
                long currentProgress = 0;
                for(File file : filesToZip)
                {
                    filesSize += file.length();
                }
                int index = 0;
                for(File file : filesToZip)
                {
                    FileInputStream fi = new FileInputStream(file);
                    origin = new BufferedInputStream(fi, BUFFER);
                    ZipEntry entry = new ZipEntry(filesInZip.get(index).getPath());
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1)
                    {
                        out.write(data, 0, count);
                        // The percent is taken before the count grows and the count grows by a
                        // full buffer even on short reads. With one 3000-byte file this reports 0
                        // and then 68, and later values can exceed 100.
                        publishProgress((int) ((100 * currentProgress) / filesSize));
                        currentProgress += BUFFER;
                    }
                    // The entry is closed and the source stream released before the next file, so
                    // one stream is open at a time.
                    out.closeEntry();
                    origin.close();
                    index++;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return ZipPackerResult.FAILED;
            }
            finally
            {
                try
                {
                    // Closing the zip stream writes the end of the archive, so an error here means
                    // an incomplete file and returns FAILED.
                    if(out!= null)
                    {
                        out.close();
                    }
                    if(dest != null)
                    {
                        dest.close();
                    }
                    if(origin != null)
                    {
                        origin.close();
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return ZipPackerResult.FAILED;
                }
            }
            return ZipPackerResult.SUCCESS;
        }

        @Override
        protected void onPostExecute(ZipPackerResult result)
        {
            // The caller is notified before the sources are deleted. Deletion runs only after
            // SUCCESS. The zip is not in filesToZip, so it is kept.
            zipPackerFeedback.onZipPackerFinish(result, zipFile);
            if(deleteAfter && result == ZipPackerResult.SUCCESS)
            {
                for(File file : filesToZip) {
                    file.delete();
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // Caps the value at 100, since the per-buffer count can run past the total size.
            zipPackerFeedback.onZipPackerProgressChange(values[0] > 100 ? 100 : values[0]);
            super.onProgressUpdate(values);
        }
    };

    public ZipPackerTask(ZipPackerFeedback zipPackerFeedback)
    {
        this.zipPackerFeedback = zipPackerFeedback;
    }

    /**
     * Fields are set before the task starts, because the background step reads them.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void start(List<File> filesToZip, List<File> filesInZip, String zipFile, boolean deleteAfter)
    {
        this.filesToZip = filesToZip;
        this.filesInZip = filesInZip;
        this.zipFile = zipFile;
        this.deleteAfter = deleteAfter;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            ZipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            ZipTask.execute();
    }
}
