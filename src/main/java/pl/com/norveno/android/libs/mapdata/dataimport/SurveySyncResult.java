/*
 * Holds, in two final public fields set once by the constructor, a success flag and a list of
 * layer names.
 */
package pl.com.norveno.android.libs.mapdata.dataimport;

import java.util.List;

public class SurveySyncResult {
    public final boolean success;
    public final List<String> trimmedLayers;
    public SurveySyncResult(boolean success, List<String> trimmedLayers) {
        this.success = success;
        this.trimmedLayers = trimmedLayers;
    }
}
