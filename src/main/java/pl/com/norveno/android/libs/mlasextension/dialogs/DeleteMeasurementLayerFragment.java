/*
 * Shows a confirmation dialog for deleting one measurement layer and, once the user confirms,
 * deletes it on a background thread. The dialog loads the layer from the database by its id, which
 * comes from the arguments or from saved state. The user then chooses cancel, which just closes
 * the dialog, or OK, which switches to a progress view and starts DeleteLayerTask. The task
 * removes the layer's multimedia, then the layer, and then closes the dialog by its tag. The
 * isDuringDelete flag is kept across recreation so a rebuilt dialog reopens on the progress view.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.LayerRemover;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaRemover;

public class DeleteMeasurementLayerFragment extends DialogFragment implements View.OnClickListener {
    public static final String DIALOG_TAG = "deleteMeasurementFragment";
    private static final String IS_DURING_DELETE_PARAM = "isDuringDelete";

    public static final String MAP_LAYER_ID_PARAM = "mapLayerId";
    private MapLayer mapLayer;
    private boolean isDuringDelete;
    private View progressFrame;
    private View confirmationFrame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int mapLayerId;
        if(savedInstanceState == null) {
            if(getArguments() == null && -1 == getArguments().getInt(MAP_LAYER_ID_PARAM, -1)) {
                throw new IllegalStateException("Map layer id param is required");
            } else {
                mapLayerId = getArguments().getInt(MAP_LAYER_ID_PARAM, -1);
            }
        } else {
            // On recreation, the id and the in-progress flag come from the bundle written in
            // onSaveInstanceState rather than from the arguments.
            mapLayerId = savedInstanceState.getInt(MAP_LAYER_ID_PARAM);
            isDuringDelete = savedInstanceState.getBoolean(IS_DURING_DELETE_PARAM, false);
        }
        try {
            // The hosting activity must be an MLasMainActivity whose helper is a
            // MetaDatabaseHelper; the layer is re-read from the database on every creation.
            mapLayer = ((MetaDatabaseHelper)((MLasMainActivity)getActivity()).getHelper())
                    .getDaoFor(MapLayer.class)
                    .queryForId(mapLayerId);
        } catch(SQLException sqle) {
            // A database failure is turned into an unchecked exception, because the dialog cannot
            // show anything without the layer.
            throw new IllegalStateException("Cannot access database to retrieve map layer");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Only the id is saved, not the layer object, so onCreate queries the layer again after
        // recreation.
        bundle.putInt(MAP_LAYER_ID_PARAM, mapLayer.getId());
        bundle.putBoolean(IS_DURING_DELETE_PARAM, isDuringDelete);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_delete_measurement_layer, container, false);
        getDialog().setTitle(getString(R.string.remove_measurement_title));
        confirmationFrame = view.findViewById(R.id.confirmation_frame);
        progressFrame = view.findViewById(R.id.progress_frame);
        // The dialog was recreated while a delete was still running, so it goes straight to the
        // progress view instead of asking again.
        if(isDuringDelete) {
            showDeleteProgress();
        }
        TextView removingLayerMsg = view.findViewById(R.id.deleting_layer_text);
        removingLayerMsg.setText(getString(R.string.removing_layer_msg)+ " " + mapLayer.getName());

        // The confirmation resource is a format string that takes the layer name, and the result
        // is rendered as HTML.
        String confirmationText = String.format(getString(R.string.confirm_measurement_delete), mapLayer.getName());
        TextView confirmationMsg = view.findViewById(R.id.confirmation_msg);
        confirmationMsg.setText(Html.fromHtml(confirmationText));

        view.findViewById(R.id.ok).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);

        return view;
    }

    private void showDeleteProgress() {
        confirmationFrame.setVisibility(View.GONE);
        progressFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.cancel) {
            this.dismiss();
        } else if(v.getId() == R.id.ok) {
            // The flag is set before the task starts, so a save during the delete records that the
            // dialog must reopen on the progress view.
            isDuringDelete = true;
            showDeleteProgress();
            // The task is given the activity rather than this fragment, so it still works if the
            // fragment is recreated while the delete runs.
            new DeleteLayerTask((MLasMainActivity)getActivity()).execute(mapLayer);
        }
    }

    /**
     * Static nested task with no reference to the fragment; it receives one MapLayer and reports
     * through the activity.
     */
    private static class DeleteLayerTask extends AsyncTask<MapLayer,Void,Boolean> {

        private final MLasMainActivity activity;

        public DeleteLayerTask(MLasMainActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPostExecute(Boolean deletedSuccessfully) {
            if(!deletedSuccessfully) {
                Toast.makeText(
                        activity,
                        R.string.error_removing_layer,
                        Toast.LENGTH_SHORT
                ).show();
            }
            // The dialog is found by its tag, not by a stored reference, so whichever instance is
            // current after a recreation gets removed; commitAllowingStateLoss lets this run even
            // after the activity has saved its state.
            Fragment fragment = activity.getFragmentManager().findFragmentByTag(DIALOG_TAG);
            if(fragment != null) {
                activity.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            // Releases the orientation lock taken in doInBackground, then tells the activity the
            // layer is gone, whether or not the delete succeeded.
            ScreenOrientationHelper.unlockScreenOrientation(activity);
            activity.onLayerDeleted();
        }

        @Override
        protected Boolean doInBackground(MapLayer... params) {
            MapLayer mapLayer = params[0];
            // Orientation stays locked for the whole delete so the activity is not recreated
            // mid-operation.
            ScreenOrientationHelper.lockScreenOrientation(activity);
            LayerRemover layerRemover = new LayerRemover();
            Boolean deletedSuccessfully;
            try {
                Layer layer = mapLayer.getLayer();
                // The layer data must be loaded first so getData returns the LayerVector whose
                // table name identifies the multimedia to remove.
                QueryHelper.getLayerData(activity.getHelper(), layer);
                MultimediaRemover.removeAllMultimedia(
                        AMLDatabase.getInstance(),
                        activity.getHelper(),
                        ((LayerVector)layer.getData()).getDataTableName()
                );
                // Multimedia is removed before the layer itself, while the data table name is
                // still resolvable.
                layerRemover.removeVectorLayer(activity.getHelper(), mapLayer, true);
                deletedSuccessfully = true;
            } catch(SQLException sqle) {
                // Only SQLException is mapped to failure; onPostExecute then shows an error toast.
                deletedSuccessfully = false;
            }
            return deletedSuccessfully;
        }
    }
}
