/*
 * A map-tool item that broadcasts a mapView:zoomToFullExtent intent through the map component's
 * local broadcast manager; the zoom itself is left to whichever receiver handles that action.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Intent;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class ZoomToFullExtentToolbarItem extends ToolbarItem implements
		MapToolStarter {
	@SuppressWarnings("unused")
	private static final String TAG = ZoomToFullExtentToolbarItem.class.getSimpleName();

	public ZoomToFullExtentToolbarItem() {
		super(R.drawable.zoom_to_full_extent, R.string.zoom_to_full_extent);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		mapComponent.getLocalBroadcastManager().sendBroadcast(
				new Intent("mapView:zoomToFullExtent"));
	}
}
