package pl.com.jalrovia;

import android.support.v4.app.Fragment;

/** Adds or edits a note of this type: the note page (NoteProject) and its recommendation page (NoteProjectRecommendation). */
public class ProjectFragments extends NotePagesActivity {

	@Override
	protected Fragment[] createPages() {
		return new Fragment[]{new NoteProject(), new NoteProjectRecommendation()};
	}

	@Override
	protected int[] pageTitles() {
		return new int[]{R.string.title_section1, R.string.title_section2};
	}

	@Override
	protected int screenTitle() {
		return R.string.title_noteProject;
	}
}
