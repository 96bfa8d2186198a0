package pl.com.norveno.android.libs.mlasextension.activities;

import pl.com.norveno.android.amldata.LayerAttributeValue;

/**
 * Host of the survey attribute rows: opens the files of a multimedia attribute or adds a new one.
 */
public interface SurveyAttributesListener {
	void openMultimediaAttribute(LayerAttributeValue attribute);

	void addNewMultimediaItem(LayerAttributeValue attribute);
}
