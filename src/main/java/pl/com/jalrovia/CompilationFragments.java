package pl.com.jalrovia;

import android.support.v4.app.Fragment;

/** Adds or edits a note of this type: the note page (NoteCompilation) and its recommendation page (NoteCompilationRecommendation). */
public class CompilationFragments extends NotePagesActivity {

	@Override
	protected Fragment[] createPages() {
		return new Fragment[]{new NoteCompilation(), new NoteCompilationRecommendation()};
	}

	@Override
	protected int[] pageTitles() {
		return new int[]{R.string.title_section1, R.string.title_section2};
	}

	@Override
	protected int screenTitle() {
		return R.string.title_noteCompilation;
	}
}
