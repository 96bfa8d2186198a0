/*
 * Binds the subarea search tab. The seven address fields share one watcher that rebuilds the whole
 * address mask from all of them on every change and passes it to setAddressMask. The description
 * fields send conditions the same way as the other tabs. The area condition combines the value,
 * the operator list and the unit list.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.text.Editable;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * Subarea search tab: the forest address (its parts make the LIKE mask of f_arodes.adress_forest,
 * "RR-NN-O-LL-OOOOOO-PPPP-WW") and the subarea description.
 */
public class SubareaFragment extends CriteriaFragment {

	/** address part fields, in address order, with the part's width */
	private static final int[][] ADDRESS = { { R.id.forestinfo_search_subarea_rdlp, 2 }, { R.id.forestinfo_search_subarea_nctwo, 2 },
			{ R.id.forestinfo_search_subarea_obreb, 1 }, { R.id.forestinfo_search_subarea_lctwo, 2 }, { R.id.forestinfo_search_subarea_oddz, 6 },
			{ R.id.forestinfo_search_subarea_pododdz, 4 }, { R.id.forestinfo_search_subarea_wydz, 2 } };

	@Override
	protected int getLayout() {
		return R.layout.forestinfo_search_subarea;
	}

	@Override
	protected void bindFields() {
		// One shared watcher is enough because the mask is always rebuilt from every part, not
		// just the one that changed.
		Watcher addressWatcher = new Watcher() {
			@Override
			public void afterTextChanged(Editable s) {
				getSearch().setAddressMask(addressMask());
			}
		};
		for (int[] part : ADDRESS)
			((EditText) getFieldsView().findViewById(part[0])).addTextChangedListener(addressWatcher);

		// These description fields take the operator typed in front of the value.
		field(R.id.forestinfo_search_subarea_area_type, (s, c) -> s.setAreaType(c));
		field(R.id.forestinfo_search_subarea_stand_struct, (s, c) -> s.setStandStruct(c));
		field(R.id.forestinfo_search_subarea_silviculture, (s, c) -> s.setSilviculture(c));
		field(R.id.forestinfo_search_subarea_forest_pec, (s, c) -> s.setForestPec(c));
		field(R.id.forestinfo_search_subarea_prot_category, (s, c) -> s.setProtCategory(c));

		final EditText subArea = (EditText) getFieldsView().findViewById(R.id.forestinfo_search_subarea_sub_area);
		final InstantAutoComplete operator = operator(R.id.forestinfo_search_subarea_sub_area_operator);
		final InstantAutoComplete unit = (InstantAutoComplete) getFieldsView().findViewById(R.id.forestinfo_search_subarea_sub_area_unit);
		// The unit list starts at its first item, as operator() does for operators, so a condition
		// can be built before a unit is picked.
		ArrayAdapter<CharSequence> units = ArrayAdapter.createFromResource(getActivity(), R.array.forestinfo_search_area_units,
				R.layout.forestinfo_dropdown_item_units);
		unit.setAdapter(units);
		unit.setText(units.getItem(0));
		// A change to the value, the operator or the unit rebuilds the same area condition.
		Watcher areaWatcher = new Watcher() {
			@Override
			public void afterTextChanged(Editable e) {
				getSearch().setSubArea(SearchHelper.prepareCondition(subArea, operator, unit));
			}
		};
		subArea.addTextChangedListener(areaWatcher);
		operator.addTextChangedListener(areaWatcher);
		unit.addTextChangedListener(areaWatcher);
	}

	/**
	 * The typed parts at their places, "%" for a part left empty or shorter than its width (the
	 * compartment and subdivision are padded with spaces); null when no part is typed.
	 */
	private String addressMask() {
		StringBuilder mask = new StringBuilder();
		boolean any = false;
		for (int[] part : ADDRESS) {
			// Quote characters are stripped from each part before it goes into the mask.
			String v = ((EditText) getFieldsView().findViewById(part[0])).getText().toString().trim().replace("'", "").replace("\"", "");
			any |= v.length() > 0;
			// The dash goes in before every part except the first, so the mask always has seven
			// parts.
			if (mask.length() > 0)
				mask.append('-');
			// Example: parts "12", "", "3", "", "45", "", "a" give "12-%-3-%-45%-%-a%". A part
			// longer than its width is kept as typed.
			mask.append(v.length() == 0 ? "%" : v.length() < part[1] ? v + "%" : v);
		}
		// With all seven parts empty, null is sent, so no address condition is set.
		return any ? mask.toString() : null;
	}
}
