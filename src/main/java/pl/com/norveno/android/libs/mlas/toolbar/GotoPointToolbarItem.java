/*
 * Toolbar item for going to a point. From the map toolbar it broadcasts "goto:showGotoListDialog"
 * through the MapComponent singleton. From the context toolbar it hands the touch point to the
 * map's GotoObjectMapComponent, which adds and selects it.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Intent;
import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

public class GotoPointToolbarItem extends ToolbarItem implements MapToolStarter,
		ContextToolStarter {

	public GotoPointToolbarItem() {
		super(R.drawable.goto_point_selected, R.string.goto_toolbar_item_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		MapComponent.getInstance()
				.getLocalBroadcastManager()
				.sendBroadcast(
						new Intent("goto:showGotoListDialog"));
	}

	@Override
	public void startContextTool(MapComponent mapComponent, PointF touchPoint) {
		
		GotoObjectMapComponent gotoPointComponent = 
				mapComponent.getMapViewComponents().getComponent(GotoObjectMapComponent.class);
		// Passes the raw screen coordinates of the long press.
		gotoPointComponent.addScreenPointAndSelect(touchPoint.x, touchPoint.y);
	}

}
