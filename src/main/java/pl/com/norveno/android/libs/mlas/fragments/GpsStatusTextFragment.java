/*
 * Shows the latest GPS packet as text in three parts. One block holds accuracy, satellite counts
 * and GPS time. An exact fix state is shown when the packet has one. A position block holds
 * project coordinates, latitude, longitude, altitude, speed and bearing. Updates arrive through
 * onDataChanged and are dropped unless the fragment is resumed. Each update first turns the three
 * text views red for a missing or invalid packet, or restores the colours captured at creation,
 * and then rebuilds both blocks. The first update swaps the loading view for the status content;
 * if the arguments mark GPS as inactive, the loading view is hidden at creation instead.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.gps.GpsMapComponent.GpsDataChangedListener;
import pl.com.norveno.android.libs.commons.util.SizePresenter;
import pl.com.norveno.android.libs.gps.data.GpsAdvancedPacketData;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.RMSAccuracy;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class GpsStatusTextFragment extends Fragment implements GpsDataChangedListener, OnClickListener {

	private View loadingView;
	private boolean loadingData;
	private boolean isReady;
	private View infoView;
	/**
	 * SimpleDateFormat built this way uses the device's default time zone and locale when
	 * formatting locationTime.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private TextView gpsStatus, positionStatus, fixStatus;
	private int statusTextColor;
	private int infoTextColor;
	private int invalidTextColor;

	public static final String GPS_ACTIVE = "gpsActive";

	@Nullable
	@Override	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gps_text_status, container, false);

		loadingView = view.findViewById(R.id.loading_view);
		infoView = view.findViewById(R.id.status_text);

		loadingData = true;

		gpsStatus = (TextView) view.findViewById(R.id.gps_info);
		positionStatus = (TextView) view.findViewById(R.id.position_info);
		fixStatus = (TextView) view.findViewById(R.id.fix_info);

		// The normal colours are captured from the freshly inflated layout, before any update, so
		// they can be restored after an invalid packet has turned the text red.
		statusTextColor = gpsStatus.getCurrentTextColor();
		infoTextColor = positionStatus.getCurrentTextColor();
		invalidTextColor = Color.RED;

		view.findViewById(R.id.close).setOnClickListener(this);

		setRetainInstance(true);

		// A saved bundle takes precedence over the arguments, and one of the two has to be
		// present. The GPS flag is used only here and is not kept in a field.
		Bundle arguemnts = savedInstanceState;
		if (savedInstanceState == null) {
			arguemnts = getArguments();
		}
		boolean gpsActive = arguemnts.getBoolean(GPS_ACTIVE, true);

		if (!gpsActive) {
			setGpsDisabled(view);
		}

		return view;
	}

	private void setGpsDisabled(View view) {
		loadingView.setVisibility(View.GONE);
		view.findViewById(R.id.no_gps_error).setVisibility(View.VISIBLE);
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

	@Override
	public void onDataChanged(GpsMapComponent gpsComponent) {
		if (!isReady)
			return;

		GpsPacketData gpsPacketData = gpsComponent.getLastGpsPacket();

		// An invalid packet is still displayed, only in red. A null packet changes the colours but
		// leaves both text blocks as they were, because both update methods return early on null.
		if ((gpsPacketData == null) || (!gpsPacketData.isValid)) {
			gpsStatus.setTextColor(invalidTextColor);
			positionStatus.setTextColor(invalidTextColor);
			fixStatus.setTextColor(invalidTextColor);
		}
		else {
			gpsStatus.setTextColor(statusTextColor);
			positionStatus.setTextColor(infoTextColor);
			fixStatus.setTextColor(infoTextColor);
		}

		updateGpsInfo(gpsPacketData);
		updatePositionInfo(gpsComponent, gpsPacketData);

		// This runs even for a null packet, so the first callback after creation reveals the
		// status views whatever it carries.
		if (loadingData) {
			loadingData = false;
			Activity activity = getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					infoView.setVisibility(View.VISIBLE);
					fixStatus.setVisibility(View.VISIBLE);
					if (loadingView != null) {
						loadingView.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	@Override
	public void onStopUpdatingGps() {
	}

	@Override
	public void onStartUpdatingGps() {
	}

	private void updatePositionInfo(GpsMapComponent gpsComponent, GpsPacketData gpsPacketData) {
		if (gpsPacketData != null) {
			StringBuilder positionInfoString = new StringBuilder();
			// Project coordinates appear only when the project EPSG differs from WGS84. The point
			// is built with longitude as x and latitude as y, and a new transformation is created
			// on every update.
			int projectEpsg = AppProperties.getInstance().getProjectEpsg();
			if (projectEpsg != SpatialReferenceSystem.WGS84.srid) {
				SRSTransformation transform = new SRSTransformation(SpatialReferenceSystem.WGS84.srid, projectEpsg);
				MapPoint point = new MapPoint(gpsPacketData.longitude, gpsPacketData.latitude);
				MapPoint result = transform.transform(point);
				// Locale.ENGLISH keeps a dot as the decimal separator. Example: a result of x
				// 500000.123 and y 250000.5 prints "X: 500000.12" and "Y: 250000.50".
				positionInfoString.append("X: ").append(String.format(Locale.ENGLISH, "%.2f", result.x)).append("\nY: ").append(String.format(Locale.ENGLISH, "%.2f", result.y)).append("\n\n");
			}
			positionInfoString.append("Lat: ").append(String.format(Locale.ENGLISH, "%.8f", gpsPacketData.latitude)).append("\nLong: ").append(String.format(Locale.ENGLISH, "%.8f", gpsPacketData.longitude)).append("\nAlt: ").append(String.format(Locale.ENGLISH, "%.1f", gpsPacketData.altitude));
			// "%.01f" prints one decimal, the same as "%.1f". The bearing line is left out when
			// bearing is null.
			positionInfoString.append("\n\nSpeed: ").append(String.format(Locale.ENGLISH, "%.01f km/h", gpsPacketData.speed));
			if (gpsPacketData.bearing != null) {
				positionInfoString.append("\nBearing: ").append(String.format(Locale.ENGLISH, "%.01f", gpsPacketData.bearing));
			}
			positionStatus.setText(positionInfoString.toString());
		}
	}

	private void updateGpsInfo(GpsPacketData gpsPacketData) {
		if (gpsPacketData == null) {
			return;
		}

		// "-.-" stands in when the packet has no accuracy. RMS accuracy uses its detailed string
		// and any other accuracy its plain string; an empty result is skipped below, so the block
		// then begins with a newline.
		String accuracy = "-.-";
		if (gpsPacketData.accuracy != null) {
			if (gpsPacketData.accuracy instanceof RMSAccuracy) {
				RMSAccuracy rms = (RMSAccuracy) gpsPacketData.accuracy;
				accuracy = rms.getDetailedString();
			}
			else {
				accuracy = gpsPacketData.accuracy.getString();
			}
		}

		// The fix state text is set directly, not through the runOnUiThread call used for
		// gpsStatus. It keeps its previous text when the state or the exact state is null.
		appendGeneralStatus(gpsPacketData);

		StringBuilder infoBuilder = new StringBuilder();

		if (!TextUtils.isEmpty(accuracy)) {
			infoBuilder.append(accuracy);
		}
		appendPositionStatus(gpsPacketData, infoBuilder);

		int deviceSatelliteCount = gpsPacketData.deviceSats == null ? 0 : gpsPacketData.deviceSats.size();
		// Example: five device satellites with three marked inFix print "SATS: 3/5"; a null list
		// prints "0/0".
		infoBuilder.append("\nSATS: ").append(getFixedSatelliteCount(gpsPacketData.deviceSats)).append("/").append(deviceSatelliteCount);
		// locationTime is passed to Date, which treats it as milliseconds since the epoch.
		infoBuilder.append("\nGPS Time: ").append(dateFormat.format(new Date(gpsPacketData.locationTime)));

		final String infoString = infoBuilder.toString();

		Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				gpsStatus.setText(infoString);
			}
		});
	}

	private int getFixedSatelliteCount(List<Satellite> list) {
		int count = 0;
		if (list != null) {
			for (Satellite satellite : list) {
				if (satellite.inFix)
					count++;
			}
		}
		return count;
	}

	private void appendGeneralStatus(GpsPacketData gpsPacketData) {
		if (gpsPacketData.state != null && gpsPacketData.state.exactState != null) {
			fixStatus.setText(gpsPacketData.state.exactState);
		}
	}

	/**
	 * Only advanced packets add lines here: the DGPS age in seconds with one decimal, and the
	 * bytes read from the base station in human-readable form.
	 */
	private void appendPositionStatus(GpsPacketData gpsPacketData, StringBuilder infoBuilder) {
		if (gpsPacketData instanceof GpsAdvancedPacketData) {
			GpsAdvancedPacketData advancedPacketData = (GpsAdvancedPacketData) gpsPacketData;
			infoBuilder.append("\nAge: ").append(String.format(Locale.ENGLISH, "%.1f", advancedPacketData.dgpsAge)).append("s");
			infoBuilder.append("\nRXB: ").append(SizePresenter.humanReadableByteCount(advancedPacketData.bytesReadFromBase));
		}
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.close) {
			getActivity().finish();
		}
	}
}
