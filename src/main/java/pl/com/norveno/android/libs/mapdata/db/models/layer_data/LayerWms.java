/*
 * Maps one row of table layer_wms to a WMS layer's settings: a reference to a WmsServer row, the
 * chosen server layer names and a CRS number. The names are kept in one column as a comma-joined
 * string, which the Set overload of setLayerList builds and getLayerListAsSet splits back.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;

@DatabaseTable(tableName = LayerWms.TABLE_NAME)
public class LayerWms extends LayerData {
	public static final String TABLE_NAME = "layer_wms";

	public static final String LAYER_LIST = "layer_list";
	public static final String LAYER_WMS_ID = "wms_server_id";
	public static final String CRS = "crs";
	
	private static final String SELECTED_LAYER_SEPARATOR = ",";
	
	/**
	 * With foreignAutoRefresh, ORMLite loads the referenced WmsServer's fields when this row is
	 * read, not only its id.
	 */
	@DatabaseField(columnName = LAYER_WMS_ID, foreign = true, foreignAutoRefresh=true)
	private WmsServer wmsServer;
	
	@DatabaseField(columnName = LAYER_LIST, canBeNull = false)
	private String layerList;
	
	@DatabaseField(columnName = CRS, canBeNull = false)
	private Integer crs;

	public String getLayerList() {
		return layerList;
	}
	
	/**
	 * Returns null when no list is stored. An empty stored string gives a set holding one empty
	 * string, because split returns one element.
	 */
	public Set<String> getLayerListAsSet(){
		Set<String> buffer = null;
		
		if (layerList != null ){
			String[] asArray = layerList.split(SELECTED_LAYER_SEPARATOR);
			buffer = new HashSet<String>(Arrays.asList(asArray));
		}
		
		return buffer;
	}

	public void setLayerList(String layerList) {
		this.layerList = layerList;
	}
	
	/**
	 * Joins the names in the set's iteration order, so {a, b} gives "a,b" and an empty set stores
	 * "". A name containing a comma comes back as separate names on read.
	 */
	public void setLayerList(Set<String> layerList) {
		StringBuilder builder = new StringBuilder();
		Iterator<String> it = layerList.iterator();
		while (it.hasNext()){
			String v = it.next();
			
			if (builder.length() > 0){
				builder.append(SELECTED_LAYER_SEPARATOR);
			}
			
			builder.append(v);
		}
		
		this.layerList = builder.toString();
	}

	public WmsServer getWmsServer() {
		return wmsServer;
	}

	public void setWmsServer(WmsServer wmsServer) {
		this.wmsServer = wmsServer;
	}

	@Override
	public Layer.LayerType getLayerType() {
		return Layer.LayerType.WMS;
	}
	
	public Integer getCrs() {
		return crs;
	}

	public void setCrs(Integer crs) {
		this.crs = crs;
	}

}
