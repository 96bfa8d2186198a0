/*
 * Toolbar entry that, when started as a map tool, asks the app to open the storage list by sending
 * the "forrest:storageList" action through the map component's local broadcast manager.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Intent;

import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.mapview.MapComponent;

public class MLasProStorageListToolbarItem extends ToolbarItem implements MapToolStarter {

	protected MLasProStorageListToolbarItem() {
		super(R.drawable.storage_icon, R.string.toolbar_item_storage_list);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("forrest:storageList"));
	}
}
