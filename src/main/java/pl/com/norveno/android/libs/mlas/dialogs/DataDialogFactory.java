package pl.com.norveno.android.libs.mlas.dialogs;

/**
 * Creates the data management dialog. An application registers its own factory once, before the
 * default one is registered.
 */
public class DataDialogFactory {

    private static DataDialogFactory instance = null;
    public static final DataDialogFactory DEFAULT_INSTANCE = new DataDialogFactory();

    protected DataDialogFactory() {}

    public DataDialog createDataDialog() {
        return new DataDialog();
    }

    public static DataDialogFactory getInstance() {
        return instance;
    }

    public static synchronized void registerInstance(DataDialogFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException("Factory cannot be a null value.");
        }
        if (instance != null) {
            throw new IllegalStateException("Factory instance cannot be registered twice.");
        }
        instance = factory;
    }
}
