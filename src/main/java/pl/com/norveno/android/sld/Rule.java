package pl.com.norveno.android.sld;

import pl.com.norveno.android.sld.filter.FilterExpression;

/**
 * One SLD rule: name, title, filter, scale range (MinScaleDenominator inclusive,
 * MaxScaleDenominator exclusive) and the symbolizers that draw what the filter selects.
 */
public class Rule extends SymbolizerSet {

	/**
	 * How labels of the rule are turned: AUTO along the line, FIXED by an angle, ATTRIBUTE by a
	 * feature attribute.
	 */
	public enum TextRotationType {
		AUTO, FIXED, ATTRIBUTE
	}

	private String name;
	private String title;
	private FilterExpression filter;
	private float minScale = 0;
	private float maxScale = Float.MAX_VALUE;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setFilter(FilterExpression filter) {
		this.filter = filter;
	}

	public FilterExpression getRuleFilterExpression1() {
		return filter;
	}

	/**
	 * The filter as an SQL condition, or null when the rule has no filter.
	 */
	public String getRuleFilterExpression() {
		return filter == null ? null : filter.getFilterExpression();
	}

	public float getMinScale() {
		return minScale;
	}

	public void setMinScale(float minScale) {
		this.minScale = minScale;
	}

	public float getMaxScale() {
		return maxScale;
	}

	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}

	public boolean checkIfScaleFits(float scale) {
		return scale >= minScale && scale < maxScale;
	}

	/**
	 * Taken from the first text symbolizer; AUTO when there is none.
	 */
	public TextRotationType getTextRotationType() {
		if (textSymbolizers.isEmpty()) {
			return TextRotationType.AUTO;
		}
		LabelRotation.RotationType rotation = textSymbolizers.get(0).getRotationType();
		if (rotation instanceof LabelRotation.FixedValue) {
			return TextRotationType.FIXED;
		}
		if (rotation instanceof LabelRotation.ValueFromAttribute) {
			return TextRotationType.ATTRIBUTE;
		}
		return TextRotationType.AUTO;
	}
}
