/*
 * Shows a list of EPSG definitions, one row per entry with its code and name, and highlights the
 * row at the stored selection index. The index is set in the constructor or through the setter.
 * getSelectedSrid reads the code of the item at that index. getView reuses rows through a holder
 * kept in the row tag, so the text views are looked up only when a row is first inflated.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pl.com.norveno.android.libs.commons.epsg.EPSGDefinition;
import pl.com.norveno.android.libs.mlas.R;

public class EPSGListAdapter extends ArrayAdapter<EPSGDefinition> {

	/**
	 * This is a position in the adapter's items, not an EPSG code; getSelectedSrid reads the item
	 * at this index, so the index has to fall within the current item list.
	 */
	int selectedEPSGPosition = 0;

	public EPSGListAdapter(Context context, List<EPSGDefinition> objects, int selectedPosition) {
		super(context, R.layout.dialog_epsg_picker_list_item, objects);
		this.selectedEPSGPosition = selectedPosition;
	}
	
	public void setSelectedEPSGPosition(int selectedEPSGPosition) {
		this.selectedEPSGPosition = selectedEPSGPosition;
	}

	public String getSelectedSrid() {
		return getItem(selectedEPSGPosition).getCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.dialog_epsg_picker_list_item, parent, false);
			holder = new ViewHolder();

			holder.epsgCode = (TextView) row.findViewById(R.id.epsg_code);
			holder.epsgName = (TextView) row.findViewById(R.id.epsg_name);

			row.setTag(holder);
		}
		else {
			holder = (ViewHolder) row.getTag();
		}

		EPSGDefinition epsgDefinition = getItem(position);
		holder.epsgCode.setText(epsgDefinition.getCode());
		holder.epsgName.setText(epsgDefinition.getName());

		// Both branches set a background because a recycled row may still carry the highlight from
		// the position it showed before.
		if (selectedEPSGPosition == position) {
			row.setBackgroundColor(getContext().getResources().getColor(R.color.last_picked_item_background));
		} else {
			row.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
		}

		return row;
	}

	private class ViewHolder {
		public TextView epsgCode;
		public TextView epsgName;
	}
}
