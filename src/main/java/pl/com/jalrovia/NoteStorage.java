/*
 * Shows a screen for writing a control note on wood stock positions, then saves it through
 * NotesDatabase and closes the host activity. onCreateView fills the header in one of three ways,
 * chosen by the host intent's extras: a stored note (NoteId), one sub-stock row (subStockNr), or a
 * list of sub-stock rows queried from the forest database. onClick then handles the date, status,
 * template and sub-stock pickers, and onActivityResult applies what those pickers return. Save
 * checks dates held in NoteStorageRecommendation's static views, then edits or adds one note or a
 * group. The views, loaded note, row lists and plan fields are static fields, set in onCreateView
 * and read by both handlers, so onCreateView must run first.
 */
package pl.com.jalrovia;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;

/**
 * Registered as the click listener of every clickable view, so the single onClick dispatches on
 * the view id.
 */
public class NoteStorage extends Fragment implements View.OnClickListener
{	
	ImageView bClearNoteStorageStatus, bClearNoteStorage, bTemplate;
	TextView tvStorageStackSelected;
	ScrollView sv;
	static EditText et;
	Button bSave, bCancel;
	/**
	 * Request codes for the template picker and the sub-stock list picker. onActivityResult
	 * branches on the result code, not on these.
	 */
	int SELECT_TEMPLATE = 1, SELECT_LIST = 2;
	/**
	 * Result code set on the host activity after a single note is added, together with
	 * numberOfNotesPosition.
	 */
	static int ADD_NOTE = 3;
	static TextView tvControlDate, tvStorageStack, tvStatus;
	NotesDatabase db;
	/**
	 * Loaded only when the intent carries NoteId. The edit path of save reads its ids and stored
	 * fields.
	 */
	static NoteDetailsStorage n;
	Bundle extras;
	/**
	 * Row checked in the status dialog, or -1 for none. For a stored note it is the value
	 * db.getStatus gives for the saved status text, minus one.
	 */
	static int startPosition=-1;
	/**
	 * Plan, stock and document fields set by onCreateView and passed to the add and edit calls on
	 * save. ROD and WOD start as empty strings.
	 */
	static String planPos = null, planType = null, groupOfActivities = null, subStockNr = null, ROD = "", WOD = "";
	static float beginQuantity, stockQuantity;
	/**
	 * sizeAquosition counts all queried rows and is the denominator of the selection label.
	 * sizeStorage counts only rows with stock left.
	 */
	int sizeAquosition, sizeStorage;
	String address;
	/**
	 * ROD filters the query on c_wood_head.orig_document_nr against the ROD extra. WOD filters on
	 * c_wood_head.stock_nr against the WOD extra.
	 */
	private WoodStockMode mWoodStockMode;
	public enum WoodStockMode {
		ROD, WOD
	}
	/**
	 * STOCK keeps only rows whose stockQuantity is above zero. ALL keeps every queried row.
	 */
	private WoodStockOption mWoodStockOption;
	public enum WoodStockOption {
		STOCK, ALL
	}
	/**
	 * All rows from the list query. They are handed to NoteStorageList and saved when no selection
	 * has come back. Being static, it is not cleared in onCreateView.
	 */
	static ArrayList<SubStock> list = null;
	/**
	 * Selection returned by NoteStorageList. It stays null until the picker returns a list, and it
	 * takes precedence over list when saving.
	 */
	static ArrayList<SubStock> backList = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.note_storage, container, false);

		sv = (ScrollView) view.findViewById(R.id.svStorage);
		// Cleared for every new view, so a selection made on an earlier screen is not carried into
		// this one.
		backList = null;
		final TextView forestAddress  = (TextView) view.findViewById(R.id.tvStorageForestAddress);
		final TextView plan = (TextView) view.findViewById(R.id.tvStoragePlan);
		final TextView tvStorageNumber  = (TextView) view.findViewById(R.id.tvStorageNumber);
		TextView tvStorageNumberLabel  = (TextView) view.findViewById(R.id.tvStorageNumberLabel);
		tvStorageStack = (TextView) view.findViewById(R.id.tvStorageStack);
		tvControlDate = (TextView) view.findViewById(R.id.tvStorageControlDate);
		tvControlDate.setOnClickListener(this);
		tvStatus = (TextView) view.findViewById(R.id.tvStorageStatus);
		tvStatus.setOnClickListener(this);
		// Reset so that no status is preselected unless the stored-note branch below sets it.
		startPosition=-1;
		et = (EditText) view.findViewById(R.id.etStorageNoteContent);
		// Let the note field scroll inside the ScrollView while it is being touched
		et.setOnTouchListener(new View.OnTouchListener()
	    {
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (v.getId() == R.id.etStorageNoteContent) 
				{
				
					v.getParent().requestDisallowInterceptTouchEvent(true);
					// ACTION_MASK strips the pointer-index bits, so ACTION_UP still matches during
					// multi-touch gestures.
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
				        case MotionEvent.ACTION_UP:
				        	v.getParent().requestDisallowInterceptTouchEvent(false);
				        break;
					}
			    } 
				// Returning false lets the EditText handle the touch as usual, for example to
				// place the cursor or select text.
				return false;
			}
	    });
		bClearNoteStorageStatus = (ImageView) view.findViewById(R.id.bClearNoteStorageStatus);
		bClearNoteStorageStatus.setOnClickListener(this);
		bClearNoteStorage = (ImageView) view.findViewById(R.id.bClearNoteStorage);
		bClearNoteStorage.setOnClickListener(this);	
		et.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// Hides the clear button when the field is empty. It is shown again only if it was
				// GONE, so an INVISIBLE button stays as it is.
				if (et.getText().toString().isEmpty())
					bClearNoteStorage.setVisibility(View.GONE);
				else if (bClearNoteStorage.getVisibility() == View.GONE)
					bClearNoteStorage.setVisibility(View.VISIBLE);
				
			}
		});
			
		bSave = (Button) view.findViewById(R.id.bSaveNoteStorage);
		bSave.setOnClickListener(this);
		bCancel = (Button) view.findViewById(R.id.bCancelNoteStorage);
		bCancel.setOnClickListener(this);
		bTemplate = (ImageView) view.findViewById(R.id.IVaddTemplateToStorage);
		bTemplate.setOnClickListener(this);
		// The branch is chosen by key. NoteId is tested first, so an intent that also carries
		// subStockNr opens the stored note for editing.
		extras =getActivity().getIntent().getExtras(); 
		if(extras.containsKey("NoteId"))
		{
			int noteId = extras.getInt("NoteId");
			NotesDatabase db = new NotesDatabase(getActivity());
			db.open();
			n = db.getNoteDetails(noteId);
			// An empty status leaves startPosition at -1.
			if (!n.noteDetails.status.isEmpty())
				startPosition = db.getStatus(n.noteDetails.status)-1;
			db.close();
			address = n.noteDetails.adres;
			forestAddress.setText(n.noteDetails.adres);
			tvControlDate.setText(n.noteDetails.date);
			tvStatus.setText(n.noteDetails.status);
			if (!tvStatus.getText().toString().isEmpty())
				bClearNoteStorageStatus.setVisibility(View.VISIBLE);	
			et.setText(n.noteDetails.noteText);
			
			if (!et.getText().toString().isEmpty())
				bClearNoteStorage.setVisibility(View.VISIBLE);
			else
				bClearNoteStorage.setVisibility(View.GONE);
			
			planPos = n.noteDetails.plan;
			planType = n.noteDetails.planType;
			groupOfActivities = n.noteDetails.planGroup;
			plan.setText(planPos+"     "+planType+"     "+groupOfActivities);
			tvStorageNumber.setText(n.noteDetails.storageNumber);
			// In edit mode the label is always WOD, whatever mode the note was created in.
			tvStorageNumberLabel.setText("WOD");
			tvStorageStack.setText(n.noteDetails.stock);
		}
		else if (extras.containsKey("subStockNr"))
		{
			address = extras.getString("addressForest");
			forestAddress.setText(address);
			int arodes_int_num = extras.getInt("addressForestId");
			// valueOf throws IllegalArgumentException if the extra names no constant, and
			// NullPointerException if the extra is missing.
			mWoodStockMode = WoodStockMode.valueOf(extras.getString("stockMode"));
			ROD = extras.getString("ROD");
			WOD = extras.getString("WOD");
			subStockNr = extras.getString("subStockNr");
			String label = mWoodStockMode == WoodStockMode.ROD  ?  "ROD" : "WOD";
			tvStorageNumberLabel.setText(label);
			// Only the column name is concatenated into the SQL. The compared value is bound as a
			// parameter below.
			String rodOrWod = mWoodStockMode == WoodStockMode.ROD ?  "c_wood_head.orig_document_nr=?" : "c_wood_head.stock_nr=?";
			String rodOrWodValue = String.valueOf(mWoodStockMode == WoodStockMode.ROD ? ROD : WOD);
			DatabaseOpenHelper dbo = new DatabaseOpenHelper(extras.getString("dbPath"), 17);
			Dao<FObjectMeasures, Integer> dao;
			try {
				dao = dbo.getDao(FObjectMeasures.class);
				// Joins each position to its head by stock_nr and to the plan measures by
				// plan_pos. It keeps rows whose head or measure matches the forest address id, the
				// ROD or WOD filter and the sub-stock number. getFirstResult gives the first row's
				// five columns, or null when there are none.
				String[] storageDao = dao.queryRaw("SELECT c_wood_pos.begin_qty,c_wood_pos.stock_qty,c_wood_head.plan_pos,f_object_measures.plan_type_cd,f_object_measures.measure_cd" + 
						" FROM c_wood_pos LEFT JOIN c_wood_head ON c_wood_pos.stock_nr=c_wood_head.stock_nr" +
						" LEFT JOIN f_object_measures ON f_object_measures.plan_pos=c_wood_head.plan_pos" +
						" WHERE (c_wood_head.arodes_int_num=? OR f_object_measures.object_ref=?) AND " + rodOrWod + " AND c_wood_pos.sub_stock_nr=?",
						String.valueOf(arodes_int_num), String.valueOf(arodes_int_num), rodOrWodValue, String.valueOf(subStockNr)).getFirstResult();
			    if (mWoodStockMode == WoodStockMode.ROD)
			    	tvStorageNumber.setText(ROD);
			    else
			    	tvStorageNumber.setText(WOD);
				// With no row, five nulls make both quantities 0 and the plan fields null, so the
				// plan text shows "null" three times.
				if (storageDao == null) storageDao = new String[5];
				// A non-numeric quantity makes Float.valueOf throw NumberFormatException, which
				// the SQLException catch below does not handle.
				beginQuantity = storageDao[0] != null ? Float.valueOf(storageDao[0]) : 0f;
				stockQuantity = storageDao[1] != null ? Float.valueOf(storageDao[1]) : 0f;
				String sPlanNumber = storageDao[2];
				// Only the last 9 characters of plan_pos are kept. A 12-character value keeps
				// characters 3 to 11. A shorter value is kept whole, and a missing one stays null.
				planPos = sPlanNumber != null ? sPlanNumber.substring(Math.max(0, sPlanNumber.length() - 9)) : null;
				planType = storageDao[3];
				groupOfActivities = storageDao[4];
				plan.setText(planPos + "     " + planType + "     " + groupOfActivities);
				tvStorageStack.setText(subStockNr);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		else if (extras != null)
		{
			address = extras.getString("addressForest");
			forestAddress.setText(address);
			int arodes_int_num = extras.getInt("addressForestId");
			mWoodStockMode = WoodStockMode.valueOf(extras.getString("stockMode"));
			mWoodStockOption = WoodStockOption.valueOf(extras.getString("stockOption"));
			ROD = extras.getString("ROD");
			WOD = extras.getString("WOD");
			String rodOrWod = mWoodStockMode == WoodStockMode.ROD ?  "c_wood_head.orig_document_nr=?" : "c_wood_head.stock_nr=?";
			String rodOrWodValue = String.valueOf(mWoodStockMode == WoodStockMode.ROD ? ROD : WOD);
			DatabaseOpenHelper dbo = new DatabaseOpenHelper(extras.getString("dbPath"), 17);
			Dao<FObjectMeasures, Integer> dao;
			try {
				dao = dbo.getDao(FObjectMeasures.class);
				// The rows are copied into a new ArrayList, so NoteStorageList can receive them as
				// a parcelable list. The selection at the end of the SQL has no sub_stock_nr
				// filter, so every position under the chosen ROD or WOD is returned.
				list = new ArrayList<SubStock>(dao.queryRaw("SELECT c_wood_head.stock_nr,c_wood_head.orig_document_nr,c_wood_pos.sub_stock_nr,c_wood_pos.begin_qty,c_wood_pos.stock_qty,c_wood_head.plan_pos,f_object_measures.plan_type_cd,f_object_measures.measure_cd" + 
						" FROM c_wood_pos LEFT JOIN c_wood_head ON c_wood_pos.stock_nr=c_wood_head.stock_nr" +
						" LEFT JOIN f_object_measures ON f_object_measures.plan_pos=c_wood_head.plan_pos" +
						" WHERE (c_wood_head.arodes_int_num=? OR f_object_measures.object_ref=?) AND " + rodOrWod, new RawRowMapper<SubStock>(){
							@Override
							public SubStock mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
								// Columns are passed in the order the SELECT lists them.
								// String.valueOf turns a null text column into "null". A null
								// quantity column makes Float.valueOf throw NullPointerException.
								return new SubStock(String.valueOf(resultColumns[0]), String.valueOf(resultColumns[1]), String.valueOf(resultColumns[2]), Float.valueOf(resultColumns[3]), Float.valueOf(resultColumns[4]), String.valueOf(resultColumns[5]), String.valueOf(resultColumns[6]), String.valueOf(resultColumns[7]));
							}
				}, String.valueOf(arodes_int_num), String.valueOf(arodes_int_num), rodOrWodValue).getResults());
				// In list mode the stack field becomes a button that opens NoteStorageList (see
				// onClick).
				tvStorageStack.setEnabled(true);
			    if (mWoodStockMode == WoodStockMode.ROD)
			    	tvStorageNumber.setText(ROD);
			    else
			    	tvStorageNumber.setText(WOD);
				// Plan fields are taken from the first row only. They are skipped when the query
				// returns no rows.
				if (!list.isEmpty())
				{
					// planPoz already holds a String from the mapper. A 5-character value such as
					// "12345" is kept whole by the substring below.
					String sPlanNumber = String.valueOf(list.get(0).planPoz);
					planPos = sPlanNumber.substring(Math.max(0, sPlanNumber.length() - 9));
					planType = list.get(0).planType;
					groupOfActivities = list.get(0).activityCd;
					plan.setText(planPos + "     " + planType + "     " + groupOfActivities);
				}
				tvStorageStackSelected = (TextView) view.findViewById(R.id.tvStorageStackSelected);
				float scale = getResources().getDisplayMetrics().density;
				// Converts dp to pixels, with +0.5f rounding to the nearest pixel. At density 2.0,
				// 25 dp gives (int) 50.5 = 50 px and 5 dp gives (int) 10.5 = 10 px.
				int padding = (int) (25 * scale + 0.5f);
				int paddingLeft = (int) (5 * scale + 0.5f);
				tvStorageStack.setPadding(paddingLeft, padding, 0, padding);
				String label = mWoodStockMode == WoodStockMode.ROD ? "ROD " : "WOD ";
				tvStorageNumberLabel.setText(label);
				tvStorageStack.setOnClickListener(this);
				sizeAquosition = list.size();
				// The stack text shows the first and last row, joined by the range words, or a
				// single row. When there are no rows it is empty, which save rejects.
				if (mWoodStockOption == WoodStockOption.ALL)
				{
					if (sizeAquosition > 1)
						tvStorageStack.setText("od " + list.get(0).toString() + " do " + list.get(sizeAquosition-1));
					else if (sizeAquosition > 0)
						tvStorageStack.setText(list.get(0).toString());
					else
						tvStorageStack.setText("");
					// With 7 rows the count reads "Il.kontrl/Il.ROD 7/7", with every row counted
					// as selected.
					tvStorageStackSelected.setText("Il.kontrl/Il." + label + sizeAquosition + "/" + sizeAquosition);
				}
				else
				{
					// Only positions that still have stock left
					ArrayList<SubStock> aquosition = new ArrayList<SubStock>(list);
					// Rows are removed through the iterator to avoid
					// ConcurrentModificationException. The copy leaves list with all rows.
					for(Iterator<SubStock> iter = aquosition.iterator(); iter.hasNext();)
					{
						if (iter.next().stockQuantity <= 0)
							iter.remove();
					}
					sizeStorage = aquosition.size();
					if (sizeStorage > 1)
						tvStorageStack.setText("od " + aquosition.get(0).toString() + " do " + aquosition.get(sizeStorage-1));
					else if (sizeStorage > 0)
						tvStorageStack.setText(aquosition.get(0).toString());
					else
						tvStorageStack.setText("");	
					// With 7 rows of which 3 still have stock, the count reads "Il.kontrl/Il.ROD
					// 3/7".
					tvStorageStackSelected.setText("Il.kontrl/Il." + label + sizeStorage + "/" + sizeAquosition);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		// A stored note keeps its saved date. Otherwise today's date is built with zero padding.
		if (extras.containsKey("NoteId"))
			tvControlDate.setText(n.noteDetails.date);
		else
		{
			Calendar c = Calendar.getInstance();
			String s, s1;
			// Calendar.MONTH is zero-based, so March gives 2 + 1 = 3, which is padded to "03". Day
			// 5 becomes "05".
			int m = c.get(Calendar.MONTH) + 1;
			if (m > 9)
				s = Integer.toString(m);
			else
				s = "0" + m;
			int d = c.get(Calendar.DAY_OF_MONTH);
			if (d > 9)
				s1 = Integer.toString(d);
			else
				s1 = "0" + Integer.toString(d);
			
			// The year-month-day layout with padding makes the strings sort in date order, which
			// the compareTo checks in save rely on.
			tvControlDate.setText(c.get(Calendar.YEAR) + "-" + s + "-" + s1);
		}
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Result 0 leaves everything unchanged. Result 4 carries template text. Any other result
		// is treated as a sub-stock selection from NoteStorageList.
		if (resultCode == 0)
			{;}
		else if (resultCode == 4)
		{ 
			// The template is appended straight after the current text, with no separator.
			// Scrolling to the bottom brings the added text into view.
			String s = et.getText().toString() + data.getExtras().getString("Template");
			et.setText(s);
			sv.fullScroll(View.FOCUS_DOWN);
		}
		else
		{
			// A null list, for example when the extra is missing, leaves the earlier selection and
			// the labels as they were.
			backList = data.getParcelableArrayListExtra("List");
			if (backList != null)
			{
				if (backList.size() > 1)
					tvStorageStack.setText("od " + backList.get(0).toString() + " do " + String.valueOf(backList.get((backList.size()-1))));
				else if (backList.size() > 0)
					tvStorageStack.setText(backList.get(0).toString());
				else
					tvStorageStack.setText("");
				String label = mWoodStockMode == WoodStockMode.ROD ? " ROD " : " WOD ";
				// When isStorage is absent, the current option is kept.
				boolean isAllSelected = data.getBooleanExtra("isStorage", mWoodStockOption  == WoodStockOption.ALL);
				if (isAllSelected)
					mWoodStockOption = WoodStockOption.ALL;
				else
					mWoodStockOption = WoodStockOption.STOCK;
				// The denominator stays the count of all queried rows. Selecting 2 of 7 reads
				// "Il.kontrl/Il.  ROD  2/7".
				tvStorageStackSelected.setText("Il.kontrl/Il. " + label + " " + backList.size() + "/" + sizeAquosition);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.tvStorageControlDate)
		{
			// The date picker receives the clicked view.
			DialogFragment dateFragment = new DatePickerFragment(v);
			dateFragment.show(getFragmentManager(), "DatePicker");
		}
		else if (id == R.id.tvStorageStatus)
		{
			// Statuses are read again on every click. The database is closed before the dialog
			// opens, because the rows have already been copied into the list.
			db = new NotesDatabase(getActivity());
			db.open();
			final ArrayList<StatusItem> statusValues = new ArrayList<StatusItem>(db.getStatus());
			db.close();
			final ArrayAdapter<StatusItem> adapter = new ArrayAdapter<StatusItem>(getActivity(),android.R.layout.simple_list_item_single_choice,statusValues);

			// startPosition checks the current row, and -1 leaves all rows unchecked. No choice
			// listener is passed because the list view's own item listener below handles taps.
			final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(getResources().getString(R.string.tvStatus))
				.setSingleChoiceItems(adapter, startPosition, null)
				.setNegativeButton(getResources().getString(android.R.string.cancel), null)
				.create();
				
			dialog.getListView().getCheckedItemIds();
			dialog.getListView().setItemsCanFocus(true);

			// Setting the list view's item listener directly replaces the dialog's default one.
			// Each tap sets the status, remembers its row for the next opening, shows the clear
			// button and closes the dialog.
			dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					tvStatus.setText(adapter.getItem(position).getStatusText());
					startPosition = position;
					bClearNoteStorageStatus.setVisibility(View.VISIBLE);
					dialog.dismiss();					
				}
			});

			dialog.show(); 
		}
		else if (id == R.id.bSaveNoteStorage)
		{
			// The dates are compared as strings, which matches date order for the padded
			// year-month-day format. For example, completion "…-05-10" against realization
			// "…-05-01" gives compareTo > 0, so an empty realization date skips this check.
			if((NoteStorageRecommendation.tvCompletion.getText().toString().compareTo(NoteStorageRecommendation.tvDateOfRealization.getText().toString()) > 0) && !NoteStorageRecommendation.tvDateOfRealization.getText().toString().isEmpty())
			{
				Toast.makeText(getActivity(), getResources().getString(R.string.messageRealizationDateBeforeCompletion), Toast.LENGTH_LONG).show();
			}
			else if((NoteStorageRecommendation.tvCompletion.getText().toString().compareTo(tvControlDate.getText().toString()) < 0) && !NoteStorageRecommendation.tvCompletion.getText().toString().isEmpty())
			{
				Toast.makeText(getActivity(), getResources().getString(R.string.messageCompletionDateBeforeControlDate), Toast.LENGTH_LONG).show();
			}
			else if (tvStorageStack.getText().toString().isEmpty())
			{
				Toast.makeText(getActivity(), "Nie wprawadzono wymaganych danych:\nNotatka\n - Sztuka/stos", Toast.LENGTH_LONG).show();
			}
			else 
			{
				// Every branch below closes the database, either right away or in a dialog button
				// callback.
				db = new NotesDatabase(getActivity());
				db.open();
				// Editing uses four paths. A non-empty completion date, or an existing
				// recommendation with a positive id, goes through editRecommendationToStorage,
				// with -1 when there is no such id. Only a note with neither uses
				// editNoteToStorage.
				if (extras != null && extras.containsKey("NoteId"))
				{	
					Intent resultIntent = new Intent();
					if(!NoteStorageRecommendation.tvCompletion.getText().toString().isEmpty())
					{
						if((n.noteRecommendationDetails != null) && n.noteRecommendationDetails.id > 0)
							db.editRecommendationToStorage(n.noteDetails.id, n.noteRecommendationDetails.id, address, et.getText().toString(), tvControlDate.getText().toString(),tvStatus.getText().toString(),n.noteDetails.plan,n.noteDetails.planType,n.noteDetails.planGroup,n.noteDetails.storageNumber,n.noteDetails.orgDocument,n.noteDetails.stock, n.noteDetails.beginQty, n.noteDetails.stockQty, n.noteDetails.controlQty, n.noteDetails.controlLenght, n.noteDetails.controlWidth, n.noteDetails.controlHeight, NoteStorageRecommendation.tvCompletion.getText().toString(), NoteStorageRecommendation.tvDateOfRealization.getText().toString(), NoteStorageRecommendation.etRecommendationContent.getText().toString());
						else 
							db.editRecommendationToStorage(n.noteDetails.id, -1, address, et.getText().toString(), tvControlDate.getText().toString(),tvStatus.getText().toString(),n.noteDetails.plan, n.noteDetails.planType, n.noteDetails.planGroup, n.noteDetails.storageNumber, n.noteDetails.orgDocument, n.noteDetails.stock, n.noteDetails.beginQty, n.noteDetails.stockQty, n.noteDetails.controlQty, n.noteDetails.controlLenght, n.noteDetails.controlWidth, n.noteDetails.controlHeight, NoteStorageRecommendation.tvCompletion.getText().toString(), NoteStorageRecommendation.tvDateOfRealization.getText().toString(), NoteStorageRecommendation.etRecommendationContent.getText().toString());
					}
					else
					{
						if((n.noteRecommendationDetails != null) && n.noteRecommendationDetails.id > 0)
							db.editRecommendationToStorage(n.noteDetails.id, n.noteRecommendationDetails.id, address, et.getText().toString(), tvControlDate.getText().toString(),tvStatus.getText().toString(),n.noteDetails.plan,n.noteDetails.planType,n.noteDetails.planGroup,n.noteDetails.storageNumber,n.noteDetails.orgDocument,n.noteDetails.stock, n.noteDetails.beginQty, n.noteDetails.stockQty, n.noteDetails.controlQty, n.noteDetails.controlLenght, n.noteDetails.controlWidth, n.noteDetails.controlHeight, NoteStorageRecommendation.tvCompletion.getText().toString(), NoteStorageRecommendation.tvDateOfRealization.getText().toString(), NoteStorageRecommendation.etRecommendationContent.getText().toString());
						else
							db.editNoteToStorage(n.noteDetails.id, address, et.getText().toString(), tvControlDate.getText().toString(),tvStatus.getText().toString(),planPos,planType,groupOfActivities,n.noteDetails.storageNumber,n.noteDetails.orgDocument,n.noteDetails.stock, n.noteDetails.beginQty, n.noteDetails.stockQty, n.noteDetails.controlQty, n.noteDetails.controlLenght, n.noteDetails.controlWidth, n.noteDetails.controlHeight);	
					}
					// When the caller passed a list position, the edited values are returned so it
					// can update that row. Result code 1 is set in either case.
					if (extras.containsKey("notePosition"))
					{
						resultIntent.putExtra("notePosition", extras.getInt("notePosition"));
						resultIntent.putExtra("noteId", n.noteDetails.id);
						resultIntent.putExtra("noteAddress", n.noteDetails.adres);
						resultIntent.putExtra("noteText", et.getText().toString());
						resultIntent.putExtra("noteDate", tvControlDate.getText().toString());
						resultIntent.putExtra("noteType", n.noteDetails.noteType);
						resultIntent.putExtra("noteStatus", tvStatus.getText().toString());
					}
					getActivity().setResult(1,resultIntent);
					db.close();
					getActivity().finish();
				}  
				else if (!NoteStorageRecommendation.tvCompletion.getText().toString().isEmpty() && extras.containsKey("subStockNr"))
				{
					// The ROD and WOD fields are passed in the order WOD, then ROD.
					db.addRecommendationToStorage(address, et.getText().toString(),
								tvControlDate.getText().toString(),
								tvStatus.getText().toString(),
								planPos,
								planType,
								groupOfActivities,
								WOD,
								ROD,
								subStockNr, beginQuantity, stockQuantity, NoteStorageRecommendation.tvCompletion.getText().toString(), NoteStorageRecommendation.tvDateOfRealization.getText().toString(),NoteStorageRecommendation.etRecommendationContent.getText().toString());
					Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG).show();
					// The caller's position is echoed with ADD_NOTE only when it was passed in.
					if (extras.containsKey("numberOfNotesPosition"))
						getActivity().setResult(ADD_NOTE,new Intent().putExtra("numberOfNotesPosition", extras.getInt("numberOfNotesPosition")));
					db.close();	
					getActivity().finish();
				}
				else if (!NoteStorageRecommendation.tvCompletion.getText().toString().isEmpty() && backList != null)
				{
					// If any selected position already has a note, the user must confirm. Cancel
					// only closes the database and stays on the screen, and the next save opens it
					// again.
					if (db.isNotesExists(backList))	
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(getResources().getString(R.string.action_add_note));
						builder.setMessage(getResources().getString(R.string.position_controlled_alert));
						builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								db.addGroupRecommendationOfNotesToStorage(address, et.getText().toString(),
										tvControlDate.getText().toString(), tvStatus.getText().toString(), backList, NoteStorageRecommendation.tvCompletion.getText().toString(), NoteStorageRecommendation.tvDateOfRealization.getText().toString(),NoteStorageRecommendation.etRecommendationContent.getText().toString()); 
								db.close();
								dialog.dismiss();
								getActivity().finish();
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								db.close();
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
					else
					{
						db.addGroupRecommendationOfNotesToStorage(address, et.getText().toString(),
								tvControlDate.getText().toString(), tvStatus.getText().toString(), backList, NoteStorageRecommendation.tvCompletion.getText().toString(), NoteStorageRecommendation.tvDateOfRealization.getText().toString(),NoteStorageRecommendation.etRecommendationContent.getText().toString()); 
						db.close();
						getActivity().finish();
					}   	
				}
				else if (!NoteStorageRecommendation.tvCompletion.getText().toString().isEmpty() && list != null)
				{
					// The whole list is used here whatever mWoodStockOption is, unlike the
					// plain-note path below.
					if (db.isNotesExists(list))	
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(getResources().getString(R.string.action_add_note));
						builder.setMessage(getResources().getString(R.string.position_controlled_alert));
						builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								db.addGroupRecommendationOfNotesToStorage(address, et.getText().toString(),
										tvControlDate.getText().toString(), tvStatus.getText().toString(), list, NoteStorageRecommendation.tvCompletion.getText().toString(), NoteStorageRecommendation.tvDateOfRealization.getText().toString(),NoteStorageRecommendation.etRecommendationContent.getText().toString()); 
								db.close();
								dialog.dismiss();
								getActivity().finish();
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								db.close();
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
					else
					{
						db.addGroupRecommendationOfNotesToStorage(address, et.getText().toString(),
								tvControlDate.getText().toString(), tvStatus.getText().toString(), list, NoteStorageRecommendation.tvCompletion.getText().toString(), NoteStorageRecommendation.tvDateOfRealization.getText().toString(),NoteStorageRecommendation.etRecommendationContent.getText().toString()); 
						db.close();
						getActivity().finish();
					}   	
				}  
				else if (extras.containsKey("subStockNr"))
				{
					db.addNoteToStorage(address, et.getText().toString(),
								tvControlDate.getText().toString(),
								tvStatus.getText().toString(),
								planPos,
								planType,
								groupOfActivities,
								WOD,
								ROD,
								subStockNr, beginQuantity, stockQuantity);
					Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG).show();
					if (extras.containsKey("numberOfNotesPosition"))
						getActivity().setResult(ADD_NOTE,new Intent().putExtra("numberOfNotesPosition", extras.getInt("numberOfNotesPosition")));
					db.close();	
					getActivity().finish();
				}
				else if (backList != null)
				{
					if (db.isNotesExists(backList))	
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(getResources().getString(R.string.action_add_note));
						builder.setMessage(getResources().getString(R.string.position_controlled_alert));
						builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								db.addGroupOfNotesToStorage(address, et.getText().toString(),
										tvControlDate.getText().toString(), tvStatus.getText().toString(), backList);
								db.close();
								dialog.dismiss();
								getActivity().finish();
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								db.close();
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
					else
					{
						db.addGroupOfNotesToStorage(address, et.getText().toString(),
								tvControlDate.getText().toString(), tvStatus.getText().toString(), backList);
						db.close();
						getActivity().finish();
					}   	
				}
				else if (list != null)
				{
					// list keeps every row, so the stock filter used for the label is applied
					// again here. tmp is final so the dialog callback can use it.
					if (mWoodStockOption == WoodStockOption.STOCK)
					{
						// Only positions that still have stock left
						final ArrayList<SubStock> tmp = new ArrayList<SubStock>(list);
						for(Iterator<SubStock> iter = tmp.iterator(); iter.hasNext();)
						{
							if (iter.next().stockQuantity <= 0)
								iter.remove();
						}
						if (db.isNotesExists(tmp))	
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(getResources().getString(R.string.action_add_note));
							builder.setMessage(getResources().getString(R.string.position_controlled_alert));
							builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									db.addGroupOfNotesToStorage(address, et.getText().toString(),
											tvControlDate.getText().toString(), tvStatus.getText().toString(), tmp);
									db.close();
									dialog.dismiss();
									getActivity().finish();
								}
							});
							builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									db.close();
									dialog.dismiss();
								}
							});
							builder.create().show();
						}
						else
						{
							db.addGroupOfNotesToStorage(address, et.getText().toString(),
									tvControlDate.getText().toString(), tvStatus.getText().toString(), tmp);
							db.close();
							getActivity().finish();
						} 
					}
					else
					{
						// With ALL, every queried row gets a note.
						if (db.isNotesExists(list))	
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(getResources().getString(R.string.action_add_note));
							builder.setMessage(getResources().getString(R.string.position_controlled_alert));
							builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									db.addGroupOfNotesToStorage(address, et.getText().toString(),
											tvControlDate.getText().toString(), tvStatus.getText().toString(), list);
									db.close();
									dialog.dismiss();
									getActivity().finish();
								}
							});
							builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									db.close();
									dialog.dismiss();
								}
							});
							builder.create().show();
						}
						else
						{
							db.addGroupOfNotesToStorage(address, et.getText().toString(),
									tvControlDate.getText().toString(), tvStatus.getText().toString(), list);
							db.close();
							getActivity().finish();
						} 
					}
				}
			}
		}
		else if (id == R.id.bCancelNoteStorage)
		{
			// Finishes without setting a result.
			getActivity().finish();
		}
		else if (id == R.id.bClearNoteStorageStatus)
		{
			tvStatus.setText("");
			bClearNoteStorageStatus.setVisibility(View.GONE);	
			// Resetting the index makes the next status dialog open with no row checked.
			startPosition=-1;
		}
		else if (id == R.id.bClearNoteStorage)
		{
			// Clearing the text fires the TextWatcher, which hides this button.
			et.setText("");
		}
		else if (id == R.id.IVaddTemplateToStorage)
		{
			final Intent templates = new Intent(getActivity(), TemplatesToPosition.class);
			// onActivityResult appends the returned Template extra when the result code is 4.
			templates.putExtra("TemplateType", 3);
			this.startActivityForResult(templates, SELECT_TEMPLATE);
		}
		else if (id == R.id.tvStorageStack)
		{
			final Intent startNoteStorageList = new Intent(getActivity(), NoteStorageList.class);
			// Passes every queried row and the current option as its constant name. The returned
			// List extra becomes backList in onActivityResult.
			startNoteStorageList.putParcelableArrayListExtra("List", list);
			startNoteStorageList.putExtra("stockOption", String.valueOf(mWoodStockOption));
			startActivityForResult(startNoteStorageList, SELECT_LIST);
		}
	}
}
