/*
 * Fixed map reference system in the PL1992 spatial reference system. It serves constant full and
 * map extents, gives a resolution per scale index from a built-in table, and reports no vertical
 * tile alignment. Only the highest allowed scale index varies; it is set per instance by the
 * constructor and bounds getScaleResolution.
 */
package pl.com.norveno.android.geo;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

public final class AMLMap implements MapReferenceSystem
{
	/**
	 * Both extents are ImmutableMapExtent instances with equal bounds, so their setters throw and
	 * the shared static objects cannot be altered through them.
	 */
	public static final MapExtent FULL_EXTENT = new ImmutableMapExtent(100000, 100000, 900000, 850000);
	private static final MapExtent MAP_EXTENT = new ImmutableMapExtent(100000, 100000, 900000, 850000);
	private static final int MIN_SCALE_DRAWING = -1;
	private static final SpatialReferenceSystem SRS = SpatialReferenceSystem.PL1992;
	/**
	 * The table is indexed by scale index and holds 19 entries, indexes 0 to 18.
	 */
	private final double[] scaleResolutions = new double[]
	{
		2116.66666667, 1058.33333333, 529.166666667, 264.583333333, 132.291666667, 66.1458333333, 26.4583333333, 13.2291666667, 
		6.61458333333, 2.64583333333, 1.32291666667, 0.52916666666, 0.26458333333, 0.13229166666, 0.066145833, 
		0.0330729165, 0.01653645825, 0.00826822912, 0.00413411456
	};
	
	private int maxZoomLevel;

	public AMLMap(int maxZoomLevel) 
	{
		this.maxZoomLevel = maxZoomLevel;
	}

	@Override
	public MapExtent getFullExtent()
	{
		return FULL_EXTENT;
	}
	
	@Override
	public MapExtent getMapExtent()
	{
		return MAP_EXTENT;
	}
	
	@Override
	public int getMaxScaleIndex()
	{
		return maxZoomLevel;
	}
	
	@Override
	public int getMinScaleDrawing()
	{
		return MIN_SCALE_DRAWING;
	}

	@Override
	public double getScaleResolution(int scale)
	{
		// The bound comes from maxZoomLevel, not from the table length. With maxZoomLevel 10,
		// index 11 throws IllegalArgumentException. With a maxZoomLevel above 18, indexes past the
		// table reach the array access and throw ArrayIndexOutOfBoundsException.
		if (scale < 0 || scale > getMaxScaleIndex())
		{
			throw new IllegalArgumentException(String.format("Scale index must be between 0 and %d.", getMaxScaleIndex()));
		}
		
		return scaleResolutions[scale];
	}
	
	@Override
	public int getSRID() 
	{
		return SRS.getSRID();
	}
	
	@Override
	public SpatialReferenceSystem getSRS()
	{
		return SRS;
	}
	
	@Override
	public boolean getVerticalTilesAlignment() 
	{		
		return false;
	}

	
	
}
