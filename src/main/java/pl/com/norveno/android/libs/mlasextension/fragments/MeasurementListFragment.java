/*
 * Lists the survey layers and runs the actions on them: create, import from a shapefile, sync,
 * style, zoom, delete, edit, reorder and toggle visibility. Layers come from QueryHelper into one
 * list that the adapter and the DynamicListView share. The import and sync buttons set `state`
 * before opening a picker, and when the host activity later calls onFilePicked, `state` decides
 * whether the file opens AddVectorFromFileActivity or is checked and handed to
 * MeasureMngTasksHelper for syncing. That helper reports back through onTaskProgressChange and
 * onTaskFinish, which show or dismiss a progress dialog and refresh the map. The host must
 * implement NewOnFilePickedListener, and `state` survives recreation through the saved-instance
 * bundle.
 */
package pl.com.norveno.android.libs.mlasextension.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.LayerUtils;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog.NewOnFilePickedListener;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.activities.AddVectorFromFileActivity;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleActivity;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlas.dialogs.GetFromDropboxDialog;
import pl.com.norveno.android.libs.mlas.fragments.DynamicListView;
import pl.com.norveno.android.libs.mlas.fragments.MapLayerConfigUnderlaysFragment;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.CopyMeasurementActivity;
import pl.com.norveno.android.libs.mlasextension.activities.ExtAttributeTableActivity;
import pl.com.norveno.android.libs.mlasextension.activities.LayerEditorActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.DeleteMeasurementLayerFragment;
import pl.com.norveno.android.libs.mlasextension.dialogs.RemoveMeasurementsDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.SurveySyncDialog;
import pl.com.norveno.android.libs.mlasextension.mapview.MeasurementAwareActivity;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngCommonTask;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskFeedback;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskTag;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTasksHelper;
import pl.com.norveno.android.mapview.MapComponent;

public class MeasurementListFragment extends BaseMeasurementListFragment implements MeasureMngTaskFeedback, OnLongClickListener {

	private static final boolean DEBUG = false;

	private static final String TAG = MeasurementListFragment.class.getSimpleName();

	private static final String SHP_FILE_EXT = "shp";

	/**
	 * Extra key under which onFilePicked passes the chosen file's absolute path to
	 * AddVectorFromFileActivity.
	 */
	private static final String SELECTED_FILE_NAME = "selected_File_Name";

	private static final String IS_FILE_IMPORTED_FROM_DROPBOX = "isFileImportedFromDropbox";

	/**
	 * Bundle key for `state`. It is written in onSaveInstanceState and read back in onCreateView,
	 * so a pick that is still pending routes correctly after the fragment is recreated.
	 */
	private static final String SURVEY_TASK_STATE_KEY = "surveyStateTaskKey";

	/**
	 * Which picker flow is pending: NEW imports a shapefile as a new survey layer, and SYNC treats
	 * the picked file as a sync package. onFilePicked reads it.
	 */
	public static enum SurveyManageState {
		NEW, SYNC
	};

	private DrawerLayerListAdapter mMeasuresAdapter;

	private DynamicListView mMeasuresListView;

	private ImageButton mMeasuresAdd;

	/**
	 * Backing list passed by reference to both the adapter and DynamicListView.setMapLayerList, so
	 * the adapter's clear and add act on the same list the list view holds.
	 */
	ArrayList<MapLayer> mapMeasuresLayers = new ArrayList<MapLayer>();

	/**
	 * Created in onAttach with this fragment as the feedback target; getCurrentTask and
	 * setCurrentTask check it for null.
	 */
	private MeasureMngTasksHelper measureManagementHelper;

	/**
	 * Set while the progress dialog built by updateMeasureMngProgressDialog is shown, and reset to
	 * null on dismissal so the next progress message builds a new dialog.
	 */
	private ProgressInfoDialogFragment progressInfoDialog;

	/**
	 * Null until a picker flow starts; while it is null, onFilePicked does nothing with the file
	 * it receives.
	 */
	protected SurveyManageState state;

	/**
	 * Restores `state` and binds the adapter to the shared list in single-choice mode. The add and
	 * add-from-file buttons are wired only when the surveys feature is ENABLED and are hidden
	 * otherwise, while the sync button is always wired.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_measurement_list, container, false);

		if (savedInstanceState != null && savedInstanceState.containsKey(SURVEY_TASK_STATE_KEY)) {
			state = (SurveyManageState) savedInstanceState.getSerializable(SURVEY_TASK_STATE_KEY);
		}
		mMeasuresAdapter = new DrawerLayerListAdapter(mapMeasuresLayers);
		mMeasuresListView = (DynamicListView) view.findViewById(R.id.measuresList);
		mMeasuresListView.setMapLayerList(mapMeasuresLayers);
		mMeasuresListView.setAdapter(mMeasuresAdapter);
		mMeasuresListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		OnClickListener buttonsClickListener = prepareButtonsClickListener();
		// Read once and used for both the add and the add-from-file buttons, so the two always
		// share the same visibility.
		AppFeatureState surveyState = AppFeatures.getInstance().stateOfSurveys();
		mMeasuresAdd = (ImageButton) view.findViewById(R.id.measuresAdd);
		if (surveyState.equals(AppFeatureState.ENABLED)) {
			mMeasuresAdd.setOnClickListener(buttonsClickListener);
			mMeasuresAdd.setOnLongClickListener(this);
		} else {
			mMeasuresAdd.setVisibility(View.GONE);
		}

		ImageButton addFromFileBtn = (ImageButton) view.findViewById(R.id.measuresAddFromFile);
		if (surveyState.equals(AppFeatureState.ENABLED)) {
			addFromFileBtn.setOnClickListener(buttonsClickListener);
			addFromFileBtn.setOnLongClickListener(this);
		} else {
			addFromFileBtn.setVisibility(View.GONE);
		}

		ImageButton measuresSync = (ImageButton) view.findViewById(R.id.measuresSync);
		measuresSync.setOnClickListener(buttonsClickListener);
		measuresSync.setOnLongClickListener(this);

		return view;
	}



	/**
	 * Throws IllegalStateException unless the host implements NewOnFilePickedListener, then builds
	 * the task helper so its progress and finish callbacks come back to this fragment.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof NewOnFilePickedListener)) {
			throw new IllegalStateException("Fragment must be attached to " + "activity implementing NewOnFilePickedListener");
		}
		measureManagementHelper = new MeasureMngTasksHelper(activity, this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved only when set, so a fragment restored without the key keeps `state` null.
		if (state != null) {
			outState.putSerializable(SURVEY_TASK_STATE_KEY, state);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * One listener shared by the three buttons, dispatching on view id. While the host reports a
	 * running measurement tool, every button shows the warning dialog instead of its action.
	 */
	protected OnClickListener prepareButtonsClickListener() {
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!isMeasurementInProgress()) {
					if (v.getId() == R.id.measuresAdd) {
						createNewSurveyLayer();
					} else if (v.getId() == R.id.measuresAddFromFile) {
						addSurveyLayerFromFile();
					} else if (v.getId() == R.id.measuresSync) {
						showSurveySyncDialog();
					}
				} else {
					showDuringSurveyDialog();
				}
			}
		};
		return listener;
	}

	protected void showSurveySyncDialog() {
		// Set before the dialog opens, so a file later delivered to onFilePicked is treated as a
		// sync package.
		this.state = SurveyManageState.SYNC;
		SurveySyncDialog syncPicker = new SurveySyncDialog();
		FragmentTransaction ftx = getFragmentManager().beginTransaction();
		ftx.add(syncPicker, "dialogFragment");
		ftx.commit();
	}

	protected void createNewSurveyLayer() {
		// Unlike editLayerDefinition, this adds no edit-mode or layer-id extras, so the editor
		// starts without a layer.
		Intent intent = new Intent(getActivity(), LayerEditorActivity.class);
		startActivityForResult(intent, MEASURE_LAYER_EDITOR_REQUEST);
	}

	protected void addSurveyLayerFromFile() {
		// Set before the picker opens, so the picked file is imported as a new layer.
		state = SurveyManageState.NEW;
		showFilePicker();
	}

	protected void showFilePicker() {
		// Restricts the picker to the single extension "shp" and passes the editable flag.
		Bundle args = new Bundle(1);
		String[] exts = new String[1];
		int index = 0;
		exts[index] = SHP_FILE_EXT;
		NewFilePickerDialog filePickerDialog = new NewFilePickerDialog();
		args.putBoolean("isEditable", true);
		args.putStringArray("filterExtensions", exts);
		filePickerDialog.setArguments(args);
		FragmentTransaction ftx = getFragmentManager().beginTransaction();
		ftx.add(filePickerDialog, "filePickerDialogFragment");
		ftx.commit();

	}

	protected void showDropboxExplorer() {
		Bundle args = new Bundle(1);
		String[] exts = new String[1];
		int index = 0;
		exts[index] = SHP_FILE_EXT;
		args.putStringArray("fileExtensions", exts);
		GetFromDropboxDialog filePickerDialog = new GetFromDropboxDialog();
		filePickerDialog.setArguments(args);
		FragmentManager fm = getActivity().getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The dialog is added only when this lookup returns no fragment. commitAllowingStateLoss
		// lets the commit go through even after the activity has saved its state, where a plain
		// commit would throw.
		Fragment prev = fm.getFragment(args, GetFromDropboxDialog.class.getSimpleName());
		if (prev == null) {
			ft.add(filePickerDialog, GetFromDropboxDialog.class.getSimpleName());
			ft.commitAllowingStateLoss();
		}
	}

	protected void showProjectPicker() {
		Intent intent = new Intent(getActivity(), CopyMeasurementActivity.class);
		// Started from the activity rather than the fragment, so the result with code 8765 goes to
		// the activity's onActivityResult.
		getActivity().startActivityForResult(intent, 8765);

	}

	protected void showDuringSurveyDialog() {
		new AlertDialog.Builder(getActivity()).setIcon(R.drawable.ic_action_warning).setTitle(R.string.warning)
				.setMessage(R.string.layermeasurementtool_can_not_create_new_measure_layer).setNeutralButton(R.string.ok, null).show();
	}

	protected boolean isMeasurementInProgress() {
		/*
		 * Only an activity aware of measurements can report a running measurement tool
		 */
		boolean isMeasureActive = false;
		// Any other host makes this return false, so the buttons and menu act as if no measurement
		// were running.
		if (activity instanceof MeasurementAwareActivity) {
			MeasurementAwareActivity mActivity = (MeasurementAwareActivity) activity;
			isMeasureActive = mActivity.isMeasurementToolExecuting();
		}
		return isMeasureActive;
	}

	@Override
	public void loadLayers() {
		try {
			mMeasuresAdapter.clear();
			List<MapLayer> measurementLayers = QueryHelper.getMeasurementMapLayers(activity.getHelper(), false, true);
			for (MapLayer mapLayer : measurementLayers) {
				mMeasuresAdapter.add(mapLayer);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Unable to load layers: " + e.getMessage());
		}
	}

	@Override
	public void setSelectedLayerId(Integer layerId) {
		// The adapter exists only after onCreateView, so an earlier call is ignored.
		if (mMeasuresAdapter != null) {
			mMeasuresAdapter.setSelectedLayerId(layerId);
		}
	}

	/**
	 * Builds one row per MapLayer: a visibility checkbox, the name, an options popup and an
	 * attribute-table button. The row whose layer id matches selectedLayerId gets a highlight
	 * background.
	 */
	public class DrawerLayerListAdapter extends BaseAdapter {
		private List<MapLayer> mLayers = new ArrayList<MapLayer>();
		/**
		 * Null means no row is highlighted.
		 */
		private Integer selectedLayerId = null;
		private LayoutInflater mInflater;

		/**
		 * Returned by getItemId for any position outside 0 to getCount()−1.
		 */
		final int INVALID_ID = -1;

		public DrawerLayerListAdapter(ArrayList<MapLayer> mapMeasuresLayers) {
			// Replaces the field initializer with the fragment's own list, so the adapter and the
			// fragment share a single list.
			this.mLayers = mapMeasuresLayers;
			this.mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setSelectedLayerId(Integer id) {
			selectedLayerId = id;
			notifyDataSetChanged();
		}

		public void add(MapLayer layer) {
			mLayers.add(layer);
			notifyDataSetChanged();
		}

		public void clear() {
			mLayers.clear();
			notifyDataSetChanged();
		}

		public List<MapLayer> getLayersList() {
			return mLayers;
		}

		private class ViewHolder {
			public CheckBox chk;
			public TextView text;
			public ImageButton optionsButton;
			public ImageButton editButton;
		}

		@Override
		public int getCount() {
			return mLayers.size();
		}

		@Override
		public Object getItem(int position) {
			return mLayers.get(position);
		}

		@Override
		public long getItemId(int position) {
			if (position < 0 || position >= getCount()) {
				return INVALID_ID;
			}
			MapLayer item = (MapLayer) getItem(position);
			return item.getId();
		}

		/**
		 * Rows are recycled through ViewHolder, so every listener and the background are set again
		 * on each call; a reused row must not keep the previous layer's handlers.
		 */
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final MapLayer mapLayer = (MapLayer) getItem(position);
			final MeasurementListFragment fragment = MeasurementListFragment.this;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layer_list_editor_row_item, parent, false);
				holder = new ViewHolder();
				holder.chk = (CheckBox) convertView.findViewById(R.id.layers_row_isSelected);
				holder.text = (TextView) convertView.findViewById(R.id.layers_row_isSelected_text);
				holder.optionsButton = (ImageButton) convertView.findViewById(R.id.layers_row_options_button);
				holder.editButton = (ImageButton) convertView.findViewById(R.id.layers_row_attributes_button);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Stores the layer id on the options button, and the popup reads it back as layerId
			// for the style and edit actions.
			holder.optionsButton.setTag(mapLayer.getId());
			holder.text.setText(mapLayer.getName());
			holder.chk.setChecked(mapLayer.isVisible());
			holder.chk.setOnClickListener(new View.OnClickListener() {
				// The flag is set on the in-memory layer first, then stored through the MapLayer
				// DAO and followed by a map reload. If the update throws SQLException, the error
				// is only logged and the map is not reloaded.
				public void onClick(View view) {
					CheckBox chk = (CheckBox) view;
					mapLayer.setVisible(chk.isChecked());
					try {
						Dao<MapLayer, Integer> mapLayerDao = ((MetaDatabaseHelper) activity.getHelper()).getDaoFor(MapLayer.class);
						mapLayerDao.update(mapLayer);
						fragment.reloadMap();
					} catch (SQLException e) {
						Log.e(TAG, "Cannot update layer visibility in the database: " + e.getMessage());
					}
				}
			});

			holder.optionsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					PopupMenu popup = new PopupMenu(getActivity(), v);
					MenuInflater inflater = popup.getMenuInflater();
					Menu menu = popup.getMenu();
					inflater.inflate(R.menu.layer_menu, popup.getMenu());
					// Shows or hides the delete, edit and style items according to the feature
					// flags and whether the layer is alterable.
					prepareMeasureWhileInMeasureMode(mapLayer, menu);
					final Integer layerId = (Integer) v.getTag();

					// Uses reflection to find PopupMenu's "mPopup" field and call
					// setForceShowIcon(true) on it so the menu items show their icons. Any
					// exception is printed and the popup still opens, just without forced icons.
					try {
						Field[] fields = popup.getClass().getDeclaredFields();
						for (Field field : fields) {
							if ("mPopup".equals(field.getName())) {
								field.setAccessible(true);
								Object menuPopupHelper = field.get(popup);
								Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
								Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
								setForceIcons.invoke(menuPopupHelper, true);
								break;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							// Only the style and zoom items set handled to true; the delete, edit,
							// up and down items act but still return false.
							boolean handled = false;
							if (item.getItemId() == R.id.layer_menu_style) {
								Intent intent = new Intent(getActivity(), LayerStyleActivity.class);
								intent.putExtra("mapLayerId", layerId);
								intent.putExtra("stylerState", AppFeatures.getInstance().stateOfSurveyLayerStyles());
								startActivityForResult(intent, 848235);
								handled = true;
							} else if (item.getItemId() == R.id.layer_menu_zoom) {
								try {
									// A null extent shows the empty-extent toast, an
									// InvalidExtentException from zoomToExtent shows the
									// invalid-extent toast, and an SQLException is logged and
									// shown as a retrieval error.
									MapExtent layerExtent = LayerUtils.getLayerExtent(activity.getHelper(), mapLayer);
									if (layerExtent == null) {
										Toast.makeText(getActivity(), R.string.empty_extent, Toast.LENGTH_SHORT).show();
									} else {
										try {
											((MLasMainActivity) getActivity()).getMapComponent().zoomToExtent(layerExtent);
										} catch (InvalidExtentException ex) {
											Toast.makeText(getActivity(), getString(R.string.invalid_extent), Toast.LENGTH_SHORT).show();
										}
									}
								} catch (SQLException e) {
									Log.e(TAG, "Error while retrieving layer extent: " + e.getMessage());
									Toast.makeText(getActivity(), R.string.error_retrieving_extent, Toast.LENGTH_SHORT).show();
								}
								handled = true;
							} else if (item.getItemId() == R.id.layer_menu_delete) {
								// Deletion is refused while a measurement is running. Otherwise a
								// non-cancelable confirmation dialog is opened with the layer id
								// in its arguments.
								if (isMeasurementInProgress()) {
									Toast.makeText(getActivity(), R.string.attribute_table_cannot_remove_gemeotry, Toast.LENGTH_SHORT).show();
								} else {
									Bundle args = new Bundle();
									args.putInt("mapLayerId", mapLayer.getId());
									DeleteMeasurementLayerFragment newFragment = new DeleteMeasurementLayerFragment();
									newFragment.setArguments(args);
									newFragment.setCancelable(false);
									newFragment.show(getFragmentManager(), "deleteMeasurementFragment");
								}
							} else if (item.getItemId() == R.id.layer_menu_edit) {
								if (isMeasurementInProgress()) {
									Toast.makeText(getActivity(), R.string.attribute_table_cannot_modify_definition, Toast.LENGTH_SHORT).show();
								} else {
									editLayerDefinition(layerId);
								}
							} else if (item.getItemId() == R.id.layer_menu_up) {
								// After the order keys are swapped, both the map and the list are
								// reloaded so the new order appears; the first and last rows are
								// left unchanged.
								if (!isFirst(mapLayer)) {
									moveLayerUp(mapLayer);
									fragment.reloadMap();
									fragment.loadLayers();
								}
							} else if (item.getItemId() == R.id.layer_menu_down) {
								if (!isLast(mapLayer)) {
									moveLayerDown(mapLayer);
									fragment.reloadMap();
									fragment.loadLayers();
								}
							}
							return handled;
						}
					});

					popup.show();
				}

			});
			// When the attributes feature is DISABLED the button is hidden. Otherwise it opens the
			// attribute table with the layer name and its vector data table name, started from the
			// activity with ATTRIBUTE_TABLE_ACTIVITY_REQUEST.
			AppFeatureState layerAttributesStateFeature = AppFeatures.getInstance().stateOfSurveyLayerAttributes();
			if (layerAttributesStateFeature.equals(AppFeatureState.DISABLED)) {
				holder.editButton.setVisibility(View.GONE);
			} else {
				holder.editButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), ExtAttributeTableActivity.class);
						intent.putExtra("attr_table_title", mapLayer.getLayer().getName());
						String tableName = ((LayerVector) mapLayer.getLayer().getData()).getDataTableName();
						intent.putExtra("attr_table_name", tableName);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getActivity().startActivityForResult(intent, MLasMainActivity.ATTRIBUTE_TABLE_ACTIVITY_REQUEST);
					}
				});
			}

			// A matching row gets the selection drawable and any other row gets null, which clears
			// a highlight left on a recycled row. Before Jelly Bean, setBackgroundDrawable is used
			// because setBackground does not exist there.
			Drawable background = null;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				convertView.setBackground(
						background = selectedLayerId != null && mapLayer.getId() == selectedLayerId.intValue()
								? getResources().getDrawable(R.drawable.selected_background_colordrawable) : null);
			} else {
				convertView
						.setBackgroundDrawable(background = selectedLayerId != null && mapLayer.getId() == selectedLayerId.intValue()
								? getResources().getDrawable(R.drawable.selected_background_colordrawable) : background);
			}

			return convertView;
		}

		/**
		 * Relies on order keys starting at 1.
		 */
		private boolean isFirst(MapLayer layer) {
			return layer.getOrderKey() == 1;
		}

		/**
		 * Compares the order key with the row count, so with 3 rows the layer whose key is 3
		 * counts as last.
		 */
		private boolean isLast(MapLayer layer) {
			return layer.getOrderKey() == getCount();
		}

		/**
		 * Among layers of the same type with a null map_id, finds the one with the highest
		 * order_key below this layer's key, then swaps keys. With keys 2 and 3, for example, the
		 * layer above goes from 2 to 3 and this layer from 3 to 2. Both rows are then updated, and
		 * an SQLException is only logged.
		 */
		private void moveLayerUp(MapLayer mapLayer) {
			if (mapLayer.getOrderKey() > 1) {
				String measureLayerType = mapLayer.getLayer().getType();
				try {
					QueryBuilder<Layer, Integer> queryLayerType = ((MetaDatabaseHelper) activity.getHelper()).getDaoFor(Layer.class).queryBuilder();
					queryLayerType.where().eq("type", measureLayerType);

					Dao<MapLayer, Integer> mapLayerDao = ((MetaDatabaseHelper) activity.getHelper()).getDaoFor(MapLayer.class);
					MapLayer layerAbove = mapLayerDao.queryBuilder().join(queryLayerType).orderBy("order_key", false).where().isNull("map_id")
							.and().lt("order_key", mapLayer.getOrderKey()).queryForFirst();
					layerAbove.setOrderKey(mapLayer.getOrderKey());
					mapLayer.setOrderKey(mapLayer.getOrderKey() - 1);

					mapLayerDao.update(layerAbove);
					mapLayerDao.update(mapLayer);
				} catch (SQLException e) {
					Log.e(TAG, "Cannot move layer up due to error: " + e.getMessage());
				}
			}
		}

		/**
		 * Moves the layer only when its key is below nextOrderKey − 1. For example, with
		 * nextOrderKey 4, key 2 qualifies and swaps with the lowest key above it among same-type
		 * layers with a null map_id, so 2 becomes 3 and 3 becomes 2, while key 3 stays where it
		 * is.
		 */
		private void moveLayerDown(MapLayer mapLayer) {
			try {
				String measureLayerType = mapLayer.getLayer().getType();
				int nextOrderKey = QueryHelper.getNextOrderKey(activity.getHelper(), null, measureLayerType);
				if (mapLayer.getOrderKey() < (nextOrderKey - 1)) {
					QueryBuilder<Layer, Integer> queryLayerType = ((MetaDatabaseHelper) activity.getHelper()).getDaoFor(Layer.class).queryBuilder();
					queryLayerType.where().eq("type", measureLayerType);

					Dao<MapLayer, Integer> mapLayerDao = ((MetaDatabaseHelper) activity.getHelper()).getDaoFor(MapLayer.class);
					MapLayer layerBelow = mapLayerDao.queryBuilder().join(queryLayerType).orderBy("order_key", true).where().isNull("map_id")
							.and().gt("order_key", mapLayer.getOrderKey()).queryForFirst();
					layerBelow.setOrderKey(mapLayer.getOrderKey());
					mapLayer.setOrderKey(mapLayer.getOrderKey() + 1);
					mapLayerDao.update(layerBelow);
					mapLayerDao.update(mapLayer);
				}
			} catch (SQLException e) {
				Log.e(TAG, "Cannot move layer up due to error: " + e.getMessage());
			}
		}

		/**
		 * Delete and edit are visible only when the layer is alterable and surveys are ENABLED.
		 * Style is visible in every styles state except DISABLED.
		 */
		private void prepareMeasureWhileInMeasureMode(MapLayer mapLayer, Menu menu) {
			AppFeatureState stateOfSurveys = AppFeatures.getInstance().stateOfSurveys();
			menu.findItem(R.id.layer_menu_delete)
					.setVisible((mapLayer.getLayer().isAlterable() && stateOfSurveys.equals(AppFeatureState.ENABLED)));
			menu.findItem(R.id.layer_menu_edit)
					.setVisible((mapLayer.getLayer().isAlterable() && stateOfSurveys.equals(AppFeatureState.ENABLED)));
			AppFeatureState stateOfStyles = AppFeatures.getInstance().stateOfSurveyLayerStyles();
			menu.findItem(R.id.layer_menu_style).setVisible(!stateOfStyles.equals(AppFeatureState.DISABLED));
		}

	}

	/**
	 * Opens the layer editor in edit mode for the given layer id.
	 */
	protected void editLayerDefinition(Integer layerId) {
		Intent intent = new Intent(getActivity(), LayerEditorActivity.class);
		intent.putExtra("layerEditModeKey", true);
		intent.putExtra("layerId", layerId);
		// Uses the same request code as createNewSurveyLayer, so both results arrive under MEASURE_LAYER_EDITOR_REQUEST.
		startActivityForResult(intent, MEASURE_LAYER_EDITOR_REQUEST);
	}

	/**
	 * Shows the button's content description as a toast, acting as a tooltip. When the description
	 * is null or empty it returns false and does not consume the long click.
	 */
	@Override
	public boolean onLongClick(View v) {
		boolean handled = false;
		if (StringUtils.isNullOrEmpty(v.getContentDescription()) == false) {
			Toast.makeText(getActivity(), v.getContentDescription(), Toast.LENGTH_SHORT).show();
			handled = true;
		}
		return handled;
	}

	/**
	 * On the first call, creates a non-cancelable progress dialog under a fixed tag, removing any
	 * fragment already left under that tag, for example from before a recreation. Later calls only
	 * replace the message text.
	 */
	private void updateMeasureMngProgressDialog(String message) {
		if (progressInfoDialog == null) {
			FragmentManager fm = getFragmentManager();
			Fragment prev = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG + "fragmentx");
			if (prev != null) {
				fm.beginTransaction().remove(prev).commit();
			}

			progressInfoDialog = new ProgressInfoDialogFragment();
			progressInfoDialog.setCancelable(false);
			fm.beginTransaction().add(progressInfoDialog, ProgressInfoDialogFragment.TAG + "fragmentx").commit();
		}

		progressInfoDialog.setProgressInfo(message);
	}

	/**
	 * Removes the dialog by its tag rather than through the field, so it also works after
	 * recreation when the field is null. It then resets the field so the next progress message
	 * builds a new dialog.
	 */
	private void dismissMeasureMngProgressDialog() {
		FragmentManager fm = getFragmentManager();
		Fragment prev = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG + "fragmentx");
		if (prev != null) {
			fm.beginTransaction().remove(prev).commit();
		}
		progressInfoDialog = null;
	}

	/**
	 * Returns null before onAttach has created the helper.
	 */
	public MeasureMngCommonTask getCurrentTask() {
		return measureManagementHelper != null ? measureManagementHelper.getCurrentTask() : null;
	}

	/**
	 * Hands a recovered task to the helper; it is ignored before onAttach.
	 */
	public void setCurrentTask(MeasureMngCommonTask task) {
		if (measureManagementHelper != null) {
			measureManagementHelper.setRecoveredTask(task);
		}
	}

	/**
	 * Starts the export in the helper, whose progress and result come back through
	 * onTaskProgressChange and onTaskFinish.
	 */
	public void exportMeasurement(String[] selectedMeasurements, boolean addMultimedia) {
		measureManagementHelper.exportMeasurement(selectedMeasurements, addMultimedia);
	}

	public void clearMeasurement(List<String> selectedMeasurements) {
		measureManagementHelper.clearMeasurement(selectedMeasurements);
	}

	@Override
	public void onTaskProgressChange(String progressInfo) {
		this.updateMeasureMngProgressDialog(progressInfo);
	}

	/**
	 * With NEW, opens AddVectorFromFileActivity with the path, the editable flag and the Dropbox
	 * flag. With SYNC, the package is checked and synced with false as the second argument, or an
	 * error is shown. `state` is not reset here, so the flow stays set until a button changes it.
	 */
	public void onFilePicked(File syncPackage, boolean isFileImportedFromDropbox) {
		if (SurveyManageState.NEW.equals(state)) {
			Intent intent = new Intent(getActivity(), AddVectorFromFileActivity.class);
			intent.putExtra(SELECTED_FILE_NAME, syncPackage.getAbsolutePath());
			intent.putExtra("isEditable", true);
			intent.putExtra(IS_FILE_IMPORTED_FROM_DROPBOX, isFileImportedFromDropbox);
			getActivity().startActivityForResult(intent, MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST);
		} else if (SurveyManageState.SYNC.equals(state)) {
			if (isValidSyncPackage(syncPackage)) {
				measureManagementHelper.syncMeasurement(syncPackage, false);
			} else {
				showErrorMessage(getString(R.string.measurement_export_settings_no_measurement_layers));
			}
		}
	}

	/**
	 * Returns true when any ".shp" name in the package, with its extension removed, equals a
	 * survey layer's data table name ignoring case. For example, "data/Roads.shp" inside a zip
	 * matches a layer whose table is "ROADS". It returns false at once when there are no survey
	 * layers.
	 */
	private boolean isValidSyncPackage(File syncPackage) {
		List<MapLayer> currentSurveyLayers = mMeasuresAdapter.getLayersList();

		if (currentSurveyLayers.isEmpty()) {
			return false;
		}

		List<String> packageShapefileNames = new ArrayList<String>();
		if (MeasureMngTasksHelper.isZip(syncPackage)) {
			ZipFile zipFile = null;
			try {
				zipFile = new ZipFile(syncPackage);
				Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
				while (zipEntries.hasMoreElements()) {
					ZipEntry zipEntry = zipEntries.nextElement();
					// The suffix check is case-insensitive and uses "shp" without a dot.
					if (zipEntry.getName().toLowerCase().endsWith(SHP_FILE_EXT.toLowerCase())) {
						packageShapefileNames.add(zipEntry.getName());
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				packageShapefileNames.clear();
			} finally {
				if (zipFile != null) {
					try {
						zipFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (syncPackage.isDirectory()) {
			packageShapefileNames.addAll(Arrays.asList(syncPackage.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.toLowerCase().endsWith(SHP_FILE_EXT.toLowerCase());
				}
			})));
		} else {
			if (syncPackage.getName().toLowerCase().endsWith(SHP_FILE_EXT.toLowerCase())) {
				packageShapefileNames.add(syncPackage.getName());
			}
		}

		boolean valid = false;
		for (String packageShapeName : packageShapefileNames) {
			for (MapLayer mapLayer : currentSurveyLayers) {
				LayerVector layerVector = (LayerVector) mapLayer.getLayer().getData();
				if (layerVector.getDataTableName()
						.equalsIgnoreCase(FileHelper.getFileWithoutExtension(new File(packageShapeName)).getName())) {
					valid = true;
					break;
				}
			}

			if (valid) {
				break;
			}
		}

		return valid;
	}

	@Override
	public void onTaskFinish(MeasureMngTaskTag taskTag, boolean success, String resultMsg) {
		if (success) {
			if (MeasureMngTaskTag.UNZIP_TASK.equals(taskTag)) {
				measureManagementHelper.syncMeasurement(new File(resultMsg), true);
			} else {
				if (MeasureMngTaskTag.CLEAR_LAYER_TASK.equals(taskTag)) {
					Fragment fragment = getFragmentManager().findFragmentByTag(RemoveMeasurementsDialog.TAG);
					if (fragment != null) {
						((RemoveMeasurementsDialog) fragment).reLoadLayers();
					}
				}

				if (!StringUtils.isNullOrEmpty(resultMsg)) {
					Toast.makeText(getActivity(), resultMsg, Toast.LENGTH_SHORT).show();
				}
				if (!MeasureMngTaskTag.EXPORT_TASK.equals(taskTag)) {
					refreshMap();
				}

				dismissMeasureMngProgressDialog();
			}

		} else {
			dismissMeasureMngProgressDialog();
			showErrorMessage(resultMsg);
		}
	}

	private void showErrorMessage(String errorMsg) {
		new AlertDialog.Builder(getActivity()).setIcon(R.drawable.ic_action_warning).setTitle(R.string.warning).setMessage(errorMsg)
				.setNeutralButton(R.string.ok, null).show();
	}

	/**
	 * Acts only when the host is MLasMainActivity and its map component is initialized. It clears
	 * the measurement and memory caches, then broadcasts "mapView:refreshView" through the
	 * component's local broadcast manager.
	 */
	private void refreshMap() {
		if (activity instanceof MLasMainActivity) {
			MapComponent mapComponent = activity.getMapComponent();
			if (mapComponent.isInitialized()) {
				mapComponent.clearMeasurementCache(true);
				mapComponent.clearMemoryCache(true);
				mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:refreshView"));
			}
		}
	}

}
