/*
 * Binds the cutting-cue search tab. Each field or check box passes its current condition to its
 * own setter on the parent ForestInfoFragment each time it changes.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import pl.com.norveno.android.libs.forestinfo.R;

/**
 * Subarea search tab: the cutting cues (measure, cutting number and area, large timber, urgency).
 */
public class CueFragment extends CriteriaFragment {

	@Override
	protected int getLayout() {
		return R.layout.forestinfo_search_cue;
	}

	@Override
	protected void bindFields() {
		// The measure group has its operator typed into the field itself. Cutting number, cutting
		// area and large-timber share use a separate operator list next to the value.
		field(R.id.forestinfo_search_cue_group, (s, c) -> s.setGroup(c));
		field(R.id.forestinfo_search_cue_cutting_nr, R.id.forestinfo_search_cue_cutting_nr_operator, (s, c) -> s.setCuttingNr(c));
		field(R.id.forestinfo_search_cue_cutting_area, R.id.forestinfo_search_cue_cutting_area_operator, (s, c) -> s.setCuttingArea(c));
		field(R.id.forestinfo_search_cue_large_timber_perc, R.id.forestinfo_search_cue_large_timber_perc_operator,
				(s, c) -> s.setLargeTimberPerc(c));
		// The urgency check box sends its checked state instead of a condition.
		check(R.id.forestinfo_search_cue_urgency, (s, c) -> s.setUrgencyChk(c));
	}
}
