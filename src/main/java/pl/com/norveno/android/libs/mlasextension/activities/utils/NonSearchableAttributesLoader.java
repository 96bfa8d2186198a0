/*
 * Background loader that returns the visible, non-searchable attributes of one layer vector, read
 * through the ORMLite DAO of the meta database; each start runs a fresh query.
 */
package pl.com.norveno.android.libs.mlasextension.activities.utils;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;

public class NonSearchableAttributesLoader extends AsyncTaskLoader<List<LayerVectorAttribute>> {

    private final MetaDatabaseHelper helper;
    /**
     * May be null; then no query runs and the result is an empty list.
     */
    private final Integer layerVectorId;

    private static final String TAG = NonSearchableAttributesLoader.class.getSimpleName();

    public NonSearchableAttributesLoader(Context context, MetaDatabaseHelper helper, Integer layerVectorId) {
        super(context);
        this.helper = helper;
        this.layerVectorId = layerVectorId;
    }

    @Override
    public List<LayerVectorAttribute> loadInBackground() {
        List<LayerVectorAttribute> layerVectorAttributes;
        if (layerVectorId == null) {
            layerVectorAttributes = new ArrayList<>();
        } else {
            // All three conditions are ANDed: matching layer_vector_id, searchable false and
            // visible true.
            try {
                layerVectorAttributes =
                        helper.getDaoFor(LayerVectorAttribute.class).queryBuilder()
                                .where().eq("layer_vector_id", layerVectorId)
                                .and().eq("searchable", false)
                                .and().eq("visible", true).query();
            } catch (SQLException e) {
                // A failed query is logged and turned into an empty list, so a database error
                // looks to callers like a layer with no such attributes.
                Log.e((TAG), "Cannot access searchable attributes");
                layerVectorAttributes = new ArrayList<>();
            }
        }
        return layerVectorAttributes;
    }

    @Override
    protected void onStartLoading() {
        // No result is cached: every start of the loader forces a new background load.
        forceLoad();
    }
}
