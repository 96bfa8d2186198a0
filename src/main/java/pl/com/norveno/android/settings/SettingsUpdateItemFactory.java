package pl.com.norveno.android.settings;

import android.content.Context;

/**
 * Holds at most one registered factory for the process; subclasses supply the item by overriding
 * create.
 */
public class SettingsUpdateItemFactory {

    private static SettingsUpdateItemFactory instance = null;
    public static final SettingsUpdateItemFactory DEFAULT_INSTANCE = new SettingsUpdateItemFactory();

    protected SettingsUpdateItemFactory() {}

    /**
     * The base factory yields no item; a registered subclass overrides this.
     */
    public SettingsAdapterItem create(Context ctx) {
        return null;
    }

    public static SettingsUpdateItemFactory getInstance() {
        return instance;
    }

    /**
     * Accepts exactly one non-null factory; a second call throws IllegalStateException.
     */
    public static synchronized void registerInstance(SettingsUpdateItemFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException("Factory cannot be a null value.");
        }
        if (instance != null) {
            throw new IllegalStateException("Factory instance cannot be registered twice.");
        }
        instance = factory;
    }
}
