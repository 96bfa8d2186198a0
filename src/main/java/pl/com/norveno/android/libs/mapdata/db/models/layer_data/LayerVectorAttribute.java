package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

/**
 * One attribute (column) of a vector layer's data table: its shown name, column name, type
 * (a LayerVectorAttributeType name), length and order; DICTIONARY attributes list their values.
 */
@DatabaseTable(tableName = LayerVectorAttribute.TABLE_NAME)
public class LayerVectorAttribute implements IdentifiableDbObject<Integer> {
    public static final String TABLE_NAME = "layer_vector_attribute";
    public static final String ID = "id";
    public static final String LAYER_VECTOR_ID = "layer_vector_id";
    public static final String NAME = "name";
    public static final String COLUMN_NAME = "column_name";
    public static final String TYPE = "type";
    public static final String LENGTH = "length";
    public static final String ORDER_KEY = "order_key";
    public static final String VISIBLE = "visible";
    public static final String REQUIRED = "required";
    public static final String SEARCHABLE = "searchable";

    @DatabaseField(columnName = ID, generatedId = true, allowGeneratedIdInsert = true, canBeNull = false)
    private int id;

    @DatabaseField(columnName = LAYER_VECTOR_ID, foreign = true, foreignAutoRefresh = true, index = true)
    private LayerVector layerVector;

    @DatabaseField(columnName = NAME, canBeNull = false)
    private String name;

    @DatabaseField(columnName = COLUMN_NAME, canBeNull = false)
    private String columnName;

    @DatabaseField(columnName = TYPE, canBeNull = false)
    private String type;

    @DatabaseField(columnName = LENGTH)
    private int length;

    @DatabaseField(columnName = ORDER_KEY)
    private int orderKey;

    @DatabaseField(columnName = VISIBLE, canBeNull = false, defaultValue = "true")
    private boolean visible = true;

    @DatabaseField(columnName = REQUIRED)
    private boolean required;

    @DatabaseField(columnName = SEARCHABLE, canBeNull = false, defaultValue = "0")
    private boolean searchable;

    @ForeignCollectionField(orderColumnName = "order_key")
    private ForeignCollection<LayerVectorAttributeDict> dictionary;

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public LayerVector getLayerVector() {
        return layerVector;
    }

    public void setLayerVector(LayerVector layerVector) {
        this.layerVector = layerVector;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LayerVectorAttributeType getTypeEnum() {
        return LayerVectorAttributeType.getAttr(type);
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(int orderKey) {
        this.orderKey = orderKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public ForeignCollection<LayerVectorAttributeDict> getDictionary() {
        return dictionary;
    }
}
