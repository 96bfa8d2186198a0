/*
 * Adds a forest-info search button and a ForestGUIManager on top of the extended map view. A tap
 * on the button broadcasts "forrest:forestSearch" through the map component's broadcast manager.
 * recycle() runs the base cleanup first, then marks the view recycled, then recycles the forest
 * manager. The view uses its own layout resource.
 */
package pl.com.norveno.android.libs.mlasextension.mapview;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.libs.commons.views.ShowContentDescriptoinOnLongClick;
import pl.com.norveno.android.libs.mlasextension.mapview.delegates.ForestGUIManager;

public class MapViewMLasPro extends MapViewExtended {

    /**
     * Field initializers run after the superclass constructor returns and before the constructor
     * body, so mapComponent and the view lookup both see the state the superclass constructor
     * left.
     */
    private final ForestGUIManager forestGUIManager = new ForestGUIManager(this, mapComponent);
    private View forestInfoSearchButton = findViewById(R.id.map_view_forest_info_searchButton);

    public MapViewMLasPro(Context context, AttributeSet attrs) {
        super(context, attrs);
        forestInfoSearchButton.setOnClickListener(new ForestSearchButtonClickListener());
        forestInfoSearchButton.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());
    }

    public void setForestInfoSearchButtonSelection(boolean selected) {
        forestInfoSearchButton.setSelected(selected);
    }

    @Override
    public boolean isRecycled() {
        return recycled;
    }

    @Override
    public void recycle() {
        super.recycle();
        // mark as recycled so isRecycled() reports it, then recycle the forest GUI manager
        recycled = true;
        forestGUIManager.recycle();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.map_view_mlas_pro;
    }

    protected class ForestSearchButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // The id check keeps the listener to the search button even if it is attached
            // elsewhere.
            if (v.getId() == R.id.map_view_forest_info_searchButton) {
                mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("forrest:forestSearch"));
            }
        }
    }

}
