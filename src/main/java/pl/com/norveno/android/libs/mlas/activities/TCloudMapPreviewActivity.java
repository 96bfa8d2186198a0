/*
 * Lets the user pick a map extent on a preview map and then opens TCloudLayerSelectionActivity
 * with that extent's WKT geometry and SRID. onCreate starts an ExtentPickerTool, or restores the
 * map state after recreation. The picked extent comes back through
 * ExtentPickerDelegate.handleExtentPicked, which either goes straight to the selection screen or
 * first shows a data-overwrite warning with a "do not ask again" choice. After that warning, the
 * geometry travels as extraData in a local broadcast with action "doNotAskAgainDialogKey", which
 * ExtentPickerReceiver handles. That receiver is registered only between onResume and onPause.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.DoNotAskAgainWarningDialog;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.PreviewMapView;
import pl.com.norveno.android.mapview.maptools.ExtentPickerTool;

/**
 * Activity for selecting region of interest (map extent) for tCloud.
 */
public class TCloudMapPreviewActivity extends Activity {
    /**
     * Preference key that decides whether the warning is shown; the dialog is given the same key
     * as saveChoiceKey.
     */
    private static final String SHOW_OVERWRITE_WARNING_PREF = "showTCloudOverwriteWarning";

    private PreviewMapView mapView;
    /**
     * One receiver instance, registered in onResume and unregistered in onPause.
     */
    private ExtentPickerReceiver receiver = new ExtentPickerReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView. The overlay mode lets the
        // action bar float over the map.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_osm_preview);
        setTitle(R.string.tcloud_activity_title);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mapView = (PreviewMapView) findViewById(R.id.preview_map_view);
        mapView.setExtentPickerDelegate(new ExtentPickerDelegate());
        ((TextView) mapView.findViewById(R.id.map_preview_text)).setText(R.string.tcloud_preview_text);
        // A restored map keeps its saved state; only a fresh start launches a new extent picker.
        if (savedInstanceState != null) {
            mapView.onRestoreInstanceState(savedInstanceState);
        } else {
            mapView.executeCustomTool(new ExtentPickerTool());
        }
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The action bar's up arrow just closes this screen.
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        mapView.pause();
        // Unregistered here, so a "doNotAskAgainDialogKey" broadcast sent while the activity is
        // paused is not handled.
        MapComponent.getInstance().getLocalBroadcastManager()
                .unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The filter action matches the one checked in ExtentPickerReceiver.onReceive.
        MapComponent.getInstance().getLocalBroadcastManager()
                .registerReceiver(receiver,
                        new IntentFilter("doNotAskAgainDialogKey")
                );
        mapView.resume();
    }

    @Override
    protected void onDestroy() {
        // Releases the map view's resources once the activity is gone.
        mapView.recycle();
        super.onDestroy();
    }

    private void goToSelectionActivity(String restrictingWkt, int srid) {
        Intent selectTCloudLayersIntent = new Intent(this, TCloudLayerSelectionActivity.class);
        // These extra keys are the ones TCloudLayerSelectionActivity.onCreate reads.
        selectTCloudLayersIntent.putExtra("geometryWkt", restrictingWkt);
        selectTCloudLayersIntent.putExtra("srid", srid);
        startActivity(selectTCloudLayersIntent);
    }

    /**
     * Callbacks the map view uses to start the picker again and to report a finished pick.
     */
    private class ExtentPickerDelegate extends PreviewMapView.ExtentPickerDelegate {

        @Override
        public void startExtentPickerTool() {
            mapView.executeCustomTool(new ExtentPickerTool());
        }

        @Override
        public void startExtentPickerToolFor(MapPoint mapPoint) {
            // Starts a picker from the given map point instead of the default start.
            mapView.executeCustomTool(new ExtentPickerTool(mapPoint));
        }

        @Override
        public void handleExtentPicked(String geometryString, int srid) {
            // Whether the warning appears depends on the SHOW_OVERWRITE_WARNING_PREF preference,
            // checked through the dialog class.
            if (DoNotAskAgainWarningDialog.shouldBeShown(
                    TCloudMapPreviewActivity.this, SHOW_OVERWRITE_WARNING_PREF)) {
                DoNotAskAgainWarningDialog dialog = new DoNotAskAgainWarningDialog();
                // Geometry and SRID are packed under the same keys that ExtentPickerReceiver reads
                // back from the broadcast's "extraData" bundle.
                Bundle extraData = new Bundle(2);
                extraData.putString("geometryWkt", geometryString);
                extraData.putInt("srid", srid);
                Bundle dialogArgs = new Bundle(5);
                dialogArgs.putBoolean("showCancelButton", true);
                dialogArgs.putString("saveChoiceKey", SHOW_OVERWRITE_WARNING_PREF);
                dialogArgs.putBundle("extraData", extraData);
                dialogArgs.putString("dialogTitle", getString(R.string.data_overwrite_title));
                dialogArgs.putString("warningMsg",
                        getString(R.string.tcloud_overwrite_data_warning_message));
                dialog.setArguments(dialogArgs);
                dialog.show(getFragmentManager(), DoNotAskAgainWarningDialog.TAG);
            } else {
                // With the warning turned off, the selection screen opens at once with the picked
                // extent.
                goToSelectionActivity(geometryString, srid);
            }
        }
    }

    private class ExtentPickerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the dialog's action is acted on.
            if ("doNotAskAgainDialogKey".equals(intent.getAction())) {
                Bundle extras = intent.getBundleExtra("extraData");
                // A broadcast without the extraData bundle is ignored, so no selection screen
                // opens.
                if (extras != null) {
                    goToSelectionActivity(extras.getString("geometryWkt"), extras.getInt("srid"));
                }
            }
        }
    }
}
