/*
 * Contract that every GPS source implements. It starts and stops reading, reports its state and
 * reading status, describes how it is configured, and supplies its latest packet. GPSService
 * forwards its start, stop and query calls to it.
 */
package pl.com.norveno.android.libs.gps.service;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;

public interface GpsReader {

	/**
	 * Tells callers whether to use getConfigDialog, getConfigActivityIntent, or neither.
	 */
	public enum ConfigType{ NO_CONFIG, CONFIG_DIALOG, CONFIG_ACTIVITY }
	
	public enum GpsReadingStatus {
		READING,
		INTERRUPTED,
		NOT_READING
	}
	
	void startReading();

	void stopReading();
	
	GpsComponentState getState();

	GpsReadingStatus isReading();

	int getNameResId();

	boolean isConfigured();
	
	boolean hasBaseSatellites();

	void setAppContext(Context context);

	ConfigType getConfigType();

	DialogFragment getConfigDialog(Context context, GpsComponentConfigDialogFeedback feedbackCallback);

	Intent getConfigActivityIntent(Context context);

	GpsPacketData getLastGpsPacketData();
}
