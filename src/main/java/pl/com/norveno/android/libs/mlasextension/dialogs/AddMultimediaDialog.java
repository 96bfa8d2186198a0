/*
 * Shows a two-row list dialog for one multimedia kind and reports the user's choice to the host
 * activity. The kind and a column name come from the fragment arguments on first creation and from
 * saved state after recreation. onSaveInstanceState writes both back under the same keys.
 * prepareActionItems builds the rows, and a row tap passes both values to onPickNewOrExisting,
 * together with whether the first row was chosen.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;

public class AddMultimediaDialog extends DialogFragment {
    public static final String TAG = AddMultimediaDialog.class.getSimpleName();
    /**
     * Bundle keys used both by the caller's arguments and by the saved state; the caller must put
     * a SaveSurveyActivity.MultimediaType under MULTIMEDIA_TYPE as a Serializable.
     */
    public static final String MULTIMEDIA_TYPE = "multimediaType";
    public static final String MULTIMEDIA_COLUMN_NAME = "multimediaColumnName";

    private SaveSurveyActivity.MultimediaType multimediaType;
    private String multimediaColumnName;

    /**
     * The hosting activity must implement this, since the click handler casts getActivity() to it;
     * otherwise a tap throws ClassCastException.
     */
    public interface AddMultimediaDialogListener {
        void onPickNewOrExisting(SaveSurveyActivity.MultimediaType multimediaType, String multimediaColumnName, boolean isNew);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state is checked first, so values kept across a configuration change take priority
        // over the original arguments.
        if (savedInstanceState != null) {
            multimediaType = (SaveSurveyActivity.MultimediaType) savedInstanceState.getSerializable(MULTIMEDIA_TYPE);
            multimediaColumnName = savedInstanceState.getString(MULTIMEDIA_COLUMN_NAME);
        } else {
            multimediaType = (SaveSurveyActivity.MultimediaType) getArguments().getSerializable(MULTIMEDIA_TYPE);
            multimediaColumnName = getArguments().getString(MULTIMEDIA_COLUMN_NAME);
        }

        ActionItemAdapter adapter = new ActionItemAdapter(getActivity(), prepareActionItems(multimediaType), R.dimen.button_size_forced_small, null);
        return new AlertDialog.Builder(getActivity())
        .setAdapter(adapter, new DialogInterface.OnClickListener() {
            // prepareActionItems puts the capture row at index 0, so isNew is true for it and
            // false for the second row; for PHOTO, tapping take picture gives true and add picture
            // gives false.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((AddMultimediaDialogListener) getActivity()).onPickNewOrExisting(multimediaType, multimediaColumnName, which == 0);
            }
        })
        .setNeutralButton(R.string.cancel, null)
        .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(MULTIMEDIA_TYPE, multimediaType);
        outState.putString(MULTIMEDIA_COLUMN_NAME, multimediaColumnName);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds two rows per handled type, capture first and ic_action_new second, and this order is
     * what the which == 0 check relies on; any other type yields an empty list.
     */
    private List<ActionItem> prepareActionItems(SaveSurveyActivity.MultimediaType multimediaType) {
        List<ActionItem> actionItems = new ArrayList<>();
        switch (multimediaType) {
        case PHOTO:
            actionItems.add(new ActionItem(R.drawable.layer_measurement_take_photo, R.string.gps_measurment_save_layer_multimedia_tab_take_picture));
            actionItems.add(new ActionItem(R.drawable.ic_action_new, R.string.gps_measurment_save_layer_multimedia_tab_add_picture));
            break;

        case MOVIE:
            actionItems.add(new ActionItem(R.drawable.layer_measurement_record_video, R.string.gps_measurment_save_layer_multimedia_tab_record_video));
            actionItems.add(new ActionItem(R.drawable.ic_action_new, R.string.gps_measurment_save_layer_multimedia_tab_add_video));
            break;

        case RECORD:
            actionItems.add(new ActionItem(R.drawable.layer_measurement_record_voice, R.string.gps_measurment_save_layer_multimedia_tab_record_voice));
            actionItems.add(new ActionItem(R.drawable.ic_action_new, R.string.gps_measurment_save_layer_multimedia_tab_add_voice));
            break;
        }
        return actionItems;
    }
}
