/*
 * Describes one remote OSM layer and its attribute definitions, and writes or synchronises it in
 * the metadata database. createMetabaseEntry inserts a new LayerVector, its corresponding layer
 * and one attribute row per definition. updateExistingMetabaseEntry instead reconciles a stored
 * layer's attributes with the definition list by column name. Both iterate attributeList, so
 * setAttributeList must be called first; a null list throws NullPointerException.
 */
package pl.com.norveno.android.libs.mapdata.osm.data;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;

public class TCloudOSMLayerDef {

	/**
	 * Remote definitions; their names are compared with stored column names to decide what to
	 * delete or add.
	 */
	private List<TCloudOSMAttribute> attributeList;
	private String name;
	private String title;
	private String encoding;
	private int srs;
	private String layerGeometryType;
	private String attribution;

	public void setAttributeList(List<TCloudOSMAttribute> attributeList) {
		this.attributeList = attributeList;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setSrs(int srs) {
		this.srs = srs;
	}

	public void setLayerGeometryType(String layerGeometryType) {
		this.layerGeometryType = layerGeometryType;
	}

	public String getAttribution(){
		return attribution;
	}

	public void setAttribution(String attribution){
		this.attribution = attribution;
	}

	public int getSrs() {
		return srs;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public LayerVector createMetabaseEntry(MetaDatabaseHelper helper) throws SQLException{
		LayerVector layerData = new LayerVector();
		layerData.setCrs(srs);
		// Layers created from remote definitions are stored as non-editable.
		layerData.setEditable(false);
		layerData.setDataTableName(name);
		layerData.setType(LayerVector.LayerVectorType.fromGeneralLayerType(layerGeometryType).toString());
		
		// The layer row is inserted first so that layerData carries its database id before the
		// corresponding layer and the attributes reference it.
		helper.getDaoFor(LayerVector.class).create(layerData);
		
		layerData.createCorespondingLayer(helper, title);

		Dao<LayerVectorAttribute, Integer> attributeDAO = helper.getDao(LayerVectorAttribute.class);
		for (TCloudOSMAttribute missingAttribute : attributeList) {
			LayerVectorAttribute newAttribute = missingAttribute.toMetabaseAttribute(layerData);
			attributeDAO.create(newAttribute);
		}
		// Reads the layer back by id, so the caller receives the row as stored rather than the
		// local object.
		return helper.getDaoFor(LayerVector.class).queryForId(layerData.getId());
	}

	public void updateExistingMetabaseEntry(MetaDatabaseHelper helper, LayerVector existingLayer) throws SQLException {
		Dao<LayerVectorAttribute, Integer> attributeDAO = helper.getDao(LayerVectorAttribute.class);
		List<Integer> obsoleteAttributesIDs = new ArrayList<>();
		
		//Find obsolete attributes.
		for (LayerVectorAttribute oldAttribute : existingLayer.getAttributes()) {
			// An old attribute counts as obsolete when no remote definition has the same column
			// name. For example, with stored {a, b} and remote {b, c}, a is deleted, c is created
			// and b stays.
			boolean hasBeenDeleted = true;
			for (TCloudOSMAttribute remoteAttribute : attributeList) {
				if (remoteAttribute.getName().equals(oldAttribute.getColumnName())) {
					hasBeenDeleted = false;
					break;
				}						
			}
			if (hasBeenDeleted) {
				obsoleteAttributesIDs.add(oldAttribute.getId());
			}
		}
		//remove obsolete attributes.
		if(!obsoleteAttributesIDs.isEmpty()){
			attributeDAO.deleteIds(obsoleteAttributesIDs);
		}
		//Find missing attributes.
		List<LayerVectorAttribute> missingAttributes = new ArrayList<>();
		for (TCloudOSMAttribute remoteAttribute : attributeList){
			boolean attributeMissing = true;
			// Any obsolete rows still listed here cannot affect the check, since none of them
			// matches a remote name.
			for(LayerVectorAttribute oldAttribute : existingLayer.getAttributes()){
				if(oldAttribute.getColumnName().equals(remoteAttribute.getName())){
					attributeMissing = false;
					break;
				}
			}
			// Attributes that already exist by name are left as they are, even if their remote
			// type, title or length differs.
			if(attributeMissing){
				LayerVectorAttribute newAttribute = remoteAttribute.toMetabaseAttribute(existingLayer);
				missingAttributes.add(newAttribute);
			}
		}
		//Add missing attributes.
		for(LayerVectorAttribute missingAttribute : missingAttributes){
			attributeDAO.create(missingAttribute);
		}
	}

}
