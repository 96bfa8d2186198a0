/*
 * Shows WMS layers as checkable rows and tracks which ones the user selected. Each row shows the
 * layer's title, or its name if there is no title, with the abstract shown only when present.
 * Selection is kept by layer name in a set and drawn from that set on every bind; clicks update it
 * only when this adapter is the list's item click listener.
 */
package pl.com.norveno.android.wms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mlas.R;

public class WMSLayerListAdapter extends ArrayAdapter<WmsServerLayer> implements AdapterView.OnItemClickListener {
	
	/**
	 * Keyed by layer name, so layers sharing a name are selected or cleared together.
	 */
	private Set<String> selectedLayerNames = new HashSet<String>();

	public WMSLayerListAdapter(Context context, Collection<WmsServerLayer> wmsServers) {
		super(context, R.layout.list_item_wms_layer);
		addAll(wmsServers);
	}
	
	/**
	 * Returns the live set itself, so later clicks keep changing what the caller holds.
	 */
	public Set<String> getSelectedLayers() {
		return selectedLayerNames;
	}

	private class ViewHolder {
		public TextView layerName;
		public CheckBox layerSelected;
		public TextView layerAbstract;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			rowView = inflater.inflate(R.layout.list_item_wms_layer,
					parent, false);
		}
		// The holder is looked up apart from inflation, so a recycled view that has no tag yet
		// still gets one.
		ViewHolder holder = (ViewHolder) rowView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.layerName = (TextView) rowView.findViewById(R.id.layer_title);
			holder.layerAbstract = (TextView) rowView.findViewById(R.id.layer_abstract);
			holder.layerSelected = (CheckBox) rowView.findViewById(R.id.layer_selected);
			rowView.setTag(holder);
		}

		WmsServerLayer layer = getItem(position);
		String name = getLayerName(layer);
		holder.layerName.setText(name);
		if (StringUtils.isNullOrEmpty(layer.getAbstractString())) {
			holder.layerAbstract.setVisibility(View.GONE);
		}else{
			holder.layerAbstract.setVisibility(View.VISIBLE);
			holder.layerAbstract.setText(layer.getAbstractString());
		}
		// Rows are recycled, so the check state is reset from the set on every bind instead of
		// keeping a previous layer's state.
		holder.layerSelected.setChecked(selectedLayerNames.contains(layer.getName()));
		return rowView;
	}

	private String getLayerName(WmsServerLayer item) {
		String name = item.getTitle();
		if (StringUtils.isNullOrEmpty(name)) {
			name = item.getName();
		}
		return name;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Toggles the row's checkbox, then mirrors the new state into the set; a view without a
		// holder is ignored.
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder != null) {
			holder.layerSelected.toggle();
			WmsServerLayer item = getItem(position);
			if (holder.layerSelected.isChecked()) {
				selectedLayerNames.add(item.getName());
			}else{
				selectedLayerNames.remove(item.getName());
			}
		}
	}
}
