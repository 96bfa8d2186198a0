package pl.com.norveno.android.sld.filter;

/**
 * Selects features whose property is equal to the value.
 */
public class PropertyIsEqualTo extends BinaryComparisonOperator {
}
