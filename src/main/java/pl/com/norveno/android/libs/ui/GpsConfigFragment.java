/*
 * Shows the chosen Bluetooth GPS receiver and a drop-down of correction options. Tapping the
 * receiver label opens a Bluetooth selection dialog and refreshes the label when that dialog is
 * dismissed. Picking a correction option stores its list position under "rtkNTRIPConnection" at
 * once, and asks the hosting activity, when it is a RefreshEnabledActivity, to refresh its pages
 * so the base station page can show or hide its NTRIP section. saveConfig is empty, because the
 * correction choice is written at the moment it is picked.
 */
package pl.com.norveno.android.libs.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogBlue;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.rtk.R;

public class GpsConfigFragment extends ConfigFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView gpsReceiver;
    private DropDownInstantAutoComplete correctionsCombo;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gps_config, container, false);
        gpsReceiver = (TextView) view.findViewById(R.id.gps_receiver);
        gpsReceiver.setOnClickListener(this);
        String[] correctionOptions = getActivity().getResources().getStringArray(R.array.correction_options);
        ArrayAdapter<String> correctionsAdapter = new CorrectionOptionsAdapter(getActivity(), correctionOptions);
        correctionsCombo = (DropDownInstantAutoComplete) view.findViewById(R.id.corrections_combo);
        correctionsCombo.setAdapter(correctionsAdapter);
        correctionsCombo.setOnItemClickListener(this);
        int selectedCorrectionOption = GpsProperties.getInstance().getIntPreference("rtkNTRIPConnection");
        // The stored preference is used directly as an index into the string array, so the array's
        // order defines the option ids that handleCorrectionOptionSelected stores.
        correctionsCombo.setText(correctionOptions[selectedCorrectionOption]);
        Drawable expandIcon = getResources().getDrawable(R.drawable.ic_action_expand);
        // setCompoundDrawables draws with the drawable's own bounds, so they must be set first;
        // here they form a square of the drop-down button size.
        expandIcon.setBounds(0, 0, (int) getResources().getDimension(R.dimen.button_size_drop_down),
                (int) getResources().getDimension(R.dimen.button_size_drop_down));
        gpsReceiver.setCompoundDrawables(null, null, expandIcon, null);
        // The label is set on every view creation because the retained fragment gets a new view
        // each time.
        updateBTButtonLabel();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    private void updateBTButtonLabel() {
        // The key is used as it stands; a null or empty name shows the unconfigured placeholder.
        String selectedDevice = GpsProperties.getInstance().getPreference("gpsBluetoohtName");
        String gpsDeviceAddress = TextUtils.isEmpty(selectedDevice) ?
                getString(R.string.pick_gps_unconfigured) :
                selectedDevice;
        gpsReceiver.setText(gpsDeviceAddress);
    }

    @Override
    void saveConfig() {

    }

    private void handleCorrectionOptionSelected(int optionId, String optionName) {
        correctionsCombo.setText(optionName);
        // The adapter position is stored as the option id, matching the indexing used when the
        // view is created.
        GpsProperties.getInstance().putPreference("rtkNTRIPConnection", optionId);
        // Other pages, such as the base station page, read this preference in refresh, so they are
        // told to reread it.
        if (getActivity() instanceof RefreshEnabledActivity) {
            ((RefreshEnabledActivity) getActivity()).refreshComponents();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.gps_receiver) {
            GpsComponentConfigDialogBlue dialogFragment = new GpsComponentConfigDialogBlue();
            dialogFragment.setGpsComponentConfigDialogFeedback(new GpsComponentConfigDialogFeedback() {
                @Override
                public void onDismissConfigDialog() {
                    updateBTButtonLabel();
                }
            });
            // The tag equals RtkConfigActivity.BT_SELECTOR_DIALOG_TAG, which lets the activity
            // find this dialog and remove it in onPause.
            dialogFragment.show(getFragmentManager(), "btSelectorDialog");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast holds because the combo is only given a CorrectionOptionsAdapter of strings in
        // this fragment.
        ArrayAdapter<String> correctionsAdapter = (ArrayAdapter<String>) parent.getAdapter();
        String selectedItem = correctionsAdapter.getItem(position);
        handleCorrectionOptionSelected(position, selectedItem);
    }

    private class CorrectionOptionsAdapter extends ArrayAdapter<String> {

        public CorrectionOptionsAdapter(Context context, String[] items) {
            // The adapter starts empty and is filled by addAll, so the options live in the
            // adapter's own list.
            super(context, android.R.layout.simple_list_item_1, android.R.id.text1);
            addAll(items);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public boolean isEnabled(int position) {
            // Every option can be picked; none is disabled.
            return true;
        }
    }
}
