/*
 * Exports the named measurement layers in the background as shapefiles, collects the multimedia
 * files their rows reference, packs everything into one timestamped zip and then offers the zip
 * through an intent picker dialog. onPreExecute locks the screen orientation; doInBackground
 * prepares a temp folder, runs exportLayer for each layer name, then zipFiles, then clears the
 * temp folder; onPostExecute reports the outcome to the feedback object and unlocks the
 * orientation. exportLayer uses getAttributeMaxLengths to size the DBF columns and adds media
 * paths to a set shared across all layers. Progress text flows from publishProgress through
 * onProgressUpdate to the feedback, and updateContext can swap the activity and feedback the task
 * reports to.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jsqlite.AttributeMaxLength;

import org.apache.commons.io.FilenameUtils;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.libs.commons.dialogs.IntentPicker;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasureMngExportTask extends AsyncTask<String, String, MeasureMngTaskResult> implements MeasureMngCommonTask{

    private static final MeasureMngTaskTag TAG = MeasureMngTaskTag.EXPORT_TASK;
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd_HH.mm.ss";
    private static final String ZIP_EXTENSION = ".zip";

    /**
     * Set at the start of doInBackground; clearTempFiles, zipFiles and exportLayer all read it, so
     * they only work after that point.
     */
    private File tempDir;
    private Activity activity;

    private MeasureMngTaskFeedback measureMngFeedback;


    /**
     * Used both as the read chunk size and as the BufferedInputStream size when zipping.
     */
    private static final int BUFFER = 2048;
    /**
     * Charset read from app properties and passed to shapefile creation.
     */
    private final String encoding;
    private File mediaDir;
    private boolean attachMultimedia = true;

    public MeasureMngExportTask(Activity activity, MeasureMngTaskFeedback measureMngFeedback, File mediaDir, boolean attachMultimedia) {
        this.encoding = AppProperties.getInstance().getMeasurementCharset();

        this.attachMultimedia = attachMultimedia;
        this.mediaDir = mediaDir;
        updateContext(activity, measureMngFeedback);
    }

    @Override
    public void updateContext(Activity newActivity, MeasureMngTaskFeedback measureMngFeedback){
        this.activity = newActivity;
        this.measureMngFeedback = measureMngFeedback;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Only the first progress string is forwarded to the feedback.
        onProgressChange(values[0]);
        super.onProgressUpdate(values);
    }

    public void onProgressChange(String progress){
        measureMngFeedback.onTaskProgressChange(progress);
    }

    public void onTaskFinish(MeasureMngTaskTag taskTag, boolean result, String resultMessage){
        measureMngFeedback.onTaskFinish(taskTag, result, resultMessage);
    }

    @Override
    protected void onPreExecute() {
        ScreenOrientationHelper.lockScreenOrientation(this.activity);
        super.onPreExecute();
    }

    @Override
    protected MeasureMngTaskResult doInBackground(String... params) {
        // The temp folder is <external storage>/temp/shapes, falling back to the data directory as
        // the root when external storage returns null.
        this.tempDir = Environment.getExternalStorageDirectory();
        if(tempDir == null) {
            tempDir = Environment.getDataDirectory();
        }
        tempDir = new File(tempDir, "temp");
        tempDir = new File(tempDir, "shapes");
        // An existing folder is emptied of everything except files whose names start with the
        // export file name, so earlier archives are kept.
        if(tempDir.exists()) {
            clearTempFiles();
        } else {
            tempDir.mkdirs();
        }

        // One parameter per layer name; with none, a failure message is returned before the
        // database helper is obtained.
        int layerToExport = params.length;
        if(layerToExport == 0) {
            return new MeasureMngTaskResult(false, this.activity.getString(R.string.measurement_export_settings_nothing_to_export));
        } else {
            int counter = 1;
            MeasureMngTaskResult result;

            // The helper is obtained once for all layers and released in the finally block, so it
            // is released even when a layer fails and the method returns early.
            MetaDatabaseHelper dbHelper = OpenHelperManager.getHelper(this.activity, MetaDatabaseHelper.class);
            HashSet<String> multimediaToPack = new HashSet<>();
            try {
                for (String layerName : params) {

                    // The percentage is computed before the layer is exported with integer
                    // division, e.g. for 3 layers it reports 33, 66 and 100.
                    publishProgress(String.format(Locale.ENGLISH, this.activity.getString(R.string.measurement_export_progress_layer), counter * 100 / layerToExport));

                    result = exportLayer(dbHelper, layerName, multimediaToPack);

                    counter++;

                    // The first failing layer stops the export; an empty or null message from
                    // exportLayer is replaced by the generic export-failed text.
                    if (!result.success) {
                        return new MeasureMngTaskResult(false, StringUtils.isNullOrEmpty(result.resultMsg) ? this.activity.getString(R.string.measurement_export_progress_export_failed) : result.resultMsg);
                    }
                }
            }finally {
                OpenHelperManager.releaseHelper();
            }
            result = zipFiles(params, multimediaToPack);

            // The new zip survives this cleanup because its name starts with the export file name
            // prefix.
            clearTempFiles();

            if(result.success) {
                // The success message from zipFiles is the zip's absolute path, which is what the
                // picker receives.
                showIntentPickerDialog(result.resultMsg);
                return new MeasureMngTaskResult(true, null);
            } else {
                return new MeasureMngTaskResult(false, this.activity.getString(R.string.measurement_export_progress_zipping_failed));
            }
        }
    }

    private String getFileName() {
        return this.activity.getString(R.string.measurement_export_file_name);
    }

    private void clearTempFiles() {
        for(File file : tempDir.listFiles())
        {
            // Files with the export prefix are skipped, which keeps finished archives while
            // removing shapefiles and other leftovers.
            if(!file.getName().startsWith(getFileName())) {
                if(file.isDirectory()){
                    FileHelper.deleteDirectoryWithContent(file);
                } else {
                    file.delete();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(MeasureMngTaskResult measureMngTaskResult) {
        this.measureMngFeedback.onTaskFinish(TAG, measureMngTaskResult.success, measureMngTaskResult.resultMsg);
        ScreenOrientationHelper.unlockScreenOrientation(this.activity);
        super.onPostExecute(measureMngTaskResult);
    }

    /**
     * Any picker already attached under "filePickerDialogFragment" is removed in the same
     * transaction that adds the new one, and the zip path is passed under the "fileUriKey"
     * argument.
     */
    private void showIntentPickerDialog(String zipFile) {
        IntentPicker intentPicker = new IntentPicker();

        Bundle bundle = new Bundle();
        bundle.putString("fileUriKey", zipFile);
        intentPicker.setArguments(bundle);

        FragmentManager fm = this.activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag("filePickerDialogFragment");
        if (fragment != null) {
            ft.remove(fragment);
        }

        ft.add(intentPicker, "filePickerDialogFragment");
        ft.commitAllowingStateLoss();
    }

    private MeasureMngTaskResult zipFiles(String[] layers, HashSet<String> multimediaToPack) {

        // Name is the export prefix plus a timestamp in yyyy-MM-dd_HH.mm.ss form plus .zip.
        String zipFileName = getFileName() + new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH).format(new Date()) + ZIP_EXTENSION;
        List<File> filesToZip = new ArrayList<>();
        List<File> filesInZip = new ArrayList<>();
        // A file belongs to a layer when its name without extension equals the layer name, e.g.
        // layer "roads" picks up roads.shp, roads.shx and roads.dbf; filesToZip and filesInZip are
        // parallel lists matched by index, the latter holding the entry names at the zip root.
        for(String layerName : layers) {
            for(File file : tempDir.listFiles()) {
                if(layerName.equals(FilenameUtils.getBaseName(file.getName()))){
                    filesToZip.add(new File(tempDir, file.getName()));
                    filesInZip.add(new File(file.getName()));
                }
            }
        }

        // Media entries go into a folder named after the last part of mediaDir's path; because the
        // set holds absolute paths, a file referenced by several rows or layers is packed once.
        if(multimediaToPack.size() > 0) {
            for(String s : multimediaToPack) {
                File multimedia = new File(s);
                filesToZip.add(multimedia);
                filesInZip.add(new File(this.mediaDir.getName(), multimedia.getName()));
            }
        }

        File resultFile = new File(tempDir, zipFileName);

        try {
            BufferedInputStream origin = null;
            File zipF = new File(resultFile.getPath());

            FileOutputStream dest = new FileOutputStream(zipF);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            try {
                byte[] data = new byte[BUFFER];
                long filesSize = 0;
                long currentProgress = 0;

                // The total byte count of all inputs is the base for the zipping percentage.
                for(File file : filesToZip) {
                    filesSize += file.length();
                }
                int index = 0;

                for (File file : filesToZip) {
                    FileInputStream inputStream = new FileInputStream(file);
                    origin = new BufferedInputStream(inputStream, BUFFER);

                    ZipEntry entry = new ZipEntry(filesInZip.get(index).getPath());
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);

                        // The percentage is reported before the current chunk is counted, e.g.
                        // with 4096 bytes in total and 2048-byte chunks it reports 0 and then 50.
                        publishProgress(String.format(Locale.ENGLISH, this.activity.getString(R.string.measurement_export_progress_zipping), (100 * currentProgress / filesSize)));
                        currentProgress += count;
                    }

                    out.closeEntry();
                    origin.close();

                    index++;
                }
            } finally {
                // Closing the zip stream writes its end of archive; the streams are closed here
                // whether or not writing failed.
                if (out != null) {
                    out.close();
                }
                if (dest != null) {
                    dest.close();
                }
                if (origin != null) {
                    origin.close();
                }
            }
            // On success the result message carries the zip's absolute path instead of a text for
            // the user.
            return new MeasureMngTaskResult(true, resultFile.getAbsolutePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return new MeasureMngTaskResult(false, this.activity.getString(R.string.measurement_export_progress_zipping_failed));
        } catch (IOException e) {
            e.printStackTrace();
            return new MeasureMngTaskResult(false, this.activity.getString(R.string.measurement_export_progress_zipping_failed));
        }
    }

    private MeasureMngTaskResult exportLayer(MetaDatabaseHelper dbHelper, String layerName, HashSet<String> multimediaToPack) {
        try {
            // The column sizes are computed from layer metadata before the shapefiles are written,
            // since createShapeFiles takes them as input.
            AttributeMaxLength[] attributeMaxLengths = getAttributeMaxLengths(dbHelper, layerName);

            if(!AMLDatabase.getInstance().createShapeFiles(layerName, encoding, tempDir, attributeMaxLengths)) {
                return new MeasureMngTaskResult(false, this.activity.getString(R.string.measurement_export_progress_export_failed));
            }

            if(this.attachMultimedia) {
                //Getting file paths in photo, movie or record columns
                List<AttributeTableItem> attributeTableItems;

                try {
                    attributeTableItems = AMLDatabase.getInstance().getAttributeTableItems(dbHelper, layerName, null, 0);
                } catch (jsqlite.Exception e) {
                    e.printStackTrace();
                    return new MeasureMngTaskResult(false, this.activity.getString(R.string.measurement_export_progress_attributes_error));
                }

                if (attributeTableItems != null && attributeTableItems.size() > 0) {
                    // Column types are read from the first row only, and the multimedia column
                    // indices found there are applied to every row.
                    List<LayerVectorAttributeType> attrs = attributeTableItems.get(0).getTypes();
                    ArrayList<Integer> multimediaCols = new ArrayList<>();
                    for (int i = 0; i < attrs.size(); i++) {
                        LayerVectorAttributeType attr = attrs.get(i);
                        if (attr.equals(LayerVectorAttributeType.PHOTO) || attr.equals(LayerVectorAttributeType.MOVIE) || attr.equals(LayerVectorAttributeType.RECORD)) {
                            multimediaCols.add(i);
                        }
                    }

                    for (AttributeTableItem atti : attributeTableItems) {
                        for (int multimediaCol : multimediaCols) {
                            // A multimedia cell can list several file names separated by ';', each
                            // resolved relative to mediaDir.
                            ArrayList<String> files = StringUtils.splitStringByChar(atti.getValues().get(multimediaCol), ';');
                            if (files.size() > 0) {
                                for (String file : files) {
                                    File srcFile = new File(this.mediaDir, file);
                                    // A missing media file is only logged and skipped; it does not
                                    // fail the export.
                                    if (srcFile.exists()) {
                                        multimediaToPack.add(srcFile.getAbsolutePath());
                                    } else {
                                        Log.w(TAG.toString(), "File " + srcFile.getName() + " doesnt exist!");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return new MeasureMngTaskResult(false, this.activity.getString(R.string.measurement_export_progress_export_failed));
        }
        return new MeasureMngTaskResult(true, null);
    }

    /**
     * Builds one entry per non-geometry attribute of the layer, in the order the query returns
     * them, holding the column name, a length and a DBF type character. String and dictionary
     * attributes use the length stored for the attribute, while other types use a per-type default
     * length, e.g. a string column stored with length 50 gets 50. SQL errors from the metadata
     * query are passed to the caller, where exportLayer turns them into a failed result.
     */
    private AttributeMaxLength[] getAttributeMaxLengths(MetaDatabaseHelper dbHelper, String layerTableName) throws SQLException {
        List<LayerVectorAttribute> layerAttributes = QueryHelper.getAttributesForVectorLayer(dbHelper, layerTableName);
        List<LayerVectorAttribute> stringAttributes = new ArrayList<>();
        for(LayerVectorAttribute attribute : layerAttributes) {
            LayerVectorAttributeType attributeType = attribute.getTypeEnum();
            if(!LayerVectorAttributeType.isGeometryAttribute(attributeType)) {
                stringAttributes.add(attribute);
            }
        }
        AttributeMaxLength[] result = new AttributeMaxLength[stringAttributes.size()];
        for(int i = 0; i < result.length; i++) {
            LayerVectorAttribute attribute = stringAttributes.get(i);
            char dbfType = LayerVectorAttributeType.getDbfType(attribute.getTypeEnum());
            int length;
            if (attribute.getTypeEnum().equals(LayerVectorAttributeType.STRING) || attribute.getTypeEnum().equals(LayerVectorAttributeType.DICTIONARY)) {
                length = attribute.getLength();
            } else {
                length = LayerVectorAttributeValue.getAttributeDefaultLength(attribute.getTypeEnum());
            }
            result[i] = new AttributeMaxLength(attribute.getColumnName(), length, dbfType);
        }

        return result;
    }
}
