/*
 * Connects a GpsMapComponent to the map view's GPS controls. A property-change listener,
 * registered in the constructor, copies the component's localization and tracking flags into
 * AppProperties and keeps the screen on only while both flags are set. The toggle methods only
 * flip flags on the component, and the listener reacts to the change events that follow.
 * updateButtons reads the same flags to set the center-on-user button; within this class it is
 * called only from the constructor. The error and config dialogs replace any fragment under the
 * same tag, and recycle detaches the listener.
 */
package pl.com.norveno.android.mapview.delegates;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.gps.GpsNmeaErrorDialog;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapView;

public class GpsGUIManager implements Recyclable, GpsComponentConfigDialogFeedback {
	private static final String GPS_CONFIG_DIALOG_TAG = "gpsConfig";
	
	/**
	 * Static, so it is shared by every instance for the life of the process: only the first enable
	 * of localization also turns on tracking, and later enables leave tracking unchanged.
	 */
	private static boolean WAS_FIRST_TRACKING_ENABLED = false;
	
	private final ImageButton centerOnUserButton;
	
	private final GpsMapComponent gpsComponent;
	private final MapView mapView;
	
	private boolean isRecycled = false;
	
	private final PropertyChangeListener gpsComponentListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// The event source is cast to GpsMapComponent, so this listener must only be
			// registered on such components; property names other than the two below are ignored.
			GpsMapComponent gpsComponent = (GpsMapComponent) event.getSource();
			if (event.getPropertyName().equals("trackingEnabled")) {
				AppProperties.getInstance().setPositionTracking(gpsComponent.isTrackingEnabled());
				updateKeepScreenOnGpsComponent(gpsComponent);
        	} else if(event.getPropertyName().equals("localizationEnabled")) {
				AppProperties.getInstance().setLocalizationEnabled(gpsComponent.isLocalizationEnabled());
				updateKeepScreenOnGpsComponent(gpsComponent);
			}
		}
	};
	
	public GpsGUIManager(MapView mapView, GpsMapComponent gpsComponent) {
		this.gpsComponent = gpsComponent;
		this.mapView = mapView;
		
		centerOnUserButton = (ImageButton) mapView.findViewById(R.id.map_view_centerPosButton);

		gpsComponent.addPropertyChangeListener(gpsComponentListener);
		// Applies the keep-screen-on state for the current flags, because the listener only reacts
		// to later changes.
		updateKeepScreenOnGpsComponent(gpsComponent);
		updateButtons();
	}
	
	public void gpsLocalizationToggle() {
		// Example: localization is off, so enabled becomes true; if this is the first enable in
		// the process, tracking is switched on too and the device vibrates.
		final boolean enabled = !gpsComponent.isLocalizationEnabled();
		gpsComponent.setLocalizationEnabled(enabled);

		if (enabled && WAS_FIRST_TRACKING_ENABLED == false) {
			WAS_FIRST_TRACKING_ENABLED = true;
			gpsComponent.setTrackingEnabled(true);
			mapView.vibrateCall();
		}
	}

	public void updateButtons() {
		// With localization off the button is GONE and takes no layout space; otherwise its
		// selected state and icon follow the tracking flag.
		if (gpsComponent.isLocalizationEnabled()) {
    		if (gpsComponent.isTrackingEnabled()) {
    			centerOnUserButton.setSelected(true);
    			centerOnUserButton.setImageResource(R.drawable.gps_follow);
    		} else {
    			centerOnUserButton.setSelected(false);
    			centerOnUserButton.setImageResource(R.drawable.gps_not_following);
    		}
			centerOnUserButton.setVisibility(View.VISIBLE);
    	} else {
			centerOnUserButton.setVisibility(View.GONE);
		}
	}
	
	public void toggleGpsLocalizationCenterOnUser() {
		gpsComponent.setTrackingEnabled(!gpsComponent.isTrackingEnabled());
	}

	private void updateKeepScreenOnGpsComponent(GpsMapComponent gpsComponent) {
		// Example: localization on and tracking off gives false, so the window no longer forces
		// the screen to stay on.
		boolean keepScreenOn = gpsComponent.isLocalizationEnabled() && gpsComponent.isTrackingEnabled();
		mapView.updateKeepScreenOnWindowFlag(keepScreenOn);
	}

	public void showGpsError() {
		final GpsNmeaErrorDialog dlg = new GpsNmeaErrorDialog();
		final FragmentManager fm = mapView.getFragmentManager();
		final FragmentTransaction trans = fm.beginTransaction();

		// The old fragment under the same tag is removed in the same transaction that adds the new
		// one, so at most one error dialog exists under that tag. commitAllowingStateLoss commits
		// even after the activity state has been saved, but the change may then be lost on
		// restore.
		Fragment dlgFragment = fm.findFragmentByTag(GpsNmeaErrorDialog.TAG);
		if (dlgFragment != null) {
			trans.remove(dlgFragment);
		}

		trans.add(dlg, GpsNmeaErrorDialog.TAG);
		trans.commitAllowingStateLoss();
	}
	
	public void showGpsConfig(GpsReader.ConfigType configType) {
		// Config types other than these two are ignored.
		if (GpsReader.ConfigType.CONFIG_DIALOG.equals(configType)) {
			showGpsConfigFragment();
		} else if(GpsReader.ConfigType.CONFIG_ACTIVITY.equals(configType)) {
			showGpsConfigActivity();
		}
	}

	private void showGpsConfigActivity() {
		Intent configIntent = gpsComponent.getConfigActivityIntent();
		mapView.getContext().startActivity(configIntent);
	}

	private void showGpsConfigFragment() {
		// Passes this manager as the dialog's feedback target; its onDismissConfigDialog forwards
		// to the component's onGpsConfigFinished.
		final DialogFragment dialog = gpsComponent.getConfigDialog(this);
		final FragmentManager fm = mapView.getFragmentManager();
		final FragmentTransaction trans = fm.beginTransaction();
		
		Fragment dlgFragment = fm.findFragmentByTag(GPS_CONFIG_DIALOG_TAG);
		if (dlgFragment != null) {
			trans.remove(dlgFragment);
		}

		trans.add(dialog, GPS_CONFIG_DIALOG_TAG);
		trans.commitAllowingStateLoss();
	}

	@Override
	public boolean isRecycled() {
		return isRecycled;
	}

	@Override
	public void recycle() {
		// After this, flag changes no longer reach AppProperties or the screen flag through this
		// manager, and isRecycled reports true.
		gpsComponent.removePropertyChangeListener(gpsComponentListener);
		isRecycled = true;
	}

	@Override
	public void onDismissConfigDialog() {
		gpsComponent.onGpsConfigFinished();
	}
	
}
