/*
 * Turns one sourcetable line, split on ';', into an NTripService by reading fields in a fixed
 * order. The fields are type, code, name, protocol text, two skipped fields, GNSS text, two
 * skipped fields, latitude, longitude, and a flag where "1" sets needsPosition. It returns null
 * when the type lacks "STR", the code or name is empty, or the protocol or GNSS text is not
 * recognised.
 */
package pl.com.norveno.android.libs.gps.ntrip;

import android.text.TextUtils;
import android.util.Log;

public class NTripServiceParser {
    private static final String TAG = NTripServiceParser.class.getSimpleName();

    public NTripService fromString(String ntripSentence) {
        NTripService service;
        if (TextUtils.isEmpty(ntripSentence)) {
            Log.w(TAG, "Empty NTrip sentence");
            service = null;
        } else {
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(';');
            splitter.setString(ntripSentence);

            String code = null;
            String name = null;
            NTripService.Protocol protocol = null; NTripService.GNSS gnss = null;
            double lat = 0.0, lng = 0.0;
            boolean posVal = false;

            // The first field must contain "STR"; an empty first field, as in ";C;N", also rejects
            // the line.
            if (splitter.hasNext()) {
                String type = splitter.next();
                if (TextUtils.isEmpty(type) || !type.contains("STR")) {
                    Log.d(TAG, "Not an NTrip service");
                    return null;
                }
            }

            // Every read is guarded by hasNext, so a short line leaves later fields at null, 0.0
            // or false instead of throwing. The validity checks below then decide the result.
            if (splitter.hasNext()) code = splitter.next();
            if (splitter.hasNext()) name = splitter.next();
            if (splitter.hasNext()) protocol = NTripService.protocolFromString(splitter.next());
            // skip two unused fields
            if (splitter.hasNext()) splitter.next();
            if (splitter.hasNext()) splitter.next();
            if (splitter.hasNext()) gnss = NTripService.gnssFromString(splitter.next());
            // skip two unused fields
            if (splitter.hasNext()) splitter.next();
            if (splitter.hasNext()) splitter.next();
            if (splitter.hasNext()) {
                String latStr = splitter.next();
                if (!TextUtils.isEmpty(latStr)) {
                    // A field that is not empty but is not numeric makes Double.valueOf throw
                    // NumberFormatException, which is not caught in this method.
                    lat = Double.valueOf(latStr);
                }
            }
            if (splitter.hasNext()) {
               String lngStr = splitter.next();
                if (!TextUtils.isEmpty(lngStr)) {
                    lng = Double.valueOf(lngStr);
                }
            }
            // Only the text "1", after trimming, sets the flag; "0", "2" or a missing field leave
            // posVal false.
            if (splitter.hasNext() && splitter.next().trim().equalsIgnoreCase("1")) posVal = true;
            

            if (TextUtils.isEmpty(code) || TextUtils.isEmpty(name)) {
                Log.w(TAG, "Empty NTrip code or name");
                service = null;
            } else if (protocol == null || gnss == null) {
                Log.w(TAG, "Empty or invalid protocol or gnss system");
                service = null;
            } else {
                // Zero coordinates only log a warning, and the service is still built. Because the
                // test uses ||, a single zero coordinate is enough to warn; isPositionValid later
                // judges the pair.
                if (0.0 == lat || 0.0 == lng) {
                    Log.w(TAG, "Empty NTrip coordinates");
                }
                service = new NTripService(code, name, protocol, gnss, lat, lng, posVal);
            }
        }

        return service;
    }
}
