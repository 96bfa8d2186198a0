/*
 * Extends the base settings screen with a reduced set of map options and forwards layer-export
 * choices to the measurement management dialog. prepareMapOptions fills the shared settings
 * adapter, and the remaining methods start the GPS quality, notification and rangefinder
 * configuration screens.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Fragment;
import android.content.Intent;

import pl.com.norveno.android.libs.mlas.activities.GPSQualityActivity;
import pl.com.norveno.android.libs.mlas.activities.NotificationConfigActivity;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.dialogs.utils.RangefinderDialogHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.MeasureManagementDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.MeasurementExportDialog;
import pl.com.norveno.android.settings.SettingsAdapterItem;

public class ExtendedSettingsActivity extends SettingsActivity implements MeasurementExportDialog.ExportMeasurementDialogFeedback {

    /**
     * Adds four map entries to the shared adapter: offline mode, a toggle initialised from the map
     * component, followed by magnifier, color filter and cache clearing, each described by its own
     * string or helper.
     */
    @Override
    protected void prepareMapOptions() {
        sAdapter.addItem(new SettingsAdapterItem(0, 1,
                R.drawable.settings_offline_mode, getString(R.string.offline_mode), getString(R.string.offline_mode_description),
                mapComponent.isOfflineMode()));
        sAdapter.addItem(new SettingsAdapterItem(6, 0, R.drawable.settings_magnifier,
                getString(R.string.mapviewmagnifiersettings_title), getString(R.string.mapviewmagnifiersettings_description), null));
        sAdapter.addItem(new SettingsAdapterItem(7, 0, R.drawable.settings_color_filter,
                getString(R.string.settings_color_filter), prepareColorFilterDescription(), null));
        sAdapter.addItem(new SettingsAdapterItem(9, 4, R.drawable.settings_cache,
                getString(R.string.clear_cache_dialog_title), prepareClearCacheDescription(), null));
    }

    /**
     * The export dialog reports to this activity, which passes the picked layers and photo choice
     * on to the fragment tagged "dialogFragment". If that fragment is not a
     * MeasureManagementDialog, an IllegalStateException is thrown.
     */
    @Override
    public void onExportLayersPicked(String[] layerList, boolean shouldIncludePhotos) {
        Fragment fragment = getFragmentManager().findFragmentByTag("dialogFragment");

        if (fragment instanceof MeasureManagementDialog) {
            ((MeasureManagementDialog) fragment).onExportLayersPicked(layerList, shouldIncludePhotos);
        } else {
            throw new IllegalStateException("Measurements list does not support layer management");
        }
    }

    protected void showGpsQualityConfig() {
        Intent intent = new Intent(this, GPSQualityActivity.class);
        startActivity(intent);
    }

    protected void showNotificationsConfig() {
        Intent intent = new Intent(this, NotificationConfigActivity.class);
        startActivity(intent);
    }

    /**
     * The helper decides between showing the rangefinder dialog and the Bluetooth configuration.
     */
    protected void showRangefinderDialog() {
        RangefinderDialogHelper.showRangefinderDialogOrBluetoothConfig(this);
    }
}
