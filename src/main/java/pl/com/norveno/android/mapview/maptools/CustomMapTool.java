package pl.com.norveno.android.mapview.maptools;

import android.content.Intent;

import pl.com.norveno.android.mapview.MapViewBase;

/**
 * A user tool (measure, coordinates, identify...) that owns the map until it finishes.
 */
public interface CustomMapTool extends MapTool {

	/** Whether this tool may be finished to let the given tool run. */
	boolean canBeReplacedByCustomTool(CustomMapTool tool);

	void onBackPressed();

	void onParentActivityResult(int requestCode, int resultCode, Intent data);

	/** Adds the tool's buttons to the map toolbar. */
	boolean addMapToolbarItems(MapViewBase mapView);
}
