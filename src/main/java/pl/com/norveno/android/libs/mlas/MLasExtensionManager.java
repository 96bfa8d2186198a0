package pl.com.norveno.android.libs.mlas;

import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.amldata.dataimport.ShpFileImportTask;
import pl.com.norveno.android.amldata.dataimport.ShpFileImportTaskFactory;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsReaderBluetooth;
import pl.com.norveno.android.libs.gps.service.GpsReaderInternal;
import pl.com.norveno.android.libs.gps.service.GpsReaderMock;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.commons.AppRelease;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialogFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowLoginCredentialsDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowLoginCredentialsDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommandFacotry;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartNotesSettingsCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartNotesSettingsCommandFactory;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponentFactory;
import pl.com.norveno.android.settings.SettingsDataItemFactory;
import pl.com.norveno.android.settings.SettingsLoginCredentialsItemFactory;
import pl.com.norveno.android.settings.SettingsMeasurementItemFactory;
import pl.com.norveno.android.settings.SettingsNotesItemFactory;

/**
 * Fills the app's extension points with default implementations and maps command factory types to
 * their factories. registerExtensions first checks that an application release was registered. It
 * then sets each factory singleton only when none is present, so an instance registered earlier is
 * kept. Finally it adds GPS readers to GpsComponentFactory, which must already be initialized.
 * registerCommandFactories stores six factories in the given container, keyed by their factory
 * class.
 */
public final class MLasExtensionManager {
    /**
     * MLasApplication.onCreate reaches this through its registerExtensions hook, after
     * GpsComponentFactory.initInstance has run.
     */
    public static void registerExtensions() {
        // Fails with IllegalStateException before anything is registered, so AppRelease must hold
        // a version before this method is called.
        if (!AppRelease.wasVersionRegistered()) {
            throw new IllegalStateException("There is not registered version of application");
        }
        // Each null check leaves a previously registered instance in place; only a missing
        // instance is replaced by the default.
        if(RecordSelectionServiceFactory.getInstance() == null) {
            RecordSelectionServiceFactory.registerInstance(RecordSelectionServiceFactory.DEFAULT_INSTANCE);
        }
        if(GotoObjectMapComponentFactory.getInstancel() == null) {
            GotoObjectMapComponentFactory.registerInstance(GotoObjectMapComponentFactory.DEFAULT_INSTANCE);
        }
        if(DataDialogFactory.getInstance() == null){
            DataDialogFactory.registerInstance(DataDialogFactory.DEFAULT_INSTANCE);
        }
        if(ShpFileImportTaskFactory.getInstance() == null) {
            // The default here comes from the task class, ShpFileImportTask.DEFAULT_FACTORY, and
            // not from the factory class.
            ShpFileImportTaskFactory.registerInstance(ShpFileImportTask.DEFAULT_FACTORY);
        }
        if(SettingsDataItemFactory.getInstance() == null) {
            SettingsDataItemFactory.registerInstance(SettingsDataItemFactory.DEFAULT_INSTANCE);
        }
        if(SettingsMeasurementItemFactory.getInstance() == null) {
            SettingsMeasurementItemFactory.registerInstance(SettingsMeasurementItemFactory.DEFAULT_INSTANCE);
        }
        if(SettingsNotesItemFactory.getInstance() == null) {
            SettingsNotesItemFactory.registerInstance(SettingsNotesItemFactory.DEFAULT_INSTANCE);
        }
        if(SettingsLoginCredentialsItemFactory.getInstance() == null) {
            SettingsLoginCredentialsItemFactory.registerInstance(SettingsLoginCredentialsItemFactory.DEFAULT_INSTANCE);
        }
        // These readers are registered on every call, unlike the factories above.
        GpsComponentFactory.getInstance().registerGpsComponent(new GpsReaderInternal(true));
        // Four readers are added: two internal readers that differ only in their constructor flag,
        // a Bluetooth reader and a mock reader.
        GpsComponentFactory.getInstance().registerGpsComponent(new GpsReaderInternal(false));
        GpsComponentFactory.getInstance().registerGpsComponent(new GpsReaderBluetooth());
        GpsComponentFactory.getInstance().registerGpsComponent(new GpsReaderMock());
    }

    /**
     * Each entry pairs a factory type's class with the FACTORY constant of the command that
     * factory builds. The container receives all six entries in this order.
     */
    public static void registerCommandFactories(CommandFactoryContainer factoryContainer) {
        factoryContainer.registerFactory(StartAppAboutActivityCommandFactory.class, StartAppAboutActivityCommand.FACTORY);
        factoryContainer.registerFactory(ShowDataManagementDialogCommandFactory.class, ShowDataManagementDialogCommand.FACTORY);
        factoryContainer.registerFactory(ShowCrashReportDialogCommandFactory.class, ShowCrashReportDialogCommand.FACTORY);
        factoryContainer.registerFactory(StartLayerMeasurementCommandFacotry.class, StartLayerMeasurementCommand.FACTORY);
        factoryContainer.registerFactory(ShowLoginCredentialsDialogCommandFactory.class, ShowLoginCredentialsDialogCommand.FACTORY);
        factoryContainer.registerFactory(StartNotesSettingsCommandFactory.class, StartNotesSettingsCommand.FACTORY);
    }
}
