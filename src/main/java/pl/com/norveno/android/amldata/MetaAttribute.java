/*
 * Holds one attribute definition (name, description, type, nillable flag, allowed values,
 * visibility) and carries it between Android components through a Parcel. writeToParcel and the
 * Parcel constructor must use the same order: a string array of name, description and nillable,
 * then the serialized type, then the value list, then a one-element boolean array for visible.
 * CREATOR is the entry point that Parcel uses to rebuild instances.
 */
package pl.com.norveno.android.amldata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

/**
 * Klasa wykorzystywana przy tworzeniu atrybutow mapy docelowymi warosciami
 */
public class MetaAttribute implements Parcelable {

    public final String attrName;
    public final String attrDescription;
    public final LayerVectorAttributeType attrType;
    public final String nillable;
    public final List<String> attributeValues;
    public final boolean visible;

    public MetaAttribute(String attrName, String attrDescription, LayerVectorAttributeType attrType, String nillable, List<String> attrValues, boolean visible) {
        super();
        this.attrName = attrName;
        this.attrDescription = attrDescription;
        this.attrType = attrType;
        this.nillable = nillable;
        // The list reference is kept as given, so later changes to the caller's list show here.
        this.attributeValues = attrValues;
        this.visible = visible;

    }

    public MetaAttribute(Parcel in) {
        // Sized 3 to match the three strings written by writeToParcel.
        String[] data = new String[3];
        in.readStringArray(data);
        // An unparcelled instance always gets its own new ArrayList, filled by readList below.
        attributeValues = new ArrayList<String>();
        this.attrName = data[0];
        this.attrDescription = data[1];
        this.nillable = data[2];
        this.attrType = (LayerVectorAttributeType) in.readSerializable();

        in.readList(attributeValues, null);

        boolean[] boolValues = new boolean[1];
        in.readBooleanArray(boolValues);
        this.visible = boolValues[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{this.attrName, this.attrDescription, this.nillable});
        dest.writeSerializable(this.attrType);
        dest.writeList(this.attributeValues);
        dest.writeBooleanArray(new boolean[]{this.visible});
    }

    public static final Parcelable.Creator<MetaAttribute> CREATOR = new Parcelable.Creator<MetaAttribute>() {
        @Override
        public MetaAttribute createFromParcel(Parcel in) {
            return new MetaAttribute(in);
        }

        @Override
        public MetaAttribute[] newArray(int size) {
            return new MetaAttribute[size];
        }
    };

}
