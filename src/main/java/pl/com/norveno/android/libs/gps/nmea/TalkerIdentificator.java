/*
 * Maps talker prefixes to readable system names; BD and GB share the description "BEIDOU".
 * getTalkerIdByName scans the constants in declaration order and matches the exact constant name.
 */
package pl.com.norveno.android.libs.gps.nmea;

public enum TalkerIdentificator {
    GP("GPS"),
    GL("GLONASS"),
    GN("GPS+GLONASS"),
    GA("GALILEO"),
    BD("BEIDOU"),
    GB("BEIDOU"),
    PL("RANGEFINDER");

    public final String description;

    TalkerIdentificator(String description) {
        this.description = description;
    }

    public static TalkerIdentificator getTalkerIdByName(String name) {
        for (TalkerIdentificator ti : TalkerIdentificator.values()) {
            if (ti.toString().equals(name)) {
                return ti;
            }
        }
        // Any name that is not an exact, case-sensitive constant name lands here, including "gp"
        // and null.
        throw new IllegalArgumentException("No such TalkerId");
    }
}
