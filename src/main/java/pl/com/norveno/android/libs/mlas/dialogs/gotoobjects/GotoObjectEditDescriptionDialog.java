/*
 * Edits a goto object's description in one of three modes, chosen before the dialog is shown: a
 * new point from map coordinates (setupAddNewPoint), a new object from a database row
 * (setupAddNewObject), or an existing object (setUpdateParams). onCreateDialog restores these
 * fields from saved state, fills the text field, and wires Save to the GotoObjectMapComponent. A
 * successful add also broadcasts "goto:refreshGotoList". Save is enabled only while the field is
 * non-empty; a TextWatcher attached on show tracks this and is removed in onDestroyView.
 */
package pl.com.norveno.android.libs.mlas.dialogs.gotoobjects;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.vividsolutions.jts.geom.Point;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

public class GotoObjectEditDescriptionDialog extends DialogFragment {

    static final boolean DEBUG = false;

    private static final String UPDATED_POINT_ID_KEY = "UPDATED_POINT_ID_KEY";
    private static final String UPDATED_POINT_TYPE_KEY = "UPDATED_POINT_TYPE_KEY";
    private static final String POINT_SRID_KEY = "pointSrid";

    public static final String NEW_POINT_KEY = "NEW_POINT_KEY";
    public static final String NEW_POINT_SRID_KEY = "NEW_POINT_SRID_KEY";
    public static final String NEW_OBJECT_TYPE_KEY = "NEW_OBJECT_TYPE_KEY";
    public static final String NEW_OBJECT_TABLE_KEY = "NEW_OBJECT_TABLE_KEY";
    public static final String NEW_OBJECT_PKUID_KEY = "NEW_OBJECT_PKUID_KEY";

    public static final String SELECT_NEW_OBJECT_KEY = "SELECT_NEW_OBJECT_KEY";

    private Point newPoint = null;
    private boolean selectNewPoint = false;
    /**
     * Mode switch: null means add mode, otherwise it is the id of the object being edited. Both
     * onCreateDialog and onSaveButtonClick branch on it.
     */
    private Integer updatedPointId = null;

    private GotoObjectMapComponent gotoComponent = null;
    private EditText descriptionEditText;

    /**
     * One more than the component's highest object number, computed in onCreateDialog in add mode.
     * It is stored with the new object only if the user keeps the default text.
     */
    private int tempPointNumber = 0;

    /**
     * Text first put into the field: the old description when editing, or the generated default
     * when adding. addNewObject compares it with the field to see whether the user changed it.
     */
    private String description;

    private MLasGotoObjectType updatedPointType;

    /**
     * Source of a new object when newPoint is null. These fields are saved on recreation only when
     * the table name is non-empty.
     */
    private MLasGotoObjectType newObjectType;
    private String newObjectTableName;
    private long newObjectPkUid;

    public static final String TAG = GotoObjectEditDescriptionDialog.class.getSimpleName();

    /**
     * Re-evaluates the Save button after every edit of the description.
     */
    private final TextWatcher descriptionTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateSaveButton();
        }
    };
    /**
     * Kept so updateSaveButton can reach the positive button, which exists only once the dialog
     * has been created and shown.
     */
    private AlertDialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The goto component is looked up again on every creation and is not part of the saved
        // state.
        gotoComponent = MapComponent.getInstance().getMapViewComponents()
                .getComponent(GotoObjectMapComponent.class);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.goto_point_edit_description_dialog, null);

        descriptionEditText = (EditText) view.findViewById(R.id.goto_point_edit_dialog_description);

        descriptionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideSoftKeyboard();
                // onSaveButtonClick calls dismiss only when the component call succeeded.
                onSaveButtonClick();
            }

        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideSoftKeyboard();
                GotoObjectEditDescriptionDialog.this.dismiss();
            }
        });

        // The restored keys decide the mode. UPDATED_POINT_ID_KEY means edit mode. Otherwise
        // NEW_POINT_KEY rebuilds a map point, and NEW_OBJECT_TABLE_KEY restores a database object.
        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey(UPDATED_POINT_ID_KEY)) {
                updatedPointId = savedInstanceState.getInt(UPDATED_POINT_ID_KEY);
                updatedPointType = (MLasGotoObjectType) savedInstanceState.getSerializable(UPDATED_POINT_TYPE_KEY);
            } else {
                updatedPointId = null;
            }
            if (savedInstanceState.containsKey(NEW_POINT_KEY)) {
                MapPoint newKeyMapPoint = savedInstanceState.getParcelable(NEW_POINT_KEY);
                newPoint = JtsGeometryHelper.createPoint(newKeyMapPoint);
                // If no SRID was saved, the currently selected map CRS is used.
                int srid = savedInstanceState.getInt(POINT_SRID_KEY, AppProperties.getInstance().getSelectedMapCrs());
                newPoint.setSRID(srid);
            } else {
                if (savedInstanceState.containsKey(NEW_OBJECT_TABLE_KEY)) {
                    newObjectTableName = savedInstanceState.getString(NEW_OBJECT_TABLE_KEY);
                    newObjectType = (MLasGotoObjectType) savedInstanceState.getSerializable(NEW_OBJECT_TYPE_KEY);
                    newObjectPkUid = savedInstanceState.getLong(NEW_OBJECT_PKUID_KEY);
                } else {
                    newPoint = null;
                }
            }

            if (savedInstanceState.containsKey(SELECT_NEW_OBJECT_KEY)) {
                selectNewPoint = savedInstanceState.getBoolean(SELECT_NEW_OBJECT_KEY);
            }
        }

        // In add mode the default is rebuilt from the component's current maximum on every
        // creation, including recreation. Example: a maximum of 4 gives tempPointNumber 5, and
        // description becomes the format string applied to 5.
        if (updatedPointId == null) {
            tempPointNumber = gotoComponent.getMaxObjectNumber() + 1;
            String gotoPointDescriptionFormat = getString(R.string.goto_point_description_format);
            description = String.format(gotoPointDescriptionFormat, tempPointNumber);

            // After recreation in add mode the field is refilled with the regenerated default. In
            // edit mode neither the field nor description is refilled here.
            if (savedInstanceState != null) {
                updateDescriptionEditText();
            }
        }

        // On first creation the field gets description in both modes: the old text when editing,
        // the generated default when adding.
        if (savedInstanceState == null) {
            updateDescriptionEditText();
        }

        builder.setTitle(R.string.goto_point_edit_dialog_title);
        builder.setView(view);
        dialog = builder.create();
        // Touching outside does not close the dialog; only Save and Cancel do.
        dialog.setCanceledOnTouchOutside(false);
        // The watcher is attached at show time, after the field was filled, so the initial fill
        // does not call updateSaveButton before the buttons exist. The explicit call then sets the
        // initial enabled state.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                descriptionEditText.addTextChangedListener(descriptionTextWatcher);
                updateSaveButton();
            }
        });
        return dialog;
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The field's window token identifies which window's soft keyboard to hide.
        imm.hideSoftInputFromWindow(descriptionEditText.getWindowToken(), 0);
    }

    @Override
    public void onDestroyView() {
        if (descriptionEditText != null) {
            // Detaching the watcher keeps later text changes on the destroyed view from reaching
            // updateSaveButton.
            descriptionEditText.removeTextChangedListener(descriptionTextWatcher);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle stateBundle) {
        super.onSaveInstanceState(stateBundle);

        if (updatedPointId != null) {
            stateBundle.putInt(UPDATED_POINT_ID_KEY, updatedPointId);
            stateBundle.putSerializable(UPDATED_POINT_TYPE_KEY, updatedPointType);
        }

        if (newPoint != null) {
            // The JTS point is stored as a parcelable MapPoint of x and y, with its SRID under a
            // separate key, and onCreateDialog rebuilds it from both.
            stateBundle.putParcelable(NEW_POINT_KEY, new MapPoint(newPoint.getX(), newPoint.getY()));
            stateBundle.putInt(POINT_SRID_KEY, newPoint.getSRID());
        }
        // The presence of these keys is what onCreateDialog uses to pick the mode. Fields that are
        // unset are left out, so they restore as their defaults.
        if (!StringUtils.isNullOrEmpty(newObjectTableName)) {
            stateBundle.putString(NEW_OBJECT_TABLE_KEY, newObjectTableName);
            stateBundle.putLong(NEW_OBJECT_PKUID_KEY, newObjectPkUid);
            stateBundle.putSerializable(NEW_OBJECT_TYPE_KEY, newObjectType);
        }
        stateBundle.putBoolean(SELECT_NEW_OBJECT_KEY, selectNewPoint);
    }

    private String getDescription() {
        // Returns the live field text, or null before the view exists.
        return descriptionEditText != null ? descriptionEditText.getEditableText().toString() : null;
    }

    /**
     * Call before showing. Clearing updatedPointId selects add mode, and clearing description lets
     * onCreateDialog generate the default.
     */
    public void setupAddNewPoint(MapPoint mapPoint, int mapCrs, boolean selectNewPoint) {
        Point point = JtsGeometryHelper.createPoint(mapPoint);
        point.setSRID(mapCrs);
        newPoint = point;
        updatedPointId = null;
        description = null;
        this.selectNewPoint = selectNewPoint;
    }

    /**
     * Same as setupAddNewPoint, but the object is identified by table and pkuid. newPoint is left
     * as is, so this only takes effect while newPoint is null.
     */
    public void setupAddNewObject(MLasGotoObjectType objectType, String sourceTable, long pkuid, boolean selectNewPoint) {
        newObjectType = objectType;
        newObjectTableName = sourceTable;
        newObjectPkUid = pkuid;
        updatedPointId = null;
        description = null;
        this.selectNewPoint = selectNewPoint;
    }

    /**
     * Edit mode: the old description is shown unchanged and no new object is selected after
     * saving.
     */
    public void setUpdateParams(MLasGotoObjectType objectType, int id, String oldDescription) {
        newPoint = null;
        updatedPointType = objectType;
        updatedPointId = id;
        description = oldDescription;
        selectNewPoint = false;
    }

    private void updateDescriptionEditText() {
        Editable editable = descriptionEditText.getText();
        // The field is cleared first so the text is never appended twice. A null or empty
        // description leaves the field empty, which disables Save.
        editable.clear();
        if (!StringUtils.isNullOrEmpty(description)) {
            editable.append(description);
        }
    }

    private void updateSaveButton() {
        boolean isSaveEnabled = false;
        if (descriptionEditText != null) {
            isSaveEnabled = !StringUtils.isNullOrEmpty(descriptionEditText.getText().toString());
        }
        // Requires dialog to be created, and the positive button exists only once the dialog is
        // shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isSaveEnabled);
    }

    private void onSaveButtonClick() {
        // A null id routes to adding, a non-null id to editing the existing object's description.
        if (updatedPointId == null) {
            if (addNewObject()) {
                this.dismiss();
            }
        } else {
            if (updatePointDescription()) {
                this.dismiss();
            }
        }
    }

    private boolean updatePointDescription() {
        try {
            // An IllegalStateException from the component is logged and turned into false, so this
            // code does not dismiss the dialog.
            gotoComponent.setObjectDescription(updatedPointType, updatedPointId, getDescription());
            return true;
        } catch (IllegalStateException ex) {
            Log.e(TAG, "updateObjectDescription - IllegalStateException: " + ex.getLocalizedMessage());
            ex.printStackTrace();
            return false;
        }
    }

    private boolean addNewObject() {
        try {
            // pointNumber stays null, so the number passed on is either tempPointNumber or null.
            // Example: the default for 5 left unchanged passes 5, while any edited text passes
            // null.
            Integer pointNumber = null;
            // The generated number is only stored when the user kept the default description
            boolean usePointDescription = StringUtils.equals(description, getDescription());
            // A non-null newPoint means the map-point source; otherwise the database type, table
            // and pkuid are used.
            if (newPoint != null) {
                gotoComponent.addGotoPoint(newPoint, getDescription(),
                        usePointDescription ? Integer.valueOf(tempPointNumber) : pointNumber, selectNewPoint);
            } else {
                gotoComponent.addGotoObjectFromDb(newObjectType, newObjectTableName, newObjectPkUid, getDescription(),
                        usePointDescription ? Integer.valueOf(tempPointNumber) : pointNumber, selectNewPoint);
            }
            // The refresh is broadcast only after the add call returned without throwing.
            MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent("goto:refreshGotoList"));
            return true;
        } catch (IllegalStateException ex) {
            Log.e(TAG, "addNewObject - IllegalStateException: " + ex.getLocalizedMessage());
            ex.printStackTrace();
            return false;
        }
    }

    public static interface OnSaveClickListener {
        /**
         * Called when "Save" button is clicked.
         * 
         * @param addNewPoint
         *            add new point dialog
         * @return {@code true} if new item has been added and the dialog can be dismissed.
         */
        boolean onSaveClick(GotoObjectEditDescriptionDialog addNewPoint);
    }
}
