/*
 * Presents a dialog for defining or editing one vector-layer attribute: its name, type, maximum
 * text length, required flag and, for text and dictionary types, a list of allowed values. Views
 * are built in onCreateDialog and may be filled from a Parcelable AttributeData passed in the
 * arguments; saved instance state then overrides the type, required flag and value list. Once the
 * dialog is shown, onShow takes over the save button, and live text watchers enable or disable it
 * as the name and length change. A valid save dismisses the dialog and sends the new data, the
 * original data and the dictionary-only flag to the host activity. The host activity must
 * implement OnAttributeChangeListener, which onAttach checks.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Serves as its own listener for the cancel button, type-dropdown picks, focus changes, dialog
 * show and edited dictionary values, so every callback shares the fields declared below.
 */
public class AttributeEditorDialog extends DialogFragment implements DialogInterface.OnClickListener,
    AdapterView.OnItemClickListener, AttributeDictionaryDialog.OnAttributeValuesChangeListener,
    DialogInterface.OnShowListener, View.OnFocusChangeListener {
    /**
     * Bundle keys; ATTRIBUTE_VALUES_KEY, OLD_ATTRIBUTE_VALUES_KEY and DICT_ONLY_MODE_KEY are read
     * from the arguments, while the type, required and dictionary keys are used only for saved
     * instance state.
     */
    public static final String ATTRIBUTE_DICTIONARY = "attributeDictionary";
    public static final String ATTRIBUTE_TYPE_NAME = "attributeTypeName";
    public static final String ATTRIBUTE_TYPE_ENUM = "attributeTypeEnum";
    public static final String ATTRIBUTE_REQUIRED = "attributeRequired";
    public static final String ATTRIBUTE_VALUES_KEY = "attributeValuesKey";
    public static final String OLD_ATTRIBUTE_VALUES_KEY = "oldAttributeValuesKey";
    public static final String DICT_ONLY_MODE_KEY = "dictOnlyModeKey";

    /**
     * onAttach casts the hosting activity to this type, so any activity that shows the dialog must
     * implement it.
     */
    public static interface OnAttributeChangeListener {
        /**
         * Called on save button click.
         *
         * @param newAttributeData
         *            New attribute values.
         * @param oldAttributeData
         *            If attribute had values previously - old values, else null.
         * @param dictOnlyEdit
         *            Indicates editation mode.
         */
        void onAttributeChange(AttributeData newAttributeData,
            AttributeData oldAttributeData, boolean dictOnlyEdit);
    }

    /**
     * Pairs a type constant with its localized label; the label is what the type field shows and
     * what gets saved in state and parcels.
     */
    public static class LayerVectorAttributeTypeData {
        public LayerVectorAttributeType layerVectorAttributeType;
        public CharSequence name;

        public LayerVectorAttributeTypeData(LayerVectorAttributeType attrType, CharSequence name) {
            this.layerVectorAttributeType = attrType;
            this.name = name;
        }

        /**
         * The autocomplete field fills its text from the picked item's string form, so this
         * returns the label and not the constant name.
         */
        public String toString() {
            return name.toString();
        }
    }

    /**
     * Carries one attribute between this dialog and its host through arguments, saved state and
     * the change callback; length is 0 for types other than STRING and DICTIONARY, and values may
     * be null.
     */
    public static class AttributeData implements Parcelable {
        public CharSequence name;
        public LayerVectorAttributeTypeData type;
        public int length;
        public List<String> values;
        public boolean required;

        public AttributeData(CharSequence name, LayerVectorAttributeTypeData type,
            int length, List<String> values, boolean required) {
            this.name = name;
            this.type = type;
            this.length = length;
            this.values = values;
            this.required = required;
        }

        /**
         * Reads fields in the exact order writeToParcel wrote them; used by CREATOR.
         */
        public AttributeData(Parcel in) {
            super();
            readFromParcel(in);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order must match readFromParcel. Name and type label are written as plain Strings,
         * so any styling on the CharSequence is lost, and both name and type must be non-null or
         * toString throws.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(name.toString());
            out.writeString(type.name.toString());
            out.writeInt(type.layerVectorAttributeType.index);
            out.writeInt(length);
            out.writeList(values);
            out.writeInt(required ? 1 : 0);
        }

        public static final Parcelable.Creator<AttributeData> CREATOR
                = new Parcelable.Creator<AttributeData>() {
            @Override
            public AttributeData createFromParcel(Parcel in) {
                return new AttributeData(in);
            }

            @Override
            public AttributeData[] newArray(int size) {
                return new AttributeData[size];
            }
        };

        /**
         * The type constant is rebuilt by using the written index as a position in values(), so
         * the enum's index field and its declaration order must agree for the same type to come
         * back.
         */
        public void readFromParcel(Parcel in) {
            name = in.readString();
            String typeName = in.readString();
            int vectorAttributeType = in.readInt();
            type = new LayerVectorAttributeTypeData(
                LayerVectorAttributeType.values()[vectorAttributeType],
                typeName);
            length = in.readInt();
            // counterpart of writeList; yields null when a null list was written
            values = in.readArrayList(String.class.getClassLoader());
            // required travels as 1 or 0; any other int reads back as false.
            required = (in.readInt() == 1);
        }
    }

    private static class LayerVectorAttributeTypeViewHolder {
        public TextView title;
    }

    /**
     * Feeds the nine type entries to the autocomplete type field; the list is set once in
     * onCreateDialog and row positions map straight to its indices.
     */
    private class LayerVectorAttributeTypeAdapter extends BaseAdapter implements Filterable {
        private List<LayerVectorAttributeTypeData> LayerVectorAttributeTypes = null;
        private LayoutInflater mInflater;

        public LayerVectorAttributeTypeAdapter(LayoutInflater inflater) {
            this.mInflater = inflater;
        }

        public void setAttrTypes(List<LayerVectorAttributeTypeData> LayerVectorAttributeTypes) {
            this.LayerVectorAttributeTypes = LayerVectorAttributeTypes;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Returns 0 before setAttrTypes runs, so the dropdown is empty instead of failing.
            return this.LayerVectorAttributeTypes == null ? 0 : this.LayerVectorAttributeTypes.size();
        }

        public LayerVectorAttributeTypeData getLayerVectorAttributeTypeData(int position) {
            return this.LayerVectorAttributeTypes.get(position);
        }

        @Override
        public Object getItem(int position) {
            return this.LayerVectorAttributeTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through the holder stored in the view tag; the inflated item layout
         * must have a TextView as its root, because the root itself is cast and used as the title.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LayerVectorAttributeTypeViewHolder holder;
            if (convertView == null) {
                holder = new LayerVectorAttributeTypeViewHolder();
                convertView = this.mInflater.inflate(R.layout.autocomplete_dropdown_item, null);
                holder.title = (TextView) convertView;

                convertView.setTag(holder);
            } else {
                holder = (LayerVectorAttributeTypeViewHolder) convertView.getTag();
            }

            LayerVectorAttributeTypeData item = getLayerVectorAttributeTypeData(position);
            holder.title.setText(item.name);

            return convertView;
        }

        /**
         * Typed text never narrows the list: filtering returns no results and publishing only
         * re-notifies, so the dropdown always shows all types.
         */
        @Override
        public android.widget.Filter getFilter() {
            return new Filter() {
                @Override
                protected void publishResults(CharSequence constraint,
                        android.widget.Filter.FilterResults results) {
                    LayerVectorAttributeTypeAdapter.this.notifyDataSetChanged();
                }

                @Override
                protected android.widget.Filter.FilterResults performFiltering(CharSequence constraint) {

                    return null;
                }
            };
        }
    }

    private LayerVectorAttributeTypeAdapter mLayerVectorAttributeTypeAdapter;
    private EditText mAttributeName;
    private CheckBox mAttributeRequired;
    private InstantAutoComplete mLayerVectorAttributeType;
    private Button mAttributeValues;
    private EditText mAttributeLength;

    private OnAttributeChangeListener mOnAttributeChangeListener;
    /**
     * Stays null until a type is picked, loaded from arguments or restored; validation, save and
     * refreshEditState all branch on it.
     */
    private LayerVectorAttributeTypeData mSelectedLayerVectorAttributeType;
    /**
     * Dictionary entries from the arguments, saved state or the dictionary dialog; null when none
     * have been set.
     */
    private ArrayList<String> mAttributeValuesList;
    private Button saveButton;
    private Button cancelButton;
    /**
     * Kept so onShow can reach the real buttons, which exist only after the dialog is shown.
     */
    private AlertDialog thisDialog;
    /**
     * The attribute as it was before editing, passed back unchanged on save; null for a new
     * attribute.
     */
    private AttributeData oldAttribute;
    /**
     * Length of the longest dictionary entry, e.g. entries "ab" and "xyz12" give 5; the length
     * field may not go below it.
     */
    private int minAttributeLength = 0;
    /**
     * When true, name, type, required and length are locked and only the dictionary button can
     * stay active.
     */
    private boolean dictOnlyEdit = false;

    /**
     * Replacing the positive button's own click listener keeps the dialog open when validation
     * fails, since an AlertDialog button dismisses by default.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        saveButton = thisDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (validateInputs()) {
                    getActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    dismiss();

                    if (mOnAttributeChangeListener != null) {
                        int length = 0;
                        // Only text and dictionary types carry a length; every other type sends 0
                        // and the length field is not parsed.
                        if (mSelectedLayerVectorAttributeType.layerVectorAttributeType == LayerVectorAttributeType.STRING ||
                            mSelectedLayerVectorAttributeType.layerVectorAttributeType == LayerVectorAttributeType.DICTIONARY) {
                            // The field is assumed to hold only digits here; validateInputs has
                            // already rejected an empty value for these two types.
                            length = Integer.valueOf(mAttributeLength.getText().toString()).intValue();
                        }
                        // The live name text and the current value list are passed as they stand,
                        // not copied.
                        AttributeData attrData = new AttributeData(
                            mAttributeName.getText(),
                            mSelectedLayerVectorAttributeType,
                            length,
                            mAttributeValuesList,
                            mAttributeRequired.isChecked());
                        mOnAttributeChangeListener.onAttributeChange(attrData, oldAttribute, dictOnlyEdit);
                    }
                }
            }
        });
        cancelButton = thisDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // The watchers are attached only now because both checks write to saveButton, which is
        // null until the dialog is shown.
        mAttributeName.addTextChangedListener(attributeNameLengthWatcher);
        mAttributeLength.addTextChangedListener(attributeLengthWatcher);
        // Runs both checks once so text loaded from the arguments sets the button and errors
        // before the user types anything.
        checkAttributeNameLength(mAttributeName.getText());
        checkAttributeLength(mAttributeLength.getText());

    }

    /**
     * Save clicks never arrive here because onShow replaced that button's listener, so only cancel
     * is handled.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // OnClickListener only for cancel button
        if (DialogInterface.BUTTON_NEGATIVE == which) {
            dismiss();
        }
    }

    /**
     * Rechecks the name after every edit; the two other callbacks are empty.
     */
    private TextWatcher attributeNameLengthWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            checkAttributeNameLength(s);
        }
    };

    /**
     * Rechecks the length after every edit, which also refreshes the dictionary button.
     */
    private TextWatcher attributeLengthWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            checkAttributeLength(s);
        }
    };

    /**
     * hasFocus is not checked, so the keyboard is shown when the length field gains or loses focus
     * and hidden for the type field either way.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.layer_editor_attribute_length) {
            showKeyboard();
        } else {
            if (v.getId() == R.id.layer_editor_attribute_type) {
                hideKeyboard(v);
            }
        }
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current keyboard state instead of forcing it open.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Arguments are applied first and saved state second, so after recreation the restored type,
     * required flag and dictionary list win over what the arguments loaded.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_attribute_editor, null);

        mAttributeName = (EditText) view.findViewById(R.id.layer_editor_attribute_name);

        mAttributeRequired = (CheckBox) view.findViewById(R.id.required);

        // This list fixes the dropdown order; onItemClick reads back by position, so adding a type
        // here is enough to offer it.
        List<LayerVectorAttributeTypeData> attrTypes = new ArrayList<LayerVectorAttributeTypeData>();
        attrTypes.add(new LayerVectorAttributeTypeData(LayerVectorAttributeType.STRING, getText(R.string.layer_editor_attribute_type_string)));
        attrTypes.add(new LayerVectorAttributeTypeData(LayerVectorAttributeType.DICTIONARY, getText(R.string.layer_editor_attribute_type_dictionary)));
        attrTypes.add(new LayerVectorAttributeTypeData(LayerVectorAttributeType.INTEGER, getText(R.string.layer_editor_attribute_type_integer)));
        attrTypes.add(new LayerVectorAttributeTypeData(LayerVectorAttributeType.DOUBLE, getText(R.string.layer_editor_attribute_type_double)));
        attrTypes.add(new LayerVectorAttributeTypeData(LayerVectorAttributeType.DATE, getText(R.string.layer_editor_attribute_type_date)));
        attrTypes.add(new LayerVectorAttributeTypeData(LayerVectorAttributeType.TIME, getText(R.string.layer_editor_attribute_type_time)));
        attrTypes.add(new LayerVectorAttributeTypeData(LayerVectorAttributeType.PHOTO, getText(R.string.layer_editor_attribute_type_photo)));
        attrTypes.add(new LayerVectorAttributeTypeData(LayerVectorAttributeType.MOVIE, getText(R.string.layer_editor_attribute_type_movie)));
        attrTypes.add(new LayerVectorAttributeTypeData(LayerVectorAttributeType.RECORD, getText(R.string.layer_editor_attribute_type_record)));

        mLayerVectorAttributeTypeAdapter = new LayerVectorAttributeTypeAdapter(getActivity().getLayoutInflater());
        mLayerVectorAttributeTypeAdapter.setAttrTypes(attrTypes);

        mLayerVectorAttributeType = (InstantAutoComplete) view.findViewById(R.id.layer_editor_attribute_type);
        mLayerVectorAttributeType.setAdapter(mLayerVectorAttributeTypeAdapter);
        mLayerVectorAttributeType.setOnFocusChangeListener(this);
        mLayerVectorAttributeType.setOnItemClickListener(this);

        mAttributeLength = (EditText) view.findViewById(R.id.layer_editor_attribute_length);
        mAttributeLength.setOnFocusChangeListener(this);

        mAttributeValues = (Button) view.findViewById(R.id.layer_editor_attribute_values);
        mAttributeValues.setOnClickListener(this.onBtnClickListener);

        // Filling the fields here happens before onShow attaches the watchers, so setText does not
        // reach the checks that need saveButton.
        Bundle arg = getArguments();
        if (arg != null) {
            if (arg.containsKey(ATTRIBUTE_VALUES_KEY)) {
                AttributeData attribute
                        = arg.getParcelable(ATTRIBUTE_VALUES_KEY);
                if (attribute != null) {
                    loadAttributeValues(attribute);
                }
            }

            if (arg.containsKey(OLD_ATTRIBUTE_VALUES_KEY)) {
                AttributeData attribute
                        = arg.getParcelable(OLD_ATTRIBUTE_VALUES_KEY);
                if (attribute != null) {
                    oldAttribute = attribute;
                }
            }

            if (arg.containsKey(DICT_ONLY_MODE_KEY)) {
                dictOnlyEdit = arg.getBoolean(DICT_ONLY_MODE_KEY);
            }
        }

        // EditText contents are not saved by this method; only the type, required flag, dictionary
        // list and mode are restored here.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ATTRIBUTE_TYPE_ENUM) &&
                savedInstanceState.containsKey(ATTRIBUTE_TYPE_NAME)) {
                mSelectedLayerVectorAttributeType = new LayerVectorAttributeTypeData(
                    (LayerVectorAttributeType) savedInstanceState.getSerializable(ATTRIBUTE_TYPE_ENUM),
                    savedInstanceState.getString(ATTRIBUTE_TYPE_NAME));
                mLayerVectorAttributeType.setText(mSelectedLayerVectorAttributeType.name);
            }
            // getBoolean defaults to false, so a missing key turns dictionary-only mode off even
            // if the arguments set it.
            dictOnlyEdit = savedInstanceState.getBoolean(DICT_ONLY_MODE_KEY);
            mAttributeRequired.setChecked(savedInstanceState.getBoolean(ATTRIBUTE_REQUIRED, false));
            if (savedInstanceState.containsKey(ATTRIBUTE_DICTIONARY)) {
                mAttributeValuesList = savedInstanceState.getStringArrayList(ATTRIBUTE_DICTIONARY);
            }
        }

        // This fragment is the listener for both buttons, but the positive one is replaced in
        // onShow.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.layer_editor_attribute_dialog_title)
            .setPositiveButton(R.string.save, this)
            .setNegativeButton(R.string.cancel, this)
            .setView(view);

        this.thisDialog = builder.create();
        // Stops an outside tap from dropping unsaved input.
        this.thisDialog.setCanceledOnTouchOutside(false);
        // Sets which fields are enabled from the loaded type and mode before the dialog is first
        // shown.
        this.refreshEditState();
        this.thisDialog.setOnShowListener(this);
        return thisDialog;
    }

    /**
     * Checks the name by the length it will have after normalizing, not as typed; e.g. "1abc"
     * gains a "v" prefix and counts as five characters.
     */
    @SuppressLint("DefaultLocale")
    private void checkAttributeNameLength(Editable s) {
        // The limit lives in a string resource, which must parse as an integer.
        int max = Integer.valueOf(getString(R.string.attribute_name_max_length));
        String attribName = AttributeEditorDialog.normalizeString(s.toString());
        if (attribName.length() > max) {
            // The length check also writes this button's enabled state, so the most recent of the
            // two checks decides it.
            saveButton.setEnabled(false);
            mAttributeName.setError(String.format(Locale.ENGLISH,
                getString(R.string.layer_editor_attribute_name_length_too_long), max));
        } else {
            saveButton.setEnabled(true);
            mAttributeName.setError(null);
        }
    }

    /**
     * Strips diacritics and applies the StringUtils whitespace and capitalization rules; the digit
     * test runs on the raw input.
     */
    private static String normalizeString(String s) {
        String normalized = s;
        normalized = StringUtils.removeDiacriticalMarks(normalized);
        normalized = StringUtils.normalizeWhitespaceAndCapitalization(normalized);
        // names starting with a digit get a letter prefix
        if (s.matches("\\d+.*")) {
            normalized = "v" + normalized;
        }
        return normalized;
    }

    /**
     * Keeps the length between minAttributeLength and a maximum from a resource; e.g. with a
     * longest entry of 7, "5" is rejected as too short.
     */
    @SuppressLint("DefaultLocale")
    private void checkAttributeLength(Editable s) {
        // The dictionary button follows whether any length text is present, even when the value is
        // later rejected.
        refreshEditDictButtonState();
        String attrLengthString = s.toString();
        // An empty field passes when no dictionary entry sets a minimum.
        if (StringUtils.isNullOrEmpty(attrLengthString)) {
            if (this.minAttributeLength == 0) {
                mAttributeLength.setError(null);
                saveButton.setEnabled(true);
                return;
            }
            // With a minimum in force, empty text is judged as 0, which is always below the
            // minimum and shows the too-short error.
            attrLengthString = "0";
        }
        int max = Integer.valueOf(getString(R.string.attribute_max_length));
        if (Integer.valueOf(attrLengthString).intValue() > max) {
            saveButton.setEnabled(false);
            mAttributeLength.setError(String.format(Locale.ENGLISH,
                getString(R.string.layer_editor_attribute_length_too_long), max));
        } else if (Integer.valueOf(attrLengthString).intValue() < this.minAttributeLength) {
            saveButton.setEnabled(false);
            mAttributeLength.setError(String.format(Locale.ENGLISH,
                getString(R.string.layer_editor_attribute_length_too_short), this.minAttributeLength));
        } else {
            mAttributeLength.setError(null);
            saveButton.setEnabled(true);
        }
    }

    /**
     * The dictionary list is stored only when it has entries, so an empty list comes back as null
     * after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mSelectedLayerVectorAttributeType != null) {
            outState.putString(ATTRIBUTE_TYPE_NAME, mSelectedLayerVectorAttributeType.name.toString());
            outState.putSerializable(ATTRIBUTE_TYPE_ENUM, mSelectedLayerVectorAttributeType.layerVectorAttributeType);
        }
        if (mAttributeValuesList != null && mAttributeValuesList.size() > 0) {
            outState.putStringArrayList(ATTRIBUTE_DICTIONARY, mAttributeValuesList);
        }
        // oldAttribute is saved but onCreateDialog restores it only from the arguments, not from
        // this key.
        outState.putParcelable(OLD_ATTRIBUTE_VALUES_KEY, oldAttribute);
        outState.putBoolean(ATTRIBUTE_REQUIRED, mAttributeRequired.isChecked());
        outState.putBoolean(DICT_ONLY_MODE_KEY, this.dictOnlyEdit);

        super.onSaveInstanceState(outState);
    }

    /**
     * Also records the loaded attribute as oldAttribute, so the save callback can tell an edit
     * from a new attribute.
     */
    private void loadAttributeValues(AttributeData attribute) {
        this.oldAttribute = attribute;
        mAttributeName.setText(attribute.name);

        mLayerVectorAttributeType.setText(attribute.type.name);
        mSelectedLayerVectorAttributeType = attribute.type;
        // Non-text types load with length 0, so the field shows "0" instead of staying empty.
        mAttributeLength.setText(String.valueOf(attribute.length));

        mAttributeRequired.setChecked(attribute.required);

        if (attribute.values != null) {
            // Copies the list so changes in this dialog do not reach the caller's list.
            mAttributeValuesList = new ArrayList<String>(attribute.values);
            updateDictLength(mAttributeValuesList);
        }
        this.refreshEditState();
    }

    /**
     * Position indexes the adapter's list built in onCreateDialog.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mSelectedLayerVectorAttributeType = mLayerVectorAttributeTypeAdapter.getLayerVectorAttributeTypeData(position);
        this.refreshEditState();

        mLayerVectorAttributeType.setError(null);

        if (mSelectedLayerVectorAttributeType.layerVectorAttributeType.equals(LayerVectorAttributeType.STRING)
            || mSelectedLayerVectorAttributeType.layerVectorAttributeType.equals(LayerVectorAttributeType.DICTIONARY)) {
            // Moving focus here also triggers onFocusChange, which toggles the keyboard.
            mAttributeLength.requestFocus();
        } else {
            // Clearing the text fires checkAttributeLength while the old minimum still applies,
            // which can disable save and show too-short; the next lines undo that before the
            // minimum is reset.
            mAttributeLength.setText("");
            saveButton.setEnabled(true);
            mAttributeLength.setError(null);
            if (mAttributeValuesList != null) {
                // Clears the shared list in place rather than setting it to null.
                mAttributeValuesList.clear();
            }
            minAttributeLength = 0;
        }
    }

    /**
     * Refresh editor state based on type.
     */
    private void refreshEditState() {
        // Call after any change to the selected type or to dictionary-only mode.
        if (mSelectedLayerVectorAttributeType != null &&
            (LayerVectorAttributeType.STRING == mSelectedLayerVectorAttributeType.layerVectorAttributeType ||
            LayerVectorAttributeType.DICTIONARY == mSelectedLayerVectorAttributeType.layerVectorAttributeType)) {
            // In dictionary-only mode the length field is locked, but the dictionary button can
            // still be enabled below.
            mAttributeLength.setEnabled(!dictOnlyEdit);
            refreshEditDictButtonState();
        } else {
            mAttributeLength.setEnabled(false);
            mAttributeValues.setEnabled(false);
        }
        mAttributeName.setEnabled(!dictOnlyEdit);
        mLayerVectorAttributeType.setEnabled(!dictOnlyEdit);
        mAttributeRequired.setEnabled(!dictOnlyEdit);
    }

    /**
     * Refresh dict button state.
     */
    private void refreshEditDictButtonState() {
        // The button needs length text because the dictionary dialog is started with that length
        // parsed as an int.
        if (StringUtils.isNullOrEmpty(mAttributeLength.getText().toString())) {
            mAttributeValues.setEnabled(false);
        } else {
            mAttributeValues.setEnabled(true);
        }
    }

    private void setOnAttributeChangeListener(
            OnAttributeChangeListener mOnAttributeChangeListener) {
        this.mOnAttributeChangeListener = mOnAttributeChangeListener;
    }

    /**
     * Takes the list edited in the dictionary dialog, recomputes the minimum length and reruns
     * validation so the fields show error marks at once.
     */
    @Override
    public void onAttributeValuesChange(ArrayList<String> attributeValues) {
        mAttributeValuesList = attributeValues;
        updateDictLength(attributeValues);
        validateInputs();
    }

    /**
     * Resets to 0 first, so an empty list removes the minimum; entries must be non-null.
     */
    private void updateDictLength(List<String> dict) {
        minAttributeLength = 0;
        for (String item : dict) {
            if (minAttributeLength < item.length()) {
                minAttributeLength = item.length();
            }
        }
    }

    /**
     * Marks every failing field instead of stopping at the first one, and returns false if any
     * check failed.
     */
    private boolean validateInputs() {
        boolean success = true;

        if (mAttributeName.getText().toString().isEmpty()) {
            mAttributeName.setError(getString(R.string.empty_value_error));
            success = false;
        } else {
            mAttributeName.setError(null);
        }
        // Both a picked type and non-empty field text are needed; text typed by hand with no
        // dropdown pick still counts as missing.
        if (mSelectedLayerVectorAttributeType == null ||
            mLayerVectorAttributeType.getText().toString().isEmpty()) {
            mLayerVectorAttributeType.setError(getString(R.string.empty_value_error));
            success = false;
        } else {
            mLayerVectorAttributeType.setError(null);
        }
        // For any other type this branch clears the length error; the dictionary block below can
        // set it again.
        if (mSelectedLayerVectorAttributeType != null &&
            mSelectedLayerVectorAttributeType.layerVectorAttributeType == LayerVectorAttributeType.STRING) {
            if (mAttributeLength.getText().toString().isEmpty()) {
                mAttributeLength.setError(getString(R.string.empty_value_error));
                success = false;
            } else {
                if (Integer.valueOf(mAttributeLength.getText().toString()).intValue() == 0) {
                    mAttributeLength.setError(
                        getString(R.string.layer_editor_attribute_length_error_zero));
                    success = false;
                }
            }
        } else {
            mAttributeLength.setError(null);
        }

        // Dictionary types need a non-zero length and at least one value.
        if (mSelectedLayerVectorAttributeType != null &&
            LayerVectorAttributeType.DICTIONARY.equals(mSelectedLayerVectorAttributeType.layerVectorAttributeType)) {
            if (mAttributeLength.getText().toString().isEmpty()) {
                mAttributeLength.setError(getString(R.string.empty_value_error));
                success = false;
            } else {
                if (Integer.valueOf(mAttributeLength.getText().toString()).intValue() == 0) {
                    mAttributeLength.setError(
                        getString(R.string.layer_editor_attribute_length_error_zero));
                    success = false;
                } else {
                    if (mAttributeValuesList == null || (mAttributeValuesList != null &&
                            mAttributeValuesList.size() < 1)) {
                        mAttributeValues
                            .setError(getString(R.string.layer_editor_attribute_dictionary_zero_items_error));
                        // Puts the toast at the dictionary button's vertical screen position so
                        // the message appears near the field it is about.
                        int[] loc = new int[2];
                        mAttributeValues.getLocationOnScreen(loc);
                        Toast errorToast = Toast.makeText(
                            getActivity(),
                            R.string.layer_editor_attribute_dictionary_zero_items_error,
                            Toast.LENGTH_LONG);
                        errorToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, loc[1]);
                        errorToast.show();
                        success = false;
                    } else {
                        mAttributeValues.setError(null);
                    }
                }
            }
        }
        return success;
    }

    /**
     * Checked before super.onAttach, so a wrong host fails early with IllegalStateException.
     */
    @Override
    public void onAttach(Activity activity) {
        if (!(activity instanceof OnAttributeChangeListener)) {
            throw new IllegalStateException(
                    "Activity have to implement OnAttributeValuesChangeListener");
        }
        setOnAttributeChangeListener((OnAttributeChangeListener) activity);
        super.onAttach(activity);
    }

    /**
     * Opens the dictionary editor with the current entries, if any, the length limit and whether
     * the type is DICTIONARY.
     */
    View.OnClickListener onBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AttributeDictionaryDialog attributeDictionaryDialog = new AttributeDictionaryDialog();
            if (mAttributeValuesList != null) {
                attributeDictionaryDialog.setDictionaryList(mAttributeValuesList);
            }
            Bundle bundle = new Bundle();
            // Relies on the field holding digits; refreshEditDictButtonState disables this button
            // while the field is empty.
            bundle.putInt("attributeLengthKey",
                    Integer.valueOf(mAttributeLength.getText().toString()));
            // The selected type must be set here; the button is enabled only through
            // refreshEditState, which requires a text or dictionary type.
            bundle.putBoolean("attributesIsDictionary",
                mSelectedLayerVectorAttributeType.layerVectorAttributeType.equals(LayerVectorAttributeType.DICTIONARY));
            attributeDictionaryDialog.setArguments(bundle);
            attributeDictionaryDialog.show(getFragmentManager(), AttributeDictionaryDialog.class.getSimpleName());

        }
    };

}
