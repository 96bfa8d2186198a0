/*
 * Holds the static hooks that the application calls during startup to swap base mLAS factories and
 * dialogs for extended versions. registerExtensions registers the release version and replaces the
 * toolbar, map, dialog, settings and SHP import factories through each base type's
 * registerInstance. registerLateExtensions runs after the base registration and adds an RTK GPS
 * reader only when a feature flag allows it. registerCommandFactories maps seven base command
 * factory classes to the extended commands' FACTORY objects in the container the application
 * passes in.
 */
package pl.com.norveno.android.apps.mlaspro;

import pl.com.norveno.android.amldata.dataimport.ShpFileImportTaskFactory;
import pl.com.norveno.android.apps.mlaspro.activities.commands.StartMLasProAboutActivityCommand;
import pl.com.norveno.android.apps.mlaspro.activities.commands.StartMLasProUpdateActivityCommand;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.activities.commands.StartUpdateActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.commons.AppRelease;
import pl.com.norveno.android.libs.mlas.commons.AppReleaseVersion;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialogFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommandFacotry;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartNotesSettingsCommandFactory;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItemListFactory;
import pl.com.norveno.android.libs.mlasextension.amldataimport.ShpFileImportExtendedTask;
import pl.com.norveno.android.libs.mlasextension.components.GotoObjectExtendedMapComponentFactory;
import pl.com.norveno.android.libs.mlasextension.dialogs.DataExtendedDialogFactory;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowMlasProCrashReportDialogCommand;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowMlasProDataManagementDialogCommand;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.StartExtLayerMeasurementCommand;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.StartMlasProNotesSettingsCommand;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowExtLoginCredentialsDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowLoginCredentialsDialogCommandFactory;
import pl.com.norveno.android.libs.mlasextension.settings.SettingsDataMlasLiteItemFactory;
import pl.com.norveno.android.libs.mlasextension.settings.SettingsLoginCredentialsMlasProItemFactory;
import pl.com.norveno.android.libs.mlasextension.settings.SettingsMeasurementMlasItemFactory;
import pl.com.norveno.android.libs.mlasextension.settings.SettingsNotesMlasProItemFactory;
import pl.com.norveno.android.libs.mlasextension.settings.SettingsUpdateMlasLiteItemFactory;
import pl.com.norveno.android.libs.mlasextension.toolbar.MLasProToolbarItemListFactory;
import pl.com.norveno.android.libs.rtk.RtkGpsReader;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponentFactory;
import pl.com.norveno.android.settings.SettingsDataItemFactory;
import pl.com.norveno.android.settings.SettingsLoginCredentialsItemFactory;
import pl.com.norveno.android.settings.SettingsMeasurementItemFactory;
import pl.com.norveno.android.settings.SettingsNotesItemFactory;
import pl.com.norveno.android.settings.SettingsUpdateItemFactory;

/**
 * Configure and inject extensions into mLAS application.
 */
public final class MLasProExtensionManager {

    /**
     * Release descriptor with an identifier and a display name, shared by every call to
     * registerExtensions.
     */
    private static final AppReleaseVersion MLAS_PRO = new AppReleaseVersion("MLAS_PRO", "mLas Inżynier Pro");

    public static void registerExtensions() {
        // The release version is registered first, before any factory is swapped.
        AppRelease.registerVersion(MLAS_PRO);
        
        // Each registerInstance call here makes the base factory type hand out the extended
        // singleton in place of the default one.
        ToolbarItemListFactory.registerInstance(MLasProToolbarItemListFactory.INSTANCE);
        
        // Unlike the other registrations, this one creates a new instance on each call to
        // registerExtensions.
        GotoObjectMapComponentFactory.registerInstance(new GotoObjectExtendedMapComponentFactory());
        DataDialogFactory.registerInstance(DataExtendedDialogFactory.INSTANCE);
        
        //settings
        SettingsDataItemFactory.registerInstance(SettingsDataMlasLiteItemFactory.INSTANCE);
        SettingsMeasurementItemFactory.registerInstance(SettingsMeasurementMlasItemFactory.INSTANCE);
        SettingsNotesItemFactory.registerInstance(SettingsNotesMlasProItemFactory.INSTANCE);
        SettingsLoginCredentialsItemFactory.registerInstance(SettingsLoginCredentialsMlasProItemFactory.INSTANCE);
        SettingsUpdateItemFactory.registerInstance(SettingsUpdateMlasLiteItemFactory.INSTANCE);
        
        // SHP file imports go through the extended task's default factory.
        ShpFileImportTaskFactory.registerInstance(ShpFileImportExtendedTask.DEFAULT_FACTORY);
        
        // Marks the GPS info panel as available on the shared GPS component factory.
        GpsComponentFactory.getInstance().setAvailabilityOfGpsInfoPanel(true);
        
    }

    /**
     * Kept apart from registerExtensions because the application calls it only after the base
     * class has registered its own extensions.
     */
    public static void registerLateExtensions() {
        // The RTK reader is added only when the advanced GPS receiver feature is exactly ENABLED.
        // Any other state leaves the GPS component factory without it.
        if(AppFeatures.getInstance().stateOfAdvancedGpsReceiver().equals(AppFeatureState.ENABLED)) {
            GpsComponentFactory.getInstance().registerGpsComponent(new RtkGpsReader());
        }
    }    
    
    /**
     * Each call uses a base factory class as the key and pairs it with the matching extended
     * command's FACTORY. This way code that looks up the base factory type gets the extended
     * command.
     */
    public static void registerCommandFactories(CommandFactoryContainer factoryContainter) {
    	factoryContainter.registerFactory(StartAppAboutActivityCommandFactory.class,
				StartMLasProAboutActivityCommand.FACTORY);
    	factoryContainter.registerFactory(StartUpdateActivityCommandFactory.class,
				StartMLasProUpdateActivityCommand.FACTORY);
    	factoryContainter.registerFactory(ShowDataManagementDialogCommandFactory.class,
				ShowMlasProDataManagementDialogCommand.FACTORY);
    	factoryContainter.registerFactory(ShowCrashReportDialogCommandFactory.class,
				ShowMlasProCrashReportDialogCommand.FACTORY);
    	// The key class name is spelled StartLayerMeasurementCommandFacotry and must stay as it
    	// stands to match the base type.
    	factoryContainter.registerFactory(StartLayerMeasurementCommandFacotry.class,
				StartExtLayerMeasurementCommand.FACTORY);
    	factoryContainter.registerFactory(StartNotesSettingsCommandFactory.class,
				StartMlasProNotesSettingsCommand.FACTORY);
    	factoryContainter.registerFactory(ShowLoginCredentialsDialogCommandFactory.class,
				ShowExtLoginCredentialsDialogCommand.FACTORY);
    }    
}
