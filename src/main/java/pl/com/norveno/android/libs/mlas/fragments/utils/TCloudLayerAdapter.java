/*
 * Lists TCloud service layers with a name, description, formatted size, a type icon for vector
 * layers and a checkbox, and keeps the user's selection in a set separate from the list. The
 * adapter is also the list's item click listener: a tap toggles the row checkbox, updates the set
 * and tells the listener whether anything is still selected. Selected layers can be exported as an
 * array of TCloud names, restored by name through the two-argument addAll, and have their sizes
 * summed.
 */
package pl.com.norveno.android.libs.mlas.fragments.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.com.norveno.android.libs.commons.util.SizePresenter;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.tcloud.TCloudServiceLayer;
import pl.com.norveno.android.tcloud.TCloudVectorServiceLayer;

public class TCloudLayerAdapter extends ArrayAdapter<TCloudServiceLayer> implements AdapterView.OnItemClickListener {

    private static final int RESOURCE_ID = R.layout.list_item_tcoud_layer;

    public interface TCloudLayerSelectionChangeListener {
        void onSelectionChanged(boolean anyLayerSelected);
    }


    private final TCloudLayerSelectionChangeListener listener;
    private final LayoutInflater inflater;

    private final Set<TCloudServiceLayer> selectedLayers;

    public TCloudLayerAdapter(Context context, TCloudLayerSelectionChangeListener listener) {
        super(context, RESOURCE_ID);
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        selectedLayers = new HashSet<TCloudServiceLayer>();
    }

    /**
     * Sums getSize() over the selected layers and gives 0 when nothing is selected.
     */
    public long getSelectedLayersSumSize() {
        long size = 0;
        for (TCloudServiceLayer layer : selectedLayers) {
            size += layer.getSize();
        }
        return size;
    }

    /**
     * Each retained name selects the first layer in layerList with that TCloud name, and names
     * with no match are skipped, so names A and C against layers A and B select only A. Earlier
     * selections are not cleared, and the layers are appended to the adapter only after selection.
     */
    public void addAll(List<TCloudServiceLayer> layerList, String[] retainedSelectedLayers) {
        if (retainedSelectedLayers != null && retainedSelectedLayers.length > 0) {
            for (String layer : retainedSelectedLayers) {
                for (TCloudServiceLayer l : layerList) {
                    if (l.getTCloudName().equals(layer)) {
                        selectedLayers.add(l);
                        break;
                    }
                }
            }
        }
        addAll(layerList);
    }

    /**
     * Selects every item currently in the adapter. Neither this nor deselectAll calls the listener
     * or redraws rows, so callers must do both when needed.
     */
    public void selectAll() {
        for (int i = 0; i < getCount(); i++) {
            selectedLayers.add(getItem(i));
        }
    }

    public String[] getSelectedLayersAsArray() {
        // Array order follows the set's iteration order, not the list order.
        String[] selectedArray = new String[selectedLayers.size()];
        int idx = 0;
        for (TCloudServiceLayer layer : selectedLayers) {
            selectedArray[idx] = layer.getTCloudName();
            idx++;
        }
        return selectedArray;
    }

    public void deselectAll() {
        selectedLayers.clear();

    }

    public boolean isAnyLayerSelected() {
        return !selectedLayers.isEmpty();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(RESOURCE_ID, parent, false);
        }

        // A newly inflated row has no tag, so the holder is built once per row view and reused on
        // later binds.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.layerName = (TextView) convertView.findViewById(R.id.layer_name);
            holder.layerDescription = (TextView) convertView.findViewById(R.id.layer_description);
            holder.layerSize = (TextView) convertView.findViewById(R.id.est_size);
            holder.layerTypeIcon = (ImageView) convertView.findViewById(R.id.type_icon);
            holder.layerSelectedCheckbox = (CheckBox) convertView.findViewById(R.id.layer_select);
            convertView.setTag(holder);
        }

        TCloudServiceLayer layer = getItem(position);
        holder.layerName.setText(layer.getName());
        holder.layerDescription.setText(layer.getDescription());
        holder.layerSize.setText(SizePresenter.humanReadableByteCount(layer.getSize()));

        // Only vector layers get an icon. The view is hidden for all others so a recycled row
        // shows no stale icon.
        if (layer instanceof TCloudVectorServiceLayer) {
            holder.layerTypeIcon.setVisibility(View.VISIBLE);
            holder.layerTypeIcon.setImageResource(getResourceIdForLayerType(((TCloudVectorServiceLayer) layer).getVectorType()));
        } else {
            holder.layerTypeIcon.setVisibility(View.GONE);
        }

        // The checkbox is set from the set on each bind, which keeps recycled rows in step with
        // the selection.
        holder.layerSelectedCheckbox.setChecked(selectedLayers.contains(layer));

        return convertView;
    }

    private int getResourceIdForLayerType(LayerVector.LayerVectorType vectorType) {
        switch (vectorType) {
            case POINT:
                return R.drawable.ic_layer_point;
            case LINE:
                return R.drawable.ic_layer_line;
            case POLYGON:
                return R.drawable.ic_layer_polygon;
            default:
                // Any other vector type shows the platform error icon.
                return android.R.drawable.stat_notify_error;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // A row without a holder ignores the click.
        if (holder != null) {
            // The checkbox is toggled first, and its new state then decides between add and
            // remove. The row id is used as the item index.
            holder.layerSelectedCheckbox.toggle();
            TCloudServiceLayer layer = getItem((int) id);
            if (holder.layerSelectedCheckbox.isChecked()) {
                selectedLayers.add(layer);
            } else {
                selectedLayers.remove(layer);
            }
            listener.onSelectionChanged(isAnyLayerSelected());
        }
    }

    private static class ViewHolder {
        TextView layerName;
        TextView layerDescription;
        TextView layerSize;
        CheckBox layerSelectedCheckbox;
        ImageView layerTypeIcon;
    }
}
