/*
 * Contract that AMLMap implements: fixed extents, scale-index limits with a resolution per index,
 * the SRID and SRS, and a tile-alignment flag.
 */
package pl.com.norveno.android.geo;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

public interface MapReferenceSystem
{
	MapExtent getFullExtent();
	MapExtent getMapExtent();
	int getMaxScaleIndex();
	int getMinScaleDrawing();
	double getScaleResolution(int scaleIndex);
	int getSRID();
	SpatialReferenceSystem getSRS();
	boolean getVerticalTilesAlignment();
}
