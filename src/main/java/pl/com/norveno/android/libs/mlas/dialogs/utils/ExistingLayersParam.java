/*
 * Holds the layer ids and their shared LayerType for one AddExistingMapLayersTask run.
 */
package pl.com.norveno.android.libs.mlas.dialogs.utils;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.Layer.LayerType;

public class ExistingLayersParam {
	private List<Integer> layerIds;
	private LayerType layerType;

	public ExistingLayersParam(List<Integer> layerIds, LayerType layerType) {
		super();
		// Copied, so later changes to the caller's list do not alter the task input; a null list
		// throws here.
		this.layerIds = new ArrayList<Integer>(layerIds);
		this.layerType = layerType;
	}

	public List<Integer> getLayerIds() {
		return layerIds;
	}

	public LayerType getLayerType() {
		return layerType;
	}
}
