/*
 * Lets the user edit the base station host and port, and delegates the NTRIP user, password and
 * mountpoint choice to an embedded NTRIPSettingsView. On first creation the values come from
 * GpsProperties; after recreation they come from the saved Bundle, which both the fragment and the
 * nested view fill in onSaveInstanceState. Every edit of host or port pushes the new pair to the
 * settings view and clears the chosen service. Nothing is written to GpsProperties until the
 * activity calls saveConfig. Service list calls from the dialog are passed straight through to the
 * settings view.
 */
package pl.com.norveno.android.libs.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.rtk.R;

public class BaseStationConfigFragment extends ConfigFragment implements
        ServiceListDialog.ServiceListDelegate,
        RtkConfigActivity.RefreshableConfigFragment {

    private static final String HOST_TAG = "host";
    private static final String PORT_TAG = "port";

    private EditText hostInput;
    private EditText portInput;
    private NTRIPSettingsView ntripSettingsView;
    private TextWatcher inputWatcher;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_station_config, container, false);
        hostInput = (EditText) view.findViewById(R.id.input_host);
        portInput = (EditText) view.findViewById(R.id.input_port);
        ntripSettingsView = (NTRIPSettingsView) view.findViewById(R.id.ntrip_settings);
        String host, port;
        if (savedInstanceState == null) {
            host = GpsProperties.getInstance().getPreference("rtkAddress");
            port = GpsProperties.getInstance().getPreference("rtkPort");
        } else {
            host = savedInstanceState.getString(HOST_TAG);
            port = savedInstanceState.getString(PORT_TAG);
        }
        // The view is restored before the text watcher is attached at the end of this method, so
        // setting the host and port text below cannot clear the service that was just restored.
        ntripSettingsView.restoreInstanceState(savedInstanceState);
        if (host != null) hostInput.setText(host);
        if (port != null) portInput.setText(port);
        // A null, empty or non-numeric port becomes 0 here.
        int portNumber = parsePort(port);
        // The host is read back from the field rather than from the local variable, so a null host
        // leaves whatever text the field already holds.
        ntripSettingsView.updateConnectionParams(hostInput.getText().toString(), portNumber);
        refresh();
        inputWatcher = new HostAndPortWatcher();
        hostInput.addTextChangedListener(inputWatcher);
        portInput.addTextChangedListener(inputWatcher);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The fragment is retained while its view is not, so each onCreateView builds a new
        // watcher on new fields; removing it here keeps the old fields from holding the old
        // watcher.
        hostInput.removeTextChangedListener(inputWatcher);
        portInput.removeTextChangedListener(inputWatcher);
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment survives configuration changes, but each onCreateView reassigns the view
        // fields and the watcher.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(HOST_TAG, hostInput.getText().toString());
        outState.putString(PORT_TAG, portInput.getText().toString());
        ntripSettingsView.saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    void saveConfig() {
        // Stored values are trimmed, while onSaveInstanceState keeps the raw text, so a rotation
        // preserves trailing spaces that saving drops.
        GpsProperties.getInstance().putPreference("rtkAddress", hostInput.getText().toString().trim());
        GpsProperties.getInstance().putPreference("rtkPort", portInput.getText().toString().trim());
        ntripSettingsView.saveConfig();
    }

    @Override
    public List<NTripService> getServicesList() {
        return ntripSettingsView.getServicesList();
    }

    @Override
    public NTripService getSelectedService() {
        return ntripSettingsView.getSelectedService();
    }

    @Override
    public void serviceSelected(NTripService service) {
        ntripSettingsView.serviceSelected(service);
    }

    @Override
    public void refresh() {
        // This is the index that GpsConfigFragment stores when a correction option is picked.
        int correctionOption = GpsProperties.getInstance().getIntPreference("rtkNTRIPConnection");
        // NTRIP settings are only shown for the first correction option
        ntripSettingsView.setVisibility(correctionOption == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Examples: "2101" gives 2101, "21o1" gives 0, and a value beyond the int range also gives 0
     * through NumberFormatException; a negative text such as "-5" is returned as -5.
     */
    private static int parsePort(String port) {
        if (TextUtils.isEmpty(port)) return 0;
        try {
            return Integer.parseInt(port);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private class HostAndPortWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            String port = portInput.getText().toString();
            int i = parsePort(port);
            ntripSettingsView.updateConnectionParams(hostInput.getText().toString(), i);
            // A mountpoint belongs to the host it was listed from, so any edit drops it; passing
            // null makes the settings view reset its selector.
            ntripSettingsView.serviceSelected(null);
        }
    }
}
