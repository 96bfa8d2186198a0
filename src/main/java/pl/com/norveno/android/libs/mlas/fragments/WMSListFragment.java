/*
 * Shows the WMS servers stored in the database and forwards user actions to the host activity,
 * which must implement OnWMSActionListener. onCreateView queries the list through the listener's
 * database helper, and onViewCreated binds it to the list view. Tapping a row passes that
 * WmsServer to onWMSSelected, and the add button calls onAddWMS.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.wms.WMSServerListAdapter;

public class WMSListFragment extends ListFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = WMSListFragment.class.getSimpleName();

    /**
     * Contract for the host: it supplies the database helper and handles both row selection and
     * the add request.
     */
    public interface OnWMSActionListener {
        MetaDatabaseHelper getHelper();

        void onWMSSelected(WmsServer selectedWMS);
        void onAddWMS();
    }

    private List<WmsServer> wmsServers;
    private OnWMSActionListener onWMSActionListener;

    public void setWmsServers(List<WmsServer> wmsServers) {
        this.wmsServers = wmsServers;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, but the server list is still queried
        // again each time the view is built.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.onWMSActionListener = (OnWMSActionListener) activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException(activity.toString() + " must implement " + OnWMSActionListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wms_management, container, false);

        try {
            // On success this replaces any list given through setWmsServers. On SQLException the
            // previous list, or null, is kept.
            List<WmsServer> wmsServers = this.onWMSActionListener.getHelper().getDaoFor(WmsServer.class).queryForAll();
            setWmsServers(wmsServers);
        } catch (SQLException e) {
            Log.e(TAG, "Cannot load wms server list, not showing anything");
        }
        view.findViewById(R.id.add_wms_btn).setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With a null list no adapter is set and the list view stays empty, though row clicks are
        // still wired.
        if (this.wmsServers != null) {
            setListAdapter(new WMSServerListAdapter(getActivity(), wmsServers));
        }

        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (onWMSActionListener != null){
            onWMSActionListener.onAddWMS();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's item comes from the adapter built over wmsServers, so it is the WmsServer at
        // that position.
        WmsServer selectedWms = (WmsServer)parent.getItemAtPosition(position);

        if (onWMSActionListener != null) {
            onWMSActionListener.onWMSSelected(selectedWms);
        }
    }
}
