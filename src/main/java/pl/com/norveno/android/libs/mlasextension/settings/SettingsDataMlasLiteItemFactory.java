/*
 * Overrides create from SettingsDataItemFactory so that its one INSTANCE builds the Data settings
 * row from this library's drawable and string resources.
 */
package pl.com.norveno.android.libs.mlasextension.settings;

import android.content.Context;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsDataItemFactory;

/**
 * Settings row Data (id 2), which opens data management.
 */
public class SettingsDataMlasLiteItemFactory extends SettingsDataItemFactory {

    public static final SettingsDataMlasLiteItemFactory INSTANCE = new SettingsDataMlasLiteItemFactory();

    protected SettingsDataMlasLiteItemFactory() {}

    @Override
    public SettingsAdapterItem create(Context context) {
        // The id 2 marks the Data row; the 0 and the trailing null are passed to
        // SettingsAdapterItem as they stand.
        return new SettingsAdapterItem(2, 0, R.drawable.settings_data,
                                       context.getString(R.string.data),
                                       context.getString(R.string.data_description),
                                       null);
    }
}
