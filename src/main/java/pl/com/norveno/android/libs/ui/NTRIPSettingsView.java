/*
 * Compound view with NTRIP user and password fields and a ServiceSelectorView, which tracks the
 * chosen mountpoint as an NTripService. The owning fragment calls restoreInstanceState first (from
 * preferences when the bundle is null, otherwise from the bundle), then passes host and port
 * through updateConnectionParams, and later calls saveConfig to persist. The service is kept as
 * its serialized string both in the bundle and under "rtkMountpoint", and no selection is stored
 * there as an empty string. When the selector asks for the list, a ServiceListDialog is shown; the
 * activity and fragment forward that dialog's delegate calls down to getServicesList,
 * getSelectedService and serviceSelected here.
 */
package pl.com.norveno.android.libs.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.rtk.R;

public class NTRIPSettingsView extends LinearLayout implements
        ServiceSelectorView.ServiceSelectorViewDelegate {
    private static final String DIALOG_TAG = "dialog";
    private static final String USER_TAG = "user";
    private static final String PASSWORD_TAG = "password";
    private static final String SERVICE_TAG = "service";
    private EditText userInput;
    private EditText passwordInput;
    private ServiceSelectorView serviceSelector;
    private NTripService selectedService;


    public NTRIPSettingsView(Context context) {
        super(context);
        // Inflating with this view as root attaches the layout's children to it, so prepareViews
        // can find them; both constructors do the same.
        inflate(context, R.layout.view_ntrip_settings, this);
        prepareViews();
    }

    public NTRIPSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_ntrip_settings, this);
        prepareViews();
    }

    private void prepareViews() {
        userInput = (EditText) findViewById(R.id.input_username);
        passwordInput = (EditText) findViewById(R.id.input_password);
        serviceSelector = (ServiceSelectorView) findViewById(R.id.service_selector);
        // The selector calls showServiceList on this view when the list is requested.
        serviceSelector.setDelegate(this);
    }

    public void saveConfig() {
        GpsProperties.getInstance().putPreference("rtkUser", userInput.getText().toString().trim());
        GpsProperties.getInstance().putPreference("rtkPassword", passwordInput.getText().toString().trim());
        if (selectedService != null) {
            GpsProperties.getInstance().putPreference("rtkMountpoint", selectedService.serialize());
        } else {
            // Storing an empty string clears any mountpoint saved earlier.
            GpsProperties.getInstance().putPreference("rtkMountpoint", "");
        }
    }

    public void saveInstanceState(Bundle outState) {
        outState.putString(USER_TAG, userInput.getText().toString());
        outState.putString(PASSWORD_TAG, passwordInput.getText().toString());
        // With no selection the key is left out, so on restore getString returns null and that
        // null is what deserialize receives.
        if (selectedService != null) {
            outState.putString(SERVICE_TAG, selectedService.serialize());
        }
    }

    public void restoreInstanceState(Bundle state) {
        String user, password;
        if (state == null) {
            user = GpsProperties.getInstance().getPreference("rtkUser");
            password = GpsProperties.getInstance().getPreference("rtkPassword");
            // The selector is only updated below when deserialize yields a service; otherwise it
            // keeps its initial state.
            selectedService = NTripService.deserialize(GpsProperties.getInstance().getPreference("rtkMountpoint"));
        } else {
            user = state.getString(USER_TAG);
            password = state.getString(PASSWORD_TAG);
            selectedService = NTripService.deserialize(state.getString(SERVICE_TAG));
        }
        if (user != null) userInput.setText(user);
        if (password != null) passwordInput.setText(password);
        if (selectedService != null) {
            serviceSelector.serviceSelected(selectedService);
        }
    }

    public void updateConnectionParams(String host, int port) {
        // The credentials are read from the fields at call time; edits to them alone are not
        // pushed to the selector until host or port changes.
        serviceSelector.setParams(host, port, userInput.getText().toString(), passwordInput.getText().toString());
    }

    public List<NTripService> getServicesList() {
        return serviceSelector.getServices();
    }

    public NTripService getSelectedService() {
        return selectedService;
    }

    public void serviceSelected(NTripService service) {
        // Null resets the selector, which is how a host or port edit clears the choice.
        if (service != null) serviceSelector.serviceSelected(service);
        else serviceSelector.reset();
        selectedService = service;
    }

    @Override
    public void showServiceList() {
        // The context is cast to Activity, so the view must be inflated with an Activity context.
        DialogFragment serviceListDialog = new ServiceListDialog();
        serviceListDialog.show(
                ((Activity) getContext()).getFragmentManager(),
                DIALOG_TAG);
    }

}
