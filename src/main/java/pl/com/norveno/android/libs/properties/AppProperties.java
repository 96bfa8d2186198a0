/*
 * Persists application and project settings in Android SharedPreferences through one process-wide
 * instance, which initInstance must create before getInstance returns anything but null. Typed
 * getters read through private helpers that fall back to -1, false or an empty string when a key
 * is absent, and most setters go through put helpers that commit only when the new value differs
 * from what is read back. initProperties seeds defaults and the projects directory, while
 * changeProject derives per-project file paths and the EPSG code from a directory under the stored
 * external storage path. Doubles are stored as raw long bits and string arrays as one
 * semicolon-joined string.
 */
package pl.com.norveno.android.libs.properties;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.commons.epsg.EPSGProjectHelper;
import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;

public final class AppProperties {

	/**
	 * Marks "no map chosen"; it equals the -1 default of getInt, so an absent selectedMapId also
	 * reads as invalid.
	 */
	public static final int INVALID_MAP_ID = -1;
	/**
	 * Same convention as INVALID_MAP_ID, for the map's coordinate reference system.
	 */
	public static final int INVALID_MAP_CRS = -1;

	public static final String PROJECT_EXPORT_TIMESTAMP_FILE = "timestamp";

	/**
	 * Name of the cache entry placed inside each project directory by updateProjectProperties.
	 */
	private static final String CACHE_FILE_PREFIX = "cache";

	public static final String VECTOR_DB_FILE = "vectors.sqlite";
	public static final String RASTER_DB_FILE = "rasters.sqlite";
	/**
	 * Format pattern whose %d receives the raster index in getRasterDbPath(int), e.g. index 2
	 * gives rasters2.sqlite.
	 */
	public static final String RASTER_DB_TEMPLATE = "rasters%d.sqlite";
	public static final String META_DB_FILE = "meta_db.sqlite";
	/**
	 * Used directly as a preference key by the language methods rather than through the Key class.
	 */
	public static final String PROJECT_LANGUAGE_KEY = "language_key";
	/**
	 * Subdirectory under the external storage root that holds one directory per project.
	 */
	public static final String baseProjectsPath = "projects";

	/**
	 * Klucze preferencji. Uwaga! staramy się, żeby kazdy klucz był tu
	 * wymieniony.
	 */
	private final class Key {
		/**
		 * The string values below, not the field names, are what is persisted, so changing a
		 * string makes previously stored data unreachable under the new key.
		 */
		private static final String backButtonMode = "backButtonMode";

		private static final String gpsSource = "gpsSource";
		private static final String offlineMode = "offlineMode";
		private static final String invalidMapId = "invalidMapId";
		private static final String projectPathIsRestarted = "projectPathIsRestarted";

		private static final String positionTracking = "positionTracking";
		private static final String localizationEnabled = "localizationEnabled";

		private static final String currentProjectName = "currentProjectName";
		private static final String projectsPath = "projectsPath";
		private static final String baseFilePath = "baseFilePath";
		private static final String shapePath = "shapePath";
		private static final String cachePath = "cachePath";

		private static final String appPath = "appPath";
		/**
		 * The stored key is spelled exactly as this string; existing installs hold their value
		 * under it.
		 */
		private static final String exteralStoragePath = "exteralStoragePath";

		private static final String vectorDbPath = "vectorDbPath";
		private static final String rasterDbPath = "rasterDbPath";
		private static final String rasterDbPathTemplate = "rasterDbPathTemplate";
		private static final String metaDbPath = "metaDbPath";

		private static final String selectedMapId = "selectedMapId";
		private static final String selectedMapCrs = "selectedMapCrs";
		private static final String projectEpsg = "projectEpsg";
		private static final String projectProj4Def = "projectProj4Def";

		private static final String mapCenterX = "mapCenterX";
		private static final String mapCenterY = "mapCenterY";
		private static final String mapScale = "mapScale";
		private static final String mapExtentSrid = "mapExtentSrid";

		private static final String magnifierMagnification = "magnifierMagnification";
		private static final String magnifierVisibilityMode = "magnifierVisibilityMode";

		private static final String colorFilter = "colorFilter";

		private static final String toolbarFrozen = "toolbarFrozen";
		private static final String toolbarOpenedSection = "toolbarOpenedSection";
		private static final String toolbarPreferSingleColumn = "toolbarPreferSingleColumn";
		private static final String toolbarShowTitles = "toolbarShowTitles";

		private static final String measurementToolLastMode = "measurementToolLastMode";
		private static final String measurementToolBeforeLastMode = "measurementToolBeforeLastMode";
		private static final String measurementToolVisibleInfoPanels = "measurementToolVisibleInfoPanels";
		private static final String measurementToolLastRangeFinderAddress = "measurementToolLastRangeFinderAddress";
		private static final String lastAppManualSourceUrl = "lastAppManualSourceUrl";
		private static final String measurementCharset = "measurementCharset";
		/**
		 * The persisted key string differs from the field name; lookups use the string, so both
		 * must be kept as they are for existing data to be found.
		 */
		private static final String measurementAreaUnit = "measurementAreUnit";
		private static final String measurementLengthUnit = "measurementLengthUnit";

		/**
		 * Stored as a plain preference string through putString like every other string key.
		 */
		private static final String measurementServerPassCredentials = "measurementServerPassCredentials";
		private static final String measurementServerLoginCredentials = "measurementServerLoginCredentials";

		private static final String measurementToolNotifications = "measurementToolNotifications";
		private static final String measurementToolGpsIntervalTime = "measurementToolGpsIntervalTime";
		private static final String measurementToolGpsPointsToAverage = "measurementToolGpsPointsToAverage";
		private static final String measurementToolGpsPdop = "measurementToolGpsPdop";
		private static final String startupNoDataDoNotShowHelpDialog = "startupNoDataDoNotShowHelpDialog";
		private static final String newVersionAvailable = "newVersionAvailable";
		private static final String lastTimeStampOfUpdateCheck = "lastTimeStampOfUpdateCheck";
		private static final String timeOfUpdateCheck = "timeOfUpdateCheck";
		private static final String autoUpdateCheck = "autoUpdateCheck";
		private static final String ignoreLowDiscSpace = "ignoreLowDiscSpace";
		private static final String gpsInfoPanel = "gpsInfoPanel";
		private static final String lastTimeStampOfAutoNotesBackup = "lastTimeStampOfAutoNotesBackup";

		private static final String silpAddress = "silpAddress";
		private static final String silpPort = "silpPort";
		private static final String silpLogin = "silpLogin";
		private static final String silpRdlp = "silpRdlp";
		private static final String silpInspectorate = "silpInspectorate";
		private static final String silpDbName = "silpDbName";
		private static final String silpLastImportedProject = "silpLastImportedProject";
		private static final String silpLastImportedProjectIsUpdate = "silpLastImportedProjectIsUpdate";

	}

	/**
	 * Read once from a string resource in the constructor; getMeasurementCharset falls back to it
	 * when no charset has been saved.
	 */
	private String defaultCharset;

	/**
	 * Wartości domyślne.
	 */

	private static final int defIntValue = -1;
	/**
	 * These defaults are what the private getters return for an absent key; the put helpers
	 * compare against them, so writing a default to an absent key stores nothing.
	 */
	private static final float defFloatValue = -1;
	private static final boolean defBooleanValue = false;
	private static final long defLongValue = -1l;
	/**
	 * Passed to getLong as its bit pattern, so an absent double key decodes back to exactly -1.0.
	 */
	private static final double defDoubleValue = -1D;
	private static final String defStringValue = "";

	/**
	 * Returns null until initInstance has run once.
	 */
	public static synchronized AppProperties getInstance() {
		return instance;
	}

	public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener pListener) {
		// Listeners are notified of commits made by any setter here, since all of them write
		// through this same SharedPreferences object.
		appPreferences.getShared().registerOnSharedPreferenceChangeListener(pListener);
	}

	public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener pListener) {
		appPreferences.getShared().unregisterOnSharedPreferenceChangeListener(pListener);
	}

	/**
	 * Source of the SharedPreferences used by every getter and setter and of the cache directory.
	 */
	private AppPreferences appPreferences;

	/**
	 * May be called exactly once; a second call throws IllegalStateException, and a null context
	 * throws IllegalArgumentException before any state changes.
	 */
	public static synchronized void initInstance(Context ctx, String prefsName) {
		if (ctx == null) {
			throw new IllegalArgumentException("Context cannot be a null value");
		}
		if (instance != null) {
			throw new IllegalStateException(
					"Instance was already initialized");
		}
		// The application context is passed on instead of ctx, so the singleton does not hold on
		// to an activity.
		instance = new AppProperties(ctx.getApplicationContext(), prefsName);
	}

	/**
	 * Captured once at construction; later display changes are not reflected.
	 */
	private int screenDensityDpi;

	private static AppProperties instance = null;

	/**
	 * Private so that instances come only from initInstance.
	 */
	private AppProperties(Context appCtx, String prefsName) {
		appPreferences = AppPreferences.getInstance(appCtx, prefsName);

		screenDensityDpi = appCtx.getResources().getDisplayMetrics().densityDpi;
		defaultCharset = appCtx.getString(R.string.default_encoding);
	}

	public int getDensityDpi() {
		return screenDensityDpi;
	}

	/**
	 * Reads the project's "prj" file under the stored projects path and parses its content as an
	 * integer; returns 0 when the project directory or file does not exist, the file is empty, or
	 * reading throws IOException.
	 */
	public int getCrsForProject(String projectName) {
		File path;
		File file;
		int crs = 0;
		path = new File(this.getProjectsPath(), projectName);
		if (path.exists()) {
			file = new File(path, "prj");
			if (file.exists()) {
				FileReader reader = null;
				try {
					int len;
					// At most 64 characters are read in one call, so only that much of the file is
					// parsed.
					char[] buff = new char[64];
					reader = new FileReader(file);
					len = reader.read(buff);
					if (len >= 1) {
						// The text is parsed as-is, so any character other than the digits of the
						// code makes Integer.valueOf throw.
						crs = Integer.valueOf(new String(buff, 0, len));
					}
				} catch (IOException exc) {
					// do nothing
				} finally {
					// Closing happens in finally so the reader is released whichever path the try
					// takes; a close failure is ignored and crs is still returned.
					try {
						if (reader != null) {
							reader.close();
						}
					} catch (IOException exc) {
						// do nothing
					}
				}
			}
		}
		return crs;
	}

	/*
	 * Placeholdery dla pobierania preferencji
	 */

	public int getBackButtonMode() {
		return getInt(Key.backButtonMode);
	}

	public String getCachePath() {
		return getString(Key.cachePath);
	}

	public String getBaseFilePath() {
		return getString(Key.baseFilePath);
	}

	public String getVectorDbPath() {
		return getString(Key.vectorDbPath);
	}

	public String getMetaDbPath() {
		return getString(Key.metaDbPath);
	}

	public String getRasterDbPath() {
		return getRasterDbPath(0);
	}

	/**
	 * Index 0 or negative returns the plain raster database path; a positive index fills the
	 * stored template, e.g. i = 3 with template ".../rasters%d.sqlite" gives
	 * ".../rasters3.sqlite".
	 */
	public String getRasterDbPath(int i) {
		if (i > 0) {
			// Locale.getDefault() only affects how the integer is rendered in the filename.
			return String.format(Locale.getDefault(),
					getString(Key.rasterDbPathTemplate), i);
		} else {
			return getString(Key.rasterDbPath);
		}
	}

	public File getCacheDir() {
		return appPreferences.getCacheDir();
	}

	public int getGpsSource() {
		return getInt(Key.gpsSource);
	}

	public boolean getLocalizationEnabled() {
		return getBoolean(Key.localizationEnabled);
	}

	public boolean getOfflineMode() {
		return getBoolean(Key.offlineMode);
	}

	public boolean getPositionTracking() {
		return getBoolean(Key.positionTracking);
	}

	// W tym miejscu nie przewiduje wystawiania getFloat i getLong
	// W razie potrzeby trzeba to dopisać
	private boolean getBoolean(String key) {
		return appPreferences.getShared().getBoolean(key, defBooleanValue);
	}

	private int getInt(String key) {
		return appPreferences.getShared().getInt(key, defIntValue);
	}

	private float getFloat(String key) {
		return appPreferences.getShared().getFloat(key, defFloatValue);
	}

	private double getDouble(String key) {
		// Doubles have no SharedPreferences type, so the value is kept as a long holding the
		// double's bits and converted back here.
		return Double.longBitsToDouble(appPreferences.getShared().getLong(key, Double.doubleToLongBits(defDoubleValue)));
	}

	private void putDouble(Editor edit, String key, double value) {
		// Must stay paired with getDouble: the bits written here are read back with
		// Double.longBitsToDouble.
		edit.putLong(key, Double.doubleToRawLongBits(value));
	}

	public boolean mapPropertiesInitialized() {
		// Both ids must be set; an absent key also yields -1 and therefore counts as not
		// initialized.
		return getInt(Key.selectedMapId) != INVALID_MAP_ID
				&& getInt(Key.selectedMapCrs) != INVALID_MAP_CRS;
	}

	/**
	 * Throws IllegalStateException while the id is still -1, so callers should check
	 * mapPropertiesInitialized first.
	 */
	public int getSelectedMapId() {
		int id = getInt(Key.selectedMapId);
		if (INVALID_MAP_ID == id) {
			throw new IllegalStateException("Map id was not yet set");
		}
		return id;
	}

	public int getSelectedMapCrs() {
		int crs = getInt(Key.selectedMapCrs);
		if (INVALID_MAP_CRS == crs) {
			throw new IllegalStateException("Map crs was not yet set");
		}
		return crs;
	}

	private String getString(String key) {
		return appPreferences.getShared().getString(key, defStringValue);
	}

	private long getLong(String key) {
		return appPreferences.getShared().getLong(key, defLongValue);
	}

	/**
	 * Ze względu na ograniczenia implementacyjne jest JAK NAJBARDZIEJ POZYTYWNA DYKRETYWA, aby
	 * dane utrzymywane wewnątrz zbioru wartości typu string nie zawierały znaku średnika
	 */
	private String[] getStringSet(String key) {
		// Splits the single stored string on ";", so elements must not contain a semicolon; an
		// empty stored value yields a one-element array holding "".
		String stringWithContent = appPreferences.getShared().getString(key, defStringValue);
		String[] returnValues = stringWithContent.split(";");
		// A stored literal "null" is turned into a null result instead of a one-element array.
		if (returnValues.length == 1 && returnValues[0].equals("null")) {
			returnValues = null;
		}
		return returnValues;
	}

	public String getCurrentProjectName() {
		return getString(Key.currentProjectName);
	}

	public String getAppPath() {
		return getString(Key.appPath);
	}

	public String getProjectsPath() {
		return getString(Key.projectsPath);
	}

	public float getLastMapCenterX() {
		return getFloat(Key.mapCenterX);
	}

	public float getLastMapCenterY() {
		return getFloat(Key.mapCenterY);
	}

	public double getLastMapScale() {
		return getDouble(Key.mapScale);
	}

	/**
	 * Reads the same mapScale key through the float accessor, so it yields a value only where that
	 * key holds a float rather than the long bits written by setLastMapScale.
	 */
	public double getOldMapScale() {
		return getFloat(Key.mapScale);
	}

	public int getLastMapSrid() {
		return getInt(Key.mapExtentSrid);
	}

	public int getMagnifierMagnification() {
		return getInt(Key.magnifierMagnification);
	}

	public int getMagnifierVisibilityMode() {
		return getInt(Key.magnifierVisibilityMode);
	}

	public int getColorFilter() {
		return getInt(Key.colorFilter);
	}

	public boolean getToolbarFrozen() {
		return getBoolean(Key.toolbarFrozen);
	}

	public String getToolbarOpenedSection() {
		return getString(Key.toolbarOpenedSection);
	}

	public boolean getToolbarPreferSingleColumn() {
		return getBoolean(Key.toolbarPreferSingleColumn);
	}

	public boolean getToolbarShowTitles() {
		return getBoolean(Key.toolbarShowTitles);
	}

	public boolean getstartupNoDataDoNotShowHelpDialog() {
		return getBoolean(Key.startupNoDataDoNotShowHelpDialog);
	}

	public String getMeasurementToolLastMode() {
		return getString(Key.measurementToolLastMode);
	}

	public String getMeasurementToolBeforeLastMode() {
		return getString(Key.measurementToolBeforeLastMode);
	}

	public String[] getMeasurementToolVisibleInfoPanels() {
		return getStringSet(Key.measurementToolVisibleInfoPanels);
	}

	public String getmeasurementToolLastRangeFinderAddress() {
		return getString(Key.measurementToolLastRangeFinderAddress);
	}

	public String getLastAppManualSourceUrl() {
		return getString(Key.lastAppManualSourceUrl);
	}

	public String getMeasurementAreaUnit() {
		return getString(Key.measurementAreaUnit);
	}

	public String getMeasurementLengthUnit() {
		return getString(Key.measurementLengthUnit);
	}

	public String getMeasurementServerPassCredentials() {
		return getString(Key.measurementServerPassCredentials);
	}

	public String getMeasurementServerLoginCredentials() {
		return getString(Key.measurementServerLoginCredentials);
	}

	public void setExternalStoragePath(String path) {
		putString(Key.exteralStoragePath, path);
	}

	public String getExternalStoragePath() {
		return getString(Key.exteralStoragePath);
	}

	public boolean getInvalidMapId() {
		return getBoolean(Key.invalidMapId);
	}

	public void setInvalidMapId(boolean isInvalid) {
		putBoolean(Key.invalidMapId, isInvalid);
	}

	public void setProjectPathIsRestarted(boolean value) {
		putBoolean(Key.projectPathIsRestarted, value);
	}

	/**
	 * The primitive from getBoolean is autoboxed into the Boolean return type, so the result is
	 * never null.
	 */
	public Boolean getProjectPathIsRestarted() {
		return getBoolean(Key.projectPathIsRestarted);
	}

	public void changeProject(Context ctx, String projectName) {
		// An EPSG code of -1 makes updateProjectProperties read the code from the project's prj
		// file instead of writing one.
		updateProjectProperties(projectName, -1);
	}

	public void changeProject(Context ctx, String projectName, int projectEpsg) {
		updateProjectProperties(projectName, projectEpsg);
	}

	/**
	 * With a null project name nothing is staged and only an empty commit happens; otherwise the
	 * project directory is created if needed, the EPSG code is written to or read from its prj
	 * file, and all per-project paths are recomputed from it.
	 */
	private void updateProjectProperties(String projectName, int projectEpsg) {
		SharedPreferences shared = appPreferences.getShared();
		SharedPreferences.Editor editor = shared.edit();
		if (projectName != null) {
			// The base for project directories is the stored external storage path, not the
			// projectsPath key, which is overwritten further down from this same root.
			String exteralStoragePath = shared.getString(Key.exteralStoragePath,
					null);
			File rootProjectsDir = new File(exteralStoragePath,
					baseProjectsPath);
			File projectsDir = new File(rootProjectsDir, projectName);
			if (!projectsDir.exists()) {
				projectsDir.mkdirs();
			}
			File projectEpsgFile = new File(projectsDir, "prj");
			// A positive code is saved into the prj file; zero or negative means the code is taken
			// from the existing file.
			if(projectEpsg > 0) {
				EPSGProjectHelper.writeProjectEpsg(projectEpsg,
					projectEpsgFile);
			}else{
				projectEpsg = EPSGProjectHelper.readProjectEpsg(projectEpsgFile);
			}
			editor.putInt(Key.projectEpsg, projectEpsg);

			String p = projectsDir.getAbsolutePath();
			editor.putString(Key.baseFilePath, p);
			editor.putString(Key.currentProjectName, projectName);
			editor.putString(Key.projectsPath, rootProjectsDir.getAbsolutePath());

			File vectorFile = new File(p, VECTOR_DB_FILE);
			File rastersFile = new File(p, RASTER_DB_FILE);
			File metaDbFile = new File(p, META_DB_FILE);
			File cacheFile = new File(p, CACHE_FILE_PREFIX);
			// These setters commit through their own editors immediately, before the editor
			// holding projectEpsg, baseFilePath, currentProjectName and projectsPath is committed
			// below.
			AppProperties.this.setMetaDbPath(metaDbFile.getAbsolutePath());
			AppProperties.this.setVectorDbPath(vectorFile.getAbsolutePath());
			AppProperties.this.setRasterDbPath(rastersFile.getAbsolutePath());
			// The template keeps the %d placeholder, e.g. "/sd/projects/foo/rasters%d.sqlite", to
			// be filled by getRasterDbPath(int).
			AppProperties.this.setRasterDbTemplate(p + File.separator
					+ RASTER_DB_TEMPLATE);
			AppProperties.this.setCachePath(cacheFile.getAbsolutePath());
		}
		// Commits the values staged on this method's editor; the path setters above have already
		// committed theirs.
		editor.commit();
	}

	public void initProperties(Context ctx) {
		// Delegates with the root directory ContextFileHelper returns for this context.
		File rootExtDir = ContextFileHelper.getRootDir(ctx, true);
		initProperties(ctx, rootExtDir);
	}

	/**
	 * Seeds defaults on every start: shapePath is always overwritten, most other keys are written
	 * only when absent, so values the user changed survive repeated calls.
	 */
	public void initProperties(Context ctx, File rootExtDir) {
		SharedPreferences shared = appPreferences.getShared();
		SharedPreferences.Editor editor = shared.edit();
		editor.putString(
				Key.shapePath,
				Environment.getExternalStorageDirectory() + "/shape/shape/");
		if (!shared.contains(Key.localizationEnabled)) {
			editor.putBoolean(Key.localizationEnabled, false);
		}

		if (!shared.contains(Key.positionTracking)) {
			editor.putBoolean(Key.positionTracking, true);
		}

		if (!shared.contains(Key.backButtonMode)) {
			editor.putInt(Key.backButtonMode, 0);
		}

		if (!shared.contains(Key.magnifierMagnification)) {
			editor.putInt(Key.magnifierMagnification, 2);
		}

		if (!shared.contains(Key.magnifierVisibilityMode)) {
			editor.putInt(Key.magnifierVisibilityMode, 1);
		} else {
			// A stored visibility mode of 0 is migrated to 1, so 0 never survives this call.
			if (shared.getInt(Key.magnifierVisibilityMode, -1) == 0) {
				editor.putInt(Key.magnifierVisibilityMode, 1);
			}
		}

		if (!shared.contains(Key.lastTimeStampOfUpdateCheck)) {
			editor.putLong(Key.lastTimeStampOfUpdateCheck, -1);
		}

		if (!shared.contains(Key.autoUpdateCheck)) {
			editor.putBoolean(Key.autoUpdateCheck, true);
		}

		if (!shared.contains(Key.timeOfUpdateCheck)) {
			// One week in milliseconds: 1000 * 60 * 60 * 24 * 7 = 604800000, which still fits in
			// an int before widening to long.
			editor.putLong(Key.timeOfUpdateCheck, (1000 * 60 * 60 * 24 * 7));
		}

		if (!shared.contains(Key.toolbarPreferSingleColumn)) {
			editor.putBoolean(Key.toolbarPreferSingleColumn, true);
		}
		if (!shared.contains(Key.toolbarShowTitles)) {
			editor.putBoolean(Key.toolbarShowTitles, true);
		}
		// Measurement (pomiary LT) properties
		if (!shared.contains(Key.measurementToolGpsIntervalTime)) {
			editor.putInt(Key.measurementToolGpsIntervalTime, 3);
		}
		if (!shared.contains(Key.measurementToolGpsPointsToAverage)) {
			editor.putInt(Key.measurementToolGpsPointsToAverage, 10);
		}
		if (!shared.contains(Key.measurementToolGpsPdop)) {
			editor.putFloat(Key.measurementToolGpsPdop, 5);
		}
		if (!shared.contains(Key.measurementToolNotifications)) {
			String[] notif = { "VIBRATE", "SOUND" };
			// putStringSet commits on its own editor right away, so these list defaults are saved
			// even before the batch commit at the end; {"VIBRATE","SOUND"} is stored as
			// "VIBRATE;SOUND".
			this.putStringSet(Key.measurementToolNotifications, notif);
		}
		if (!shared.contains(Key.measurementToolVisibleInfoPanels)) {
			this.putStringSet(Key.measurementToolVisibleInfoPanels,
					new String[] {});
		}

		if (!shared.contains(Key.selectedMapId)) {
			editor.putInt(Key.selectedMapId, AppProperties.INVALID_MAP_ID);
		}

		if (!shared.contains(Key.selectedMapCrs)) {
			editor.putInt(Key.selectedMapCrs, AppProperties.INVALID_MAP_CRS);
		}

		if (!shared.contains(Key.projectPathIsRestarted)) {
			editor.putBoolean(Key.projectPathIsRestarted, false);
		}

		if (!shared.contains(Key.gpsInfoPanel)) {
			editor.putBoolean(Key.gpsInfoPanel, true);
		}

		// Only an existing value is rewritten: "ha" or "m2" in any letter case is replaced by the
		// matching AreaUnits constant's toString(); other values are left alone. The defaults
		// passed to getString are not reached because of the contains check.
		if (shared.contains(Key.measurementAreaUnit)) {
			if (shared.getString(Key.measurementAreaUnit, "ha").equalsIgnoreCase("ha")) {
				editor.putString(Key.measurementAreaUnit, AreaUnits.HECTARE.toString());
			} else if (shared.getString(Key.measurementAreaUnit, "m2").equalsIgnoreCase("m2")) {
				editor.putString(Key.measurementAreaUnit, AreaUnits.SQ_METER.toString());
			}
		}

		if (!shared.contains(Key.measurementLengthUnit)) {
			editor.putString(Key.measurementLengthUnit, LengthUnits.METER.toString());
		}

		// Set only on first run; later calls keep the stored root even if rootExtDir differs.
		if (!shared.contains(Key.exteralStoragePath)) {
			editor.putString(Key.exteralStoragePath, rootExtDir.getAbsolutePath());
		}
		// The projects directory under rootExtDir is created on every call whether or not its path
		// is already stored.
		File projDir = new File(rootExtDir, baseProjectsPath);
		if (!projDir.exists()) {
			projDir.mkdirs();
		}

		if (!shared.contains(Key.projectsPath)) {
			editor.putString(Key.projectsPath, projDir.getAbsolutePath());
		}

		editor.commit();
	}

	public boolean propertiesInitialized() {
		// True only once updateProjectProperties has stored a base path, i.e. after a project was
		// selected with a non-null name.
		return !(getBaseFilePath().isEmpty());
	}

	private void putBoolean(String key, boolean value) {
		// Skips the write when the value equals what getBoolean reads, e.g. putBoolean(key, false)
		// on an absent key stores nothing because the default is already false.
		if (getBoolean(key) != value) {
			Editor editor = appPreferences.getShared().edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
	}

	private void putInt(String key, int value) {
		if (getInt(key) != value) {
			Editor editor = appPreferences.getShared().edit();
			editor.putInt(key, value);
			editor.commit();
		}
	}

	private void putFloat(String key, float value) {
		if (getFloat(key) != value) {
			Editor editor = appPreferences.getShared().edit();
			editor.putFloat(key, value);
			editor.commit();
		}
	}

	private void putString(String key, String value) {
		// StringUtils.equals compares against the stored string or "" when absent, so writing ""
		// to an absent key leaves it absent.
		if (!StringUtils.equals(getString(key), value)) {
			Editor editor = appPreferences.getShared().edit();
			editor.putString(key, value);
			editor.commit();
		}
	}

	private void putLong(String key, long value) {
		if (getLong(key) != value) {
			Editor editor = appPreferences.getShared().edit();
			editor.putLong(key, value);
			editor.commit();
		}
	}

	/**
	 * Unlike the other put helpers this always commits, without comparing to the stored value.
	 * Null and empty elements are dropped and the rest joined with ";", e.g. {"a", "", "b"}
	 * becomes "a;b"; a null or empty array stores "".
	 */
	private void putStringSet(String key, String[] value) {
		String stringToPrefs = "";
		if (value != null && value.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (String s : value) {
				if (!StringUtils.isNullOrEmpty(s)) {
					sb.append(s);
					sb.append(";");
				}
			}
			if (sb.length() > 0) {
				// Removes the trailing separator added after the last element.
				sb.replace(sb.length() - 1, sb.length(), "");
			}
			stringToPrefs = sb.toString();
		}
		Editor editor = appPreferences.getShared().edit();
		editor.putString(key, stringToPrefs);
		editor.commit();
	}

	public String getSilpAddress() {
		return getString(Key.silpAddress);
	}

	public int getSilpPort() {
		return getInt(Key.silpPort);
	}

	public String getSilpLogin() {
		return getString(Key.silpLogin);
	}

	public String getSilpRdlp() {
		return getString(Key.silpRdlp);
	}

	public int getProjectEpsg() {
		return getInt(Key.projectEpsg);
	}

	public String getProjectProj4Def() {
		return getString(Key.projectProj4Def);
	}

	public void setProjectProj4Def(String value) {
		putString(Key.projectProj4Def, value);
	}

	public int getSilpInspectorate() {
		return getInt(Key.silpInspectorate);
	}

	public String getSilpDbName() {
		return getString(Key.silpDbName);
	}

	public String getSilpLastImportedProject() {
		return getString(Key.silpLastImportedProject);
	}

	public boolean getSilpLastImportedProjectIsUpdate() {
		return getBoolean(Key.silpLastImportedProjectIsUpdate);
	}

	public String getMeasurementCharset() {
		String lastCharset = getString(Key.measurementCharset);
		// An absent or empty saved charset falls back to the resource default read in the
		// constructor.
		if (StringUtils.isNullOrEmpty(lastCharset)) {
			lastCharset = defaultCharset;
		}
		return lastCharset;
	}

	public long getLastTimeStampOfUpdateCheck() {
		return this.getLong(Key.lastTimeStampOfUpdateCheck);
	}

	public void setLastTimeStampOfUpdateCheck(long time) {
		this.putLong(Key.lastTimeStampOfUpdateCheck, time);
	}

	public long getTimeOfUpdateCheck() {
		return this.getLong(Key.timeOfUpdateCheck);
	}

	public void setTimeOfUpdateCheck(long time) {
		this.putLong(Key.timeOfUpdateCheck, time);
	}

	public boolean getAutoUpdateCheck() {
		// Both the stored flag and the app-wide update feature must be enabled; turning the
		// feature off overrides a true preference without changing it.
		return this.getBoolean(Key.autoUpdateCheck)
				&& AppFeatures.getInstance().stateOfAppUpdates()
						.equals(AppFeatureState.ENABLED);
	}

	public void setAutoUpdateCheck(boolean state) {
		this.putBoolean(Key.autoUpdateCheck, state);
	}

	public boolean getNewVersionAvailable() {
		return this.getBoolean(Key.newVersionAvailable);
	}

	public void setNewVersionAvailable(boolean value) {
		this.putBoolean(Key.newVersionAvailable, value);
	}

	/*
	 * Placeholdery dla ustawiania preferencji
	 */

	public void setAppPath(String appPath) {
		this.putString(Key.appPath, appPath);
	}

	public void setBackButtonMode(int value) {
		this.putInt(Key.backButtonMode, value);
	}

	private void setVectorDbPath(String vectorDbPath) {
		this.putString(Key.vectorDbPath, vectorDbPath);
	}

	private void setMetaDbPath(String metaDbPath) {
		this.putString(Key.metaDbPath, metaDbPath);
	}

	private void setCachePath(String cachePath) {
		this.putString(Key.cachePath, cachePath);
	}

	private void setRasterDbPath(String rasterDbPath) {
		this.putString(Key.rasterDbPath, rasterDbPath);
	}

	private void setRasterDbTemplate(String rasterDbTemplate) {
		this.putString(Key.rasterDbPathTemplate, rasterDbTemplate);
	}

	public void setOfflineMode(boolean value) {
		this.putBoolean(Key.offlineMode, value);
	}

	public void setPositionTracking(boolean value) {
		this.putBoolean(Key.positionTracking, value);
	}

	public void setLocalizationEnabled(boolean enabled) {
		this.putBoolean(Key.localizationEnabled, enabled);
	}

	public void setGpsSource(int value) {
		this.putInt(Key.gpsSource, value);
	}

	public void setSelectedMapId(int value) {
		this.putInt(Key.selectedMapId, value);
	}

	public void setSelectedMapCrs(int value) {
		this.putInt(Key.selectedMapCrs, value);
	}

	public void setLastMapPlacement(double mapCenterX, double mapCenterY, double mapScale, int crs) {
		// Both coordinates at -1, the same value an absent center reads as, are treated as no
		// placement and nothing is saved.
		if (mapCenterX == -1 && mapCenterY == -1) {
			return;
		}
		Editor editor = appPreferences.getShared().edit();
		// Center coordinates are narrowed to float on storage, while the scale keeps full double
		// precision through putDouble.
		editor.putFloat(Key.mapCenterX, (float) mapCenterX);
		editor.putFloat(Key.mapCenterY, (float) mapCenterY);
		putDouble(editor, Key.mapScale, mapScale);
		editor.putInt(Key.mapExtentSrid, crs);

		editor.commit();
	}

	public void setLastMapScale(double value) {
		// Writes the double bits directly and commits without comparing to the old value.
		Editor editor = appPreferences.getShared().edit();
		this.putDouble(editor, Key.mapScale, value);
		editor.commit();
	}

	public void setMagnifierMagnification(int value) {
		this.putInt(Key.magnifierMagnification, value);
	}

	public void setMagnifierVisibilityMode(int mode) {
		this.putInt(Key.magnifierVisibilityMode, mode);
	}

	public void setColorFilter(int value) {
		this.putInt(Key.colorFilter, value);
	}

	public void setToolbarFrozen(boolean value) {
		this.putBoolean(Key.toolbarFrozen, value);
	}

	public void setToolbarOpenedSection(String value) {
		this.putString(Key.toolbarOpenedSection, value);
	}

	public void setToolbarPreferSingleColumn(boolean value) {
		this.putBoolean(Key.toolbarPreferSingleColumn, value);
	}

	public void setToolbarShowTitles(boolean value) {
		this.putBoolean(Key.toolbarShowTitles, value);
	}

	public void setStartupNoDataDoNotShowHelpDialog(boolean value) {
		this.putBoolean(Key.startupNoDataDoNotShowHelpDialog, value);
	}

	public void setMeasurementToolLastMode(String measurementToolLastMode) {
		// mapScale stays untouched here; only the mode history keys change.
		String lastMode = this.getString(Key.measurementToolLastMode);
		// The argument must be non-null. The previous mode moves to the "before last" slot only
		// when the mode really changes, ignoring case; repeating the same mode keeps the older
		// history.
		if (!measurementToolLastMode.equalsIgnoreCase(lastMode)) {
			this.putString(Key.measurementToolBeforeLastMode, lastMode);
		}
		this.putString(Key.measurementToolLastMode, measurementToolLastMode);
	}

	public void setMeasurementToolVisibleInfoPanels(
			String[] measurementToolVisibleInfoPanels) {
		this.putStringSet(Key.measurementToolVisibleInfoPanels, measurementToolVisibleInfoPanels);
	}

	public void setMeasurementToolLastRangeFinderAddress(
			String measurementToolLastRangeFinderAddress) {
		this.putString(Key.measurementToolLastRangeFinderAddress,
				measurementToolLastRangeFinderAddress);
	}

	public void setLastAppManualSourceUrl(String url) {
		this.putString(Key.lastAppManualSourceUrl, url);
	}

	public void setSilpAddress(String value) {
		this.putString(Key.silpAddress, value);
	}

	public void setSilpPort(int value) {
		this.putInt(Key.silpPort, value);
	}

	public void setSilpLogin(String value) {
		this.putString(Key.silpLogin, value);
	}

	public void setSilpRdlp(String value) {
		this.putString(Key.silpRdlp, value);
	}

	/**
	 * The Integer is unboxed for putInt, so a null argument throws NullPointerException.
	 */
	public void setSilpInspectorate(Integer value) {
		this.putInt(Key.silpInspectorate, value);
	}

	public void setSilpDbName(String value) {
		this.putString(Key.silpDbName, value);
	}

	public void setSilpLastImportedProject(String value) {
		this.putString(Key.silpLastImportedProject, value);
	}

	public void setSilpLastImportedProjectIsUpdate(boolean value) {
		this.putBoolean(Key.silpLastImportedProjectIsUpdate, value);
	}

	public void setMeasurementCharset(String value) {
		this.putString(Key.measurementCharset, value);
	}

	public void setMeasurementAreaUnit(String value) {
		// Stored upper-cased, so the value must be non-null; e.g. "ha" is saved as "HA".
		this.putString(Key.measurementAreaUnit, value.toUpperCase());
	}

	public void setMeasurementLengthUnit(String value) {
		this.putString(Key.measurementLengthUnit, value.toUpperCase());
	}

	public void setMeasurementServerPassCredentials(String pass) {
		this.putString(Key.measurementServerPassCredentials, pass);
	}

	public void setMeasurementServerLoginCredentials(String login) {
		this.putString(Key.measurementServerLoginCredentials, login);
	}

	public void setIgnoreLowDiscSpace(boolean value) {
		this.putBoolean(Key.ignoreLowDiscSpace, value);
	}

	public boolean getIgnoreLowDiscSpace() {
		return this.getBoolean(Key.ignoreLowDiscSpace);
	}

	public void setGpsInfoPanelVisibility(boolean value) {
		this.putBoolean(Key.gpsInfoPanel, value);
	}

	public boolean getGpsInfoPanelVisibility() {
		return this.getBoolean(Key.gpsInfoPanel);
	}

	public void setLastTimeStampOfAutoNotesBackup(long time) {
		this.putLong(Key.lastTimeStampOfAutoNotesBackup, time);
	}

	public long getLastTimeStampOfAutoNotesBackup() {
		return this.getLong(Key.lastTimeStampOfAutoNotesBackup);
	}

	public void setLanguage(String languageKey) {
		// Stores through putString, which skips the write when the new value equals the stored one
		// or "" for an absent key; so setLanguage("") on a fresh install leaves isLanguageSet
		// false.
		this.putString(PROJECT_LANGUAGE_KEY, languageKey);
	}

	public String getLanguage() {
		// Falls back to "en" rather than the empty-string default the other string getters use.
		return appPreferences.getShared().getString(PROJECT_LANGUAGE_KEY, "en");
	}

	public boolean isLanguageSet() {
		// Checks presence only, so a stored empty language still counts as set.
		return appPreferences.getShared()
				.contains(PROJECT_LANGUAGE_KEY);
	}
}
