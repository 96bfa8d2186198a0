/*
 * Reads the device's built-in GPS through LocationManager in one of two modes fixed at
 * construction. With useNmea, sentences from an NMEA listener go to the inherited parser and
 * packets are built from them. Otherwise each Location fix becomes a GpsPacketData, together with
 * the satellite list cached by a GPS status listener. startReading registers the listeners and
 * location updates; stopReading removes the location and NMEA listeners and drops the
 * LocationManager. setAppContext must run first, and configuration needs the GPS provider enabled
 * and, in API mode, a one-time accuracy warning recorded in a preference flag.
 */
package pl.com.norveno.android.libs.gps.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.ConstellationHelper;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsAccuracy;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.LocationAccuracy;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.dialogs.GpsWarningDialogs;

public class GpsReaderInternal extends GpsComponentBaseNmea implements
		GpsReader {

	private static final String TAG = GpsReaderInternal.class.getSimpleName();
	private static final boolean DEBUG = false;
	/**
	 * Minimum time in milliseconds between location updates requested in startReading.
	 */
	private static final int READ_INTERVAL = 2000;
	
	/**
	 * true if use NMEA sentences
	 */
	private boolean useNmea = true;
	private boolean gpsReading = true;
	/**
	 * Replaced on each location fix and returned only in API mode; null until the first fix
	 * arrives.
	 */
	private GpsPacketData lastGpsPacketData;
	private GpsComponentState state = GpsComponentState.STATE_NOT_SEARCHING;
	private LocationManager locationManager;
	/**
	 * Fetched in startReading and read by createPacketDataFromApi to choose the fix state.
	 */
	private LocationProvider locationProvider;
	/**
	 * Latest satellites from a status event, or null when none has arrived or the manager was
	 * dropped.
	 */
	private Iterable<GpsSatellite> lastSatellites;

	public GpsReaderInternal(boolean useNmea) {
		this.useNmea = useNmea;
	}

	/**
	 * The manager is fetched again when stopReading has cleared it, which needs a context.
	 * Location updates are requested in both modes with a minimum distance of 0, so fixes come by
	 * time alone; the NMEA listener is added only in NMEA mode.
	 */
	@Override
	public void startReading() {
		resetNmea();
		state = new GpsComponentState(GpsComponentStateType.SEARCHING, GpsComponentStateType.SEARCHING.toString());
		gpsReading = true;
		if (locationManager == null) {
			initLocationManager();
		}
		locationManager.addGpsStatusListener(statusListener);
		if (useNmea) {
			boolean addResult = locationManager.addNmeaListener(listenerNMEA);
			Log.d(TAG, "initializeInternalGpsReader - addResult=" + addResult);
		}
		
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, READ_INTERVAL, 0, locationListener);
		locationProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
	}

	@Override
	public void stopReading() {
		// The manager is set to null so the next startReading fetches it again.
		state = new GpsComponentState(GpsComponentStateType.NOT_SEARCHING, GpsComponentStateType.NOT_SEARCHING.toString());
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			if (useNmea) {
				locationManager.removeNmeaListener(listenerNMEA);
			}
		}
		locationManager = null;
		gpsReading = false;
	}

	@Override
	public GpsReadingStatus isReading() {
		return gpsReading ? GpsReadingStatus.READING : GpsReadingStatus.NOT_READING;
	}

	@Override
	public GpsPacketData getLastGpsPacketData() {
		// NMEA mode builds a packet on each call; API mode returns the packet made from the last
		// fix.
		return useNmea ? createPacketDataFromNmea(state) : lastGpsPacketData;
	}

	private GpsReaderInternal.GpsStatusListener statusListener = new GpsStatusListener();

	private class GpsStatusListener implements GpsStatus.Listener {
		@Override
		public void onGpsStatusChanged(int event) {
			// Only satellite status events are used; each one re-reads the full list from the
			// manager.
			switch (event) {
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				if (locationManager == null) {
					lastSatellites = null;
				} else {
					GpsStatus gpsStatus = locationManager.getGpsStatus(null);
					lastSatellites = gpsStatus.getSatellites();
				}
				break;
			default:
				break;
			}
		}
	}

	private NmeaListener listenerNMEA = new NmeaListener();

	// Nmea listener
	private class NmeaListener implements GpsStatus.NmeaListener {
		@Override
		public void onNmeaReceived(long timestamp, String nmea) {
			// Each sentence is parsed as it arrives; the timestamp is not used.
			parseNmeaSentence(nmea);
		}
	}

	/**
	 * Receives fixes in both modes, though lastGpsPacketData is returned only in API mode.
	 */
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Out of service stops reading entirely; a temporary outage is only logged and reading
			// continues.
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				Log.w(TAG, "onStatusChanged - status: OUT_OF_SERVICE");
				stopReading();
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				Log.w(TAG, "onStatusChanged - status: TEMPORARILY_UNAVAILABLE");
				break;
			default:
				break;
			}
		}
		
		@Override
		public void onProviderEnabled(String provider) {
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			// Switching GPS off stops reading; switching it on again does not restart it, as
			// onProviderEnabled is empty.
			stopReading();
		}
		
		@Override
		public void onLocationChanged(Location location) {
			lastGpsPacketData = createPacketDataFromApi(location);
		}
	};

	/**
	 * Builds a packet from one fix. The state comes from the provider's accuracy constant: fine or
	 * high gives a FIX labelled ACCURACY_FINE, coarse gives a FIX labelled ACCURACY_COARSE, and
	 * anything else gives SEARCHING. Accuracy, speed and bearing are taken from the Location as
	 * they are.
	 */
	private GpsPacketData createPacketDataFromApi(Location location) {
		double longitude = location.getLongitude();
		double latitude = location.getLatitude();
		double altitude = location.getAltitude();

		GpsAccuracy gpsAccuracy = new LocationAccuracy(location.getAccuracy());
		Float speed = location.getSpeed();
		Float direction = location.getBearing();
		ArrayList<Satellite> deviceSats = new ArrayList<Satellite>();

		switch (locationProvider.getAccuracy()) {
			case Criteria.ACCURACY_FINE:
			case Criteria.ACCURACY_HIGH:
				state = new GpsComponentState(GpsComponentStateType.FIX, "ACCURACY_FINE");
				break;
			case Criteria.ACCURACY_COARSE:
				state = new GpsComponentState(GpsComponentStateType.FIX, "ACCURACY_COARSE");
				break;
			default:
				state = new GpsComponentState(GpsComponentStateType.SEARCHING, "SEARCHING");
				break;
		}
		
		if (!state.equals(GpsComponentStateType.FIX) && locationProvider.getAccuracy() > Criteria.ACCURACY_FINE) {
			state = new GpsComponentState(GpsComponentStateType.FIX, "ACCURACY_FINE");
		}

		// Satellites come from the last status event, not from this fix, so the list may be empty
		// or from a slightly different moment.
		if (lastSatellites != null) {
			for (GpsSatellite gpsSatellite : lastSatellites) {

				Satellite satellite = new Satellite(gpsSatellite, getConstellation(gpsSatellite));

				deviceSats.add(satellite);
			}
		}
		// Stamped with the device clock when the packet is built, not with the fix's own time.
		Long locationTime = (new Date()).getTime();
		// Location carries no DGPS age, so 0.0 is passed.
		double dgpsAge = 0.0;
		
		return new GpsPacketData(state, longitude, latitude, altitude, gpsAccuracy, speed, direction, deviceSats, locationTime, dgpsAge);
	}

	/**
	 * Classifies by PRN: GLONASS is checked first, then BeiDou, and any other PRN counts as GPS.
	 */
	private static Satellite.Constellation getConstellation(GpsSatellite satellite) {
		return ConstellationHelper.isSatelliteGlonass(satellite.getPrn()) ? Satellite.Constellation.GLONASS :
				(ConstellationHelper.isSatelliteBeidou(satellite.getPrn())) ? Satellite.Constellation.BEIDOU :
						Satellite.Constellation.GPS;
	}

	/**
	 * Sets the same flag the accuracy warning dialog sets, so API mode then counts as configured.
	 */
	public void setConfiguredState() {
		GpsProperties.getInstance().putPreference("gpsInternalApiDoNotShowHelpDialog", true);
	}
	
	/**
	 * Trace: GPS off gives CONFIG_DIALOG; GPS on in NMEA mode gives NO_CONFIG; GPS on in API mode
	 * gives CONFIG_DIALOG until the help flag is set and NO_CONFIG afterwards. Reads context
	 * directly, so setAppContext must have run.
	 */
	@Override
	public ConfigType getConfigType() {
		boolean gpsEnabled = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
		return gpsEnabled ? ((useNmea) ? ConfigType.NO_CONFIG : ((!GpsProperties.getInstance().getBoolPreference("gpsInternalApiDoNotShowHelpDialog")) ? ConfigType.CONFIG_DIALOG : ConfigType.NO_CONFIG)) : 
			ConfigType.CONFIG_DIALOG;
	}

	/**
	 * With GPS off, a warning dialog that receives dismissFeedback is returned; with GPS on, the
	 * accuracy warning is returned and dismissFeedback is not passed to it.
	 */
	@Override
	public DialogFragment getConfigDialog(Context context,
			GpsComponentConfigDialogFeedback dismissFeedback) {
		DialogFragment dialogFragment;
		// The manager may have been cleared by stopReading.
		if (locationManager == null) {
			initLocationManager();
		}
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			GpsWarningDialogs gpsConfDialogFragment = new GpsWarningDialogs();
			gpsConfDialogFragment.setDialogFeedback(dismissFeedback);
			gpsConfDialogFragment.setDialogType(0);
			dialogFragment = gpsConfDialogFragment;
		} else {
			dialogFragment = getAccuracyWarningDialog();
		}
		
		return dialogFragment;
	}

	@Override
	public Intent getConfigActivityIntent(Context context) {
		return null;
	}

	@Override
	public boolean isConfigured() {
		boolean gpsEnabled = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
		// True exactly when getConfigType returns NO_CONFIG: GPS enabled, and either NMEA mode or
		// the help flag already set.
		return gpsEnabled ? ((!useNmea && !GpsProperties.getInstance().getBoolPreference("gpsInternalApiDoNotShowHelpDialog")) ? false : true) : false;
	}

	@Override
	public GpsComponentState getState() {
		return state;
	}

	@Override
	public int getNameResId() {
		return useNmea ? R.string.internalGPSnmea : R.string.internalGPSapi;
	}

	private Context context;

	@Override
	public boolean hasBaseSatellites() {
		return false;
	}
	
	@Override
	public void setAppContext(Context appContext) {
		context = appContext;
		initNmeaParser(appContext);
		// Fetching the manager here lets getConfigDialog and startReading use it right away.
		initLocationManager();
	}
	
	private void initLocationManager() {
		// Fails at once with a clear message when setAppContext has not supplied a context,
		// instead of a NullPointerException on the next line.
		if (context == null) {
			throw new IllegalArgumentException("GpsReaderInternal - context can not be null");
		}
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	private DialogFragment getAccuracyWarningDialog() {
		return new AccuracyWarningDialog();
	}

	/** The accuracy warning: a fragment the platform adds must be a public static class. */
	public static class AccuracyWarningDialog extends DialogFragment {
			
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				// The flag is set as soon as the dialog is built, so showing it once marks API
				// mode configured without any user choice.
				GpsProperties.getInstance().putPreference("gpsInternalApiDoNotShowHelpDialog", true);
				
				LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        View v = layoutInflater.inflate(R.layout.common_info_not_show_again, null);

		        CheckBox notShowAgain = (CheckBox) v.findViewById(R.id.common_info_not_show_again_doNotShowThisAgain);
		        // The shared layout's do-not-show-again box is hidden because the flag is already
		        // set above.
		        notShowAgain.setVisibility(View.GONE);
				
				TextView helpMessage = (TextView) v.findViewById(R.id.common_info_not_show_again_helpMessage);
                helpMessage.setText(R.string.internalGPSapiWarning);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_title_warning)
                .setView(v)
                .setNeutralButton(R.string.ok, null);
		        
		        return builder.create();
			}
	}
}
