/*
 * Tracks two dirty flags, one for geometry and one for attributes, and reports the feature as
 * changed when either is set. The flags survive recreation because onSaveInstanceState writes them
 * to a Bundle and the constructor reads them back.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.os.Bundle;

public class SurveyChangeWatcher {

	private static final String SURVEY_GEOMETRY_HAS_CHANGED_KEY = "surveyGeometryHasChangedKey";
	private static final String SURVEY_ATTRIBUTES_HAS_CHANGED_KEY = "surveyAttributesHasChangedKey";
	
	private boolean geometryHasChanged = false;
	private boolean attributesHasChanged = false;
	
	public SurveyChangeWatcher(Bundle inState) {
		if (inState != null) {
			geometryHasChanged = inState.getBoolean(SURVEY_GEOMETRY_HAS_CHANGED_KEY, false);
			attributesHasChanged = inState.getBoolean(SURVEY_ATTRIBUTES_HAS_CHANGED_KEY, false);
		}
	}
	
	public void onSaveInstanceState(Bundle outBundle) {
		outBundle.putBoolean(SURVEY_GEOMETRY_HAS_CHANGED_KEY, geometryHasChanged);
		outBundle.putBoolean(SURVEY_ATTRIBUTES_HAS_CHANGED_KEY, attributesHasChanged);
	}
	
	public void geometryChanged() {
		geometryHasChanged = true;
	}
	
	/**
	 * Resets only the geometry flag; nothing here resets the attribute flag, so once attributes
	 * change, isFeatureChanged stays true.
	 */
	public void geometryCleared() {
		geometryHasChanged = false;
	}
	
	public void attributesChanged() {
		attributesHasChanged = true;
	}
	
	public boolean isFeatureChanged() {
		return geometryHasChanged || attributesHasChanged;
	}
}
