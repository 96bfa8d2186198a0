/*
 * Parcelable holder for one attribute filter: a value with a comparison sign, a list of values, or
 * a multimedia flag, each set by its own constructor. The parcel constructor reads fields in
 * exactly the order writeToParcel writes them: value, sign, values, then the flag byte.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AttributesFilterValues implements Parcelable{

	String value;
	String sign;
	ArrayList<String> values;
	boolean getMultimedia;

	public AttributesFilterValues(ArrayList<String> values) {
		this.values = values;
	}

	public AttributesFilterValues(String value, String sign) {
		this.value = value;
		this.sign = sign;
	}

	public AttributesFilterValues(boolean getMultimedia) {
		this.getMultimedia = getMultimedia;
	}

	private AttributesFilterValues(Parcel in) {
		value = in.readString();
		sign = in.readString();
		// values is a new list after unparcelling, whichever constructor built the sender.
		values = new ArrayList<String>();
		in.readStringList(values);
		// The boolean travels as a byte, 1 for true and 0 for false.
		getMultimedia = in.readByte() != 0;
	}

	public void setAttributesFilterValues(ArrayList<String> values){
		this.values = values;
	}

	public void setAttributesFilterValue(String value){
		this.value = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(value);
		dest.writeString(sign);
		dest.writeStringList(values);
		dest.writeByte((byte) (getMultimedia ? 1 : 0));
	}
	
	public static final Parcelable.Creator<AttributesFilterValues> CREATOR
			= new Parcelable.Creator<AttributesFilterValues>() {
		public AttributesFilterValues createFromParcel(Parcel in) {
			return new AttributesFilterValues(in);
		}

		public AttributesFilterValues[] newArray(int size) {
			return new AttributesFilterValues[size];
		}
	};
	
}
