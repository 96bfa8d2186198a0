/*
 * Customizes the base mLAS application startup by wrapping the base extension registration between
 * this app's early and late registrations. After the base components are initialized, it installs
 * a converter pool, opens the default map project and registers the license and multimedia
 * singletons. This app's command factories are registered before the base ones.
 */
package pl.com.norveno.android.apps.mlaspro;

import android.content.Context;

import pl.com.norveno.android.apps.mlaspro.db.MLasProDbConverterPool;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.mapdata.db.converters.DbConverterPoolHelper;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.MLasApplication;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

public class MLasProApplication extends MLasApplication {

    /**
     * EPSG coordinate reference system code passed with the project name when the default project
     * is opened.
     */
    private static final int DEFAULT_PROJECT_EPSG = 2180;
    private static final String DEFAULT_PROJECT_NAME = "main";

    @Override
    protected void registerExtensions() {
        // The late step runs after the base registration, so its feature check sees whatever state
        // the base class has set up by then.
        MLasProExtensionManager.registerExtensions();
        super.registerExtensions();
        MLasProExtensionManager.registerLateExtensions();
    }

    @Override
    protected void initializeComponents(Context appContext) {
        super.initializeComponents(appContext);

        // Installed before the project is opened on the next line, so the pool is already in place
        // during that call.
        DbConverterPoolHelper.initInstance(new MLasProDbConverterPool());

        // NO_LISTENER opens the project without a completion callback.
        MapProjectManager.openProject(DEFAULT_PROJECT_NAME, DEFAULT_PROJECT_EPSG, getApplicationContext(), MapProjectManager.NO_LISTENER);

        AppLicenseRegistrationModule.registerInstance(appContext);
        MultimediaStorage.registerInstance(appContext);
    }

    @Override
    protected void registerCommandFactories(CommandFactoryContainer factoryContainer) {
        MLasProExtensionManager.registerCommandFactories(factoryContainer);
        super.registerCommandFactories(factoryContainer);
    }
}
