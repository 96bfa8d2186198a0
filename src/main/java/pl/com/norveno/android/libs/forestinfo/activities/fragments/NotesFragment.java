/*
 * Shows the notes stored for the current forest address in a list and lets the user expand, edit
 * and delete them. onCreateView loads the notes from NotesDatabase into NotesArrayAdapter, whose
 * rows read the fragment's selection state to show either an info icon or a delete checkbox. The
 * options menu, the row checkboxes and change() share selectedToDelete and the selectedItems list
 * of note IDs; both are kept across recreation through the saved-instance bundle. Results from the
 * edit and details screens come back through onRefreshResult, which updates the adapter's list by
 * position.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

import pl.com.jalrovia.CompilationFragments;
import pl.com.jalrovia.Details;
import pl.com.jalrovia.EstimationFragments;
import pl.com.jalrovia.ExecutionFragments;
import pl.com.jalrovia.NoteItem;
import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.OrderFragments;
import pl.com.jalrovia.PlanFragments;
import pl.com.jalrovia.ProjectFragments;
import pl.com.jalrovia.StorageFragments;
import pl.com.jalrovia.TaksacjaFragments;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;

public class NotesFragment extends Fragment {
	/**
	 * Host activity, cast in onCreateView; onResume reads its action bar and forest address, so it
	 * relies on onCreateView having run first.
	 */
	private ForestInfoActivity mForestInfo = null;

	/**
	 * Created in onCreateView; its notes list is what the rows show, and it is the list that
	 * deletions and onRefreshResult change.
	 */
	NotesArrayAdapter adapter;
	/*
	 * pozycja notatki, na którą zostało kliknięte.
	 */
	public int selectedItem = -1;
	/*
	 * lista zaznaczonych notatek do usunięcia
	 */
	ArrayList<Integer> selectedItems = new ArrayList<Integer>();
	/**
	 * Header above the list that shows how many notes are checked; it is visible only in selection
	 * mode.
	 */
	TextView textHeader;

	/**
	 * True while the list is in multi-select delete mode: rows show checkboxes instead of the info
	 * icon and the menu shows select-all. The delete menu button sets it; a confirmed deletion or
	 * change() clears it.
	 */
	boolean selectedToDelete = false;
	/**
	 * Bundle keys for the selection-mode flag and the checked note IDs.
	 */
	private static final String SELECTED_NOTES_TO_DELETE_FLAG = "selected_item_to_delete_flag";
	private static final String SELECTED_NOTES_TO_DELETE = "selected_item_to_delete";
	public boolean isSelectedToDelete() {
		return selectedToDelete;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.forestinfo_delete_notes_bar, menu);

		// In selection mode the header shows the count, select-all is shown, and delete appears
		// only when at least one note is checked. In normal mode only delete is shown, and
		// pressing it enters selection mode. invalidateOptionsMenu calls elsewhere rebuild the
		// menu through this method.
		MenuItem delete = menu.findItem(R.id.forestinfo_delete_notes_btn);
		MenuItem selectAll = menu.findItem(R.id.forestinfo_delete_notes_btn_select_all);
		//w zależności od flagi zmieniam, czy ma być to zaznaczenie czy inne menu
		if(selectedToDelete){
			textHeader.setVisibility(View.VISIBLE);
			textHeader.setText(String.format(Locale.ENGLISH, getString(R.string.number_of_notes_selected), selectedItems.size()));
			if(selectedItems.size()>0){
				delete.setVisible(true);
			}else{
				delete.setVisible(false);
			}
			selectAll.setVisible(true);
		}else{
			textHeader.setVisibility(View.GONE);
			delete.setVisible(true);
			selectAll.setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//wywołuje akcję przypisaną do konkretnego elementu
		if (item.getItemId() == R.id.forestinfo_delete_notes_btn) {
			// With nothing checked, the press only switches into selection mode and the menu is
			// rebuilt below. Once notes are checked, the same button opens the confirmation
			// dialog.
			selectedToDelete = true;
			//tylko gdy są zaznaczone notatki
			if(selectedItems.size()>0){
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				//w zależności od ilości zaznaczonych notatek, zmieniam wiadomość
				if (selectedItems.size() == 1) {
					builder.setTitle(getResources().getString(
							R.string.delete_note));
					builder.setMessage(R.string.delete_note_confirmation);
				} else {
					builder.setTitle(getResources().getString(
							R.string.remove_notes));
					builder.setMessage(String.format(Locale.ENGLISH,
							getString(R.string.remove_number_of_notes),
							selectedItems.size()));
				}

				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Deletes each checked ID from the database and removes the
								// matching adapter item by ID rather than position, so the order
								// of selectedItems does not matter. Clearing the flag and the list
								// afterwards returns the rebuilt menu and rows to normal mode.
								selectedToDelete = false;
								NotesDatabase db = new NotesDatabase(
										getActivity());
								db.open();
								for (Integer note : selectedItems) {
									db.deleteNote(note);
									adapter.remove(adapter.getItemById(note));
								}
								db.close();

								selectedItems.clear();
								adapter.notifyDataSetChanged();
								getActivity().invalidateOptionsMenu();

								dialog.dismiss();
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
			// Rebuilds the menu so onCreateOptionsMenu reflects the current mode; cancelling the
			// dialog keeps selection mode and the checked notes.
			getActivity().invalidateOptionsMenu();
		}
		//zaznaczanie wszystkiego
		if (item.getItemId() == R.id.forestinfo_delete_notes_btn_select_all) {

			//zmiana checkbox
			if(selectedItems.size()>0){
				// Select-all works as a toggle: if any note is checked, everything is unchecked;
				// otherwise every note ID in the adapter is added. For example, 2 of 5 checked
				// gives 0, and 0 checked gives 5.
				selectedItems.clear();
			}else{
				selectedItems.clear();
				for(NoteItem n: adapter.getAllItems()){
					selectedItems.add(n.getNoteID());
				}
			}

			textHeader.setVisibility(View.VISIBLE);
			textHeader.setText(String.format(Locale.ENGLISH, getString(R.string.number_of_notes_selected), selectedItems.size()));
			getActivity().invalidateOptionsMenu();


		}
		// Redraws every row so the checkboxes and info icons follow the current flag and
		// selectedItems.
		adapter.notifyDataSetChanged();
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves selection mode and the checked IDs; onCreate reads them back when the fragment is
		// recreated.
		outState.putBoolean(SELECTED_NOTES_TO_DELETE_FLAG, selectedToDelete);
		outState.putIntegerArrayList(SELECTED_NOTES_TO_DELETE, selectedItems);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(	savedInstanceState!=null)
		{
			// Replaces the initial empty list with the saved one, which the row listeners and menu
			// actions then change.
			selectedItems = savedInstanceState.getIntegerArrayList(SELECTED_NOTES_TO_DELETE);
			selectedToDelete = savedInstanceState.getBoolean(SELECTED_NOTES_TO_DELETE_FLAG);

		}
		// Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Details and header layouts of the currently expanded row, kept so that the next tap can
	 * collapse them.
	 */
	RelativeLayout visableLayout;
	RelativeLayout visableLayoutHeader;
	/**
	 * Background colour read from the last tapped row and used to restore rows when they collapse.
	 * It is static, so all instances share it. It stays 0, a fully transparent colour, until a row
	 * with a ColorDrawable background is tapped.
	 */
	static int color = 0;

	/**
	 * Adapter over the fragment's NoteItem list, with an icon table indexed by note type and by
	 * whether the note has a recommendation.
	 */
	class NotesArrayAdapter extends ArrayAdapter<NoteItem> {

		ArrayList<NoteItem> notes;
		private final Integer[] imageId;
		private final Context context;
		static final int EDIT_NOTE = 1;
		static final int color = 0;

		public NotesArrayAdapter(final Context c, ArrayList<NoteItem> n,
				Integer[] temp) {
			super(c, R.layout.list_row, n);
			this.context = c;
			this.notes = n;
			this.imageId = temp;
		}

		public ArrayList<NoteItem> getAllItems() {
			return notes;
		}

		@Override
		public int getCount() {
			return notes.size();
		}
		/**
		 * Linear search by note ID; returns null when no note has that ID.
		 */
		public NoteItem getItemById(int i){
			for(NoteItem n:notes){
				if(n.getNoteID()==i){
					return n;
				}
			}
			return null;
		}
		@Override
		public NoteItem getItem(int position) {
			return notes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item ID.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and convertView is not reused, so each row
			// starts collapsed and its checkbox state comes only from selectedItems.
			View vi = inflater.inflate(R.layout.list_row, null);

			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.layout = (RelativeLayout) vi
					.findViewById(R.id.rlOnNoteListViewClickDetails);
			viewHolder.layoutHeader = (RelativeLayout) vi
					.findViewById(R.id.rlOnNoteListViewClick);
			viewHolder.text = (TextView) vi.findViewById(R.id.tvNoteBody);
			viewHolder.date = (TextView) vi.findViewById(R.id.tvNoteDate);
			viewHolder.image = (ImageView) vi.findViewById(R.id.ivlistIcon);
			viewHolder.wholeText = (TextView) vi
					.findViewById(R.id.tvNoteWholeText);
			viewHolder.imageInfo = (ImageView) vi.findViewById(R.id.ivListInfo);
			viewHolder.checkBox = (CheckBox) vi
					.findViewById(R.id.deleteCheckBox);


			viewHolder.text.setText(String.valueOf(notes.get(position)
					.getNoteText()));

			// The date is drawn in the same dark green that the long-press delete dialog uses for
			// the note text.
			Spannable spanText = new SpannableString(notes.get(position)
					.getNoteDate());
			spanText.setSpan(new ForegroundColorSpan(Color.rgb(7, 112, 58)), 0,
					spanText.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			viewHolder.date.setText(spanText);

			viewHolder.wholeText.setText(String.valueOf(notes.get(position)
					.getNoteText()));
			// Chooses the icon. A plain note of type 1 to 8 uses index type − 1, and a note with a
			// recommendation uses index type + 7 in the second half of the table. For example,
			// type 3 gives index 2, or index 10 when it has a recommendation.
			if (notes.get(position).getRecommendationIdType() > 0) {
				viewHolder.image.setImageResource(imageId[notes.get(position)
						.getNoteType() + 7]);
			} else {
				viewHolder.image.setImageResource(imageId[notes.get(position)
						.getNoteType() - 1]);
			}


			// 8 is View.GONE: the details start hidden and the header transparent.
			viewHolder.layout.setVisibility(8);
			viewHolder.layoutHeader.setBackgroundColor(Color.TRANSPARENT);
			final int pos= position;
			// Adds the note's ID when the box is checked and removes it when unchecked, then
			// rebuilds the menu so the count and the delete button update.
			CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						selectedItems.add(notes.get(pos).getNoteID());					
					}else{
						for(int i =0; i< selectedItems.size(); i++){
							if(selectedItems.get(i)==notes.get(pos).getNoteID()){
								selectedItems.remove(i);
							}
						}
					}

					getActivity().invalidateOptionsMenu();
				}
			};
			//dopasowanie do widoku zaznaczania lub normalnego
			if(selectedToDelete){
				// Selection mode shows the checkbox. Normal mode shows the info icon, which opens
				// Details with this note's ID and position under request code EDIT_NOTE.
				viewHolder.imageInfo.setVisibility(View.GONE);
				viewHolder.checkBox.setVisibility(View.VISIBLE);
				viewHolder.checkBox.setOnCheckedChangeListener(changeListener);
			}else{
				viewHolder.checkBox.setVisibility(View.GONE);
				viewHolder.imageInfo.setVisibility(View.VISIBLE);
				viewHolder.imageInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent startNoteDetails = new Intent(context,
								Details.class);
						int noteID;

						noteID = notes.get(pos).getNoteID();
						startNoteDetails.putExtra("noteID", noteID);
						startNoteDetails.putExtra("notePosition", position);
						((Activity) context).startActivityForResult(
								startNoteDetails, EDIT_NOTE);
					}
				});
			}
			//zaznaczanie lub nie, w przypadku wybierania wielu elementów
			if(selectedItems.contains(notes.get(position).getNoteID())){
				// The listener is detached while the restored state is set, so setChecked does not
				// add the ID a second time or remove it; it is then reattached for user taps.
				viewHolder.checkBox.setOnCheckedChangeListener(null);			
				viewHolder.checkBox.setChecked(true);
				viewHolder.checkBox.setOnCheckedChangeListener(changeListener);
			}else{
				viewHolder.checkBox.setOnCheckedChangeListener(null);	
				viewHolder.checkBox.setChecked(false);
				viewHolder.checkBox.setOnCheckedChangeListener(changeListener);
			}
			return vi;
		}

	}

	/**
	 * EDIT_NOTE is the request code for edit screens and also the result code that onRefreshResult
	 * treats as an edited note; DELETE_NOTE is the result code for a deleted note.
	 */
	static final int EDIT_NOTE = 1;
	static final int DELETE_NOTE = 4;

	/**
	 * The result code selects the action, and data must carry the extras read below. An edit
	 * rebuilds the NoteItem from the extras and replaces the item at notePosition; a delete
	 * removes the item at notePosition; any other code changes nothing here.
	 */
	public void onRefreshResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == EDIT_NOTE) {
			int position = data.getExtras().getInt("notePosition");
			int noteId = data.getExtras().getInt("noteId");
			String address = data.getExtras().getString("noteAddress");
			String text = data.getExtras().getString("noteText");
			String date = data.getExtras().getString("noteDate");
			int type = data.getExtras().getInt("noteType");
			String status = data.getExtras().getString("noteStatus");
			int recommendation = data.getExtras().getInt("noteRecommendation");

			NoteItem noteItem = new NoteItem(noteId, address, text, date,
					status, type, recommendation);

			// notePosition is the position sent when the edit began, so it must still index the
			// same note in the list.
			adapter.notes.set(position, noteItem);
			adapter.notifyDataSetChanged();
		} else if (resultCode == DELETE_NOTE) {
			adapter.remove(adapter.notes.get((data.getExtras()
					.getInt("notePosition"))));
			adapter.notifyDataSetChanged();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The title is the notes title followed by the short forest address in parentheses.
		final ActionBar actionBar = mForestInfo.getActionBar();
		actionBar.setIcon(R.drawable.notes_icon);
		actionBar.setTitle(getString(R.string.forestinfo_note_title) + " ("
				+ mForestInfo.getArod().getShortAddressForest() + ")");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mForestInfo = (ForestInfoActivity) getActivity();

		View rootView = inflater
				.inflate(R.layout.notes_notes, container, false);

		textHeader = (TextView)rootView.findViewById(R.id.tvNotesTableHeader);
		final ListView listView = (ListView) rootView
				.findViewById(R.id.notes_notes_listView);

		listView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		// Icon table for the adapter: indices 0 to 7 are the plain icons for note types 1 to 8,
		// and indices 8 to 15 are the recommendation icons in the same order. getView's index
		// arithmetic depends on this order.
		Integer[] imageId = { R.drawable.notes_inventory_note,
				R.drawable.notes_plan_system_note,
				R.drawable.notes_woodstock_note, R.drawable.notes_work_note,
				R.drawable.notes_plan_project_note,
				R.drawable.notes_zalec_note, R.drawable.notes_zest_note, 
				R.drawable.notes_szac_note,
				// zalecenia
				R.drawable.notes_inventory_recomend,
				R.drawable.notes_plan_system_recomend,
				R.drawable.notes_woodstock_recomend,
				R.drawable.notes_work_recomend, 
				R.drawable.notes_plan_project_recomend,		
				R.drawable.notes_zalec_recomend,
				R.drawable.notes_zest_recomend,
				R.drawable.notes_szac_recomend,

		};

		// get all notes for listview
		NotesDatabase db = new NotesDatabase(getActivity());
		// Loads the notes for the current forest address; the connection is closed once the list
		// has been handed to the adapter.
		db.open();
		adapter = new NotesArrayAdapter(getActivity(),
				db.getNotes(mForestInfo.getArod().getAddressForest()), imageId);
		db.close();


		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// A tap on a row expands its details, with three cases. If nothing is expanded,
				// this row expands. Tapping the expanded row again collapses it. Tapping another
				// row collapses the previous one and expands this one. Each case posts the scroll
				// so that it runs after the visibility change has been handled.
				int c;
				// Remembers the row's background colour so it can be restored on collapse; a
				// background that is not a ColorDrawable leaves the previous value.
				Drawable background = view.getBackground();
				if (background instanceof ColorDrawable) {
					c = ((ColorDrawable) background).getColor();
					color = c;
				}

				if (selectedItem < 0) {
					visableLayout = (RelativeLayout) view
							.findViewById(R.id.rlOnNoteListViewClickDetails);
					visableLayoutHeader = (RelativeLayout) view
							.findViewById(R.id.rlOnNoteListViewClick);
					visableLayout.setVisibility(view.VISIBLE);
					visableLayout.setBackgroundColor(Color.parseColor("#DBDBDB"));
					visableLayoutHeader.setBackgroundColor(Color.parseColor("#DBDBDB"));
					selectedItem = position;
					listView.post(new Runnable() {
						@Override
						public void run() {
							listView.smoothScrollToPosition(position);
						}
					});

				} else if (selectedItem == position
						&& visableLayout.getVisibility() == view.VISIBLE) {
					visableLayout.setVisibility(view.GONE);
					visableLayout.setBackgroundColor(color);
					visableLayoutHeader.setBackgroundColor(color);
					selectedItem = -1;
					listView.post(new Runnable() {
						@Override
						public void run() {
							listView.smoothScrollToPosition(position);
						}
					});
				} else {
					visableLayout.setVisibility(view.GONE);
					visableLayout.setBackgroundColor(color);
					visableLayoutHeader.setBackgroundColor(color);
					visableLayout = (RelativeLayout) view
							.findViewById(R.id.rlOnNoteListViewClickDetails);
					visableLayoutHeader = (RelativeLayout) view
							.findViewById(R.id.rlOnNoteListViewClick);
					visableLayout.setVisibility(view.VISIBLE);
					visableLayout.setBackgroundColor(Color.parseColor("#DBDBDB"));
					visableLayoutHeader.setBackgroundColor(Color.parseColor("#DBDBDB"));
					selectedItem = position;
					listView.post(new Runnable() {
						@Override
						public void run() {
							listView.smoothScrollToPosition(position);
						}
					});
				}
			}
		});

		// adding popup by long click
		listView.setSmoothScrollbarEnabled(true);
		// A long press opens a popup with edit and delete. Returning true consumes the press, so
		// the tap handler does not also run.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, final long id) {

				PopupMenu popup = new PopupMenu(parent.getContext(), view);

				popup.getMenuInflater().inflate(R.menu.popup_alllist,
						popup.getMenu());

				// wymuszenie ikon w menu podręcznym przez refleksję
				try {
					// Finds the popup's private helper field by name and calls
					// setForceShowIcon(true) on it so the entries show icons; any failure is
					// printed and the popup is shown without icons.
					Field[] fields = popup.getClass().getDeclaredFields();
					for (Field field : fields) {
						if ("mPopup".equals(field.getName())) {
							field.setAccessible(true);
							Object menuPopupHelper = field.get(popup);
							Class<?> classPopupHelper = Class
									.forName(menuPopupHelper.getClass()
											.getName());
							Method setForceIcons = classPopupHelper.getMethod(
									"setForceShowIcon", boolean.class);
							setForceIcons.invoke(menuPopupHelper, true);
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The show-note entry is hidden in this popup.
				popup.getMenu().findItem(R.id.menuItemShowNote)
				.setVisible(false);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {

						int itemId = item.getItemId();
						// Edit opens the editor activity for the note's type, 1 to 8, passing the
						// note ID as NoteId and its list position, with request code EDIT_NOTE;
						// any other type opens nothing.
						if (itemId == R.id.menuItemEditNote) {
							if (adapter.notes.get(position).getNoteType() == 1) {
								Intent inventoryListEdit = new Intent(
										getActivity(), TaksacjaFragments.class);
								inventoryListEdit
								.putExtra("NoteId", adapter.notes.get(position).getNoteID());
								inventoryListEdit
								.putExtra("notePosition", position);
								startActivityForResult(inventoryListEdit,
										EDIT_NOTE);

							} else if (adapter.notes.get(position).getNoteType() == 2) {
								Intent planSystemEdit = new Intent(
										getActivity(), PlanFragments.class);
								planSystemEdit
								.putExtra("NoteId", adapter.notes.get(position).getNoteID());
								planSystemEdit.putExtra("notePosition",
										position);
								startActivityForResult(planSystemEdit,
										EDIT_NOTE);
							} else if (adapter.notes.get(position).getNoteType() == 3) {
								Intent wdEdit = new Intent(getActivity(),
										StorageFragments.class);
								wdEdit.putExtra("NoteId", adapter.notes.get(position).getNoteID());
								wdEdit.putExtra("notePosition", position);
								startActivityForResult(wdEdit, EDIT_NOTE);

							} else if (adapter.notes.get(position).getNoteType() == 4) {
								Intent workEdit = new Intent(getActivity(),
										ExecutionFragments.class);
								workEdit.putExtra("NoteId", adapter.notes.get(position).getNoteID());
								workEdit.putExtra("notePosition", position);
								startActivityForResult(workEdit, EDIT_NOTE);

							} else if (adapter.notes.get(position).getNoteType() == 5) {
								Intent projectPlanEdit = new Intent(
										getActivity(), ProjectFragments.class);
								projectPlanEdit
								.putExtra("NoteId", adapter.notes.get(position).getNoteID());
								projectPlanEdit.putExtra("notePosition",
										position);
								startActivityForResult(projectPlanEdit,
										EDIT_NOTE);

							} else if (adapter.notes.get(position).getNoteType() == 6) {
								Intent zalecenieEdit = new Intent(getActivity(),
										OrderFragments.class);
								zalecenieEdit
								.putExtra("NoteId", adapter.notes.get(position).getNoteID());
								zalecenieEdit.putExtra("notePosition",
										position);
								startActivityForResult(zalecenieEdit, EDIT_NOTE);

							} else if (adapter.notes.get(position).getNoteType() == 7) {
								Intent zestawienieEdit = new Intent(
										getActivity(),
										CompilationFragments.class);
								zestawienieEdit
								.putExtra("NoteId", adapter.notes.get(position).getNoteID());
								zestawienieEdit.putExtra("notePosition",
										position);
								startActivityForResult(zestawienieEdit,
										EDIT_NOTE);

							} else if (adapter.notes.get(position).getNoteType() == 8) {
								Intent szacowanieEdit = new Intent(
										getActivity(),
										EstimationFragments.class);
								szacowanieEdit
								.putExtra("NoteId", adapter.notes.get(position).getNoteID());
								szacowanieEdit.putExtra("notePosition",
										position);
								startActivityForResult(szacowanieEdit,
										EDIT_NOTE);

							}

						} else if (itemId == R.id.menuItemDeleteNote) {
							// Builds the confirmation with the note text in quotes, in green
							// italics. The spans run from confirmation length + 1 to confirmation
							// length + 3 + text length, which covers the opening quote, the text
							// and the closing quote. With a 10-character confirmation and the text
							// abc, that is characters 11 to 15.
							AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());

							String dot = "\"";
							String noteConfirmation = getResources().getString(R.string.delete_note_confirmation);
							String noteText = adapter.notes.get(position).getNoteText();
							Spannable spanText = new SpannableString(noteConfirmation+" " + dot + noteText + "\" ?");
							spanText.setSpan(new ForegroundColorSpan(
									Color.rgb(7, 112, 58)),	noteConfirmation.length() + 1,	
									noteConfirmation.length() + 3 + noteText.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							spanText.setSpan(new StyleSpan(Typeface.ITALIC),noteConfirmation.length() + 1,	
									noteConfirmation.length() + 3 + noteText.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

							builder.setTitle(getResources().getString(R.string.delete_note));
							builder.setMessage(spanText);
							//Deleting marked note (deleting and refresh)

							builder.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {

								public void onClick(
										DialogInterface dialog,
										int which) {
									// Deletes from the database by ID but removes from the list by
									// position, so both refer to the same note only if the list
									// has not changed since the long press.
									NotesDatabase db = new NotesDatabase(getActivity());
									db.open();
									db.deleteNote(adapter.notes.get(position).getNoteID());

									adapter.notes.remove(position);

									adapter.notifyDataSetChanged();

									db.close();
									Toast.makeText(
											getActivity(),
											getResources().getString(R.string.note_deleted),
											Toast.LENGTH_LONG).show();
								}
							});
							//Do not delete marked note (decline) 

							builder.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {

								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

							AlertDialog alert = builder
									.create();
							alert.show();
						}
						// Returns false for every item, after handling it.
						return false;
					}
				});

				popup.show();
				return true;
			}

		});

		return rootView;
	}

	
	/**
	 * Holds a row's views while getView fills them in; a new one is created for each row and is
	 * not kept on the view.
	 */
	class ViewHolder {

		public ImageView image;
		public TextView text;
		public TextView wholeText;
		public ImageView imageInfo;
		public RelativeLayout layout;
		public RelativeLayout layoutHeader;
		public TextView date;
		public CheckBox checkBox;
	}

	// po zmianie zaznaczenia notatek usuwam flagę i wiadomość
	public void change() {
		// Also redraws the rows and rebuilds the menu, so the checkboxes, header and select-all
		// entry disappear.
		selectedToDelete = false;
		selectedItems.clear();
		adapter.notifyDataSetChanged();
		getActivity().invalidateOptionsMenu();

	}

}
