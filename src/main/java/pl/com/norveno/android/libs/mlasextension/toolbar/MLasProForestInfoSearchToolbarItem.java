/*
 * Toolbar item for forest info search. Starting it broadcasts forrest:forestSearch, with no
 * extras, through the map component's local broadcast manager, so the receiving component performs
 * the search.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Intent;

import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;

public class MLasProForestInfoSearchToolbarItem extends ToolbarItem implements MapToolStarter {

	public MLasProForestInfoSearchToolbarItem() {
		super(R.drawable.subarea_info_search, R.string.subarea_info_search_toolbar_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		Intent intent = new Intent("forrest:forestSearch");
		mapComponent.getLocalBroadcastManager().sendBroadcast(intent);

	}

}
