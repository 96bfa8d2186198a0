/*
 * Background loader that turns every searchable attribute of the meta database into a
 * SearchCriteria entry carrying the attribute id, the name of its vector layer and the attribute
 * name.
 */
package pl.com.norveno.android.libs.mlasextension.activities.utils;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;

public class SearchCriteriaLoader extends AsyncTaskLoader<List<SearchCriteria>> {
    private static final String TAG = SearchCriteriaLoader.class.getSimpleName();
    private final MetaDatabaseHelper helper;

    public SearchCriteriaLoader(Context context, MetaDatabaseHelper helper) {
        super(context);
        this.helper = helper;
    }

    @Override
    public List<SearchCriteria> loadInBackground() {
        List<SearchCriteria> list;
        try {
            List<LayerVectorAttribute> attributes = helper.getDaoFor(LayerVectorAttribute.class)
                    .queryForEq("searchable", true);
            list = new ArrayList<>(attributes.size());
            for (LayerVectorAttribute attribute : attributes) {
                // The owning layer is looked up per attribute by the attribute's layer vector id,
                // restricted to the VECTOR layer type, so attributes of one vector repeat the same
                // lookup.
                Layer layer = QueryHelper.getLayerForLayerDataId(helper, attribute.getLayerVector().getId(), Layer.LayerType.VECTOR);
                SearchCriteria criteria = new SearchCriteria(attribute.getId().intValue(), layer.getName(), attribute.getName());
                list.add(criteria);
            }
        } catch (SQLException e) {
            // On a database error, partial entries are dropped and an empty list is returned.
            Log.e(TAG, "Error loading searchable attributes");
            list = new ArrayList<>();
        }
        return list;
    }

    @Override
    protected void onStartLoading() {
        // Every start reruns the query.
        forceLoad();
    }
}
