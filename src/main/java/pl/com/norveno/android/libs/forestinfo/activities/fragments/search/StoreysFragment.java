/*
 * Binds the storey search tab: five condition fields and one check box, each passing its state to
 * its own setter on the parent search fragment when it changes.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import pl.com.norveno.android.libs.forestinfo.R;

/**
 * Subarea search tab: the storeys (storey, mixture, density, quality, stand density, main storey).
 */
public class StoreysFragment extends CriteriaFragment {

	@Override
	protected int getLayout() {
		return R.layout.forestinfo_search_storeys;
	}

	@Override
	protected void bindFields() {
		// Storey, mixture and density take the operator typed in front of the value.
		field(R.id.forestinfo_search_storeys_storey, (s, c) -> s.setStorey(c));
		field(R.id.forestinfo_search_storeys_mixture, (s, c) -> s.setMixture(c));
		field(R.id.forestinfo_search_storeys_density, (s, c) -> s.setDensity(c));
		// Silvicultural quality and stand density use a separate operator list.
		field(R.id.forestinfo_search_storeys_silv_quality, R.id.forestinfo_search_storeys_silv_quality_operator, (s, c) -> s.setSilvQuality(c));
		field(R.id.forestinfo_search_storeys_standdensity, R.id.forestinfo_search_storeys_standdensity_operator, (s, c) -> s.setStanddensity(c));
		// The main-storey check box sends its checked state to setRankChk.
		check(R.id.forestinfo_search_storeys_rank, (s, c) -> s.setRankChk(c));
	}
}
