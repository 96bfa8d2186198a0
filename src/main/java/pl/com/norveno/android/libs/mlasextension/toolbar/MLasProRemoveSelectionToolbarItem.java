/*
 * Toolbar item labelled with the remove-selection option. Starting it only broadcasts
 * forrest:removeSelection, with no extras, on the map component's local broadcast manager.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Intent;

import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;

public class MLasProRemoveSelectionToolbarItem extends ToolbarItem implements MapToolStarter {

	public MLasProRemoveSelectionToolbarItem() {
		super(R.drawable.remove_selection, R.string.subarea_info_search_option_remove_selection);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		Intent intent = new Intent("forrest:removeSelection");
		mapComponent.getLocalBroadcastManager().sendBroadcast(intent);
	}

}
