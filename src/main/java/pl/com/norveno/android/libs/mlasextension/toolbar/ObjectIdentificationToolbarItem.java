/*
 * Toolbar item that starts object identification by broadcasting "mapView:startIdentification"
 * locally. Started from the map toolbar it sets singleShowMode to false; started from the context
 * toolbar it sets it to true and also passes the tapped screen point as centerPoint.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Intent;
import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.toolbar.ContextToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;

public class ObjectIdentificationToolbarItem extends ToolbarItem implements
		ContextToolStarter, MapToolStarter {

	public ObjectIdentificationToolbarItem() {
		super(R.drawable.object_identification,
				R.string.object_identification_tool_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		Intent intent = new Intent("mapView:startIdentification");
		intent.putExtra("singleShowMode", false);

		mapComponent.getLocalBroadcastManager().sendBroadcast(intent);
	}


	@Override
	public void startContextTool(MapComponent mapComponent, PointF screenCoords) {
		Intent intent = new Intent("mapView:startIdentification");
		intent.putExtra("singleShowMode", true);
		// A new PointF copy goes into the intent, so later changes to the caller's screenCoords do
		// not reach the receiver.
		intent.putExtra("centerPoint",
				new PointF(screenCoords.x, screenCoords.y));
		mapComponent.getLocalBroadcastManager().sendBroadcast(intent);
	}
}
