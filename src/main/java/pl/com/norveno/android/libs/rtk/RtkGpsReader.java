/*
 * Implements GpsReader for RTK by handing reading, state, last packet and configuration checks to
 * an RtkGpsComponentAdapter chosen from the stored connection preference, either Bluetooth or USB.
 * setAppContext must run before any adapter is installed, because installing one passes it the
 * stored context. startReading, stopReading, isReading and isConfigured re-check the preference on
 * each call and swap the adapter when it has changed. getState and getLastGpsPacketData use
 * whatever adapter is current and throw if none is installed yet. Configuration goes through
 * RtkConfigActivity rather than a dialog.
 */
package pl.com.norveno.android.libs.rtk;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.ui.RtkConfigActivity;

public class RtkGpsReader implements GpsReader {

	private Context context;
	private RtkGpsComponentAdapter rtkGpsComponentAdapter;

	public interface RtkGpsComponentAdapter {
		void setAppContext(Context appContext);
		void startReading();
		void stopReading();
		GpsReadingStatus isReading();
		GpsComponentState getState();
		GpsPacketData getLastGpsPacketData();
		boolean isConfigured();
	}

	/**
	 * Requires setAppContext first. The adapter is stored before the context check, so an
	 * IllegalStateException still leaves it in place without a context.
	 */
	public void setRtkGpsComponentAdapter(
			RtkGpsComponentAdapter rtkGpsComponentAdapter) {
		this.rtkGpsComponentAdapter = rtkGpsComponentAdapter;
		if (context != null) {
			this.rtkGpsComponentAdapter.setAppContext(context);
		} else {
			throw new IllegalStateException("Uninitialised context");
		}
	}

	@Override
	public int getNameResId() {
		return R.string.rtk_component_name;
	}

	/**
	 * Picks the adapter for the current connection type. When the stored adapter is of the other
	 * kind, it is stopped and replaced; when there is none, a new one is installed. For example,
	 * switching the preference from BLUETOOTH to USB stops the Bluetooth component and installs a
	 * new RtkUsbGpsReader. For any other connection value, the current adapter, possibly null, is
	 * returned unchanged.
	 */
	private RtkGpsComponentAdapter getGpsComponentAdapter() {
		RtkConstants.GpsConnection gpsConnection = RtkHelper.getCurrentGpsType();
		if (RtkConstants.GpsConnection.BLUETOOTH.equals(gpsConnection)) {
			if (!(rtkGpsComponentAdapter instanceof RtkBluetoothGpsComponent)) {
				if (rtkGpsComponentAdapter != null) {
					rtkGpsComponentAdapter.stopReading();
				}
				setRtkGpsComponentAdapter(new RtkBluetoothGpsComponent());
			}
		} else if (RtkConstants.GpsConnection.USB.equals(gpsConnection)) {
			if (!(rtkGpsComponentAdapter instanceof RtkUsbGpsReader)) {
				if (rtkGpsComponentAdapter != null) {
					rtkGpsComponentAdapter.stopReading();
				}
				setRtkGpsComponentAdapter(new RtkUsbGpsReader(true));
			}
		}

		return rtkGpsComponentAdapter;
	}

	@Override
	public void startReading() {
		getGpsComponentAdapter().startReading();
	}

	@Override
	public void stopReading() {
		getGpsComponentAdapter().stopReading();
	}

	@Override
	public GpsReadingStatus isReading() {
		return getGpsComponentAdapter().isReading();
	}

	@Override
	public void setAppContext(Context appContext) {
		context = appContext;
	}

	/**
	 * Unlike the reading methods, this does not pick the adapter again, so it reports the last
	 * installed one even if the preference has since changed.
	 */
	@Override
	public GpsComponentState getState() {
		if (rtkGpsComponentAdapter != null) {
			return rtkGpsComponentAdapter.getState();
		} else {
			throw new IllegalStateException("RTK not configured");
		}
	}

	@Override
	public GpsPacketData getLastGpsPacketData() {
		if (rtkGpsComponentAdapter != null) {
			return rtkGpsComponentAdapter.getLastGpsPacketData();
		} else {
			throw new IllegalStateException("RTK not configured");
		}
	}

	@Override
	public ConfigType getConfigType() {
		return ConfigType.CONFIG_ACTIVITY;
	}

	@Override
	public boolean isConfigured() {
		return getGpsComponentAdapter().isConfigured();
	}

	@Override
	public DialogFragment getConfigDialog(Context context, GpsComponentConfigDialogFeedback dismissFeedback) {
		return null;
	}

	@Override
	public Intent getConfigActivityIntent(Context context) {
		return new Intent(context, RtkConfigActivity.class);
	}

	@Override
	public boolean hasBaseSatellites() {
		return true;
	}

}
