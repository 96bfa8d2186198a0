/*
 * Forest object info item that turns both start paths into a forrest:forestInfo local broadcast.
 * The toolbar start sends the intent bare, while the context start adds a centerPoint extra
 * holding a new PointF copied from the touched map coordinates.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Intent;
import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.toolbar.ForestObjectInfoToolbarItem;
import pl.com.norveno.android.mapview.MapComponent;

public class MLasProForestInfoToolbarItem extends ForestObjectInfoToolbarItem {

	@Override
	public void startMapTool(MapComponent mapComponent) {
		mapComponent.getLocalBroadcastManager().sendBroadcast(
				new Intent("forrest:forestInfo"));
	}

	@Override
	public void startContextTool(MapComponent mapComponent, PointF touchMapCoords) {
		Intent forestInfoToolIntent = new Intent("forrest:forestInfo");
		forestInfoToolIntent.putExtra("centerPoint",new PointF(touchMapCoords.x, touchMapCoords.y));
		mapComponent.getLocalBroadcastManager().sendBroadcast(forestInfoToolIntent);
	}

}
