/*
 * Toolbar item that starts area measuring by broadcasting "mapView:startMeasureArea" on the map's
 * local broadcast manager. The context version also adds the touch point as the "startingPoint"
 * extra.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Intent;
import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class MeasureAreaToolbarItem extends ToolbarItem implements ContextToolStarter, MapToolStarter {

	public MeasureAreaToolbarItem() {
		super(R.drawable.measure_area, R.string.measure_area_tool_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:startMeasureArea"));
	}

	@Override
	public void startContextTool(MapComponent mapComponent, PointF touchPoint) {
		
		Intent measureLineIntent = new Intent("mapView:startMeasureArea");
		// The PointF is sent as it is, in screen pixels, not converted to map coordinates.
		measureLineIntent.putExtra("startingPoint", touchPoint);
		mapComponent.getLocalBroadcastManager().sendBroadcast(measureLineIntent);
	}

}
