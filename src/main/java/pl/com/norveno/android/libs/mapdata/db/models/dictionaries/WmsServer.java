/*
 * Maps WMS server dictionary entries to the "wms_servers" table through ORMLite annotations. The
 * public constants name the table and its columns so queries can refer to them. The url, name and
 * version columns are declared NOT NULL, while crs_to_query, abstract and attribution may be null.
 * The two foreign collections are not stored columns: ORMLite fills them with the child rows whose
 * foreign field refers back to this server.
 */
package pl.com.norveno.android.libs.mapdata.db.models.dictionaries;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

@DatabaseTable(tableName = WmsServer.TABLE_NAME)
public class WmsServer implements IdentifiableDbObject<Integer> {
    public static final String TABLE_NAME = "wms_servers";
    public static final String ID = "id";
    public static final String CRS_TO_QUERY = "crs_to_query";
    public static final String ABSTRACT = "abstract";
    public static final String ATTRIBUTION = "attribution";
    public static final String NAME = "name";
    public static final String URL = "url";
    public static final String VERSION = "version";

    /**
     * The id is generated on insert, but allowGeneratedIdInsert lets an id already set through
     * setId be written as given. It stays 0 on an object that has not been created.
     */
    @DatabaseField(columnName = ID, generatedId = true, allowGeneratedIdInsert = true, canBeNull = false)
    private int id;

    @DatabaseField(columnName = NAME, canBeNull = false)
    private String name;

    @DatabaseField(columnName = URL, canBeNull = false)
    private String url;

    @DatabaseField(columnName = VERSION, canBeNull = false)
    private String version;

    /**
     * The Java field keeps the column's snake_case spelling; the accessors expose it as
     * CrsToQuery.
     */
    @DatabaseField(columnName = CRS_TO_QUERY)
    private String crs_to_query;

    @DatabaseField(columnName = ABSTRACT)
    private String abstractString;

    @DatabaseField(columnName = ATTRIBUTION)
    private String attribution;

    /**
     * Without eager loading ORMLite makes this collection lazy, so iterating it queries the
     * database and needs the DAO connection to still be open.
     */
    @ForeignCollectionField
    private ForeignCollection<WmsServerCrs> crsList;

    /**
     * Holds the WmsServerLayer rows whose wms_server_id column matches this server's id.
     */
    @ForeignCollectionField
    private ForeignCollection<WmsServerLayer> wmsLayers;

    public String getAttribution() {
        return attribution;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    /**
     * Boxes the primitive id to satisfy IdentifiableDbObject<Integer>.
     */
    @Override
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCrsToQuery() {
        return crs_to_query;
    }

    public void setCrsToQuery(String crs_to_query) {
        this.crs_to_query = crs_to_query;
    }

    public String getAbstractString() {
        return abstractString;
    }

    public void setAbstractString(String abstractString) {
        this.abstractString = abstractString;
    }

    public ForeignCollection<WmsServerCrs> getCrsList() {
        return crsList;
    }

    public void setCrsList(ForeignCollection<WmsServerCrs> crsList) {
        this.crsList = crsList;
    }

    public ForeignCollection<WmsServerLayer> getWmsLayers() {
        return wmsLayers;
    }

    public void setWmsLayers(ForeignCollection<WmsServerLayer> wmsLayers) {
        this.wmsLayers = wmsLayers;
    }
}
