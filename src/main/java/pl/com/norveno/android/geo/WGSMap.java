/*
 * Describes a fixed WGS84 map setup: a whole-world extent, a regional map extent, and a zoom
 * ladder whose resolution halves at each index from 0 up to the maximum given to the constructor.
 * The resolutions are computed once at construction and then only read, with index checks, by
 * getScaleResolution.
 */
package pl.com.norveno.android.geo;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

public class WGSMap implements MapReferenceSystem {

	private final static double zeroScale = 1.40625;
	private final static int MIN_SCALE_DRAWING = 5;

	private static final MapExtent FULL_EXTENT = new ImmutableMapExtent(-180, -90, 180, 90);
	private static final MapExtent MAP_EXTENT = new ImmutableMapExtent(14.14, 49.03, 24.16, 55.95);

	private static final SpatialReferenceSystem SRS = SpatialReferenceSystem.WGS84;

	private int maxZoomLevel;

	private final double[] scaleResolutions;

	public WGSMap(int maxZoomLevel) {
		this.maxZoomLevel = maxZoomLevel;
		this.scaleResolutions = initResolutions(this.maxZoomLevel);
	}

	/**
	 * Allocates maxZoomLevel + 1 entries so that the maximum index itself is valid; for example,
	 * indices 0, 1 and 2 give 1.40625, 0.703125 and 0.3515625.
	 */
	private double[] initResolutions(int maxZoomLevel) {
		double[] resolutions = new double[maxZoomLevel + 1];
		for (int i = 0; i <= maxZoomLevel; i++) {
			resolutions[i] = zeroScale / Math.pow(2, i);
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
	public double getScaleResolution(int scaleIndex)
			throws IllegalArgumentException {
		// Both bounds are inclusive, matching the array length of getMaxScaleIndex() + 1.
		if (scaleIndex < 0 || scaleIndex > this.getMaxScaleIndex())
			throw new IllegalArgumentException(String.format(
					"Scale index must be between 0 and %d.",
					this.getMaxScaleIndex()));
		return scaleResolutions[scaleIndex];
	}

	@Override
	public int getSRID() {
		return SRS.getSRID();
	}

	@Override
	public SpatialReferenceSystem getSRS() {
		return SRS;
	}

	@Override
	public boolean getVerticalTilesAlignment() {
		return true;
	}

}
