/*
 * Immutable distance and bearing pair that can be passed between Android components as a
 * Parcelable. writeToParcel writes distance then bearing, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order.
 */
package pl.com.norveno.android.geo;

import android.os.Parcel;
import android.os.Parcelable;

public class DistanceBearing implements Parcelable{
	public final double distance;
	public final double bearing;
	
	public DistanceBearing(double distance, double bearing) {
		this.distance = distance;
		this.bearing = bearing;
	}
	
	/**
	 * The reads must follow the write order in writeToParcel; swapping them would exchange the two
	 * values.
	 */
	public DistanceBearing(Parcel in) {
		distance = in.readDouble();
		bearing = in.readDouble();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(distance);
		dest.writeDouble(bearing);		
	}
	
	public static final Parcelable.Creator<DistanceBearing> CREATOR
	= new Parcelable.Creator<DistanceBearing>() {
		public DistanceBearing createFromParcel(Parcel in) {
			return new DistanceBearing(in);
		}
		
		public DistanceBearing[] newArray(int size) {
			return new DistanceBearing[size];
		}
	};
}
