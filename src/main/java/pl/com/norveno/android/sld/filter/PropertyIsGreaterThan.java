package pl.com.norveno.android.sld.filter;

/**
 * Selects features whose property is greater than the value.
 */
public class PropertyIsGreaterThan extends BinaryComparisonOperator {
}
