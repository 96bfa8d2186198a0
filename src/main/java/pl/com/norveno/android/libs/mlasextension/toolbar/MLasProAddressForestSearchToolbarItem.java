/*
 * Toolbar item with the address forest search icon and title. Starting it only broadcasts the
 * forrest:forestSearchByAddress action on the map component's local broadcast manager, so the
 * search itself is left to whatever receiver handles that action.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Intent;

import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;

public class MLasProAddressForestSearchToolbarItem extends ToolbarItem implements
		MapToolStarter {

	public MLasProAddressForestSearchToolbarItem() {
		super(R.drawable.adress_forest_search, R.string.adress_forest_search_tool_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		Intent coordinateToolIntent = new Intent("forrest:forestSearchByAddress");
		mapComponent.getLocalBroadcastManager().sendBroadcast(coordinateToolIntent);
	}

}
