package pl.com.norveno.android.sld.filter;

/**
 * Selects features whose property is not equal to the value.
 */
public class PropertyIsNotEqualTo extends BinaryComparisonOperator {
}
