/*
 * Lists the supported coordinate systems, each pairing an SRID with its unit and full map extent.
 * findBySRID maps a numeric id back to its constant.
 */
package pl.com.norveno.android.libs.mapdata.geo;

public enum SpatialReferenceSystem {
	/**
	 * Each full extent is given in that system's own unit, for example degrees for WGS84.
	 */
	PL1992(2180, SpatialUnit.METER, new MapExtent(0, 0, 1228800, 819200)),
	OpenStreetMap(3857, SpatialUnit.METER, new MapExtent(-20037508.34, -20037508.34, 20037508.34, 20037508.34)),
	Google(900913, SpatialUnit.METER, new MapExtent(-20037508.34, -20037508.34, 20037508.34, 20037508.34)),
	WGS84(4326, SpatialUnit.DEGREE, new MapExtent(-180, -90, 180, 90)),
	ETRS89_5(2176, SpatialUnit.METER, new MapExtent(5438667.11680, 5568580.0317, 5606974.47220, 6042141.27010)),
	ETRS89_6(2177, SpatialUnit.METER, new MapExtent(6390979.51110, 5466989.50930, 6609020.48890, 6078869.00660)),
	ETRS89_7(2178, SpatialUnit.METER, new MapExtent(7390450.40690, 5440301.58110, 7609549.59310, 6042141.27010)),
	ETRS89_8(2179, SpatialUnit.METER, new MapExtent(8390318.43320, 5432557.92910, 8511699.55090, 6036576.62530));
	
	public final int srid;
	private SpatialUnit unit;
	/**
	 * getFullExtent returns this same mutable instance each time. Changes made through its setters
	 * persist for every later caller.
	 */
	private MapExtent fullExtent;

	private SpatialReferenceSystem(int id, SpatialUnit unit, MapExtent extent) {
		srid = id;
		this.unit = unit;
		this.fullExtent = extent;
	}
	
	public int getSRID() {
		return srid;
	}

	public MapExtent getFullExtent() {
		return fullExtent;
	}
	
	public SpatialUnit getUnit() {
		return unit;
	}
	
	/**
	 * Scans the constants in declaration order and returns the first one whose srid matches. An id
	 * without a constant returns null.
	 */
	public static SpatialReferenceSystem findBySRID(int srid){
		for (SpatialReferenceSystem srs : SpatialReferenceSystem.values()){
			if (srs.srid == srid){
				return srs;
			}
		}
		return null;
	}
}
