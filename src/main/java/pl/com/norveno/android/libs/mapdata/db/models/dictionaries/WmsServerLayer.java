/*
 * Maps one layer that a WMS server offers to the "wms_server_layers" table. Each row links to its
 * parent WmsServer through the wms_server_id foreign column, which is the link WmsServer.wmsLayers
 * is resolved through. Only name is required; title and abstract may be null.
 */
package pl.com.norveno.android.libs.mapdata.db.models.dictionaries;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

@DatabaseTable(tableName = WmsServerLayer.TABLE_NAME)
public class WmsServerLayer implements IdentifiableDbObject<Integer> {
    public static final String TABLE_NAME = "wms_server_layers";
    public static final String ID = "id";
    public static final String LAYER_WMS_ID = "wms_server_id";
    public static final String NAME = "name";
    public static final String TITLE = "title";
    public static final String ABSTRACT = "abstract";

    @DatabaseField(columnName = ID, generatedId = true, allowGeneratedIdInsert = true, canBeNull = false)
    private int id;

    /**
     * Only the server's id is stored in this column; foreignAutoRefresh makes ORMLite load the
     * full WmsServer row whenever a layer is read, at the cost of an extra query per layer.
     */
    @DatabaseField(columnName = LAYER_WMS_ID, foreign=true, foreignAutoRefresh = true)
    private WmsServer wmsServer;

    /**
     * NOT NULL, so a layer must have a name before it is created.
     */
    @DatabaseField(columnName = NAME, canBeNull = false)
    private String name;

    @DatabaseField (columnName = TITLE)
    private String title;

    @DatabaseField(columnName = ABSTRACT)
    private String abstractString;

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public WmsServer getWmsServer() {
        return wmsServer;
    }

    public void setWmsServer(WmsServer wmsServer) {
        this.wmsServer = wmsServer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAbstractString() {
        return abstractString;
    }

    public void setAbstractString(String abstractString) {
        this.abstractString = abstractString;
    }
}
