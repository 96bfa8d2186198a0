/*
 * Exports the named vector layers as shape files packed into one timestamped zip, optionally with
 * the media files their attribute rows name. export() stores the options, shows the progress
 * dialog and starts exportTask. Its background step rebuilds a temp/shapes directory, writes each
 * layer's shape files there and copies referenced media into a subfolder named like mediaDir. On
 * success its post step collects those files and hands them to a ZipPackerTask, with this object
 * as the feedback target. The zip callbacks update the dialog, then offer the finished archive
 * through an IntentPicker. tempDir, layerNames, attachMultimedia and progressDialog are shared
 * between export(), the task and the callbacks.
 */
package pl.com.norveno.android.amldata.dataexport;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jsqlite.AttributeMaxLength;

import org.apache.commons.io.FilenameUtils;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.libs.commons.dialogs.IntentPicker;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Each instance can export only once, because exportTask is created once with the object and an
 * AsyncTask may be executed a single time; context must be an Activity, since export() and the
 * picker cast it.
 */
public class ExportMeasurement implements ZipPackerFeedback
{
    private static final String TAG = ExportMeasurement.class.getSimpleName();
    /**
     * Files in tempDir whose names start with this prefix are the finished archives, and they are
     * the only ones kept when tempDir is cleared.
     */
    private static final String ZIP_NAME = "pomiary-";
    /**
     * The timestamp goes down to seconds, so exports started in different seconds get different
     * archive names.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd_HH.mm.ss";
    private static final String ZIP_EXTENSION = ".zip";
    private File tempDir;
    private boolean attachMultimedia = true;
    private List<String> layerNames;
    /**
     * Takes the layer names, publishes a percent of layers done, optionally followed by a string
     * resource id for a toast, and returns true only if every layer was written.
     */
    private AsyncTask<String, Integer, Boolean> exportTask = new AsyncTask<String, Integer, Boolean>()
    {
        @Override
        protected void onPreExecute()
        {
            // Starts the dialog at 0 percent with the same format string used for later layer
            // progress.
            progressDialog.setMessage(String.format(context.getString(R.string.measurement_export_progress_layer), 0));
            super.onPreExecute();
        }

        // Keeps string attributes with a positive length, every multimedia attribute and every
        // date attribute, and gives each a width and DBF type for the shape file writer. For
        // example STRING length 50 gives width 50, PHOTO gives 254, and STRING length 0 is left
        // out.
        private AttributeMaxLength[] getAttributeMaxLengths(MetaDatabaseHelper dbHelper,
                String layerTableName) throws SQLException
        {
            List<LayerVectorAttribute> layerAttributes = QueryHelper.getAttributesForVectorLayer(dbHelper, layerTableName);
            List<LayerVectorAttribute> stringAttributes = new ArrayList<LayerVectorAttribute>();
            for (LayerVectorAttribute attribute : layerAttributes)
            {
                LayerVectorAttributeType attributeType = attribute.getTypeEnum();
                if((attributeType.equals(LayerVectorAttributeType.STRING) && attribute.getLength() > 0) || attributeType.isMultimedia || attributeType.equals(LayerVectorAttributeType.DATE))
                    stringAttributes.add(attribute);
            }
            AttributeMaxLength[] result = new AttributeMaxLength[stringAttributes.size()];
            for (int i = 0; i < result.length; i++)
            {
                LayerVectorAttribute attribute = stringAttributes.get(i);
                char dbfType = LayerVectorAttributeType.getDbfType(attribute.getTypeEnum());
                if(attribute.getTypeEnum().isMultimedia) {
                    // Multimedia columns get a fixed width of 254 whatever length the attribute
                    // declares.
                    result[i] = new AttributeMaxLength(attribute.getColumnName(), 254, dbfType);
                } else
                    result[i] = new AttributeMaxLength(attribute.getColumnName(), attribute.getLength(), dbfType);
            }
            return result;
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            // Falls back to the data directory when no external storage directory is returned,
            // then works in temp/shapes below it.
            tempDir = Environment.getExternalStorageDirectory();
            if(tempDir == null)
            {
                tempDir = Environment.getDataDirectory();
            }
            tempDir = new File(tempDir, "temp");
            tempDir = new File(tempDir, "shapes");
            // Clears leftovers from earlier runs but skips earlier archives, so they stay
            // available.
            if(tempDir.exists())
            {
                //nie kasuj plików z paczki
                for(File tempFile : tempDir.listFiles())
                {
                    if(!tempFile.getName().startsWith(ZIP_NAME))
                        tempFile.delete();
                }
            }
            else
                tempDir.mkdirs();
            // The media subfolder is removed with its content here, since the loop above only
            // deletes files whose names lack the prefix.
            File tempMediaDir = new File(tempDir, mediaDir.getName());
            if(tempMediaDir.exists())
                FileHelper.deleteDirectoryWithContent(tempMediaDir);
            int layerToExport = params.length;
            // No layers means failure, which the post step reports as a failed export.
            if(layerToExport == 0)
                return false;
            else
            {
                int counter = 1;
                // The helper is released in the finally block, so it is freed on every return
                // path, early returns included.
                MetaDatabaseHelper dbHelper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
                try
                {
                    for(String layerName : params)
                    {
                        AttributeMaxLength[] attributeMaxLengths = getAttributeMaxLengths(dbHelper, layerName);
                        boolean result = AMLDatabase.getInstance().createShapeFiles(layerName, encoding, tempDir,
                                attributeMaxLengths);
                        // The first layer that fails stops the export; shape files of earlier
                        // layers stay in tempDir and no zip is built.
                        if(!result) {
                            return false;
                        }
                        if(attachMultimedia) {
                            List<AttributeTableItem> attributeTableItems = null;
                            try {
                                attributeTableItems = AMLDatabase.getInstance().getAttributeTableItems(dbHelper,
                                        layerName, null, 0);
                            } catch (jsqlite.Exception e) {
                                e.printStackTrace();
                                return false;
                            }
                            if(attributeTableItems != null && attributeTableItems.size() > 0){
                                // Column types are read from the first row only and are taken to
                                // hold for every row of the layer.
                                List<LayerVectorAttributeType> attrs = attributeTableItems.get(0).getTypes();
                                ArrayList<Integer> multimediaCols = new ArrayList<Integer>();
                                for(int i=0; i< attrs.size();i++){
                                    LayerVectorAttributeType attr = attrs.get(i);
                                    if (attr.equals(LayerVectorAttributeType.PHOTO)
                                            || attr.equals(LayerVectorAttributeType.MOVIE)
                                            || attr.equals(LayerVectorAttributeType.RECORD)) {
                                        multimediaCols.add(i);
                                    }
                                }
                                for(AttributeTableItem item : attributeTableItems)
                                    for(int multimediaCol : multimediaCols){
                                        // A cell holds file names separated by semicolons, so
                                        // "a.jpg;b.jpg" gives two files to copy from mediaDir.
                                        ArrayList<String> files = StringUtils.splitStringByChar(item.getValues().get(multimediaCol), ';');
                                        // The media subfolder is created only when some row names
                                        // a file, so a layer with no media adds no folder.
                                        if(files.size() > 0 && !tempMediaDir.exists())
                                            tempMediaDir.mkdirs();
                                        for(String fileName : files)
                                            try {
                                                File srcFile = new File(mediaDir, fileName);
                                                // A missing media file is logged and skipped, and a
                                                // failed copy is printed; neither fails the export.
                                                if (srcFile.exists())
                                                    FileHelper.copy(srcFile, new File(tempMediaDir, fileName));
                                                else
                                                    Log.w(TAG, "File " + srcFile.getName() + " doesnt exist!");
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                    }
                            } else {
                                // With no rows there is nothing to copy; the second value makes
                                // onProgressUpdate show the warning toast.
                                publishProgress(counter * 100 / layerToExport, R.string.measurement_export_no_multimedia_warning);
                            }
                        }
                        // Integer percent of layers done: with 3 layers this publishes 33, 66 and
                        // 100.
                        publishProgress(counter * 100 / layerToExport);
                        counter++;
                    }
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                    return false;
                }
                finally
                {
                    OpenHelperManager.releaseHelper();
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // On success the archive is built; on failure a toast is shown and the dialog closed
            // without zipping.
            if(result)
            {
                // The task is started with deleteAfter set, so after a successful zip the
                // collected shape and media files are deleted and only the archive remains.
                ZipPackerTask zipTask = new ZipPackerTask(ExportMeasurement.this);
                //utwórz pełną nazwę paczki
                String zipFileName = ZIP_NAME + new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH).format(new Date())
                        + ZIP_EXTENSION;
                List<File> filesToZip = new ArrayList<File>();
                List<File> filesInZip = new ArrayList<File>();
                //pospisuj nazwy plików do paczki
                for(String layerName : layerNames)
                    for(File file : tempDir.listFiles())
                    {
                        // A file belongs to a layer when its name without extension equals the
                        // layer name, so layer "roads" picks up "roads.shp" and "roads.dbf" but
                        // not "roads2.shp".
                        if(layerName.equals(FilenameUtils.getBaseName(file.getName())))
                        {
                            filesToZip.add(new File(tempDir, file.getName()));
                            filesInZip.add(new File(file.getName()));
                        }
                    }
                // Media files go into the archive under a folder named like mediaDir, while shape
                // files sit at its root.
                File tempMediaDir = new File(tempDir, mediaDir.getName());
                if(tempMediaDir.exists()){
                    for(File file : tempMediaDir.listFiles()) {
                        filesToZip.add(file);
                        filesInZip.add(new File(mediaDir.getName(), file.getName()));
                    }
                }
                //zacznij pakować
                zipTask.start(filesToZip, filesInZip, new File(tempDir, zipFileName).getPath(), true);
            }
            else
            {
                Toast.makeText(context, R.string.measurement_export_progress_export_failed, Toast.LENGTH_LONG).show();
                dismissProgressDialog();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // A second value is a string resource id for a warning toast; the first is always the
            // percent shown in the dialog.
            if(values.length == 2){
                Toast.makeText(context, values[1], Toast.LENGTH_SHORT).show();
            }


            progressDialog.setMessage(String.format(context.getString(
                            R.string.measurement_export_progress_layer),
                    values[0]));
            super.onProgressUpdate(values);
        }
    };
    /**
     * Kodowanie plików
     */
    private final String encoding = AppProperties.getInstance().getMeasurementCharset();
    protected final Context context;
    private ExportProgressDialog progressDialog;
    private File mediaDir;

    /**
     * The progress dialog is created here but only shown when export() runs.
     */
    public ExportMeasurement(Context context, File mediaDir)
    {
        this.context = context;
        this.mediaDir = mediaDir;
        this.progressDialog = new ExportProgressDialog();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void export(List<String> layerNames, boolean attachMultimedia)
    {
        this.attachMultimedia = attachMultimedia;
        this.layerNames = layerNames;
        //pokaż dialog postępu
        FragmentManager fm = ((Activity) context).getFragmentManager();
        // On Honeycomb and later the task runs on the thread pool executor rather than the default
        // one.
        progressDialog.show(fm, "progress DIALOG");
        //zacznij eksport
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, layerNames.toArray(new String[layerNames.size()]));
         else
            exportTask.execute(layerNames.toArray(new String[layerNames.size()]));
    }

    @Override
    public void onZipPackerProgressChange(int progress)
    {
        // Replaces the layer progress text with the zipping percent, already capped at 100 by the
        // zip task.
        progressDialog.setMessage(String.format(context.getString(R.string.measurement_export_progress_zipping),
                progress));
    }

    @Override
    public void onZipPackerFinish(ZipPackerResult result, String zipFilePath)
    {
        // A successful archive is offered to the user through the picker, a failed one is reported
        // by a toast, and the dialog is closed whatever the result.
        if(ZipPackerResult.SUCCESS.equals(result))
        {
            showIntentPickerDialog(zipFilePath);
        }
        else if(ZipPackerResult.FAILED.equals(result))
        {
            android.widget.Toast.makeText(context, R.string.measurement_export_progress_zipping_failed,
                    android.widget.Toast.LENGTH_LONG).show();
        }
        dismissProgressDialog();
    }

    private void showIntentPickerDialog(String zipFile) {
        IntentPicker intentPicker = new IntentPicker();
        Bundle bundle = new Bundle();
        // The picker reads the archive path from its arguments under this key.
        bundle.putString("fileUriKey", zipFile);
        intentPicker.setArguments(bundle);

        FragmentManager fragmentManager = ((Activity) context).getFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Any earlier picker with the same tag is removed in the same transaction, so only one
        // picker is attached at a time.
        Fragment prevFragment = fragmentManager.findFragmentByTag("filePickerDialogFragment");
        if (prevFragment != null) {
            ft.remove(prevFragment);
        }
        ft.add(intentPicker, "filePickerDialogFragment");
        ft.commit();
    }

    protected void dismissProgressDialog()
    {
        if(progressDialog != null)
        {
            // The dialog is dismissed and dropped only while visible; if it is not visible the
            // reference is kept.
            if(progressDialog.isVisible())
            {
                progressDialog.dismiss();
                progressDialog = null;
            }

        }
    }
}
