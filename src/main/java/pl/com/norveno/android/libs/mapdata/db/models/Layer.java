/*
 * Maps a row of the layer table through ORMLite. Each row carries a type string, a name, an
 * alterable flag and layerDataId, the id of a row holding that layer's type-specific data. The
 * converter in this document writes WMS layers whose layerDataId points at layer_wms rows. The
 * LayerData object itself is held only in memory, and setData also copies its id into the stored
 * column.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerData;

@DatabaseTable(tableName=Layer.TABLE_NAME)
public class Layer implements IdentifiableDbObject<Integer>{
	
	public static final String TABLE_NAME = "layer";
	public static final String ID = "id";
	public static final String TYPE = "type";
	public static final String NAME = "name";
	public static final String ALTERABLE = "alterable";
	public static final String LAYER_DATA_ID = "layer_data_id";
	
	/**
	 * The type column is stored as a String, not as this enum, so stored values must equal these
	 * names exactly, such as 'WMS' or 'WMTS'.
	 */
	public enum LayerType{
		VECTOR, RASTER, TMS, WMS, WMTS
	}
	
	/**
	 * allowGeneratedIdInsert lets an explicit id be inserted instead of a generated one.
	 */
	@DatabaseField(generatedId=true, allowGeneratedIdInsert=true, columnName=ID, canBeNull=false)
	private int id;
	
	@DatabaseField(canBeNull=false, columnName=TYPE)
	private String type;
	
	@DatabaseField(canBeNull=false, columnName=NAME)
	private String name;
	
	@DatabaseField(canBeNull=false, columnName=ALTERABLE, defaultValue="true" )
	private boolean alterable = true;
	
	@DatabaseField(columnName=LAYER_DATA_ID)
	private int layerDataId;
	
	/**
	 * Has no DatabaseField annotation, so it is not persisted and stays null after a query until
	 * setData is called.
	 */
	private LayerData data;
	
	@Override
	public Integer getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isAlterable() {
		return alterable;
	}
	public void setAlterable(boolean alterable) {
		this.alterable = alterable;
	}
	public LayerData getData() {
		return data;
	}
	public void setData(LayerData data) {
		this.data = data;
		// data must not be null, since its id is read here.
		this.layerDataId = data.getId();
	}
	public int getLayerDataId() {
		return layerDataId;
	}
	
}
