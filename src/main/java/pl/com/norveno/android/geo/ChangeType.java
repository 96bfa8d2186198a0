package pl.com.norveno.android.geo;

/**
 * What changed in a temporal map layer.
 */
public enum ChangeType {
	ADDED, REMOVED, UPDATED, SELECTION_CHANGED, VISIBLE_CHANGED
}
