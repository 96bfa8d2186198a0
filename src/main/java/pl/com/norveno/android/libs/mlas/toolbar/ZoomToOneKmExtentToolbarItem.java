/*
 * A context-tool item that locally broadcasts mapView:zoomTo1KmExtent with the touched screen
 * point as the centerPoint extra; it implements ContextToolStarter, not MapToolStarter, so it is
 * started with a touch point.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Intent;
import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class ZoomToOneKmExtentToolbarItem extends ToolbarItem implements
		ContextToolStarter {

	public ZoomToOneKmExtentToolbarItem() {
		super(R.drawable.zoom_to_1km_extent, R.string.zoom_to_1km_extent);
	}

	@Override
	public void startContextTool(MapComponent mapComponent, PointF touchPoint) {
		Intent intent = new Intent("mapView:zoomTo1KmExtent");
		intent.putExtra("centerPoint", touchPoint);
		mapComponent.getLocalBroadcastManager().sendBroadcast(intent);
	}

}
