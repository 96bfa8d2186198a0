/*
 * Maps vector layer data to the "layer_vector" table as a LayerData subclass tagged VECTOR. It
 * records the CRS, the geometry type as a short string, the table holding the features, an
 * editable flag, and the average geometry point count and size. The ordered attributes collection
 * lists the layer's attribute columns. The nested LayerVectorType enum reduces WKT-style geometry
 * names to POINT, LINE or POLYGON.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;

@DatabaseTable(tableName = LayerVector.TABLE_NAME)
public class LayerVector extends LayerData {
    public static final String TABLE_NAME = "layer_vector";

    public static final String CRS = "crs";
    public static final String TYPE = "type";
    public static final String DATA_TABLE_NAME = "data_table_name";
    public static final String MEASURE_GROUP = "measure_group";
    public static final String EDITABLE = "editable";
    public static final String ATTRIBUTION = "attribution";
    public static final String AVG_GEOMETRY_POINTS = "avg_geometry_points";
    public static final String AVG_GEOMETRY_SIZE = "avg_geometry_size";
    @DatabaseField(columnName = CRS, canBeNull = false)
    private Integer crs;
    /**
     * The geometry type is stored as text limited to a width of 10.
     */
    @DatabaseField(columnName = TYPE, canBeNull = false, width = 10)
    private String type;
    @DatabaseField(columnName = DATA_TABLE_NAME, width = 20, canBeNull = false)
    private String dataTableName;
    @DatabaseField(columnName = MEASURE_GROUP)
    private String measureGroup;
    /**
     * The database default "0" fills the column when a row is inserted without it; a new Java
     * object starts as false either way.
     */
    @DatabaseField(columnName = EDITABLE, canBeNull = false, defaultValue = "0")
    private boolean editable;
    /**
     * ORMLite orders the child LayerVectorAttribute rows by their "order_key" column, so iteration
     * follows that order and not the order of insertion.
     */
    @ForeignCollectionField(orderColumnName = "order_key")
    private ForeignCollection<LayerVectorAttribute> attributes;
    @DatabaseField(columnName = ATTRIBUTION)
    private String attribution;
    /**
     * Both averages are primitive doubles, so a NULL column reads back as 0.0.
     */
    @DatabaseField(columnName = AVG_GEOMETRY_POINTS)
    private double avgGeometryPoints;
    @DatabaseField(columnName = AVG_GEOMETRY_SIZE)
    private double avgGeometrySize;

    public enum LayerVectorType {

        POINT, LINE, POLYGON;

        /**
         * Matching ignores case, and single and multi variants collapse together:
         * "MultiLineString" and "line" both give LINE, and "MULTIPOINT" gives POINT. Any other
         * string, including null, returns null, so callers must check the result.
         */
        public static LayerVectorType fromGeneralLayerType (String layerType) {

            LayerVectorType layerVectorType;

            if (LayerVectorType.POINT.name().equalsIgnoreCase(layerType)
                    || "MULTIPOINT".equalsIgnoreCase(layerType)) {
                layerVectorType = POINT;
            }

            else if (LayerVectorType.LINE.name().equalsIgnoreCase(layerType)
                    || "LINESTRING".equalsIgnoreCase(layerType)
                    || "MULTILINESTRING".equalsIgnoreCase(layerType)
                    || "MULTILINE".equalsIgnoreCase(layerType)) {
                layerVectorType = LINE;
            }

            else if (LayerVectorType.POLYGON.name().equalsIgnoreCase(layerType)
                    || "MULTIPOLYGON".equalsIgnoreCase(layerType)) {
                layerVectorType = POLYGON;
            }

            else { layerVectorType = null; }

            return layerVectorType;
        }
    }

    public Integer getCrs() {
        return crs;
    }

    public void setCrs(Integer crs) {
        this.crs = crs;
    }

    public String getDataTableName() {
        return dataTableName;
    }

    public void setDataTableName(String dataTableName) {
        this.dataTableName = dataTableName;
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getMeasureGroup() {
        return measureGroup;
    }

    public void setMeasureGroup(String measureGroup) {
        this.measureGroup = measureGroup;
    }

    public ForeignCollection<LayerVectorAttribute> getAttributes() {
        return attributes;
    }

    public String getAttribution() {
        return attribution;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    public void setAttributes(ForeignCollection<LayerVectorAttribute> attributes) {
        this.attributes = attributes;
    }

    /**
     * createCorespondingLayer uses this value to tag the general Layer row as a vector layer.
     */
    @Override
    public Layer.LayerType getLayerType() {
        return Layer.LayerType.VECTOR;
    }

    public double getAvgGeometryPoints() {
        return avgGeometryPoints;
    }

    public void setAvgGeometryPoints(double avgGeometryPoints) {
        this.avgGeometryPoints = avgGeometryPoints;
    }

    public double getAvgGeometrySize() {
        return avgGeometrySize;
    }

    public void setAvgGeometrySize(double avgGeometrySize) {
        this.avgGeometrySize = avgGeometrySize;
    }

}
