package pl.com.norveno.android.libs.commons.geo;

import android.content.Context;

import pl.com.norveno.android.libs.commons.R;

/**
 * Length units with their size in meters and their short name.
 */
public enum LengthUnits {
	METER(1.0, true, R.string.units_length_meter),
	KILOMETER(1000.0, true, R.string.units_length_kilometer),
	FEET(0.3048, false, R.string.units_length_feet),
	YARD(0.9144, false, R.string.units_length_yard),
	MILE(1609.344, false, R.string.units_length_mile);

	/** Meters in one unit. */
	public final double meters;

	public final boolean isMetric;

	public final Integer unitResId;

	LengthUnits(double meters, boolean isMetric, int unitResId) {
		this.meters = meters;
		this.isMetric = isMetric;
		this.unitResId = unitResId;
	}

	/**
	 * The units in the order the user is offered them: metric first.
	 */
	public static LengthUnits[] getOrderedValues(Context context) {
		return new LengthUnits[] { METER, KILOMETER, FEET, YARD, MILE };
	}
}
