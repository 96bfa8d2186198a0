package pl.com.jalrovia;

import android.support.v4.app.Fragment;

/** Adds or edits a note of this type: the note page (NoteOrder) and its recommendation page (NoteOrderRecommendation). */
public class OrderFragments extends NotePagesActivity {

	@Override
	protected Fragment[] createPages() {
		return new Fragment[]{new NoteOrder(), new NoteOrderRecommendation()};
	}

	@Override
	protected int[] pageTitles() {
		return new int[]{R.string.title_section1, R.string.title_section2};
	}

	@Override
	protected int screenTitle() {
		return R.string.title_noteOrder;
	}
}
