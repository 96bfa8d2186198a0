/*
 * Lets the user build a list of distinct, non-empty string values no longer than a maximum length,
 * shows them in a list with a remove button per row, and passes the list to a listener when Save
 * is pressed. The arguments bundle must hold the maximum length and may say whether the list must
 * be non-empty; arguments win over saved state. The inner adapter reads and changes the outer
 * mDictionaryList directly, and every change it makes re-checks whether Save is enabled. The
 * listener is the fragment tagged with AttributeEditorDialog's simple name, found in onAttach. It
 * is called after dismissal and may receive null if no list was ever set or added to.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Dialog for managing the dictionary of values for an attribute.
 */
public class AttributeDictionaryDialog extends DialogFragment implements View.OnClickListener {
    private static final String ATTRIBUTES_DICT_KEY = "attributesDictKey";
    /**
     * Public keys that callers put in the arguments bundle; they are also reused as saved-state
     * keys.
     */
    public static final String ATTRIBUTE_LENGTH_KEY = "attributeLengthKey";
    public static final String ATTRIBUTE_TYPE_DICTIONARY = "attributesIsDictionary";

    private Button mDictEntryAdd;
    private DictionaryListViewAdapter mDictionaryListViewAdapter;
    private EditText mDictEntryValue;
    /**
     * Shared with the adapter; stays null until setDictionaryList, restored state or the first
     * added entry.
     */
    private ArrayList<String> mDictionaryList;
    private ListView mDictionaryListView;
    private Button saveButton;
    private OnAttributeValuesChangeListener mOnAttributeValuesChangeListener;
    private int valueMaxLength;
    /**
     * When true, Save needs at least one entry; when false, Save is always enabled.
     */
    private boolean isDictionary = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_attribute_dictionary, container, false);

        // getArguments() is dereferenced unconditionally, so the dialog must be given an arguments
        // bundle before it is shown.
        if (getArguments().containsKey(ATTRIBUTE_TYPE_DICTIONARY)) {
            isDictionary = getArguments().getBoolean(ATTRIBUTE_TYPE_DICTIONARY);
        } else if (savedInstanceState != null && savedInstanceState.containsKey(ATTRIBUTE_TYPE_DICTIONARY)) {
            isDictionary = savedInstanceState.getBoolean(ATTRIBUTE_TYPE_DICTIONARY);
        }

        if (getArguments().containsKey(ATTRIBUTE_LENGTH_KEY)) {
            valueMaxLength = getArguments().getInt(ATTRIBUTE_LENGTH_KEY);
        } else if (savedInstanceState != null && savedInstanceState.containsKey(ATTRIBUTE_LENGTH_KEY)) {
            valueMaxLength = savedInstanceState.getInt(ATTRIBUTE_LENGTH_KEY);
        } else {
            // Without a length limit the entry field cannot be validated, so view creation fails
            // instead.
            throw new IllegalStateException("The maximum length of attribute is not provided");
        }

        mDictEntryValue = (EditText) v.findViewById(R.id.attribute_dict_entry_add_value);
        mDictEntryValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With valueMaxLength 5, "abcdef" (6 chars) shows the error and disables Add,
                // while "abcde" clears it, so overlong values can never reach onClick.
                if (s.toString().length() > valueMaxLength) {
                    mDictEntryValue.setError(String.format(Locale.ENGLISH,
                            getString(R.string.layer_editor_attribute_length_too_long), valueMaxLength));
                    mDictEntryAdd.setEnabled(false);
                } else {
                    mDictEntryValue.setError(null);
                    mDictEntryAdd.setEnabled(true);
                }
            }
        });

        mDictEntryAdd = (Button) v.findViewById(R.id.attribute_dict_entry_add_button);
        mDictEntryAdd.setOnClickListener(this);

        // A restored list replaces whatever the field held, including one passed to
        // setDictionaryList.
        if (savedInstanceState != null) {
            mDictionaryList = savedInstanceState.getStringArrayList(ATTRIBUTES_DICT_KEY);
        }

        mDictionaryListViewAdapter = new DictionaryListViewAdapter(inflater);
        mDictionaryListView = (ListView) v.findViewById(R.id.simple_list_view);
        mDictionaryListView.setAdapter(mDictionaryListViewAdapter);

        v.findViewById(R.id.cancel).setOnClickListener(this);

        saveButton = (Button) v.findViewById(R.id.save);
        saveButton.setOnClickListener(this);
        // Applies the Save state now that the button exists; earlier calls from setDictionaryList
        // were skipped because saveButton was null.
        updateSaveButtonState();

        getDialog().setTitle(R.string.layer_editor_attribute_dictionary_dialog_title);
        getDialog().setCanceledOnTouchOutside(false);
        return v;
    }

    private void updateSaveButtonState() {
        if (saveButton != null) {
            // Example: isDictionary true with an empty or null list disables Save; isDictionary
            // false enables it even with no list.
            if ((mDictionaryList != null && mDictionaryList.size() > 0) || !isDictionary) {
                saveButton.setEnabled(true);
            } else {
                saveButton.setEnabled(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList(ATTRIBUTES_DICT_KEY, mDictionaryList);
        outState.putInt(ATTRIBUTE_LENGTH_KEY, valueMaxLength);
        outState.putBoolean(ATTRIBUTE_TYPE_DICTIONARY, isDictionary);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.attribute_dict_entry_add_button) {
            // The empty check comes before the duplicate check; duplicates are matched by exact,
            // case-sensitive String equality.
            if (mDictEntryValue.getText().toString().isEmpty()) {
                mDictEntryValue.setError(getString(R.string.empty_value_error));
            } else if (mDictionaryList != null && mDictionaryList.contains(mDictEntryValue.getText().toString())) {
                mDictEntryValue.setError(getString(R.string.value_exists_error));
            } else {
                mDictionaryListViewAdapter.addDictionaryEntry(mDictEntryValue.getText().toString());
                mDictEntryValue.setText(null);
                mDictEntryValue.setError(null);
            }
        } else if (id == R.id.cancel) {
            dismiss();
        } else if (id == R.id.save) {
            // Hides the soft keyboard so it does not stay open over the activity once the dialog
            // closes.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dismiss();
            // The listener receives the dialog's own list object, not a copy.
            if (mOnAttributeValuesChangeListener != null) {
                mOnAttributeValuesChangeListener.onAttributeValuesChange(mDictionaryList);
            }
        }
    }

    /**
     * Copies the input so later adds and removes do not change the caller's list; it may be called
     * before the view exists.
     */
    public void setDictionaryList(ArrayList<String> dictionaryList) {
        mDictionaryList = new ArrayList<String>(dictionaryList);
        updateSaveButtonState();
    }

    /**
     * Cached on each row's tag so recycled rows skip repeated findViewById lookups.
     */
    private static class ViewHolder {
        public TextView entry;
        public Button remove;
    }

    @Override
    public void onAttach(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        // The listener is a fragment, not the activity; if that fragment does not implement the
        // interface, the cast throws ClassCastException.
        Fragment attributeEditor = fm.findFragmentByTag(AttributeEditorDialog.class.getSimpleName());

        if (attributeEditor == null) {
            throw new IllegalStateException("Activity have to implement OnAttributeValuesChangeListener");
        } else {
            setOnAttributeValuesChangeListener((OnAttributeValuesChangeListener) attributeEditor);
        }
        super.onAttach(activity);
    }

    private void setOnAttributeValuesChangeListener(OnAttributeValuesChangeListener onAttributeValuesChangeListener) {
        mOnAttributeValuesChangeListener = onAttributeValuesChangeListener;
    }

    private class DictionaryListViewAdapter extends BaseAdapter implements View.OnClickListener {

        private LayoutInflater mInflater;

        public DictionaryListViewAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        /**
         * Creates the list lazily so the first add works even when no list was supplied or
         * restored.
         */
        public void addDictionaryEntry(String value) {
            if (mDictionaryList == null) {
                mDictionaryList = new ArrayList<String>();
            }
            mDictionaryList.add(value);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDictionaryList != null ? mDictionaryList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mDictionaryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift after a removal.
            return position;
        }

        @Override
        public View getView(int position, View convertedView, ViewGroup parent) {
            ViewHolder holder;
            if (convertedView == null) {
                holder = new ViewHolder();
                // Rows are inflated without a parent, so row layout params come from defaults
                // rather than the ListView.
                convertedView = mInflater.inflate(R.layout.dialog_attribute_dictionary_list_item, null);
                holder.entry = (TextView) convertedView.findViewById(R.id.attribute_dict_entry_value);
                holder.remove = (Button) convertedView.findViewById(R.id.attribute_dict_entry_remove_button);
                convertedView.setTag(holder);
            } else {
                holder = (ViewHolder) convertedView.getTag();
            }
            holder.entry.setText(mDictionaryList.get(position));
            // One shared listener serves every remove button; the row position is looked up at
            // click time, so recycled rows still remove the right entry.
            holder.remove.setOnClickListener(this);

            return convertedView;
        }

        // removes the entry whose row contains the clicked remove button
        @Override
        public void onClick(View v) {
            // List.remove(int) removes by index, and the ListView maps the button's parent row to
            // that index.
            mDictionaryList.remove(mDictionaryListView.getPositionForView((View) v.getParent()));
            notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Every add and remove goes through here, keeping the Save button in step with the
            // list's size.
            updateSaveButtonState();
        }
    }

    /**
     * Implemented by the fragment found in onAttach; it receives the final list on Save.
     */
    public interface OnAttributeValuesChangeListener {
        public void onAttributeValuesChange(ArrayList<String> value);
    }
}
