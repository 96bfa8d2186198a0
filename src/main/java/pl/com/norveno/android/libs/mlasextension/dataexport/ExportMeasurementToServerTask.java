/*
 * Extends the measurement export so that a finished zip is handed to ExportMeasurementActivity for
 * upload. The zip path travels under the service's FILE_PATH_TAG key, and a failed zip only shows
 * a toast.
 */
package pl.com.norveno.android.libs.mlasextension.dataexport;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.io.File;

import pl.com.norveno.android.amldata.dataexport.ExportMeasurement;
import pl.com.norveno.android.amldata.dataexport.ZipPackerResult;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.ExportMeasurementActivity;

public class ExportMeasurementToServerTask extends ExportMeasurement {

    public ExportMeasurementToServerTask(Context context, File outputDir) {
        super(context, outputDir);
    }

    /**
     * Overrides current on finish method for zip packer.
     *
     * @param result result of ziping files
     */
    @Override
    public void onZipPackerFinish(ZipPackerResult result, String zipFilePath) {
        // A result that is neither SUCCESS nor FAILED does nothing here except dismiss the dialog.
        if (ZipPackerResult.SUCCESS.equals(result)) {
            Intent intent = new Intent(context, ExportMeasurementActivity.class);
            intent.putExtra(ExportMeasurementService.FILE_PATH_TAG, zipFilePath);
            context.startActivity(intent);
        } else if (ZipPackerResult.FAILED.equals(result)) {
            Toast.makeText(context, R.string.measurement_export_progress_zipping_failed, Toast.LENGTH_LONG).show();
        }
        // Runs for every result, so the progress dialog never stays open after packing.
        dismissProgressDialog();
    }
}
