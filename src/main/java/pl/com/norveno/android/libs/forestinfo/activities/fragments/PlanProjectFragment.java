/*
 * Binds the plan screen to fc_object_measures with its own layout, strings and icon. It adds no
 * extra condition, so every measure of the object is listed, and notes go either to
 * ProjectFragments or straight into the project notes.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.ProjectFragments;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;

/**
 * The plan project of the object (fc_object_measures).
 */
public class PlanProjectFragment extends PlanMeasuresFragment {

	@Override
	protected int getLayout() {
		return R.layout.forestinfo_planproject;
	}

	@Override
	protected int getTableId() {
		return R.id.forestinfo_planproject_table;
	}

	@Override
	protected int getTableHeaderId() {
		return R.id.forestinfo_planproject_table_header;
	}

	@Override
	protected String getTable() {
		return "fc_object_measures";
	}

	@Override
	protected int getTitle() {
		return R.string.forestinfo_planproject_title;
	}

	@Override
	protected int getIcon() {
		return R.drawable.forestinfo_icon_plan_project;
	}

	@Override
	protected int[] getHeaders() {
		return new int[] { R.string.forestinfo_planproject_position, R.string.forestinfo_planproject_year, R.string.forestinfo_planproject_type,
				R.string.forestinfo_planproject_measure };
	}

	@Override
	protected Class<?> getNoteActivity() {
		return ProjectFragments.class;
	}

	@Override
	protected int getNoteAddedMessage() {
		return R.string.note_for_project_added;
	}

	@Override
	protected void addNoteWithoutComment(NotesDatabase db, String date, FObjectMeasures m) {
		// Stores the standard no-remarks note with today's date, an empty comment and the
		// measure's displayed position, type and code, under the object's forest address.
		db.addNoteToProject(mForestInfo.getArod().getAddressForest(), db.getNoteWithoutRemarks(), date, "", m.getPlanPosToDisplay(), m.getPlanTypeCd(),
				m.getMeasureCd());
	}
}
