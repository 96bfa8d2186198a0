/*
 * Shows the satellites from the latest GPS packet as a constellation view, an SNR chart and
 * per-system counts. In rover mode the list is the receiver's own satellites; in base mode it is
 * the base station's satellites from an advanced packet. The mode comes from the arguments or from
 * saved state. Updates arrive through onDataChanged from the GPS component and are dropped unless
 * the fragment is between onResume and onPause. The loading indicator stays until the first
 * non-null satellite list arrives, or is hidden at once when GPS is marked inactive. The close
 * button finishes the host activity.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.gps.GpsMapComponent.GpsDataChangedListener;
import pl.com.norveno.android.libs.gps.data.GpsAdvancedPacketData;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.view.GpsConstellationView;
import pl.com.norveno.android.view.GpsSNRChartView;

public class GpsStatusSatsFragment extends Fragment implements GpsDataChangedListener, OnClickListener {

	private static final String DEFAULT_SATS_TEXT = "0";
	public static final String SATELLITE_SHOWING_MODE = "satelliteShowingMode";
	public static final String GPS_ACTIVE = "gpsActive";
	/**
	 * These are the values stored under SATELLITE_SHOWING_MODE; with any other value onDataChanged
	 * finds no satellite list and changes nothing.
	 */
	public static final int ROVER_SATELLITES = 0;
	public static final int BASE_SATELLITES = 1;
	private GpsConstellationView constelationView;
	private GpsSNRChartView snrChartView;
	private View loadingView;
	private boolean loadingData;
	private int satelliteShowingMode;

	private TextView gpsSatellites;
	private TextView glonassSatellites;
	private TextView beidouSatellites;
	private TextView galileoSatellites;
	private TextView allSatellites;
	private boolean gpsActive;
	/**
	 * True only while resumed; onDataChanged returns early otherwise, so the views are not touched
	 * while the fragment is paused.
	 */
	private boolean isReady = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gps_satellite_status, container, false);

		constelationView = (GpsConstellationView) view.findViewById(R.id.constelation_view);
		snrChartView = (GpsSNRChartView) view.findViewById(R.id.snr_chart_view);
		loadingView = view.findViewById(R.id.loading_gps);
		loadingData = true;

		gpsSatellites = (TextView) view.findViewById(R.id.gps_sats);
		glonassSatellites = (TextView) view.findViewById(R.id.glonass_sats);
		beidouSatellites = (TextView) view.findViewById(R.id.beidou_sats);
		galileoSatellites = (TextView) view.findViewById(R.id.galileo_sats);
		allSatellites = (TextView) view.findViewById(R.id.all_sats);

		view.findViewById(R.id.close).setOnClickListener(this);

		// The instance is kept across configuration changes, so the fields survive alongside the
		// values written in onSaveInstanceState.
		setRetainInstance(true);

		// A saved bundle takes precedence, and the fragment arguments are read only on a fresh
		// creation; the reads below dereference whichever bundle is chosen, so one of the two has
		// to be present.
		Bundle arguemnts = savedInstanceState;
		if (savedInstanceState == null) {
			arguemnts = getArguments();
		}
		// When a key is missing, the mode defaults to rover satellites and GPS defaults to active.
		satelliteShowingMode = arguemnts.getInt(SATELLITE_SHOWING_MODE, ROVER_SATELLITES);
		gpsActive = arguemnts.getBoolean(GPS_ACTIVE, true);

		if (!gpsActive) {
			setGpsDisabled(view);
		}

		// Every count starts at "0" and keeps that value until the first accepted update replaces
		// it.
		gpsSatellites.setText(DEFAULT_SATS_TEXT);
		glonassSatellites.setText(DEFAULT_SATS_TEXT);
		beidouSatellites.setText(DEFAULT_SATS_TEXT);
		galileoSatellites.setText(DEFAULT_SATS_TEXT);
		allSatellites.setText(DEFAULT_SATS_TEXT);

		return view;
	}

	private void setGpsDisabled(View view) {
		loadingView.setVisibility(View.GONE);
		view.findViewById(R.id.no_gps_error).setVisibility(View.VISIBLE);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(SATELLITE_SHOWING_MODE, satelliteShowingMode);
		outState.putBoolean(GPS_ACTIVE, gpsActive);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		isReady = true;
	}

	@Override
	public void onPause() {
		isReady = false;
		super.onPause();
	}

	/**
	 * Counts satellites per constellation in one pass. Any satellite that is not GLONASS, BeiDou
	 * or Galileo, including one with a null constellation, is counted as GPS. Example: two
	 * GLONASS, one Galileo and three others give glonass 2, galileo 1, gps 3 and all 6.
	 */
	private void updateSatelliteSummary(List<Satellite> satellites) {
		int all = 0, gps = 0, beidou = 0, glonass = 0, galileo = 0;

		for (Satellite satellite : satellites) {
			all++;
			if (Satellite.Constellation.GLONASS.equals(satellite.constellation)) {
				glonass++;
			}
			else if (Satellite.Constellation.BEIDOU.equals(satellite.constellation))
				beidou++;
			else if (Satellite.Constellation.GALILEO.equals(satellite.constellation))
				galileo++;
			else
				gps++;
		}

		gpsSatellites.setText(String.valueOf(gps));
		beidouSatellites.setText(String.valueOf(beidou));
		galileoSatellites.setText(String.valueOf(galileo));
		glonassSatellites.setText(String.valueOf(glonass));
		allSatellites.setText(String.valueOf(all));
	}

	@Override
	public void onDataChanged(GpsMapComponent gpsComponent) {
		if (!isReady)
			return;

		GpsPacketData gpsPacketData = gpsComponent.getLastGpsPacket();
		List<Satellite> satellites = null;

		// Base mode needs an advanced packet. For a plain packet the list stays null, so all three
		// views keep their previous contents.
		if (BASE_SATELLITES == satelliteShowingMode && gpsPacketData instanceof GpsAdvancedPacketData) {
			satellites = ((GpsAdvancedPacketData) gpsPacketData).baseSats;
		}
		else if (ROVER_SATELLITES == satelliteShowingMode) {
			satellites = gpsPacketData.deviceSats;
		}

		if (satellites != null) {
			constelationView.setSattelites(satellites);
			snrChartView.setSattelites(satellites);
			updateSatelliteSummary(satellites);

			// The loading view is hidden once, on the first non-null list; the flag is set again
			// only when the view is recreated in onCreateView.
			if (loadingData) {
				loadingData = false;
				Activity activity = getActivity();
				// Only this hiding step goes through runOnUiThread; the charts and counts above
				// are updated directly in this callback.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (loadingView != null) {
							loadingView.setVisibility(View.GONE);
						}
					}
				});
			}
		}
	}

	@Override
	public void onStopUpdatingGps() {
	}

	@Override
	public void onStartUpdatingGps() {
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.close) {
			getActivity().finish();
		}
	}

}
