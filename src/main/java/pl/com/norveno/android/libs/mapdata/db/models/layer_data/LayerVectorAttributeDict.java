package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

/**
 * One allowed value of a DICTIONARY attribute, in its list order.
 */
@DatabaseTable(tableName = LayerVectorAttributeDict.TABLE_NAME)
public class LayerVectorAttributeDict implements IdentifiableDbObject<Integer> {
    public static final String TABLE_NAME = "layer_vector_attribute_dict";
    public static final String ID = "id";
    public static final String LAYER_VECTOR_ATTRIBUTE_ID = "layer_vector_attribute_id";
    public static final String VALUE = "value";
    public static final String ORDER_KEY = "order_key";

    @DatabaseField(columnName = ID, generatedId = true, allowGeneratedIdInsert = true, canBeNull = false)
    private int id;

    @DatabaseField(columnName = LAYER_VECTOR_ATTRIBUTE_ID, foreign = true, foreignAutoRefresh = true, index = true)
    private LayerVectorAttribute layerVectorAttribute;

    @DatabaseField(columnName = VALUE, canBeNull = false)
    private String value;

    @DatabaseField(columnName = ORDER_KEY)
    private int orderKey;

    @Override
    public Integer getId() {
        return id;
    }

    public LayerVectorAttribute getLayerVectorAttribute() {
        return layerVectorAttribute;
    }

    public void setLayerVectorAttribute(LayerVectorAttribute layerVectorAttribute) {
        this.layerVectorAttribute = layerVectorAttribute;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(int orderKey) {
        this.orderKey = orderKey;
    }
}
