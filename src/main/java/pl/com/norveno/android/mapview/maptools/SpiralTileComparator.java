package pl.com.norveno.android.mapview.maptools;

import java.util.Comparator;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

/**
 * Comparator that sorts tiles by the Manhattan distance of the center of the
 * tile from the view's half dimension.
 * 
 * <p>
 * <b>Note:</b> this comparator imposes orderings that are inconsistent with
 * equals.
 * 
 */
public class SpiralTileComparator implements Comparator<TileUrl> {

	/**
	 * Tile indices of the view centre. They are 0,0 until set, or after a null centre.
	 */
	private int halfX, halfY;

	private static final int MORE_THAN = 1;
	private static final int EQUAL = 0;
	private static final int LESS_THAN = -1;

	/**
	 * Sets map view center.
	 * 
	 * @param center
	 *            tile in a center of the view
	 */
	public void setCenter(TileUrl center) {
		if (center == null) {
			halfX = halfY = 0;
		} else {
			halfX = center.getTileX();
			halfY = center.getTileY();
		}
	}

	/**
	 * Sorts tiles by their distance from the centre tile, so the centre comes first. With centre
	 * (5,5), tiles (7,4) and (5,8) are both at distance 3 and compare EQUAL.
	 */
	public int compare(TileUrl lhs, TileUrl rhs) {

		// Manhattan distances from tile indices to view half dimension
		final int lDX = Math.abs(lhs.getTileX() - halfX), lDY = Math.abs(lhs
				.getTileY() - halfY);
		final int rDX = Math.abs(rhs.getTileX() - halfX), rDY = Math.abs(rhs
				.getTileY() - halfY);

		// return lhs <=> rhs
		return (lDX + lDY < rDX + rDY) ? LESS_THAN
				: (lDX + lDY > rDX + rDY) ? MORE_THAN : EQUAL;

	}

}
