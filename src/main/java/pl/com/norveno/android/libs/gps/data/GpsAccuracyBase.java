package pl.com.norveno.android.libs.gps.data;

/**
 * Accuracy given by one value; a negative value means that no accuracy is known.
 */
public abstract class GpsAccuracyBase implements GpsAccuracy {

	protected final double value;

	public GpsAccuracyBase(double value) {
		this.value = value;
	}

	@Override
	public boolean isInvalid() {
		return value < 0;
	}
}
