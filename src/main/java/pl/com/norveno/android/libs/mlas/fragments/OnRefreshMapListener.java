package pl.com.norveno.android.libs.mlas.fragments;

/**
 * An activity that reloads the map after the layer configuration changed.
 */
public interface OnRefreshMapListener {
	void refreshMap(boolean isMapChange);
}
