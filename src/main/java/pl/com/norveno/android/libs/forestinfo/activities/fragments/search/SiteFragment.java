/*
 * Binds the site search tab: six text fields, each sending its condition to its own setter on the
 * parent search fragment when it changes.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import pl.com.norveno.android.libs.forestinfo.R;

/**
 * Subarea search tab: the site (type, moisture, degradation, soil, vegetation cover).
 */
public class SiteFragment extends CriteriaFragment {

	@Override
	protected int getLayout() {
		return R.layout.forestinfo_search_site;
	}

	@Override
	protected void bindFields() {
		// Every site field uses the single-field form, with the operator typed in front of the
		// value, so this tab has no operator lists.
		field(R.id.forestinfo_search_site_type, (s, c) -> s.setType(c));
		field(R.id.forestinfo_search_site_moisure, (s, c) -> s.setMoisure(c));
		field(R.id.forestinfo_search_site_degradation, (s, c) -> s.setDegradation(c));
		field(R.id.forestinfo_search_site_soil_kind, (s, c) -> s.setSoilKind(c));
		field(R.id.forestinfo_search_site_soil_subtype, (s, c) -> s.setSoilSubtype(c));
		field(R.id.forestinfo_search_site_veg_cover, (s, c) -> s.setVegCover(c));
	}
}
