package pl.com.norveno.android.sld.filter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An OGC comparison of a feature property with a literal value; the subclass names the
 * comparison. Parcels carry the subclass name first, so CREATOR gives back the same kind.
 */
public abstract class BinaryComparisonOperator implements Parcelable {

	private String propertyName;
	private String propertyValue;

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(getClass().getName());
		parcel.writeString(propertyName);
		parcel.writeString(propertyValue);
	}

	public static final Parcelable.Creator<BinaryComparisonOperator> CREATOR = new Parcelable.Creator<BinaryComparisonOperator>() {
		@Override
		public BinaryComparisonOperator createFromParcel(Parcel parcel) {
			String className = parcel.readString();
			BinaryComparisonOperator operator;
			try {
				operator = (BinaryComparisonOperator) Class.forName(className).newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("Unknown comparison operator: " + className, e);
			}
			operator.propertyName = parcel.readString();
			operator.propertyValue = parcel.readString();
			return operator;
		}

		@Override
		public BinaryComparisonOperator[] newArray(int i) {
			return new BinaryComparisonOperator[i];
		}
	};
}
