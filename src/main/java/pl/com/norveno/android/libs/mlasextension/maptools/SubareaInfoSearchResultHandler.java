/*
 * Turns the outcome of a subarea search into map and list views. A selection id from the search
 * activity's result drives two steps: the selected records are drawn on the map component's
 * selection layer, and a ResultTableFragment is added to the map view's fragment manager to list
 * them. Tapping a row opens a two-option dialog that either zooms the map to that subarea's
 * polygon in the wydz_pol table or starts ForestInfoActivity with the selection's filters. The
 * selection itself is read from the RecordSelectionService obtained from
 * RecordSelectionServiceFactory. Callers forward onCreate and onDestroy so the table's click
 * listener is rewired after recreation and released afterwards.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import pl.com.jalrovia.R;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.RecordSelectionService;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.ResultTableFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.FSubarea;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewMLasPro;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;

public class SubareaInfoSearchResultHandler {
    private static final String TAG = SubareaInfoSearchResultHandler.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Fragment tag used both when adding the result table and when finding it again after
     * recreation, so the two must stay equal.
     */
    private static final String SEARCH_RESULT_DIALOG_TAG = ResultTableFragment.class.getSimpleName();
    /**
     * Table and key column queried by showSubareaOnMap to turn an arod id into polygon primary
     * keys.
     */
    private static final String WYDZ_POL_TABLE = "wydz_pol";
    private static final String ID_ADRES_COLUMN = "id_adres";

    private final MapView mapView;
    private final RecordSelectionService selectionService;
    /**
     * Result table currently attached by this handler, or null when none is shown or it has been
     * dismissed.
     */
    private ResultTableFragment searchResultTable = null;
    /**
     * Tab tag copied from the search result extras and passed on to ForestInfoActivity only when
     * it is non-empty.
     */
    private String searchedTabTag = null;
    /**
     * Dialog tracked so that setLastDialog can dismiss it when another one replaces it or when
     * onDestroy passes null.
     */
    private AlertDialog lastDialog = null;
    private static final float COMPOUND_DRAWABLE_PADDING_DIP = 6;

    /**
     * The selection service is fetched once here and used by every later lookup of the last or
     * current selection.
     */
    public SubareaInfoSearchResultHandler(MapView mapView) {
        this.mapView = mapView;
        this.selectionService = RecordSelectionServiceFactory.getInstance().getService();
    }

    /**
     * A table restored by the framework after recreation carries no click listener, so it is found
     * by tag and given this handler's listener; on a first start there is nothing to restore.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.searchResultTable = (ResultTableFragment) this.mapView.getFragmentManager()
                    .findFragmentByTag(SEARCH_RESULT_DIALOG_TAG);

            if (this.searchResultTable != null) {
                this.searchResultTable.setOnResultItemClickListener(onResultItemClickListener);
            }
        }
    }

    /**
     * Detaching the listener stops the table from calling back into a destroyed handler, and
     * passing null dismisses any error dialog still tracked.
     */
    public void onDestroy() {
        if (this.searchResultTable != null) {
            this.searchResultTable.setOnResultItemClickListener(null);
            this.searchResultTable = null;
        }

        setLastDialog(null);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Only RESULT_OK is handled, and then data and its extras must be non-null. A missing id key
     * reads as 0, which is treated as no selection and shows the error dialog.
     */
    public void handleActivityResult(int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK: {
                Long selectionId = data.getExtras().getLong("key_selection_result_search_id");

                if (selectionId == null || selectionId == 0L) {
                    this.showNoSelectionInfoError();
                } else {
                    // The tab tag is stored before the results are shown, so that a ForestInfo
                    // launch from the new table carries it.
                    if (data.getExtras().containsKey("key_forest_info")) {
                        searchedTabTag = data.getExtras().getString("key_forest_info");
                    }
                    this.showLastSubareaSearchResults(selectionId);
                    this.updateForestSearchButtonSelection();
                }

                break;
            }

            default:
                break;
        }
    }

    public void showLastSubareaSearchResults() {
        this.showLastSubareaSearchResults(getLastSearchSelectionId());
    }
    
    /**
     * Zooms to the selection (tracking forced) before replacing the result table; a null id only
     * logs a warning.
     */
    public void showLastSubareaSearchResults(Long selectionId) {
        if (selectionId == null) {
            Log.w(TAG, "showLastSubareaSearchResults(): selectionId==null");
        } else {
            this.showSelectedGeometries(selectionId, true);
            this.showSelectedDataInGrid();
        }
    }
    
    /**
     * Returns true when a last selection exists and has been drawn. Otherwise the service
     * selection is cleared and the toolbar indicator is reset, so callers can rely on the flag
     * matching the button state.
     */
    public boolean showLasSubareaSearchOnMap(boolean forceGpsTrack) {
        Long selectionId = getLastSearchSelectionId();
        boolean selectionFound = false;
        
        if (selectionId != null) {
            this.showSelectedGeometries(getLastSearchSelectionId(), forceGpsTrack);
            selectionFound = true;
        }
        else {
            this.clearLastSearchSelection();
        }
        
        return selectionFound;
    }

    /**
     * Pushes the current selection onto the layer without zooming, toasts or a table, and only
     * when a last selection id exists and the map component is available.
     */
    public void prepareSelectionData() {
        Long selectionId = this.getLastSearchSelectionId();

        if (selectionId != null) {
            MapComponent mapComponent = mapView.getMapComponent();

            if (mapComponent != null) {
                SelectionLayerManager selectionLayerManager = mapComponent.getSelectionLayerManager();
                RecordSelectionInfo selectionInfo = selectionService.getSelection();
                selectionLayerManager.setSelection(selectionInfo, false);
            }
        }
    }

    /**
     * Removing the old table and adding the new one happen in one transaction.
     * commitAllowingStateLoss lets this run even after the activity has saved its state, at the
     * cost of the change not being part of that saved state.
     */
    private void showSelectedDataInGrid() {
        if (mapView == null) {
            throw new IllegalStateException("MapView cannot be a null reference.");
        }

        FragmentManager fragmentManager = this.mapView.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (searchResultTable != null) {
            fragmentTransaction.remove(searchResultTable);
            searchResultTable = null;
        }

        // The new table reads from the default AML database path and is added without a container
        // view.
        searchResultTable = new ResultTableFragment();
        searchResultTable.setDataDbPath(AMLDatabase.getDbPathDefault());
        searchResultTable.setOnResultItemClickListener(onResultItemClickListener);
        fragmentTransaction.add(searchResultTable, SEARCH_RESULT_DIALOG_TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void dismissSearchResultDialog() {
        if (this.searchResultTable != null) {
            this.searchResultTable.dismiss();
            this.searchResultTable = null;
        }
    }

    /**
     * Builds an options dialog for one subarea, titled with its forest address.
     */
    private void showSubareaOptionsDialog(final int arodId, String addressForest) {
        final Context context = this.mapView.getContext();
        final ActionItem[] actionItems = new ActionItem[]{
                new ActionItem(R.drawable.zoom_to_selection,
                        pl.com.norveno.android.libs.mlasextension.R.string.subarea_info_search_subarea_option_show_on_map),
                new ActionItem(pl.com.norveno.android.libs.mlasextension.R.drawable.forest_info_tool,
                        pl.com.norveno.android.libs.mlasextension.R.string.forestinfosearchactivity_searchtype_search_subarea),
        };
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        ListAdapter adapter = new ActionItemAdapter(context, Arrays.asList(actionItems),
                pl.com.norveno.android.apps.mlaspro.R.dimen.map_button_size_forced_small, null);
        dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The tapped row is identified by its title resource rather than by its position,
                // so reordering the array keeps each action bound to its label.
                if (actionItems[item].titleResource == pl.com.norveno.android.libs.mlasextension.R.string.subarea_info_search_subarea_option_show_on_map) {
                    showSubareaOnMap(arodId);
                } else if (actionItems[item].titleResource == pl.com.norveno.android.libs.mlasextension.R.string.forestinfosearchactivity_searchtype_search_subarea) {
                    showForestInfoData(AMLDatabase.getInstance().getDbPath(), arodId);
                }
            }
        });

        dialog.setTitle(addressForest);
        AlertDialog alert = dialog.create();
        alert.setCanceledOnTouchOutside(true);
        alert.requestWindowFeature(1);
        alert.show();
    }

    /**
     * Show ForestInfo data having given arodesNum.
     *
     * @param arodesIntNum Arodes unique number for which ForestInfo data should be shown
     */
    private void showForestInfoData(String dbPath, int arodesIntNum) {
        Context viewContext = mapView.getContext();
        // Copy obtained filters to inform ForestInfo what to show
        ArrayList<RecordSelectionInfo> info = (ArrayList<RecordSelectionInfo>) this.selectionService.getSelectionList(arodesIntNum);
        String searchType = info.get(info.size() - 1).searchType;
        // Filters are collected in list order, one string per selection record.
        ArrayList<String> searchFilters = new ArrayList<String>();
        for (RecordSelectionInfo r : info)
            searchFilters.add(r.searchFilters);

        Intent startIntent = new Intent(viewContext, ForestInfoActivity.class);
        // Put an arod ID which should be shown in a first place in a ForestInfo view
        startIntent.putExtra("key_arod_id", arodesIntNum);
        startIntent.putExtra("key_db_path", dbPath);
        startIntent.putExtra("key_app_type",
                ForestInfoActivity.AppType.FULL.toString());
        startIntent.putStringArrayListExtra("key_search_filters", searchFilters);
        startIntent.putExtra("key_search_type", searchType);

        if (!StringUtils.isNullOrEmpty(searchedTabTag)) {
            startIntent.putExtra("key_forest_info", searchedTabTag);
        }

        // The result table is dismissed only after the activity has been started.
        viewContext.startActivity(startIntent);
        this.dismissSearchResultDialog();
    }

    /**
     * Set last dialog to dlg, close last dialog.
     */
    private void setLastDialog(AlertDialog dlg) {
        // The comparison is by identity: passing the tracked dialog again does nothing, while null
        // dismisses the current dialog and forgets it.
        if (lastDialog != dlg) {
            if (lastDialog != null) {
                lastDialog.dismiss();
            }
            lastDialog = dlg;
        }
    }

    private void showSubareaOnMap(int subareaArodId) {
        AMLDatabase amlDb = AMLDatabase.getInstance();
        // Locale.ENGLISH keeps the digits ASCII; for example, arod id 1234 yields the clause
        // "id_adres=1234".
        String subareaWhereClause = String.format(Locale.ENGLISH, "%s=%d",
                ID_ADRES_COLUMN, subareaArodId);
        List<Long> subareaIds = amlDb.getLongColumnValues(WYDZ_POL_TABLE,
                "PK_UID", subareaWhereClause);

        // With no matching polygon a toast is shown and the table stays open.
        if (subareaIds.isEmpty()) {
            this.showInfoToast(pl.com.norveno.android.libs.mlasextension.R.string.subarea_info_search_on_result_item_click_no_subarea);
        } else {
            // Only the first matching PK_UID is used, and its extent is reprojected from the
            // layer's CRS to the map CRS chosen in AppProperties.
            int wydzPolCrs = amlDb.getLayerCrs(WYDZ_POL_TABLE);
            MapExtent subareaExtent = amlDb.getGeometryExtent(WYDZ_POL_TABLE, subareaIds.get(0),
                    wydzPolCrs, AppProperties.getInstance().getSelectedMapCrs());

            // A null extent leaves the map where it is, but the table is still dismissed below.
            if (subareaExtent != null) {
                mapView.getMapComponent().setMapExtent(subareaExtent, -1.0);
            }

            this.dismissSearchResultDialog();
        }
    }

    private void showInfoToast(int messageResId) {
        Toast.makeText(mapView.getContext(), messageResId, Toast.LENGTH_SHORT).show();
    }

    private void showSelectedGeometries(long selectionId, boolean forceGpsTracking) {
        // The geometry always comes from the service's current selection. selectionId is only used
        // in the exception message.
        RecordSelectionInfo selectionInfo = selectionService.getSelection();

        if (selectionInfo == null) {
            throw new IllegalStateException(String.format("Unexpected null result on selection id=%d.",
                    selectionId));
        }

        MapComponent mapComponent = mapView.getMapComponent();
        SelectionLayerManager selectionLayerManager = mapComponent.getSelectionLayerManager();

        // An item count that is null or zero clears the layer and shows an empty-result toast.
        if (selectionInfo.itemsCount == null || selectionInfo.itemsCount == 0) {
            selectionLayerManager.clearSelection();
            showInfoToast(pl.com.norveno.android.libs.mlasextension.R.string.subarea_info_search_selection_result_empty);
        } else {
            selectionLayerManager.setSelection(selectionInfo);

            // The selection can have items yet no geometry, which gets its own toast and no zoom.
            if (selectionLayerManager.isSelectionEmpty()) {
                showInfoToast(pl.com.norveno.android.libs.mlasextension.R.string.subarea_info_search_selection_result_with_no_geometry);
            } else if (selectionLayerManager.getSelectionExtent() != null && forceGpsTracking) {
                MapExtent extentToSet = selectionLayerManager.getSelectionExtent();
                mapComponent.setMapExtent(extentToSet, -1.0);

                if (mapComponent.getGpsComponent().isLocalizationEnabled()) {
                    mapComponent.getGpsComponent().setTrackingEnabled(false);
                }
            }
        }

        // The map is redrawn on every path, including the cleared one.
        mapComponent.invalidateMapView();
    }

    /**
     * Registering the dialog dismisses any earlier tracked dialog and lets onDestroy close this
     * one.
     */
    private void showNoSelectionInfoError() {
        AlertDialog dialog = new AlertDialog.Builder(mapView.getContext())
                .setTitle(pl.com.norveno.android.libs.mlasextension.R.string.subarea_info_search_toolbar_title)
                .setMessage(pl.com.norveno.android.libs.mlasextension.R.string.subarea_info_search_result_error_no_selection)
                .setIcon(pl.com.norveno.android.apps.mlaspro.R.drawable.ic_action_warning)
                .setNeutralButton(pl.com.norveno.android.libs.R.string.close, null)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        this.setLastDialog(dialog);
    }

    /**
     * A single listener instance is reused for every table this handler creates or restores,
     * mapping a tapped row to its arod id and address.
     */
    private final ResultTableFragment.OnResultItemClickListener onResultItemClickListener =
            new ResultTableFragment.OnResultItemClickListener() {
                @Override
                public void onResultItemClick(FSubarea subarea) {
                    showSubareaOptionsDialog(subarea.getArodID(), subarea.getAddressForest());
                }
            };

    public Long getLastSearchSelectionId() {
        return this.selectionService.getLastSelectionId();
    }

    /**
     * Clearing is always followed by an indicator refresh, so the toolbar button never shows a
     * selection that is gone.
     */
    public void clearLastSearchSelection() {
        this.selectionService.clearSelection();
        this.updateForestSearchButtonSelection();
    }

    public void updateForestSearchButtonSelection() {
        // Update 'selection present indicator' for tools button
        if (mapView != null && mapView instanceof MapViewMLasPro) {
            MapViewMLasPro mLasProMapView = (MapViewMLasPro) mapView;
            Long selectionId = this.getLastSearchSelectionId();

            // The indicator is on exactly when the service reports a last selection id.
            if (selectionId != null) {
                mLasProMapView.setForestInfoSearchButtonSelection(true);
            } else {
                mLasProMapView.setForestInfoSearchButtonSelection(false);
            }
        }
    }
}
