/*
 * Maps raster layer data to the "layer_raster" table as a LayerData subclass tagged RASTER. It
 * records the coordinate reference system code, an index, the name of the table holding the raster
 * data, and the data extent as a string. Every column here is declared NOT NULL, so crs,
 * dataTableName and dataExtent must be set before the row is created.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;

@DatabaseTable(tableName = LayerRaster.TABLE_NAME)
public class LayerRaster extends LayerData {
    public static final String TABLE_NAME = "layer_raster";
    public static final String CRS = "crs";
    public static final String DB_INDEX = "db_index";
    public static final String DATA_TABLE_NAME = "data_table_name";
    public static final String DATA_EXTENT = "data_extent";
    /**
     * A boxed Integer, so it can be left null in memory, but the NOT NULL column makes the insert
     * fail in that case.
     */
    @DatabaseField(columnName = CRS, canBeNull = false)
    private Integer crs;
    /**
     * Starts at 0 so the NOT NULL constraint holds even when setDbIndex is never called.
     */
    @DatabaseField(columnName = DB_INDEX, canBeNull = false)
    private Integer dbIndex = 0;
    /**
     * The declared width of 20 characters limits the table name that can be recorded.
     */
    @DatabaseField(columnName = DATA_TABLE_NAME, width = 20, canBeNull = false)
    private String dataTableName;
    @DatabaseField(columnName = DATA_EXTENT, canBeNull = false)
    private String dataExtent;

    public Integer getCrs() {
        return crs;
    }

    public void setCrs(Integer crs) {
        this.crs = crs;
    }

    public Integer getDbIndex() {
        return dbIndex;
    }

    public void setDbIndex(Integer dbIndex) {
        this.dbIndex = dbIndex;
    }

    public String getDataTableName() {
        return dataTableName;
    }

    public void setDataTableName(String dataTableName) {
        this.dataTableName = dataTableName;
    }

    /**
     * createCorespondingLayer uses this value to tag the general Layer row as a raster layer.
     */
    @Override
    public Layer.LayerType getLayerType() {
        return Layer.LayerType.RASTER;
    }

    public String getDataExtent() {
        return dataExtent;
    }

    public void setDataExtent(String dataExtent) {
        this.dataExtent = dataExtent;
    }
}
