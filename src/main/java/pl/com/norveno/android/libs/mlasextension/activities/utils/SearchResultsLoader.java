/*
 * Searches vector layer objects by the user's text. The text is split on commas into lowercase
 * prefixes, and the searchable attributes are grouped by layer vector. For each vector, a SQL
 * select on its data table fetches rows where any searchable column starts with any prefix.
 * getMatches then requires each prefix to claim a distinct column, and full matches become
 * SearchResult entries with the row's extent in the current map SRID, the layer name and its
 * visibility on the selected map. Searching stops at MAX_RESULTS or once the loader is no longer
 * started.
 */
package pl.com.norveno.android.libs.mlasextension.activities.utils;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SearchResultsLoader extends AsyncTaskLoader<List<SearchResult>> {

    /**
     * Minimum extent for a result, in meters; it is converted into units of the current map SRID
     * before being applied.
     */
    private final static double MIN_ZOOM_EXTENT_METERS = 80;
    /**
     * Cap on results across all layer vectors; a row counts once however many columns match.
     */
    public final static int MAX_RESULTS = 100;
    private final static String QUERY_PART_DELIMITER = ",";

    private static final String TAG = SearchResultsLoader.class.getSimpleName();

    private final MetaDatabaseHelper helper;
    //partial names of objects specified by user
    private final String queryText;

    public SearchResultsLoader(Context context, MetaDatabaseHelper helper, String queryText) {
        super(context);
        this.helper = helper;
        this.queryText = queryText;
    }

    @Override
    public List<SearchResult> loadInBackground() {
        List<SearchResult> searchResults;
        try {
            List<LayerVectorAttribute> searchableAttributes = helper.getDaoFor(LayerVectorAttribute.class).queryForEq("searchable", true);
            // Null, unlike the empty list below, tells the caller that no attribute is searchable
            // at all, not that nothing matched.
            if (searchableAttributes.isEmpty()) {
                //no searchable fields
                return null;
            }

            if (TextUtils.isEmpty(queryText)) {
                //nothing to search, return empty list
                return new ArrayList<>();
            }

            AMLDatabase db = AMLDatabase.getInstance();

            //parse query text
            List<String> queries;
            // Example: "War , main,," splits into "War " and " main" (Java drops trailing empty
            // parts), giving queries "war" and "main"; blank parts in between are skipped.
            if (queryText.contains(QUERY_PART_DELIMITER)) {
                String[] parts = queryText.split(QUERY_PART_DELIMITER);
                queries = new ArrayList<>(parts.length);
                for (String part : parts) {
                    part = part.trim();
                    if (!TextUtils.isEmpty(part)) {
                        queries.add(part.toLowerCase(Locale.getDefault()));
                    }
                }
            } else {
                queries = Collections.singletonList(queryText.trim().toLowerCase(Locale.getDefault()));
            }
            String[] queriesLower = new String[queries.size()];
            for (int i = 0; i < queriesLower.length; i++) {
                queriesLower[i] = queries.get(i).toLowerCase(Locale.getDefault());
            }

            // Groups the searchable attributes by layer vector id, keeping DAO order within each
            // list; that order fixes the select's column order, which getMatches relies on.
            Map<Integer, List<LayerVectorAttribute>> byVector = new HashMap<>();
            for (LayerVectorAttribute attribute : searchableAttributes) {
                if (byVector.containsKey(attribute.getLayerVector().getId())) {
                    List<LayerVectorAttribute> criterias = byVector.get(attribute.getLayerVector().getId());
                    criterias.add(attribute);
                } else {
                    List<LayerVectorAttribute> criterias = new ArrayList<>();
                    criterias.add(attribute);
                    byVector.put(attribute.getLayerVector().getId(), criterias);
                }
            }
            int totalCount = 0;
            searchResults = new ArrayList<>();
            int currentVectorSrid = AppProperties.getInstance().getLastMapSrid();
            int mapId = AppProperties.getInstance().getSelectedMapId();
            // One reusable slot per query; getMatches overwrites slots 0 to matchCount-1 for each
            // row, so only that prefix is valid.
            QueryMatch[] queryMatches = new QueryMatch[queries.size()];
            for (int i = 0; i < queryMatches.length; i++) {
                queryMatches[i] = new QueryMatch();
            }
            // isStarted turns false once the loader is stopped or reset; this check and those in
            // both loops end the search early.
            if (!isStarted()) {
                //loader cancelled outside searching layer
                searchResults = new ArrayList<>();
                return searchResults;
            }
            double minZoomBounds = db.nMetersInCrs(MIN_ZOOM_EXTENT_METERS, currentVectorSrid);
            for (Integer layerVectorId : byVector.keySet()) {
                if (!isStarted()) {
                    //loading cancelled
                    break;
                }
                // MAX_RESULTS is also checked after each added result, so the inner break leaves
                // this loop on its next pass.
                if (totalCount >= MAX_RESULTS) {
                    break;
                }
                List<LayerVectorAttribute> attributes = byVector.get(layerVectorId);
                LayerVector v = attributes.get(0).getLayerVector();
                // Each query must claim a different column, so a vector with fewer searchable
                // attributes than queries can never match fully.
                if (attributes.size() < queries.size()) {
                    continue; //fewer searchable attributes than queries - skipping
                }
                Layer layer = QueryHelper.getLayerForLayerData(helper, v);
                // Visible when some MapLayer for this layer has visible true and a map_id that
                // equals the selected map or is null; or(2) joins the two map_id clauses before
                // the ANDs.
                boolean isVisible = helper.getDaoFor(MapLayer.class).queryBuilder()
                        .where().eq("map_id", mapId).isNull("map_id").or(2)
                        .and().eq("layer_id", layer.getId())
                        .and().eq("visible", true)
                        .countOf() > 0;
                String query = prepareQueryFor(v.getDataTableName(), attributes, queries);
                Stmt stmt = db.prepare(query);
                try {
                    while (stmt.step()) {
                        if (!isStarted()) {
                            //loading cancelled
                            break;
                        }
                        //match fields to query items
                        int matchCount = getMatches(stmt, queryMatches, attributes, queries, queriesLower);
                        // The SQL filter lets through rows matching just one query; only rows
                        // where every query claimed a column are kept.
                        if (matchCount == queries.size()) {
                            //enough matches found
                            totalCount++;
                            List<String> values = new ArrayList<>(matchCount);
                            List<String> columns = new ArrayList<>(matchCount);
                            for (int i = 0; i < matchCount; i++) {
                                columns.add(queryMatches[i].attributeName);
                                values.add(queryMatches[i].value);
                            }
                            // Column 0 is PK_UID, the first selected column; getMatches reads the
                            // attribute columns from index 1.
                            long layerDataRowId = stmt.column_long(0);
                            MapExtent extent = db.getGeometryExtent(v.getDataTableName(), layerDataRowId, v.getCrs(), currentVectorSrid);
                            // The extent is passed through expandToIfSmaller with the converted
                            // minimum before being stored.
                            extent = extent.expandToIfSmaller(minZoomBounds);
                            SearchResult searchResult = new SearchResult(layerDataRowId, v.getDataTableName(), extent,
                                    values, layer.getName(), columns, isVisible);
                            searchResults.add(searchResult);
                            if (totalCount >= MAX_RESULTS) {
                                break;
                            }
                        }
                    }
                } finally {
                    // The statement is closed even when a loop breaks or an exception is thrown.
                    stmt.close();
                }
            }

        } catch (SQLException e) {
            // Errors from the meta database or the vector database both discard results collected
            // so far and yield an empty list.
            Log.e(TAG, "Error accessing metabase while searching objects");
            searchResults = new ArrayList<>();
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Error accessing vector db while searching objects");
            searchResults = new ArrayList<>();
        }
        return searchResults;
    }


    /**
     * Greedy matching of one row: for each query in order, the first unclaimed attribute whose
     * value starts with the query, as written or lowercased, fills the next slot. A query with no
     * such column is skipped, leaving matchCount below queries.size(). Example: "war" and "main"
     * against name "Warsaw" and street "Main St" claim name, then street, returning 2.
     */
    private int getMatches(Stmt stmt, QueryMatch[] queryMatches, List<LayerVectorAttribute> attributes,
                           List<String> queries, String[] queriesLower) throws jsqlite.Exception {
        int matchCount = 0;
        for (int i = 0; i < queriesLower.length; i++) {
            //each query (word or prefix) must be matched one after another
            String query = queries.get(i);
            String queryLower = queriesLower[i];
            for (int j = 0; j < attributes.size(); j++) {
                //every specified column is matched column by column
                LayerVectorAttribute attr = attributes.get(j);
                boolean inMatch = attributeInMatch(attr, queryMatches, matchCount);
                if (!inMatch) {
                    // Column j+1 holds attribute j because prepareQueryFor selects PK_UID first,
                    // then the attributes in list order; null values never match.
                    String searchedValue = stmt.column_string(j + 1);
                    String searchedValueLower = null;
                    if (searchedValue != null) {
                        searchedValueLower = searchedValue.toLowerCase(Locale.getDefault());
                    }
                    if (searchedValue != null && (searchedValue.startsWith(query) || searchedValueLower.startsWith(queryLower))) {
                        //match inserted
                        queryMatches[matchCount].attributeName = attr.getColumnName();
                        queryMatches[matchCount].value = searchedValue;
                        matchCount++;
                        break;
                    }
                }
            }
        }
        return matchCount;
    }

    /**
     * Linear scan of the first matchCount slots by column name, so one column serves at most one
     * query per row.
     */
    private boolean attributeInMatch(LayerVectorAttribute attr, QueryMatch[] queryMatches,int matchCount) {
        for (int i=0;i<matchCount; i++) {
            if (attr.getColumnName().equals(queryMatches[i].attributeName)) {
                return true;
            }
        }
        return false;
    }

    //select that matches specified queries
    private String prepareQueryFor(String tableName, List<LayerVectorAttribute> attributes, List<String> queries) {
        // Selects PK_UID plus every attribute column, filtered by one OR clause per attribute and
        // query, each comparing the column's first n characters, lowercased, with the escaped
        // query, where n is the query length. Example: attributes name and street with queries
        // "war" and "main" give four clauses, such as LOWER(SUBSTR(name, 1, 3)) LIKE LOWER('war').
        StringBuilder selectPart = new StringBuilder();
        selectPart.append("SELECT PK_UID");
        StringBuilder wherePart = new StringBuilder();
        for (LayerVectorAttribute attribute : attributes) {
            selectPart.append(", ").append(attribute.getColumnName());
            for (String query : queries) {
                if (wherePart.length() > 0) {
                    wherePart.append(" OR ");
                }
                wherePart.append("LOWER(SUBSTR(").append(attribute.getColumnName()).append(", 1, ").append(query.length())
                        .append(")) LIKE LOWER(")
                        .append(DatabaseUtils.sqlEscapeString(query)).append(")");
            }
        }
        return selectPart.toString() + " FROM " + tableName + " WHERE " + wherePart.toString() + " COLLATE NOCASE";
    }

    @Override
    protected void onStartLoading() {
        // Each start forces a new search; nothing is cached between starts.
        forceLoad();
    }

    @Override
    public void deliverResult(List<SearchResult> data) {
        // Results that finish after the loader was stopped are dropped instead of delivered.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    /**
     * Mutable slot naming the column claimed by one query and the value it held in the current
     * row.
     */
    private static class QueryMatch {
        private String attributeName;
        private String value;
    }
}
