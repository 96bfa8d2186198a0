/*
 * Gives the nine column titles and the nine matching ac_opispow column names of the estimate info
 * tab; OpispowColumnsFragment builds and fills the grid from them.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.szac;

import pl.com.norveno.android.libs.forestinfo.R;

/**
 * Estimates tab: the difficulty figures and remarks of the selected estimates.
 */
public class InfoFragment extends OpispowColumnsFragment {

	@Override
	protected int[] getHeaders() {
		return new int[] { R.string.forestinfo_szac_info_wsp_trud, R.string.forestinfo_szac_info_wsp_trud_st, R.string.forestinfo_szac_info_st_trud_poz,
				R.string.forestinfo_szac_info_st_zryw, R.string.forestinfo_szac_info_m1wm, R.string.forestinfo_szac_info_nab_m,
				R.string.forestinfo_szac_info_nab_s3, R.string.forestinfo_szac_info_nab_s4, R.string.forestinfo_szac_info_uwaga };
	}

	@Override
	protected String[] getColumns() {
		// Each name is looked up among lower-cased result column names, so it must be lower case
		// and follow the order of getHeaders.
		return new String[] { "wsp_trud", "wsp_trud_st", "st_trud_poz", "st_zryw", "m1wm", "nab_m", "nab_s3", "nab_s4", "uwaga" };
	}
}
