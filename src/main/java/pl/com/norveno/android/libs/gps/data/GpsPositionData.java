package pl.com.norveno.android.libs.gps.data;

/**
 * Extra data of a position (corrections, receiver state) shown in the position info.
 */
public abstract class GpsPositionData {

	public boolean isValid() {
		return true;
	}

	public void appendInfo(StringBuilder builder) {
	}
}
