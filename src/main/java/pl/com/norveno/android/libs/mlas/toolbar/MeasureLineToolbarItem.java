/*
 * Toolbar item that starts line measuring by broadcasting "mapView:startMeasureLine" on the map's
 * local broadcast manager. The context version also adds the touch point as the "startingPoint"
 * extra.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Intent;
import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class MeasureLineToolbarItem extends ToolbarItem implements ContextToolStarter, MapToolStarter {

	public MeasureLineToolbarItem() {
		super(R.drawable.measure_line, R.string.measure_line_tool_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:startMeasureLine"));
	}

	@Override
	public void startContextTool(MapComponent mapComponent, PointF touchPoint) {
		
		Intent measureLineIntent = new Intent("mapView:startMeasureLine");
		// The PointF is sent as it is, in screen pixels, not converted to map coordinates.
		measureLineIntent.putExtra("startingPoint", touchPoint);
		mapComponent.getLocalBroadcastManager().sendBroadcast(measureLineIntent);
	}
	
}
