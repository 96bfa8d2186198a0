/*
 * Adds the age of the differential correction, in seconds, to a position record, and counts it as
 * valid when that age is zero or more. The age is appended on a new line after the parent's info
 * and rounded to one decimal, so 3.46 prints as "Age: 3.5s".
 */
package pl.com.norveno.android.libs.gps.data;

import java.util.Locale;

/**
 * Holds DGPS age data.
 */
public class NmeaDGPSAge extends GpsPositionData {
    private final double ageOfDifferential;

    public NmeaDGPSAge(double ageOfDifferential) {
        this.ageOfDifferential = ageOfDifferential;
    }

    @Override
    public void appendInfo(StringBuilder builder) {
        super.appendInfo(builder);
        builder.append("\nAge: ").append(String.format(Locale.ENGLISH, "%.1f", ageOfDifferential))
                .append("s");
    }

    @Override
    public boolean isValid() {
        return ageOfDifferential >= 0.0;
    }

}
