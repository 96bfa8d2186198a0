package pl.com.norveno.android.libs.mlas.activities;

/**
 * An activity that opens the GPS satellite information screen.
 */
public interface GpsInfoDelegate {

	void showGpsInfo();

	/** Called when the GPS information screen has been closed. */
	void onGpsInfoHidden();
}
