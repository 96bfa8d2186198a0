/*
 * Immutable zoom/x/y address of a map tile. It converts between three forms, each with a matching
 * inverse: the "zoom/x/y" path string, a packed 64-bit id and a Parcel. Tiles sort by x, then y,
 * then zoom.
 */
package pl.com.norveno.android.libs.mapdata.tiles;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class TileUrl implements Parcelable, Comparable<TileUrl> {
	
	private final int zoom;
	private final int tileX;
	private final int tileY;
	

	/**
	 * Reads the first three '/'-separated segments as zoom, x and y, so "12/2270/1389" gives zoom
	 * 12, x 2270 and y 1389; later segments are ignored, and a non-numeric segment throws
	 * NumberFormatException.
	 */
	public TileUrl(String url) {
		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('/');
		splitter.setString(url);
		zoom = Integer.valueOf(splitter.next());
		tileX = Integer.valueOf(splitter.next());
		tileY = Integer.valueOf(splitter.next());
	}

	public TileUrl(int zoom, int tileX, int tileY) {
		super();
		this.zoom = zoom;
		this.tileX = tileX;
		this.tileY = tileY;
	}
	
	public TileUrl changeTilePosition(int newX, int newY) {
		return new TileUrl(zoom, newX, newY);
	}
	
	public TileUrl clone() {
		return new TileUrl(zoom, tileX, tileY);
	}
	
	public String getUrlString() {
		return String.valueOf(zoom) + "/" + String.valueOf(tileX) + "/" + String.valueOf(tileY);
	}

	// Packs y and x (28 bits each) and zoom (8 bits) into a single id
	public long getTileId() {
		 // For zoom 3, x 5 and y 2 the id is (3 << 56) | (5 << 28) | 2. getFromId gives back the
		 // same values only for x and y in 0..2^28-1 and zoom in 0..255.
		 long tileId = 0x0000000000000000L;
		 tileId |= tileY & 0xFFFFFFF;
		 tileId |= (long)(tileX & 0xFFFFFFF) << 28;
		 tileId |= (long)(zoom & 0xFF) << 56;
		 return tileId;
	}
	
	public static TileUrl getFromId(long tileId) {
		// The unsigned shift brings zoom back in 0..255 even when the top bit of the id is set.
		int zoom = (int)(tileId >>> 56);
		int tileX = (int)((tileId >>> 28) & 0xFFFFFFF);
		int tileY = (int)(tileId & 0xFFFFFFF);
		return new TileUrl(zoom, tileX, tileY);
	}
	
	public int getTileX() {
		return tileX;
	}
	
	public int getTileY() {
		return tileY;
	}
	
	public int getZoom() {
		return zoom;
	}

	@Override
	public String toString() {
		return getUrlString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Must read the fields in the same order that writeToParcel writes them: x, then y, then zoom.
	 */
	public TileUrl(Parcel in) {
		tileX = in.readInt();
		tileY = in.readInt();
		zoom = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {

		out.writeInt(tileX);
		out.writeInt(tileY);
		out.writeInt(zoom);

	}

	public static final Parcelable.Creator<TileUrl> CREATOR = new Parcelable.Creator<TileUrl>() {
		public TileUrl createFromParcel(Parcel in) {
			return new TileUrl(in);
		}

		public TileUrl[] newArray(int size) {
			return new TileUrl[size];
		}
	};

	@Override
	public int compareTo(TileUrl other) {
		if (tileX < other.tileX) {
			return -1;
		} 
		if (tileX > other.tileX) {
			return 1;
		}
		if (tileY < other.tileY) {
			return -1;
		}
		if (tileY > other.tileY) {
			return 1;
		}
		if (zoom < other.zoom) {
			return -1;
		}
		if (zoom > other.zoom) {
			return 1;
		}
		return 0;
	}
	

}
