package pl.com.jalrovia;

import android.support.v4.app.Fragment;

/** Adds or edits a note of this type: the note page (NoteExecution) and its recommendation page (NoteExecutionRecommendation). */
public class ExecutionFragments extends NotePagesActivity {

	@Override
	protected Fragment[] createPages() {
		return new Fragment[]{new NoteExecution(), new NoteExecutionRecommendation()};
	}

	@Override
	protected int[] pageTitles() {
		return new int[]{R.string.title_section1, R.string.title_section2};
	}

	@Override
	protected int screenTitle() {
		return R.string.title_noteExecution;
	}
}
