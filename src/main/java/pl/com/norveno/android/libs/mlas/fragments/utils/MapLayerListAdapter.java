/*
 * Binds MapLayer items into list rows, each with a visibility checkbox, a name, an options button
 * and an attributes button, and forwards taps on these to a MapLayerListEventListener. getView
 * inflates or recycles a row, caches its views in a ViewHolder kept in the row tag, and attaches
 * one MapLayerClickListener per bind that tells the three controls apart by view id. Whether the
 * options button shows depends on the layer type and the matching app feature state, while the
 * attributes button follows a flag fixed at construction.
 */
package pl.com.norveno.android.libs.mlas.fragments.utils;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;

public class MapLayerListAdapter extends ArrayAdapter<MapLayer> {

    /**
     * Returned by getItemId for positions outside 0..getCount()-1.
     */
    final int INVALID_ID = -1;
    private final MapLayerListEventListener listener;
    private final boolean showAttributesIcon;

    public MapLayerListAdapter(Context context, MapLayerListEventListener listener, boolean showAttributesIcon) {
        super(context, R.layout.list_item_map_layer);
        this.listener = listener;
        this.showAttributesIcon = showAttributesIcon;
    }

    public MapLayerListAdapter(Context context, MapLayerListEventListener listener, boolean showAttributesIcon, List<MapLayer> mapLayers) {
        super(context, R.layout.list_item_map_layer, mapLayers);
        this.listener = listener;

        this.showAttributesIcon = showAttributesIcon;
    }

    public MapLayerListAdapter(Context context, MapLayerListEventListener listener) {
        // The attributes icon is shown unless the attributes feature is DISABLED, so any other
        // state counts as shown.
        this(context, listener, !(AppFeatures.getInstance().stateOfMapLayerAttributes().equals(AppFeatureState.DISABLED)));
    }



    @Override
    public boolean hasStableIds() {
        // Ids are reported as stable only below API 20
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the layers' own ids rather than positions, so position 2 holding a layer
        // with id 17 reports 17.
        return position >= 0 && position < getCount() ? getItem(position).getId() : INVALID_ID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MapLayer mapLayer = getItem(position);
        ViewHolder holder;
        // A null convertView means there is nothing to recycle, so the row is inflated and its
        // child views are looked up once. Otherwise the cached holder is reused.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_item_map_layer, parent, false);
            holder = new ViewHolder();
            holder.chk = (CheckBox) convertView.findViewById(R.id.layers_row_isSelected);
            holder.text = (TextView) convertView.findViewById(R.id.layers_row_isSelected_text);
            holder.optionsButton = (ImageButton) convertView
                    .findViewById(R.id.layers_row_options_button);
            holder.attributesButton = (ImageButton) convertView.findViewById(R.id.layers_row_attributes_button);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every field is set on each bind, so a recycled row keeps nothing from the layer it
        // showed before.
        holder.text.setText(mapLayer.getName());
        holder.chk.setChecked(mapLayer.isVisible());
        // A fresh listener on each bind ties the row's controls to the layer now shown there.
        MapLayerClickListener clickListener = new MapLayerClickListener(mapLayer);
        holder.chk.setOnClickListener(clickListener);

        holder.optionsButton.setOnClickListener(clickListener);
        int visibilityOfOptionsButton = View.VISIBLE;
        // valueOf throws IllegalArgumentException if the stored type string names no LayerType
        // constant. Types without a case leave the button visible.
        switch (Layer.LayerType.valueOf(mapLayer.getLayer().getType())) {
            case RASTER:
                // Only ENABLED shows the button, and every other state hides it. The online and
                // vector types below follow the same rule.
                if(AppFeatures.getInstance().stateOfRasterLayers().equals(AppFeatureState.ENABLED)){
                    visibilityOfOptionsButton = View.VISIBLE;
                } else {
                    visibilityOfOptionsButton = View.GONE;
                }
                break;
            case WMS:
            case WMTS:
            case TMS:
                if(AppFeatures.getInstance().stateOfOnlineLayers().equals(AppFeatureState.ENABLED)){
                    visibilityOfOptionsButton = View.VISIBLE;
                } else {
                    visibilityOfOptionsButton = View.GONE;
                }
                break;
            case VECTOR:
                if(AppFeatures.getInstance().stateOfVectorLayers().equals(AppFeatureState.ENABLED)){
                    visibilityOfOptionsButton = View.VISIBLE;
                } else {
                    visibilityOfOptionsButton = View.GONE;
                }
                break;
            default:
                break;
        }
        holder.optionsButton.setVisibility(visibilityOfOptionsButton);

        if (showAttributesIcon) {
            holder.attributesButton.setOnClickListener(clickListener);
            holder.attributesButton.setVisibility(View.VISIBLE);
        } else {
            holder.attributesButton.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class MapLayerClickListener implements View.OnClickListener {
        private final MapLayer mapLayer;

        public MapLayerClickListener(MapLayer mapLayer) {
            this.mapLayer = mapLayer;
        }

        @Override
        public void onClick(View v) {
            // One listener serves all three controls, so the clicked view's id picks the callback.
            // Clicks on any other view do nothing.
            if (v.getId() == R.id.layers_row_isSelected) {
                Layer.LayerType layerType = Layer.LayerType.valueOf(mapLayer.getLayer().getType());
                listener.onMapLayerVisibilityChanged(mapLayer, layerType);
            } else if (v.getId() == R.id.layers_row_options_button) {

                listener.onMapLayerOptionsClicked(mapLayer);

            } else if (v.getId() == R.id.layers_row_attributes_button) {
                listener.onMapLayerEditClicked(mapLayer);
            }

        }

    }

    /**
     * Holds the cached child views of one row and is stored as its tag. It is protected so
     * subclasses can restyle a row after calling super.getView.
     */
    protected class ViewHolder {
        public CheckBox chk;
        public TextView text;
        public ImageButton optionsButton;
        public ImageButton attributesButton;
    }

    public interface MapLayerListEventListener {

        void onMapLayerVisibilityChanged(MapLayer mapLayer, Layer.LayerType layerType);

        void onMapLayerOptionsClicked(MapLayer mapLayer);

        void onMapLayerEditClicked(MapLayer mapLayer);
    }
}
