/*
 * Carries the WMS layer name, the set of chosen layer names and the server to AddWMSLayerTask.
 */
package pl.com.norveno.android.libs.mlas.dialogs.utils;

import java.util.Set;

import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;

public class WMSLayerParams {
	private String layerName;
	private Set<String> selectedLayers;
	private WmsServer wmsServer;

	public WMSLayerParams(String layerName, Set<String> selectedLayers, WmsServer wmsServer) {
		super();
		this.layerName = layerName;
		// The set is stored as given, not copied, so changes made by the caller are seen by the
		// task.
		this.selectedLayers = selectedLayers;
		this.wmsServer = wmsServer;
	}

	public String getLayerName() {
		return layerName;
	}

	public Set<String> getSelectedLayers() {
		return selectedLayers;
	}

	public WmsServer getWmsServer() {
		return wmsServer;
	}
}
