package pl.com.norveno.android.libs.mapdata.db.cache;

import pl.com.norveno.android.libs.R;

/**
 * The tile caches: each one's file suffix after the cache path and the name shown to the user.
 */
public enum CacheDbExtensions {
	VECTOR("_vector.sqlite", R.string.cache_type_vector),
	OSM("_osm.sqlite", R.string.cache_type_osm),
	TMS("_tms.sqlite", R.string.cache_type_tms),
	ARS("_ars.sqlite", R.string.cache_type_ars),
	WMS("_wms", R.string.cache_type_wms),
	WMTS("_wmts", R.string.cache_type_wmts);

	public final String dbExtension;
	public final int nameResId;

	CacheDbExtensions(String dbExtension, int nameResId) {
		this.dbExtension = dbExtension;
		this.nameResId = nameResId;
	}
}
