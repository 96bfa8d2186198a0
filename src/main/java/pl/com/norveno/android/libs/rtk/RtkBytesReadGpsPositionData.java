/*
 * Adds a received-byte count to other position data: appendInfo writes the wrapped data's info if
 * there is any, then the base class info, then an "RXB:" line with bytesRead made human-readable
 * by SizePresenter.
 */
package pl.com.norveno.android.libs.rtk;

import pl.com.norveno.android.libs.commons.util.SizePresenter;
import pl.com.norveno.android.libs.gps.data.GpsPositionData;

public class RtkBytesReadGpsPositionData extends GpsPositionData {
	private final GpsPositionData wrappedData;
	private final long bytesRead;

	public RtkBytesReadGpsPositionData(GpsPositionData wrappedData, long bytesRead) {
		this.wrappedData = wrappedData;
		this.bytesRead = bytesRead;
	}

	@Override
	public void appendInfo(StringBuilder builder) {
		if (wrappedData != null) {
			wrappedData.appendInfo(builder);
		}
		super.appendInfo(builder);
		builder.append("\nRXB: ").append(SizePresenter.humanReadableByteCount(bytesRead, true));
	}
}
