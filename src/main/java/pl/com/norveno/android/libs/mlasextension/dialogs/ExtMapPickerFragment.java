/*
 * Extends the map picker so it refuses to add a new map while the host activity reports a running
 * measurement tool, and shows a short toast instead.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Activity;
import android.widget.Toast;

import pl.com.norveno.android.libs.mlas.dialogs.MapPickerFragment;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.mapview.MeasurementAwareActivity;

public class ExtMapPickerFragment extends MapPickerFragment {//NOSONAR
    private MeasurementAwareActivity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement MeasurementAwareActivity leaves the field null, so
        // isMeasurementInProgress returns false and adding a map is never blocked.
        if(activity instanceof MeasurementAwareActivity) {
            this.activity = (MeasurementAwareActivity) activity;
        }
    }

    @Override
    public void onDetach() {
        // Cleared on detach so the fragment holds no reference to a destroyed activity.
        activity = null;
        super.onDetach();
    }

    @Override
    protected void addNewMap() {
        if(isMeasurementInProgress()) {
            Toast.makeText(
                    getActivity(),
                    R.string.layermeasurementtool_can_not_change_map_with_measurement,
                    Toast.LENGTH_SHORT).show();
        } else {
            super.addNewMap();
        }
    }

    private boolean isMeasurementInProgress() {
        return activity != null && activity.isMeasurementToolExecuting();
    }
}
