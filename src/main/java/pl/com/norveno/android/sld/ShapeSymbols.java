package pl.com.norveno.android.sld;

/**
 * The marks a polygon fill pattern repeats (SLD "shape://" well-known names, upper-cased).
 */
public enum ShapeSymbols {
	BACKSLASH, CARROW, DOT, HORLINE, OARROW, PLUS, SLASH, TIMES, VERTLINE
}
