/*
 * Binds the plan screen to f_object_measures, where three radio buttons narrow the list to all
 * measures, those with actual_qty_fl 'T' or those with measure_done_fl 'T'. Each click stores its
 * condition and reloads the grid, so the grid shows only the last chosen filter. Notes go either
 * to PlanFragments or straight into the plan notes.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.view.View;
import android.widget.RadioButton;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.PlanFragments;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;

/**
 * The forest management plan of the object (f_object_measures): all, started (with actual
 * quantities) or finished measures.
 */
public class PlanSystemFragment extends PlanMeasuresFragment {

	/**
	 * Starts empty, so the first load lists every measure whichever radio the layout shows as
	 * checked.
	 */
	private String mCondition = "";

	@Override
	protected int getLayout() {
		return R.layout.forestinfo_plansystem;
	}

	@Override
	protected int getTableId() {
		return R.id.forestinfo_plansystem_table;
	}

	@Override
	protected int getTableHeaderId() {
		return R.id.forestinfo_plansystem_table_header;
	}

	@Override
	protected String getTable() {
		return "f_object_measures";
	}

	@Override
	protected String getCondition() {
		return mCondition;
	}

	@Override
	protected int getTitle() {
		return R.string.forestinfo_plansystem_title;
	}

	@Override
	protected int getIcon() {
		return R.drawable.forestinfo_icon_plan_system;
	}

	@Override
	protected int[] getHeaders() {
		return new int[] { R.string.forestinfo_plansystem_position, R.string.forestinfo_plansystem_year, R.string.forestinfo_plansystem_type,
				R.string.forestinfo_plansystem_measure };
	}

	@Override
	protected Class<?> getNoteActivity() {
		return PlanFragments.class;
	}

	@Override
	protected int getNoteAddedMessage() {
		return R.string.note_for_plan_added;
	}

	@Override
	protected void addNoteWithoutComment(NotesDatabase db, String date, FObjectMeasures m) {
		db.addNoteToPlan(mForestInfo.getArod().getAddressForest(), db.getNoteWithoutRemarks(), date, "", m.getPlanPosToDisplay(), m.getPlanTypeCd(),
				m.getMeasureCd());
	}

	@Override
	protected void onViewCreated(View v) {
		radio(v, R.id.forestinfo_plansystem_radio_all, "");
		// Each condition starts with a space and AND because the base query appends it right after
		// "object_ref=?".
		radio(v, R.id.forestinfo_plansystem_radio_started, " AND actual_qty_fl='T'");
		radio(v, R.id.forestinfo_plansystem_radio_finished, " AND measure_done_fl='T'");
	}

	private void radio(View v, int id, final String condition) {
		((RadioButton) v.findViewById(id)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Set before requestData, since the query text reads getCondition when it is
				// built.
				mCondition = condition;
				requestData();
			}
		});
	}
}
