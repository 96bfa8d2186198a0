/*
 * Base class for the per-type layer data tables (raster, TMS, vector). It carries the shared
 * generated id column, and ORMLite adds that column to each subclass table because the class
 * itself has no @DatabaseTable. Once a subclass row has been saved, createCorespondingLayer builds
 * and inserts a general Layer row whose type comes from the subclass's getLayerType.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;

public abstract class LayerData implements IdentifiableDbObject<Integer> {
    public static final String ID = "id";

    @DatabaseField(columnName = ID, canBeNull = false, generatedId = true, allowGeneratedIdInsert = true)
    private int id;

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The data row has to be created first, because its generated id stays 0 until the insert and
     * the new Layer refers to it. Any SQLException from the insert propagates to the caller.
     */
    public Layer createCorespondingLayer(final MetaDatabaseHelper db, final String layerName)
            throws SQLException {

        if (id == 0) throw new IllegalStateException(
                "Cannot create main layer before creating current layer");

        Layer mainLayer = new Layer();
        // The layer type is stored as the enum's string form, for example "RASTER" when called on
        // a LayerRaster.
        mainLayer.setType(this.getLayerType().toString());
        mainLayer.setData(this);
        mainLayer.setName(layerName);

        db.getDaoFor(Layer.class).create(mainLayer);

        return mainLayer;
    }

    public abstract Layer.LayerType getLayerType();
}
