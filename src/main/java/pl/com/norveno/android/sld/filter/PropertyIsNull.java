/*
 * A comparison that tests a property for null; it adds no state, and each override simply
 * delegates to BinaryComparisonOperator.
 */
package pl.com.norveno.android.sld.filter;

import android.os.Parcel;

public class PropertyIsNull extends BinaryComparisonOperator{

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		super.writeToParcel(parcel, i);
	}

	@Override
	public String getPropertyName() {
		return super.getPropertyName();
	}

	@Override
	public void setPropertyName(String propertyName) {
		super.setPropertyName(propertyName);
	}
}
