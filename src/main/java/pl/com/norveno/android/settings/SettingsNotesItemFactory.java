/*
 * Holds one replaceable factory for a settings list item. getInstance returns null until
 * registerInstance stores a non-null factory, and it does not fall back to DEFAULT_INSTANCE. The
 * base create returns null, so subclasses must override it to supply the item.
 */
package pl.com.norveno.android.settings;

import android.content.Context;

public class SettingsNotesItemFactory {

    private static SettingsNotesItemFactory instance = null;
    public static final SettingsNotesItemFactory DEFAULT_INSTANCE = new SettingsNotesItemFactory();

    protected SettingsNotesItemFactory() {}

    public SettingsAdapterItem create(Context ctx) {
        return null;
    }

    public static SettingsNotesItemFactory getInstance() {
        return instance;
    }

    public static synchronized void registerInstance(SettingsNotesItemFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException("Factory cannot be a null value.");
        }
        // Any second call throws, so the first factory registered stays for the life of the class.
        if (instance != null) {
            throw new IllegalStateException("Factory instance cannot be registered twice.");
        }
        instance = factory;
     }
}
