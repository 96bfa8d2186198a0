/*
 * Holds one satellite's azimuth, elevation, PRN, SNR, fix use and constellation. It is built from
 * raw values, from Android's GpsSatellite, or from a parsed GSV sentence. Azimuth, elevation and
 * inFix stay writable after construction; the other fields are final.
 */
package pl.com.norveno.android.libs.gps.data;

import android.location.GpsSatellite;

import pl.com.norveno.android.libs.gps.nmea.GSV;

public final class Satellite {

    public enum Constellation {
        GPS, GLONASS, BEIDOU, GALILEO
    };

    public Float azimuth;
    public Float elevation;
    public final Integer prn;
    public final Float snr;
    public boolean inFix;
    public final Constellation constellation;

    public Satellite(Float azimuth, Float elevation, Integer prn, Float snr,
            boolean inFix, Constellation constellation) {
        this.azimuth = azimuth;
        this.elevation = elevation;
        this.prn = prn;
        this.snr = snr;
        this.inFix = inFix;
        this.constellation = constellation;
    }

    /**
     * The Android getters return primitives that are boxed here. The constellation is not read
     * from the source object and must be passed in.
     */
    public Satellite(GpsSatellite androidLocationGpsSatellite,
            Constellation constellation) {
        azimuth = androidLocationGpsSatellite.getAzimuth();
        elevation = androidLocationGpsSatellite.getElevation();
        prn = androidLocationGpsSatellite.getPrn();
        snr = androidLocationGpsSatellite.getSnr();
        inFix = androidLocationGpsSatellite.usedInFix();
        this.constellation = constellation;
    }

    /**
     * Maps the sentence's constellation code: 2 is GLONASS, 3 BeiDou and 4 Galileo, while any
     * other code, unknown ones included, becomes GPS. The numeric fields are cast to float.
     */
    public Satellite(GSV gpgsvSentence, boolean usedInFix) {
        azimuth = (float) gpgsvSentence.getAzimuth();
        elevation = (float) gpgsvSentence.getElevation();
        prn = gpgsvSentence.getPrn();
        snr = (float) gpgsvSentence.getSnr();
        inFix = usedInFix;
        if (gpgsvSentence.constellation == 2) {
            this.constellation = Constellation.GLONASS;
        } else if (gpgsvSentence.constellation == 3) {
            this.constellation = Constellation.BEIDOU;
        } else if (gpgsvSentence.constellation == 4) {
            this.constellation = Constellation.GALILEO;
        } else {
            this.constellation = Constellation.GPS;
        }
    }
}
