/*
 * A dialog of actions on one map layer, which is loaded by id through the host activity's database
 * helper: move it within its map among layers of the same type, zoom to its extent, rename it,
 * edit its style or opacity, and delete it. The id comes from the fragment arguments on first
 * creation and from saved state after recreation. The layer row is queried in onCreateDialog, and
 * every click handler reads it from there. Deleting first switches the dialog to a second panel,
 * then asks for confirmation, and finally runs the removal in a background task that reports to
 * the host activity.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import pl.com.norveno.android.geo.LayerUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.LayerRemover;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;

public class LayerOptionsDialogFragment extends DialogFragment implements View.OnClickListener {
	private static final String TAG = LayerOptionsDialogFragment.class.getSimpleName();

	public static final String MAP_LAYER_ID_PARAM = "mapLayerId";

	/**
	 * Host activity set in onAttach. It supplies the database helper and the fragment manager, and
	 * it receives every callback.
	 */
	private MapLayerConfigActivity mapLayerConfigActivity;

	private int mapLayerId;

	private View mainLayerOptionsView;
	private View deleteLayerOptionsView;

	private MapLayer mapLayer;
	/**
	 * True while the delete panel replaces the main panel. It is saved with the instance state so
	 * that a recreated dialog reopens on the same panel.
	 */
	private boolean showingDeleteOptions;

	private static final String SHOWING_DELETE_OPTS_PARAM = "showingDeleteOpts";

	private static final String DIALOG_TAG = "dialog";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Any host that is not a MapLayerConfigActivity makes attaching fail with
		// IllegalStateException instead of a ClassCastException.
		try {
			mapLayerConfigActivity = (MapLayerConfigActivity) activity;
		} catch (ClassCastException e) {
			throw new IllegalStateException(activity.toString() + " must implement LayerListChangedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A fresh start requires arguments carrying the layer id. A restart reads both the id and
		// the panel flag from the saved bundle, so the arguments are not consulted then.
		if (savedInstanceState == null) {
			if (getArguments() == null) {
				throw new IllegalStateException("Map layer id must be provided for this fragment");
			}
			mapLayerId = getArguments().getInt(MAP_LAYER_ID_PARAM);
			showingDeleteOptions = false;
		} else {
			mapLayerId = savedInstanceState.getInt(MAP_LAYER_ID_PARAM);
			showingDeleteOptions = savedInstanceState.getBoolean(SHOWING_DELETE_OPTS_PARAM, false);
		}
	}

	/**
	 * A layer with no map is governed by the survey-layer style feature, a vector layer on a map
	 * by the map-layer style feature, and every other map layer counts as ENABLED. valueOf throws
	 * IllegalArgumentException for a type string that matches no LayerType constant.
	 */
	private AppFeatureState isStylerAvailable() {
		if (mapLayer.getMap() == null) {
			return AppFeatures.getInstance().stateOfSurveyLayerStyles();
		} else if (Layer.LayerType.valueOf(mapLayer.getLayer().getType()).equals(Layer.LayerType.VECTOR)){
			return AppFeatures.getInstance().stateOfMapLayersStyles();
		}
		return AppFeatureState.ENABLED;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(MAP_LAYER_ID_PARAM, mapLayerId);
		outState.putBoolean(SHOWING_DELETE_OPTS_PARAM, showingDeleteOptions);
		super.onSaveInstanceState(outState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View layerOptView = getActivity().getLayoutInflater().inflate(R.layout.dialog_layer_options, null, false);
		layerOptView.findViewById(R.id.move_layer_up_btn).setOnClickListener(this);
		layerOptView.findViewById(R.id.move_layer_down_btn).setOnClickListener(this);
		layerOptView.findViewById(R.id.zoom_to_layer_btn).setOnClickListener(this);
		layerOptView.findViewById(R.id.edit_name_btn).setOnClickListener(this);
		layerOptView.findViewById(R.id.edit_style_btn).setOnClickListener(this);
		layerOptView.findViewById(R.id.delete_layer_btn).setOnClickListener(this);
		layerOptView.findViewById(R.id.delete_map_layer_btn).setOnClickListener(this);
		layerOptView.findViewById(R.id.delete_total_btn).setOnClickListener(this);

		mainLayerOptionsView = layerOptView.findViewById(R.id.layer_main_options_frame);
		deleteLayerOptionsView = layerOptView.findViewById(R.id.layer_delete_options_frame);		
		// A failed query ends dialog creation with IllegalStateException, because the code below
		// and every click handler read mapLayer.
		try {
			MetaDatabaseHelper helper = mapLayerConfigActivity.getHelper();
			mapLayer = helper.getDaoFor(MapLayer.class).queryForId(mapLayerId);
		} catch (SQLException e) {
			Log.e(TAG, "Cannot retrieve map layer with id " + mapLayerId + ": " + e.getMessage());
			throw new IllegalStateException("Cannot initialize dialog without map layer");
		}
		
		if (Layer.LayerType.WMS.toString().equals(mapLayer.getLayer().getType()) ||
			!mapLayer.isVisible()) {
			// there is no sense in showing zoom to layer button for hidden and wms layer
			// it wouldn't be active because wms layer has no saved points in local database 
			layerOptView.findViewById(R.id.zoom_to_layer_btn).setVisibility(View.GONE);
		}
		
		// The button is hidden when the map layer is not alterable or its styling feature is
		// DISABLED. Otherwise its label shows whether it opens the style editor (vector) or the
		// opacity change (any other type).
		Button editStyleButton = (Button) layerOptView.findViewById(R.id.edit_style_btn);
		if (!mapLayer.isAlterable() || isStylerAvailable().equals(AppFeatureState.DISABLED)) {
			editStyleButton.setVisibility(View.GONE);
		} else {
			if (Layer.LayerType.VECTOR.toString().equals(mapLayer.getLayer().getType())) {
				editStyleButton.setText(R.string.edit_layer_style);
			} else {
				// there is no style associated with non-vector layers, but still the transparency
				// of the layer can be changed
				editStyleButton.setText(R.string.edit_layer_opacity);
			}
		}
		
		if (!mapLayer.isAlterable()) {
			layerOptView.findViewById(R.id.delete_layer_btn).setVisibility(View.GONE);
		}

		if (!mapLayer.isAlterable()) {
			layerOptView.findViewById(R.id.edit_name_btn).setVisibility(View.GONE);
		}
		
		// restore the delete options view when the dialog is recreated, e.g. after rotation
		if (showingDeleteOptions) {
			showDeleteOptions();
		}

		builder.setView(layerOptView);
		// A null listener means the neutral button only closes the dialog.
		builder.setNeutralButton(R.string.cancel, null);

		return builder.create();
	}

	/**
	 * The delete-total button also removes the layer from the database. It stays only when the
	 * underlying Layer is alterable, which is a separate check from the MapLayer flag that
	 * controls the delete button itself.
	 */
	private void showDeleteOptions() {
		mainLayerOptionsView.setVisibility(View.GONE);
		deleteLayerOptionsView.setVisibility(View.VISIBLE);

		if (!mapLayer.getLayer().isAlterable()) {
			deleteLayerOptionsView.findViewById(R.id.delete_total_btn).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Most actions close this dialog at once. The delete button instead keeps it open and
		// swaps panels. Both delete variants go to a confirmation, where delete_total_btn means
		// the layer is also removed from the database.
		if (v.getId() == R.id.move_layer_up_btn) {
			moveLayerUp();
			dismiss();
		} else if (v.getId() == R.id.move_layer_down_btn) {
			moveLayerDown();
			dismiss();
		} else if (v.getId() == R.id.zoom_to_layer_btn) {
			zoomToLayer();
			dismiss();
		} else if (v.getId() == R.id.edit_name_btn) {
			showEditLayerNameDialog();
			dismiss();
		} else if (v.getId() == R.id.delete_layer_btn) {
			showingDeleteOptions = true;
			showDeleteOptions();
		} else if (v.getId() == R.id.delete_map_layer_btn || v.getId() == R.id.delete_total_btn) {
			confirmLayerRemoval(mapLayer.getName(), v.getId() == R.id.delete_total_btn);
		} else if (v.getId() == R.id.edit_style_btn) {
			showStylerDialog();
			dismiss();
		}
	}

	/**
	 * The message is chosen by removeFromDb, gets the layer name formatted in, and is rendered as
	 * HTML. Confirming notifies the host before the task starts, then runs the task and dismisses
	 * this dialog. Cancelling also dismisses this dialog rather than returning to it.
	 */
	private void confirmLayerRemoval(String layerName, final boolean removeFromDb) {
		int confirmationMsgId;
		if (removeFromDb) {
			confirmationMsgId = R.string.delete_layer_total_confirmation;
		} else {
			confirmationMsgId = R.string.delete_map_layer_confirmation;
		}
		String confirmation = String.format(getString(confirmationMsgId), layerName);
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.remove_measurement_title).setMessage(Html.fromHtml(confirmation))
				.setPositiveButton(R.string.remove, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mapLayerConfigActivity.onDeletingLayer(mapLayer);
						// The task gets the activity rather than this fragment, so its work and
						// callback do not depend on this fragment, which is dismissed on the next
						// line.
						new RemoveLayerTask(mapLayerConfigActivity, removeFromDb).execute(new RemoveLayerParams(
								getActivity(), mapLayer));
						dismiss();
					}
				}).setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				}).show();
	}

	/**
	 * A vector layer opens LayerStyleActivity with the layer id and the current feature state. The
	 * activity is started from the host, so the result arrives at the host's onActivityResult. Any
	 * other type gets the opacity dialog, which receives only the id.
	 */
	private void showStylerDialog() {
		if (Layer.LayerType.VECTOR.toString().equals(mapLayer.getLayer().getType())) {
			Intent intent = new Intent(getActivity(), LayerStyleActivity.class);
			intent.putExtra(MAP_LAYER_ID_PARAM, mapLayerId);
			intent.putExtra("stylerState", isStylerAvailable());
			getActivity().startActivityForResult(intent, 848235);
		} else {
			DialogFragment fragment = new ChangeLayerOpacity();
			Bundle args = new Bundle();
			args.putInt(MAP_LAYER_ID_PARAM, mapLayerId);
			fragment.setArguments(args);
			// The activity's fragment manager is used so the new dialog is independent of this
			// one, which is dismissed right after.
			fragment.show(mapLayerConfigActivity.getFragmentManager(), DIALOG_TAG);
		}		
	}

	/**
	 * The rename dialog receives only the layer id, so it must load the layer itself.
	 */
	private void showEditLayerNameDialog() {
		DialogFragment fragment = new ChangeLayerNameDialog();
		Bundle args = new Bundle();
		args.putInt(MAP_LAYER_ID_PARAM, mapLayerId);
		fragment.setArguments(args);
		fragment.show(mapLayerConfigActivity.getFragmentManager(), DIALOG_TAG);
	}

	/**
	 * A null or all-zero extent shows the empty-extent toast, and an invalid extent shows its own
	 * toast. Only a usable extent reaches the host's onZoomToLayer. A database error is logged and
	 * shown as a toast.
	 */
	private void zoomToLayer() {
		try {
			MapExtent extent = LayerUtils.getLayerExtent(mapLayerConfigActivity.getHelper(), mapLayer);
			if (extent == null || extent.isEqualZero()) {
				Toast.makeText(getActivity(), R.string.empty_extent, Toast.LENGTH_SHORT).show();
			} else if (extent.isInvalid()) {
				Toast.makeText(getActivity(), R.string.invalid_extent, Toast.LENGTH_SHORT).show();
			} else {
				mapLayerConfigActivity.onZoomToLayer(extent);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Error while retrieving layer extent: " + e.getMessage());
			Toast.makeText(getActivity(), R.string.error_retrieving_extent, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Up means a lower order_key. The query sorts descending by key and takes the first row, which
	 * is the closest lower key among the same map's layers whose Layer type matches. The two keys
	 * are then swapped. Example: keys 2, 5, 9 with this layer at 5 give a neighbour at 2;
	 * afterwards this layer holds 2 and the neighbour holds 5. With no lower key nothing changes
	 * and the host is not notified.
	 */
	private void moveLayerUp() {
		try {
			String mapLayerType = mapLayer.getLayer().getType();
			QueryBuilder<Layer, Integer> layersForSameTypeQb = mapLayerConfigActivity.getHelper()
					.getDaoFor(Layer.class).queryBuilder();
			layersForSameTypeQb.where().eq("type", mapLayerType);
			Dao<MapLayer, Integer> mapLayerDao = mapLayerConfigActivity.getHelper()
					.getDaoFor(MapLayer.class);
			MapLayer mapLayerAbove = mapLayerDao.queryBuilder().join(layersForSameTypeQb)
					.orderBy("order_key", false).where()
					.eq("map_id", mapLayer.getMap().getId()).and()
					.lt("order_key", mapLayer.getOrderKey()).queryForFirst();

			if (mapLayerAbove != null) {
				int neighbourKey = mapLayerAbove.getOrderKey();
				mapLayerAbove.setOrderKey(mapLayer.getOrderKey());
				mapLayer.setOrderKey(neighbourKey);
				mapLayerDao.update(mapLayerAbove);
				mapLayerDao.update(mapLayer);
				// The host gets the layer type so it can refresh that type's list.
				mapLayerConfigActivity.onLayerListUpdated(mapLayerType);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Cannot move layer up due to error: " + e.getMessage());
		}
	}

	/**
	 * Mirror of moveLayerUp. The query sorts ascending and takes the smallest key above this one:
	 * with keys 2, 5, 9 and this layer at 5, the keys 5 and 9 are swapped.
	 */
	private void moveLayerDown() {
		try {
			String mapLayerType = mapLayer.getLayer().getType();
			QueryBuilder<Layer, Integer> layersForSameTypeQb = mapLayerConfigActivity.getHelper()
					.getDaoFor(Layer.class).queryBuilder();
			layersForSameTypeQb.where().eq("type", mapLayerType);
			Dao<MapLayer, Integer> mapLayerDao = mapLayerConfigActivity.getHelper()
					.getDaoFor(MapLayer.class);
			MapLayer mapLayerAbove = mapLayerDao.queryBuilder().join(layersForSameTypeQb)
					.orderBy("order_key", true).where()
					.eq("map_id", mapLayer.getMap().getId()).and()
					.gt("order_key", mapLayer.getOrderKey()).queryForFirst();

			if (mapLayerAbove != null) {
				int neighbourKey = mapLayerAbove.getOrderKey();
				mapLayerAbove.setOrderKey(mapLayer.getOrderKey());
				mapLayer.setOrderKey(neighbourKey);
				mapLayerDao.update(mapLayerAbove);
				mapLayerDao.update(mapLayer);
				mapLayerConfigActivity.onLayerListUpdated(mapLayerType);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Cannot move layer down due to error: " + e.getMessage());
		}
	}

	/**
	 * Removes the layer off the UI thread, choosing the LayerRemover method by layer type. Screen
	 * orientation is locked for the work and unlocked in finally, whether removal succeeds or
	 * throws. A type other than RASTER, VECTOR or WMS removes nothing but still returns true. The
	 * result is false only on SQLException.
	 */
	private static class RemoveLayerTask extends AsyncTask<RemoveLayerParams, Void, Boolean> {
		private final MapLayerConfigActivity listener;
		/**
		 * Not final because doInBackground sets it. onPostExecute reads it afterwards on the UI
		 * thread to report which type changed.
		 */
		private String layerType;
		private final boolean removeFromDatabase;

		public RemoveLayerTask(MapLayerConfigActivity listener, boolean removeFromDatabase) {
			this.listener = listener;
			this.removeFromDatabase = removeFromDatabase;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			listener.onLayerDeleted(layerType, result);
		}

		@Override
		protected Boolean doInBackground(RemoveLayerParams... params) {
			RemoveLayerParams removeParams = params[0];

			ScreenOrientationHelper.lockScreenOrientation(removeParams.context);

			MapLayer mapLayer = removeParams.mapLayer;
			Layer layer = mapLayer.getLayer();
			LayerRemover remover = new LayerRemover();
			layerType = layer.getType();
			try {
				if (Layer.LayerType.RASTER.toString().equals(layer.getType())) {
					remover.removeRasterLayer(listener.getHelper(), mapLayer, removeFromDatabase);
				} else if (Layer.LayerType.VECTOR.toString().equals(layer.getType())) {
					remover.removeVectorLayer(listener.getHelper(), mapLayer, removeFromDatabase);
				} else if (Layer.LayerType.WMS.toString().equals(layer.getType())) {
					remover.removeWMSLayer(listener.getHelper(), mapLayer, removeFromDatabase);
				}
				return true;
			} catch (SQLException e) {
				Log.e(TAG, "Error performing remove layer task: " + e.getMessage());
				return false;
			} finally {
				ScreenOrientationHelper.unlockScreenOrientation(removeParams.context);
			}
		}

	}

	/**
	 * Carries the activity used for the orientation lock together with the layer to remove.
	 */
	private static class RemoveLayerParams {
		public RemoveLayerParams(Activity context, MapLayer mapLayer) {
			this.context = context;
			this.mapLayer = mapLayer;
		}

		private Activity context;
		private MapLayer mapLayer;
	}

	/**
	 * Callbacks for the host: a reorder took place, a valid extent should be shown, a removal is
	 * about to start, and a removal finished with its success flag.
	 */
	public interface LayerListChangedListener {
		void onLayerListUpdated(String layerType);

		void onZoomToLayer(MapExtent extent);

		void onDeletingLayer(MapLayer removedLayer);

		void onLayerDeleted(String layerType, boolean success);
	}

}
