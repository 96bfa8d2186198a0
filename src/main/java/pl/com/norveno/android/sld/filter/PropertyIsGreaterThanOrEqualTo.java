package pl.com.norveno.android.sld.filter;

/**
 * Selects features whose property is greater than or equal to the value.
 */
public class PropertyIsGreaterThanOrEqualTo extends BinaryComparisonOperator {
}
