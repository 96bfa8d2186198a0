/*
 * Groups a parsed WMS server with its layers and coordinate systems, plus an optional database id.
 * The collections are stored as passed, without copying, and a null server is rejected at
 * construction.
 */
package pl.com.norveno.android.wms;

import java.util.Collection;

import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;

public class WmsServerDTO {
	private WmsServer wmsServer;
	private Collection<pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer> wmsLayers;
	private Collection<pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs> wmsCrses;
	/**
	 * Stays null until setWmsServerId is called.
	 */
	private Integer wmsServerId;
	
	
	public WmsServerDTO(WmsServer wmsServer,
			Collection<pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer> wmsServerLayers,
			Collection<pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs> wmsServerCrses) {
		if(wmsServer == null){
		  throw new IllegalArgumentException("Cannot create WmsServerDTO with null WmsServer");
		}
		this.wmsServer = wmsServer;
		wmsLayers = wmsServerLayers;
		wmsCrses = wmsServerCrses;
	}
	
	public WmsServer getWmsServer() {
		return wmsServer;
	}
	
	
	public Collection<WmsServerLayer> getWmsLayers() {
		return wmsLayers;
	}
	
	
	public Collection<WmsServerCrs> getWmsCrses() {
		return wmsCrses;
	}

	public Integer getWmsServerId(){
		return wmsServerId;
	}
	
	/**
	 * Also writes the id into the wrapped server, so both ids stay the same.
	 */
	public void setWmsServerId(Integer joined_wms_server_id) {
		this.wmsServerId = joined_wms_server_id;
		this.wmsServer.setId(joined_wms_server_id);		
	}

}
