/*
 * Adapter that lists NTRIP services with code, name, GNSS label and the distance from the last
 * known location, and highlights the row whose code equals the selected code. It keeps its own
 * copy of the full set given to addAll in baseList, so filter can rebuild the shown items from it
 * with a case-insensitive prefix match on code or name without losing any entry. Rows are recycled
 * through a ViewHolder kept in each row's tag, and every field of a row is rewritten in getView so
 * recycled rows show nothing stale.
 */
package pl.com.norveno.android.libs.ui;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.rtk.R;

public class ServiceListAdapter extends ArrayAdapter<NTripService> {

    private static final int RESOURCE_ID = R.layout.list_item_service;
    /**
     * Compared against the distance in meters from computeDistanceBetween: above 1500 the label is
     * in kilometres, otherwise in whole meters.
     */
    private static final int DISTANCE_IN_KM_THRESHOLD = 1500;
    /**
     * Divisor that turns meters into kilometres for the label.
     */
    private static final int MS_IN_KM = 1000;
    private final LayoutInflater inflater;
    private final String selectedServiceCode;
    private final LatLng lastLocation;
    /**
     * Full, unfiltered list; replaced on each addAll but not by filter, which adds through the
     * superclass.
     */
    private List<NTripService> baseList;

    public ServiceListAdapter(Context context, LatLng lastLocation, String selectedServiceCode) {
        super(context, RESOURCE_ID);
        inflater = LayoutInflater.from(context);
        this.selectedServiceCode = selectedServiceCode;
        this.lastLocation = lastLocation;
        baseList = new ArrayList<NTripService>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated and its holder built only when no recycled view is passed in.
        if (convertView == null) {
            convertView = inflater.inflate(RESOURCE_ID, parent, false);
            holder = new ViewHolder();
            holder.serviceCode = (TextView) convertView.findViewById(R.id.service_code);
            holder.serviceName = (TextView) convertView.findViewById(R.id.service_name);
            holder.serviceGnss = (TextView) convertView.findViewById(R.id.service_gnss);
            holder.serviceDistance = (TextView) convertView.findViewById(R.id.service_distance);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        NTripService service = getItem(position);
        holder.serviceCode.setText(service.getCode());
        holder.serviceName.setText(service.getName());
        holder.serviceGnss.setText(service.getGnss().getDisplayString());
        // Distance is shown only when both positions are known; otherwise it is hidden so a
        // recycled row does not show another service's value.
        if (lastLocation != null && service.isPositionValid()){
            holder.serviceDistance.setVisibility(View.VISIBLE);
            double dist = SphericalUtil
                    .computeDistanceBetween(lastLocation, new LatLng(service.getPositionLat(), service.getPositionLong()));
            if (dist > DISTANCE_IN_KM_THRESHOLD)
                //noinspection StringConcatenationMissingWhitespace
                holder.serviceDistance.setText(String.format("%.1f",dist / MS_IN_KM) + "km");
            else
                //noinspection StringConcatenationMissingWhitespace
                holder.serviceDistance.setText(String.valueOf((int) dist) + "m");
        } else {
            holder.serviceDistance.setVisibility(View.GONE);
        }
        // setBackground exists from API 16; older versions use the deprecated call. The null
        // branch clears a highlight left on a recycled row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            convertView.setBackground(service.getCode().equals(selectedServiceCode) ?
                    getContext().getResources().getDrawable(R.drawable.selected_background_colordrawable) :
                    null);
        } else {
            //noinspection deprecation
            convertView.setBackgroundDrawable(service.getCode().equals(selectedServiceCode) ?
                    getContext().getResources().getDrawable(R.drawable.selected_background_colordrawable) :
                    null);
        }
        return convertView;
    }

    @Override
    public void addAll(Collection<? extends NTripService> collection) {
        super.addAll(collection);
        // Calls from filter go to super.addAll, so the stored full list is not overwritten by
        // filtered results.
        baseList = new ArrayList<NTripService>(collection);
    }

    public void filter(String filter) {
        // Shown items are cleared first, then refilled; a null or empty filter restores the whole
        // list.
        clear();
        if (TextUtils.isEmpty(filter)) {
            super.addAll(baseList);
        } else {
            String filterLower = filter.toLowerCase();
            List<NTripService> filtered = new ArrayList<NTripService>();
            for (NTripService service : baseList) {
                // Matching is by prefix only, on lowercased text: filter "ab" matches code "ABC1"
                // but not "XAB".
                if (service.getCode().toLowerCase().startsWith(filterLower)
                        || service.getName().toLowerCase().startsWith(filterLower)) {
                    filtered.add(service);
                }
            }
            super.addAll(filtered);
        }
    }

    private static class ViewHolder {
        public TextView serviceCode;
        public TextView serviceName;
        public TextView serviceGnss;
        public TextView serviceDistance;
    }
}
