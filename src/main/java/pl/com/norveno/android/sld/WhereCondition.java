package pl.com.norveno.android.sld;

/**
 * The SQL condition of one style rule (null when the rule has no filter) with the rule's index,
 * so that a geometry selected by it comes back with the rule that draws it; polygonWithoutFill
 * marks a rule whose polygons have no fill.
 */
public class WhereCondition {

	private final String whereCondition;
	private final int ruleIndex;
	private final boolean polygonWithoutFill;

	public WhereCondition(String whereCondition, int ruleIndex, boolean polygonWithoutFill) {
		this.whereCondition = whereCondition;
		this.ruleIndex = ruleIndex;
		this.polygonWithoutFill = polygonWithoutFill;
	}

	public String getWhereCondition() {
		return whereCondition;
	}

	public int getRuleIndex() {
		return ruleIndex;
	}

	public boolean isPolygonWithoutFill() {
		return polygonWithoutFill;
	}
}
