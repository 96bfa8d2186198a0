/*
 * Holds a tree of filter conditions in which each node has an optional logic operator, its own
 * comparisons on properties, and child expressions. Nodes are built through the add methods, whose
 * lists are created on first use. getFilterExpression turns the tree into SQL-like condition text:
 * the node's comparisons come first as one parenthesised group, then each child's text, all joined
 * by this node's operator. Nodes cross Parcels through writeToParcel and the Parcel constructor,
 * which read the three fields in the same order they were written.
 */
package pl.com.norveno.android.sld.filter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FilterExpression implements Parcelable {

    /**
     * Must be set before getFilterExpression has to join two parts, because the switch in
     * addBinaryLogicOperator throws NullPointerException on a null enum.
     */
    BinaryLogicOperator binaryLogicOperator = null;
    /**
     * Null means no children; addExpression creates the list lazily, so a non-null list set by
     * this class always has at least one element.
     */
    List<FilterExpression> expressions = null;
    List<BinaryComparisonOperator> binaryComparisonOperators = null;

    public FilterExpression() {

    }

    public FilterExpression(Parcel in) {
        // The operator travels as a Serializable, which enums support, not through its own
        // CREATOR.
        binaryLogicOperator = (BinaryLogicOperator) in.readSerializable();

        ArrayList<FilterExpression> tmpFilterExpresions = new ArrayList<FilterExpression>();
        in.readTypedList(tmpFilterExpresions, FilterExpression.CREATOR);
        // An empty parcelled list comes back as null, matching the lazy-null state the add methods
        // and the null checks in getFilterExpression expect.
        if (tmpFilterExpresions.isEmpty()) {
            expressions = null;
        } else {
            expressions = new ArrayList<FilterExpression>();
            expressions.addAll(tmpFilterExpresions);
        }

        List<BinaryComparisonOperator> tmpBinaryComparisonOperators = new ArrayList<BinaryComparisonOperator>();
        in.readTypedList(tmpBinaryComparisonOperators, BinaryComparisonOperator.CREATOR);
        if (tmpBinaryComparisonOperators.isEmpty()) {
            binaryComparisonOperators = null;
        } else {
            binaryComparisonOperators = new ArrayList<BinaryComparisonOperator>();
            binaryComparisonOperators.addAll(tmpBinaryComparisonOperators);
        }
    }

    public List<BinaryComparisonOperator> getBinaryComparisonOperators() {
        return binaryComparisonOperators;
    }

    public BinaryLogicOperator getBinaryLogicOperator() {
        return binaryLogicOperator;
    }

    public void addBinaryComparisonOperator(BinaryComparisonOperator comparisonOperator) {
        if (binaryComparisonOperators == null)
            binaryComparisonOperators = new ArrayList<BinaryComparisonOperator>();
        binaryComparisonOperators.add(comparisonOperator);
    }

    public void addBinaryLogicOperator(BinaryLogicOperator logicOperator) {
        binaryLogicOperator = logicOperator;
    }

    public void addExpression(FilterExpression exp) {
        if (expressions == null)
            expressions = new ArrayList<FilterExpression>();
        expressions.add(exp);
    }

    public List<FilterExpression> getExpressions() {
        return expressions;
    }

    /**
     * Looks only one level down. It returns this node's comparisons if present, else the first
     * child's comparisons, which may themselves be null, else null.
     */
    public List<BinaryComparisonOperator> getAnyExpressions() {
        return binaryComparisonOperators != null ? binaryComparisonOperators
                : expressions != null ? expressions.get(0).binaryComparisonOperators
                : null;
    }

    /**
     * Walks down through first children until it reaches a node with comparisons, then returns
     * that node's first comparison's property name. For example, a root with no comparisons whose
     * first child holds an equality on "type" yields "type". A node reached with neither
     * comparisons nor children throws NullPointerException.
     */
    public static String getFilterProrertyName(FilterExpression ruleFilterExpression1) {
        return ruleFilterExpression1.getBinaryComparisonOperators() != null
                ? ruleFilterExpression1.getBinaryComparisonOperators().get(0).getPropertyName()
                : getFilterProrertyName(ruleFilterExpression1.getExpressions().get(0));
    }

    /**
     * Follows the same first-child walk as getFilterProrertyName and reports whether the first
     * comparison found is a PropertyIsNotEqualTo.
     */
    public static boolean getFilterType(FilterExpression ruleFilterExpression1) {
        return ruleFilterExpression1.getBinaryComparisonOperators() != null
                ? (ruleFilterExpression1.getBinaryComparisonOperators().get(0) instanceof PropertyIsNotEqualTo)
                : getFilterType(ruleFilterExpression1.getExpressions().get(0));
    }

    /**
     * Worked trace for an AND node holding equal(a,'x') and greaterThan(b,'5') with no children.
     * The text opens with "(" and appends "trim(a)=trim('x')". Another comparison follows, so "
     * AND " is appended. Then "b>'5'" is appended, and because it is the last comparison ")"
     * closes the group, giving "(trim(a)=trim('x') AND b>'5')".
     */
    public String getFilterExpression() {
        String expression = "";

        if (binaryComparisonOperators != null) {
            Iterator<BinaryComparisonOperator> comparisonOperators = binaryComparisonOperators
                    .iterator();
            String part = "";

            expression += "(";

            while (comparisonOperators.hasNext()) {
                BinaryComparisonOperator binaryComparisonOperator = comparisonOperators.next();
                String propertyName = binaryComparisonOperator.getPropertyName();
                // Each apostrophe in the value is doubled so the value stays inside its
                // single-quoted literal.
                String propertyValue = escapeApostrophes(binaryComparisonOperator.getPropertyValue());

                // Equality, inequality and LIKE trim both sides, so surrounding spaces are
                // ignored. The ordering comparisons compare the raw column against a quoted
                // literal.
                if (binaryComparisonOperator instanceof PropertyIsEqualTo) {
                    part = "trim(" + propertyName + ")=trim('" + propertyValue + "')";
                } else if (binaryComparisonOperator instanceof PropertyIsNotEqualTo) {
                    part = "trim(" + propertyName + ") is not trim('" + propertyValue + "')";
                } else if (binaryComparisonOperator instanceof PropertyIsGreaterThan) {
                    part = propertyName + ">'" + propertyValue + "'";
                } else if (binaryComparisonOperator instanceof PropertyIsGreaterThanOrEqualTo) {
                    part = propertyName + ">='" + propertyValue + "'";
                } else if (binaryComparisonOperator instanceof PropertyIsLessThan) {
                    part = propertyName + "<'" + propertyValue + "'";
                } else if (binaryComparisonOperator instanceof PropertyIsLessThanOrEqualTo) {
                    part = propertyName + "<='" + propertyValue + "'";
                } else if (binaryComparisonOperator instanceof PropertyIsLike) {
                    // The "%" is placed only before the value, so this matches trimmed column
                    // values that end with the given text.
                    part = "trim(" + propertyName + ") LIKE trim('%" + propertyValue + "')";
                } else if (binaryComparisonOperator instanceof PropertyIsNull) {
                    // Only the property name is used here; any value on the comparison is ignored.
                    part = propertyName + " IS NULL";
                }
                expression += part;
                // The operator goes only between comparisons. After the last one the group is
                // closed, and if children follow, the operator is added again to join the group to
                // the first child.
                if (comparisonOperators.hasNext() && part.length() > 0) {
                    expression = addBinaryLogicOperator(expression);
                } else {
                    if (part.length() > 0) {
                        expression += ")";
                        if (expressions != null)
                            expression = addBinaryLogicOperator(expression);
                    }
                }
            }
        }

        if (expressions != null) {
            Iterator<FilterExpression> iterator = expressions.iterator();

            while (iterator.hasNext()) {
                FilterExpression exp = iterator.next();

                // Each child renders itself recursively. A child's text is parenthesised only
                // around its own comparisons, not around its children.
                expression += exp.getFilterExpression();

                if (iterator.hasNext()) {
                    expression = addBinaryLogicOperator(expression);
                }
            }
        }

        return expression;
    }

    /**
     * NOT renders as " != ", and NULL falls through to the default case, adding no text.
     */
    private String addBinaryLogicOperator(String expression) {
        switch (binaryLogicOperator) {
            case AND:
                expression += " AND ";
                break;
            case OR:
                expression += " OR ";
                break;
            case NOT:
                expression += " != ";
                break;
            default:
                break;
        }
        return expression;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order is operator, children, then comparisons, and the Parcel constructor must
        // read in that same order. A null list is written as an empty one.
        parcel.writeSerializable(binaryLogicOperator);
        if (expressions == null) {
            parcel.writeTypedList(new ArrayList<FilterExpression>());
        } else {
            parcel.writeTypedList(expressions);
        }

        if (binaryComparisonOperators == null) {
            parcel.writeTypedList(new ArrayList<BinaryComparisonOperator>());
        } else {
            parcel.writeTypedList(binaryComparisonOperators);
        }
    }

    public static final Parcelable.Creator<FilterExpression> CREATOR = new Parcelable.Creator<FilterExpression>() {
        @Override
        public FilterExpression createFromParcel(Parcel parcel) {
            return new FilterExpression(parcel);
        }

        @Override
        public FilterExpression[] newArray(int i) {
            return new FilterExpression[i];
        }
    };

    /** zastepuje wszystkie ' znakiem '' */
    private String escapeApostrophes(String s) {
        // A null value is returned as is, and string concatenation then renders it as the text
        // null.
        return s != null ? s.replaceAll("'", "''") : s;
    }
}
