package pl.com.norveno.android.mapview;

/**
 * Callbacks from the map component to the map view bound to it.
 */
public interface MapComponentCallbackEvent {

	/** The map buffer changed and the view should be redrawn. */
	void onMapInvalidateNeeded();

	/** Tiles are (true) or are no longer (false) being loaded. */
	void onMapProgressUpdate(boolean inProgress);
}
