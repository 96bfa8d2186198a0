package pl.com.norveno.android.mapview;

/**
 * Colour filter applied to the drawn map. The id is what AppProperties stores.
 */
public enum MapViewColorFilter {
	NO_FILTER(0), GRAY_SCALE(1), HIGH_CONTRAST(2);

	public final int filterId;

	MapViewColorFilter(int filterId) {
		this.filterId = filterId;
	}

	/**
	 * An unknown id gives NO_FILTER.
	 */
	public static MapViewColorFilter valueOf(int filterId) {
		for (MapViewColorFilter filter : values()) {
			if (filter.filterId == filterId) {
				return filter;
			}
		}
		return NO_FILTER;
	}
}
