/*
 * Supplies the settings-list row for the survey tool options, using this extension's icon and
 * strings in place of the base factory's; callers use the shared INSTANCE.
 */
package pl.com.norveno.android.libs.mlasextension.settings;

import android.content.Context;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsMeasurementItemFactory;

/**
 * Settings row of the survey tool options (id 10).
 */
public class SettingsMeasurementMlasItemFactory extends SettingsMeasurementItemFactory {

    public static final SettingsMeasurementMlasItemFactory INSTANCE = new SettingsMeasurementMlasItemFactory();

    protected SettingsMeasurementMlasItemFactory() {}

    @Override
    public SettingsAdapterItem create(Context context) {
        // Texts are resolved through the given context on every call, so each call builds a new
        // item in the context's current locale.
        return new SettingsAdapterItem(10, 0, R.drawable.settings_measurement,
                                       context.getString(R.string.measurement_settings_title),
                                       context.getString(R.string.measurement_settings_description),
                                       null);
    }
}
