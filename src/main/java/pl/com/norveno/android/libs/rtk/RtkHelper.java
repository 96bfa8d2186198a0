/*
 * Static helpers linking RTK solver output to the shared GPS model. The connection type is read
 * from GpsProperties, an RtkState becomes a FIX or SEARCHING component state, base satellites are
 * merged into a packet, and satellite system names become an RtklibManager bitmask.
 */
package pl.com.norveno.android.libs.rtk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsAdvancedPacketData;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;

public class RtkHelper {

	/**
	 * A missing or empty preference defaults to BLUETOOTH. Any other text must match an enum
	 * constant name exactly, or valueOf throws IllegalArgumentException.
	 */
	public static RtkConstants.GpsConnection getCurrentGpsType() {
		String gpsTypeStr = GpsProperties.getInstance().getPreference("rtkGpsConnection"); //$NON-NLS-1$

		return TextUtils.isEmpty(gpsTypeStr) ? RtkConstants.GpsConnection.BLUETOOTH
				: RtkConstants.GpsConnection.valueOf(gpsTypeStr);
	}

	/**
	 * Returns data unchanged when rtkState is null. Otherwise each base satellite whose PRN
	 * matches a device satellite is marked inFix and takes the first match's azimuth and
	 * elevation. A GpsAdvancedPacketData is then built with the larger differential age, so RTK
	 * 1.5 against a packet's 0.8 gives 1.5.
	 */
	public static GpsPacketData appendRtkDataToState(GpsPacketData data, RtkState rtkState) {
		GpsComponentState gpsState = componentStateFromRtkState(rtkState);

		if (gpsState != null) {
			ArrayList<Satellite> baseSats = rtkState.GetBaseSatelites();
			if (baseSats != null && data.deviceSats != null) {
				for (Satellite satellite : baseSats) {
					for (Satellite devSat : data.deviceSats) {
						if (devSat.prn != null && devSat.prn.equals(satellite.prn)) {
							satellite.inFix = true;
							satellite.azimuth = devSat.azimuth;
							satellite.elevation = devSat.elevation;
							break;
						}
					}
				}
			}
			data = new GpsAdvancedPacketData(
					data.state,
					data.longitude,
					data.latitude,
					data.altitude,
					data.accuracy,
					data.speed,
					data.bearing,
					data.deviceSats,
					data.locationTime,
					baseSats,
					rtkState.getAgeOfDifferential() > data.dgpsAge ? rtkState.getAgeOfDifferential() : data.dgpsAge,
					rtkState.getBaseBytesRead()
					);
		}

		return data;
	}

	public static GpsComponentState componentStateFromRtkState(RtkState rtkState) {
		if (rtkState == null) {
			return null;
		}

		GpsComponentStateType currState = GpsComponentStateType.FIX;
		double x = rtkState.GetPosition().x;
		double y = rtkState.GetPosition().y;
		// Coordinates of exactly 0 or -90 degrees count as no position, so (0.0, 21.0) gives
		// SEARCHING even when the status is FIX.
		if (x == 0.0 || y == 0.0 || x == -90.0 || y == -90.0 || rtkState.GetStatus() == SolutionStatus.NONE) {
			currState = GpsComponentStateType.SEARCHING;
		}

		return new GpsComponentState(currState, rtkState.GetStatusText());
	}

	public static int getRtkSatelliteSystems(List<String> systems) {
		int ret = 0;
		if (systems.contains("GPS")) {
			ret |= RtklibManager.SYS_GPS;
		}
		if (systems.contains("SBAS")) {
			ret |= RtklibManager.SYS_SBS;
		}
		if (systems.contains("GLONASS")) {
			ret |= RtklibManager.SYS_GLO;
		}
		if (systems.contains("GALILEO")) {
			ret |= RtklibManager.SYS_GAL;
		}
		if (systems.contains("QZS")) {
			ret |= RtklibManager.SYS_QZS;
		}
		if (systems.contains("BeiDou")) {
			ret |= RtklibManager.SYS_CMP;
		}
		// Names are matched case-sensitively. A list containing none of them, including an empty
		// list, selects SYS_ALL, while [GPS, GLONASS] gives SYS_GPS | SYS_GLO.
		if (ret == 0) {
			ret |= RtklibManager.SYS_ALL;
		}

		return ret;
	}

}
