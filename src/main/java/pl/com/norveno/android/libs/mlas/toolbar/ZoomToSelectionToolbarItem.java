/*
 * A map tool that sets the map extent to the selection layer manager's selection extent and does
 * nothing when there is no extent. When GPS localization is enabled, tracking is switched off
 * after the extent is set, and the map view is then invalidated so it redraws.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class ZoomToSelectionToolbarItem extends ToolbarItem implements
		MapToolStarter {
	public ZoomToSelectionToolbarItem() {
		super(R.drawable.zoom_to_selection,
				R.string.subarea_info_search_option_show_selection);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		SelectionLayerManager selectionManager = mapComponent
				.getSelectionLayerManager();
		MapExtent extent = selectionManager.getSelectionExtent();
		if (extent != null) {
			mapComponent.setMapExtent(extent, -1.);
			if (mapComponent.getGpsComponent().isLocalizationEnabled()) {
				mapComponent.getGpsComponent().setTrackingEnabled(false);
			}
			mapComponent.invalidateMapView();
		}
	}
}
