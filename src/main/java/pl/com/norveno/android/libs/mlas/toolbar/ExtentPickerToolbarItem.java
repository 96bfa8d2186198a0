/*
 * Toolbar item that starts the extent picker by a local broadcast of the
 * "mapView:startExtentPicker" action. From the map toolbar it sends no extras; from the context
 * toolbar it converts the touch point to map coordinates and adds it as "centerPoint".
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Intent;
import android.graphics.PointF;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class ExtentPickerToolbarItem extends ToolbarItem implements
		MapToolStarter, ContextToolStarter {

	public ExtentPickerToolbarItem() {
		super(R.drawable.measure_area, R.string.extent_picker_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		mapComponent.getLocalBroadcastManager().sendBroadcast(
				new Intent("mapView:startExtentPicker"));

	}

	@Override
	public void startContextTool(MapComponent mapComponent, PointF touchPoint) {

		// Converts from screen pixels, so the receiver gets a map position rather than the screen
		// point.
		MapPoint centerPoint = mapComponent.getMapViewSettings()
				.mapCoordsFromScreenCoords(touchPoint.x, touchPoint.y);

		Intent extentPickerIntent = new Intent("mapView:startExtentPicker");
		extentPickerIntent.putExtra("centerPoint", centerPoint);
		mapComponent.getLocalBroadcastManager().sendBroadcast(extentPickerIntent);

	}
}
