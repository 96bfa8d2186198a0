package pl.com.norveno.android.libs.mlas.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;

import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;

/**
 * List of the map layers of one kind. It shares the backing list with its adapter; the order is
 * changed through the layer options (up/down), which store the new order keys and reload the list.
 * updateMovingState must be called after the list was refilled.
 */
public class DynamicListView extends ListView {

	private ArrayList<MapLayer> mapLayerList;

	public DynamicListView(Context context) {
		super(context);
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMapLayerList(ArrayList<MapLayer> mapLayerList) {
		this.mapLayerList = mapLayerList;
	}

	/**
	 * Clears a choice that points past the end of the refilled list and redraws the rows.
	 */
	public void updateMovingState() {
		int checked = getCheckedItemPosition();
		if (checked != INVALID_POSITION && (mapLayerList == null || checked >= mapLayerList.size())) {
			clearChoices();
		}
		invalidateViews();
	}
}
