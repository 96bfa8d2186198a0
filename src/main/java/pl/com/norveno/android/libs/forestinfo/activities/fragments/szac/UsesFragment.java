/*
 * Supplies two eight-entry arrays to its OpispowColumnsFragment base: the column titles and the
 * matching ac_* column names.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.szac;

import pl.com.norveno.android.libs.forestinfo.R;

/**
 * Estimates tab: the ways of skidding and the access of the selected estimates.
 */
public class UsesFragment extends OpispowColumnsFragment {

	@Override
	protected int[] getHeaders() {
		// Each title has to stay at the same index as its column name in getColumns, so the two
		// arrays must be edited together.
		return new int[] { R.string.forestinfo_szac_uses_zr_konna, R.string.forestinfo_szac_uses_zr_rol, R.string.forestinfo_szac_uses_zr_s,
				R.string.forestinfo_szac_uses_zr_w, R.string.forestinfo_szac_uses_zr_spec, R.string.forestinfo_szac_uses_st_zryw,
				R.string.forestinfo_szac_uses_pod_s, R.string.forestinfo_szac_uses_pod_w };
	}

	@Override
	protected String[] getColumns() {
		// These are raw column names, in the same order as the titles above.
		return new String[] { "zr_konna", "zr_rol", "zr_s", "zr_w", "zr_spec", "st_zryw", "pod_s", "pod_w" };
	}
}
