package pl.com.norveno.android.libs.mlas.style.views;

/**
 * How a line or polygon outline is drawn in the styler: not at all, solid, dashed, or dashed over
 * a second-colour solid underlay.
 */
public enum LineStyle {
	NONE, SOLID, DASHED, DASHED_WITH_COLOR
}
