/*
 * Holds one attribute definition received for an OSM layer and turns it into a
 * LayerVectorAttribute row for the metadata database. The setters fill the fields, and
 * toMetabaseAttribute then copies title into the display name and name into the column name, and
 * maps the type onto LayerVectorAttributeType. The setters must therefore run before conversion.
 */
package pl.com.norveno.android.libs.mapdata.osm.data;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class TCloudOSMAttribute {

	public enum AttributeType{
		INTEGER,STRING,POINT,LINESTRING,POLYGON
	}

	private String name;
	private String title;
	private boolean visible;
	private AttributeType type;
	/**
	 * Default length of 254, applied only when the type is STRING; the other types never copy it.
	 */
	private int length = 254;

	public void setName(String name) {
		this.name = name;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setType(AttributeType type) {
		this.type = type;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getName() {
		return name;
	}

	/**
	 * This method creates appropriate attribute for attribute definition. 
	 * 
	 * @param layerData layer the new attribute belongs to
	 * @return the new metabase attribute
	 */
	public LayerVectorAttribute toMetabaseAttribute(LayerVector layerData) {
		LayerVectorAttribute newAttribute = new LayerVectorAttribute();
		newAttribute.setName(title);
		newAttribute.setColumnName(name);
		newAttribute.setVisible(visible);
		newAttribute.setLayerVector(layerData);
		// A switch on a null enum throws NullPointerException, so setType must have been called
		// before converting.
		switch (type) {
		case INTEGER:
			newAttribute.setType(LayerVectorAttributeType.INTEGER.toString());
			break;
		case STRING:
			newAttribute.setType(LayerVectorAttributeType.STRING.toString());
			// Length is set only for STRING, so numeric and geometry attributes keep whatever
			// default LayerVectorAttribute has.
			newAttribute.setLength(length);
			break;
		case POINT:
			newAttribute.setType(LayerVectorAttributeType.POINT.toString());
			break;
		case POLYGON:
			newAttribute.setType(LayerVectorAttributeType.POLYGON.toString());
			break;
		case LINESTRING:
			newAttribute.setType(LayerVectorAttributeType.LINESTRING.toString());
			break;
		}
		return newAttribute;
	}

}
