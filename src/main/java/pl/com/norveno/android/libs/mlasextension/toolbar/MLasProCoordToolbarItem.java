package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Intent;
import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.toolbar.ContextToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * This toolbar item broadcasts a request to start the coordinate tool,
 * passing the tapped map point as a PointF when started from the context menu
 */
public class MLasProCoordToolbarItem extends ToolbarItem implements ContextToolStarter, MapToolStarter {

	protected MLasProCoordToolbarItem() {
		super(R.drawable.coord, R.string.measure_coord_tool_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		// Started from the toolbar, the intent carries no "centerPoint" extra.
		Intent coordinateToolIntent = new Intent("forrest:startCoordinateTool");
		mapComponent.getLocalBroadcastManager().sendBroadcast(coordinateToolIntent);
	}

	@Override
	public void startContextTool(MapComponent mapComponent, PointF touchMapCoords) {
		Intent coordinateToolIntent = new Intent("forrest:startCoordinateTool");
		// A copy of the point is sent, so later changes to touchMapCoords do not reach the extra.
		// The key must match what the listener reads.
		coordinateToolIntent.putExtra("centerPoint", new PointF(touchMapCoords.x, touchMapCoords.y));
		mapComponent.getLocalBroadcastManager().sendBroadcast(coordinateToolIntent);
	}
}
