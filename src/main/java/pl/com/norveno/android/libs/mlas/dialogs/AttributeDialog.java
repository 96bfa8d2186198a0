/*
 * Lets the user choose any number of values of one attribute column from AMLDatabase in a
 * multi-choice list under a search field, for AttributesFilter. The table, the column and an
 * optional preselection come from the arguments. The table, column, selection, its snapshot and
 * the search text are saved and restored across recreation. Typing refetches matching values after
 * a one-second pause, on the UI thread. The adapter shares the selected list, so clicks change it
 * directly: Cancel puts back the snapshot taken at opening, and OK joins the selection with commas
 * and hands it to AttributesFilter.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AttributesFilter;

/**
 * Dialog table that keeps values and states among rotations.
 */
public class AttributeDialog extends DialogFragment {

    /**
     * Keys used by the arguments and the saved state bundle; the temporary selection and entered
     * text are only written to saved state.
     */
    public static final String ATTRIBUTE_TABLE_NAME = "attr_table_name";
    public static final String ATTRIBUTE_COLUMN_NAME = "attr_column_name";
    public static final String ATTRIBUTE_LIST_SELECTED_ITEMS = "attr_list_selected_items";
    public static final String ATTRIBUTE_LIST_TEMPORARILY_SELECTED_ITEMS = "attr_list_temporarily_selected_items";
    public static final String ATTRIBUTE_ET_ENTERED_VALUE = "attr_edit_text_entered_value";
    private static final int CHECK_FILTER_CHANGE_DELAY = 1000; // miliseconds
    static final String TAG = AttributeDialog.class.getSimpleName();
    String tableName = "";
    String columnName = "";
    ArrayList<String> column;
    /**
     * Starts empty so OK and Cancel still work when the arguments carry no selection; once the
     * adapter is built it is the very list the checkboxes edit.
     */
    ArrayList<String> selected = new ArrayList<>();
    /**
     * Copy of the selection taken on first opening, used by Cancel to undo clicks; stays null when
     * no selection was passed in.
     */
    ArrayList<String> tmpSelected;
    Bundle extras;
    EditText editText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        editText = new EditText(this.getActivity());
        final ListView listview = new ListView(this.getActivity());
        editText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);

        LinearLayout layout = new LinearLayout(this.getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(editText);
        layout.addView(listview);
        builder.setView(layout);

        if (savedInstanceState != null) {

            tableName = savedInstanceState.getString(ATTRIBUTE_TABLE_NAME);
            columnName = savedInstanceState.getString(ATTRIBUTE_COLUMN_NAME);
            selected = savedInstanceState.getStringArrayList(ATTRIBUTE_LIST_SELECTED_ITEMS);
            tmpSelected = savedInstanceState.getStringArrayList(ATTRIBUTE_LIST_TEMPORARILY_SELECTED_ITEMS);
            // The text is set before the TextWatcher is added below, so restoring it schedules no
            // refetch; the list is queried directly with the saved text instead.
            editText.setText(savedInstanceState.getString(ATTRIBUTE_ET_ENTERED_VALUE));

            column = AMLDatabase.getInstance().getAttributesForColumn(columnName, tableName,
                    savedInstanceState.getString(ATTRIBUTE_ET_ENTERED_VALUE));
            // Blank and null values are removed here and in the fresh-open branch, so they do not
            // appear in the initial list.
            column.removeAll(Arrays.asList("", null));

        } else {
            extras = getArguments();
            tableName = extras.getString(ATTRIBUTE_TABLE_NAME);
            columnName = extras.getString(ATTRIBUTE_COLUMN_NAME);

            if (extras.containsKey(ATTRIBUTE_LIST_SELECTED_ITEMS)) {
                selected = extras.getStringArrayList(ATTRIBUTE_LIST_SELECTED_ITEMS);
                if (selected != null) {
                    // A separate copy, because selected itself is handed to the adapter and
                    // changes with every click.
                    tmpSelected = new ArrayList<>(selected);
                }
            }

            column = AMLDatabase.getInstance().getAttributesForColumn(columnName, tableName);
            column.removeAll(Arrays.asList("", null));
        }


        // The adapter keeps a reference to selected rather than a copy, so checking rows edits the
        // selection that OK, Cancel and saved state use.
        final AttributesFilterDialogAdapter columnAdapter = new AttributesFilterDialogAdapter(getActivity(), column, selected);

        listview.setAdapter(columnAdapter);


        editText.addTextChangedListener(new TextWatcher() {
            Timer filterChangeTimer;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // cancel currently running timer to prevent starting additional short filter queries while user is typing text
                if (filterChangeTimer != null) {
                    filterChangeTimer.cancel();
                }

                // GO TO Thread with Timer to execute filter action
                filterChangeTimer = new Timer();
                final Handler handler = new Handler(); // handler used for spawning runnable on UI Thread

                filterChangeTimer.schedule(new TimerTask() { // every char will schedule new task but last one will be on default CHECK_FILTER_CHANGE_DELAY ms delay

                    @Override
                    public void run() {
                        // spawn worker to UI Thread from Timer Thread
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // values is the same list object as column and is refilled in
                                // place; selectedUpdate must run before notifyDataSetChanged so
                                // the check flags match the new rows in number and order.
                                columnAdapter.values.clear();
                                columnAdapter.values.addAll(AMLDatabase.getInstance().getAttributesForColumn(columnName, tableName, editText.getText().toString()));
                                columnAdapter.selectedUpdate();
                                columnAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }, CHECK_FILTER_CHANGE_DELAY);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        builder.setNegativeButton(this.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // restore the selection as it was when the dialog was opened
                selected.clear();
                if (tmpSelected != null) {
                    selected.addAll(tmpSelected);
                }
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String wartosci = "";
                Intent intent = new Intent(getActivity(), AttributesFilter.class);
                // Joins with commas: for [A, B, C] the counter drops to 2, 1, 0, giving "A, B, C";
                // an empty selection gives an empty string.
                int last = selected.size();
                for (String value : selected) {
                    if (--last == 0) {
                        wartosci += value;
                    } else {
                        wartosci += value + ", ";
                    }
                }
                // The intent carries the raw list next to the joined text passed to
                // AttributesFilter.
                intent.putStringArrayListExtra(ATTRIBUTE_LIST_SELECTED_ITEMS, selected);
                AttributesFilter.setEditTextValueFromList(columnName, wartosci, intent);
            }
        }).create();

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false); // force user to use Apply or Cancel buttons

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(ATTRIBUTE_TABLE_NAME, tableName);
        outState.putString(ATTRIBUTE_COLUMN_NAME, columnName);
        outState.putStringArrayList(ATTRIBUTE_LIST_SELECTED_ITEMS, selected);
        outState.putStringArrayList(ATTRIBUTE_LIST_TEMPORARILY_SELECTED_ITEMS, tmpSelected);

        outState.putString(ATTRIBUTE_ET_ENTERED_VALUE, editText.getText().toString());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
    }

    public class AttributesFilterDialogAdapter extends BaseAdapter {

        Context context = null;
        ArrayList<String> values = null;
        ArrayList<String> tmpSelected = null;
        /**
         * One check flag per entry of values, by index; rebuilt whenever values changes.
         */
        boolean[] boolTab = null;


        public AttributesFilterDialogAdapter(Context c, ArrayList<String> wartosci, ArrayList<String> wartosciZaznaczonePodKlik) {
            context = c;
            values = wartosci;
            boolTab = new boolean[values.size()];

            // Marks each value already present in the passed selection.
            for (int i = 0; i < values.size(); i++) {
                if (wartosciZaznaczonePodKlik.contains(values.get(i))) {
                    boolTab[i] = true;
                } else {
                    boolTab[i] = false;
                }
            }
            tmpSelected = wartosciZaznaczonePodKlik;
        }

        /**
         * Recomputes the flags from the shared selection after values has been refilled, so values
         * still listed after a new search keep their checks.
         */
        public void selectedUpdate() {
            boolTab = new boolean[values.size()];

            for (int i = 0; i < values.size(); i++) {
                if (tmpSelected.contains(values.get(i))) {
                    boolTab[i] = true;
                } else {
                    boolTab[i] = false;
                }
            }
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated on every call, ignoring convertView, and each row handles its
            // own click.
            View listItem = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, null);
            final CheckedTextView checkText = (CheckedTextView) listItem.findViewById(android.R.id.text1);

            checkText.setText(values.get(position));
            checkText.setChecked(boolTab[position]);

            checkText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggling updates both the flag, so the row stays checked when redrawn, and
                    // the shared selection; remove drops only the first matching entry.
                    checkText.setChecked(!checkText.isChecked());
                    boolTab[position] = checkText.isChecked();

                    if (checkText.isChecked()) {
                        tmpSelected.add(checkText.getText().toString());

                    } else {
                        tmpSelected.remove(checkText.getText().toString());

                    }
                }
            });
            return listItem;
        }
    }
}
