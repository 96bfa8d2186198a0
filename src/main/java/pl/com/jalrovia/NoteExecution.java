/*
 * Shows an execution note for one forest address in a fragment, and adds or edits that note in
 * NotesDatabase. onCreateView picks a mode from the host activity's intent extras. Without a
 * NoteId it prefills a new note from the extras and from a plan-type query on the forest database.
 * With a NoteId it loads the stored note into the static field n. Static fields hold the views,
 * the plan and activity values and the selected status index, and onClick reads them when saving.
 * On save it also reads NoteExecutionRecommendation's static views to choose between a plain note
 * and a note with a recommendation.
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
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;

public class NoteExecution extends Fragment implements View.OnClickListener
{
	// undefined = -1
	static int startPosition = -1;
	Button bSave;
	/**
	 * These views are static, so each onCreateView call overwrites them with the newest fragment's
	 * views.
	 */
	static TextView tvControlDate;
	static TextView tvStatus;
	static EditText et;
	String address;
	ScrollView sv;
	Button bCancel;
	ImageView bClearNoteExecutionStatus, bTemplate;
	ImageView bClearNoteExecution;
	int SELECT_TEMPLATE = 1;
	/**
	 * These plan values are filled in onCreateView, shown on screen, and passed unchanged to every
	 * database save call.
	 */
	static String planPos, planType, groupOfActivities;
	static String activityString;
	static String activityControlDateString;
	Bundle extras;
	NotesDatabase db;
	/**
	 * This holds the note loaded in edit mode; the save path reads its note id and recommendation
	 * id from it.
	 */
	static NoteDetailsStorage n;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.note_execution, container, false);
		sv = (ScrollView)view.findViewById(R.id.svExecution);

		// TextViews
		TextView forestAddress = (TextView)view.findViewById(R.id.tvExecutionForestAddress);
		// The address, plan, activity and activity-date fields only display data, so they are
		// disabled.
		forestAddress.setEnabled(false);
		TextView plan = (TextView)view.findViewById(R.id.tvExecutionPlan);
		plan.setEnabled(false);
		TextView activity = (TextView)view.findViewById(R.id.tvExecutionActivity);
		activity.setEnabled(false);
		TextView activityControlDate = (TextView)view.findViewById(R.id.tvExecutionActivityControlDate);
		activityControlDate.setEnabled(false);
		tvControlDate = (TextView)view.findViewById(R.id.tvExecutionControlDate);
		tvControlDate.setOnClickListener(this);
		tvStatus = (TextView)view.findViewById(R.id.tvExecutionStatus);
		tvStatus.setOnClickListener(this);
		// This is reset on every view creation because the static value would otherwise carry over
		// from an earlier fragment.
		startPosition = -1;

		et = (EditText)view.findViewById(R.id.etExecutionNoteContent);
		et.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(v.getId() == R.id.etExecutionNoteContent) {
					// While the note field is touched, the enclosing ScrollView may not take over
					// the drag, so the text can scroll inside it; ACTION_UP releases the hold.
					// Returning false lets the EditText still handle the event.
					v.getParent().requestDisallowInterceptTouchEvent(true);
					// ACTION_MASK strips the pointer-index bits, so multi-touch events still match
					// ACTION_UP.
					switch(event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_UP:
							v.getParent().requestDisallowInterceptTouchEvent(false);
							break;
					}
				}
				return false;
			}
		});

		// Clear button
		bClearNoteExecutionStatus = (ImageView)view.findViewById(R.id.bClearNoteExecutionStatus);
		bClearNoteExecutionStatus.setOnClickListener(this);

		// Clear button
		bClearNoteExecution = (ImageView)view.findViewById(R.id.bClearNoteExecution);
		bClearNoteExecution.setOnClickListener(this);

		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is visible only while there is text. Clearing through the
				// button calls setText(""), which runs this watcher and hides the button again.
				if(et.getText().toString().isEmpty()) bClearNoteExecution.setVisibility(View.GONE);
				else {
					if(bClearNoteExecution.getVisibility() == View.GONE)
						bClearNoteExecution.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// Zapisz button
		bSave = (Button)view.findViewById(R.id.bSaveExecution);
		bSave.setOnClickListener(this);
		
		// Cancel button
		bCancel = (Button)view.findViewById(R.id.bCancelExecution);
		bCancel.setOnClickListener(this);
		
		// Button dodawania szablonu
		bTemplate = (ImageView)view.findViewById(R.id.IVaddTemplateToExecution);
		bTemplate.setOnClickListener(this);

		// The extras from the hosting activity's intent decide between new-note mode and edit
		// mode.
		extras = getActivity().getIntent().getExtras();

		if(extras == null || !extras.containsKey("NoteId")) {
			address = extras.getString("addressForest");
			forestAddress.setText(address);
			Calendar c = Calendar.getInstance();
			// Calendar.MONTH is zero-based, so one is added: February gives 1, becomes 2 and is
			// padded to "02".
			int month = c.get(Calendar.MONTH) + 1;
			String newmonth;
			if (month > 9) {
				newmonth = Integer.toString(month);
			} else {
				newmonth = "0" + month;
			}
			int day = c.get(Calendar.DAY_OF_MONTH);
			String newday;
			if (day > 9)
				newday = Integer.toString(day);
			else
				newday = "0" + Integer.toString(day);

			// The control date becomes year-month-day with zero-padded parts, so plain string
			// comparison on save matches chronological order.
			tvControlDate.setText(c.get(Calendar.YEAR) + "-" + newmonth + "-" + newday);
			startPosition = -1;

			Long planNumber;
			// Bundle.getLong returns 0 when the key is absent.
			planNumber = extras.getLong("planPos");

			DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(extras.getString("dbPath"), 17);
			Dao<FObjectMeasures, Integer> fObjectMeasuresDao;
			String[] planDao;

			try {
				fObjectMeasuresDao = dbHelper.getDao(FObjectMeasures.class);
				// Only the plan type code is read; getFirstResult takes the first matching row, or
				// null when no row matches, which leaves planType null.
				String query = "SELECT f_object_measures.plan_type_cd FROM f_object_measures WHERE f_object_measures.plan_pos='"
						+ planNumber + "';";
				GenericRawResults<String[]> rawResults = fObjectMeasuresDao.queryRaw(query);
				planDao = rawResults.getFirstResult();
				String sPlanNumber = String.valueOf(planNumber);
				// The plan number becomes a string, so its length decides how many trailing digits
				// are kept below.
				int planLenght = sPlanNumber.length();
				// Keeps the last nine digits, for example 1234567890123 becomes "567890123". A
				// shorter number is kept whole.
				planPos = sPlanNumber.substring(Math.max(0, planLenght - 9));
				planType = planDao != null ? planDao[0] : null;
				groupOfActivities = extras.getString("measureCD");
				// The three plan values are joined with five spaces; a null value is shown as the
				// text "null".
				plan.setText(planPos + "     " + planType + "     " + groupOfActivities);
				activityString = extras.getString("activityCD");
				activityControlDateString = extras.getString("bookingDat");
				activity.setText(activityString);
				activityControlDate.setText(activityControlDateString);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		else {
			
			int noteId = extras.getInt("NoteId");

			NotesDatabase db = new NotesDatabase(getActivity());
			db.open();

			n = db.getNoteDetails(noteId);
			if(!n.noteDetails.status.isEmpty()) {
				// The stored status text is looked up and reduced by one to give the list index
				// preselected in the status dialog. An empty status keeps -1, so no item is
				// preselected.
				startPosition = db.getStatus(n.noteDetails.status) - 1;
			}
			
			db.close();
			
			address = n.noteDetails.adres;
			forestAddress.setText(address);
			tvControlDate.setText(n.noteDetails.date);
			tvStatus.setText(n.noteDetails.status);

			// The status clear button is shown only when a status is stored.
			if(!tvStatus.getText().toString().isEmpty()) {
				bClearNoteExecutionStatus.setVisibility(View.VISIBLE);
			}

			et.setText(n.noteDetails.noteText);

			// The visibility is set here too because the watcher only changes it when the text
			// actually changes.
			if(!et.getText().toString().isEmpty()) {
				bClearNoteExecution.setVisibility(View.VISIBLE);
			}
			else
				bClearNoteExecution.setVisibility(View.GONE);

			// In edit mode the plan and activity values come from the stored note instead of the
			// forest database.
			planPos = n.noteDetails.plan;
			planType = n.noteDetails.planType;
			groupOfActivities = n.noteDetails.planGroup;
			plan.setText(planPos + "     " + planType + "     " + groupOfActivities);
			activityString = n.noteDetails.activity;
			activity.setText(activityString);
			activityControlDateString = n.noteDetails.activityDate;
			activityControlDate.setText(activityControlDateString);
		}

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result other than 0 (RESULT_CANCELED) appends the returned Template text to the end
		// of the note and scrolls the form to the bottom.
		if (resultCode != 0) {
			String s = et.getText().toString() + data.getExtras().getString("Template");
			et.setText(s);
			sv.fullScroll(View.FOCUS_DOWN);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v)
	{
		int viewId = v.getId();
		if (viewId == R.id.tvExecutionControlDate) {
			// The date picker is built with the tapped view.
			DialogFragment picker = new DatePickerFragment(v);
			picker.show(getFragmentManager(), "DatePicker");
		}
		else if (viewId == R.id.tvExecutionStatus) {
			db = new NotesDatabase(getActivity());
			db.open();
			// The status list is read fresh each time the dialog opens, and the database is closed
			// before the dialog is shown.
			ArrayList<StatusItem> statusValues = new ArrayList<>(db.getStatus());
			db.close();

			final ArrayAdapter<StatusItem> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, statusValues);
			// startPosition preselects the current status, and -1 selects none. The null choice
			// listener is replaced by the item click listener set below.
			final AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle(getResources().getString(R.string.tvStatus))
					.setSingleChoiceItems(adapter, startPosition, null)
					.setNegativeButton(getResources().getString(android.R.string.cancel), null)
					.create();

			dialog.getListView().getCheckedItemIds();
			dialog.getListView().setItemsCanFocus(true);
			// A tap sets the status text, remembers its index and shows the clear button, then
			// closes the dialog at once, so no OK button is needed.
			dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					StatusItem selectedItem = adapter.getItem(position);
					tvStatus.setText(selectedItem.getStatusText());
					startPosition = position;
					bClearNoteExecutionStatus.setVisibility(View.VISIBLE);

					dialog.dismiss();
				}
			});

			dialog.show();
		}
		else if (viewId == R.id.bSaveExecution) {
			// The date texts share the year-month-day format, so compareTo orders them by date. A
			// completion date later than a non-empty realization date is rejected, and so is a
			// non-empty completion date earlier than the control date. Either case shows a toast
			// and saves nothing.
			if(NoteExecutionRecommendation.tvCompletion.getText().toString().compareTo(NoteExecutionRecommendation.tvDateOfRealization.getText().toString()) > 0 && !NoteExecutionRecommendation.tvDateOfRealization.getText().toString().isEmpty()) {
				Toast.makeText(getActivity(), getResources().getString(R.string.messageRealizationDateBeforeCompletion), Toast.LENGTH_LONG).show();
			}
			else if(NoteExecutionRecommendation.tvCompletion.getText().toString().compareTo(tvControlDate.getText().toString()) < 0 && !NoteExecutionRecommendation.tvCompletion.getText().toString().isEmpty()) {
				Toast.makeText(getActivity(), getResources().getString(R.string.messageCompletionDateBeforeControlDate), Toast.LENGTH_LONG).show();
			}
			else {
				db = new NotesDatabase(getActivity());
				db.open();

				// Edit mode: a NoteId was present when the view was built.
				if(extras != null && extras.containsKey("NoteId")) {
					Intent data = new Intent();

					// A non-empty completion date saves a recommendation, using the stored
					// recommendation id or -1 when there is none. With no completion date, an
					// existing recommendation is still updated through the recommendation call;
					// only a note without one uses the plain edit.
					if(!NoteExecutionRecommendation.tvCompletion.getText().toString().isEmpty()) {
						if(n.noteRecommendationDetails != null && n.noteRecommendationDetails.id > 0) {
							db.editRecommendationToExecution(n.noteDetails.id, n.noteRecommendationDetails.id, address, et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), planPos, planType, groupOfActivities, activityString, activityControlDateString,
															 NoteExecutionRecommendation.tvCompletion.getText().toString(), NoteExecutionRecommendation.tvDateOfRealization.getText().toString(), NoteExecutionRecommendation.etRecommendationContent.getText().toString());
						}
						else {
							db.editRecommendationToExecution(n.noteDetails.id, -1, address, et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), planPos, planType, groupOfActivities, activityString, activityControlDateString,
															 NoteExecutionRecommendation.tvCompletion.getText().toString(), NoteExecutionRecommendation.tvDateOfRealization.getText().toString(), NoteExecutionRecommendation.etRecommendationContent.getText().toString());
						}
					}
					else {
						if(n.noteRecommendationDetails != null && n.noteRecommendationDetails.id > 0) {
							db.editRecommendationToExecution(n.noteDetails.id, n.noteRecommendationDetails.id, address, et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), planPos, planType, groupOfActivities, activityString, activityControlDateString,
															 NoteExecutionRecommendation.tvCompletion.getText().toString(), NoteExecutionRecommendation.tvDateOfRealization.getText().toString(), NoteExecutionRecommendation.etRecommendationContent.getText().toString());
						}
						else {
							db.editNoteToExecution(n.noteDetails.id, address, et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), planPos, planType, groupOfActivities, activityString, activityControlDateString);
						}
					}

					// Only when the caller passed notePosition does the result carry the saved
					// values back, so the caller can refresh that row.
					if(extras.containsKey("notePosition")) {
						data.putExtra("notePosition", extras.getInt("notePosition"));
						data.putExtra("noteId", n.noteDetails.id);
						data.putExtra("noteAddress", n.noteDetails.adres);
						data.putExtra("noteText", et.getText().toString());
						data.putExtra("noteDate", tvControlDate.getText().toString());
						data.putExtra("noteType", n.noteDetails.noteType);
						data.putExtra("noteStatus", tvStatus.getText().toString());
					}

					// Result code 1 is set in every edit save; the intent is empty when
					// notePosition was not passed.
					getActivity().setResult(1, data);
				}
				else {
					// New-note mode uses the same completion-date rule to choose between adding a
					// note with a recommendation and adding a plain note.
					if(!NoteExecutionRecommendation.tvCompletion.getText().toString().isEmpty()) {
						db.addRecommendationToExecution(address, et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), planPos, planType, groupOfActivities, activityString, activityControlDateString,
														NoteExecutionRecommendation.tvCompletion.getText().toString(), NoteExecutionRecommendation.tvDateOfRealization.getText().toString(), NoteExecutionRecommendation.etRecommendationContent.getText().toString());

						Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG);
						toast.show();
					}
					else {
						db.addNoteToExecution(address, et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), planPos, planType, groupOfActivities, activityString, activityControlDateString);

						Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG);
						toast.show();
					}
				}

				// Both modes close the database and then finish the activity.
				db.close();
				getActivity().finish();
			}
		}
		else if (viewId == R.id.bCancelExecution) {
			// Cancel finishes the activity without setting a result and without saving.
			getActivity().finish();
		}
		else if (viewId == R.id.bClearNoteExecutionStatus) {
			tvStatus.setText("");
			bClearNoteExecutionStatus.setVisibility(View.GONE);
			// The index is reset, so the next status dialog opens with nothing checked.
			startPosition = -1;
		}
		else if (viewId == R.id.bClearNoteExecution) {
			// Setting empty text runs the TextWatcher, which hides this clear button.
			et.setText("");
		}
		else if (viewId == R.id.IVaddTemplateToExecution) {
			Intent templates = new Intent(getActivity(), TemplatesToPosition.class);
			// The list is opened with TemplateType 4; the chosen template comes back through
			// onActivityResult.
			templates.putExtra("TemplateType", 4);
			startActivityForResult(templates, SELECT_TEMPLATE);
		}
	}
}
