/*
 * Lists the logic operators that join filter parts, and makes them Parcelable by writing each
 * constant's ordinal as an int and reading it back by index into values().
 */
package pl.com.norveno.android.sld.filter;

import android.os.Parcel;
import android.os.Parcelable;

public enum BinaryLogicOperator implements Parcelable {
	AND, OR, NOT, NULL;

	public static final Parcelable.Creator<BinaryLogicOperator> CREATOR = new Parcelable.Creator<BinaryLogicOperator>() {

		public BinaryLogicOperator createFromParcel(Parcel source) {
			// Any reordering or insertion of constants shifts the ordinals, so the writer and the
			// reader must use the same constant order.
			return values()[source.readInt()];
		}

		public BinaryLogicOperator[] newArray(int size) {
			return new BinaryLogicOperator[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.ordinal());
	}
}
