/*
 * Hosts a map view with a main toolbar, a map toolbar and a context toolbar, and shows only one of
 * the main and map toolbars at a time. The constructor finds the toolbar views and listens for
 * changes to the map toolbar's items so that it can redo that switch. lateInitialization then
 * hands the map view to the toolbars, and recycle releases them.
 */
package pl.com.norveno.android.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.toolbar.ContextToolbarView;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarView;

public abstract class MapViewBaseWithToolbar extends MapViewBase {

	private ToolbarView toolbarView;
	private MapToolbarLayout mapToolbarLayout;
	private ContextToolbarView contextToolbarView;
	
	private CustomMapToolbar.OnItemCollectionChangeListener mapToolbarItemCollectionChangeListener = new CustomMapToolbar.OnItemCollectionChangeListener() {

		@Override
		public void onCollectionChange(CustomMapToolbar mapToolbarLayout) {
			updateToolbarsVisibility();
		}
	};
	
	public MapViewBaseWithToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		toolbarView = (ToolbarView) this
				.findViewById(R.id.map_view_toolbar);

		// The licence text is hidden only when the toolbar shows no titles and is frozen; in every
		// other case it is visible.
		if (!toolbarView.getShowTitles() && toolbarView.isFrozen()) {
			findViewById(R.id.map_view_licenceText).setVisibility(View.GONE);
		} else {
			findViewById(R.id.map_view_licenceText).setVisibility(View.VISIBLE);
		}

		mapToolbarLayout = (MapToolbarLayout) this
				.findViewById(R.id.map_view_mapToolbarLayout);
		mapToolbarLayout.setOnItemCollectionChangeListener(mapToolbarItemCollectionChangeListener);
		
		contextToolbarView = (ContextToolbarView) this
				.findViewById(R.id.map_view_contextToolbarView);
	}
	
	@Override
	public boolean lateInitialization() {
		boolean wasLateInitializationDone = false;
		// The toolbars receive the map view only when the superclass actually did its late
		// initialization, and the returned flag passes that outcome on unchanged.
		if (super.lateInitialization()) {

			// inicjalizuj toolbar
			toolbarView.setMapView(this);

			// inicjalizuj context toolbar
			contextToolbarView.setMapView(this);

			wasLateInitializationDone = true;
		}

		return wasLateInitializationDone;
	}
	
	@Override
	protected void updateMapViewControlsState() {
		
		super.updateMapViewControlsState();
		
		int visibility = mapComponent.isInitialized() ? View.VISIBLE : View.GONE;
		toolbarView.setVisibility(visibility);
		// Only a visible toolbar goes on to the per-toolbar check, which may hide it again if the
		// map toolbar has items.
		if (visibility == VISIBLE) {
			updateToolbarsVisibility();
		}
		
	}

	protected void updateToolbarsVisibility() {
		// Exactly one of the two is shown: a map toolbar with items replaces the main toolbar, and
		// an empty one gives way to it.
		boolean showMapToolbar = !mapToolbarLayout.isEmpty();
		
		mapToolbarLayout.setVisibility(showMapToolbar ? View.VISIBLE : View.GONE);
		toolbarView.setVisibility(showMapToolbar ? View.GONE : View.VISIBLE);
	}

	@Override
	public void recycle() {
		super.recycle();

		// The isRecycled checks let recycle run more than once without recycling a toolbar twice.
		if (!toolbarView.isRecycled()) {
			toolbarView.recycle();
		}

		if (!contextToolbarView.isRecycled()) {
			contextToolbarView.recycle();
		}
	}

	protected void refreshToolbarItems() {
		toolbarView.rebuildToolbarGridAdapter();
	}


	public ToolbarView getToolbarView() {
		return toolbarView;
	}
	
	public CustomMapToolbar getMapToolbarLayout() {
		return mapToolbarLayout;
	}
	
}
