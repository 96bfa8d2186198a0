package pl.com.norveno.android.libs.gps.dialogs;

/**
 * Told when a GPS reader's configuration dialog is dismissed.
 */
public interface GpsComponentConfigDialogFeedback {

	void onDismissConfigDialog();
}
