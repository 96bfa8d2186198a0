package pl.com.norveno.android.mapview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The map toolbar of the main map view layout (view id map_view_mapToolbarLayout).
 */
public class MapToolbarLayout extends CustomMapToolbar {

	public MapToolbarLayout(Context context) {
		super(context);
	}

	public MapToolbarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
