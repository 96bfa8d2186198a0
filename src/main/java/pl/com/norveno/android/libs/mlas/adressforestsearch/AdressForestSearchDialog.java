/*
 * Dialog for picking a forest address in three cascading spinners (forest range, then compartment,
 * then subarea) and then selecting the matching polygons on the map. Each choice resets the levels
 * below it and refills their adapters, while data-set observers enable a spinner only when its
 * adapter has entries; a label shows the combined address joined with dashes. Pressing search
 * broadcasts removal of the old selection, starts one of three background tasks chosen by how deep
 * the address goes, and dismisses the dialog. Each task queries AMLDatabase, replaces the record
 * selection, and back on the UI thread either shows and zooms to it or reports an empty result
 * with a toast.
 */
package pl.com.norveno.android.libs.mlas.adressforestsearch;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.RecordSelectionService;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

@SuppressWarnings("deprecation")
public class AdressForestSearchDialog extends DialogFragment {

    private static final boolean DEBUG = false;
    public static final String TAG = AdressForestSearchDialog.class.getSimpleName();
    /**
     * Id column whose values form each selection; every RecordSelectionInfo built here names it.
     */
    private static final String ID_ADRES_COLUMN = "id_adres";
    /**
     * Tables queried by the forest range, subarea and compartment searches respectively.
     */
    private static final String LES_POL_TABLE = "les_pol";
    private static final String WYDZ_POL_TABLE = "wydz_pol";
    private static final String ODDZ_POL_TABLE = "oddz_pol";
    /**
     * Coordinate reference system id passed with every selection created here.
     */
    private static final int DEFAULT_FOREST_CRS = 2180;

    private TextView adressForestValue;
    private Spinner forestRangeValue;
    private ForestRangeDataAdapter forestRangeAdapter;
    private Spinner compartmentValue;
    private CompartmentAdressAdapter compartmentDataAdapter;
    private Spinner subareaValue;
    private SubareaAdressAdapter subareaDataAdapter;

    /**
     * Current choice at each level. An empty compartment or subarea means that level is not
     * chosen; a null range means nothing is chosen.
     */
    private String selectedCompartment = null;
    private ForestRangeRecord selectedForestRange = null;
    private String selectedSubarea = null;

    /**
     * Kept so the positive button can be toggled after the dialog is shown.
     */
    private AlertDialog dialog;

    /**
     * Search task recovered from the activity's non-configuration instance and reattached in
     * onCreateDialog.
     */
    private AsyncTaskConfigChange asyncTask = null;
    /**
     * When set, onResume dismisses the dialog instead of loading data.
     */
    private boolean wasDismissed = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.adress_forest_search_dialog, null);
        adressForestValue = (TextView)view.findViewById(R.id.adress_forest_search_adressForestValue);
        // One listener serves all three spinners and tells them apart by the parent view.
        AdapterViewOnItemSelectedListener itemSelectedListener = new AdapterViewOnItemSelectedListener();
        forestRangeAdapter = new ForestRangeDataAdapter();
        forestRangeValue = (Spinner)view.findViewById(R.id.adress_forest_search_forestRangeValue);
        forestRangeValue.setOnItemSelectedListener(itemSelectedListener);
        forestRangeValue.setAdapter(forestRangeAdapter);
        compartmentDataAdapter = new CompartmentAdressAdapter(getActivity());
        compartmentValue = (Spinner)view.findViewById(R.id.adress_forest_search_compartmentValue);
        compartmentValue.setOnItemSelectedListener(itemSelectedListener);
        compartmentValue.setAdapter(compartmentDataAdapter);
        // The observers keep each spinner's enabled state in step with its adapter whenever that
        // adapter reports new data.
        compartmentDataAdapter.registerDataSetObserver(new CompartmentDataSetObserver());
        subareaDataAdapter = new SubareaAdressAdapter(getActivity());
        subareaValue = (Spinner)view.findViewById(R.id.adress_forest_search_subareaValue);
        subareaValue.setOnItemSelectedListener(itemSelectedListener);
        subareaValue.setAdapter(subareaDataAdapter);
        subareaDataAdapter.registerDataSetObserver(new SubareaDataSetObserver());
        ButtonOnClickListener buttonClickListener = new ButtonOnClickListener();
        builder.setPositiveButton(R.string.search, buttonClickListener);
        builder.setNegativeButton(R.string.cancel, buttonClickListener);
        // Applies the same enable rule once to whatever the adapters hold at creation, before any
        // change notification arrives.
        updateAfterCompartmentDataAdapterChanged();
        updateAfterSubareaDataAdapterChanged();
        builder.setTitle(getString(R.string.adress_forest_search_title));
        builder.setCancelable(true);
        builder.setView(view);
        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface d) {
                // Search stays disabled until setSelectedForestRange gets a non-null range; the
                // button exists only once the dialog is shown, hence this listener.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                // Orientation stays locked while the dialog is up and is unlocked in onDismiss.
                ScreenOrientationHelper.lockScreenOrientation(getActivity());
            }
        });
        // A task handed over across a configuration change is kept only while it has not finished;
        // a finished one is dropped, otherwise setActivity points it at this new dialog.
        Object task = getActivity().getLastNonConfigurationInstance();
        if (task != null && task instanceof AsyncTaskConfigChange) {
            asyncTask = (AsyncTaskConfigChange) task;
            if (asyncTask instanceof SearchForForestRangeGeometry) {
                if (((SearchForForestRangeGeometry) asyncTask).getStatus() == AsyncTask.Status.FINISHED) {
                    asyncTask = null;
                } else {
                    asyncTask.setActivity(this);
                }
            } else if (asyncTask instanceof GetRecordSelectionInfo) {
                if (((GetRecordSelectionInfo) asyncTask).getStatus() == AsyncTask.Status.FINISHED) {
                    asyncTask = null;
                } else {
                    asyncTask.setActivity(this);
                }
            } else if (asyncTask instanceof SearchForSubareaGeometry) {
                if (((SearchForSubareaGeometry) asyncTask).getStatus() == AsyncTask.Status.FINISHED) {
                    asyncTask = null;
                } else {
                    asyncTask.setActivity(this);
                }
            }
        }
        // Back and outside touches cancel the dialog; both paths end in onDismiss, which unlocks
        // the orientation.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    private String getSelectedForestRangeAdress() {
        // Used to fill the compartment and subarea adapters; with no range chosen they are filled
        // for an empty address.
        return selectedForestRange == null ? StringUtils.EMPTY : selectedForestRange.adress;
    }

    @Override
    public void onDismiss(DialogInterface idialog) {
        // Unlocking before super.onDismiss uses getActivity() while the fragment is still
        // attached.
        ScreenOrientationHelper.unlockScreenOrientation(getActivity());
        super.onDismiss(idialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (wasDismissed) {
            dismiss();
        } else {
            // The range list is loaded only while its adapter is empty, so resuming again keeps
            // the entries already loaded.
            if(forestRangeAdapter.getCount() == 0) {
                forestRangeAdapter.fillWithData();
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private class SubareaDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            updateAfterSubareaDataAdapterChanged();
        }
    }

    private class CompartmentDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            updateAfterCompartmentDataAdapterChanged();
        }
    }

    private class ButtonOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Cancel only closes the dialog.
            if (Dialog.BUTTON_NEGATIVE == which) {
                dismiss();
            } else if (Dialog.BUTTON_POSITIVE == which) {
                // sendBroadcastSync runs the receivers before it returns, so the old selection is
                // removed before the new search starts; the dialog is dismissed after the task has
                // taken its Activity.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcastSync(new Intent("forrest:removeSelection"));
                startSearchForObjects();
                dismiss();
            }
        }
    }

    private void setSelectedCompartment(String compartmentAdress) {
        // A new compartment clears the subarea, disables its spinner until the observer sees fresh
        // data, and reloads subareas for the current range and compartment. Choosing the same
        // compartment again does nothing.
        if(!StringUtils.equals(selectedCompartment, compartmentAdress)) {
            selectedCompartment = compartmentAdress;
            subareaValue.setEnabled(false);
            setSelectedSubarea(StringUtils.EMPTY);
            subareaValue.setSelection(0);
            subareaDataAdapter.fillDataForCompartment(getSelectedForestRangeAdress(), selectedCompartment);
        }
    }
    
    private void setSelectedForestRange(ForestRangeRecord record) {
        // Compared by reference, so only a different ForestRangeRecord object triggers the reset:
        // search is enabled for a non-null range, both lower spinners are disabled, and
        // compartments are reloaded for the new range.
        if(selectedForestRange != record) {
            selectedForestRange = record;
            boolean hasSelection = selectedForestRange != null;
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(hasSelection);
            compartmentValue.setEnabled(false);
            subareaValue.setEnabled(false);
            // When a compartment was chosen, resetting it here also clears the subarea and reloads
            // the subarea list through setSelectedCompartment.
            setSelectedCompartment(StringUtils.EMPTY);
            compartmentValue.setSelection(0);
            compartmentDataAdapter.fillDataWithForestRange(getSelectedForestRangeAdress());
        }
    }

    private void setSelectedSubarea(String subareaAdress) {
        // Subarea is the last level, so a change only updates the field.
        if(!StringUtils.equals(selectedSubarea, subareaAdress)) {
            selectedSubarea = subareaAdress;
        }
    }

    private class AdapterViewOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The range spinner holds ForestRangeRecord objects; the other two hold plain strings.
            if (parent == forestRangeValue) {
                setSelectedForestRange((ForestRangeRecord) forestRangeValue.getSelectedItem());
            } else if (parent == compartmentValue) {
                setSelectedCompartment((String) compartmentValue.getSelectedItem());
            } else if (parent == subareaValue) {
                setSelectedSubarea((String) subareaValue.getSelectedItem());
            }
            // The label is rebuilt after the lower levels have been reset, so a new range shows
            // without a stale compartment or subarea.
            updateAdressForestValue();
        }
        
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
        
    }

    private void startSearchForObjects() {
        Log.i(TAG, "startSearchForObjects");
        // Depth picks the search. No compartment: ranges, by the range's own address. Compartment
        // without subarea: compartments, by the label text. Both chosen: subareas. For range R,
        // compartment C and subarea S the label is "R-C-S", used as a prefix.
        if (StringUtils.isNullOrEmpty(selectedCompartment)) {
            // selectedForestRange is non-null here, since the search button is enabled only after
            // a non-null range is set.
            startSearchForForestRangeGeometry(selectedForestRange.adress);
        } else {
            if (StringUtils.isNullOrEmpty(selectedSubarea)) {
                startSearchForCompartmentGeometry(adressForestValue.getText().toString());
            } else {
                startSearchForSubareaGeometry(adressForestValue.getText().toString());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startSearchForForestRangeGeometry(String adress) {
        SearchForForestRangeGeometry searchForestRangeGeometryAsyncTask = new SearchForForestRangeGeometry(this);
        // From Honeycomb on, the task runs on the shared thread pool rather than the serial
        // default executor, so it does not wait behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            searchForestRangeGeometryAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adress);
        } else {
            searchForestRangeGeometryAsyncTask.execute(adress);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startSearchForCompartmentGeometry(String adress) {
        GetRecordSelectionInfo searchRecordSelectionInfoAsyncTask = new GetRecordSelectionInfo(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            searchRecordSelectionInfoAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adress);
        } else {
            searchRecordSelectionInfoAsyncTask.execute(adress);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startSearchForSubareaGeometry(String adressForestPrefix) {
        SearchForSubareaGeometry searchForSubareaGeometry = new SearchForSubareaGeometry(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            searchForSubareaGeometry.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adressForestPrefix);
        } else {
            searchForSubareaGeometry.execute(adressForestPrefix);
        }
    }

    // doubles single quotes so the value stays inside the SQL string literal
    private static String escapeSqlLiteral(String value) {
        // For O'Brien the result is O''Brien; null passes through as null.
        return value == null ? null : value.replace("'", "''");
    }
    
    private static RecordSelectionInfo createSelectionForForestRangeGeometry(String forestRangeAdress, Activity activity) {
        // Matches rows whose first ten characters of adr_les equal the range address.
        String filterExpr = String.format("SUBSTR(adr_les, 1, 10)='%s'", escapeSqlLiteral(forestRangeAdress));
        @SuppressWarnings("unchecked")
        List<Long> selectedItemIds = AMLDatabase.getInstance().getLongColumnValues(LES_POL_TABLE, ID_ADRES_COLUMN, filterExpr);
        String selectionDescription = activity.getString(R.string.adress_forest_search_selection_description) + forestRangeAdress;
        RecordSelectionService recordSelectionService = RecordSelectionServiceFactory.getInstance().getService();
        recordSelectionService.clearSelection(); // only a single selection is kept
        // The RecordSelectionInfo returned by addSelection is what handleSearchResults inspects.
        return recordSelectionService.addSelection(new RecordSelectionInfo(LES_POL_TABLE, ID_ADRES_COLUMN, DEFAULT_FOREST_CRS, null, selectionDescription, selectedItemIds.size(), null, null), selectedItemIds);
    }

    private static RecordSelectionInfo createSelectionForCompartmentGeometry(String adressForestPrefix, Activity activity) {
        // In the format, %% gives a literal %, so prefix "R-C" yields adr_les LIKE 'R-C%', which
        // matches that compartment and every address that extends it.
        String filterExpr = String.format("adr_les LIKE '%s%%'", escapeSqlLiteral(adressForestPrefix));
        List<Long> selectedItemIds = AMLDatabase.getInstance().getLongColumnValues(ODDZ_POL_TABLE, ID_ADRES_COLUMN, filterExpr);
        String selectionDescription = activity.getString(R.string.adress_forest_search_selection_description) + adressForestPrefix;
        RecordSelectionService recordSelectionService = RecordSelectionServiceFactory.getInstance().getService();
        recordSelectionService.clearSelection(); // only a single selection is kept
        return recordSelectionService.addSelection(new RecordSelectionInfo(ODDZ_POL_TABLE, ID_ADRES_COLUMN, DEFAULT_FOREST_CRS, null, selectionDescription, selectedItemIds.size(), null, null), selectedItemIds);
    }

    private static RecordSelectionInfo createSelectionForSubareaGeometry(String adressForestPrefix, Activity activity) {
        // Same prefix match as the compartment search, but against the subarea table.
        String filterExpr = String.format("adr_les LIKE '%s%%'", escapeSqlLiteral(adressForestPrefix));
        List<Long> selectedItemIds = AMLDatabase.getInstance().getLongColumnValues(WYDZ_POL_TABLE, ID_ADRES_COLUMN, filterExpr);
        String selectionDescription = activity.getString(R.string.adress_forest_search_selection_description) + adressForestPrefix;
        RecordSelectionService recordSelectionService = RecordSelectionServiceFactory.getInstance().getService();
        recordSelectionService.clearSelection(); // only a single selection is kept
        return recordSelectionService.addSelection(new RecordSelectionInfo(WYDZ_POL_TABLE, ID_ADRES_COLUMN, DEFAULT_FOREST_CRS, null, selectionDescription, selectedItemIds.size(), null, null), selectedItemIds);
    }
    /**
     * Runs on the UI thread from each task's onPostExecute. A null result or one that
     * AdressSearchResult reports as empty shows a toast, and a non-null empty one also clears the
     * map selection. Otherwise the selection is shown, the map zooms to its extent when there is
     * one, and GPS tracking is turned off if localization is on.
     */
    private static void handleSearchResults(AdressSearchResult result) {
        MapComponent mapComponent = MapComponent.getInstance();
        if (result != null) {
            SelectionLayerManager selectionLayerManager = mapComponent.getSelectionLayerManager();
            if (result.isEmpty()) {
                selectionLayerManager.clearSelection();
            } else {
                // Only the first id in selectionId is shown.
                selectionLayerManager.setRecordSelection(result.selectionInfo.selectionId[0]);
                if (!selectionLayerManager.isSelectionEmpty() && selectionLayerManager.getSelectionExtent() != null) {
                    mapComponent.setMapExtent(selectionLayerManager.getSelectionExtent(), -1.0);
                    if (mapComponent.getGpsComponent().isLocalizationEnabled()) {
                         mapComponent.getGpsComponent().setTrackingEnabled(false);
                    }
                }
            }
            // Redraws for both a cleared and a new selection.
            mapComponent.invalidateMapView();
        }
        if (result == null || result.isEmpty()) {
            Toast.makeText(mapComponent.getAppContext(), R.string.adress_forest_search_results_empty, Toast.LENGTH_SHORT).show();
        }
    }
    
    private void updateAdressForestValue() {
        // Builds "range", "range-compartment" or "range-compartment-subarea"; a level is added
        // only when the level above it is present, and with no range the label is empty.
        StringBuilder adressForestStrBld = new StringBuilder();
        if (selectedForestRange != null) {
            adressForestStrBld.append(selectedForestRange.adress);
            if (!StringUtils.isNullOrEmpty(selectedCompartment)) {
                adressForestStrBld.append('-');
                adressForestStrBld.append(selectedCompartment);
                if (!StringUtils.isNullOrEmpty(selectedSubarea)) {
                    adressForestStrBld.append('-');
                    adressForestStrBld.append(selectedSubarea);
                }
            }
        }
        adressForestValue.setText(adressForestStrBld.toString());
    }

    private void updateAfterCompartmentDataAdapterChanged() {
        // A spinner is enabled only when its adapter has at least one entry.
        boolean hasCompartments = compartmentDataAdapter.getCount() > 0;
        compartmentValue.setEnabled(hasCompartments);
    }

    private void updateAfterSubareaDataAdapterChanged() {
        boolean hasSubareas = subareaDataAdapter.getCount() > 0;
        subareaValue.setEnabled(hasSubareas);
    }
    
    /**
     * Compartment search. When the compartment table yields nothing (no compartment polygon), it
     * retries the same prefix against the subarea table.
     */
    private static class GetRecordSelectionInfo extends AsyncTask<String, Void, RecordSelectionInfo> implements AsyncTaskConfigChange {

        private AdressForestSearchDialog activity;
        // Taken as the search is started: the dialog is dismissed while it runs, and a dismissed one has no activity.
        private final Activity context;
        
        /**
         * Must be built while the dialog is still attached, since the Activity is read here.
         */
        public GetRecordSelectionInfo(AdressForestSearchDialog activity) {
            this.activity = activity;
            this.context = activity.getActivity();
        }

        @Override
        protected RecordSelectionInfo doInBackground(String... adressPrefix) {
            // Only adressPrefix[0] is used; startSearchForCompartmentGeometry passes exactly one
            // value.
            RecordSelectionInfo addSelectionResult = createSelectionForCompartmentGeometry(adressPrefix[0], context);
            if (new AdressSearchResult(addSelectionResult).isEmpty()) {
                addSelectionResult = createSelectionForSubareaGeometry(adressPrefix[0], context);
            }
            return addSelectionResult;
        }
        
        @Override
        protected void onPostExecute(RecordSelectionInfo addSelectionResult) {
            if (!this.isCancelled()) {
                // Results reach the map only when the task was not cancelled.
                handleSearchResults(new AdressSearchResult(addSelectionResult));
            } 
        }
        
        @Override
        public void setActivity(AdressForestSearchDialog activity) {
            this.activity = activity;
        }
    }

    /**
     * Searches the subarea table for the full range-compartment-subarea prefix taken from the
     * label.
     */
    private static class SearchForSubareaGeometry extends AsyncTask<String, Void, RecordSelectionInfo> implements AsyncTaskConfigChange {

        private AdressForestSearchDialog activity;
        // Taken as the search is started: the dialog is dismissed while it runs, and a dismissed one has no activity.
        private final Activity context;

        public SearchForSubareaGeometry(AdressForestSearchDialog activity) {
            this.activity = activity;
            this.context = activity.getActivity();
        }

        @Override
        protected RecordSelectionInfo doInBackground(String... adress) {
            return createSelectionForSubareaGeometry(adress[0], context);
        }

        @Override
        protected void onPostExecute(RecordSelectionInfo addSelectionResult) {
            if(!this.isCancelled()) {
                handleSearchResults(new AdressSearchResult(addSelectionResult));
            }
        }

        @Override
        public void setActivity(AdressForestSearchDialog activity) {
            this.activity = activity;
        }
    }
    
    /**
     * Selects the range polygons whose first ten address characters equal the range address.
     */
    private static class SearchForForestRangeGeometry extends AsyncTask<String, Void, RecordSelectionInfo> implements AsyncTaskConfigChange {

        private AdressForestSearchDialog activity;
        // Taken as the search is started: the dialog is dismissed while it runs, and a dismissed one has no activity.
        private final Activity context;

        public SearchForForestRangeGeometry(AdressForestSearchDialog activity) {
            this.activity = activity;
            this.context = activity.getActivity();
        }

        @Override
        protected RecordSelectionInfo doInBackground(String... adress) {
            return createSelectionForForestRangeGeometry(adress[0], context);
        }

        @Override
        protected void onPostExecute(RecordSelectionInfo addSelectionResult) {
            if (!this.isCancelled()) {
                handleSearchResults(new AdressSearchResult(addSelectionResult));
            }
        }

        @Override
        public void setActivity(AdressForestSearchDialog activity) {
            this.activity = activity;
        }
    }
        
    /**
     * Implemented by all three search tasks so that onCreateDialog can give a surviving task the
     * new dialog instance.
     */
    public interface AsyncTaskConfigChange {

        public void setActivity(AdressForestSearchDialog activity);
    }
}
