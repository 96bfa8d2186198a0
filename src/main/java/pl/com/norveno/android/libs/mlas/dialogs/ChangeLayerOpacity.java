/*
 * A dialog that edits one MapLayer's opacity with a seek bar and a percentage label, and it only
 * works inside MapLayerConfigActivity. That activity supplies the database helper and is marked
 * dirty after a save. The layer id comes from saved state or the arguments, and it is saved again
 * for recreation. The bar and label show 100 minus the stored opacity, and OK converts back the
 * same way before it updates the row.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;

public class ChangeLayerOpacity extends DialogFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

  private static final String TAG = ChangeLayerOpacity.class.getSimpleName();

  /**
   * getInt returns -1 when the id key is absent, so -1 marks a missing required argument.
   */
  private static final int INVALID_MAP_ID = -1;

  public static final String MAP_LAYER_ID_PARAM = "mapLayerId";
  private int mapLayerId;

  private SeekBar layerOpacityBar;
  private TextView layerOpacityLabel;

  private MapLayerConfigActivity activity;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // Attach to parent activity
      this.activity = (MapLayerConfigActivity) activity;
    } catch(ClassCastException e) {
      // A host of any other class fails at attach time, because the code calls getHelper and
      // setDirty on the host.
      throw new IllegalStateException(TAG + " must be attached to " + MapLayerConfigActivity.class.getSimpleName());
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Update dialog title
    getDialog().setTitle(R.string.edit_layer_opacity_title);

    // Load Map Layer ID
    if (null == savedInstanceState) {
      // On first creation there is no saved state, so the id is taken from the fragment arguments.
      savedInstanceState = getArguments();
    }
    mapLayerId = savedInstanceState.getInt(MAP_LAYER_ID_PARAM, INVALID_MAP_ID);
    // Close because of missing required parameters
    if (INVALID_MAP_ID == mapLayerId) {
      dismiss();
      return null;
    }

    View root = inflater.inflate(R.layout.dialog_change_layer_opacity, container, false);
    root.findViewById(R.id.ok).setOnClickListener(this);
    root.findViewById(R.id.cancel).setOnClickListener(this);

    layerOpacityBar = (SeekBar) root.findViewById(R.id.layer_opacity);
    layerOpacityLabel = (TextView) root.findViewById(R.id.layer_opacity_label);

    try {
      MapLayer mapLayer = activity.getHelper().getDaoFor(MapLayer.class).queryForId(mapLayerId);
      // The bar holds the inverse of the stored value: a stored opacity of 30 gives a bar and
      // label of 70, and 100 - 70 turns it back into 30 on save.
      int initialValue = 100 - mapLayer.getOpacity();
      layerOpacityBar.setProgress(initialValue);
      setLayerOpacityLabel(initialValue);
      // The listener is registered after setProgress, so the initial value does not reach
      // onProgressChanged, and for that reason the label is set by hand on the line above.
      layerOpacityBar.setOnSeekBarChangeListener(this);
    } catch (SQLException e) {
      Log.e(TAG, "Error loading map layer: " + mapLayerId);
      dismiss();
    }

    return root;
  }

  private void setLayerOpacityLabel(int value) {
    // The label shows the raw bar value with a percent sign, e.g. progress 70 becomes "70%".
    layerOpacityLabel.setText(String.valueOf(value) + "%");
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
      try {
        Dao<MapLayer, Integer> mapLayerDao = activity.getHelper().getDaoFor(MapLayer.class);
        MapLayer mapLayer = mapLayerDao.queryForId(mapLayerId);
        // Applies the same inversion as the load, so an untouched bar writes back the value it
        // started from.
        mapLayer.setOpacity(100 - layerOpacityBar.getProgress());
        mapLayerDao.update(mapLayer);
        // The host is marked dirty only after the update completed without SQLException.
        activity.setDirty();
      } catch (SQLException e) {
        Log.e(TAG, "Error updating map layer opacity");
      }
      // The dialog closes whether or not the save succeeded; a failure is only logged.
      dismiss();
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }

  /**
   * fromUser is ignored, so both drags and programmatic changes refresh the label.
   */
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Update the label with current seekbar value
    setLayerOpacityLabel(progress);
  }
}
