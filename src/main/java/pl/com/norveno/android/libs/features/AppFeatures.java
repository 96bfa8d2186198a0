/*
 * Process-wide access point that reports each application feature's state by reading a string
 * resource and converting its code with AppFeatureState. initInstance must run before getInstance,
 * which otherwise throws IllegalStateException. Initialization also builds an AppFeaturesList,
 * which checks the configured resource values and throws if one holds a state its feature does not
 * allow. Every state is read again on each call, and the survey sub-features report DISABLED
 * whenever surveys are disabled.
 */
package pl.com.norveno.android.libs.features;

import android.content.Context;

import pl.com.norveno.android.libs.R;

public class AppFeatures {
	
	private static AppFeatures instance;

	/**
	 * Static so getFeatureState can reach it; each initInstance call replaces it with the new
	 * context.
	 */
	private static Context appContext;
	
	private AppFeatures(Context context) {
		appContext = context;
		// Built only for the validation it runs in its constructor; the object itself is
		// discarded.
		new AppFeaturesList(context);
	}
	
	public static AppFeatures getInstance(){
		if (instance == null) throw new IllegalStateException("AppFeatures is not initialized");
		return instance;
	}

	public static void initInstance(Context context) {
		instance = new AppFeatures(context);
	}
	
	/**
	 * Unknown codes throw IllegalArgumentException from valueOfByresource.
	 */
	private AppFeatureState getFeatureState(Integer feature) {
		return AppFeatureState.valueOfByresource(appContext.getString(feature));
	}
	
	public AppFeatureState stateOfMapPicker() {
		return getFeatureState(R.string.app_feature_map_picker);
	}
	public AppFeatureState stateOfRasterLayers() {
		return getFeatureState(R.string.app_feature_rasters);
	}
	
	public AppFeatureState stateOfVectorLayers() {
		return getFeatureState(R.string.app_feature_vectors);
	}
	
	public AppFeatureState stateOfOnlineLayers() {
		return getFeatureState(R.string.app_feature_online_layers);
	}
	
	public AppFeatureState stateOfTCloudAccess() {
		return getFeatureState(R.string.app_feature_tcloud_access);
	}
	
	public AppFeatureState stateOfDropboxSupport() {
		return getFeatureState(R.string.app_feature_dropbox_support);
	}
	
	public AppFeatureState stateOfMapLayerAttributes() {
		return getFeatureState(R.string.app_feature_map_layer_attributes);
	}
	
	public AppFeatureState stateOfMapLayersStyles() {
		return getFeatureState(R.string.app_feature_map_layer_styles);
	}
	
	public AppFeatureState stateOfCacheDownload() {
		return getFeatureState(R.string.app_feature_cache_download);
	}
	
	public AppFeatureState stateOfSurveys() {
		return getFeatureState(R.string.app_feature_survey);
	}
	
	public AppFeatureState stateOfSurveyLayerStyles() {
		// For example, survey "F" gives DISABLED whatever the styles resource holds; survey "RO"
		// falls through to the styles resource, which may yield ENABLED.
		return stateOfSurveys().equals(AppFeatureState.DISABLED) ? 
				AppFeatureState.DISABLED : getFeatureState(R.string.app_feature_survey_layer_styles);
	}
	
	public AppFeatureState stateOfSurveyLayerAttributes() {
		return stateOfSurveys().equals(AppFeatureState.DISABLED) ? 
				AppFeatureState.DISABLED : getFeatureState(R.string.app_feature_survey_layer_attributes);
	}
	
	public AppFeatureState stateOfProjectsManager() {
		return getFeatureState(R.string.app_feature_projects_manager);
	}
	
	public AppFeatureState stateOfAdvancedGpsReceiver() {
		return getFeatureState(R.string.app_feature_advanced_gps_receiver);
	}
	
	public AppFeatureState stateOfSurveyEncoding() {
		return stateOfSurveys().equals(AppFeatureState.DISABLED) ? 
				AppFeatureState.DISABLED : getFeatureState(R.string.app_feature_survey_encoding);
	}
	
	public AppFeatureState stateOfAppUpdates() {
		return getFeatureState(R.string.app_feature_app_updates);
	}
	
	/**
	 * This resource and the DXF one are not listed in AppFeaturesList, so a bad value shows up
	 * only when these methods are called.
	 */
	public AppFeatureState stateOfGroupRasterImport() {
		return getFeatureState(R.string.app_feature_import_group_of_rasters);
	}
	
	public AppFeatureState stateOfDXFImport() {
		return getFeatureState(R.string.app_feature_import_dxf);
	}
}
