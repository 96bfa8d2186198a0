/*
 * Shows the notes for one stock and sub-stock as an expandable list, and lets the user edit,
 * delete or locate them. onCreate loads the notes once from NotesDatabase into NotesArrayAdapter,
 * and every later change edits the adapter's list in memory, next to any database delete. A
 * selection mode, kept in selectedToDelete and the note IDs in selectedItems, is shared by the
 * options menu, the back key and each row's checkbox. Every change to that mode is followed by
 * invalidateOptionsMenu and notifyDataSetChanged, so the menu and the rows are rebuilt from the
 * same state. Results from the edit and details screens come back through onActivityResult and are
 * matched to rows by position.
 */
package pl.com.zalneren;

import android.annotation.SuppressLint;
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
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

import pl.com.jalrovia.Details;
import pl.com.jalrovia.NoteItem;
import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.R;
import pl.com.jalrovia.StorageFragments;

@SuppressLint("InflateParams")
public class NotesForStorage extends Activity {

    Bundle extras;
    /**
     * Static, so it keeps its value across instances; getView appends it to every row's date line.
     */
    static String subStockNr = "";
    ListView listView;
    /**
     * Extra key for the note address returned to the caller together with NOTE_SHOW_MAP_POSITION.
     */
    public static final String ADDRESS_FORREST = "address_forest";
    public static final int NOTE_SHOW_MAP_POSITION = 102;
    /**
     * Position of the row whose detail section is open, or -1 when no row is expanded.
     */
    public int selectedItem = -1;
    /**
     * Used both as the request code when starting the edit and details screens and as the result
     * code that onActivityResult treats as an edited note.
     */
    static final int EDIT_NOTE = 1;
    static final int DELETE_NOTE = 4;
    NotesArrayAdapter adapter;
    RelativeLayout visableLayout;
    RelativeLayout visableLayoutHeader;
    /**
     * Background colour of the last clicked row, used to restore a row when it collapses; stays 0
     * until a row with a ColorDrawable background is clicked.
     */
    static int color = 0;
    TextView textHeader;
    /**
     * Holds note IDs, not list positions, so selections still match the right notes after rows are
     * removed.
     */
    ArrayList<Integer> selectedItems = new ArrayList<>();
    /**
     * True while the list is in multi-select delete mode, where rows show checkboxes instead of
     * the info icon.
     */
    boolean selectedToDelete = false;
    private static final String SELECTED_NOTES_TO_DELETE_FLAG = "selected_item_to_delete_flag";
    private static final String SELECTED_NOTES_TO_DELETE = "selected_item_to_delete";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.forestinfo_delete_notes_bar, menu);

        MenuItem delete = menu.findItem(R.id.forestinfo_delete_notes_btn);
        MenuItem selectAll = menu.findItem(R.id.forestinfo_delete_notes_btn_select_all);

        // In selection mode the delete action appears only once something is checked, and the
        // header shows the count; outside it, delete is always visible as the way into the mode.
        if (selectedToDelete) {
            textHeader.setVisibility(View.VISIBLE);
            textHeader.setText(String.format(Locale.ENGLISH, getString(R.string
                    .number_of_notes_selected), selectedItems.size()));
            if (selectedItems.size() > 0) {
                delete.setVisible(true);
            } else {
                delete.setVisible(false);
            }
            selectAll.setVisible(true);
        } else {
            textHeader.setVisibility(View.GONE);
            delete.setVisible(true);
            selectAll.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The first press only turns on selection mode, because the list is then still empty and
        // no dialog opens; a later press with checked notes asks for confirmation.
        if (item.getItemId() == R.id.forestinfo_delete_notes_btn) {

            selectedToDelete = true;

            if (selectedItems.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NotesForStorage.this);

                // The single-note message has no count; the plural one formats the number of
                // checked notes into its text.
                if (selectedItems.size() == 1) {
                    builder.setTitle(getResources().getString(R.string.delete_note));
                    builder.setMessage(R.string.delete_note_confirmation);
                } else {
                    builder.setTitle(getResources().getString(R.string.remove_notes));
                    builder.setMessage(String.format(Locale.ENGLISH, getString(R.string
                            .remove_number_of_notes), selectedItems.size()));
                }

                // Yes deletes each checked ID from the database and removes the matching item from
                // the adapter, then clears the selection and leaves selection mode.
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        NotesForStorage.this.selectedToDelete = false;
                        NotesDatabase db = new NotesDatabase(NotesForStorage.this);
                        db.open();
                        for (Integer note : selectedItems) {
                            db.deleteNote(note);
                            adapter.remove(adapter.getItemById(note));
                        }
                        db.close();
                        // Clearing before invalidateOptionsMenu lets the rebuilt menu and rows
                        // show normal mode with nothing selected.
                        selectedItems.clear();
                        adapter.notifyDataSetChanged();
                        invalidateOptionsMenu();
                        dialog.dismiss();
                    }
                });

                // Cancel keeps selection mode and the checked notes as they are.
                builder.setNegativeButton(R.string.cancel, new DialogInterface
                        .OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
            // Runs whether or not the dialog opened, so entering selection mode at once swaps the
            // menu to show select-all and the header.
            this.invalidateOptionsMenu();
        }
        // Acts as a toggle: with any note checked it clears all of them, otherwise it checks every
        // note in the adapter by ID.
        if (item.getItemId() == R.id.forestinfo_delete_notes_btn_select_all) {
            if (selectedItems.size() > 0)
                selectedItems.clear();
            else {
                selectedItems.clear();
                for (NoteItem n: adapter.getAllItems()) {
                    selectedItems.add(n.getNoteID());
                }
            }

            textHeader.setVisibility(View.VISIBLE);
            textHeader.setText(String.format(Locale.ENGLISH, getString(R.string
                    .number_of_notes_selected), selectedItems.size()));
            this.invalidateOptionsMenu();
        }
        // Rebuilds every row so checkboxes appear or vanish and their checked state follows
        // selectedItems.
        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the mode and the checked IDs lets a recreated activity, for example after
        // rotation, come back in the same selection state.
        outState.putBoolean(SELECTED_NOTES_TO_DELETE_FLAG, selectedToDelete);
        outState.putIntegerArrayList(SELECTED_NOTES_TO_DELETE, selectedItems);
        super.onSaveInstanceState(outState);
    }

    @SuppressLint({"NewApi", "InlinedApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored before the adapter exists, so the first getView calls already draw checkboxes
        // and ticks from the saved state.
        if (savedInstanceState != null) {
            selectedItems = savedInstanceState.getIntegerArrayList(SELECTED_NOTES_TO_DELETE);
            selectedToDelete = savedInstanceState.getBoolean(SELECTED_NOTES_TO_DELETE_FLAG);
        }

        extras = getIntent().getExtras();
        // Sixteen icons in two runs of eight, looked up in getView by note type: indices 0 to 7
        // for notes without a recommendation and 8 to 15 for notes with one.
        Integer[] imageId = {
                R.drawable.notes_inventory_note,
                R.drawable.notes_plan_system_note,
                R.drawable.notes_woodstock_note,
                R.drawable.notes_work_note,
                R.drawable.notes_plan_project_note,
                R.drawable.notes_zest_note,
                R.drawable.notes_zalec_note,
                R.drawable.notes_szac_note,
                R.drawable.notes_inventory_recomend,
                R.drawable.notes_plan_system_recomend,
                R.drawable.notes_woodstock_recomend,
                R.drawable.notes_work_recomend,
                R.drawable.notes_plan_project_recomend,
                R.drawable.notes_zest_recomend,
                R.drawable.notes_zalec_recomend,
                R.drawable.notes_szac_recomend,};

        NotesDatabase db = new NotesDatabase(this);
        db.open();
        // Requires the starting intent to carry extras with stockNr and subStockNr;
        // getIntent().getExtras() is used without a null check.
        subStockNr = extras.getString("subStockNr");
        // The notes are loaded once here; the database is closed right after because later changes
        // go to the adapter list directly.
        adapter = new NotesArrayAdapter(this, db.getNotes(extras.getString("stockNr"), subStockNr), imageId);
        db.close();

        setContentView(R.layout.allnotes);

        listView = (ListView) findViewById(R.id.notes_listView);
        listView.setAdapter(adapter);

        textHeader = (TextView) findViewById(R.id.tvNotesTableHeader);

        // A tap toggles the hidden detail section of a row, so at most one row is expanded at a
        // time.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The row's current background is kept only when it is a plain colour, so
                // collapsing can restore it; other drawables leave the previous value in color.
                Drawable background = view.getBackground();

                if (background instanceof ColorDrawable) {
                    color = ((ColorDrawable) background).getColor();
                }
                // Example: with nothing open, tapping row 2 expands it and sets selectedItem to 2;
                // tapping row 2 again collapses it and sets -1; tapping row 5 while row 2 is open
                // collapses row 2 and expands row 5.
                if (selectedItem < 0) {
                    visableLayout = (RelativeLayout) view.findViewById(R.id.rlOnNoteListViewClickDetails);
                    visableLayoutHeader = (RelativeLayout) view.findViewById(R.id.rlOnNoteListViewClick);
                    visableLayout.setVisibility(View.VISIBLE);
                    visableLayout.setBackgroundColor(Color.parseColor("#DBDBDB"));
                    visableLayoutHeader.setBackgroundColor(Color.parseColor("#DBDBDB"));
                    selectedItem = position;
                    // Posting defers the scroll until the list has laid out the newly expanded
                    // row, so the scroll takes its new height into account.
                    listView.post(new Runnable() {
                        public void run() {
                            listView.smoothScrollToPosition(position);
                        }
                    });
                } else if (selectedItem == position && visableLayout.getVisibility() == View.VISIBLE) {
                    // The same row was tapped while open, so it is collapsed and restored to its
                    // saved colour.
                    visableLayout.setVisibility(View.GONE);
                    visableLayout.setBackgroundColor(color);
                    visableLayoutHeader.setBackgroundColor(color);
                    selectedItem = -1;
                    listView.post(new Runnable() {
                        public void run() {
                            listView.smoothScrollToPosition(position);
                        }
                    });
                } else {
                    // Another row was tapped: the views kept from the earlier tap are collapsed
                    // first, then the newly tapped row takes their place.
                    visableLayout.setVisibility(View.GONE);
                    visableLayout.setBackgroundColor(color);
                    visableLayoutHeader.setBackgroundColor(color);
                    visableLayout = (RelativeLayout) view.findViewById(R.id.rlOnNoteListViewClickDetails);
                    visableLayoutHeader = (RelativeLayout) view.findViewById(R.id.rlOnNoteListViewClick);
                    visableLayout.setVisibility(View.VISIBLE);
                    visableLayout.setBackgroundColor(Color.parseColor("#DBDBDB"));
                    visableLayoutHeader.setBackgroundColor(Color.parseColor("#DBDBDB"));
                    selectedItem = position;
                    listView.post(new Runnable() {
                        public void run() {
                            listView.smoothScrollToPosition(position);
                        }
                    });
                }
            }
        });

        listView.setSmoothScrollbarEnabled(true);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(final AdapterView<?> arg0, View arg1, final int position, long arg3) {
                // A long press opens a popup anchored to the pressed row with edit, delete and
                // show-on-map actions.
                PopupMenu popup = new PopupMenu(arg0.getContext(), arg1);

                popup.getMenuInflater().inflate(R.menu.popup_alllist, popup.getMenu());

                // Force the popup menu to show item icons via reflection
                try {
                    // PopupMenu gives no public way to show icons, so the private mPopup helper is
                    // read by reflection and its setForceShowIcon method is called.
                    Field[] fields = popup.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                    .getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod(
                                    "setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception e) {
                    // If the reflection fails for any reason, the popup still opens, only without
                    // icons.
                    e.printStackTrace();
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {


                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        int itemId = item.getItemId();

                        if (itemId == (R.id.menuItemEditNote)) {
                            Intent edit = new Intent(getApplicationContext(), StorageFragments.class);
                            // The note ID tells the edit screen which note to load; the position
                            // comes back in the result so onActivityResult can replace the right
                            // row.
                            edit.putExtra("NoteId", adapter.notes.get(position).getNoteID());
                            edit.putExtra("notePosition", position);
                            startActivityForResult(edit, EDIT_NOTE);
                        } else if (itemId == R.id.menuItemDeleteNote) {

                            // The confirmation quotes the note's text so the user can see which
                            // note will be removed.
                            AlertDialog.Builder builder = new AlertDialog.Builder(arg0.getContext());

                            String s = getResources()
                                    .getString(R.string.delete_note_confirmation);
                            String t = adapter.notes.get(position).getNoteText();

                            // Builds the message as the confirmation text, a space, the quoted
                            // note text and " ?".
                            Spannable spannable =
                                    new SpannableString(s + " " + "\"" + t + "\"" + " ?");

                            // The span starts at the opening quote and ends just after the closing
                            // one. Example: with a 10-character s and text "abc", it covers
                            // indices 11 to 15, that is "abc" with its quotes.
                            spannable.setSpan(new ForegroundColorSpan(Color.rgb(7, 112, 58)),
                                              s.length() + 1,
                                              s.length() + 3 + t.length(),
                                              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            spannable.setSpan(new StyleSpan(Typeface.ITALIC),
                                              s.length() + 1,
                                              s.length() + 3 + t.length(),
                                              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            builder.setTitle(getResources().getString(R.string.delete_note));
                            builder.setMessage(spannable);

                            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletes by the note's ID in the database and by position in
                                    // the list, both read from the long-pressed row.
                                    NotesDatabase db = new NotesDatabase(getApplicationContext());
                                    db.open();
                                    db.deleteNote(adapter.notes.get(position).getNoteID());
                                    // notes is the same list the ArrayAdapter was built on, so
                                    // removing from it directly is enough before notifying.
                                    adapter.notes.remove(position);
                                    adapter.notifyDataSetChanged();
                                    db.close();
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string
                                                                                                             .note_deleted), Toast.LENGTH_LONG).show();
                                }
                            });
                            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else if (itemId == R.id.menuItemShowNote) {

                            // Returns the note's address to the caller with NOTE_SHOW_MAP_POSITION
                            // and closes this screen, so the caller can show that place.
                            Intent resultData = new Intent();
                            resultData.putExtra(ADDRESS_FORREST, adapter.notes.get(position)
                                    .getNoteAddress());
                            setResult(NOTE_SHOW_MAP_POSITION, resultData);
                            finish();

                        }
                        // Returning false for every item, including handled ones, leaves the click
                        // to any other handling the menu has.
                        return false;
                    }
                });
                popup.show();
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode and drops the checked notes; only a second press closes
        // the screen.
        if (selectedToDelete) {
            selectedToDelete = false;
            selectedItems.clear();
            this.invalidateOptionsMenu();
            adapter.notifyDataSetChanged();
        } else {
            // Returns the remaining note count and the caller's own listPosition extra, so the
            // caller can update the row it opened this screen from.
            Intent back = new Intent();
            back.putExtra("numberOfNotes", adapter.getCount());
            back.putExtra("listPosition", extras.getInt("listPosition"));
            setResult(1, back);
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // requestCode is not checked, so edit and details results are handled alike.
        if (resultCode == EDIT_NOTE) {
            // The result carries every field of the edited note, so a fresh NoteItem is built
            // instead of reloading the database.
            int position = data.getExtras().getInt("notePosition");
            int id = data.getExtras().getInt("noteId");
            String address = data.getExtras().getString("noteAddress");
            String text = data.getExtras().getString("noteText");
            String date = data.getExtras().getString("noteDate");
            int type = data.getExtras().getInt("noteType");
            String status = data.getExtras().getString("noteStatus");
            int recommendation = data.getExtras().getInt("noteRecommendation");
            // The constructor takes status before type and recommendation, an order that differs
            // from how the extras are read above.
            NoteItem tmp = new NoteItem(id, address, text, date, status, type, recommendation);
            adapter.notes.set(position, tmp);
            adapter.notifyDataSetChanged();
        } else if (resultCode == DELETE_NOTE) {
            // For a note deleted on another screen, only the adapter row at the returned position
            // is removed here.
            adapter.remove(adapter.notes.get(data.getExtras().getInt("notePosition")));
            adapter.notifyDataSetChanged();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Holds the views of one inflated row while getView fills them.
     */
    class ViewHolder {
        public RelativeLayout layout;
        public RelativeLayout layoutHeader;
        public TextView text;
        public TextView date;
        public ImageView image;
        public TextView wholeText;
        public ImageView imageInfo;
        public CheckBox checkBox;
    }

    /**
     * Adapts the loaded NoteItem list to list_row views and binds each row's checkbox and info
     * icon to the activity's selection state.
     */
    class NotesArrayAdapter extends ArrayAdapter<NoteItem> {
        private final Context context;
        ArrayList<NoteItem> notes;
        /**
         * Equal to the activity's EDIT_NOTE, so details results started from a row's info icon are
         * handled as edits.
         */
        static final int EDIT_NOTE = 1;
        static final int color = 0;
        private final Integer[] imageId;

        public NotesArrayAdapter(Context context, ArrayList<NoteItem> n, Integer[] imageId) {
            // The superclass gets the same list as notes, so ArrayAdapter.remove and direct
            // changes to notes act on one shared list.
            super(context, R.layout.list_row, n);
            this.context = context;
            this.notes = n;
            this.imageId = imageId;
        }

        @Override
        public int getCount() {
            return this.notes.size();
        }

        @Override
        public NoteItem getItem(int position) {
            return this.notes.get(position);
        }

        /**
         * Row IDs are positions, so the id passed to list click listeners equals position.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Linear search by note ID; returns null when no note has that ID.
         */
        public NoteItem getItemById(int id) {
            for (NoteItem n : notes) {
                if (n.getNoteID() == id)
                    return n;
            }
            return null;
        }

        /**
         * Returns the live list, not a copy, so changes through it change what the adapter shows.
         */
        public ArrayList<NoteItem> getAllItems() {
            return notes;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is not used, so every view
            // starts from the layout's defaults.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("ViewHolder") View view = inflater.inflate(R.layout.list_row, null);

            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.layout = (RelativeLayout) view.findViewById(R.id.rlOnNoteListViewClickDetails);
            viewHolder.layoutHeader = (RelativeLayout) view.findViewById(R.id.rlOnNoteListViewClick);

            viewHolder.text = (TextView) view.findViewById(R.id.tvNoteBody);
            viewHolder.date = (TextView) view.findViewById(R.id.tvNoteDate);
            viewHolder.image = (ImageView) view.findViewById(R.id.ivlistIcon);
            viewHolder.wholeText = (TextView) view.findViewById(R.id.tvNoteWholeText);
            viewHolder.imageInfo = (ImageView) view.findViewById(R.id.ivListInfo);
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.deleteCheckBox);

            viewHolder.text.setText(String.valueOf(this.notes.get(position).getNoteText()));
            String controlDate = notes.get(position).getNoteDate();
            // Six spaces separate the date from the sub-stock number, and the colour span runs
            // from the end of the date to the end of the string, covering the spaces and the
            // number.
            Spannable date = new SpannableString(controlDate + "      " + subStockNr);
            date.setSpan(new ForegroundColorSpan(Color.rgb(7, 112, 58)),
                         controlDate.length(),
                         date.length(),
                         Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            viewHolder.date.setText(date);

            viewHolder.wholeText.setText(String.valueOf(this.notes.get(position).getNoteText()));

            // Example: a type 1 note with a positive recommendation ID uses index 8, the first
            // icon of the second run; without one it uses index 0. Types are expected to fall from
            // 1 to 8.
            if (this.notes.get(position).getRecommendationIdType() > 0) {
                viewHolder.image.setImageResource(imageId[this.notes.get(position).getNoteType() + 7]);
            } else
                viewHolder.image.setImageResource(imageId[this.notes.get(position).getNoteType() - 1]);

            // Every rebuilt row starts collapsed with a transparent header, so
            // notifyDataSetChanged closes any expanded row.
            viewHolder.layout.setVisibility(View.GONE);
            viewHolder.layoutHeader.setBackgroundColor(Color.TRANSPARENT);


            final int pos = position;
            // Ticking adds the note's ID to selectedItems and unticking removes it; either way the
            // menu is rebuilt so the count and delete button stay current.
            final CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectedItems.add(notes.get(position).getNoteID());
                    } else {
                        for (int i = 0; i < selectedItems.size(); i++) {
                            if (selectedItems.get(i) == notes.get(position).getNoteID()) {
                                selectedItems.remove(i);
                            }
                        }
                    }
                    ((Activity) context).invalidateOptionsMenu();
                }
            };

            // In selection mode the checkbox replaces the info icon; otherwise the icon opens the
            // details screen for this note.
            if (selectedToDelete) {
                viewHolder.imageInfo.setVisibility(View.GONE);
                viewHolder.checkBox.setVisibility(View.VISIBLE);

                viewHolder.checkBox.setOnCheckedChangeListener(changeListener);
            } else {
                viewHolder.checkBox.setVisibility(View.GONE);
                viewHolder.imageInfo.setVisibility(View.VISIBLE);

                viewHolder.imageInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent startNoteDetails = new Intent(context, Details.class);

                        // The details screen gets the note ID to show and the position, which it
                        // can return so onActivityResult finds the row.
                        int noteID = notes.get(pos).getNoteID();
                        startNoteDetails.putExtra("noteID", noteID);
                        startNoteDetails.putExtra("notePosition", position);
                        ((Activity) context).startActivityForResult(startNoteDetails, EDIT_NOTE);
                    }
                });
            }
            // The listener is removed before setChecked, so restoring the tick does not fire it
            // and add the same ID to selectedItems again; it is attached again right after.
            if (selectedItems.contains(notes.get(position).getNoteID())) {
                viewHolder.checkBox.setOnCheckedChangeListener(null);
                viewHolder.checkBox.setChecked(true);
                viewHolder.checkBox.setOnCheckedChangeListener(changeListener);
            } else {
                viewHolder.checkBox.setOnCheckedChangeListener(null);
                viewHolder.checkBox.setChecked(false);
                viewHolder.checkBox.setOnCheckedChangeListener(changeListener);
            }

            return view;
        }
    }
}
