package pl.com.norveno.android.libs.mapdata.geo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point in map units (or screen pixels, depending on the caller); x and y are public.
 */
public class MapPoint implements Parcelable {

	public static final MapPoint ZERO_POINT = new MapPoint(0, 0);

	public double x;
	public double y;

	public MapPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public MapPoint(MapPoint point) {
		this(point.x, point.y);
	}

	protected MapPoint(Parcel in) {
		this(in.readDouble(), in.readDouble());
	}

	/**
	 * A NaN or infinite coordinate makes the point invalid.
	 */
	public boolean isInvalid() {
		return Double.isNaN(x) || Double.isNaN(y) || Double.isInfinite(x) || Double.isInfinite(y);
	}

	/**
	 * Equal when both are null or both have the same coordinates.
	 */
	public static boolean equals(MapPoint a, MapPoint b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.x == b.x && a.y == b.y;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MapPoint && equals(this, (MapPoint) o);
	}

	@Override
	public int hashCode() {
		return Double.valueOf(x).hashCode() * 31 + Double.valueOf(y).hashCode();
	}

	@Override
	public String toString() {
		return "MapPoint(" + x + ", " + y + ")";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(x);
		dest.writeDouble(y);
	}

	public static final Creator<MapPoint> CREATOR = new Creator<MapPoint>() {
		@Override
		public MapPoint createFromParcel(Parcel in) {
			return new MapPoint(in);
		}

		@Override
		public MapPoint[] newArray(int size) {
			return new MapPoint[size];
		}
	};
}
