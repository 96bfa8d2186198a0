/*
 * Builds the first step of creating a new map: a name field prefilled with a suggested name, a
 * base map picker, and a coordinate system picker. Two AsyncTasks load the picker lists off the UI
 * thread and install their adapters in onPostExecute. The pickers' click listeners update
 * selectedBaseMapPosition and the EPSG adapter's selection. The host activity must implement the
 * listener interface, captured in onAttach, because onCreateView and the loaders use it for the
 * database helper. On Next the form is validated, then either onNoTmsSelected receives the chosen
 * SRID or onTmsOrWmtsSelected receives the chosen layer.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.epsg.EPSGDefinition;
import pl.com.norveno.android.libs.commons.epsg.EPSGFileReader;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mlas.R;

public class MapLayerConfigTmsWmtsFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = MapLayerConfigTmsWmtsFragment.class.getSimpleName();

    /**
     * Autocomplete pickers whose adapters are installed only after the background loaders finish,
     * so both adapter fields stay null until then.
     */
    DropDownInstantAutoComplete mBaseMap,mCoordinate; //controls
    TmsWmtsListAdapter mBaseMapAdapter; //data adapter for base map
    EPSGListAdapter mCoordinateAdapter; // data adapter for coordinate systems
    private EditText mapNameInput;

    /**
     * Bundle key under which onSaveInstanceState stores the base map position so it survives
     * fragment recreation.
     */
    private static final String SELECTED_BASEMAP_POSITION = " selected_basemap_position";
    /**
     * Index into the base map adapter; 0 is the placeholder row that the layer loader puts first,
     * and any other value points at a stored TMS or WMTS layer.
     */
    int selectedBaseMapPosition = 0;

    /**
     * Set in onAttach, which runs before onCreateView, so the helper lookups in onCreateView and
     * the loaders can rely on it.
     */
    private MapLayerConfigTmsSelectedListener listener;

    //AsyncTasks
    GetTmsAndWmtsLayersTask basemapAsyncTask;
    /**
     * Held so the request methods can skip starting a second load while one is running, and so
     * onDestroy can cancel them.
     */
    LoadEPSGTask coordinateAsynckTask;

    /**
     * Contract the host activity must fulfil: it supplies the database helper and receives the
     * final choice from onClick.
     */
    public interface MapLayerConfigTmsSelectedListener {
        void onTmsOrWmtsSelected(Layer layer, String name);

        void onNoTmsSelected(int crsId, String name);

        MetaDatabaseHelper getHelper();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the position is saved; both lists are reloaded from scratch in onCreateView.
        outState.putInt(SELECTED_BASEMAP_POSITION, selectedBaseMapPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map_layer_config_tms, container, false);
        //next button control
        v.findViewById(R.id.next).setOnClickListener(this);
        getActivity().setTitle(R.string.new_map_layer_config);
        //map name control
        mapNameInput = (EditText) v.findViewById(R.id.map_name);
        mapNameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //do nothing
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clears the error that onClick sets for an empty name as soon as the user types
                // something.
                if (!mapNameInput.getText().toString().isEmpty()) {
                    mapNameInput.setError(null);
                }
            }
        });
        // Depends on listener already being set, which holds because onAttach precedes
        // onCreateView.
        String suggestedName = QueryHelper.getNextDefaultMapName(listener.getHelper(), getResources());
        mapNameInput.setText(suggestedName);
        // Puts the cursor after the suggested name so the user can edit or extend it directly.
        mapNameInput.setSelection(suggestedName.length());
        //basemap and coordinate autocomplete controls
        mBaseMap = (DropDownInstantAutoComplete) v.findViewById(R.id.basemap);
        mCoordinate = (DropDownInstantAutoComplete) v.findViewById(R.id.coordinate);
        mBaseMap.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position follows the adapter order built by GetTmsAndWmtsLayersTask, so position
                // 0 is the placeholder row.
                selectedBaseMapPosition = position;
                mBaseMap.setText(mBaseMapAdapter.getItem(selectedBaseMapPosition).getName());
                // A real layer brings its own CRS, so the coordinate picker is disabled and shows
                // that layer's CRS instead of a user choice.
                if (position != 0) {
                    mCoordinate.setEnabled(false);
                    Layer selectedBaseMapLayer = mBaseMapAdapter.getItem(selectedBaseMapPosition);
                    try {
                        // Loads the layer's type-specific data into it before getData is cast
                        // below; skipped when the fragment is no longer attached.
                        if (getActivity() != null)
                            QueryHelper.getLayerData(listener.getHelper(), selectedBaseMapLayer);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // The layer's stored type string is compared with the enum names; any type
                    // other than TMS or WMTS throws.
                    if (Layer.LayerType.TMS.toString().equals(selectedBaseMapLayer.getType())) {
                        LayerTms selectedTms = (LayerTms)selectedBaseMapLayer.getData();
                        mCoordinate.setText(getString(R.string.current_epsg_prefix)+" "+selectedTms.getCrs());
                    } else if(Layer.LayerType.WMTS.toString().equals(selectedBaseMapLayer.getType())) {
                        LayerWmts selectedWmts = (LayerWmts)selectedBaseMapLayer.getData();
                        mCoordinate.setText(getString(R.string.current_epsg_prefix)+" "+selectedWmts.getCrs());
                    } else {
                        throw new IllegalStateException("Selected base layer is neither TMS not WMTS");
                    }
                } else {
                    // Back on the placeholder, the user picks the CRS again, so the picker is
                    // re-enabled and shows the adapter's current choice if coordinates have
                    // loaded.
                    mCoordinate.setEnabled(true);
                    if (mCoordinateAdapter != null) {
                        mCoordinate.setText(getString(R.string.current_epsg_prefix)+" "+mCoordinateAdapter.getSelectedSrid());
                    }
                }
            }
        });
        mCoordinate.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Records the choice in the adapter and persists it, so the next LoadEPSGTask
                // preselects this code.
                mCoordinateAdapter.setSelectedEPSGPosition(position);
                mCoordinate.setText(getString(R.string.current_epsg_prefix)+" "+mCoordinateAdapter.getSelectedSrid());
                EPSGLastChoicePersister.setLastPickedCodeForMap(getActivity(), mCoordinateAdapter.getSelectedSrid());
            }
        });
        //restore state
        if (savedInstanceState != null) {
            // Restores the position and matching picker state; the reloads below then show its
            // text when the base map list arrives.
            selectedBaseMapPosition = savedInstanceState.getInt(SELECTED_BASEMAP_POSITION);
            mCoordinate.setEnabled(selectedBaseMapPosition == 0);
        }
        requestBaseMapData();
        requestCoordinateData();
        return v;
    }

    private void requestBaseMapData() {
        // A running task is reused rather than duplicated; a finished one cannot be re-executed,
        // so a new instance is created.
        if (basemapAsyncTask == null || basemapAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            basemapAsyncTask = new GetTmsAndWmtsLayersTask();
            // Uses the thread pool so the two loaders can run in parallel rather than queued one
            // after the other; older platforms only offer execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                basemapAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                basemapAsyncTask.execute();
            }
        }
    }

    private void requestCoordinateData() {
        if (coordinateAsynckTask == null || coordinateAsynckTask.getStatus() == AsyncTask.Status.FINISHED) {
            coordinateAsynckTask = new LoadEPSGTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                coordinateAsynckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                coordinateAsynckTask.execute();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Failing the cast turns a wrong host into an immediate IllegalStateException naming
            // the required interface.
            listener = (MapLayerConfigTmsSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException(activity.toString() + " must implement "
                    + MapLayerConfigTmsSelectedListener.class.getSimpleName());
        }
    }

    @Override
    public void onDestroy() {
        if (basemapAsyncTask != null) {
            // Cancelled tasks do not get onPostExecute, so no adapter is set on views of a
            // destroyed fragment.
            basemapAsyncTask.cancel(true);
        }
        if (coordinateAsynckTask != null) {
            coordinateAsynckTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next) {
            if (selectedBaseMapPosition == -1) {
                Toast.makeText(getActivity(), getString(R.string.error_select_tms), Toast.LENGTH_SHORT).show();
            } else if (mapNameInput.getText().toString().isEmpty()) {
                mapNameInput.setError(getString(R.string.map_name_error));
            } else {
                getActivity().setTitle(R.string.map_layer_config);
                // The placeholder row means a new map with its own CRS; the selected SRID string
                // is parsed with Integer.valueOf, which throws NumberFormatException if it is not
                // a decimal integer.
                if (selectedBaseMapPosition == 0) { //no TMS or WMTS selected
                    //return information about new map
                    if (mCoordinateAdapter != null) {
                        // If the coordinate list has not loaded yet, the click does nothing.
                        listener.onNoTmsSelected(Integer.valueOf(mCoordinateAdapter.getSelectedSrid()),
                                mapNameInput.getText().toString());
                    }
                } else if (mBaseMapAdapter != null) { //selected Layer
                    Layer selectedLayer = mBaseMapAdapter.getItem(selectedBaseMapPosition);
                    listener.onTmsOrWmtsSelected(selectedLayer, mapNameInput.getText().toString());
                }
            }
        }
    }

    private class TmsWmtsListAdapter extends ArrayAdapter<Layer> {

        public TmsWmtsListAdapter(Context context, List<Layer> objects) {
            // The layout and text view ids go to the superclass, and the items are copied in with
            // addAll.
            super(context, R.layout.list_item_tms, R.id.tms_name);
            addAll(objects);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, with convertView ignored, and the row at
            // selectedBaseMapPosition gets the highlight background.
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_tms, parent, false);
            TextView tmsName = (TextView) itemView.findViewById(R.id.tms_name);
            Layer item = getItem(position);
            tmsName.setText(item.getName());
            if (selectedBaseMapPosition == position) {
                itemView.setBackgroundColor(getContext().getResources().getColor(
                        R.color.last_picked_item_background));
            } else {
                itemView.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
            }
            return itemView;
        }
    }

    private class GetTmsAndWmtsLayersTask extends AsyncTask<Void, Void, List<Layer>> {

        @Override
        protected void onPostExecute(List<Layer> tmsList) {
            // A null list means the query failed; a null activity means the fragment was detached
            // while loading.
            if (tmsList != null && getActivity() != null) {
                mBaseMapAdapter = new TmsWmtsListAdapter(getActivity(), tmsList);
                mBaseMap.setAdapter(mBaseMapAdapter);
                // Guards against a restored position beyond the list, for example position 3 when
                // only the placeholder and one layer exist, leaving the text unset.
                if (!tmsList.isEmpty() && mBaseMapAdapter.getCount() > selectedBaseMapPosition) {
                    //selected layer
                    mBaseMap.setText(mBaseMapAdapter.getItem(selectedBaseMapPosition).getName());
                }
            }
        }

        @Override
        protected List<Layer> doInBackground(Void... params) {
            List<Layer> tmsList;
            try {
                Dao<Layer, Integer> tmsDao = listener.getHelper().getDaoFor(Layer.class);
                tmsList = new ArrayList<Layer>();
                //first item is the "no TMS" option
                Layer defaultChoose = new Layer();
                defaultChoose.setName(getString(R.string.no_tms));
                tmsList.add(defaultChoose);
                //add all elements
                tmsList.addAll(tmsDao.queryBuilder().orderBy("name", true).where()
                        .eq("type", Layer.LayerType.TMS.toString()).or()
                        .eq("type", Layer.LayerType.WMTS.toString()).query());
            } catch (SQLException e) {
                // Returning null tells onPostExecute to leave the picker without an adapter.
                tmsList = null;
                Log.e(TAG, "Cannot retrieve TMS and WMTS list: " + e.getMessage());
            }
            return tmsList;
        }

    }

    /**
     * Carries the loaded EPSG list together with the index of the code to preselect, from the
     * background thread to onPostExecute.
     */
    private class EpsgLoaderResult{

        public final List<EPSGDefinition> epsgs ;
        public final int selectedEpsg;

        public EpsgLoaderResult(List<EPSGDefinition> epsgs, int selectedEpsg) {
            this.epsgs = epsgs;
            this.selectedEpsg = selectedEpsg;
        }

    }

    private class LoadEPSGTask extends AsyncTask<String, Void, EpsgLoaderResult> {

        /**
         * Read in onPreExecute on the UI thread, then used by doInBackground to find the index to
         * preselect.
         */
        private String lastEpsg;

        @Override
        protected void onPreExecute() {
            // Falls back to the default EPSG resource when nothing has been persisted yet.
            lastEpsg = EPSGLastChoicePersister.getLastPickedEPSGCodeForMap(getActivity());
            if (StringUtils.isNullOrEmpty(lastEpsg)) {
                lastEpsg = getString(R.string.default_epsg);
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(EpsgLoaderResult result) {
            // The adapter gets its own copy of the list, built with the preselected index.
            if (result.epsgs != null) {
                mCoordinateAdapter = new EPSGListAdapter(getActivity(), new ArrayList<EPSGDefinition>(
                        result.epsgs), result.selectedEpsg);
                mCoordinate.setAdapter(mCoordinateAdapter);
                if (!result.epsgs.isEmpty() && mCoordinateAdapter.getCount() >= result.selectedEpsg) {
                    //selected epsg
                    mCoordinate.setText(getString(R.string.current_epsg_prefix)+" "+mCoordinateAdapter.getSelectedSrid());
                }
            }
        }

        @Override
        protected EpsgLoaderResult doInBackground(String... params) {
            EPSGFileReader epsgFileReader;
            // requestCoordinateData passes no arguments, so the no-argument reader is used there;
            // a non-null first parameter would select another source.
            if (params.length != 0 && params[0] != null) {
                epsgFileReader = new EPSGFileReader(params[0]);
            } else {
                epsgFileReader = new EPSGFileReader();
            }
            List<EPSGDefinition> epsgList = epsgFileReader.getEPSGDefinitionsFromAssets(getActivity());
            int selectedEpsg = 0; //default when the last code is not in the list
            if(epsgList!=null) {
                int i = 0;
                for (EPSGDefinition epsgDefinition : epsgList) {
                    // Matching ignores case and stops at the first hit; for example, codes [A, B,
                    // C] with lastEpsg "b" give selectedEpsg 1.
                    if (epsgDefinition.getCode().equalsIgnoreCase(lastEpsg)) {
                        selectedEpsg = i;
                        break;
                    }
                    i++;
                }
            }
            return new EpsgLoaderResult(epsgList, selectedEpsg);
        }
    }
}
