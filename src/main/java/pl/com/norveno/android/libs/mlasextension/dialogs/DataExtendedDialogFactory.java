/*
 * Overrides createDataDialog from DataDialogFactory so that it returns a DataExtendedDialog,
 * shared through one INSTANCE.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialogFactory;

/**
 * Creates the extended data dialog (data import and SILP configuration).
 */
public class DataExtendedDialogFactory extends DataDialogFactory {

    public static final DataExtendedDialogFactory INSTANCE = new DataExtendedDialogFactory();

    /**
     * Protected so callers use INSTANCE while subclasses can still extend the factory.
     */
    protected DataExtendedDialogFactory() {}

    @Override
    public DataDialog createDataDialog() {
        return new DataExtendedDialog();
    }
}
