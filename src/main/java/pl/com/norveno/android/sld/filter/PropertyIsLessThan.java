package pl.com.norveno.android.sld.filter;

/**
 * Selects features whose property is less than the value.
 */
public class PropertyIsLessThan extends BinaryComparisonOperator {
}
