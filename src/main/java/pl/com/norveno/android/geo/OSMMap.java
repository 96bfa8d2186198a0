/*
 * Describes a fixed map profile whose zoom levels run from 0 to the maximum given at construction.
 * Each level's resolution is computed once, in the constructor, by halving the level-0 value. The
 * full extent and map extent are constants shared by every instance. SRID and SRS queries are
 * passed to the spatial reference system supplied by the caller.
 */
package pl.com.norveno.android.geo;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

/**
 * OpenStreetMap base reference view profile settings.
 */
public final class OSMMap implements MapReferenceSystem {

    private static final int MIN_SCALE_DRAWING = 5;
    /**
     * Resolution at scale index 0; each following index halves it, so index 1 gives 78271.51695
     * and index 2 gives 39135.758475.
     */
    private static final double zeroScale = 156543.0339;

    private static final MapExtent FULL_EXTENT = new ImmutableMapExtent(-20037508.34, -20037508.34,
            +20037508.34, +20037508.34);

    private static final MapExtent MAP_EXTENT = new ImmutableMapExtent(1563079, 6274193, 2680894, 7377332);

    /**
     * Filled once in the constructor with maxZoomLevel + 1 entries, so index i holds the
     * resolution for zoom level i.
     */
    private final double [] scaleResolutions;

    private final SpatialReferenceSystem srs;

    private int maxZoomLevel;

    public OSMMap(SpatialReferenceSystem srs, int maxZoomLevel) {
        this.srs = srs;
        this.maxZoomLevel = maxZoomLevel;
        this.scaleResolutions = initResolutions(this.maxZoomLevel);
    }

    private double[] initResolutions(int maxZoomLevel) {
        // Sized maxZoomLevel + 1 so that both 0 and maxZoomLevel are valid indexes; a negative
        // maxZoomLevel makes this allocation throw.
        double[] resolutions = new double[maxZoomLevel + 1];
        for (int i = 0; i <= maxZoomLevel; i++) {
            resolutions[i] = zeroScale / (Math.pow(2, i));
        }
        return resolutions;
    }

    @Override
    public MapExtent getFullExtent() {
        return FULL_EXTENT;
    }

    @Override
    public MapExtent getMapExtent() {
        return MAP_EXTENT;
    }

    @Override
    public int getMaxScaleIndex() {
        return maxZoomLevel;
    }

    @Override
    public int getMinScaleDrawing() {
        return MIN_SCALE_DRAWING;
    }

    @Override
    public double getScaleResolution(int scaleIndex) {
        // The bounds are inclusive on both ends and match the array built by initResolutions, so
        // an index of maxZoomLevel + 1 is rejected here rather than by the array.
        if (scaleIndex < 0 || scaleIndex > maxZoomLevel) {
            throw new IndexOutOfBoundsException(String.format("Scale index must be between 0 and %d.", maxZoomLevel));
        }
        return scaleResolutions[scaleIndex];
    }

    @Override
    public int getSRID() {
        return this.srs.getSRID();
    }

    @Override
    public SpatialReferenceSystem getSRS() {
        return this.srs;
    }

    @Override
    public boolean getVerticalTilesAlignment() {
        return false;
    }

}
