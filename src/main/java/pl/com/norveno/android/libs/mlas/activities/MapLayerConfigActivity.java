/*
 * Runs the map-layer configuration screen. It swaps between a base-layer picker fragment and an
 * underlay list fragment, creates new Map rows through ORMLite DAOs (optionally with a TMS or WMTS
 * base MapLayer), and sends picked or Dropbox-downloaded files to raster or vector import
 * activities. Fragments, dialogs and tasks call back through the listener interfaces it
 * implements, and child screens report back through onActivityResult. isDirty, isNewMap and
 * newMapId are kept across recreation in the saved Bundle and decide which result code and extras
 * are returned on finish. A Dropbox download still running is carried across configuration changes
 * and picked up again in onCreate.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;

import org.apache.commons.io.FilenameUtils;

import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.AsyncDropboxDownloadFileResult;
import pl.com.norveno.android.libs.mlas.dialogs.ChangeLayerNameDialog;
import pl.com.norveno.android.libs.mlas.dialogs.GetFromDropboxDialog;
import pl.com.norveno.android.libs.mlas.dialogs.LayerOptionsDialogFragment;
import pl.com.norveno.android.libs.mlas.dialogs.utils.AddExistingMapLayersTask;
import pl.com.norveno.android.libs.mlas.fragments.MapLayerConfigTmsWmtsFragment;
import pl.com.norveno.android.libs.mlas.fragments.MapLayerConfigUnderlaysFragment;
import pl.com.norveno.android.libs.mlas.fragments.OnRefreshMapListener;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MapLayerConfigActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements
		MapLayerConfigTmsWmtsFragment.MapLayerConfigTmsSelectedListener, LayerOptionsDialogFragment.LayerListChangedListener,
		AddExistingMapLayersTask.AddExistingMapLayersHandler, ChangeLayerNameDialog.OnLayerNameChangeListener,
		AsyncDropboxDownloadFileResult, NewFilePickerDialog.NewOnFilePickedListener, OnRefreshMapListener {

	private static final String IS_FILE_IMPORTED_FROM_DROPBOX = "isFileImportedFromDropbox";
	private static final String IS_NEW_MAP_PARAM = "isNewMap";
	private static final String SELECTED_FILE_NAME = "selected_File_Name";

	/**
	 * Shared by onDeletingLayer and showProgress, which each replace it with a new dialog.
	 * onLayerDeleted and hideProgress dismiss whichever dialog was created last.
	 */
	private ProgressDialog progressDialog;
	private static final String TAG = MapLayerConfigActivity.class.getSimpleName();

	public static final String ZOOM_EXTENT = "zoomExtent";
	public static final String ZOOM_WITH_REFRESH = "zoomWithRefresh";
	public static final String ESCAPE_WITHOUT_MAP = "escapeWithoutMap";

	public static final String NEW_MAP_SWITCH_REQUEST = "newMapSwitchRequest";

	/**
	 * flaga wymusza tworzenie mapy po wybraniu mapy podkładowej.
	 */
	public static final String NEW_MAP_REQUEST_PARAM = "newMapRequest";

	/**
	 * A custom result code that differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller
	 * can tell a zoom request apart from a plain close.
	 */
	public static final int RESULT_ZOOM_TO_EXTENT = -44;
	
	/**
	 * Set to true only by createMap. Once set, onZoomToLayer refuses to zoom, and map-creation
	 * callbacks finish with the new map's id.
	 */
	private boolean isNewMap;

	/**
	 * Left null until createMap stores a map. It is saved only when non-null, and the restore code
	 * checks containsKey, so a null value stays null.
	 */
	private Integer newMapId;

	public static final String IS_DIRTY_PARAM = "isDirty";
	protected boolean isDirty;


	private AsyncDropboxDownloadFileResult resultListener;

	public static final int CHANGE_DPORBOX_FILE = 320;
	public static final int CHANGE_FILE = 321;

	private static final String FRAGMENT_TAG = "fragment";

	private static final String TIFF_FILE_EXT = "tiff";
	private static final String TIF_FILE_EXT = "tif";
	private GetFromDropboxDialog.GetFromDropboxDownloadFile asyncTask = null;

	public static final String IMPORT_GROUP_OF_FILES = "import_group_of_files";
	int ADD_LAYER_REQUEST = 1337;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.map_layer_config);

		resultListener = this;

		// A retained download task is handled before any fragment work. If it finished while the
		// activity was being recreated, its file goes straight to processFinish. Otherwise it is
		// pointed at this new instance so it can report back later.
		final Object task = getLastNonConfigurationInstance();
		if (task!=null) {
			asyncTask = (GetFromDropboxDialog.GetFromDropboxDownloadFile) task;
			if (asyncTask.getStatus() == AsyncTask.Status.FINISHED) {
				processFinish(asyncTask.getFilePath());
			} else {
				asyncTask.setActivity(this);
			}
		}

		// This intent value is a starting default. A new-map request forces it to true, and a
		// restored Bundle overrides it.
		isDirty = getIntent().getBooleanExtra(IS_DIRTY_PARAM, false);

		if (savedInstanceState == null) {
			Fragment mainFragment;
			boolean newMapRequest = getIntent().getBooleanExtra(NEW_MAP_REQUEST_PARAM, false);
			if (newMapRequest) {
				isDirty = true;
				mainFragment = new MapLayerConfigTmsWmtsFragment();
			} else {
				mainFragment = new MapLayerConfigUnderlaysFragment();
			}
			// The fragment is added under FRAGMENT_TAG so that reloadMapLayers and
			// onActivityResult can find it again. On restore, the framework re-creates the
			// fragment, so none is added here.
			getFragmentManager().beginTransaction().replace(android.R.id.content, mainFragment, FRAGMENT_TAG).commit();
		} else {
			isDirty = savedInstanceState.getBoolean(IS_DIRTY_PARAM, false);
			isNewMap = savedInstanceState.getBoolean(IS_NEW_MAP_PARAM, false);
			if (savedInstanceState.containsKey(NEW_MAP_SWITCH_REQUEST)) {
				newMapId = savedInstanceState.getInt(NEW_MAP_SWITCH_REQUEST);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Only a true flag changes state, so a later intent without the flag never clears an
		// earlier dirty mark.
		if (intent.getBooleanExtra(IS_DIRTY_PARAM, false)) {
			setResult(Activity.RESULT_OK);
			isDirty = true;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the static download task from GetFromDropboxDialog to the next instance, which
		// reads it in onCreate.
		return GetFromDropboxDialog.getAsyncTask();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(IS_DIRTY_PARAM, isDirty);
		outState.putBoolean(IS_NEW_MAP_PARAM, isNewMap);

		if (newMapId != null) {
			outState.putInt(NEW_MAP_SWITCH_REQUEST, newMapId);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId()==android.R.id.home) {
			onBackPressed();
		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra(ESCAPE_WITHOUT_MAP, true);

		// The isDirty branch below decides the final code. Callers always get
		// ESCAPE_WITHOUT_MAP=true, with RESULT_OK when something changed and RESULT_CANCELED
		// otherwise.
		setResult(RESULT_OK, returnIntent);

		if (isDirty) {
			setResult(RESULT_OK, returnIntent);
		} else {
			setResult(RESULT_CANCELED, returnIntent);
		}

		finish();
	}

	@Override
	public void onTmsOrWmtsSelected(Layer selectedLayer, String mapName) {

		try {
			// Loads the layer's type-specific data before getData() is cast below. The CRS and
			// attribution for the new map both come from that data. An IllegalStateException for
			// other layer types is not caught by the SQLException handler.
			QueryHelper.getLayerData(getHelper(), selectedLayer);

			if (Layer.LayerType.TMS.toString().equals(selectedLayer.getType())) {
				LayerTms tmsData = (LayerTms) selectedLayer.getData();
				createMap(tmsData.getCrs().intValue(), mapName, selectedLayer, tmsData.getAttribution());
			} else if (Layer.LayerType.WMTS.toString().equals(selectedLayer.getType())) {
				LayerWmts wmtsData = (LayerWmts) selectedLayer.getData();
				createMap(wmtsData.getCrs().intValue(), mapName, selectedLayer, wmtsData.getAttribution());
			} else {
				throw new IllegalStateException("Selected base layer is neither TMS not WMTS");
			}

			// createMap has just set isNewMap and newMapId, so the returned intent carries the id
			// of the map that was stored.
			if (isNewMap) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra(ESCAPE_WITHOUT_MAP, false);
				returnIntent.putExtra(NEW_MAP_SWITCH_REQUEST, newMapId.intValue());

				setResult(RESULT_OK, returnIntent);

				finish();
			} else {
				Fragment fragment = new MapLayerConfigUnderlaysFragment();
				getFragmentManager().beginTransaction().replace(android.R.id.content, fragment, FRAGMENT_TAG).commit();
			}
		}
		catch (SQLException e) {
			Log.e(TAG, "Error creating map: " + e.getMessage());
			Toast.makeText(this, getString(R.string.error_creating_map), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onNoTmsSelected(int epsg, String mapName) {
		try {
			// Creates a map with no base layer. Its CRS comes directly from the chosen EPSG code.
			createMap(epsg, mapName);

			if (isNewMap) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra(ESCAPE_WITHOUT_MAP, false);
				returnIntent.putExtra(NEW_MAP_SWITCH_REQUEST, newMapId.intValue());

				setResult(RESULT_OK, returnIntent);

				finish();
			} else {
				Fragment fragment = new MapLayerConfigUnderlaysFragment();
				getFragmentManager().beginTransaction().replace(android.R.id.content, fragment, FRAGMENT_TAG).commit();
			}
		}
		catch (SQLException e) {
			Log.e(TAG, "Error creating map: " + e.getMessage());
			Toast.makeText(this, getString(R.string.error_creating_map), Toast.LENGTH_SHORT).show();
		}
	}

	private void createMap(int epsg, String name) throws SQLException {
		createMap(epsg, name, null, null);
	}

	private void createMap(int epsg, String name, Layer baseLayer, String attribution) throws SQLException {
		// The map row is stored first so that map.getId() can be used for the base layer's order
		// key and link. Attribution is set only when it is non-empty; the two-argument overload
		// passes null.
		Dao<Map, Integer> mapDao = getHelper().getDaoFor(Map.class);
		Map map = new Map();
		map.setCrs(epsg);
		map.setName(name);
		if (!TextUtils.isEmpty(attribution)) {
			map.setAttribution(attribution);
		}
		map.setOrderKey(QueryHelper.getNextMapOrderKey(getHelper()));
		mapDao.create(map);

		if (baseLayer != null) {
			MapLayer baseMapLayer = new MapLayer();
			baseMapLayer.setLayer(baseLayer);
			baseMapLayer.setName(baseLayer.getName());
			baseMapLayer.setVisible(true);
			baseMapLayer.setMap(map);
			// The order key is computed from the new map's id and the layer type, so base layers
			// are ordered among layers of the same type in that map.
			baseMapLayer.setOrderKey(QueryHelper.getNextOrderKey(getHelper(), map.getId(), baseLayer.getType()));

			Dao<MapLayer, Integer> mapLayerDao = getHelper().getDaoFor(MapLayer.class);
			mapLayerDao.create(baseMapLayer);
		}

		newMapId = map.getId();
		isNewMap = true;
	}

	@Override
	public void onLayerListUpdated(String layerType) {
		// Only vector changes clear the cache, and only for the map currently selected in
		// AppProperties. Any layer type still marks the screen dirty and reloads the list.
		if (Layer.LayerType.VECTOR.toString().equals(layerType)) {
			CacheManager.clearVectorCacheForMap(AppProperties.getInstance().getSelectedMapId());
		}

		setDirty();
		reloadMapLayers();
	}

	public void setDirty() {
		isDirty = true;
	}

	@Override
	public void onZoomToLayer(MapExtent extent) {
		// A map created in this session is not zoomed to; the user gets a warning instead.
		// Otherwise ZOOM_WITH_REFRESH carries isDirty, so the caller reloads only when layers
		// changed.
		if (isNewMap) {
			Toast.makeText(this, getString(R.string.warn_save_map_first), Toast.LENGTH_SHORT).show();
		} else {
			Intent resultData = new Intent();
			resultData.putExtra(ZOOM_EXTENT, extent);
			resultData.putExtra(ZOOM_WITH_REFRESH, isDirty);

			setResult(RESULT_ZOOM_TO_EXTENT, resultData);
			finish();
		}
	}

	@Override
	public void onDeletingLayer(MapLayer layer) {
		// The dialog cannot be cancelled and stays up until onLayerDeleted dismisses it.
		progressDialog = new ProgressDialog(this);
		StringBuilder messageBuilder = new StringBuilder();
		messageBuilder.append(getString(R.string.removing_layer_msg)).append(" ").append(layer.getName());
		progressDialog.setMessage(messageBuilder.toString());
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public void reloadMapLayers() {
		// If no fragment has the tag, nothing happens. If the tagged fragment is the TMS/WMTS
		// picker instead of the underlay list, the cast fails and is rethrown as
		// IllegalStateException.
		Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (fragment != null) {
			try {
				MapLayerConfigUnderlaysFragment underlaysFragment = (MapLayerConfigUnderlaysFragment) fragment;
				underlaysFragment.reloadLayers();
			} catch (ClassCastException e) {
				throw new IllegalStateException("Event called at wrong time!");
			}
		}
	}

	@Override
	public void onLayerDeleted(String layerType, boolean successfully) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		// The screen is marked dirty even when deletion fails, because the layer list may already
		// have changed.
		setDirty();
		if (successfully) {
			reloadMapLayers();
		} else {
			Toast.makeText(this, R.string.error_removing_layer, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ADD_LAYER_REQUEST is used for raster imports and ADD_VECTOR_LAYER_REQUEST for vector
		// imports. A success on any of these marks the map set as changed.
		if (requestCode == ADD_LAYER_REQUEST ||
				requestCode == MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST ||
				requestCode == 848235) {
			if (resultCode == RESULT_OK) {
				// The vector cache is cleared only for ADD_VECTOR_LAYER_REQUEST and 848235; raster
				// results under ADD_LAYER_REQUEST leave it as it is.
				if (requestCode == MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST || requestCode == 848235) {
					new CacheManager.ClearVectorCacheTask().execute();
				}

				setDirty();
			} else if (resultCode == CHANGE_FILE || resultCode == CHANGE_DPORBOX_FILE) {
				// Results carrying CHANGE_FILE or CHANGE_DPORBOX_FILE are passed on to the tagged
				// fragment, which is assumed to exist here.
				getFragmentManager().findFragmentByTag(FRAGMENT_TAG).onActivityResult(requestCode, resultCode, data);
			}
		} else if (requestCode == MLasMainActivity.ATTRIBUTE_TABLE_ACTIVITY_REQUEST) {
			// Results from the attribute table are forwarded to this activity's caller with
			// ZOOM_WITH_REFRESH forced to true, and this screen closes. Any other result code from
			// that table is ignored.
			if (resultCode == AttributeTableActivity.RESULT_GOTO_OBJECT_SELECTED) {
				data.putExtra(ZOOM_WITH_REFRESH, true);
				setResult(AttributeTableActivity.RESULT_GOTO_OBJECT_SELECTED, data);
				finish();
			} else if (resultCode == RESULT_ZOOM_TO_EXTENT) {
				data.putExtra(ZOOM_WITH_REFRESH, true);
				setResult(RESULT_ZOOM_TO_EXTENT, data);
				finish();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Activity getContext() {
		return this;
	}

	@Override
	public void showProgress(final String message) {
		// Posted to the UI thread so callers on a background thread can show the dialog safely.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog = new ProgressDialog(MapLayerConfigActivity.this);
				progressDialog.setMessage(message);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		});
	}

	@Override
	public void hideProgress() {
		// The null check runs on the calling thread; the dismiss itself is posted to the UI
		// thread.
		if (progressDialog != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
				}
			});
		}
	}

	@Override
	public void onLayerNameChanged() {
		reloadMapLayers();
	}

	@Override
	public void processFinish(String output) {
		File file = new File(output);
		String fileExtension = null;
		// The extension is the text after the last dot. For "maps/area.TIF" it is "TIF", which
		// matches case-insensitively and goes to raster import. With no dot it stays null, both
		// comparisons fail, and the file goes to vector import.
		int extensionPosition = file.getName().lastIndexOf(".");
		if (extensionPosition > -1) {
			fileExtension = file.getName().substring(extensionPosition + 1);
		}
		// Clears the static task reference so onRetainNonConfigurationInstance no longer hands
		// over the finished download.
		GetFromDropboxDialog.setAsyncTaskNull();
		if (TIF_FILE_EXT.equalsIgnoreCase(fileExtension) || TIFF_FILE_EXT.equalsIgnoreCase(fileExtension)) {
			Intent intent = new Intent(this, AddRasterActivity.class);
			intent.putExtra(SELECTED_FILE_NAME, output);
			intent.putExtra(IS_FILE_IMPORTED_FROM_DROPBOX, true);
			startActivityForResult(intent, ADD_LAYER_REQUEST);
		} else {
			final Intent addVectorIntent = new Intent(this, AddVectorFromFileActivity.class);
			addVectorIntent.putExtra(SELECTED_FILE_NAME, output);
			addVectorIntent.putExtra(IS_FILE_IMPORTED_FROM_DROPBOX, true);
			startActivityForResult(addVectorIntent, MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST);
		}
	}

	@Override
	public void onFilePicked(File file) {
		if (file != null) {
			// FilenameUtils returns an empty string when there is no extension. So "scan.tiff"
			// goes to raster import, a name such as "tiles" goes to group raster import, and
			// "roads.shp" goes to vector import. This differs from processFinish, where a name
			// without a dot is treated as vector. A null file is ignored.
			String fileExt = FilenameUtils.getExtension(file.getName());
			// raster
			if (fileExt.equalsIgnoreCase(TIF_FILE_EXT) || fileExt.equalsIgnoreCase(TIFF_FILE_EXT)) {
				Intent intent = new Intent(this, AddRasterActivity.class);
				intent.putExtra(SELECTED_FILE_NAME, file.getAbsolutePath());
				intent.putExtra(IS_FILE_IMPORTED_FROM_DROPBOX, false);
				startActivityForResult(intent, ADD_LAYER_REQUEST);
			} else if (fileExt.isEmpty()) {
				// raster - import grupy plików
				Intent intent = new Intent(this, AddRasterActivity.class);
				intent.putExtra(SELECTED_FILE_NAME, file.getAbsolutePath());
				intent.putExtra(IS_FILE_IMPORTED_FROM_DROPBOX, false);

				// Tells AddRasterActivity to treat the selected path as a group of files instead
				// of a single raster.
				intent.putExtra(IMPORT_GROUP_OF_FILES, true);
				startActivityForResult(intent, ADD_LAYER_REQUEST);
			}
			else {
				// vector
				final Intent addVectorIntent = new Intent(this, AddVectorFromFileActivity.class);
				addVectorIntent.putExtra(SELECTED_FILE_NAME, file.getAbsolutePath());
				addVectorIntent.putExtra(IS_FILE_IMPORTED_FROM_DROPBOX, false);
				startActivityForResult(addVectorIntent, MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST);
			}
		}
	}

	@Override
	public void refreshMap(boolean isMapChange) {
		// Only a real map change clears the selected map's vector cache and marks the screen
		// dirty.
		if (isMapChange) {
			CacheManager.clearVectorCacheForMap(AppProperties.getInstance().getSelectedMapId());
			setDirty();
		}
	}
}
