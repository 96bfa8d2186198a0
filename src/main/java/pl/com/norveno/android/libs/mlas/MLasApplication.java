/*
 * Application class that installs multidex and, in onCreate, builds the app-wide singletons in a
 * fixed order: feature flags, a wrapping crash handler, the coordinate file finder, preferences,
 * language, the GPS factory and constellation helper, then extensions and command factories.
 * Extensions are registered after GpsComponentFactory is initialized because registering them adds
 * readers to that factory. Storage-dependent components are set up only when external storage is
 * mounted writable. The current project may then be reopened from the root directory. Protected
 * hooks let a subclass replace preferences setup, the registrations or component initialization.
 */
package pl.com.norveno.android.libs.mlas;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.gps.commons.ConstellationHelper;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.mlas.commons.AppUncaughtExceptionHandler;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.tileproviders.TemporaryBitmapPool;

public class MLasApplication extends MultiDexApplication {
	
	private static final String PREFERENCES_NAME = "mLas-android";
    
    public static final String LANGUAGE_KEY = "language_key";
    public static final String LANGUAGE_PREFERENCES_KEY = "language_preferences_key";

    /**
     * With a language stored, applies it to the resources' locale, falling back to "en" when the
     * stored value is empty. Otherwise it only stores a language, and that language is always "pl"
     * because every other system language is replaced by it.
     */
    public void setLanguage(){
        if(AppProperties.getInstance().isLanguageSet()){
            Resources  res = getResources();
            DisplayMetrics dm =  res.getDisplayMetrics();
            android.content.res.Configuration conf = res.getConfiguration();
            conf.locale = new Locale(!"".equals(AppProperties.getInstance().getLanguage()) ? AppProperties.getInstance().getLanguage() : "en");
            res.updateConfiguration(conf, dm);
        } else {
            Resources r = this.getApplicationContext().getResources();
            Configuration conf = r.getConfiguration();
            // Keeps the first two characters of the system locale, e.g. "en_US" gives "en".
            String language = conf.locale.toString().toLowerCase().substring(0, 2);
            if(!language.equalsIgnoreCase("pl")) language = "pl";
            AppProperties.getInstance().setLanguage(language);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Reapplies the stored language, since an incoming configuration can carry a different
        // locale from the one set earlier.
        setLanguage();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads classes from the secondary dex files here, so that they are available before
        // onCreate runs.
        MultiDex.install(this);
    }


    protected void initAppProperties(){
		AppProperties.initInstance(this, PREFERENCES_NAME);
	}
	
	@Override
	public void onCreate() {
        super.onCreate();

        Log.d(TAG,"mLas application - start: "+this.getApplicationInfo().toString());

        AppFeatures.initInstance(getApplicationContext());

       	// The previous default handler is passed to the new handler instead of being dropped.
       	Thread.setDefaultUncaughtExceptionHandler(new AppUncaughtExceptionHandler(this, Thread.getDefaultUncaughtExceptionHandler()));

		SRSTransformation.registerFileFinderIfNeeded(this.getApplicationContext());
		
		// Preferences are created only once. The default area unit is filled in only on that first
		// creation and only when none is stored.
		if (AppProperties.getInstance() == null) {
			initAppProperties();
	    	if (StringUtils.isNullOrEmpty(AppProperties.getInstance().getMeasurementAreaUnit())) {
	    		AppProperties.getInstance().setMeasurementAreaUnit(getString(R.string.default_area_unit));
	    	}
		}

        // Needs AppProperties, so it runs after the preferences instance exists.
        setLanguage();

		GpsComponentFactory.initInstance(getApplicationContext());
		ConstellationHelper.initInstance(this.getApplicationContext());

		registerExtensions();
		registerCommandFactories(CommandFactoryContainer.getInstance());

        if (checkForStorageAvailability()) {
            initializeComponents(getApplicationContext());
            // When the project is outside the default location, no project files are found and a
            // current project name is stored, three things happen: the storage path is reset to
            // the root directory, the same project is reopened with its EPSG code, and it is
            // flagged as restarted.
            if (!StorageHelper.isProjectInDefaultLocation(this.getApplicationContext()) &&
                    !StorageHelper.areThereProjectFiles() && !StringUtils.isNullOrEmpty(AppProperties.getInstance().getCurrentProjectName())) {
            	AppProperties.getInstance().setExternalStoragePath(ContextFileHelper.getRootDir(this.getApplicationContext(), true).getAbsolutePath());
            	AppProperties.getInstance().changeProject(this.getApplicationContext(), AppProperties.getInstance().getCurrentProjectName(), AppProperties.getInstance().getProjectEpsg());
                AppProperties.getInstance().setProjectPathIsRestarted(true);
            }
        }
	}

	/**
	 * Returns true only for MEDIA_MOUNTED; a read-only state or any other state returns false.
	 */
	private boolean checkForStorageAvailability(){
		boolean mExternalStorageAvailable;
		boolean mExternalStorageWriteable;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
        return mExternalStorageAvailable && mExternalStorageWriteable;
    }
	
	@Override
	public void onTerminate() {
		Log.d(TAG,"mLas mini - start");
		super.onTerminate();
	}
	
	protected void registerCommandFactories(CommandFactoryContainer factoryContainer) {
		MLasExtensionManager.registerCommandFactories(factoryContainer);
	}
	
	protected void registerExtensions() {
		MLasExtensionManager.registerExtensions();
	}
	
	/**
	 * Runs only when storage is writable. AppProperties.getInstance() is non-null here because
	 * onCreate created the instance earlier.
	 */
	protected void initializeComponents(Context appContext) {
    	DeviceMemoryClass.initInstance(appContext);
    	AppProperties.getInstance().initProperties(appContext);
    	TemporaryBitmapPool.initInstance();
    	MapComponent.initInstance(appContext);	
    }

    private static final boolean DEBUG = false;
    static final String TAG = MLasApplication.class.getSimpleName();
}
