package pl.com.norveno.android.mapview.maptools;

/**
 * Kinds of navigation tools; each has one bit so sets of kinds can be held in a mask.
 */
public enum MapToolType {
	PAN(1), SCROLL_MAP(2), SCROLL_TOUCH(4), ZOOM_BUTTON(8), ZOOM_TOUCH(16);

	public final int flag;

	MapToolType(int flag) {
		this.flag = flag;
	}

	public boolean isFlagInMask(int mask) {
		return (mask & flag) != 0;
	}
}
