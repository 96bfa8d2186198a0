/*
 * Shows the layers of the currently selected map in up to three tabs (rasters, vectors, online
 * services) and lets the user add, toggle, delete and open them. Each onResume starts
 * LoadMapLayersTask, which reads the map's layers from the database in the background and then, on
 * the main thread, sorts them by type into three lists that the adapters and list views hold by
 * reference. Add buttons open popup menus, file pickers, Dropbox dialogs or other activities, and
 * results from those activities come back through onActivityResult. Visibility toggles are written
 * straight to the database and mark the host activity dirty, while bulk raster removal runs in
 * RemoveLayerTask and reports back to the activity.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.LayerRemover;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Layer.LayerType;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AddWMSActivity;
import pl.com.norveno.android.libs.mlas.activities.AttributeTableActivity;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlas.activities.OfflineMapPreviewActivity;
import pl.com.norveno.android.libs.mlas.activities.TCloudMapPreviewActivity;
import pl.com.norveno.android.libs.mlas.dialogs.AddExistingLayerToMapDialog;
import pl.com.norveno.android.libs.mlas.dialogs.GetFromDropboxDialog;
import pl.com.norveno.android.libs.mlas.dialogs.LayerOptionsDialogFragment;
import pl.com.norveno.android.libs.mlas.fragments.utils.LastLayerTabPersister;
import pl.com.norveno.android.libs.mlas.fragments.utils.MapLayerListAdapter;
import pl.com.norveno.android.libs.mlas.fragments.utils.MapLayerListAdapter.MapLayerListEventListener;
import pl.com.norveno.android.libs.mlas.fragments.utils.OnlineLayerListAdaper;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Acts as the click listener for every add and save button, as the row event listener for all
 * three adapters, and as the tab change listener so the options menu can follow the selected tab.
 */
public class MapLayerConfigUnderlaysFragment extends Fragment implements OnClickListener, MapLayerListEventListener,
        OnTabChangeListener {
	/**
	 * Request code passed to the activity's startActivityForResult when AddWMSActivity is opened;
	 * onActivityResult only logs when it returns RESULT_OK.
	 */
	public static final int ADD_LAYER_REQUEST = 1337; 
	/**
	 * Request code used when the cloud preview activity is started from the vector import popup.
	 */
	public static final int ADD_VECTOR_LAYER_REQUEST = 1339; 
	
	
    /**
     * Raster imports accept both tif and tiff; vector imports accept shp, plus dxf only when the
     * DXF import feature is enabled.
     */
    private static final String TIF_FILE_EXT = "tif";
    private static final String TIFF_FILE_EXT = "tiff";
    private static final String DXF_FILE_EXT = "dxf";
    private static final String SHP_FILE_EXT = "shp";
    
	
	private static final String KEY_CURRENT_TAB = "currentTab";
    private static final String TAG = MapLayerConfigUnderlaysFragment.class.getSimpleName();
    private static final String DIALOG_TAG = "dialog";
    
    /**
     * Set in onAttach and cleared in onDetach, so code that runs after detach (such as a late
     * background task) cannot rely on it.
     */
    private MapLayerConfigActivity activity;

    /**
     * Set in onDestroy so that a load task finishing later leaves the views and lists untouched.
     */
    private boolean isDestroyed = false;
    /**
     * Non-null while a load is pending; onPostExecute resets it, and reloadLayers and onDestroy
     * cancel it.
     */
    private LoadMapLayersTask loadLayersTask = null;
    private TextView epsgInfoView;
    
    DynamicListView rasterListView;
    private MapLayerListAdapter rasterAdapter;

    DynamicListView vectorListView;
    private MapLayerListAdapter vectorAdapter;
    
    DynamicListView onlineListView;
    private MapLayerListAdapter onlineAdapter;

    private TabHost tabHost;
    private static final String RASTER_TAB_ID = "rastersTab";
    private static final String ONLINE_TAB_ID = "onlineTab";

    /**
     * These three lists are handed to both the adapters and the list views in onCreateView, so the
     * load task refills them in place instead of replacing them; assigning new lists here would
     * disconnect the views. WMS, TMS and WMTS layers all share the third list.
     */
    ArrayList<MapLayer> mapRasterLayers = new ArrayList<MapLayer>();
    ArrayList<MapLayer> mapVectorLayers = new ArrayList<MapLayer>();
    ArrayList<MapLayer> mapOsmLayers = new ArrayList<MapLayer>();

    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    // The fragment relies on the host's database helper, delete callbacks and dirty flag, so
	    // any other host fails immediately rather than later.
	    try {
	        this.activity = (MapLayerConfigActivity) activity;
	    } catch (ClassCastException e) {
	        throw new IllegalStateException(TAG + " may only be attached to MapLayerConfigActivity");
	    }		
	}
	
	@Override
	public void onDetach() {
		// Cleared so the fragment holds no reference to a destroyed activity.
		this.activity = null;
		super.onDetach();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_map_layer_config_underlays,
                container, false);	
		
		// Save does not write anything itself; the click handler simply triggers the activity's
		// back behaviour.
		rootView.findViewById(R.id.save).setOnClickListener(this);
		
		
		// The boolean argument differs between the raster and vector adapters, and the online list
		// uses its own adapter subclass.
		rasterAdapter = new MapLayerListAdapter(getActivity(), this, 
				false, mapRasterLayers);
		rasterListView = (DynamicListView) rootView.findViewById(R.id.rastersList);
		rasterListView.setMapLayerList(mapRasterLayers);
		rasterListView.setAdapter(rasterAdapter);
		rasterListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Add buttons are wired only when the feature is ENABLED; any other state hides them. The
		// tab itself is dropped only for DISABLED, so a third state would show the tab without add
		// buttons.
		if (AppFeatures.getInstance().stateOfRasterLayers().equals(AppFeatureState.ENABLED)) {
			rootView.findViewById(R.id.rastersAdd).setOnClickListener(this);
			rootView.findViewById(R.id.rastersAddExisting).setOnClickListener(this);
		} else {
			rootView.findViewById(R.id.rastersAdd).setVisibility(View.GONE);
			rootView.findViewById(R.id.rastersAddExisting).setVisibility(View.GONE);
		}

		vectorAdapter = new MapLayerListAdapter(getActivity(), this, true, 
				mapVectorLayers);
		vectorListView = (DynamicListView) rootView.findViewById(R.id.vectorsList);
		vectorListView.setMapLayerList(mapVectorLayers);
		vectorListView.setAdapter(vectorAdapter);
		vectorListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		if (AppFeatures.getInstance().stateOfVectorLayers().equals(AppFeatureState.ENABLED)) {
			rootView.findViewById(R.id.vectorsAdd).setOnClickListener(this);
			rootView.findViewById(R.id.vectorsAddExisting).setOnClickListener(this);
		} else {
			rootView.findViewById(R.id.vectorsAdd).setVisibility(View.GONE);
			rootView.findViewById(R.id.vectorsAddExisting).setVisibility(View.GONE);
		}
		
		onlineAdapter = new OnlineLayerListAdaper(getActivity(), this, mapOsmLayers);
		onlineListView = (DynamicListView) rootView.findViewById(R.id.onlineList);
		onlineListView.setMapLayerList(mapOsmLayers);
		onlineListView.setAdapter(onlineAdapter);
		onlineListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		if (AppFeatures.getInstance().stateOfOnlineLayers().equals(AppFeatureState.ENABLED)) {
			rootView.findViewById(R.id.onlineAdd).setOnClickListener(this);
			rootView.findViewById(R.id.onlineAddExisting).setOnClickListener(this);
		} else {
			rootView.findViewById(R.id.onlineAdd).setVisibility(View.GONE);
			rootView.findViewById(R.id.onlineAddExisting).setVisibility(View.GONE);
		}

		tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        // The listener is registered before tabs are added, so adding the first tab can already
        // trigger onTabChanged.
        tabHost.setOnTabChangedListener(this);

        // setup must run before any addTab call on a TabHost that is found in a layout.
        tabHost.setup();
        AppFeatureState rastersState = AppFeatures.getInstance().stateOfRasterLayers();
        if (rastersState.equals(AppFeatureState.DISABLED)) {
            rootView.findViewById(R.id.rastersTab).setVisibility(View.GONE);
        } else {
            TabHost.TabSpec rastersTab = tabHost.newTabSpec(RASTER_TAB_ID);
            rastersTab.setIndicator(getString(R.string.map_menu_rasters));
            rastersTab.setContent(R.id.rastersTab);
            tabHost.addTab(rastersTab);
        }

        // The vectors tab is always added, so the TabHost never ends up empty.
        TabHost.TabSpec vectorsTab = tabHost.newTabSpec("vectorsTab");
        vectorsTab.setIndicator(getString(R.string.map_menu_vectors));
        vectorsTab.setContent(R.id.vectorsTab);
        tabHost.addTab(vectorsTab);

        AppFeatureState onlineState = AppFeatures.getInstance().stateOfOnlineLayers();
        if (onlineState.equals(AppFeatureState.DISABLED)) {
        	rootView.findViewById(R.id.onlineTab).setVisibility(View.GONE);
        } else {
	        TabHost.TabSpec onlineTab = tabHost.newTabSpec(ONLINE_TAB_ID);
	        onlineTab.setIndicator(getString(R.string.map_menu_online));
	        onlineTab.setContent(R.id.onlineTab);
	        tabHost.addTab(onlineTab);
        }
        
        // Tab indexes depend on which tabs were added: with rasters disabled, index 0 is the
        // vectors tab. A saved instance state takes priority over the persisted last tab.
        if (savedInstanceState != null) {
            tabHost.setCurrentTab(savedInstanceState.getInt(KEY_CURRENT_TAB));
        } else  {
        	tabHost.setCurrentTab(LastLayerTabPersister.getLastTab(getActivity()));
        }
        
        epsgInfoView = (TextView) rootView.findViewById(R.id.map_tms_layer);
		
		// Hide the soft keyboard
		InputMethodManager imm = (InputMethodManager) activity
			    .getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		
        return rootView;
	}
	

	@Override
	public void onDestroy() {
		// Cancelling keeps a finished load from reaching a fragment that has been torn down;
		// isDestroyed covers the case where the result is already queued.
		if (loadLayersTask != null) {
			loadLayersTask.cancel(true);
		}
		isDestroyed = true;
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
        // tabHost is null when the view was never created, and then no tab index is saved.
        if (tabHost != null) {
            outState.putInt(KEY_CURRENT_TAB, tabHost.getCurrentTab());
        }
        super.onSaveInstanceState(outState);
	}
	
	private void showRasterPopup(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.add_raster, popup.getMenu());
        // The Dropbox entry is kept in the menu but hidden unless Dropbox support is enabled.
        popup.getMenu().findItem(R.id.raster_menu_add_from_dropbox).
        	setVisible(AppFeatures.getInstance().stateOfDropboxSupport().equals(AppFeatureState.ENABLED));

        // Force the popup menu to show icons
        try {
            // PopupMenu offers no public way to show icons, so the code finds its private mPopup
            // helper by reflection and calls setForceShowIcon(true) on it. If the field or method
            // cannot be found, the exception is only printed and the menu is shown without icons.
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
                // Each picker receives the raster extensions, but under different keys:
                // filterExtensions for the file picker and fileExtensions for the Dropbox dialog.
                Bundle args = new Bundle(1);
                
                String[] fileExtensions = {TIF_FILE_EXT, TIFF_FILE_EXT};
                
				if (item.getItemId() == R.id.raster_menu_add_from_file) {
		        	NewFilePickerDialog filePickerDialog = new NewFilePickerDialog();
		        	
		            args.putStringArray("filterExtensions", fileExtensions);
		            
		            // With group raster import enabled, the picker is switched to folder mode so a
		            // whole folder of rasters can be chosen.
		            if( isImportGroupOfRastersAviable() ) {
		            	args.putInt("pickerType", NewFilePickerDialog.PICKER_TYPE_GET_FROM_FOLDER);
		            }
		            
		        	filePickerDialog.setArguments(args);
		        	// The picker is added as a headless fragment transaction rather than through
		        	// show().
		        	getFragmentManager().beginTransaction()
		        		.add(filePickerDialog, "filePickerDialogFragment")
		        		.commit();
		        	popup.dismiss();
				} else if (item.getItemId() == R.id.raster_menu_add_from_dropbox) {
					args.putStringArray("fileExtensions", fileExtensions);
                    GetFromDropboxDialog filePickerDialog = new GetFromDropboxDialog();
                    filePickerDialog.setArguments(args);

                    // The Dropbox dialog is committed with commitAllowingStateLoss, so the
                    // transaction is still accepted after the activity has saved its state, at the
                    // cost that it may be lost if the activity is restored.
                    FragmentManager fm = getActivity().getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment prev = fm.getFragment(args, GetFromDropboxDialog.class.getSimpleName());
                    if (prev == null) {
                        ft.add(filePickerDialog, GetFromDropboxDialog.class.getSimpleName());
                        ft.commitAllowingStateLoss();
                    }
                    popup.dismiss();
				} else {
					// Any other item, which would be an entry in the menu resource that this
					// handler does not know, only shows a not-available toast.
					Toast.makeText(getActivity(), getString(R.string.import_option_not_available),Toast.LENGTH_LONG).show();
				}
				// Returns false in every branch, so the click is never reported as consumed.
				return false;
			}
        	
		});

        popup.show();
	}
	
	
	/**
	 * Used both by the raster popup and by the CHANGE_FILE result to decide whether the picker
	 * works on folders.
	 */
	protected boolean isImportGroupOfRastersAviable() {
        return AppFeatures.getInstance().stateOfGroupRasterImport().equals(AppFeatureState.ENABLED);
	}

	/**
	 * Decides whether dxf is added to the vector extension list in the popup and in
	 * onActivityResult.
	 */
	protected boolean isImportDXFAviable() {
		return AppFeatures.getInstance().stateOfDXFImport().equals(AppFeatureState.ENABLED);
	}

	
	void showVectorImportPopup(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.add_vector, popup.getMenu());
        
        // Cloud and Dropbox entries are hidden unless their feature is enabled; the plain file
        // entry is always shown.
        popup.getMenu().findItem(R.id.vector_menu_add_from_cloud).
			setVisible(AppFeatures.getInstance().stateOfTCloudAccess().equals(AppFeatureState.ENABLED));
		popup.getMenu().findItem(R.id.vector_menu_add_from_dropbox).
			setVisible(AppFeatures.getInstance().stateOfDropboxSupport().equals(AppFeatureState.ENABLED));
 
        // Force the popup menu to show icons
        try {
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.vector_menu_add_from_file) {
		        	Bundle args;
		        	String[] fileExtensions;

		        	// For example, with DXF import enabled the picker filters on {shp, dxf},
		        	// otherwise only on {shp}.
		        	if (isImportDXFAviable()) {
						fileExtensions = new String[] { SHP_FILE_EXT, DXF_FILE_EXT};
					} else {
						fileExtensions = new String[]{ SHP_FILE_EXT };
					}

		        	args = new Bundle(1);
		        	args.putStringArray("filterExtensions", fileExtensions);
		            NewFilePickerDialog filePickerDialog = new NewFilePickerDialog();
		        	filePickerDialog.setArguments(args);

		        	getFragmentManager().beginTransaction()
	        			.add(filePickerDialog, "filePickerDialogFragment")
	        			.commit();
		        	popup.dismiss();
				} else if (item.getItemId() == R.id.vector_menu_add_from_dropbox) {
		        	String[] fileExtensions;
					if( isImportDXFAviable()){
						fileExtensions = new String[]{
							SHP_FILE_EXT,
							DXF_FILE_EXT,
	        			};
					} else {
						fileExtensions = new String[]{	SHP_FILE_EXT  };
					}

	        		Bundle args = new Bundle(1);
	        		args.putStringArray("fileExtensions", fileExtensions);
	                GetFromDropboxDialog filePickerDialog = new GetFromDropboxDialog();
	                filePickerDialog.setArguments(args);

                    FragmentManager fm = getActivity().getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment prev = fm.getFragment(args, GetFromDropboxDialog.class.getSimpleName());
                    if (prev == null) {
                        ft.add(filePickerDialog, GetFromDropboxDialog.class.getSimpleName());
                        ft.commitAllowingStateLoss();
                    }
		        	popup.dismiss();
				} else if (item.getItemId() == R.id.vector_menu_add_from_cloud) {
					// Started from the activity, so the result arrives at the activity with
					// ADD_VECTOR_LAYER_REQUEST, not at this fragment's onActivityResult.
					Intent importFromTCloudIntent = new Intent(
	                    getActivity(), TCloudMapPreviewActivity.class);
	                getActivity().startActivityForResult(importFromTCloudIntent, ADD_VECTOR_LAYER_REQUEST);
		        	popup.dismiss();
				} else {
					Toast.makeText(getActivity(), getString(R.string.import_option_not_available),Toast.LENGTH_LONG).show();
				}
				return false;
			}
		});
        popup.show();
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rastersAdd) {
			// Adding rasters is offered only when the selected map CRS is 3857 or 2180; any other
			// CRS shows a toast and opens no popup.
			if (AppProperties.getInstance().getSelectedMapCrs() == 3857 || 
					AppProperties.getInstance().getSelectedMapCrs() == 2180 ) {
				showRasterPopup(v);
			} else {
				Toast.makeText(getActivity(), getString(R.string.add_raster_in_3857_and_2180),Toast.LENGTH_LONG).show();
			}
			
		} else if (v.getId() == R.id.rastersAddExisting) {
			AddExistingLayerToMapDialog addExisting = new AddExistingLayerToMapDialog();
			Bundle b = new Bundle();
			// The existing-layer dialog is told which kind of layer to list by the LayerType name
			// string; each of the three add-existing buttons differs only in this value.
			b.putString("layerType", Layer.LayerType.RASTER.toString());
			addExisting.setArguments(b);
			addExisting.show(getFragmentManager(), DIALOG_TAG );

		} else if (v.getId() == R.id.vectorsAdd) {
			showVectorImportPopup(v);
		} else if (v.getId() == R.id.vectorsAddExisting) {
			AddExistingLayerToMapDialog addExisting = new AddExistingLayerToMapDialog();
			Bundle b = new Bundle();
			b.putString("layerType", Layer.LayerType.VECTOR.toString());
			addExisting.setArguments(b);
			addExisting.show(this.getFragmentManager(), DIALOG_TAG);
		} else if (v.getId() == R.id.onlineAdd) {
			// This is started through the activity, so the ADD_LAYER_REQUEST result reaches this
			// fragment only if the activity forwards it.
			Intent intent = new Intent(getActivity(), AddWMSActivity.class);
			getActivity().startActivityForResult(intent, ADD_LAYER_REQUEST);

		} else if (v.getId() == R.id.onlineAddExisting) {
			AddExistingLayerToMapDialog addExisting = new AddExistingLayerToMapDialog();
			Bundle b = new Bundle();
			b.putString("layerType", Layer.LayerType.WMS.toString());
			addExisting.setArguments(b);
			addExisting.show(this.getFragmentManager(), DIALOG_TAG);

		} else if (v.getId() == R.id.save) {
			getActivity().onBackPressed();
		}
		
	}

	
	/**
	 * Loads the selected map's layers off the main thread and distributes them into the three
	 * lists on the main thread.
	 */
	private class LoadMapLayersTask extends AsyncTask<Void, Void, List<MapLayer>> {

        @Override
        protected void onPostExecute(List<MapLayer> result) {
            // A null result means the query failed in doInBackground; the lists and views then
            // keep their previous contents.
            if (!isDestroyed && result != null) {
        		rasterAdapter.clear();
        		vectorAdapter.clear();
        		onlineAdapter.clear();
        		
        		mapRasterLayers.clear();
        		mapVectorLayers.clear();
        		mapOsmLayers.clear();
        		
                // Type data is fetched for each layer because the vector branch needs getData to
                // decide editability. A layer whose data cannot be read is logged and left out,
                // and the others still load.
                for (MapLayer mapLayer : result) {
    				try {
    					QueryHelper.getLayerData(activity.getHelper(), mapLayer.getLayer());
    					if (Layer.LayerType.RASTER.toString().equals(mapLayer.getLayer().getType())) {
    						mapRasterLayers.add(mapLayer);
    					} else if (Layer.LayerType.VECTOR.toString().equals(mapLayer.getLayer().getType())) {
    						LayerVector layerVector = (LayerVector) mapLayer.getLayer().getData();
    						// Editable vector layers are left out of this screen; only
    						// non-editable ones are listed.
    						if (!layerVector.isEditable()) {
        						mapVectorLayers.add(mapLayer);
    						}
    					} else if (Layer.LayerType.WMS.toString().equals(mapLayer.getLayer().getType())) {
    						mapOsmLayers.add(mapLayer);
    					} else if (Layer.LayerType.TMS.toString().equals(mapLayer.getLayer().getType())) {
    						mapOsmLayers.add(mapLayer);
    					} else if (Layer.LayerType.WMTS.toString().equals(mapLayer.getLayer().getType())) {
    						mapOsmLayers.add(mapLayer);
    					}
    				} catch (SQLException e) {
    					Log.w(TAG, "Cannot retrieve layer data for " + mapLayer.getName() + ": " + e.getMessage() + ", skipping");
    				}
                }
				// The lists were changed in place, so the adapters must be notified before the
				// list views refresh their moving state.
				rasterAdapter.notifyDataSetChanged();
				vectorAdapter.notifyDataSetChanged();
				onlineAdapter.notifyDataSetChanged();
				
				rasterListView.updateMovingState();
				vectorListView.updateMovingState();
				onlineListView.updateMovingState();

                // The CRS label is refreshed on each successful load, so it follows a map change
                // made elsewhere.
                int currentEpsg = AppProperties.getInstance().getSelectedMapCrs();
                epsgInfoView.setText(getString(R.string.current_epsg_prefix) + ' ' + currentEpsg);
            }
            // Cleared whether or not the result was applied, so reloadLayers will not cancel a
            // task that has already finished.
            loadLayersTask = null;
        }

        private void showUnsupportedRastersInfo(int epsg) {
            boolean rastersEnabled = Boolean.valueOf(getString(R.string.raster_tab_enabled));

	        if (!rastersEnabled ||
	            rastersEnabled && epsg == SpatialReferenceSystem.WGS84.srid) {
	        	getView().findViewById(R.id.rastersAdd).setEnabled(false);
	        	getView().findViewById(R.id.rastersAddExisting).setEnabled(false);
	        	getView().findViewById(R.id.rastersList).setVisibility(View.GONE);
	        	getView().findViewById(R.id.rastersUnsupported).setVisibility(View.VISIBLE);
	        }

	        if (!rastersEnabled) {
	            ((TextView)getView().findViewById(R.id.rastersUnsupported_msg_textView)).setText(R.string.rasters_unsupported_in_this_app_version);
	        }
        }

        /**
         * Prefers the activity stored in onAttach, falling back to getActivity when that field is
         * null.
         */
        @Override
        protected List<MapLayer> doInBackground(Void... params) {
			List<MapLayer> result;
			try {
				int currentMapId = AppProperties.getInstance().getSelectedMapId();
				result = activity != null ? QueryHelper.getAllMapLayersWithLayers(
                    activity.getHelper(),
                    currentMapId
                ) : QueryHelper.getAllMapLayersWithLayers(
                    ((MapLayerConfigActivity) getActivity()).getHelper(),
                    currentMapId);
			} catch (SQLException e) {
				// The exception is swallowed and null is returned, which onPostExecute treats as
				// leaving the lists unchanged.
				Log.e(TAG, "Cannot retrieve map layer list for current map");
				result = null;
			}
			return result;
        }
    }
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Layers are reloaded on every resume, so changes made in other screens or dialogs show up
		// when the user returns.
		loadLayersTask = new LoadMapLayersTask();
		loadLayersTask.execute();
	}
	
	@Override
	public void onStop() {
        if (tabHost != null && getActivity() != null) {
        	// The persisted index is what onCreateView restores next time and what
        	// onActivityResult reads to choose file extensions.
        	LastLayerTabPersister.saveLastTab(getActivity(), tabHost.getCurrentTab());
        }
		super.onStop();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes are checked first; results that match neither request fall through to the
		// result-code checks, which apply to any request code.
		if (requestCode == ADD_LAYER_REQUEST && resultCode == Activity.RESULT_OK) {
			Log.i(TAG, "Added layer");
		} else if (requestCode == MLasMainActivity.ATTRIBUTE_TABLE_ACTIVITY_REQUEST) {
			// Only RESULT_ZOOM_TO_EXTENT with a non-null zoomExtent extra triggers a zoom; any
			// other attribute-table result is ignored.
			if (resultCode == MapLayerConfigActivity.RESULT_ZOOM_TO_EXTENT) {
				MapExtent zoomExtent = data.getParcelableExtra("zoomExtent");
				if (zoomExtent != null) {
					activity.onZoomToLayer(zoomExtent);
				}
			}
		} else if (resultCode == MapLayerConfigActivity.CHANGE_DPORBOX_FILE) {
			Bundle args;
        	String[] fileExtensions;

        	if (LastLayerTabPersister.getLastTab(getActivity()) == 0) {
				fileExtensions = new String[] { TIF_FILE_EXT, TIFF_FILE_EXT};
        	} else if (isImportDXFAviable()) { 
				fileExtensions = new String[] { SHP_FILE_EXT, DXF_FILE_EXT};
			} else {
				fileExtensions = new String[]{ SHP_FILE_EXT  };
			}

        	args = new Bundle(1);
    		args.putStringArray("fileExtensions", fileExtensions);
            GetFromDropboxDialog getFromDropboxDialog = new GetFromDropboxDialog();
            getFromDropboxDialog.setArguments(args);

            FragmentManager fm = getActivity().getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.getFragment(args, GetFromDropboxDialog.class.getSimpleName());
            if (prev == null) {
                ft.add(getFromDropboxDialog, GetFromDropboxDialog.class.getSimpleName());
                ft.commitAllowingStateLoss();
            }
			
		} else if (resultCode == MapLayerConfigActivity.CHANGE_FILE) {
			String[] fileExtensions;
        	Bundle b;

        	if (LastLayerTabPersister.getLastTab(getActivity()) == 0) {
				fileExtensions = new String[] { TIF_FILE_EXT, TIFF_FILE_EXT};
        	} else if (isImportDXFAviable()) { 
				fileExtensions = new String[] { SHP_FILE_EXT, DXF_FILE_EXT};
			} else {
				fileExtensions = new String[]{ SHP_FILE_EXT  };
			}


            NewFilePickerDialog filePickerDialog = new NewFilePickerDialog();
            b = new Bundle(1);
            b.putStringArray("filterExtensions", fileExtensions);

            if( isImportGroupOfRastersAviable() ) {
            	b.putInt("pickerType", NewFilePickerDialog.PICKER_TYPE_GET_FROM_FOLDER);
            }
            
        	filePickerDialog.setArguments(b);
        	getFragmentManager().beginTransaction()
        		.add(filePickerDialog, "filePickerDialogFragment")
        		.commit();
		} else {
			// Only results that match none of the branches above reach the default handling.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		// Forces onCreateOptionsMenu to run again so that the menu matches the newly selected tab.
		getActivity().invalidateOptionsMenu();
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The online tab gets the offline download menu when cache download is enabled, and the
        // raster tab gets the bulk remove menu when group raster import is enabled; the vectors
        // tab adds no items.
        if (ONLINE_TAB_ID.equals(tabHost.getCurrentTabTag()) &&
                AppFeatures.getInstance().stateOfCacheDownload().equals(AppFeatureState.ENABLED)) {
            inflater.inflate(R.menu.online_config_menu, menu);
        } else if (RASTER_TAB_ID.equals(tabHost.getCurrentTabTag()) &&
                AppFeatures.getInstance().stateOfGroupRasterImport().equals(AppFeatureState.ENABLED)) {
            inflater.inflate(R.menu.raster_config_menu, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two items handled here and defers every other item to the
        // superclass.
        if (R.id.download_online == item.getItemId()) {
            Intent intent = new Intent(getActivity(), OfflineMapPreviewActivity.class);
            activity.startActivity(intent);
        }  else if ( R.id.remove_rasters == item.getItemId()) {
        	removeAllSelectedRasters();
        }
        else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

	/**
	 * Treats every raster layer currently marked visible as selected, asks for confirmation and
	 * then removes them in the background.
	 */
	private void removeAllSelectedRasters() {
		int countRasters = 0;

        final ArrayList<MapLayer> list = new ArrayList<MapLayer>();
		// For example, with five rasters of which three are visible, list holds those three and
		// the confirmation text is formatted with 3.
		for ( int i = 0; i < rasterAdapter.getCount(); i++ ){
			if ( rasterAdapter.getItem(i).isVisible() ){
				list.add( rasterAdapter.getItem(i) );
				countRasters++;
			}
		}
		
		if ( countRasters > 0 ) {
			String confirmationText = String.format(getString(R.string.delete_all_selected_raster_layers), countRasters );
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.remove_raster_layers).setMessage(Html.fromHtml(confirmationText))
			.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The activity is told that a deletion is starting, using a blank MapLayer,
					// before the background removal begins.
					activity.onDeletingLayer( new MapLayer() );
	
					MapLayer layer = rasterAdapter.getItem(0);
					// The collected list is passed along whole, so layers toggled after the dialog
					// opened do not change what gets removed.
					new RemoveLayerTask(activity).execute(new RemoveLayerParams(getActivity(), list));
	
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			builder.show();			
		} else {
			// With no visible rasters nothing is removed, and only a toast is shown.
			Toast.makeText(getActivity(), R.string.delete_all_selected_raster_layers_no_selected_layers, 
					Toast.LENGTH_LONG).show();
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
		// be used.
		setHasOptionsMenu(true);
	}

	/**
	 * Public entry for other components to refresh the lists; any load still running is cancelled
	 * first, so only the newest result is applied.
	 */
	public void reloadLayers(){
		if (loadLayersTask != null) {
			loadLayersTask.cancel(true);
		}
		loadLayersTask = new LoadMapLayersTask();
		loadLayersTask.execute();
	}

	@Override
	public void onMapLayerVisibilityChanged(MapLayer mapLayer, LayerType layerType) {
		// The flag is flipped in memory before the database write; if the update fails it is only
		// logged, and the row stays toggled on screen while the stored value is unchanged.
		mapLayer.setVisible( !mapLayer.isVisible() );

		try {
			Dao<MapLayer, Integer> mapLayerDao = 
					activity.getHelper().getDaoFor(MapLayer.class);
			mapLayerDao.update(mapLayer);
		} catch (SQLException e) {
			Log.e(TAG, "Cannot update layer " + mapLayer.getName() + ": " + e.getMessage());
		}
		
		if( LayerType.VECTOR.equals( layerType) ) {
			// Vector geometry caches must be rebuilt after a visibility change
	        AsyncTask<Void, Void, Void> clearCacheTask = new CacheManager.ClearVectorCacheTask();		
	        clearCacheTask.execute();
		}
		
		((MapLayerConfigActivity)getActivity()).setDirty();
	}

	@Override
	public void onMapLayerOptionsClicked(MapLayer mapLayer) {
		// Only the MapLayer id is passed to the options dialog.
		Bundle args = new Bundle();
		args.putInt("mapLayerId", mapLayer.getId());
		DialogFragment layerOptionsDialog = new LayerOptionsDialogFragment();
		layerOptionsDialog.setArguments(args);
		layerOptionsDialog.show(getFragmentManager(), DIALOG_TAG);
	}

	@Override
	public void onMapLayerEditClicked(MapLayer mapLayer) {
		Intent intent = new Intent(getActivity(), AttributeTableActivity.class);
		intent.putExtra("attr_table_title", mapLayer.getLayer().getName());
		// Assumes the layer's data was loaded as LayerVector, which onPostExecute does through
		// getLayerData before a layer is added to the vector list.
		intent.putExtra("attr_table_name", ((LayerVector) mapLayer.getLayer().getData()).getDataTableName());
		// The result comes back through the activity with ATTRIBUTE_TABLE_ACTIVITY_REQUEST, which
		// onActivityResult handles for zoom-to-layer.
		getActivity().startActivityForResult(intent, MLasMainActivity.ATTRIBUTE_TABLE_ACTIVITY_REQUEST);
	}

	
	/**
	 * AsyncTask takes a single parameter type, so the activity and the layer list travel together
	 * in this holder.
	 */
	private static class RemoveLayerParams {
        private Activity context;
    	private List<MapLayer> mapLayer;

    	public RemoveLayerParams(Activity context, List<MapLayer> mapLayer) {
            this.context = context;
    		this.mapLayer = mapLayer;
    	}
    }

    
	/**
	 * Static so it holds no reference to the fragment; it reports back to the activity passed to
	 * its constructor instead.
	 */
	private static class RemoveLayerTask extends AsyncTask<RemoveLayerParams, Void, Boolean> {
		/**
		 * Holds the type of the last layer processed and stays null for an empty list; it is
		 * handed to the activity together with the result.
		 */
		private String layerType = null;
		private final MapLayerConfigActivity listener;
		
		public RemoveLayerTask(MapLayerConfigActivity listener) {
			this.listener = listener;
		}
		
        @Override
        protected void onPostExecute(Boolean result) {
        	// Runs on the main thread after removal, with the result true on success and false
        	// after an SQLException.
        	listener.onLayerDeleted( layerType, result );
        }
        
		@Override
        protected Boolean doInBackground(RemoveLayerParams... params) {
            RemoveLayerParams p = params[0];
            // Screen orientation stays locked during removal and is unlocked in finally, so it is
            // released on both success and failure.
            ScreenOrientationHelper.lockScreenOrientation(p.context);
			List<MapLayer> mapLayers = p.mapLayer;
    	    try {
	        	// Only RASTER layers are actually removed, although layerType is updated for every
	        	// layer. The first SQLException stops the loop, so any later layers in the list
	        	// remain.
	        	for( MapLayer mapLayer : mapLayers ){
	        	    Layer layer = mapLayer.getLayer();
	    	        LayerRemover layerRemover = new LayerRemover();
			        layerType = layer.getType();
		        	if (Layer.LayerType.RASTER.toString(). equals(layer.getType()) ) {
		        		layerRemover.removeRasterLayer( listener.getHelper() , mapLayer, true);
		        	} 
	        	}
    	    } catch (SQLException e) {
    	    	Log.e(TAG, "Error performing remove layer task: " + e.getMessage());
				return false;
    	    } finally {
                ScreenOrientationHelper.unlockScreenOrientation(p.context);
            }
        	
    	    // An empty list also counts as success.
    	    return true;
        }
		
	}
}
