/*
 * Holds the preference keys for RTK settings, each key string equal to its field name, plus the
 * GpsConnection choice between USB and Bluetooth.
 */
package pl.com.norveno.android.libs.rtk;

public class RtkConstants {

	public static final String rtkUseRover = "rtkUseRover";
	public static final String rtkUser = "rtkUser";
	public static final String rtkPassword = "rtkPassword";
	public static final String rtkAddress = "rtkAddress";
	public static final String rtkPort = "rtkPort";
	public static final String rtkMountpoint = "rtkMountpoint";
	public static final String rtkMeasureMode = "rtkMeasureMode";
	public static final String rtkGpsConnection = "rtkGpsConnection";
	public static final String rtkSendPositionEvery = "rtkSendPositionEvery";
	public static final String rtkSaveToFile = "rtkSaveToFile";
	public static final String rtkSignalMaskOption = "rtkSignalMaskOption";
	public static final String rtkNTRIPConnection = "rtkNTRIPConnection";
	public static final String rtkSelectedGNSS = "rtkSelectedGNSS";
	/**
	 * The two ways a GPS receiver can be connected for RTK.
	 */
	public enum GpsConnection {
		USB, BLUETOOTH
	}
}
