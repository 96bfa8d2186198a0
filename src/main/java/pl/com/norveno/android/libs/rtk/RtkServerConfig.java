/*
 * Immutable set of RTK server parameters: base connection type, positioning mode, device id, RTCM
 * version, position-sending flag, rover flag and satellite systems.
 */
package pl.com.norveno.android.libs.rtk;

public class RtkServerConfig {

	/**
	 * Accepted values for baseStationConnectionType: an NTRIP link or a direct IP link.
	 */
	public static final int BASE_STATION_CONNECTION_NTRIP = 0;
	public static final int BASE_STATION_CONNECTION_DIRECT_IP = 1;

	private final int baseStationConnectionType;
	private final int positioningMode;
	private final int rtkDeviceId;
	private final int rtcmVersion;
	private final boolean sendPosition;
	private final int withRover;
	private final int systems;

	public RtkServerConfig(
			int baseStationConnectionType,
			int positioningMode,
			int rtkDeviceId,
			int withRover,
			int systems) {
		// Defaults to RTCM version 3 with sendPosition turned off.
		this(baseStationConnectionType,
				positioningMode,
				rtkDeviceId,
				3 /* version 3*/,
				false,
				withRover,
				systems);
	}

	public RtkServerConfig(
			int baseStationConnectionType,
			int positioningMode,
			int rtkDeviceId,
			int rtcmVersion,
			boolean sendPosition,
			int withRover,
			int systems) {
		this.baseStationConnectionType = baseStationConnectionType;
		this.positioningMode = positioningMode;
		this.rtkDeviceId = rtkDeviceId;
		this.rtcmVersion = rtcmVersion;
		this.sendPosition = sendPosition;
		this.withRover = withRover;
		this.systems = systems;
	}
}
