package pl.com.norveno.android.settings;

import android.content.Context;

/**
 * Holds at most one registered factory for the process; subclasses supply the item by overriding
 * create.
 */
public class SettingsMeasurementItemFactory {

    private static SettingsMeasurementItemFactory instance = null;
    public static final SettingsMeasurementItemFactory DEFAULT_INSTANCE = new SettingsMeasurementItemFactory();

    protected SettingsMeasurementItemFactory() {}

    /**
     * The base factory yields no item; a registered subclass overrides this.
     */
    public SettingsAdapterItem create(Context ctx) {
        return null;
    }

    public static SettingsMeasurementItemFactory getInstance() {
        return instance;
    }

    /**
     * Accepts exactly one non-null factory; a second call throws IllegalStateException.
     */
    public static synchronized void registerInstance(SettingsMeasurementItemFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException("Factory cannot be a null value.");
        }
        if (instance != null) {
            throw new IllegalStateException("Factory instance cannot be registered twice.");
        }
        instance = factory;
    }
}
