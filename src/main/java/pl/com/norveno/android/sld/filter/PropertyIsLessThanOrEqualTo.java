package pl.com.norveno.android.sld.filter;

/**
 * Selects features whose property is less than or equal to the value.
 */
public class PropertyIsLessThanOrEqualTo extends BinaryComparisonOperator {
}
