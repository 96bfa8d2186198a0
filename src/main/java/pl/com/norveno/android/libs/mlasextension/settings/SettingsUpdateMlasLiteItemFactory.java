/*
 * Supplies the settings-list row that leads to the application update screen, using this
 * extension's icon and strings in place of the base factory's; callers use the shared INSTANCE.
 */
package pl.com.norveno.android.libs.mlasextension.settings;

import android.content.Context;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsUpdateItemFactory;

/**
 * Settings row Update (id 12), which opens the update screen.
 */
public class SettingsUpdateMlasLiteItemFactory extends SettingsUpdateItemFactory {

    public static final SettingsUpdateMlasLiteItemFactory INSTANCE = new SettingsUpdateMlasLiteItemFactory();

    /**
     * Protected: outside subclasses and this package, INSTANCE is the only way to get this
     * factory.
     */
    protected SettingsUpdateMlasLiteItemFactory() {}

    @Override
    public SettingsAdapterItem create(Context context) {
        return new SettingsAdapterItem(12, 0, R.drawable.settings_update,
                                       context.getString(R.string.app_update_title),
                                       context.getString(R.string.settings_update_description),
                                       null);
    }
}
