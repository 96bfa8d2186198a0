/*
 * Wraps one private SharedPreferences file, named by a string resource, behind a process-wide
 * instance. getInstance returns null until initInstance runs, and each initInstance call replaces
 * the instance. When a key is absent, the getters fall back to an empty string, 0, false or an
 * empty list. GpsPropertiesKey collects the key names used with them.
 */
package pl.com.norveno.android.libs.gps.commons;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import pl.com.norveno.android.libs.gps.R;

public class GpsProperties {
    private static final String EMPTY_STRING = "";
    private static final int DEFAULT_INT = 0;
    private static final boolean DEFAULT_BOOL = false;
    private SharedPreferences sharedPrefs;
    private static GpsProperties instance = null;

    /**
     * Its keys are compile-time constants, so they are read through the class name without an
     * enclosing GpsProperties object.
     */
    final public class GpsPropertiesKey {
        public static final String longitudeParam = "longitude";
        public static final String latitudeParam = "latitude";
        
        public static final String gpsBluetoohtAddress = "gpsBluetoohtAddress";
        
        public static final String gpsBluetoohtName = "gpsBluetoohtName";

        /**
         * Used to disable showing help for internal gps api
         */
        public static final String gpsInternalApiDoNotShowHelpDialog = "gpsInternalApiDoNotShowHelpDialog";

        public static final String mockNmeaLogPath = "mockNmeaLogPath";
    }

    public static GpsProperties getInstance() {
        return instance;
    }

    public static synchronized void initInstance(Context appContext) {
        GpsProperties.instance = new GpsProperties(appContext);
    }

    private GpsProperties(Context appContext) {
        sharedPrefs = appContext.getSharedPreferences(appContext.getString(R.string.shared_prefs),
                Context.MODE_PRIVATE);
    }

    /**
     * Add/Update key/value string preference
     */
    public void putPreference(String key, String value) {
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putString(key, value);
        // commit writes synchronously and blocks the caller until the file is saved, unlike the
        // integer variant, which uses apply.
        ed.commit();
    }

    /**
     * Add/Update key/value integer preference
     */
    public void putPreference(String key, int value) {
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putInt(key, value);
        // apply updates memory at once and writes the file in the background, so a reader in the
        // same process sees the new value immediately.
        ed.apply();
    }
    
    /**
     * Add/Update key/value boolean preference
     */
    public void putPreference(String key, boolean value) {
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putBoolean(key, value);
        ed.commit();
    }
    
    public List<String> getSetPreference(String key) {
    	// An absent key gives an empty list. The list is a new copy, so changing it leaves the
    	// stored set untouched, and its order follows HashSet iteration.
    	return new ArrayList<String>(sharedPrefs.getStringSet(key, new HashSet<String>()));
    }
    
    public void putSetPreference(String key, List<String> values) {
    	// Duplicates in values collapse to one entry because the list is stored as a set, and the
    	// order is not kept.
    	sharedPrefs.edit().putStringSet(key, new HashSet<String>(values)).apply();
    }

    /**
     * Return preference string for key
     * 
     * @return stored string value or empty string
     */
    public String getPreference(String key) {
        return sharedPrefs.getString(key, EMPTY_STRING);
    }
    
    /**
     * Return preference integer for key
     * 
     * @return stored integer value or 0
     */
    public int getIntPreference(String key) {
        return sharedPrefs.getInt(key, DEFAULT_INT);
    }
    
    /**
     * Return preference boolean for key
     * 
     * @return stored boolean value or false
     */
    public boolean getBoolPreference(String key) {
        return sharedPrefs.getBoolean(key, DEFAULT_BOOL);
    }
    
}
