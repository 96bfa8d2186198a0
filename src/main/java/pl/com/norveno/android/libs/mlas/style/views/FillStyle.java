package pl.com.norveno.android.libs.mlas.style.views;

/**
 * How a polygon is filled in the styler: not at all, with a solid colour, or with a mark pattern.
 */
public enum FillStyle {
	NONE, SOLID, PATTERN
}
