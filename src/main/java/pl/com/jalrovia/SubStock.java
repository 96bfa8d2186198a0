/*
 * A stock subdivision record holding document, plan and activity codes and begin and current
 * quantities, passed between Android components as a Parcelable. writeToParcel and the private
 * Parcel constructor move the eight fields in the same order, and CREATOR rebuilds instances from
 * a Parcel.
 */
package pl.com.jalrovia;

import android.os.Parcel;
import android.os.Parcelable;

public class SubStock  implements Parcelable {
	String stockNr;
	String orgDocumentNr;
	String subStockNr;
	float beginQuantity;
	float stockQuantity;
	String planPoz;
	String planType;
	String activityCd;
	
	public SubStock(String stockNr,	String orgDocumentNr, String subStockNr, float beginQuantity,
			float stockQuantity, String planPoz, String planType, String activityCd) {
		this.stockNr = stockNr;
		this.orgDocumentNr = orgDocumentNr;
		this.subStockNr = subStockNr;
		this.beginQuantity = beginQuantity;
		this.stockQuantity = stockQuantity;
		this.planPoz = planPoz;
		this.planType = planType;
		this.activityCd = activityCd;
	}
	
	@Override
	public String toString() {
		// String.valueOf turns a null subStockNr into the text "null", so toString never returns
		// null.
		return String.valueOf(subStockNr);
	}
	
	String getId() {
		return subStockNr;
	}

	@Override
	public int describeContents() {
		// 0 because the parcel holds no file descriptors, only strings and floats.
		return 0;
	}

	
	/**
	 * The write order must match the read order in the Parcel constructor field for field;
	 * changing one without the other shifts every later value.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(stockNr);
		dest.writeString(orgDocumentNr);
		dest.writeString(subStockNr);
		dest.writeFloat(beginQuantity);
		dest.writeFloat(stockQuantity);
		dest.writeString(planPoz);
		dest.writeString(planType);
		dest.writeString(activityCd);
	}

	private SubStock(Parcel in){
		stockNr = in.readString();
		orgDocumentNr = in.readString();
		subStockNr = in.readString();
		beginQuantity = in.readFloat();
		stockQuantity = in.readFloat();
		planPoz = in.readString();
		planType = in.readString();
		activityCd = in.readString();
	}
	
	public static final Parcelable.Creator<SubStock> CREATOR = new Parcelable.Creator<SubStock>() {
		@Override
		public SubStock createFromParcel(Parcel in) {
			return new SubStock(in);
		}

		@Override
		public SubStock[] newArray(int size) {
			return new SubStock[size];
		}
	};
}
