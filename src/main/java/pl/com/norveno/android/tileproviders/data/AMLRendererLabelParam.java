/*
 * Maps rule indexes to their label settings in an Android SparseArray, so callers can look up a
 * rule's label parameters by index.
 */
package pl.com.norveno.android.tileproviders.data;

import android.util.SparseArray;

public class AMLRendererLabelParam {
	private SparseArray<AMLRendererLabelSingleParam> ruleLabels;

	public AMLRendererLabelParam() {
		this.ruleLabels = new SparseArray<AMLRendererLabelSingleParam>();
	}

	/**
	 * append is cheapest when indexes arrive in increasing order; a repeated index replaces the
	 * earlier entry.
	 */
	public void addLabelParam(int ruleIdx, AMLRendererLabelSingleParam sldLabelParam) {
		ruleLabels.append(ruleIdx, sldLabelParam);
	}

	public AMLRendererLabelSingleParam getLabelSingleParamForRule(int ruleIndex) {
		return ruleLabels.get(ruleIndex);
	}
}
