/*
 * Orders satellites by ascending PRN, with equal PRNs comparing as 0; both PRNs must be non-null
 * because they are unboxed.
 */
package pl.com.norveno.android.libs.gps.commons;

import java.util.Comparator;

import pl.com.norveno.android.libs.gps.data.Satellite;

public class SatelliteComparator implements Comparator<Satellite> {

    @Override
    public int compare(Satellite lhs, Satellite rhs) {
        return lhs.prn < rhs.prn ? -1 : (lhs.prn.intValue() == rhs.prn.intValue() ? 0 : 1);
    }

}
