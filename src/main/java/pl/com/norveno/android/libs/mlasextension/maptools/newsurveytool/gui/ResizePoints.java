/*
 * Names the eight handles of a resizable frame plus NONE, each mapped to an integer id. getType
 * turns an id back into its constant.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

public enum ResizePoints {
	NONE(-1),
	UPPER_LEFT(5),
	TOP(1),
	UPPER_RIGHT(6),
	RIGHT(2),
	LOWER_RIGHT(7),
	BOTTOM(3),
	LOWER_LEFT(4),
	LEFT(0);

	final int id;

	private ResizePoints(int id) {
		this.id = id;
	}

	/**
	 * A linear search over all constants. For example, 2 gives RIGHT and -1 gives NONE, while an
	 * id that no constant has throws IllegalArgumentException.
	 */
	public static ResizePoints getType(int id) {
		for (ResizePoints resizePoint : values()) {
			if (resizePoint.id == id) {
				return resizePoint;
			}
		}
		throw new IllegalArgumentException("No ResizePoint with given id: " + id);
	}
}
