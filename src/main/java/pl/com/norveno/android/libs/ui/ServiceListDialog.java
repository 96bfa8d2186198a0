/*
 * Shows the NTRIP services supplied by the host activity in a dialog, sorted by distance from the
 * device's last known location and filtered by typed text; tapping one reports it back and closes
 * the dialog. onAttach captures the activity as the delegate, and onCreateView builds the adapter
 * with the location and the currently selected code. It then starts a background task that sorts
 * the delegate's list and appends the result to the adapter on the UI thread. The text watcher and
 * the click handler both work on that same adapter.
 */
package pl.com.norveno.android.libs.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.rtk.R;

public class ServiceListDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * The host activity, set in onAttach and cleared in onDetach, so every use checks it for null
     * first.
     */
    private ServiceListDelegate delegate;
    private ServiceListAdapter listAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ServiceListDelegate)
            delegate = (ServiceListDelegate) activity;
        else
            throw new IllegalStateException(ServiceListDialog.class.getSimpleName() +
                    " must be attached to an instance of " + ServiceListDelegate.class.getSimpleName());
    }

    @Override
    public void onDetach() {
        // Dropping the reference before the super call means a click or view build after detach
        // skips every delegate call.
        delegate = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.select_ntrip_service);
        // ADJUST_RESIZE shrinks the window when the keyboard opens for the filter field, so the
        // list stays visible instead of being covered.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View view = inflater.inflate(R.layout.dialog_service_list, container, false);
        final ListView listView = (ListView) view.findViewById(R.id.service_list);
        // May be null when there is no location manager, no enabled provider or no cached fix; the
        // adapter and the sort task both receive it as is.
        LatLng lastKnownLocation = getLastKnownLocation();
        String selectedServiceCode = null;
        if (delegate != null) {
            final NTripService s = delegate.getSelectedService();
            if (s != null)
                selectedServiceCode = s.getCode();
        }
        // The list gets its items later, through the sort task's addAll in onPostExecute; without
        // a delegate no task runs and nothing is added here.
        listAdapter = new ServiceListAdapter(getActivity(), lastKnownLocation, selectedServiceCode);
        if (delegate != null) {
            List<NTripService> services = delegate.getServicesList();
            SortServicesByDistanceTask task = new SortServicesByDistanceTask(lastKnownLocation, listAdapter);
            //noinspection unchecked
            task.execute(services);
        }
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        final EditText filterInput = (EditText) view.findViewById(R.id.filter_input);
        filterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke refilters the adapter with the whole current text, not just the
                // changed characters.
                listAdapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no delegate the click is ignored and the dialog stays open.
        if (delegate != null) {
            delegate.serviceSelected(listAdapter.getItem(position));
            dismiss();
        }
    }

    /**
     * Asks for the best enabled provider (an empty Criteria sets no requirements, and true limits
     * the choice to enabled providers) and converts its cached fix to LatLng. It never requests a
     * new fix, so the result can be stale or null.
     */
    private LatLng getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Location lastKnownLocation = null;
        Criteria criteria = new Criteria();
        if (locationManager != null) {
            String bestProvider = locationManager.getBestProvider(criteria, true);
            if (!TextUtils.isEmpty(bestProvider))
                lastKnownLocation = locationManager.getLastKnownLocation(bestProvider);
        }
        LatLng latLng = null;
        if (lastKnownLocation != null)
            latLng = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
        return latLng;
    }

    private LatLng getLastKnownLocationFromGpsComponent() {
        return null;
    }

    /**
     * Sorts a copy of the service list by distance in doInBackground and hands it to the adapter
     * in onPostExecute. It keeps its own references to the location and adapter, so it needs no
     * fragment.
     */
    private static class SortServicesByDistanceTask extends AsyncTask<List<NTripService>, Void, List<NTripService>> {

        private final LatLng lastKnownLocation;
        private final ServiceListAdapter listAdapter;

        public SortServicesByDistanceTask(LatLng lastKnownLocation, ServiceListAdapter listAdapter) {
            this.lastKnownLocation = lastKnownLocation;
            this.listAdapter = listAdapter;
        }

        @Override
        protected void onPostExecute(List<NTripService> nTripServices) {
            // Runs on the UI thread, so the adapter is only changed from that thread.
            listAdapter.addAll(nTripServices);
        }

        @Override
        protected List<NTripService> doInBackground(List<NTripService>... params) {
            List<NTripService> services = params[0];
            // Without a location, the list is returned in its original order.
            if (lastKnownLocation != null) {
                List<ServiceWithDistance> servicesWithDistances = new ArrayList<>(services.size());
                for (NTripService service : services) {
                    // One service without a valid position ends the sort: the whole list comes
                    // back unsorted, even if earlier services already had distances.
                    if (service.isPositionValid()) {
                        LatLng serviceLocation = new LatLng(service.getPositionLat(), service.getPositionLong());
                        // SphericalUtil gives the great-circle distance in meters between the two
                        // points.
                        servicesWithDistances.add(new ServiceWithDistance(service, SphericalUtil.computeDistanceBetween(lastKnownLocation, serviceLocation)));
                    } else {
                        return services;
                    }
                }
                // Collections.sort is stable, so services at equal distance keep their input
                // order.
                Collections.sort(servicesWithDistances, new ServiceWithDistanceComparator());
                List<NTripService> sortedServices = new ArrayList<>(services.size());
                for (ServiceWithDistance serviceWithDistance : servicesWithDistances) {
                    sortedServices.add(serviceWithDistance.service);
                }
                return sortedServices;
            }
            return services;
        }

        private static class ServiceWithDistance {
            private final NTripService service;
            private final double distance;

            public ServiceWithDistance(NTripService service, double distance) {
                this.service = service;
                this.distance = distance;
            }
        }

        private static class ServiceWithDistanceComparator implements Comparator<ServiceWithDistance> {
            @Override
            public int compare(ServiceWithDistance lhs, ServiceWithDistance rhs) {
                // Orders nearest first, e.g. distances 1200.0 and 350.5 give 1, so the 350.5 m
                // service is placed before the other one.
                return lhs.distance < rhs.distance ? -1 : (lhs.distance == rhs.distance ? 0 : 1);
            }
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public interface ServiceListDelegate {
        public List<NTripService> getServicesList();

        public void serviceSelected(NTripService service);

        @Nullable
        public NTripService getSelectedService();
    }
}
