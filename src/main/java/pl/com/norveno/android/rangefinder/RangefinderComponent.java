/*
 * Keeps at most one Bluetooth rangefinder connection and serves as both of its callbacks, so
 * measurements and state changes pass through this object to the registered listeners. The
 * synchronized start and stop methods open or drop the connection. Stopping the component also
 * drops it, and the latest state can be polled.
 */
package pl.com.norveno.android.rangefinder;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

import pl.com.norveno.android.libs.commons.content.StartableComponentBase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.gps.nmea.PLTIT;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The laser rangefinder of the map component. While started, startRangefinderListener opens the
 * Bluetooth connection to the device chosen in the settings (last rangefinder address); each
 * measurement and each connection state change is handed on to the registered listeners.
 */
public class RangefinderComponent extends StartableComponentBase implements OnRangefinderNewPoint,
		RangefinderConnection.OnRangefinderStateChange {

	private final Context context;
	/**
	 * Copy-on-write lists: each dispatch iterates a snapshot, so listeners may register or
	 * unregister from inside a callback, and addIfAbsent keeps each listener only once.
	 */
	private final CopyOnWriteArrayList<OnRangefinderNewPoint> pointListeners = new CopyOnWriteArrayList<OnRangefinderNewPoint>();
	private final CopyOnWriteArrayList<RangefinderConnection.OnRangefinderStateChange> stateListeners = new CopyOnWriteArrayList<RangefinderConnection.OnRangefinderStateChange>();

	private RangefinderConnection connection = null;
	private Context startContext = null;
	/**
	 * Volatile so that getRangefinderState, which takes no lock, sees the latest state set from
	 * any thread.
	 */
	private volatile SurveyToolState rangefinderState = SurveyToolState.DISCONNECTED;

	public RangefinderComponent(Context context) {
		this.context = context;
	}

	public SurveyToolState getRangefinderState() {
		return rangefinderState;
	}

	public void registerRangefinderListener(OnRangefinderNewPoint listener) {
		pointListeners.addIfAbsent(listener);
	}

	public void unregisterRangefinderListener(OnRangefinderNewPoint listener) {
		pointListeners.remove(listener);
	}

	public void registerStateChangeListener(RangefinderConnection.OnRangefinderStateChange listener) {
		stateListeners.addIfAbsent(listener);
	}

	public void unregisterStateChangeListener(RangefinderConnection.OnRangefinderStateChange listener) {
		stateListeners.remove(listener);
	}

	/**
	 * Connects to the configured rangefinder unless a connection is already reading.
	 */
	public synchronized void startRangefinderListener() {
		// A connection that exists but is no longer reading does not return here and is replaced
		// below.
		if (connection != null && connection.isReadingRangefinder()) {
			return;
		}
		String address = AppProperties.getInstance().getmeasurementToolLastRangeFinderAddress();
		if (StringUtils.isNullOrEmpty(address)) {
			onRangefinderStateChange(SurveyToolState.NOT_CONFIGURED);
			return;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A null adapter means the device has no Bluetooth; both that case and a disabled adapter
		// report BLUETOOTH_OFF.
		if (adapter == null || !adapter.isEnabled()) {
			onRangefinderStateChange(SurveyToolState.BLUETOOTH_OFF);
			return;
		}
		// Prefers the context given at component start and falls back to the constructor's; this
		// object is passed as both the point callback and the state callback.
		connection = new RangefinderConnection(startContext != null ? startContext : context, address, this, this);
		// CONNECTING is announced before reading starts, so any state the connection reports from
		// inside startReading comes after it.
		onRangefinderStateChange(SurveyToolState.CONNECTING);
		connection.startReading();
	}

	public synchronized void stopRangefinderListener() {
		if (connection != null) {
			connection.stopReading();
			connection = null;
			// Sent only when a connection was actually dropped, so repeated stops notify no one.
			onRangefinderStateChange(SurveyToolState.DISCONNECTED);
		}
	}

	@Override
	protected void startComponentInstance(Context context) {
		startContext = context;
		super.startComponentInstance(context);
	}

	@Override
	protected void stopComponentInstance() {
		stopRangefinderListener();
		super.stopComponentInstance();
	}

	@Override
	public void onRangefinderPoint(PLTIT pltit) {
		for (OnRangefinderNewPoint listener : pointListeners) {
			listener.onRangefinderPoint(pltit);
		}
	}

	@Override
	public void onRangefinderStateChange(SurveyToolState state) {
		// Stored before the listeners are notified, so a listener that calls getRangefinderState
		// already sees the new value.
		rangefinderState = state;
		for (RangefinderConnection.OnRangefinderStateChange listener : stateListeners) {
			listener.onRangefinderStateChange(state);
		}
	}
}
