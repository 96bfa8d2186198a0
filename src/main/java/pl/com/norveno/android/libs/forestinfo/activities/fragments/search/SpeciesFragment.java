package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.text.Editable;
import android.widget.EditText;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * Subarea search tab: the species of the storeys (species, share, age, site class, diameter,
 * height, volume, dominant species only).
 */
public class SpeciesFragment extends CriteriaFragment {

	@Override
	protected int getLayout() {
		return R.layout.forestinfo_search_species;
	}

	@Override
	protected void bindFields() {
		field(R.id.forestinfo_search_species_species, (s, c) -> s.setSpecies(c));
		field(R.id.forestinfo_search_species_age, R.id.forestinfo_search_species_age_operator, (s, c) -> s.setAge(c));
		field(R.id.forestinfo_search_species_class, (s, c) -> s.setCls(c));
		field(R.id.forestinfo_search_species_bhd, R.id.forestinfo_search_species_bhd_operator, (s, c) -> s.setBhd(c));
		field(R.id.forestinfo_search_species_height, R.id.forestinfo_search_species_height_operator, (s, c) -> s.setHeight(c));
		field(R.id.forestinfo_search_species_volume, R.id.forestinfo_search_species_volume_operator, (s, c) -> s.setVolume(c));
		check(R.id.forestinfo_search_species_dominant, (s, c) -> s.setDominantChk(c));

		// the share goes as a plain value with its own operator: the search compares share codes
		// such as "MJS" only for equality
		final EditText part = (EditText) getFieldsView().findViewById(R.id.forestinfo_search_species_part);
		final InstantAutoComplete partOperator = operator(R.id.forestinfo_search_species_part_operator);
		Watcher watcher = new Watcher() {
			@Override
			public void afterTextChanged(Editable e) {
				getSearch().setPart(SearchHelper.getConditionValue(part));
				String op = SearchHelper.getConditionOperator(partOperator);
				getSearch().setPartOperator(op.length() > 0 ? op : "=");
			}
		};
		part.addTextChangedListener(watcher);
		partOperator.addTextChangedListener(watcher);
	}
}
