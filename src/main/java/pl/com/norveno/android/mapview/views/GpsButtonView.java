/*
 * Button that shows the GPS state as an image: a fixed image for "not searching" and "fix", and a
 * running frame animation while searching. updateState picks the image, and startGpsImageAnimation
 * and stopGpsImageAnimation keep gpsImageAnimation set only while the searching animation is
 * shown.
 */
package pl.com.norveno.android.mapview.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Shows GPS locating state in the map view.
 * 
 * 
 */
public class GpsButtonView extends ImageButton {
	private AnimationDrawable gpsImageAnimation;

	public GpsButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void updateState(GpsComponentStateType gpsFixType,
			boolean isLocalizationEnabled) {

		// A null state or disabled localisation always shows the disabled image, whatever the
		// state is.
		if (isLocalizationEnabled && gpsFixType != null) {

			switch (gpsFixType) {
			case NOT_SEARCHING: {
				stopGpsImageAnimation(R.drawable.locating_disabled);
				break;
			}
			case FIX: {
				stopGpsImageAnimation(R.drawable.locating_enabled);
				break;
			}
			case SEARCHING: {
				startGpsImageAnimation();
				break;
			}
			default: {
				throw new IllegalStateException(
						"Unexpected value of fixType: "
								+ gpsFixType.toString());
			}
			}

		} else {
			setImageResource(R.drawable.locating_disabled);
		}
	}

	private void startGpsImageAnimation() {
		setImageResource(R.drawable.gps_searching);
		// The cast only works when the gps_searching resource loads as an AnimationDrawable;
		// anything else throws ClassCastException.
		gpsImageAnimation = (AnimationDrawable) getDrawable();
		gpsImageAnimation.start();
	}

	private void stopGpsImageAnimation(int imageResourceId) {
		// The running animation is stopped and dropped before the image is replaced.
		if (gpsImageAnimation != null) {
			if (gpsImageAnimation.isRunning()) {
				gpsImageAnimation.stop();
			}
			gpsImageAnimation = null;
		}
		setImageResource(imageResourceId);
	}

}
