package pl.com.norveno.android.amldata.dataimport;

import java.util.List;

/**
 * What the import steps need of the running import: its resources (raw SQL templates, strings), its progress
 * reporting and the predefined styles of the imported layers.
 */
public interface AMLDatabaseImportContext {

	String getResourceEntryName(int resId);

	String getStringResources(int stringResId);

	String getTextFromRawResources(int rawResId);

	void publishProgress(String info);

	List<PredefinedMapLayerStyleDefinition> getPredefinedStyleDefinitions();
}
