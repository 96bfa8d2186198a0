package pl.com.jalrovia;

import android.support.v4.app.Fragment;

/**
 * Filter of the notes list: general, plan and wood pages. Started by AllNotes with the current
 * filter as extras; a saved filter comes back with result code 2.
 */
public class NotesFilter extends NotePagesActivity {

	@Override
	protected Fragment[] createPages() {
		return new Fragment[]{new FiltrGeneral(), new FiltrPlan(), new FiltrWood()};
	}

	@Override
	protected int[] pageTitles() {
		return new int[]{R.string.title_section3, R.string.title_section4, R.string.title_section5};
	}

	@Override
	protected int screenTitle() {
		return R.string.filtr_label;
	}
}
