package pl.com.norveno.android.libs.commons.geo;

import android.content.Context;
import android.util.Pair;

import java.util.Locale;

/**
 * Converts lengths and areas between units and formats them for display. The "adjusted" forms
 * show a value in the wanted unit unless it would be below 1 there; then the largest unit of the
 * same system in which it reaches 1 is used instead (0.5 km is shown as 500 m, 0.3 ha as 30 a).
 */
public final class UnitsConverter {

	private static final LengthUnits[] METRIC_LENGTHS = { LengthUnits.METER, LengthUnits.KILOMETER };

	private static final LengthUnits[] IMPERIAL_LENGTHS = { LengthUnits.FEET, LengthUnits.YARD, LengthUnits.MILE };

	private static final AreaUnits[] METRIC_AREAS = { AreaUnits.SQ_METER, AreaUnits.ARE, AreaUnits.HECTARE, AreaUnits.SQ_KILOMETER };

	private static final AreaUnits[] IMPERIAL_AREAS = { AreaUnits.SQ_FEET, AreaUnits.ACRE, AreaUnits.SQ_MILE };

	private UnitsConverter() {
	}

	public static double convertLength(double value, LengthUnits from, LengthUnits to) {
		if (from == to) {
			return value;
		}
		return value * from.meters / to.meters;
	}

	public static double convertArea(double value, AreaUnits from, AreaUnits to) {
		if (from == to) {
			return value;
		}
		return value * from.squareMeters / to.squareMeters;
	}

	public static Pair<Double, LengthUnits> prepareAdjustedLengthValue(double value, LengthUnits from, LengthUnits to) {
		LengthUnits unit = to;
		double converted = convertLength(value, from, to);
		LengthUnits[] system = to.isMetric ? METRIC_LENGTHS : IMPERIAL_LENGTHS;
		if (Math.abs(converted) < 1.0 && converted != 0.0) {
			for (int i = system.length - 1; i >= 0; i--) {
				if (system[i].meters >= to.meters) {
					continue;
				}
				unit = system[i];
				converted = convertLength(value, from, unit);
				if (Math.abs(converted) >= 1.0) {
					break;
				}
			}
		}
		return new Pair<Double, LengthUnits>(converted, unit);
	}

	public static Pair<Double, AreaUnits> prepareAdjustedAreaValue(double value, AreaUnits from, AreaUnits to) {
		AreaUnits unit = to;
		double converted = convertArea(value, from, to);
		AreaUnits[] system = to.isMetric ? METRIC_AREAS : IMPERIAL_AREAS;
		if (Math.abs(converted) < 1.0 && converted != 0.0) {
			for (int i = system.length - 1; i >= 0; i--) {
				if (system[i].squareMeters >= to.squareMeters) {
					continue;
				}
				unit = system[i];
				converted = convertArea(value, from, unit);
				if (Math.abs(converted) >= 1.0) {
					break;
				}
			}
		}
		return new Pair<Double, AreaUnits>(converted, unit);
	}

	/**
	 * E.g. "12.35 m" or "1.20 km".
	 */
	public static String prepareAdjustedLengthString(Context context, double value, LengthUnits from, LengthUnits to) {
		Pair<Double, LengthUnits> adjusted = prepareAdjustedLengthValue(value, from, to);
		return String.format(Locale.getDefault(), "%.2f %s", adjusted.first, context.getString(adjusted.second.unitResId));
	}

	/**
	 * E.g. "2.5000 ha" or "150.00 m²"; hectares and acres get four decimals.
	 */
	public static String prepareAdjustedAreaString(Context context, double value, AreaUnits from, AreaUnits to) {
		Pair<Double, AreaUnits> adjusted = prepareAdjustedAreaValue(value, from, to);
		String format = adjusted.second == AreaUnits.HECTARE || adjusted.second == AreaUnits.ACRE ? "%.4f %s" : "%.2f %s";
		return String.format(Locale.getDefault(), format, adjusted.first, context.getString(adjusted.second.unitResId));
	}

	/**
	 * A whole number with its unit, e.g. "500 m", for scale bars.
	 */
	public static String prepareSimplifiedLengthString(Context context, int value, LengthUnits unit) {
		return value + " " + context.getString(unit.unitResId);
	}
}
