/*
 * Settings screen variant that builds the measurement section and handles clicks on its items.
 * prepareMeasurementSection adds a separator and four items to sAdapter, plus an item from
 * SettingsMeasurementItemFactory unless surveys are disabled. TMapSettingsItemClicked finds the
 * clicked item by position and opens the GPS quality, notifications or rangefinder configuration,
 * passing other ids to the base listener. The listener is created lazily and cached in
 * settingsClickListener.
 */
package pl.com.norveno.android.apps.mlaspro.activities;

import android.view.View;
import android.widget.AdapterView;

import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedSettingsActivity;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsMeasurementItemFactory;

public class MLasProSettingsActivity extends ExtendedSettingsActivity {
    @Override
    protected void prepareMeasurementSection() {
        // Ids GPS_QUALITY, NOTIFICATIONS and RANGEFINDER must match the switch in
        // TMapSettingsItemClicked. LOCALIZATION is handled by the base listener.
        SettingsAdapterItem item = new SettingsAdapterItem(
                SettingsAdapterItemId.LOCALIZATION,
                ItemViewType.SIMPLE_ITEM,
                R.drawable.settings_localization,
                getString(R.string.gps_localization_title),
                getString(R.string.gps_localization_description),
                null);
        SettingsAdapterItem gpsQuality = new SettingsAdapterItem(
                SettingsAdapterItemId.GPS_QUALITY,
                ItemViewType.SIMPLE_ITEM,
                R.drawable.ic_gps_quality,
                getString(R.string.settings_item_survey_gps_quality),
                getString(R.string.settings_item_desc_survey_gps_quality),
                null);

        SettingsAdapterItem notifications = new SettingsAdapterItem(
                SettingsAdapterItemId.NOTIFICATIONS,
                ItemViewType.SIMPLE_ITEM,
                R.drawable.ic_notifications,
                getString(R.string.settings_item_notifications),
                getString(R.string.settings_item_desc_notifications),
                null);

        SettingsAdapterItem rangefinder = new SettingsAdapterItem(
                SettingsAdapterItemId.RANGEFINDER,
                ItemViewType.SIMPLE_ITEM,
                R.drawable.ic_rangefinder,
                getString(R.string.layerMeasurementTool_settings_rangefinder),
                getString(R.string.settings_item_desc_rangefinder),
                null);

        // section header for the measurement items
        sAdapter.addItem(
                new SettingsAdapterItem(-1, ItemViewType.SEPARATOR_ITEM,
                        null, getString(R.string.settings_items_separator_measurements), null, null));
        // The separator has id -1 and no icon; the items then show as localization, rangefinder,
        // GPS quality, notifications, not in the order they are built.
        sAdapter.addItem(item);
        sAdapter.addItem(rangefinder);
        sAdapter.addItem(gpsQuality);
        sAdapter.addItem(notifications);
        // Added for every survey feature state other than DISABLED.
        if (!AppFeatures.getInstance().stateOfSurveys().equals(AppFeatureState.DISABLED)) {
            SettingsAdapterItem measureItem = SettingsMeasurementItemFactory.getInstance()
                    .create(this);
            sAdapter.addItem(measureItem);
        }
    }

    @Override
    protected String prepareHelpDescription() {
        // This screen has an empty help description.
        return "";
    }

    @Override
    protected AdapterView.OnItemClickListener getSettingsClickListener() {
        // Created on the first call and reused on every later call.
        if (settingsClickListener == null) {
            settingsClickListener = new TMapSettingsItemClicked();
        }
        return settingsClickListener;
    }

    protected class TMapSettingsItemClicked extends SettingsActivity.SettingsClickListener {

        protected TMapSettingsItemClicked() {
        }

        @Override
        public void onItemClick(final AdapterView<?> arg0, View arg1,
                                final int pos, long arg3) {
            // The position indexes sAdapter directly, so the separator counts as a position.
            SettingsAdapterItem item = sAdapter.get(pos);
            switch (item.getId()) {
                case SettingsAdapterItemId.GPS_QUALITY:
                    showGpsQualityConfig();
                    break;
                case SettingsAdapterItemId.NOTIFICATIONS:
                    showNotificationsConfig();
                    break;
                case SettingsAdapterItemId.RANGEFINDER:
                    showRangefinderDialog();
                    break;
                // Ids not listed here, such as LOCALIZATION, go to the base listener.
                default:
                    super.onItemClick(arg0, arg1, pos, arg3);
                    break;
            }
        }
    }
}
