/*
 * Holds one geometry with its layer metadata and a growing list of attributes, and sends it across
 * Android Parcels. writeToParcel writes the geometry as WKT followed by its SRID, then each field
 * in a fixed order, and the Parcel constructor reads them back in that exact order. The nested
 * attribute class is written the same way, as its three strings in one array followed by its type
 * index. Any field added to one side has to be added at the same position on the other.
 */
package pl.com.norveno.android.amldata;

import android.os.Parcel;
import android.os.Parcelable;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.WKTWriter;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

/**
 * Identified geometry of a vector layer together with its layer details
 * and its attributes.
 */

public class IdentifiedGeometryObject implements Parcelable {
  
 public IdentifiedGeometryObject(final Geometry geom, 
                                 final long itemId, 
                                 final String layerName,
                                 final String layerDescription,
                                 final int layerSrid, 
                                 final String layerProjText, 
                                 final LayerVectorAttributeType geometryAttribute,
                                 final boolean isMeasurementLayer) {
    this.geometry = geom;
    this.layerSrid = layerSrid;
    this.layerProjText = layerProjText;
    this.itemId = itemId;
    this.layerName = layerName;
    this.layerDescription = layerDescription;
    this.isMeasurementLayer = isMeasurementLayer;
    this.geometryAttribute = geometryAttribute;
    // The attribute list always starts empty and is filled through addAttribute or addAttributes.
    this.attributes = new ArrayList<IdentifiedGeometryObjectAttribute>();
  }

 //add an attribute to the attribute list
 public void addAttribute(final String attributeName, 
                          final String attributeValue, 
                          final String attributeDescription,
                          final LayerVectorAttributeType attributeType) {
   attributes.add(new IdentifiedGeometryObjectAttribute(attributeName,
                                                        attributeValue,
                                                        attributeDescription,
                                                        attributeType));
 }
 
 //parcelable
 public IdentifiedGeometryObject(final Parcel in) {
   // Reads must mirror writeToParcel: WKT, geometry SRID, layer SRID, projection text, item id,
   // name, description, flag array, type index, attribute list.
   WKTReader reader = new WKTReader();
   Geometry read = null;
   try {
      read = reader.read(in.readString());
      // Plain WKT does not carry an SRID, so it travels as a separate int and is set back on the
      // parsed geometry.
      read.setSRID(in.readInt());
    } catch (ParseException e) {
      // If the WKT cannot be parsed, the stack trace is printed and the geometry field is left
      // null.
      e.printStackTrace();
    }
   this.geometry = read;
   this.layerSrid = in.readInt();
   this.layerProjText = in.readString();
   this.itemId = in.readLong();
   this.layerName = in.readString();
   this.layerDescription = in.readString();
   // The flag is written as a one-element boolean array, and readBooleanArray requires a
   // destination of the same length.
   boolean[] bools = new boolean[1];
   in.readBooleanArray(bools);
   this.isMeasurementLayer = bools[0];
   // The attribute type is restored from the int that writeToParcel took from its index field.
   this.geometryAttribute = LayerVectorAttributeType.getAttibuteType(in.readInt());
   attributes = new ArrayList<IdentifiedGeometryObject.IdentifiedGeometryObjectAttribute>();
   // The class loader lets readList find each nested attribute's CREATOR when rebuilding the
   // elements.
   in.readList(attributes,this.getClass().getClassLoader());
  }
 
 /**
  * Android requires this static CREATOR to rebuild instances from a Parcel.
  */
 public static final Parcelable.Creator<IdentifiedGeometryObject> CREATOR = new Parcelable.Creator<IdentifiedGeometryObject>() {
	 
	 public IdentifiedGeometryObject createFromParcel(Parcel in) {
		return new IdentifiedGeometryObject(in);
	 }
	 public IdentifiedGeometryObject[] newArray(int size) {
		 return new IdentifiedGeometryObject[size];
	 }
 };
 
 //end of parcelable
 
 public Geometry getGeometry() {
  return geometry;
 }

 public long getItemId() {
   return itemId;
 }
 
 public String getLayerName() {
  return layerName;
 }
 public String getLayerProjText() {
  return layerProjText;
 } 
 public int getLayerSrid() {
  return layerSrid;
 } 
 public String getLayerDescription() {
  return layerDescription;
 }
 public boolean isMeasurementLayer() {
  return isMeasurementLayer;
 }
 public LayerVectorAttributeType getGeometryAttribute() {
  return geometryAttribute;
 }
 public List<IdentifiedGeometryObjectAttribute> getAttributes() {
  // Returns the internal list itself, so changes made by callers alter this object.
  return attributes;
 }

 private final Geometry geometry;
 private final int layerSrid;
 private final String layerProjText;
 private final long itemId;
 
 private final String layerName;
 private final String layerDescription;
 private final boolean isMeasurementLayer;
 private final LayerVectorAttributeType geometryAttribute;
 private final List<IdentifiedGeometryObjectAttribute> attributes;
 
 public void addAttributes(IdentifiedGeometryObjectAttribute attr){
  // Appends an attribute that is already built, to the same list addAttribute uses.
  this.attributes.add(attr);
 }
 
 public static class IdentifiedGeometryObjectAttribute  implements Parcelable {
  
  /**
   * Unlike the outer class, these fields are public and mutable.
   */
  public String attributeName;
  public String attributeValue;
  public String attributeDescription;
  public LayerVectorAttributeType attributeType;
  
  
  public IdentifiedGeometryObjectAttribute(final String attributeName,
                                           final String attributeValue,
                                           final String attributeDescription,
                                           final LayerVectorAttributeType attributeType) {
   this.attributeName = attributeName;
   this.attributeValue = attributeValue;
   this.attributeType = attributeType;
   this.attributeDescription = attributeDescription;
  }
  
  //parcelable
  public IdentifiedGeometryObjectAttribute(final Parcel in){
  // The array order matches writeToParcel: name, value, description.
  String[] str = new String[3];
  in.readStringArray(str);
  this.attributeName = str[0];
  this.attributeValue = str[1];
  this.attributeDescription = str[2];
  this.attributeType = LayerVectorAttributeType.getAttibuteType(in.readInt());
  }
  
  public static final Parcelable.Creator<IdentifiedGeometryObjectAttribute> CREATOR = new Parcelable.Creator<IdentifiedGeometryObjectAttribute>() {
		 
		 public IdentifiedGeometryObjectAttribute createFromParcel(Parcel in) {
			return new IdentifiedGeometryObjectAttribute(in);
		 }
		 public IdentifiedGeometryObjectAttribute[] newArray(int size) {
			 return new IdentifiedGeometryObjectAttribute[size];
		 }
	 };
  //end of parcelable
  
  public int describeContents() {

      return 0;

  }
  public void writeToParcel(Parcel dest, int flags) {
  dest.writeStringArray(new String[] { this.attributeName, this.attributeValue, this.attributeDescription });
  // attributeType must be non-null here, because its index is written.
  dest.writeInt(attributeType.index);
  }

 }

 public int describeContents() {

     // No file descriptors are written, so there are no special contents to report.
     return 0;

 }
 
 public void writeToParcel(Parcel dest, int flags) {
	 WKTWriter writer = new WKTWriter();
	 // geometry and geometryAttribute must be non-null, because both are dereferenced while
	 // writing.
	 dest.writeString(writer.write(this.geometry));
	 dest.writeInt(this.geometry.getSRID());
	 dest.writeInt(this.layerSrid);
	 dest.writeString(this.layerProjText);
	 dest.writeLong(this.itemId);
	 dest.writeString(this.layerName);
	 dest.writeString(this.layerDescription);
	 dest.writeBooleanArray(new boolean[] {this.isMeasurementLayer});
	 dest.writeInt(this.geometryAttribute.index);
	 // Each attribute is written as a Parcelable through writeList and rebuilt by its own CREATOR.
	 dest.writeList(attributes);
 }
 //end of parcelable
 
}
