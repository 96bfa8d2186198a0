/*
 * Background loader that lists the layers owning at least one visible, non-searchable attribute.
 * It queries the attribute table for layer_vector_id values, takes the layer vector referenced by
 * each returned row, and resolves each vector to its Layer through QueryHelper. Any SQLException
 * yields an empty list.
 */
package pl.com.norveno.android.libs.mlasextension.activities.utils;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;

public class NonSearchableLayerVectorLoader extends AsyncTaskLoader<List<Layer>> {

    private final MetaDatabaseHelper helper;

    private static final String TAG = NonSearchableLayerVectorLoader.class.getSimpleName();

    public NonSearchableLayerVectorLoader(Context context, MetaDatabaseHelper helper) {
        super(context);
        this.helper = helper;
    }

    @Override
    public List<Layer> loadInBackground() {
        List<Layer> layers;
        try {
            QueryBuilder<LayerVectorAttribute, Integer> builder =
                    helper.getDaoFor(LayerVectorAttribute.class).queryBuilder();
            // Only layer_vector_id is selected, and rows are grouped by it, so each qualifying
            // vector yields one row however many of its attributes match.
            builder.selectColumns("layer_vector_id")
                    .where().eq("searchable", false)
                    .and().eq("visible", true);
            builder.groupBy("layer_vector_id");
            List<LayerVectorAttribute> attributes = builder.query();
            List<LayerVector> layerVectors = new ArrayList<>(attributes.size());
            for (LayerVectorAttribute attribute : attributes) {
                layerVectors.add(attribute.getLayerVector());
            }
            // Layers keep the order of the grouped query rows, one per vector.
            layers = new ArrayList<>(layerVectors.size());
            for (LayerVector layerVector : layerVectors) {
                layers.add(QueryHelper.getLayerForLayerData(helper, layerVector));
            }
        } catch (SQLException e) {
            // An error part way through discards layers already resolved and returns an empty
            // list.
            Log.e(TAG, "Cannot load searchable layers");
            layers = new ArrayList<>();
        }
        return layers;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
