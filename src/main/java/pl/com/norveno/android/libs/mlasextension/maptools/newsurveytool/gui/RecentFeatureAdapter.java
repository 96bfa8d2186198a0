/*
 * A list adapter showing recently surveyed features, with a date format chosen by the device's
 * 12/24-hour setting. It mixes two row kinds keyed on each feature's TAG. An empty or null TAG
 * makes a clickable feature row with a layer icon, name and time. A non-empty TAG makes a label
 * row that cannot be clicked. updateFeatures replaces the whole list and refreshes the view.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.RecentFeature;

public class RecentFeatureAdapter extends BaseAdapter {

	/**
	 * The adapter's own list: updateFeatures copies entries in, so later changes to the caller's
	 * list are not seen.
	 */
	private List<RecentFeature> features = new ArrayList<RecentFeature>();
	private LayoutInflater layoutInflater;
	private SimpleDateFormat dateFormat;

	public RecentFeatureAdapter(Activity activity) {
		layoutInflater = activity.getLayoutInflater();
		// The format is chosen once, here, so changing the clock setting later only takes effect
		// in a new adapter.
		if (DateFormat.is24HourFormat(activity)) {
			dateFormat = new SimpleDateFormat(activity.getString(R.string.datetime_24h_format));
		} else {
			dateFormat = new SimpleDateFormat(activity.getString(R.string.datetime_12h_format));
		}
	}

	public void updateFeatures(List<RecentFeature> newFeatures) {
		features.clear();
		features.addAll(newFeatures);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return features.size();
	}

	@Override
	public Object getItem(int position) {
		return features.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	private class ViewType {
		public static final int FEATURE = 0;
		public static final int JUST_LABEL = 1;
		/**
		 * Must equal the number of distinct values returned by getItemViewType, or list recycling
		 * can hand over a view of the wrong kind.
		 */
		public static final int COUNT = 2;
	}

	@Override
	public int getViewTypeCount() {
		return ViewType.COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		if (StringUtils.isNullOrEmpty(features.get(position).getTAG())) {
			return ViewType.FEATURE;
		} else {
			return ViewType.JUST_LABEL;
		}
	}

	@Override
	public boolean isEnabled(int position) {
		// Uses the same TAG test as getItemViewType, so label rows are never clickable and feature
		// rows always are.
		boolean isFeature = StringUtils.isNullOrEmpty(features.get(position).getTAG());
		return isFeature;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecentFeature feature = (RecentFeature) getItem(position);
		View view;
		if (ViewType.JUST_LABEL == getItemViewType(position)) {
			// Label rows are inflated fresh every time and convertView is ignored, which leaves
			// them untagged.
			view = layoutInflater.inflate(R.layout.recent_feature_no_items_row, null);
		} else {
			ViewHolder viewHolder;
			// The null-tag check also covers a recycled untagged label view: a new row is inflated
			// instead of casting a missing holder.
			if (null == convertView || null == convertView.getTag()) {
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.recent_feature_row, null);
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.recent_feature_icon);
				viewHolder.layerName = (TextView) convertView.findViewById(R.id.recent_feature_layer_name);
				viewHolder.date = (TextView) convertView.findViewById(R.id.recent_feature_date);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			view = convertView;
			// Only POINT, LINE and POLYGON set an icon. For any other type, a recycled view keeps
			// the icon it already had.
			switch (feature.layerType) {
			case POINT:
				viewHolder.icon.setImageResource(R.drawable.ic_layer_point);
				break;
			case LINE:
				viewHolder.icon.setImageResource(R.drawable.ic_layer_line);
				break;
			case POLYGON:
				viewHolder.icon.setImageResource(R.drawable.ic_layer_polygon);
				break;
			}
			viewHolder.layerName.setText(feature.layerDescription);
			viewHolder.date.setText(dateFormat.format(feature.featureTime));
		}
		return view;
	}

	private class ViewHolder {
		TextView layerName;
		ImageView icon;
		TextView date;
	}
}
