package pl.com.norveno.android.mapview.maptools;

/**
 * How the map view draws the map under an executing navigation tool.
 */
public enum DrawMapInBackgroundMode {
	/** The tool draws everything itself. */
	DO_NOT_DRAW,
	/** The map is drawn from the tiles in the memory cache only. */
	DRAW_FROM_MEM_CACHE,
	/** The map is drawn normally. */
	FULL_DRAW
}
