/*
 * Toolbar item for the notes list. Starting it broadcasts forrest:notesList through the map
 * component's local broadcast manager. Its icon and title come from the application's R class
 * rather than this extension's.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Intent;

import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.mapview.MapComponent;

public class MLasProNotesListToolbarItem extends ToolbarItem implements MapToolStarter {	

	public static final int NOTE_SHOW_MAP_POSITION = 102;

	protected MLasProNotesListToolbarItem() {
		super(R.drawable.forest_notes, R.string.toolbar_item_notes_list);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		Intent intent = new Intent("forrest:notesList");
		mapComponent.getLocalBroadcastManager().sendBroadcast(intent);
	}

}
