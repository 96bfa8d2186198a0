/*
 * Shows one note tied to an order and a compilation and saves it through NotesDatabase.
 * onCreateView fills the screen in one of two ways, chosen by the host activity's intent extras:
 * it loads an existing note by its "NoteId", or for a new note it reads the extras and runs a raw
 * query against a second database for the plan type and measure code. Status comes from a
 * single-choice dialog, the date from a picker fragment, and template text from another activity's
 * result. On save it checks the date fields held in NoteCompilationRecommendation's static views,
 * then either edits or adds a note, with or without a recommendation, and finishes the activity.
 */
package pl.com.jalrovia;

import android.app.Activity;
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
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;

public class NoteCompilation extends Fragment implements View.OnClickListener {

	ImageView bTemplate, bClearNoteCompilation, bClearNoteCompilationStatus;

	/**
	 * Request code used when opening the template picker; onActivityResult does not check it and
	 * reacts to the result code only.
	 */
	int SELECT_TEMPLATE = 1;
	ScrollView scrollView;
	/**
	 * The views and the plan values below are static, so they outlive this fragment instance and
	 * are shared by every instance; onCreateView sets them and the save branch of onClick reads
	 * them.
	 */
	static EditText noteContent;
	static NoteDetailsStorage noteStorage;

	static TextView tvControlDate, tvStatus;
	Bundle extras;

	Button bSave, bCancel;
	String address;
	static String planPos;
	static String planType;
	static String groupOfActivities;
	static String activity;
	static long orderNumber;
	static long compilationNumber;
	NotesDatabase db;
	/**
	 * Zero-based index of the status that is checked when the status dialog opens; -1 leaves every
	 * item unchecked.
	 */
	static int startPosition = -1;


	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.note_compilation, container, false);

		scrollView = (ScrollView) view.findViewById(R.id.svCompilation);
		TextView forestAddress = (TextView) view.findViewById(R.id.tvCompilationForestAddress);
		forestAddress.setEnabled(false);
		TextView compilationNum = (TextView) view.findViewById(R.id.tvCompilationNumber);
		compilationNum.setEnabled(false);
		TextView plan = (TextView) view.findViewById(R.id.tvCompilationPlan);
		plan.setEnabled(false);

		tvControlDate = (TextView) view.findViewById(R.id.tvCompilationControlDate);
		tvControlDate.setOnClickListener(this);
		tvStatus = (TextView) view.findViewById(R.id.tvCompilationStatus);
		tvStatus.setOnClickListener(this);

		// Reset on every view creation so a status picked on an earlier screen is not pre-checked
		// for this note.
		startPosition = -1;
		// treść notatki
		noteContent = (EditText) view.findViewById(R.id.etCompilationNoteContent);

		noteContent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (v.getId() == R.id.etCompilationNoteContent) {
					// Stops the enclosing ScrollView from taking over drags that start in the note
					// field, so the field can scroll its own text; the parent may intercept again
					// once the finger lifts.
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_UP:
							v.getParent().requestDisallowInterceptTouchEvent(false);
							break;
					}
				}
				// Returning false lets the EditText go on handling the touch itself, so cursor
				// placement and scrolling still work.
				return false;
			}
		});

		bClearNoteCompilationStatus = (ImageView) view.findViewById(R.id.bClearNoteCompilationStatus);
		bClearNoteCompilationStatus.setOnClickListener(this);
		bClearNoteCompilation = (ImageView) view.findViewById(R.id.bClearNoteCompilation);
		bClearNoteCompilation.setOnClickListener(this);

		noteContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the clear button only while there is text, so clearing the text by any
				// route, including the clear button, hides it again.
				if (noteContent.getText().toString().isEmpty()) {
					bClearNoteCompilation.setVisibility(View.GONE);
				} else if (bClearNoteCompilation.getVisibility() == View.GONE) {
					bClearNoteCompilation.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});


		// buttony

		bSave = (Button) view.findViewById(R.id.bSaveCompilation);
		bSave.setOnClickListener(this);
		bCancel = (Button) view.findViewById(R.id.bCancelCompilation);
		bCancel.setOnClickListener(this);

		bTemplate = (ImageView) view.findViewById(R.id.IVaddTemplateToCompilation);
		bTemplate.setOnClickListener(this);


		// Extras come from the host activity's intent, not from fragment arguments.
		extras = getActivity().getIntent().getExtras();

		// A "NoteId" extra means an existing note is being edited; without one a new note is built
		// from the other extras.
		if (extras != null && extras.containsKey("NoteId")) {
			int noteId = extras.getInt("NoteId");

			NotesDatabase db = new NotesDatabase(getActivity());
			db.open();
			noteStorage = db.getNoteDetails(noteId);

			if(!noteStorage.noteDetails.status.isEmpty()){
				// The status text is looked up in the database and one is subtracted, giving the
				// list position to pre-check in the status dialog; an empty status keeps -1.
				startPosition = db.getStatus(noteStorage.noteDetails.status) - 1;
			}
			db.close();

			address = noteStorage.noteDetails.adres;
			forestAddress.setText(address);
			tvControlDate.setText(noteStorage.noteDetails.date);
			tvStatus.setText(noteStorage.noteDetails.status);

			if (!tvStatus.getText().toString().isEmpty()) {
				bClearNoteCompilationStatus.setVisibility(View.VISIBLE);
			}

			noteContent.setText(noteStorage.noteDetails.noteText);

			// Sets the clear button both ways here because setText above may leave the field
			// empty.
			if (!noteContent.getText().toString().isEmpty()) {
				bClearNoteCompilation.setVisibility(View.VISIBLE);
			} else {
				bClearNoteCompilation.setVisibility(View.GONE);
			}

			// planType is not filled on this path; the edit calls in onClick do not take it.
			planPos = noteStorage.noteDetails.plan;
			groupOfActivities = noteStorage.noteDetails.planGroup;
			activity = noteStorage.noteDetails.activity;
			plan.setText(planPos + " " + groupOfActivities + " " + activity);
			orderNumber = noteStorage.noteDetails.order;
			compilationNumber = noteStorage.noteDetails.compilation;
			compilationNum.setText(String.valueOf(noteStorage.noteDetails.compilation));
		} else {

			address = extras.getString("addressForest");
			forestAddress.setText(address);

			// ustawienie obecnej daty
			Calendar calendar = Calendar.getInstance();
			// Calendar months start at 0, hence the +1; month and day below are padded to two
			// digits, so month 3 becomes "03", giving a year-month-day string whose plain text
			// order matches date order.
			int tmp = calendar.get(Calendar.MONTH) + 1;
			String month;
			if (tmp > 9) {
				month = Integer.toString(tmp);
			} else {
				month = "0" + tmp;
			}
			tmp = calendar.get(Calendar.DAY_OF_MONTH);
			String day;
			if (tmp > 9) {
				day = Integer.toString(tmp);
			} else {
				day = "0" + Integer.toString(tmp);
			}
			// The date comparisons in onClick compare these strings with compareTo, which depends
			// on this fixed, zero-padded layout.
			String controlDate = calendar.get(Calendar.YEAR) + "-" + month + "-" + day;
			tvControlDate.setText(controlDate);

			startPosition = -1;

			long nrZlc = extras.getLong("nrZlec");
			long nrZst = extras.getLong("nrZest");
			int arodes_int_num = extras.getInt("addressForestId");
			String activityCd = extras.getString("activityCd");
			int planPos = extras.getInt("planPos");

			DatabaseOpenHelper dbw = new DatabaseOpenHelper(extras.getString("dbPath"), 17);
			try {
				Dao<FObjectMeasures, Integer> MeasuresDao = dbw.getDao(FObjectMeasures.class);

				// Joins the compilation item to its compilation, order, order item and object
				// measures, and keeps the rows matching the given compilation, order, forest
				// address id and plan position. SUBSTR takes the last nine characters of
				// f_object_measures.plan_pos: for a 12-character value it starts at 12 - 8 = 4 and
				// takes characters 4 to 12.
				String sqlZestPoz = "SELECT " + "rn_zest_odb." + "nr_zlc" + "," + "rn_zlc_poz_odb.measure_cd" + ","
						+ "rn_zest_poz_odb.nr_zst" + "," + "rn_zest_poz_odb.plan_pos" + "," + "rn_zest_poz_odb.activity_cd" + "," +
						"arodes_int_num" + "," + "f_object_measures.plan_type_cd" +
						" FROM " + "rn_zest_poz_odb" + " LEFT JOIN rn_zest_odb ON rn_zest_poz_odb.nr_zst = rn_zest_odb.nr_zst LEFT JOIN " +
						"rn_zlc_odb ON rn_zlc_odb.nr_zlc=rn_zest_odb.nr_zlc LEFT JOIN rn_zlc_poz_odb ON rn_zlc_poz_odb.nr_zlc=rn_zlc_odb.nr_zlc AND rn_zlc_poz_odb.activity_cd=rn_zest_poz_odb.activity_cd " +
						"LEFT JOIN f_object_measures ON rn_zest_poz_odb.plan_pos= SUBSTR(f_object_measures.plan_pos, LENGTH(f_object_measures.plan_pos)-8,9)" +
						" WHERE " + "rn_zest_poz_odb" + "." + "nr_zst" + "=" + "'" + nrZst + "'" + " AND " + "rn_zest_odb" + "." + "nr_zlc" +
						"=" + "'" + nrZlc + "'" + " AND " + "rn_zlc_poz_odb" + "." + "arodes_int_num" + "=" + "'" + arodes_int_num +
						"'" + " AND " + "rn_zest_poz_odb" + "." + "plan_pos" + "=" + "'" + planPos + "'" + " AND " +
						"rn_zest_poz_odb" + "." + "activity_cd" + " LIKE " + "?";
				// Only the activity code is bound to the placeholder and it is matched with LIKE;
				// the numbers are written into the SQL as quoted text.
				GenericRawResults<String[]> tmpQueryresult = MeasuresDao.queryRaw(sqlZestPoz, activityCd);
				// Only the first row is used; null means no row matched.
				String[] result = tmpQueryresult.getFirstResult();

				this.planPos = String.valueOf(planPos);
				// Column 6 is plan_type_cd and column 1 is rn_zlc_poz_odb.measure_cd, following
				// the SELECT order.
				planType = result != null ? result[6] : null;
				groupOfActivities = result != null ? result[1] : null;
				this.activity = activityCd;
				plan.setText(this.planPos + "    " + groupOfActivities + "    " + activity);
				orderNumber = nrZlc;
				compilationNumber = nrZst;
				compilationNum.setText(String.valueOf(nrZst));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code other than 0, which is the canceled result, is treated as a chosen
		// template.
		if (resultCode != 0) {
			String previousContent = noteContent.getText().toString();

			String text = data.getExtras().getString("Template");

			// The template is appended to the current text, not put in its place.
			noteContent.setText(previousContent + text);

			// Scrolls to the bottom so the appended text is in view.
			scrollView.fullScroll(ScrollView.FOCUS_DOWN);

		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.tvCompilationControlDate) {

			// The picker receives the tapped date view.
			DialogFragment picker = new DatePickerFragment(v);
			picker.show(getFragmentManager(), "DatePicker");
		} else if (id == R.id.tvCompilationStatus) {

			db = new NotesDatabase(getActivity());
			db.open();
			// Statuses are read fresh from the database each time the dialog opens, and the
			// connection is closed before the dialog is shown.
			final ArrayList<StatusItem> statusValues = new ArrayList<>(db.getStatus());
			db.close();
			final ArrayAdapter<StatusItem> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, statusValues);
			// The click listener passed here is null; choices are handled by the list's own item
			// listener set below, which also dismisses the dialog.
			final AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle(getResources().getString(R.string.tvStatus))
					.setSingleChoiceItems(adapter, startPosition, null)
					.setNegativeButton(getResources().getString(android.R.string.cancel), null).create();
			dialog.getListView().getCheckedItemIds();

			dialog.getListView().setItemsCanFocus(true);
			dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					tvStatus.setText(adapter.getItem(position).getStatusText());
					// Remembered so the next opening of the dialog pre-checks the same entry.
					startPosition = position;
					bClearNoteCompilationStatus.setVisibility(View.VISIBLE);
					dialog.dismiss();
				}

			});

			dialog.show();

		} else if (id == R.id.bSaveCompilation) {

			// Dates are compared as text, which is valid only because they share the zero-padded
			// year-month-day layout. The first check rejects a completion date later than a
			// non-empty realization date; the second rejects a non-empty completion date earlier
			// than the control date. Either one shows a message and saves nothing.
			if (NoteCompilationRecommendation.tvCompletion.getText().toString().compareTo(NoteCompilationRecommendation.tvDateOfRealization.getText().toString()) > 0 && !NoteCompilationRecommendation.tvDateOfRealization.getText().toString().isEmpty()) {
				Toast.makeText(getActivity(), getResources().getString(R.string.messageRealizationDateBeforeCompletion), Toast.LENGTH_LONG).show();


			} else if (NoteCompilationRecommendation.tvCompletion.getText().toString().compareTo(tvControlDate.getText().toString()) < 0 && !NoteCompilationRecommendation.tvCompletion.getText().toString().isEmpty()) {
				Toast.makeText(getActivity(), getResources().getString(R.string.messageCompletionDateBeforeControlDate), Toast.LENGTH_LONG).show();

			} else {
				db = new NotesDatabase(getActivity());
				db.open();

				// Edit path: the note with the loaded id is updated and the result is sent back to
				// the caller.
				if (extras != null && extras.containsKey("NoteId")) {
					Intent resultIntent = new Intent();
					if (!NoteCompilationRecommendation.tvCompletion.getText().toString().isEmpty()) {
						// A completion date is set and the note already has a recommendation, so
						// that recommendation is updated with it.
						if (noteStorage.noteRecommendationDetails != null && noteStorage.noteRecommendationDetails.id > 0) {
							db.editRecommendationToCompilation(noteStorage.noteDetails.id, noteStorage.noteRecommendationDetails.id, address, noteContent.getText().toString(), tvControlDate.getText().toString(),
									tvStatus.getText().toString(), planPos, groupOfActivities, activity, orderNumber, compilationNumber, NoteCompilationRecommendation.tvCompletion.getText().toString(),
									NoteCompilationRecommendation.tvDateOfRealization.getText().toString(), NoteCompilationRecommendation.etRecommendationContent.getText().toString());
						} else {
							// A completion date is set but the note has no recommendation yet, so
							// -1 is passed as the recommendation id.
							db.editRecommendationToCompilation(noteStorage.noteDetails.id, -1, address, noteContent.getText().toString(), tvControlDate.getText().toString(),
									tvStatus.getText().toString(), planPos, groupOfActivities, activity, orderNumber, compilationNumber, NoteCompilationRecommendation.tvCompletion.getText().toString(),
									NoteCompilationRecommendation.tvDateOfRealization.getText().toString(), NoteCompilationRecommendation.etRecommendationContent.getText().toString());

						}
					} else if (noteStorage.noteRecommendationDetails != null && noteStorage.noteRecommendationDetails.id > 0) {
						// No completion date, but an existing recommendation is still updated,
						// with the empty completion text.
						db.editRecommendationToCompilation(noteStorage.noteDetails.id, noteStorage.noteRecommendationDetails.id, address, noteContent.getText().toString(), tvControlDate.getText().toString(),
								tvStatus.getText().toString(), planPos, groupOfActivities, activity, orderNumber, compilationNumber, NoteCompilationRecommendation.tvCompletion.getText().toString(),
								NoteCompilationRecommendation.tvDateOfRealization.getText().toString(), NoteCompilationRecommendation.etRecommendationContent.getText().toString());
					} else {
						// No completion date and no recommendation, so only the note fields are
						// updated.
						db.editNoteToCompilation(noteStorage.noteDetails.id, address, noteContent.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(),
								planPos, groupOfActivities, activity, orderNumber, compilationNumber);
					}

					// The updated fields are returned only when the caller passed the note's list
					// position, so it can refresh that one row.
					if (extras.containsKey("notePosition")) {
						resultIntent.putExtra("notePosition", extras.getInt("notePosition"));
						resultIntent.putExtra("noteId", noteStorage.noteDetails.id);
						resultIntent.putExtra("noteAddress", noteStorage.noteDetails.adres);
						resultIntent.putExtra("noteText", noteContent.getText().toString());
						resultIntent.putExtra("noteDate", tvControlDate.getText().toString());
						resultIntent.putExtra("noteType", noteStorage.noteDetails.noteType);
						resultIntent.putExtra("noteStatus", tvStatus.getText().toString());
					}
					// RESULT_FIRST_USER is set on both edit outcomes, including when no position
					// was passed and the intent is empty.
					getActivity().setResult(Activity.RESULT_FIRST_USER, resultIntent);
				} else {

					// Add path: a non-empty completion date decides whether a recommendation is
					// stored along with the new note; planType is passed only here.
					if (!NoteCompilationRecommendation.tvCompletion.getText().toString().isEmpty()) {
						db.addRecommendationToCompilation(address, noteContent.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), planPos, planType,
								groupOfActivities, activity, orderNumber, compilationNumber, NoteCompilationRecommendation.tvCompletion.getText().toString(),
								NoteCompilationRecommendation.tvDateOfRealization.getText().toString(), NoteCompilationRecommendation.etRecommendationContent.getText().toString());
						Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG).show();
					} else {
						db.addNoteToCompilation(address, noteContent.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), planPos, planType,
								groupOfActivities, activity, orderNumber, compilationNumber);
						Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG).show();
					}
				}

				db.close();
				// Finishing the activity ends the screen after either kind of save; a failed date
				// check above returns before this and keeps the screen open.
				getActivity().finish();
			}
		} else if (id == R.id.bCancelCompilation) {
			getActivity().finish();
		} else if (id == R.id.bClearNoteCompilationStatus) {
			// Clearing the status also resets the pre-checked position so the dialog opens with
			// nothing checked.
			tvStatus.setText("");
			bClearNoteCompilationStatus.setVisibility(View.GONE);
			startPosition = -1;
		} else if (id == R.id.bClearNoteCompilation) {
			// The text watcher sees the empty text and hides this button.
			noteContent.setText("");
		} else if (id == R.id.IVaddTemplateToCompilation) {
			// The chosen template comes back through onActivityResult under the "Template" extra.
			Intent bIntent = new Intent(getActivity(), TemplatesToPosition.class);
			bIntent.putExtra("TemplateType", 7);
			startActivityForResult(bIntent, SELECT_TEMPLATE);
		}
	}
}
