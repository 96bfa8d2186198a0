/*
 * A dialog for renaming one MapLayer row, picked by an int id read from saved state or from the
 * fragment arguments. onAttach requires the host activity to implement OnLayerNameChangeListener,
 * which supplies the database helper and is told after a rename. onCreateView loads the layer and
 * fills the text field with its name. OK reads the row again, writes the edited name and notifies
 * the host, while Cancel only dismisses. onSaveInstanceState stores the id so a recreated dialog
 * reloads the same row.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;

public class ChangeLayerNameDialog extends DialogFragment implements View.OnClickListener {

  /**
   * Host contract: getHelper is the DAO source for both the load and the save, and
   * onLayerNameChanged is called only after an update that threw no SQLException.
   */
  public interface OnLayerNameChangeListener {

    public MetaDatabaseHelper getHelper();

    public void onLayerNameChanged();
  }

  private static final String TAG = ChangeLayerNameDialog.class.getSimpleName();

  /**
   * getInt returns -1 when the id key is absent, so -1 marks a missing required argument.
   */
  private static final int INVALID_MAP_ID = -1;

  public static final String MAP_LAYER_ID_PARAM = "mapLayerId";
  private int mapLayerId;
  private EditText layerNameEdit;

  private OnLayerNameChangeListener activity;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // Attach to parent activity
      this.activity = (OnLayerNameChangeListener) activity;
    } catch(ClassCastException e) {
      // A host that does not implement the listener fails at attach time instead of at the first
      // database call.
      throw new IllegalStateException(TAG +
          " must be attached to " + OnLayerNameChangeListener.class.getSimpleName());
    }
  }

  @Override
  public void onDetach() {
    activity = null;
    super.onDetach();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Update dialog title and show keyboard on create
    getDialog().setTitle(R.string.edit_layer_name_title);
    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    // Load Map Layer ID
    if (null == savedInstanceState) {
      // Saved state takes priority; on first creation savedInstanceState is null, so the id comes
      // from the arguments.
      savedInstanceState = getArguments();
    }
    mapLayerId = savedInstanceState.getInt(MAP_LAYER_ID_PARAM, INVALID_MAP_ID);
    // Close because of missing required parameters
    if (INVALID_MAP_ID == mapLayerId) {
      dismiss();
      // Returning null leaves the dialog without content; dismiss has already been requested.
      return null;
    }

    View root = inflater.inflate(R.layout.dialog_change_layer_name, container, false);
    root.findViewById(R.id.ok).setOnClickListener(this);
    root.findViewById(R.id.cancel).setOnClickListener(this);

    layerNameEdit = (EditText) root.findViewById(R.id.layer_name);

    try {
      MapLayer mapLayer = activity.getHelper().getDaoFor(MapLayer.class).queryForId(mapLayerId);
      layerNameEdit.setText(mapLayer.getName());
      // Puts the cursor after the prefilled name, e.g. index 5 for "Roads", so typing appends to
      // it.
      layerNameEdit.setSelection(mapLayer.getName().length());
    } catch (SQLException e) {
      Log.e(TAG, "Error loading map layer: " + mapLayerId);
      dismiss();
    }

    return root;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Store the primary key of current source
    outState.putInt(MAP_LAYER_ID_PARAM, mapLayerId);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.cancel) {
      dismiss();
    } else if (v.getId() == R.id.ok) {
      // Store showed source name
      try {
        Dao<MapLayer, Integer> mapLayerDao = activity.getHelper().getDaoFor(MapLayer.class);
        // The row is read again rather than kept from onCreateView, so only the name changes
        // against the currently stored values.
        MapLayer mapLayer = mapLayerDao.queryForId(mapLayerId);
        mapLayer.setName(layerNameEdit.getText().toString());
        mapLayerDao.update(mapLayer);
        activity.onLayerNameChanged();
      } catch (SQLException e) {
        Log.e(TAG, "Error updating map layer name");
      }
      // The dialog closes whether or not the save succeeded; a failure is only logged.
      dismiss();
    }
  }

}
