/*
 * Shows a forest-plan note in a fragment and saves it, either editing a stored note or creating a
 * new one. onCreateView reads the host activity's intent. With a "NoteId" extra it loads the
 * stored note into the fields; otherwise it takes the forest address from the intent, sets the
 * control date to today and looks up the plan parameters in the forest database. onClick routes
 * the taps on the fields and buttons: date picker, status chooser, clearing, template insertion,
 * cancel and save. Saving also reads the completion date, realization date and recommendation text
 * from static views of NoteProjectRecommendation, so those must be set up before save is pressed.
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

public class NoteProject extends Fragment implements View.OnClickListener {
	static String address;
	Bundle extras;
	static String planPos;
	static String planType;
	static String groupOfActivities;
	ScrollView sv;
	Button bSave;
	Button bCancel;
	/**
	 * The note text, control date and status views are static and are reassigned on each
	 * onCreateView, so every method reads the views of the most recently created instance.
	 */
	static EditText et;
	static TextView tvControlDate;
	static TextView tvStatus;
	/**
	 * Assigned only when the intent carries "NoteId"; the save path reads it only in that same
	 * case.
	 */
	static NoteDetailsStorage n;
	ImageView bTemplate;
	/**
	 * Request code passed to startActivityForResult when opening the template picker.
	 */
	int SELECT_TEMPLATE = 1;
	
	ImageView bClearNotePlanET;
	ImageView bClearNotePlanStatus;
	NotesDatabase db;
	/**
	 * Zero-based index of the chosen status in the chooser list, or -1 for none; it is passed as
	 * the checked item to setSingleChoiceItems, where -1 leaves nothing checked.
	 */
	static int startPosition = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.note_plan, container, false);
		sv = (ScrollView) view.findViewById(R.id.svPlan);
		TextView tvAddress = (TextView) view.findViewById(R.id.tvPlanForestAddress);
		tvAddress.setEnabled(false);
		TextView tvPlan = (TextView) view.findViewById(R.id.tvPlanPlan);
		tvPlan.setEnabled(false);	
		extras = getActivity().getIntent().getExtras();
		// pobieranie planu z intentu
		if (extras != null)
		{
			planPos = extras.getString("Plan");
			planType = extras.getString("planType");
			groupOfActivities = extras.getString("groupOfActivities");
			// The plan label joins the plan position, plan type and activity group with five
			// spaces between them.
			tvPlan.setText(planPos + "     " + planType + "     " + groupOfActivities);
		}
		tvControlDate = (TextView) view.findViewById(R.id.tvPlanControlDate);
		tvControlDate.setOnClickListener(this);
		tvStatus = (TextView) view.findViewById(R.id.tvPlanStatus);
		tvStatus.setOnClickListener(this);
		// Reset here because the static value would otherwise carry over from a note shown
		// earlier.
		startPosition = -1;
		
		et = (EditText) view.findViewById(R.id.etPlanNoteContent);
		// While a finger is on the note field, the parent ScrollView is told not to intercept, so
		// the field scrolls its own text. On ACTION_UP interception is allowed again. Returning
		// false lets the EditText still handle the event normally.
		et.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (v.getId() == R.id.etPlanNoteContent)
				{
					v.getParent().requestDisallowInterceptTouchEvent(true);
					// ACTION_MASK strips the pointer-index bits, so multi-touch actions compare
					// correctly.
					switch (event.getAction() & MotionEvent.ACTION_MASK)
					{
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
		// Keeps the clear-text button visible only while the note field has text; it also reacts
		// to text set in code.
		et.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				if (et.getText().toString().isEmpty())
				{
					bClearNotePlanET.setVisibility(View.GONE);
				}
				else if (bClearNotePlanET.getVisibility() == View.GONE)
				{
					bClearNotePlanET.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}				
		});
		
		bSave = (Button) view.findViewById(R.id.bSaveNotePlan);
		bSave.setOnClickListener(this);
		bCancel = (Button) view.findViewById(R.id.bCancelNotePlan);
		bCancel.setOnClickListener(this);		
		bTemplate = (ImageView) view.findViewById(R.id.IVaddTemplateToPlan);
		bTemplate.setOnClickListener(this);
	    
		// Extras are read again because this branch decides between editing and creating.
		extras = getActivity().getIntent().getExtras();
		// pobieranie opisu z tabeli
		if (extras!=null && extras.containsKey("NoteId"))
		{
			int noteId = extras.getInt("NoteId");
			NotesDatabase db = new NotesDatabase(getActivity());
			db.open();
			n = db.getNoteDetails(noteId);
			// The looked-up status value is reduced by one to match the zero-based chooser index,
			// so 3 becomes 2. An empty status leaves startPosition at -1.
			if (!n.noteDetails.status.isEmpty())
				startPosition = db.getStatus(n.noteDetails.status) - 1;
			db.close();
			address = n.noteDetails.adres;
			tvAddress.setText(address);
			tvControlDate.setText(n.noteDetails.date);
			tvStatus.setText(n.noteDetails.status);
			if (!tvStatus.getText().toString().isEmpty())
				bClearNotePlanStatus.setVisibility(View.VISIBLE);
			et.setText(n.noteDetails.noteText);
			
			if (!et.getText().toString().isEmpty())
				bClearNotePlanET.setVisibility(View.VISIBLE);
			else
				bClearNotePlanET.setVisibility(View.GONE);
			// The stored plan values replace any that were read from the intent extras above.
			planPos = n.noteDetails.plan;
			planType = n.noteDetails.planType;
			groupOfActivities = n.noteDetails.planGroup;
			tvPlan.setText(planPos + "     " + planType + "     " + groupOfActivities);
		}
		else
		{
			// pobieranie adresu leśnego z intentu
			address = extras.getString("addressForest");
			tvAddress.setText(address);
			//pobieranie daty
			Calendar o = Calendar.getInstance();
			String month;
			// Calendar.MONTH is zero-based, hence the +1. Month and day are padded to two digits,
			// so month 3 becomes "03" and day 5 becomes "05".
			int tmp = o.get(Calendar.MONTH)+1;
			if (tmp>9)
				month = Integer.toString(tmp);
			else
				month = "0"  + tmp;
			String day;
			tmp = o.get(Calendar.DAY_OF_MONTH);
			if (tmp>9)
				day = Integer.toString(o.get(Calendar.DAY_OF_MONTH));
			else
				day = "0" + Integer.toString(o.get(Calendar.DAY_OF_MONTH));
			// The year-month-day format with padding makes plain string compareTo order dates
			// chronologically, which the checks in the save path rely on.
			String currentDate = o.get(Calendar.YEAR) + "-" + month + "-"+ day;		
			tvControlDate.setText(currentDate);
			startPosition = -1;
			Long tempPlanPos = extras.getLong("planPos");
			// Opens the forest database at the path given in the extras.
			DatabaseOpenHelper dbP = new DatabaseOpenHelper(extras.getString("dbPath"), 17);
			try 
			{	
				Dao<FObjectMeasures, Integer> objectMeasuresDao = dbP.getDao(FObjectMeasures.class);
				// Joins the object measures with f_arodes on the object reference and filters by
				// forest address (a bound parameter) and plan position (appended to the SQL text).
				// It selects the plan number, plan type code and measure code.
				GenericRawResults<String[]> planParameters =
						objectMeasuresDao.queryRaw("SELECT plan_obj_num,plan_type_cd,measure_cd " +
							"FROM fc_object_measures " +
							"JOIN f_arodes ON f_arodes.arodes_int_num=fc_object_measures.object_ref " +
							"WHERE adress_forest=? AND " +
							"plan_pos" + "=" + tempPlanPos, address);
				// Only the first matching row is used; its columns come in select order.
				String[] values = planParameters.getFirstResult();
				planPos = values[0];
				planType = values[1];
				groupOfActivities = values[2];
				tvPlan.setText(planPos + "     " + planType + "     " + groupOfActivities);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A non-zero result code appends the returned "Template" text to the end of the note. The
		// view then scrolls to the bottom so the added text is visible. A result code of 0
		// (cancelled) changes nothing.
		if (resultCode != 0)
		{
			String tempString = et.getText().toString() + data.getExtras().getString("Template");
			et.setText(tempString);
			sv.fullScroll(View.FOCUS_DOWN);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v)
	{
		int viewId = v.getId();
		if (viewId == R.id.tvPlanControlDate)
		{
				DialogFragment dateFragment = new DatePickerFragment(v);
				dateFragment.show(getFragmentManager(), "DatePicker");
		}
		else if (viewId == R.id.tvPlanStatus)
		{
				db = new NotesDatabase(getActivity());
				db.open();
				// The statuses are copied into a list and the database is closed before the dialog
				// is built.
				final ArrayList<StatusItem> statusValues = new ArrayList<StatusItem>(db.getStatus());
				db.close();
				final ArrayAdapter<StatusItem> adapter = new ArrayAdapter<StatusItem>(getActivity(), android.R.layout.simple_list_item_single_choice, statusValues); 
				// No click listener is given to setSingleChoiceItems; clicks are handled by the
				// list listener set below.
				final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(getResources().getString(R.string.tvStatus))
				.setSingleChoiceItems(adapter, NoteProject.startPosition, null)
				.setNegativeButton(getResources().getString(android.R.string.cancel), null)
				.create();
				dialog.getListView().getCheckedItemIds();
				dialog.getListView().setItemsCanFocus(true);
				// A click copies the status text into the field and stores the position, so the
				// next opening preselects it. It also shows the clear button and dismisses the
				// dialog.
				dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
					{
						tvStatus.setText(adapter.getItem(position).getStatusText());
						NoteProject.startPosition = position;	
						bClearNotePlanStatus.setVisibility(View.VISIBLE);						
						dialog.dismiss();
					}
				 });
				dialog.show();					
		}
		else if (viewId == R.id.bSaveNotePlan)
		{
				// kontrola daty
				// data realizacji nie może być wcześniejsza od daty zakończenia
				if (NoteProjectRecommendation.tvCompletion.getText().toString()
						.compareTo(NoteProjectRecommendation.tvDateOfRealization.getText().toString()) > 0 &&
					!NoteProjectRecommendation.tvDateOfRealization.getText().toString().isEmpty())
				{
					// Shown when a realization date is set and the completion date sorts after it.
					Toast.makeText(getActivity(), getResources().getString(R.string.messageRealizationDateBeforeCompletion), Toast.LENGTH_LONG).show();					
				}
				// data zakończenia nie może być wcześniejsza od daty kontroli
				else if (NoteProjectRecommendation.tvCompletion.getText().toString()
						.compareTo(tvControlDate.getText().toString()) < 0 &&
						!NoteProjectRecommendation.tvCompletion.getText().toString().isEmpty())
				{
					// The emptiness check is needed because an empty completion string compares
					// below any control date and would otherwise block every save without a
					// completion date.
					Toast.makeText(getActivity(), getResources().getString(R.string.messageCompletionDateBeforeControlDate), Toast.LENGTH_LONG).show();					
				}
				// jeśli daty poprawne - zapisuje
				else
				{
					// The database opened here is closed after either branch, before the activity
					// finishes.
					db = new NotesDatabase(getActivity());
					db.open();
					if (extras != null && extras.containsKey("NoteId"))
					{
						Intent returnIntent = new Intent();
						// podano datę zakończenia - zapis uwagi z zaleceniem
						if (!NoteProjectRecommendation.tvCompletion.getText().toString().isEmpty())
						{
							// jeżeli uwaga ma zalecenie to edytuje dane w tabeli
							if (n.noteRecommendationDetails != null && n.noteRecommendationDetails.id > 0){
								// An existing recommendation is edited by reusing its id together
								// with the note id.
								db.editRecommendationToProject(n.noteDetails.id, n.noteRecommendationDetails.id, NoteProject.address, 
										et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), planPos, planType, groupOfActivities,
										NoteProjectRecommendation.tvCompletion.getText().toString(), NoteProjectRecommendation.tvDateOfRealization.getText().toString(),
										NoteProjectRecommendation.etRecommendationContent.getText().toString());							
							}
							// jeżeli uwaga nie ma zalecenia to przekazuje -1 jako id zalecenia
							else{
								// The note has no recommendation yet, so -1 is passed as the
								// recommendation id along with the new completion data.
								db.editRecommendationToProject(n.noteDetails.id, -1, NoteProject.address, et.getText().toString(), tvControlDate.getText().toString(), 
										tvStatus.getText().toString(), planPos, planType, groupOfActivities, 
										NoteProjectRecommendation.tvCompletion.getText().toString(), NoteProjectRecommendation.tvDateOfRealization.getText().toString(),
										NoteProjectRecommendation.etRecommendationContent.getText().toString());
							}
						}
						// brak daty zakończenia
						else
						{
							if (n.noteRecommendationDetails != null && n.noteRecommendationDetails.id > 0){
								// Without a completion date, a note that already has a
								// recommendation still goes through the recommendation edit, with
								// an empty completion; otherwise only the note fields are edited.
								db.editRecommendationToProject(n.noteDetails.id, n.noteRecommendationDetails.id, NoteProject.address, 
										et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), planPos, planType, groupOfActivities,
										NoteProjectRecommendation.tvCompletion.getText().toString(), NoteProjectRecommendation.tvDateOfRealization.getText().toString(),
										NoteProjectRecommendation.etRecommendationContent.getText().toString());							
							}
							else
								db.editNoteToProject(n.noteDetails.id, NoteProject.address, et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), planPos, planType, groupOfActivities);
						}
						
						// przesłanie danych edytowanej uwagi w wyniku aktywności
						if (extras.containsKey("notePosition"))
						{
							// The edited values are sent back only when the starting intent
							// carried "notePosition". Address and type come from the loaded note,
							// while text, date and status come from the fields.
							returnIntent.putExtra("notePosition", extras.getInt("notePosition"));
							returnIntent.putExtra("noteId", n.noteDetails.id);
							returnIntent.putExtra("noteAddress", n.noteDetails.adres);
							returnIntent.putExtra("noteText", et.getText().toString());	
							returnIntent.putExtra("noteDate", tvControlDate.getText().toString());
							returnIntent.putExtra("noteType", n.noteDetails.noteType);
							returnIntent.putExtra("noteStatus", tvStatus.getText().toString());
						}
						// Result code 1 is set whenever an existing note was saved, even when the
						// result intent has no extras.
						getActivity().setResult(1, returnIntent);					
					}
					else
					{
						// podano datę zakończenia - dodaj uwagę z zaleceniem
						if (!NoteProjectRecommendation.tvCompletion.getText().toString().isEmpty())
						{
							// New note with a completion date: the note and its recommendation are
							// added together.
							db.addRecommendationToProject(NoteProject.address, et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), planPos, planType, groupOfActivities,
								NoteProjectRecommendation.tvCompletion.getText().toString(), NoteProjectRecommendation.tvDateOfRealization.getText().toString(),
								NoteProjectRecommendation.etRecommendationContent.getText().toString());
						Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded),Toast.LENGTH_LONG).show();
						}
						// w przeciwnym razie dodaj samą uwagę
						else
						{
							// New note without a completion date: only the note is added.
							db.addNoteToProject(NoteProject.address, et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), planPos, planType, groupOfActivities);
							Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded),Toast.LENGTH_LONG).show();
						}
					}
					db.close();
					getActivity().finish();				
				}
		}
		else if (viewId == R.id.bCancelNotePlan)
		{
				// Cancel finishes without saving and without setting a result.
				getActivity().finish();
		}
		else if (viewId == R.id.bClearNotePlanStatus)
		{
				tvStatus.setText("");
				bClearNotePlanStatus.setVisibility(View.GONE);
				// Clearing the status also resets startPosition, so the chooser opens with nothing
				// checked.
				startPosition = -1;
		}
		else if (viewId == R.id.bClearNotePlanET)
		{
				// Setting empty text fires the TextWatcher, which hides the clear button.
				et.setText("");
		}
		else if (viewId == R.id.IVaddTemplateToPlan)
		{
				Intent intentTemplate = new Intent(getActivity(), TemplatesToPosition.class);
				// Asks for templates of type 5; the chosen text comes back under "Template" in
				// onActivityResult.
				intentTemplate.putExtra("TemplateType",5);
				startActivityForResult(intentTemplate, SELECT_TEMPLATE);
		}
	}
}
