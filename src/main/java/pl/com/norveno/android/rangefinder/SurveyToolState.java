package pl.com.norveno.android.rangefinder;

/**
 * States of a survey source's device connection.
 */
public enum SurveyToolState {
	NOT_CONFIGURED, BLUETOOTH_OFF, CONNECTING, CONNECTED, DISCONNECTED, CAN_NOT_CONNECT
}
