/*
 * Position data extended with the RTK age of differential, which is added to the info text and
 * decides validity.
 */
package pl.com.norveno.android.libs.rtk;

import java.util.Locale;

import pl.com.norveno.android.libs.gps.data.GpsPositionData;

public class RtkPositionData extends GpsPositionData {

    private final float ageOfDifferential;

    public RtkPositionData(float ageOfDifferential) {
        this.ageOfDifferential = ageOfDifferential;
    }

    @Override
    public void appendInfo(StringBuilder sb) {
        super.appendInfo(sb);
        // Locale.ENGLISH keeps a dot as the decimal separator, so 2.345 prints as "Age: 2.3s".
        sb.append("\nAge: ")
                .append(String.format(Locale.ENGLISH, "%.1f", ageOfDifferential))
                .append("s");
    }

    @Override
    public boolean isValid() {
        // Zero counts as valid; only a negative age marks the position invalid.
        return ageOfDifferential >= 0;
    }
}
