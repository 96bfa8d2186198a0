/*
 * Holds one layer attribute's name, description, current text value, type, allowed values, maximum
 * length and required and visible flags, and lets it cross Android Parcel boundaries.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, and CREATOR
 * gives the framework access to that constructor when rebuilding objects or arrays.
 */
package pl.com.norveno.android.amldata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class LayerAttributeValue implements Parcelable{
	private String attrName;
	private String attrDescription;
	private String attrTextValue;
	/**
	 * Defaults to -1 when no length is given; setAttrTextValue does not check values against it.
	 */
	private int attrMaxLength = -1;
	private LayerVectorAttributeType attrType;
	private List<String> attrDictionary;
    private boolean required;
    private boolean visible;

	public static final Parcelable.Creator<LayerAttributeValue> CREATOR = new Parcelable.Creator<LayerAttributeValue>()
	{
	    public LayerAttributeValue createFromParcel(Parcel in)
	    {
	        return new LayerAttributeValue(in);
	    }

	    public LayerAttributeValue[] newArray(int size)
	    {
	        return new LayerAttributeValue[size];
	    }
	};
	
    public LayerAttributeValue(Parcel in)
    {
    	// The array length must equal the three strings writeToParcel sends, in the order
    	// description, name, then text value.
    	String[] data = new String[3];
    	in.readStringArray(data);
        this.attrDescription = data[0];
        this.attrName = data[1];
        this.attrTextValue = data[2];    
        this.attrType = LayerVectorAttributeType.getAttibuteType(in.readInt());
        this.attrDictionary = new ArrayList<String>();
        // Always a non-null list after unparcelling, because writeToParcel sends an empty list in
        // place of null.
        in.readStringList(this.attrDictionary);
        this.attrMaxLength = in.readInt();
        // Booleans travel as ints, with 1 meaning true and any other value false.
        this.required = in.readInt() == 1 ? true : false;
        this.visible = in.readInt() == 1 ? true : false;
    }

    
    public LayerAttributeValue(String attrDescription, String attrName, String attrTextValue,
	    		int attrMaxLength, LayerVectorAttributeType attrType,
                boolean required, boolean visible, List<String> attrDictionary) {
			this.attrDescription = attrDescription;
    	this.attrName = attrName;
		this.attrTextValue = attrTextValue;
		this.attrType = attrType;
		// The caller's list is stored as given, so later changes to it show through
		// getAttrDictionary.
		this.attrDictionary = attrDictionary;
		this.attrMaxLength = attrMaxLength;
        this.required = required;
        this.visible = visible;
	}

	public String getAttrName() {
		return attrName;
	}

	public String getAttrTextValue() {
		return attrTextValue;
	}
	
	public List<String> getAttrDictionary() {
		return attrDictionary;
	}


	public LayerVectorAttributeType getAttrType() {
		return attrType;
	}
	
	public void setAttrTextValue(String newValue){
		this.attrTextValue = newValue;
	}

	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[] {this.attrDescription, 
				this.attrName, this.attrTextValue});
		// Only the type's index is sent; the reading side rebuilds the type from it with
		// getAttibuteType.
		dest.writeInt(this.attrType.index);
		
		if(this.attrDictionary != null){
			dest.writeStringList(this.attrDictionary);
		}
		else{
			dest.writeStringList(new ArrayList<String>());
		}
		dest.writeInt(this.attrMaxLength);
        dest.writeInt(this.required ? 1 : 0);
        dest.writeInt(this.visible ? 1 : 0);
	}


	public String getAttrDescription() {
		return attrDescription;
	}


    public int getAttrMaxLength() {
        return attrMaxLength;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isVisible() {
        return visible;
    }
}
