/*
 * Pairs a media request URI with a column name as an immutable Parcelable. writeToParcel and the
 * Parcel constructor must handle the fields in the same order, URI then string.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class MultimediaObjectRequest implements Parcelable {

	public final Uri multimediaRequestUri;
	public final String multimediaColumn;

	public MultimediaObjectRequest(Uri multimediaRequestUri, String multimediaColumn) {
		this.multimediaRequestUri = multimediaRequestUri;
		this.multimediaColumn = multimediaColumn;
	}

	public MultimediaObjectRequest(Parcel in) {
		// Uri's class loader is passed so the stored Uri can be rebuilt from the parcel.
		this.multimediaRequestUri = in.readParcelable(Uri.class.getClassLoader());
		this.multimediaColumn = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(multimediaRequestUri, flags);
		dest.writeString(multimediaColumn);
	}

	/**
	 * Android looks up this static CREATOR field to rebuild instances from a Parcel, delegating to
	 * the Parcel constructor.
	 */
	public static final Parcelable.Creator<MultimediaObjectRequest> CREATOR = new Parcelable.Creator<MultimediaObjectRequest>() {
		@Override
		public MultimediaObjectRequest createFromParcel(Parcel in) {
			return new MultimediaObjectRequest(in);
		}

		@Override
		public MultimediaObjectRequest[] newArray(int size) {
			return new MultimediaObjectRequest[size];
		}
	};
}
