/*
 * Supplies the settings-list row for the server login credentials, using this extension's icon,
 * title and description in place of the base factory's row; callers go through the shared
 * INSTANCE.
 */
package pl.com.norveno.android.libs.mlasextension.settings;

import android.content.Context;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsLoginCredentialsItemFactory;

/**
 * Settings row (id 13, LOGIN_CREDENTIALS) that opens the sync-server login dialog.
 */
public class SettingsLoginCredentialsMlasProItemFactory extends SettingsLoginCredentialsItemFactory {

    public static final SettingsLoginCredentialsMlasProItemFactory INSTANCE = new SettingsLoginCredentialsMlasProItemFactory();

    /**
     * Protected, so only subclasses and this package can create more instances; other callers use
     * INSTANCE.
     */
    protected SettingsLoginCredentialsMlasProItemFactory() {}

    @Override
    public SettingsAdapterItem create(Context context) {
        // Each call builds a new item and reads both texts through the given context, so they
        // follow that context's current locale.
        return new SettingsAdapterItem(13, 0, R.drawable.settings_login_credentials,
                                       context.getString(R.string.server_login_credentials_title),
                                       context.getString(R.string.settings_login_credentials_description),
                                       null);
    }
}
