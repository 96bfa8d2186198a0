/*
 * Adapts a list of WMS servers to rows showing each server's name and URL. Row views are reused,
 * with their text views cached in a holder kept on the view's tag.
 */
package pl.com.norveno.android.wms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mlas.R;

public class WMSServerListAdapter extends ArrayAdapter<WmsServer> {

	private static final int LIST_ITEM_RESOURCE_ID = R.layout.list_item_wms_server;

	public WMSServerListAdapter(Context context,
			List<WmsServer> wmsServers) {
		super(context, LIST_ITEM_RESOURCE_ID);
		addAll(wmsServers);
	}

	private class ViewHolder {
		public TextView serverName;
		public TextView serverUrl;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(LIST_ITEM_RESOURCE_ID, null);
			holder = new ViewHolder();
			holder.serverName = (TextView) rowView.findViewById(R.id.wms_server_name);
			holder.serverUrl = (TextView) rowView.findViewById(R.id.wms_server_url);
			rowView.setTag(holder);
		}else{
			// A recycled view is expected to carry the holder set when it was inflated in the
			// branch above.
			holder = (ViewHolder) rowView.getTag();
		}

		WmsServer wmsServer = getItem(position);
		holder.serverName.setText(wmsServer.getName());
		holder.serverUrl.setText(wmsServer.getUrl());
		return rowView;
	}
}
