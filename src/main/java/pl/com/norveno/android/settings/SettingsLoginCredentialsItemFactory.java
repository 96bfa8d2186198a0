/*
 * Holds one process-wide factory for a settings list item that is set once and then read.
 * getInstance returns null until registerInstance succeeds, and it never falls back to
 * DEFAULT_INSTANCE. The base create returns null, so a subclass must override it to build the
 * item.
 */
package pl.com.norveno.android.settings;

import android.content.Context;

public class SettingsLoginCredentialsItemFactory {

    private static SettingsLoginCredentialsItemFactory instance = null;
    public static final SettingsLoginCredentialsItemFactory DEFAULT_INSTANCE = new SettingsLoginCredentialsItemFactory();

    protected SettingsLoginCredentialsItemFactory() {}

    public SettingsAdapterItem create(Context ctx) {
        return null;
    }

    public static SettingsLoginCredentialsItemFactory getInstance() {
        return instance;
    }

    public static synchronized void registerInstance(SettingsLoginCredentialsItemFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException("Factory cannot be a null value.");
        }
        // A second registration fails even when it passes the same factory, so the first
        // registered factory stays in place.
        if (instance != null) {
            throw new IllegalStateException("Factory instance cannot be registered twice.");
        }
        instance = factory;
     }
}
