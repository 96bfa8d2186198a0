/*
 * Shows a form for a note tied to a forest plan position. If the launching intent carries
 * "NoteId", the form is filled from a stored note; otherwise it uses the forest address, today's
 * date and a plan row read from the forest database. Clicks open a date picker, a status list or a
 * template picker, clear fields, cancel, or save. Saving first checks date strings against the
 * completion and realization fields that NotePlanRecommendation exposes statically. It then calls
 * one of the NotesDatabase add or edit methods and finishes the activity. The loaded note, plan
 * fields and status index are static, so every instance shares them and onCreateView resets them.
 */
package pl.com.jalrovia;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;

public class NotePlan extends Fragment implements View.OnClickListener {
	/**
	 * Forest address, activity group, plan type and plan position, set in onCreateView and passed
	 * unchanged to whichever add or edit call the save runs.
	 */
	static String address, groupOfActivities, planType, planPos;
	static TextView tvControlDate;
	static TextView tvStatus;
	static EditText et;
	/**
	 * Zero-based index of the current status in the status dialog, or -1 for none: set from the
	 * stored status on load, updated on a pick, reset on clear.
	 */
	static int startPosition = -1;
	/**
	 * Note being edited; stays null for a new note, and only the edit path of the save reads it.
	 */
	static NoteDetailsStorage n;
	Button bSave, bCancel;
	ScrollView sv;
	ImageView bClearNotePlanET, bClearNotePlanStatus, bTemplate;
	int SELECT_TEMPLATE = 1;
	Bundle extras;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.note_plan, container, false);

		sv = (ScrollView) view.findViewById(R.id.svPlan);

		// Cleared because the static field may still hold a note from an earlier screen, and the
		// new-note branch never assigns it.
		n = null;

		TextView forestAddress = (TextView) view.findViewById(R.id.tvPlanForestAddress);
		forestAddress.setEnabled(false);
		TextView plan = (TextView) view.findViewById(R.id.tvPlanPlan);
		plan.setEnabled(false);

		tvControlDate = (TextView) view.findViewById(R.id.tvPlanControlDate);
		tvControlDate.setOnClickListener(this);
		tvStatus = (TextView) view.findViewById(R.id.tvPlanStatus);
		tvStatus.setOnClickListener(this);
		startPosition = -1;
		et = (EditText) view.findViewById(R.id.etPlanNoteContent);
		et.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.getId() == R.id.etPlanNoteContent) {
					// While a finger is on the note field, the enclosing ScrollView may not
					// intercept moves, so the multi-line text scrolls itself; ACTION_UP lifts the
					// block, and returning false leaves normal EditText handling in place.
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_UP:
							v.getParent().requestDisallowInterceptTouchEvent(false);
							break;
					}
				}
				return false;
			}
		});

		bClearNotePlanStatus = (ImageView) view.findViewById(R.id.bClearNotePlanStatus);
		bClearNotePlanStatus.setOnClickListener(this);

		bClearNotePlanET = (ImageView) view.findViewById(R.id.bClearNotePlanET);
		bClearNotePlanET.setOnClickListener(this);

		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is shown only while the note has text; this also hides it after
				// the clear button empties the field.
				if (et.getText().toString().isEmpty())
					bClearNotePlanET.setVisibility(View.GONE);
				else {
					if (bClearNotePlanET.getVisibility() == View.GONE)
						bClearNotePlanET.setVisibility(View.VISIBLE);
				}
			}
		});

		bSave = (Button) view.findViewById(R.id.bSaveNotePlan);
		bSave.setOnClickListener(this);

		bCancel = (Button) view.findViewById(R.id.bCancelNotePlan);
		bCancel.setOnClickListener(this);

		bTemplate = (ImageView) view.findViewById(R.id.IVaddTemplateToPlan);
		bTemplate.setOnClickListener(this);

		extras = getActivity().getIntent().getExtras();
		if ((extras != null) && extras.containsKey("NoteId")) {
			int noteId = extras.getInt("NoteId");

			NotesDatabase db = new NotesDatabase(getActivity());
			db.open();
			n = db.getNoteDetails(noteId);
			// The value from getStatus, lowered by one, becomes the checked row of the status
			// dialog; an empty status keeps -1, so no row is preselected.
			if (!n.noteDetails.status.isEmpty())
				startPosition = db.getStatus(n.noteDetails.status) - 1;

			db.close();
			address = n.noteDetails.adres;
			forestAddress.setText(address);
			tvControlDate.setText(n.noteDetails.date);
			tvStatus.setText(n.noteDetails.status);
			if (!(tvStatus.getText().toString().isEmpty()))
				bClearNotePlanStatus.setVisibility(View.VISIBLE);
			et.setText(n.noteDetails.noteText);
			if (!(et.getText().toString().isEmpty()))
				bClearNotePlanET.setVisibility(View.VISIBLE);
			else
				bClearNotePlanET.setVisibility(View.GONE);
			planPos = n.noteDetails.plan;
			planType = n.noteDetails.planType;
			groupOfActivities = n.noteDetails.planGroup;
			// The plan label joins position, type and group with five spaces, the same format as
			// the new-note branch.
			plan.setText(planPos + "     " + planType + "     " + groupOfActivities);

		} else { // new note
			address = extras.getString("addressForest");
			forestAddress.setText(address);
			final Calendar c = Calendar.getInstance();
			String month, day;
			// Calendar.MONTH counts from zero, so January 0 becomes 1 and then "01"; the date is
			// built as year-MM-dd with zero-padded month and day, which lets the save compare
			// dates as plain strings.
			int monthInt = c.get(Calendar.MONTH) + 1;
			if (monthInt > 9)
				month = Integer.toString(monthInt);
			else
				month = "0" + monthInt;
			int dayInt = c.get(Calendar.DAY_OF_MONTH);
			if (dayInt > 9)
				day = Integer.toString(dayInt);
			else
				day = "0" + Integer.toString(dayInt);
			tvControlDate.setText(c.get(Calendar.YEAR) + "-" + month + "-" + day);

			startPosition = -1;
			// Bundle.getLong gives 0 when the key is absent.
			Long planNumber = extras.getLong("planPos");
			DatabaseOpenHelper dbo = new DatabaseOpenHelper(extras.getString("dbPath"), 17);

			try {
				Dao<FObjectMeasures, Integer> dao = dbo.getDao(FObjectMeasures.class);
				// Reads the plan type code and measure code of the first measure whose area
				// matches the forest address and plan position; the address is bound as a
				// parameter, and getFirstResult returns the columns in select order, so index 0 is
				// the type and 1 the measure.
				String [] planDao = dao.queryRaw("SELECT plan_type_cd,measure_cd FROM f_object_measures JOIN f_arodes ON " +
						"f_arodes.arodes_int_num=f_object_measures.object_ref WHERE adress_forest=? AND " +
						"plan_pos" + "=" + planNumber, address).getFirstResult();
				final String sPlanNumber = String.valueOf(planNumber);
				final int planLenght = sPlanNumber.length();
				// planPos keeps only the last nine digits of the plan number; 1234567890123 gives
				// "567890123". A shorter number is kept whole.
				planPos = sPlanNumber.substring(Math.max(0, planLenght - 9));
				planType = planDao[0];
				groupOfActivities = planDao[1];
				plan.setText(planPos + "     " + planType + "     " + groupOfActivities);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than 0, which is Activity.RESULT_CANCELED, is taken as a chosen
		// template: its text is appended after the current note instead of replacing it, and the
		// view scrolls to the bottom to show it.
		if (resultCode != 0) {
			String s = et.getText().toString() + data.getExtras().getString("Template");
			et.setText(s);
			sv.fullScroll(View.FOCUS_DOWN);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {

		int viewId = v.getId();
		if (viewId == R.id.tvPlanControlDate) { // choose date
			DialogFragment dateFragment = new DatePickerFragment(v);
			dateFragment.show(getFragmentManager(), "DatePicker");
		} else if (viewId == R.id.tvPlanStatus) {

			NotesDatabase db = new NotesDatabase(getActivity());
			db.open();
			// Statuses are read again each time the dialog opens, and the database is closed
			// before the dialog is shown.
			final ArrayList<StatusItem> statusValues = new ArrayList<>(db.getStatus());
			db.close();
			final ArrayAdapter<StatusItem> adapter = new ArrayAdapter<>(getActivity(),
					android.R.layout.simple_list_item_single_choice, statusValues);

			// The list preselects startPosition, and there is no confirm button: the item click
			// listener set below applies a tap at once and closes the dialog.
			final AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle(getResources().getString(R.string.tvStatus))
					.setSingleChoiceItems(adapter, startPosition, null)
					.setNegativeButton(getResources().getString(android.R.string.cancel), null)
					.create();

			dialog.getListView().getCheckedItemIds();
			dialog.getListView().setItemsCanFocus(true);
			dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,  int position, long id)
				{
					// The chosen row's text becomes the status, and its index is kept so reopening
					// the dialog checks the same row.
					tvStatus.setText(adapter.getItem(position).getStatusText());
					startPosition = position;
					bClearNotePlanStatus.setVisibility(View.VISIBLE);
					dialog.dismiss();
				}
			});

			dialog.show();
		} else if (viewId == R.id.bSaveNotePlan) {
			// Dates are year-MM-dd strings, so string order matches calendar order. The first
			// check blocks a completion date later than a non-empty realization date. The second
			// blocks a non-empty completion date earlier than the control date. For example,
			// completion "...-05-10" against control "...-05-12" compares below zero and shows the
			// second message.
			if ((NotePlanRecommendation.tvCompletion.getText().toString()
					.compareTo(NotePlanRecommendation.tvDateOfRealization.getText().toString()) > 0)
					&& !(NotePlanRecommendation.tvDateOfRealization.getText().toString().isEmpty())) {
				Toast.makeText(getActivity(),
						getResources().getString(R.string.messageRealizationDateBeforeCompletion),
						Toast.LENGTH_LONG).show();
			} else if ((NotePlanRecommendation.tvCompletion.getText().toString()
					.compareTo(tvControlDate.getText().toString()) < 0)
					&& !(NotePlanRecommendation.tvCompletion.getText().toString().isEmpty())) {
				Toast.makeText(getActivity(),
						getResources().getString(R.string.messageCompletionDateBeforeControlDate),
						Toast.LENGTH_LONG).show();
			} else {
				NotesDatabase db = new NotesDatabase(getActivity());
				db.open();
				// Existing note: the stored note's id is reused, and a result intent is prepared
				// for the calling activity.
				if ((extras != null) && extras.containsKey("NoteId")) { // note
					// edit
					final Intent resultIntent = new Intent();
					// A completion date or an existing recommendation (id above 0) sends the save
					// through editRecommendationToPlan, with -1 in place of the recommendation id
					// when none is stored; only a note with neither goes through editNoteToPlan.
					if (!(NotePlanRecommendation.tvCompletion.getText().toString().isEmpty())) {
						if ((n.noteRecommendationDetails != null) && (n.noteRecommendationDetails.id > 0))
							db.editRecommendationToPlan(n.noteDetails.id, n.noteRecommendationDetails.id,
									address, et.getText().toString(), tvControlDate.getText().toString(),
									tvStatus.getText().toString(), planPos, planType, groupOfActivities,
									NotePlanRecommendation.tvCompletion.getText().toString(),
									NotePlanRecommendation.tvDateOfRealization.getText().toString(),
									NotePlanRecommendation.etRecommendationContent.getText().toString());
						else {
							db.editRecommendationToPlan(n.noteDetails.id, -1, address,
									et.getText().toString(), tvControlDate.getText().toString(),
									tvStatus.getText().toString(), planPos, planType, groupOfActivities,
									NotePlanRecommendation.tvCompletion.getText().toString(),
									NotePlanRecommendation.tvDateOfRealization.getText().toString(),
									NotePlanRecommendation.etRecommendationContent.getText().toString());
						}
					} else {
						if ((n.noteRecommendationDetails != null) && (n.noteRecommendationDetails.id > 0))
							db.editRecommendationToPlan(n.noteDetails.id,
									n.noteRecommendationDetails.id, address, et.getText().toString(),
									tvControlDate.getText().toString(), tvStatus.getText().toString(),
									planPos, planType, groupOfActivities,
									NotePlanRecommendation.tvCompletion.getText().toString(),
									NotePlanRecommendation.tvDateOfRealization.getText().toString(),
									NotePlanRecommendation.etRecommendationContent.getText().toString());
						else {
							db.editNoteToPlan(n.noteDetails.id, address, et.getText().toString(),
									tvControlDate.getText().toString(), tvStatus.getText().toString(),
									planPos, planType, groupOfActivities);
						}
					}
					// These extras let the caller update its list row at notePosition; sortList is
					// added only when the control date differs from the loaded one, since a
					// changed date can move the note in a date-sorted list.
					if (extras.containsKey("notePosition")) {
						resultIntent.putExtra("notePosition", extras.getInt("notePosition"));
						resultIntent.putExtra("noteId", n.noteDetails.id);
						resultIntent.putExtra("noteAddress", n.noteDetails.adres);
						resultIntent.putExtra("noteText", et.getText().toString());
						resultIntent.putExtra("noteDate", tvControlDate.getText().toString());
						if ((n.noteDetails.date.compareTo(tvControlDate.getText().toString()) != 0))
							resultIntent.putExtra("sortList", true);
						resultIntent.putExtra("noteType", n.noteDetails.noteType);
						resultIntent.putExtra("noteStatus", tvStatus.getText().toString());
					}
					// Result code 1 is set even without notePosition, in which case the intent
					// carries no extras.
					getActivity().setResult(1, resultIntent);

				} else { // new note

					// For a new note, a non-empty completion date chooses addRecommendationToPlan,
					// which also stores the recommendation fields; otherwise addNoteToPlan stores
					// the note alone. Both show the same toast.
					if (!(NotePlanRecommendation.tvCompletion.getText().toString().isEmpty())) {
						db.addRecommendationToPlan(address, et.getText().toString(),
								tvControlDate.getText().toString(), tvStatus.getText().toString(),
								planPos, planType, groupOfActivities,
								NotePlanRecommendation.tvCompletion.getText().toString(),
								NotePlanRecommendation.tvDateOfRealization.getText().toString(),
								NotePlanRecommendation.etRecommendationContent.getText().toString());
						Toast.makeText(getActivity(),
								getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG)
								.show();
					} else {
						db.addNoteToPlan(address, et.getText().toString(),
								tvControlDate.getText().toString(), tvStatus.getText().toString(),
								planPos, planType, groupOfActivities);
						Toast.makeText(getActivity(),
								getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG)
								.show();
					}
				}
				// The database is closed before the activity finishes, on both the edit and add
				// paths.
				db.close();
				getActivity().finish();
			}
		} else if (viewId == R.id.bCancelNotePlan) {
			getActivity().finish();
		} else if (viewId == R.id.bClearNotePlanStatus) {
			// Resetting startPosition makes the next status dialog open with no row checked.
			tvStatus.setText("");
			bClearNotePlanStatus.setVisibility(View.GONE);
			startPosition = -1;
		} else if (viewId == R.id.bClearNotePlanET) {
			// Emptying the text fires the TextWatcher, which hides this clear button.
			et.setText("");
		} else if (viewId == R.id.IVaddTemplateToPlan) {
			Intent templates = new Intent(getActivity(), TemplatesToPosition.class);
			templates.putExtra("TemplateType", 2);
			// The chosen template comes back through onActivityResult, which appends it to the
			// note.
			startActivityForResult(templates, SELECT_TEMPLATE);
		}
	}
}
