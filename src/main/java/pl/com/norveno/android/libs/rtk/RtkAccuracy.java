/*
 * Holds one RTK accuracy reading: PDOP, a planar deviation that serves as the metre value, and
 * per-axis deviations that decide both validity and the display text.
 */
package pl.com.norveno.android.libs.rtk;

import java.util.Locale;

import pl.com.norveno.android.libs.gps.data.GpsAccuracy;

public class RtkAccuracy implements GpsAccuracy {

    private final double pdop;
    private final double planarDeviation;
    private final double[] axisDeviations;

    public RtkAccuracy(double pdop, double planarDeviation, double[] axisDeviations) {
        this.pdop = pdop;
        this.planarDeviation = planarDeviation;
        this.axisDeviations = axisDeviations;
    }

    @Override
    public double getValueInMeters() {
        return planarDeviation;
    }

    @Override
    public double getValueInPdop() {
        return pdop;
    }

    /**
     * Needs at least two axis deviations; for example {0.012, 0.034} formats as "~X: 0.01m" and
     * "~Y: 0.03m" on two lines, with Locale.ENGLISH keeping a dot as decimal separator, while a
     * zero or negative value on either axis gives an empty string.
     */
    @Override
    public String getString() {
        // index 0 holds the X axis deviation, index 1 the Y axis deviation
        return axisDeviations[0] > 0 && axisDeviations[1] > 0
                ? String.format(Locale.ENGLISH,"~X: %.2fm\n~Y: %.2fm", axisDeviations[0], axisDeviations[1])
                : "";
    }

    /**
     * Exactly the negation of the getString condition, so an invalid reading always has empty
     * display text.
     */
    @Override
    public boolean isInvalid() {
        return !(axisDeviations[0] > 0 && axisDeviations[1] > 0);
    }
}
