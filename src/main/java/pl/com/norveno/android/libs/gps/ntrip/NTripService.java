/*
 * Describes one NTRIP stream: its code, name, correction protocol, GNSS system, position, and
 * whether it needs the client's position. protocolFromString and gnssFromString turn free text
 * into enum values for the parser. serialize and deserialize round-trip an instance through a
 * string of seven fields joined by ';' in a fixed order. A service whose coordinates are both 0.0
 * is treated as having no position.
 */
package pl.com.norveno.android.libs.gps.ntrip;

import android.text.TextUtils;
import android.util.Log;

public class NTripService {

    private static final String TAG = NTripService.class.getSimpleName();
    private static final String SERIALIZER_SEPARATOR = ";";
    private String name;
    private String code;
    private Protocol protocol;
    private GNSS gnss;
    private double positionLat;
    private double positionLong;
    private boolean needsPosition;


    /**
     * The code comes before the name here, and the protocol and GNSS come before the coordinates;
     * deserialize has to reorder its fields to match.
     */
    public NTripService(String code, String name, Protocol protocol, GNSS gnss, double positionLat, double positionLong, boolean needsPosition) {
        this.name = name;
        this.code = code;
        this.protocol = protocol;
        this.gnss = gnss;
        this.positionLat = positionLat;
        this.positionLong = positionLong;
        this.needsPosition = needsPosition;
    }

    /**
     * The order of the checks matters because the broader prefixes also match the narrower ones.
     * "RTCM 3.1" yields RTCM31 and not RTCM30, and "RTCM 2.1" falls through to RTCM21 via the
     * "RTCM 2" branch. Null, empty or unmatched text returns null, which makes the parser reject
     * the line.
     */
    public static Protocol protocolFromString(String protocolStr) {
        Protocol protocol = null;
        if (!TextUtils.isEmpty(protocolStr)) {
            if (protocolStr.contains("RTCM 2.3")) {
                protocol = Protocol.RTCM23;
            } else if (protocolStr.contains("RTCM 2")) {
                protocol = Protocol.RTCM21;
            } else if (protocolStr.contains("RTCM 3.1")) {
                protocol = Protocol.RTCM31;
            } else if (protocolStr.contains("RTCM 3")) {
                protocol = Protocol.RTCM30;
            }
        }
        return protocol;
    }

    /**
     * "GPS+GLO" is tested first because it also contains "GPS". Text such as "GLO" alone, or an
     * empty string, returns null.
     */
    public static GNSS gnssFromString(String gnssStr) {
        GNSS gnss = null;
        if (!TextUtils.isEmpty(gnssStr)) {
            if (gnssStr.contains("GPS+GLO")) {
                gnss = GNSS.GPS_GLO;
            } else if (gnssStr.contains("GPS")) {
                gnss = GNSS.GPS;
            }
        }
        return gnss;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public double getPositionLat() {
        return positionLat;
    }

    public double getPositionLong() {
        return positionLong;
    }

    /**
     * A position counts as valid when either coordinate is nonzero. For example, lat 52.1 with lon
     * 0.0 is valid, while exactly (0.0, 0.0) is not.
     */
    public boolean isPositionValid() {
        return 0.0 != positionLat || 0.0 != positionLong;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public GNSS getGnss() {
        return gnss;
    }

    public boolean needsPosition() {
        return needsPosition;
    }

    /**
     * The fields are written in the order code, name, lat, lon, protocol constant name, gnss
     * constant name, needsPosition, for example "C;N;52.1;21.0;RTCM31;GPS;true". A null protocol
     * or gnss throws NullPointerException here. A ';' inside the code or name produces more than
     * seven fields, and deserialize then returns null.
     */
    public String serialize() {
        return code + SERIALIZER_SEPARATOR
                + name + SERIALIZER_SEPARATOR
                + String.valueOf(positionLat) + SERIALIZER_SEPARATOR
                + String.valueOf(positionLong) + SERIALIZER_SEPARATOR
                + protocol.toString() + SERIALIZER_SEPARATOR
                + gnss.toString() + SERIALIZER_SEPARATOR
                + String.valueOf(needsPosition);
    }

    /**
     * Returns null for null or empty input, or when the split does not give exactly seven fields.
     * Unknown enum names or bad numbers throw IllegalArgumentException or NumberFormatException.
     * Boolean.valueOf yields true only for "true", ignoring case.
     */
    public static NTripService deserialize(String serialized) {
        NTripService service = null;

        if (!TextUtils.isEmpty(serialized)) {
            String[] split = serialized.split(SERIALIZER_SEPARATOR);
            if (split.length != 7) {
                Log.w(TAG, "Invalid serialized NTrip service: " + serialized);
            } else {
                // Indices 2 and 3 (lat, lon) go to the fifth and sixth constructor parameters, and
                // indices 4 and 5 (protocol, gnss) go to the third and fourth.
                service = new NTripService(
                        split[0], // code
                        split[1], // name
                        Protocol.valueOf(split[4]), // protocol
                        GNSS.valueOf(split[5]), // gnss
                        Double.valueOf(split[2]), // positionLat
                        Double.valueOf(split[3]), // positionLong
                        Boolean.valueOf(split[6])
                );
            }
        }

        return service;
    }

    /**
     * majorVersion groups the four protocols into major version 2 or 3, independent of the minor
     * number in displayString.
     */
    public enum Protocol {
        RTCM21("RTCM 2.1", 2),
        RTCM23("RTCM 2.3", 2),
        RTCM30("RTCM 3.0", 3),
        RTCM31("RTCM 3.1", 3);

        private String displayString;
        private int majorVersion;

        Protocol(String displayString, int majorVersion) {
            this.displayString = displayString;
            this.majorVersion = majorVersion;
        }

        public String getDisplayString() {
            return this.displayString;
        }

        public int getMajorVersion() {
            return this.majorVersion;
        }
    }

    public enum GNSS {
        GPS("GPS"),
        GPS_GLO("GPS+GLONASS");

        private String displayString;

        GNSS(String displayString) {
            this.displayString = displayString;
        }

        public String getDisplayString() {
            return this.displayString;
        }
    }
}
