package pl.com.norveno.android.tileproviders.data;

import java.util.List;

import pl.com.norveno.android.sld.LabelContent;

public class AMLRendererLabelSingleParam {

	private List<LabelContent> labelColumns;
	private float fixedRotation;
	private String rotationAttribute;

	/**
	 * The list is kept by reference, so later changes made by the caller show through
	 * getLabelColumns.
	 */
	public AMLRendererLabelSingleParam(List<LabelContent> labelColumns, float fixedRotation, String rotationAttribute) {
		this.labelColumns = labelColumns;
		this.fixedRotation = fixedRotation;
		this.rotationAttribute = rotationAttribute;
	}

	/**
	 * If rotation attribute is not null it returns string with it, otherwise it returns string of fixed rotation value.
	 * 
	 * @return string with rotation value. It can be rotation attribute name or fixed value.
	 */
	public String getRotation() {
		// The attribute name wins over the fixed value. A fixed rotation of 45 comes back as
		// "45.0", so callers cannot tell a name from a number by type.
		return rotationAttribute != null ? rotationAttribute : String.valueOf(fixedRotation);
	}

	public List<LabelContent> getLabelColumns() {
		return labelColumns;
	}
}
