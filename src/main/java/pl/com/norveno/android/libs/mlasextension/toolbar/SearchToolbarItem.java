/*
 * Toolbar item whose map tool only broadcasts the "mapView:search" action through the map
 * component's local broadcast manager, with its icon and title taken from the extension's
 * resources.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Intent;

import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;

public class SearchToolbarItem extends ToolbarItem implements MapToolStarter {

	public SearchToolbarItem() {
		super(R.drawable.new_search,
				R.string.search_vectors_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:search"));
	}
}
