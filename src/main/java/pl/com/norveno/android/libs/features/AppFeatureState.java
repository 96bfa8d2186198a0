/*
 * Three feature states, each tied to the short code used in string resources, with a reverse
 * lookup from that code.
 */
package pl.com.norveno.android.libs.features;

public enum AppFeatureState{
	ENABLED("T"),
	READ_ONLY("RO"),
	DISABLED("F");
	public String resourceValue;
	
	AppFeatureState(String resourceValue) {
		this.resourceValue=resourceValue;
	}
	
	
	/**
	 * Matches ignoring case, so "ro" gives READ_ONLY; null or any other text throws
	 * IllegalArgumentException.
	 */
	public static AppFeatureState valueOfByresource(String resourceValue) {
		for (AppFeatureState feature : AppFeatureState.values()) {
			if (feature.resourceValue.equalsIgnoreCase(resourceValue)) {
				return feature;
			}
		}
		throw new IllegalArgumentException(resourceValue + " is not a constant in AppFeatureState");
	}
	
	
}
