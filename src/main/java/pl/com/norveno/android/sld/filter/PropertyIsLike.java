package pl.com.norveno.android.sld.filter;

/**
 * Selects features whose property is like the value (a pattern).
 */
public class PropertyIsLike extends BinaryComparisonOperator {
}
