package pl.com.norveno.android.libs.mapdata.db.models.dictionaries;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

/**
 * One coordinate reference system a WmsServer offers: the EPSG code and the text the server
 * used for it (for example CRS:84 or EPSG:2180).
 */
@DatabaseTable(tableName = WmsServerCrs.TABLE_NAME)
public class WmsServerCrs implements IdentifiableDbObject<Integer> {
    public static final String TABLE_NAME = "wms_server_crses";
    public static final String ID = "id";
    public static final String WMS_SERVER_ID = "wms_server_id";
    public static final String CRS = "crs";
    public static final String CRS_TEXT = "crs_text";

    @DatabaseField(columnName = ID, generatedId = true, allowGeneratedIdInsert = true, canBeNull = false)
    private int id;

    @DatabaseField(columnName = WMS_SERVER_ID, foreign = true, foreignAutoRefresh = true)
    private WmsServer wmsServer;

    @DatabaseField(columnName = CRS, canBeNull = false)
    private Integer crs;

    @DatabaseField(columnName = CRS_TEXT)
    private String crsText;

    @Override
    public Integer getId() {
        return id;
    }

    public WmsServer getWmsServer() {
        return wmsServer;
    }

    public void setWmsServer(WmsServer wmsServer) {
        this.wmsServer = wmsServer;
    }

    public Integer getCrs() {
        return crs;
    }

    public void setCrs(Integer crs) {
        this.crs = crs;
    }

    public String getCrsText() {
        return crsText;
    }

    public void setCrsText(String crsText) {
        this.crsText = crsText;
    }
}
