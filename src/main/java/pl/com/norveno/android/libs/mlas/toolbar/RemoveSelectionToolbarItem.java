/*
 * Map toolbar item that clears the current selection; it has no context form, and the factory
 * offers it only among the forest tools.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class RemoveSelectionToolbarItem extends ToolbarItem implements
		MapToolStarter {

	public RemoveSelectionToolbarItem() {
		super(R.drawable.remove_selection, R.string.subarea_info_search_option_remove_selection);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {

		mapComponent.getSelectionLayerManager().clearSelection();
	
	}
}
