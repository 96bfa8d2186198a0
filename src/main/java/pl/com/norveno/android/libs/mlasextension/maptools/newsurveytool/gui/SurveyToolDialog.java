/*
 * Shows a two-tab picker for starting a survey: one tab lists the measurement layers and the other
 * lists the most recently changed features across those layers. Both lists come from background
 * tasks started in onCreateDialog. Those tasks read the database helper of the host activity that
 * onAttach stored. A tap in either list broadcasts a "mapView:startLayerMeasurement" intent
 * through the map component's local broadcast manager and closes the dialog. The recent-features
 * tap also carries the feature's key. If no measurement layers are found, the dialog broadcasts
 * "mapView:noMeasurementLayers" and closes itself.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.RecentFeature;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolHelper;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Serves as the TabHost content factory for both tabs. The tab tags are the SurveyLayersTabs
 * names, so createTabContent can map each tag back to an enum constant.
 */
public class SurveyToolDialog extends DialogFragment implements TabHost.TabContentFactory {
    private static final String TAG = SurveyToolDialog.class.getSimpleName();
    private RecentFeatureAdapter recentFeaturesAdapter;
    private ActionItemAdapter layersAdapter;
    protected TaxusOrmLiteActivity<MetaDatabaseHelper> activity;
    protected enum SurveyLayersTabs {LAYERS, RECENT_FEATURES}

    /**
     * Caps the recent-features query through its LIMIT clause and sets the starting capacity of
     * the result list.
     */
    private static final int RECENT_FEATURES_LIMIT = 5;

    private AdapterView.OnItemClickListener layerClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item's tag holds the layer's data table name, set in loadLayers. That name, not
            // the display name, is sent as the "layerName" extra.
            ActionItem actionItem = layersAdapter.getItem(position);
            Intent startMeasureIntent = new Intent("mapView:startLayerMeasurement");
            startMeasureIntent.putExtra("layerName", (String) actionItem.getTag());
            MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(startMeasureIntent);
            dismiss();
        }
    };

    private AdapterView.OnItemClickListener recentClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast is needed because the adapter's getItem type is not RecentFeature.
            // Placeholder rows added in loadFeatures also reach this point when clicked.
            RecentFeature recentFeature = (RecentFeature) recentFeaturesAdapter.getItem(position);
            Intent startMeasureIntent = new Intent("mapView:startLayerMeasurement");
            startMeasureIntent.putExtra("layerName", recentFeature.layerName);
            startMeasureIntent.putExtra("pkuid", recentFeature.pk_uid);
            // The extra key is spelled exactly as the receiver expects, so it must not be
            // corrected on one side only.
            startMeasureIntent.putExtra("surveyIsRecnetSurvey", true);
            MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(startMeasureIntent);
            dismiss();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both adapters must exist before addTab runs, because createTabContent attaches them to
        // the tab list views.
        layersAdapter = new ActionItemAdapter(getActivity(), new ArrayList<ActionItem>(), null, R.string.gps_measurment_pick_layers_loading);
        recentFeaturesAdapter = new RecentFeatureAdapter(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_survey_layers, null);
        TabHost tabs = (TabHost) view.findViewById(R.id.tabHost);
        // setup() must be called before any tab is added when the TabHost is inflated from a
        // layout rather than hosted by a TabActivity.
        tabs.setup();

        TabHost.TabSpec tabpage1 = tabs.newTabSpec(SurveyLayersTabs.LAYERS.toString());
        tabpage1.setContent(this);
        tabpage1.setIndicator(getString(R.string.survey_list_survey_layers));

        TabHost.TabSpec tabpage2 = tabs.newTabSpec(SurveyLayersTabs.RECENT_FEATURES.toString());
        tabpage2.setContent(this);
        tabpage2.setIndicator(getString(R.string.survey_list_recent_features));

        tabs.addTab(tabpage1);
        tabs.addTab(tabpage2);

        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).create();
        // Only the Cancel button or a list tap closes the dialog; a tap outside it does nothing.
        dialog.setCanceledOnTouchOutside(false);

        // Both loaders depend on the activity field set in onAttach, which runs before
        // onCreateDialog. Each loader queries the measurement layers on its own.
        loadLayers();
        loadFeatures();

        return dialog;
    }

    protected void loadLayers() {
        final TaxusOrmLiteActivity<MetaDatabaseHelper> owner = activity;
        AsyncTask<Void, Void, List<MapLayer>> task = new AsyncTask<Void, Void, List<MapLayer>>() {

            @Override
            protected List<MapLayer> doInBackground(Void... params) {
                try {
                    // The two boolean flags are passed as they stand to QueryHelper. loadFeatures
                    // passes the same values, so both tabs cover the same set of layers.
                    return QueryHelper.getMeasurementMapLayers(owner.getHelper(), false, true);
                } catch (SQLException e) {
                    throw new IllegalStateException("Database is not accessible");
                }
            }

            @Override
            protected void onPostExecute(List<MapLayer> result) {
                // A null or empty list is treated as "no layers". In that case the picker is not
                // shown and the dialog closes with a broadcast.
                if (result != null && !result.isEmpty()) {

                    List<MapLayer> tempLayers = new ArrayList<MapLayer>();
                    List<ActionItem> measureLayerItem = new ArrayList<ActionItem>();

                    for (int i = 0; i < result.size(); i++) {
                        // Each row's icon comes from the vector layer's geometry type and its
                        // label from the map layer name. Every layer's data must be a LayerVector,
                        // or the cast fails.
                        ActionItem actionItem = new ActionItem(SurveyToolHelper.getImgResForGeomType(((LayerVector) result.get(i).getLayer()
                                .getData()).getType()), result.get(i).getName());
                        actionItem.setTag(((LayerVector) result.get(i).getLayer().getData()).getDataTableName());
                        measureLayerItem.add(actionItem);
                    }

                    layersAdapter.updateActionItems(measureLayerItem);

                    super.onPostExecute(result);
                } else {
                    Intent noLayersIntent = new Intent("mapView:noMeasurementLayers");
                    MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(noLayersIntent);
                    // dismissAllowingStateLoss is used because this callback can arrive after the
                    // fragment's state has been saved, when a plain dismiss would throw.
                    SurveyToolDialog.this.dismissAllowingStateLoss();
                }
            }
        };
        task.execute();
    }

    private void loadFeatures() {
        final TaxusOrmLiteActivity<MetaDatabaseHelper> owner = activity;
        AsyncTask<List<MapLayer>, Void, List<RecentFeature>> task = new AsyncTask<List<MapLayer>, Void, List<RecentFeature>>() {
            @Override
            protected List<RecentFeature> doInBackground(List<MapLayer>... ignored) {
                List<MapLayer> params = new ArrayList<MapLayer>();
                try {
                    params = QueryHelper.getMeasurementMapLayers(owner.getHelper(), false, true);
                } catch (SQLException e) {
                    throw new IllegalStateException("Database is not accessible");
                }

                StringBuilder queryBuilder = new StringBuilder();
                // Placeholders: 1 is the table name, 2 is the key column, 3 is the
                // modification-date column, 4 is the creation-date column, 5 is the geometry type
                // and 6 is the layer name. Columns 0 to 4 come out as table, key, type, layer name
                // and time. The time value is the modification date unless it is blank or null, in
                // which case the creation date is used.
                String query = "SELECT '%1$s', %2$s, '%5$s', '%6$s', (CASE WHEN length(trim(%3$s))==0 OR %3$s is null THEN %4$s ELSE %3$s END) AS time from %1$s";

                for (int i = 0; i < params.size(); i++) {
                    MapLayer temp = params.get(i);
                    queryBuilder.append(String.format(Locale.ENGLISH, query, ((LayerVector) temp.getLayer().getData()).getDataTableName(),
                            "PK_UID", LayerVectorAttributeType.MOD_DATE.defaultName, LayerVectorAttributeType.CREATE_DATE.defaultName,
                            ((LayerVector) temp.getLayer().getData()).getType(), temp.getName()));
                    // Per-layer selects are joined with UNION, and the ordering and limit go after
                    // the last one only. With layers A and B the query is "SELECT … from A UNION
                    // SELECT … from B ORDER by time desc LIMIT 5", so the five newest rows are
                    // taken across all layers together.
                    if (params.size() - 1 > i) {
                        queryBuilder.append(" UNION ");
                    } else if (params.size() - 1 == i) {
                        queryBuilder.append(" ORDER by time desc LIMIT ").append(RECENT_FEATURES_LIMIT);
                    }
                }

                List<RecentFeature> recentFeatures = new ArrayList<RecentFeature>(RECENT_FEATURES_LIMIT);

                Stmt stmt = null;
                AMLDatabase vectorDb = AMLDatabase.getInstance();
                try {
                    stmt = vectorDb.prepare(queryBuilder.toString());

                    // Rows are read in the query's newest-first order, so the list keeps that
                    // order.
                    while (stmt.step()) {
                        Date tempDate = new Date();
                        try {
                            String date = stmt.column_string(4).trim();
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // The time value must match "yyyy-MM-dd HH:mm:ss" after trimming. Rows
                            // that fail to parse are skipped, so fewer than five features can be
                            // returned even when more exist.
                            tempDate = df.parse(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            continue;
                        }
                        recentFeatures.add(new RecentFeature(stmt.column_string(0),
                                stmt.column_string(3),
                                stmt.column_long(1),
                                LayerVector.LayerVectorType.fromGeneralLayerType(stmt.column_string(2)),
                                tempDate));
                    }
                } catch (jsqlite.Exception e) {
                    e.printStackTrace();
                } finally {
                    if (stmt != null) {
                        try {
                            stmt.close();
                        } catch (jsqlite.Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                return recentFeatures;
            }

            @Override
            protected void onPostExecute(List<RecentFeature> result) {
                // An empty result is replaced by one placeholder feature with key -1, null fields
                // and the tag "notNullValue". This way the adapter always receives at least one
                // item.
                if (result == null || result.isEmpty()) {
                    result = new ArrayList<RecentFeature>();
                    RecentFeature r = new RecentFeature(null, null, -1, null, null);
                    r.setTAG("notNullValue");
                    result.add(r);
                }

                recentFeaturesAdapter.updateFeatures(result);
                super.onPostExecute(result);
            }
        };
        task.execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a TaxusOrmLiteActivity host is accepted, because the loaders need its database
        // helper. The generic cast to MetaDatabaseHelper is unchecked.
        if (activity instanceof TaxusOrmLiteActivity) {
            this.activity = (TaxusOrmLiteActivity<MetaDatabaseHelper>) activity;
        } else {
            throw new IllegalStateException(TAG + " must be attached to " + TaxusOrmLiteActivity.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        // The loaders take a copy of this field before they start.
        activity = null;
        super.onDetach();
    }

    @Override
    public View createTabContent(String tag) {
        // TabHost calls this for each tab. A new ListView is built around the adapter that the
        // matching loader fills later.
        ListView listView = new ListView(getActivity());
        switch (SurveyLayersTabs.valueOf(tag)) {
        case LAYERS:
            listView.setAdapter(layersAdapter);
            listView.setOnItemClickListener(layerClickListener);
            layersAdapter.notifyDataSetChanged();
            break;
        case RECENT_FEATURES:
            listView.setAdapter(recentFeaturesAdapter);
            listView.setOnItemClickListener(recentClickListener);
            recentFeaturesAdapter.notifyDataSetChanged();
            break;
        }
        return listView;
    }
}
