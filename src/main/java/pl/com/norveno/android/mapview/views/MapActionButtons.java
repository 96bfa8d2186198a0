/*
 * Adds and removes a GPS info button inside a given container of map buttons. showGpsInfoButton
 * inflates the button and inserts it where the map's own GPS button sits; hideGpsInfoButton
 * detaches its listener and removes it. Both are synchronized and use gpsInfoButton as the "shown"
 * flag, so repeated calls do nothing.
 */
package pl.com.norveno.android.mapview.views;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.GpsInfoDelegate;

public class MapActionButtons {
	private final Activity activity;
	private final ViewGroup buttonsContainer;
	private final LayoutInflater inflater;
	private View gpsInfoButton;

	/**
	 * Listener handling clicks on the action buttons.
	 */
	private View.OnClickListener actionButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.gps_info_btn) {
				// Clicks do nothing unless the activity implements GpsInfoDelegate.
				if (activity instanceof GpsInfoDelegate) {
					((GpsInfoDelegate) activity).showGpsInfo();
				}
			}
		}
	};

	public MapActionButtons(Activity activity, ViewGroup buttonsContainer) {
		this.inflater = LayoutInflater.from(activity);
		this.activity = activity;
		this.buttonsContainer = buttonsContainer;
	}

	public synchronized void showGpsInfoButton() {
		if (gpsInfoButton == null) {
			// Show the button at the same place as MapComponent GPS button.
			View mapComponentGpsButton = buttonsContainer.findViewById(R.id.map_view_gpsButton);
			// If the container has no map GPS button, nothing is added and gpsInfoButton stays
			// null, so a later call tries again.
			if (mapComponentGpsButton != null) {
				// Inflating with the container as parent but without attaching gives the button
				// the container's layout params; it is then added by hand at a chosen index.
				gpsInfoButton = inflater.inflate(R.layout.view_gps_info_button, buttonsContainer, false);
				int indexInButtonsContainer = buttonsContainer.indexOfChild(mapComponentGpsButton);
				// Inserting at the GPS button's index places the new button there and moves the
				// GPS button one place after it.
				buttonsContainer.addView(gpsInfoButton, indexInButtonsContainer);
				gpsInfoButton.setOnClickListener(actionButtonListener);
			}			
		}
	}

	public synchronized void hideGpsInfoButton() {
		if (gpsInfoButton != null) {
			gpsInfoButton.setOnClickListener(null);
			buttonsContainer.removeView(gpsInfoButton);
			gpsInfoButton = null;
		}
	}
}
