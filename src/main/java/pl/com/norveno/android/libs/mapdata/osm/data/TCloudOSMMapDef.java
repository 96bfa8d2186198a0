package pl.com.norveno.android.libs.mapdata.osm.data;

import java.util.List;

/**
 * The map definition of a TCloud OSM package (SldInfo): its language and layers with styles.
 */
public class TCloudOSMMapDef {

	private String language;
	private List<TCloudOSMMapLayerDef> layerDefs;

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public List<TCloudOSMMapLayerDef> getLayerDefs() {
		return layerDefs;
	}

	public void setLayerDefs(List<TCloudOSMMapLayerDef> layerDefs) {
		this.layerDefs = layerDefs;
	}
}
