/*
 * Starts ExportMeasurementService for a file path taken from the launching intent and shows an
 * in-progress message. It then waits for a local "broadcastExportKey" broadcast whose result
 * closes the screen with a success or failure toast. The result receiver is registered only when
 * an export starts and is unregistered in onDestroy.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;
import android.widget.Toast;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dataexport.ExportMeasurementService;
import pl.com.norveno.android.libs.mlasextension.dataexport.MeasurementExportResult;

public class ExportMeasurementActivity extends Activity {
    private TextView statusText;
    private ExportResultReceiver exportReceiver;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_measurement);
        statusText = (TextView) findViewById(R.id.export_measurement_status_msg);

        // With a missing or empty path no export starts and the screen keeps its layout text.
        String file = getIntent().getStringExtra("filePathTag");
        if (!StringUtils.isNullOrEmpty(file)) {
            startExport(file);
        }
    }

    @Override
    protected void onDestroy() {
        // Null when no export was started.
        if (exportReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(exportReceiver);
        }
        super.onDestroy();
    }
    
    
    private void startExport(String filePath) {
        statusText.setText(getString(R.string.server_synchronization_sync_in_progress));
        exportReceiver = new ExportResultReceiver();
        // Registered before the service starts so its result broadcast is not missed.
        IntentFilter mStatusIntentFilter = new IntentFilter("broadcastExportKey");
        LocalBroadcastManager.getInstance(this).registerReceiver(exportReceiver, mStatusIntentFilter);
        Intent syncService = new Intent(this, ExportMeasurementService.class);
        syncService.putExtra("filePathTag", filePath);
        startService(syncService);
    }
    
    
    private class ExportResultReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null){
                // Results other than SUCCESS and FAILED leave the activity open and waiting.
                if(intent.getSerializableExtra("resultStateKey").equals(MeasurementExportResult.SUCCESS)){
                    Toast.makeText(ExportMeasurementActivity.this, R.string.server_synchronization_sync_success, Toast.LENGTH_LONG).show();
                    finish();
                } else if(intent.getSerializableExtra("resultStateKey").equals(MeasurementExportResult.FAILED)){
                    Toast.makeText(ExportMeasurementActivity.this, R.string.server_synchronization_sync_failed, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }
}
