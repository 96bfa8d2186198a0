/*
 * Derives RMS errors from a GST sentence and pairs them with a separately supplied PDOP. It
 * reports horizontal RMS as its meter value and never reports itself invalid.
 */
package pl.com.norveno.android.libs.gps.data;

import java.util.Locale;

import pl.com.norveno.android.libs.gps.nmea.GST;

/**
 * This class processes NMEA GST data to provide horizontal, vertical and 3D RMS values.
 */
public class RMSAccuracy implements GpsAccuracy {
	private final double hRMS;
	private final double vRMS;
	private final double d3RMS;
	private final double pdop;

	public RMSAccuracy(GST gst, double pdop) {
		// Horizontal RMS combines the latitude and longitude errors: 3 and 4 give 5.
		this.hRMS = Math.sqrt(gst.latitudeError * gst.latitudeError
				+ gst.longitudeError * gst.longitudeError);
		this.vRMS = gst.heightError;
		// 3D RMS combines horizontal and height error the same way: 5 and 12 give 13.
		this.d3RMS = Math.sqrt(this.hRMS * this.hRMS + this.vRMS * this.vRMS);
		this.pdop = pdop;
	}

	public double getHRMS() {
		return this.hRMS;
	}

	public double get3DRMS() {
		return this.d3RMS;
	}

	@Override
	public double getValueInMeters() {
		return hRMS;
	}

	@Override
	public double getValueInPdop() {
		return pdop;
	}

	@Override
	public String getString() {
		return String.format(Locale.ENGLISH, "PDOP: %.2f\nHRMS: %.2fm",
				this.pdop, this.hRMS);
	}

	@Override
	public boolean isInvalid() {
		return false;
	}

	public String getDetailedString() {
		return String.format(Locale.ENGLISH,
				"PDOP: %.2f\nH RMS: %.2fm\nV RMS: %.2fm\n3D RMS: %.2fm",
				this.pdop, this.hRMS, this.vRMS, this.d3RMS);
	}
}
