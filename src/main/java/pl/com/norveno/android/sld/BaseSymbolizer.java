/*
 * Common base for parcelable style symbolizers. It holds a style name and a minimum and maximum
 * scale, all fixed at construction. Both the Parcel constructor and writeToParcel use the order
 * maxScale, minScale, name.
 */
package pl.com.norveno.android.sld;

import android.os.Parcel;
import android.os.Parcelable;

import pl.com.norveno.android.libs.properties.AppProperties;

public abstract class BaseSymbolizer implements Parcelable {
	private final float maxScale;
	private final float minScale;
	private final String sldName;
	
	protected BaseSymbolizer(String sldName, float minScale, float maxScale) {
		this.sldName = sldName;
		this.minScale = minScale;
		this.maxScale = maxScale;
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes. Subclasses must call this first and then
	 * read their own fields.
	 */
	protected BaseSymbolizer (Parcel in) {
		maxScale = in.readFloat();
		minScale = in.readFloat();
		sldName = in.readString();
	}
	
	public float getMaxScale() {
		return maxScale;
	}

	public float getMinScale() {
		return minScale;
	}

	public String getSldName() {
		return sldName;
	}
	
	/**
	 * The directory comes from the shared AppProperties instance at each call, not from this
	 * object's state.
	 */
	protected String getSldDirPath()
	{
		return AppProperties.getInstance().getAppPath();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(maxScale);
	    dest.writeFloat(minScale);
	    dest.writeString(sldName);
	}
	
}
