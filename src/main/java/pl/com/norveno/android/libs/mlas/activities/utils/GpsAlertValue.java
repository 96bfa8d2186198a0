package pl.com.norveno.android.libs.mlas.activities.utils;

/**
 * One predefined choice of a GPS alert setting: the stored value and the text shown for it.
 */
public class GpsAlertValue<T> {
	public final T value;
	public final String displayValue;

	public GpsAlertValue(T value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}

	@Override
	public String toString() {
		return displayValue;
	}
}
