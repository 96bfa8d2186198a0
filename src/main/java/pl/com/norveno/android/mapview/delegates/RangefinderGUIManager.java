/*
 * Turns local broadcasts whose actions start with "rngfndr:" into dialog fragment changes on the
 * map view's fragment manager. The constructor registers a receiver for five actions with the
 * component's LocalBroadcastManager. Each action maps to one private method that shows a dialog
 * (rangefinder wait, Bluetooth startup progress, Bluetooth off) or removes one (progress, wait).
 * Each show method first removes any fragment already under that dialog's tag, so repeated
 * broadcasts leave a single instance. recycle unregisters the receiver and marks the manager
 * recycled; after that, broadcasts no longer change dialogs.
 */
package pl.com.norveno.android.mapview.delegates;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.BluetoothDisabledDialog;
import pl.com.norveno.android.libs.mlas.dialogs.WaitingForRangefinderDialog;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;

public class RangefinderGUIManager implements Recyclable {
	private final MapViewBase mapViewBase;
	private final MapComponent mapComponent;

	private boolean recycled = false;

	public RangefinderGUIManager(MapViewBase mapViewBase, MapComponent mapComponent) {
		this.mapViewBase = mapViewBase;
		this.mapComponent = mapComponent;
		
		// The filter lists every action the receiver handles, so a new action must be added both
		// here and in onReceive.
		IntentFilter intentFilter = new IntentFilter("rngfndr:showWaitDialog");
		intentFilter.addAction("rngfndr:showStartupDialog");
		intentFilter.addAction("rngfndr:showBtOffDialog");
		intentFilter.addAction("rngfndr:dismissProgressDialog");
		intentFilter.addAction("rngfndr:closeDialog");
		mapComponent.getLocalBroadcastManager().registerReceiver(rangefinderEventReceiver, intentFilter);
	}

	/**
	 * Field initializers run before the constructor body, so this receiver is already non-null
	 * when the constructor registers it.
	 */
	private BroadcastReceiver rangefinderEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action is compared exactly; an action that matches no branch does nothing.
			if (intent.getAction().startsWith("rngfndr:")) {
				if ("rngfndr:showWaitDialog".equals(intent.getAction())) {
					showRangefinderWaitDialog();
				} else if ("rngfndr:showStartupDialog".equals(intent.getAction())) {
					showBluetoothStartupDialog();
				} else if ("rngfndr:showBtOffDialog".equals(intent.getAction())) {
					showBluetoothOffDialog();
				} else if ("rngfndr:dismissProgressDialog".equals(intent.getAction())) {
					dismissBluetoothProgressDialog();
				} else if ("rngfndr:closeDialog".equals(intent.getAction())) {
					closeRangefinderDialog();
				}
			}
		};
	};

	/**
	 * A new wait dialog replaces any existing one in a single transaction that is committed even
	 * after state save.
	 */
	private void showRangefinderWaitDialog() {
		final FragmentManager fm = mapViewBase.getFragmentManager();
		final WaitingForRangefinderDialog waitingDialog = new WaitingForRangefinderDialog();
		final FragmentTransaction trans = fm.beginTransaction();

		Fragment dlgFragment = fm.findFragmentByTag(WaitingForRangefinderDialog.TAG);
		if (dlgFragment != null) {
			trans.remove(dlgFragment);
		}

		trans.add(waitingDialog, WaitingForRangefinderDialog.TAG);
		trans.commitAllowingStateLoss();
	}

	private void showBluetoothStartupDialog() {
		final FragmentManager fm = mapViewBase.getFragmentManager();
		final ProgressInfoDialogFragment progress = new ProgressInfoDialogFragment();
		// The progress text is read from the application context's string resources and set before
		// the fragment is added.
		progress.setProgressInfo(mapComponent.getAppContext().getString(R.string.bluetooth_startup_dialog));
		final FragmentTransaction trans = fm.beginTransaction();

		Fragment dlgFragment = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG);
		if (dlgFragment != null) {
			trans.remove(dlgFragment);
		}

		trans.add(progress, ProgressInfoDialogFragment.TAG);
		trans.commitAllowingStateLoss();
	}

	private void showBluetoothOffDialog() {
		final FragmentManager fm = mapViewBase.getFragmentManager();
		final BluetoothDisabledDialog waitingDialog = new BluetoothDisabledDialog();
		final FragmentTransaction trans = fm.beginTransaction();

		Fragment dlgFragment = fm.findFragmentByTag(BluetoothDisabledDialog.TAG);
		if (dlgFragment != null) {
			trans.remove(dlgFragment);
		}

		trans.add(waitingDialog, BluetoothDisabledDialog.TAG);
		trans.commitAllowingStateLoss();
	}

	/**
	 * Removes the progress dialog added by showBluetoothStartupDialog; if none is present, an
	 * empty transaction is committed.
	 */
	private void dismissBluetoothProgressDialog() {
		final FragmentManager fm = mapViewBase.getFragmentManager();
		final FragmentTransaction trans = fm.beginTransaction();
		Fragment dlgFragment = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG);
		if (dlgFragment != null) {
			trans.remove(dlgFragment);
		}
		trans.commitAllowingStateLoss();
	}
	
	/**
	 * Counterpart of showRangefinderWaitDialog: it removes the fragment under the wait dialog's
	 * tag, if there is one.
	 */
	private void closeRangefinderDialog() {
		final FragmentManager fm = mapViewBase.getFragmentManager();
		final FragmentTransaction trans = fm.beginTransaction();
		Fragment dlgFragment = fm.findFragmentByTag(WaitingForRangefinderDialog.TAG);
		if (dlgFragment != null) {
			trans.remove(dlgFragment);
		}
		trans.commitAllowingStateLoss();
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	@Override
	public void recycle() {
		// Must use the same receiver instance and LocalBroadcastManager as the registration in the
		// constructor.
		mapComponent.getLocalBroadcastManager().unregisterReceiver(rangefinderEventReceiver);
		recycled = true;
	}

}
