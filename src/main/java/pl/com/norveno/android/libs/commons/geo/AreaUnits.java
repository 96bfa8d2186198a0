package pl.com.norveno.android.libs.commons.geo;

import android.content.Context;

import pl.com.norveno.android.libs.commons.R;

/**
 * Area units with their size in square meters and their short name.
 */
public enum AreaUnits {
	SQ_METER(1.0, true, R.string.units_area_sq_meter),
	ARE(100.0, true, R.string.units_area_are),
	HECTARE(10000.0, true, R.string.units_area_hectare),
	SQ_KILOMETER(1000000.0, true, R.string.units_area_sq_kilometer),
	SQ_FEET(0.09290304, false, R.string.units_area_sq_feet),
	ACRE(4046.8564224, false, R.string.units_area_acre),
	SQ_MILE(2589988.110336, false, R.string.units_area_sq_mile);

	/** Square meters in one unit. */
	public final double squareMeters;

	public final boolean isMetric;

	public final Integer unitResId;

	AreaUnits(double squareMeters, boolean isMetric, int unitResId) {
		this.squareMeters = squareMeters;
		this.isMetric = isMetric;
		this.unitResId = unitResId;
	}

	/**
	 * The units in the order the user is offered them: metric first.
	 */
	public static AreaUnits[] getOrderedValues(Context context) {
		return new AreaUnits[] { SQ_METER, ARE, HECTARE, SQ_KILOMETER, SQ_FEET, ACRE, SQ_MILE };
	}
}
