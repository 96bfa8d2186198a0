/*
 * Builds one input row per survey attribute, with the row type chosen by the attribute type, and
 * moves values between those rows and the attribute objects. inflateAttribute creates the rows.
 * The caller keeps them in a map keyed by attribute name, and validateFields, refreshValuesInViews
 * and readAttributeFields look them up there, so the map needs a view for every attribute those
 * methods process. Editable rows report text changes to the activity as a TextWatcher, and
 * multimedia rows call it back as a SurveyAttributesListener. Values are stored as text on the
 * attribute; a multimedia value is a semicolon-separated list, and its item count is what gets
 * shown and checked.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.DatePicker;
import pl.com.norveno.android.libs.commons.views.SearchableDropDownAutoComplete;
import pl.com.norveno.android.libs.commons.views.TimePickerField;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * This class holds methods for creating views of survey attributes.
 *
 */
public class SurveyAttributesViewHelper {

    /**
     * Prepare view for one attribute.
     */
    public static View inflateAttribute(Activity activity, LayerAttributeValue attribute, boolean readOnlyMode) {
        // This check runs before any row is built, so an activity that is not a TextWatcher fails
        // even in read-only mode, where no listener is ever added.
        if (!(activity instanceof TextWatcher)) {
            throw new IllegalArgumentException("Activity must implement TextWatcher");
        }
        View view;
        // Each case inflates a layout whose field has a type-specific id, and the other methods
        // find the field by that id, so each type must keep its id. PHOTO, MOVIE and RECORD share
        // one multimedia row, and any other type throws.
        switch (attribute.getAttrType()) {
        case STRING:
            view = prepareStringView(activity, attribute, readOnlyMode);
            break;
        case INTEGER:
            view = prepareIntegerView(activity, attribute, readOnlyMode);
            break;
        case DOUBLE:
            view = prepareDoubleView(activity, attribute, readOnlyMode);
            break;
        case DATE:
            view = prepareDateView(activity, attribute, readOnlyMode);
            break;
        case TIME:
            view = prepareTimeView(activity, attribute, readOnlyMode);
            break;
        case PHOTO:
        case MOVIE:
        case RECORD:
            view = prepareMultimediaView(activity, attribute, readOnlyMode);
            break;
        case DICTIONARY:
            view = prepareDictionaryView(activity, attribute, readOnlyMode);
            break;
        default:
            throw new IllegalArgumentException("Unknown view type");
        }

        ((TextView)view.findViewById(R.id.survey_attribute_edit_title)).setText(attribute.getAttrDescription());
        return view;
    }

    /**
     * Method validate required attributes and display visual error informations.
     *
     * @return This method return true if all required fields has non empty values
     */
    public static boolean validateFields(HashMap<String, View> attributeViews, ArrayList<LayerAttributeValue> layerAttributes) {
        // Failures are collected over all attributes instead of returning at the first one, so one
        // pass shows the error marker on every failing row and hides it on every passing row.
        boolean hasError = false;
        for (LayerAttributeValue attribute: layerAttributes) {
            // Jak są niekompatybilne to nie ma co sprawdzać
            if (attribute.getAttrType().visible && attribute.isVisible() && (attribute.isRequired() || LayerVectorAttributeType.DICTIONARY.equals(attribute.getAttrType()))) {
                // The view must exist in the map; a missing entry makes the first findViewById
                // throw NullPointerException.
                View view = attributeViews.get(attribute.getAttrName());
                switch (attribute.getAttrType()) {
                case STRING:
                    String text;
                    // This mirrors prepareStringView: a non-empty dictionary means the row holds a
                    // drop-down rather than an EditText, so the text is read from that field.
                    if (attribute.getAttrDictionary() == null || attribute.getAttrDictionary().size() <= 0) {
                        EditText editText = (EditText) view.findViewById(R.id.survey_attribute_edit_string_value);
                        text = editText.getText().toString();
                    } else {
                        SearchableDropDownAutoComplete dropDownField = (SearchableDropDownAutoComplete) view.findViewById(R.id.survey_attribute_choice_value);
                        text = dropDownField.getText().toString();
                    }
                    if (StringUtils.isNullOrEmpty(text)) {
                        view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
                        hasError = true;
                    } else {
                        // INVISIBLE, unlike GONE, keeps the error view's space in the layout.
                        view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
                    }
                    break;
                case INTEGER:
                    EditText editText = (EditText) view.findViewById(R.id.survey_attribute_edit_int_value);
                    String number = editText.getText().toString();
                    if (StringUtils.isNullOrEmpty(number)) {
                        view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
                        hasError = true;
                    } else {
                        view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
                    }
                    break;
                case DOUBLE:
                    EditText editTextValue = (EditText) view.findViewById(R.id.survey_attribute_edit_double_value);
                    String value = editTextValue.getText().toString();
                    if (StringUtils.isNullOrEmpty(value)) {
                        view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
                        hasError = true;
                    } else {
                        view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
                    }
                    break;
                case DATE:
                    DatePicker datePicker = (DatePicker) view.findViewById(R.id.survey_attribute_date_value);
                    if (StringUtils.isNullOrEmpty(datePicker.getText().toString())) {
                        view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
                        hasError = true;
                    } else {
                        view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
                    }
                    break;
                case TIME:
                    TimePickerField timePicker = (TimePickerField) view.findViewById(R.id.survey_attribute_time_value);
                    // Time is checked through its 24-hour text, the same form readAttributeFields
                    // stores.
                    if (StringUtils.isNullOrEmpty(timePicker.getTimeIn24())) {
                        view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
                        hasError = true;
                    } else {
                        view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
                    }
                    break;
                case PHOTO:
                case MOVIE:
                case RECORD:
                    // Multimedia is judged by the stored value, not by the view. For example,
                    // "a.jpg;b.jpg" gives "2" and passes, while null or "" gives "0" and fails.
                    if (Integer.valueOf(prepareNumerOfElements(attribute.getAttrTextValue())) > 0) {
                        view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
                    } else {
                        view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
                        hasError = true;
                    }
                    break;
                case DICTIONARY:
                    SearchableDropDownAutoComplete dropDownField = (SearchableDropDownAutoComplete) view.findViewById(R.id.survey_attribute_choice_value);
                    String dicText = dropDownField.getText().toString();
                    // The required case sets its own message text, because the same error view
                    // also shows the not-in-dictionary message below.
                    if (attribute.isRequired()) {
                        if (StringUtils.isNullOrEmpty(dicText)) {
                            ((TextView)(view.findViewById(R.id.survey_attribute_required_error))).setText(R.string.attribute_item_required);
                            view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
                            hasError = true;
                        } else {
                            view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
                        }
                    }
                    // Membership is checked only while no error has been found so far in this
                    // pass. isValueValid decides whether the text is an allowed item, and a
                    // failure switches the error view to the not-in-dictionary message.
                    if (!hasError) {
                        if (dropDownField.isValueValid()) {
                            view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
                        } else {
                            ((TextView)(view.findViewById(R.id.survey_attribute_required_error))).setText(R.string.attribute_item_not_dictionary);
                            view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
                            hasError = true;
                        }
                    }
                    break;
                }
            }
        }
        // Returns true when no checked row failed, including when the list is empty or no
        // attribute qualifies.
        return !hasError;
    }

    /**
     * This method refresh all attribute values in their views.
     */
    public static void refreshValuesInViews(Activity activity, HashMap<String, View> attributeViews, ArrayList<LayerAttributeValue> layerAttributes) {
        // Writes each attribute's stored text back into its field, the reverse of
        // readAttributeFields. Multimedia attributes are skipped, so their counter keeps the value
        // set at inflation.
        for (LayerAttributeValue attribute: layerAttributes) {
            // Jak są niekompatybilne to nie ma co sprawdzać
            if (attribute.getAttrType().visible && attribute.isVisible() && !LayerVectorAttributeType.isMultimediaAttribute(attribute.getAttrType())) {
                View view = attributeViews.get(attribute.getAttrName());
                switch (attribute.getAttrType()) {
                case STRING:
                    // This uses the same dictionary test as prepareStringView, so it finds the
                    // field that was actually inflated.
                    if (attribute.getAttrDictionary() != null && attribute.getAttrDictionary().size() > 0) {
                        SearchableDropDownAutoComplete choiceValues = (SearchableDropDownAutoComplete) view.findViewById(R.id.survey_attribute_choice_value);
                        choiceValues.setText(attribute.getAttrTextValue());
                    } else {
                        EditText editText = (EditText) view.findViewById(R.id.survey_attribute_edit_string_value);
                        editText.setText(attribute.getAttrTextValue());
                    }
                    break;
                case INTEGER:
                    EditText editIntText = (EditText) view.findViewById(R.id.survey_attribute_edit_int_value);
                    editIntText.setText(attribute.getAttrTextValue());
                    break;
                case DATE:
                    DatePicker datePicker = (DatePicker) view.findViewById(R.id.survey_attribute_date_value);
                    // setDateToDatePicker ignores null or empty text, so an empty stored date
                    // leaves the picker showing its current date.
                    setDateToDatePicker(activity, datePicker, attribute.getAttrTextValue());
                    break;
                case TIME:
                    TimePickerField timePicker = (TimePickerField) view.findViewById(R.id.survey_attribute_time_value);
                    // An empty stored time leaves the field unchanged rather than clearing it.
                    if (!StringUtils.isNullOrEmpty(attribute.getAttrTextValue())) {
                        timePicker.setTime(attribute.getAttrTextValue());
                    }
                    break;
                case DICTIONARY:
                    SearchableDropDownAutoComplete choiceValues = (SearchableDropDownAutoComplete) view.findViewById(R.id.survey_attribute_choice_value);
                    choiceValues.setText(attribute.getAttrTextValue());
                    break;
                case DOUBLE:
                    EditText editDoubleText = (EditText) view.findViewById(R.id.survey_attribute_edit_double_value);
                    editDoubleText.setText(attribute.getAttrTextValue());
                    break;
                }
            }
        }
    }

    /**
     * This method read all attribute views and save values in attributes.
     */
    public static void readAttributeFields(HashMap<String, View> attributeViews, ArrayList<LayerAttributeValue> layerAttributes) {
        // Copies each field's text into its attribute. String, date and dictionary text is
        // trimmed, while integer and double text is stored exactly as typed, with no trimming or
        // parsing.
        for (LayerAttributeValue attribute: layerAttributes) {
            // Jak są niekompatybilne to nie ma co sprawdzać
            if (attribute.getAttrType().visible && attribute.isVisible() && !LayerVectorAttributeType.isMultimediaAttribute(attribute.getAttrType())) {
                View view = attributeViews.get(attribute.getAttrName());
                switch (attribute.getAttrType()) {
                case STRING:
                    if (attribute.getAttrDictionary() != null && attribute.getAttrDictionary().size() > 0) {
                        SearchableDropDownAutoComplete choiceValues = (SearchableDropDownAutoComplete) view.findViewById(R.id.survey_attribute_choice_value);
                        attribute.setAttrTextValue(choiceValues.getText().toString().trim());
                    } else {
                        EditText editText = (EditText) view.findViewById(R.id.survey_attribute_edit_string_value);
                        attribute.setAttrTextValue(editText.getText().toString().trim());
                    }
                    break;
                case INTEGER:
                    EditText editIntText = (EditText) view.findViewById(R.id.survey_attribute_edit_int_value);
                    attribute.setAttrTextValue(editIntText.getText().toString());
                    break;
                case DATE:
                    DatePicker datePicker = (DatePicker) view.findViewById(R.id.survey_attribute_date_value);
                    attribute.setAttrTextValue(datePicker.getText().toString().trim());
                    break;
                case TIME:
                    TimePickerField timePicker = (TimePickerField) view.findViewById(R.id.survey_attribute_time_value);
                    // The 24-hour form stored here is what refreshValuesInViews later passes back
                    // to setTime.
                    attribute.setAttrTextValue(timePicker.getTimeIn24());
                    break;
                case DICTIONARY:
                    SearchableDropDownAutoComplete choiceValues = (SearchableDropDownAutoComplete) view.findViewById(R.id.survey_attribute_choice_value);
                    attribute.setAttrTextValue(choiceValues.getText().toString().trim());
                    break;
                case DOUBLE:
                    EditText editDoubleText = (EditText) view.findViewById(R.id.survey_attribute_edit_double_value);
                    attribute.setAttrTextValue(editDoubleText.getText().toString());
                    break;
                }
            }
        }
    }

    /**
     * This row differs from the dictionary variant of a STRING row only by the
     * setFromListOnly(true) call.
     */
    private static View prepareDictionaryView(Activity activity, LayerAttributeValue attribute, boolean readOnlyMode) {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.save_survey_choice_row, null);
        SearchableDropDownAutoComplete choiceValues = (SearchableDropDownAutoComplete) view.findViewById(R.id.survey_attribute_choice_value);
        choiceValues.setFromListOnly(true);
        choiceValues.setAdapter(new ArrayAdapter<String>(activity, R.layout.autocomplete_dropdown_item, attribute.getAttrDictionary()));
        choiceValues.setText(attribute.getAttrTextValue());
        // Read-only fields are disabled and get no listener, so only editable fields notify the
        // activity of changes.
        if (readOnlyMode) {
            choiceValues.setEnabled(false);
        } else {
            choiceValues.addTextChangedListener((TextWatcher)activity);
        }
        choiceValues.setFocusableInTouchMode(true);
        return view;
    }

    /**
     * String attribute with a dictionary gets a drop-down with suggestions, otherwise a plain text field.
     */
    private static View prepareStringView(Activity activity, LayerAttributeValue attribute, boolean readOnlyMode) {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View view;
        if (attribute.getAttrDictionary() != null && attribute.getAttrDictionary().size() > 0) {
            view = layoutInflater.inflate(R.layout.save_survey_choice_row, null);
            SearchableDropDownAutoComplete choiceValues = (SearchableDropDownAutoComplete) view.findViewById(R.id.survey_attribute_choice_value);
            choiceValues.setAdapter(new ArrayAdapter<String>(activity, R.layout.autocomplete_dropdown_item, attribute.getAttrDictionary()));
            // Here the text is set before the listener is added, so loading the stored value does
            // not reach the activity's TextWatcher, unlike the plain-text branch below.
            choiceValues.setText(attribute.getAttrTextValue());
            if (readOnlyMode) {
                choiceValues.setEnabled(false);
            } else {
                choiceValues.addTextChangedListener((TextWatcher)activity);
            }
            choiceValues.setFocusableInTouchMode(true);
        } else {
            view = layoutInflater.inflate(R.layout.save_survey_text_row, null);
            EditText editText = (EditText) view.findViewById(R.id.survey_attribute_edit_string_value);
            if (readOnlyMode) {
                editText.setEnabled(false);
            } else {
                editText.addTextChangedListener((TextWatcher)activity);
            }
            // The text is set after the listener, so the watcher sees the initial value. The
            // length filter is added after the text, so a stored value already longer than the
            // limit is not cut.
            editText.setText(attribute.getAttrTextValue());
            // A maximum length of zero or less means no limit is applied.
            if (attribute.getAttrMaxLength() > 0) {
                setLengthFilter(activity, editText, attribute.getAttrMaxLength());
            }
        }
        return view;
    }

    private static View prepareIntegerView(Activity activity, LayerAttributeValue attribute, boolean readOnlyMode) {
        View view = activity.getLayoutInflater().inflate(R.layout.save_survey_int_row, null);
        EditText editText = (EditText) view.findViewById(R.id.survey_attribute_edit_int_value);
        if (readOnlyMode) {
            editText.setEnabled(false);
        } else {
            editText.addTextChangedListener((TextWatcher)activity);
        }
        // As in the plain-text row, the text is set after the listener is attached, so the
        // activity is notified of the initial value.
        editText.setText(attribute.getAttrTextValue());
        return view;
    }

    private static View prepareDoubleView(Activity activity, LayerAttributeValue attribute, boolean readOnlyMode) {
        View view = activity.getLayoutInflater().inflate(R.layout.save_survey_double_row, null);
        EditText editTextD = (EditText) view.findViewById(R.id.survey_attribute_edit_double_value);
        if (readOnlyMode) {
            editTextD.setEnabled(false);
        } else {
            editTextD.addTextChangedListener((TextWatcher)activity);
        }
        editTextD.setText(attribute.getAttrTextValue());
        return view;
    }

    private static View prepareDateView(Activity activity, LayerAttributeValue attribute, boolean readOnlyMode) {
        View view = activity.getLayoutInflater().inflate(R.layout.save_survey_date_row, null);
        DatePicker datePicker = (DatePicker) view.findViewById(R.id.survey_attribute_date_value);
        // The stored date is applied before the listener is attached, so loading it does not
        // notify the activity.
        setDateToDatePicker(activity, datePicker, attribute.getAttrTextValue());
        if (readOnlyMode) {
            datePicker.setEnabled(false);
        } else {
            datePicker.addTextChangedListener((TextWatcher)activity);
        }
        return view;
    }

    private static View prepareTimeView(Activity activity, LayerAttributeValue attribute, boolean readOnlyMode) {
        View view = activity.getLayoutInflater().inflate(R.layout.save_survey_time_row, null);
        TimePickerField timePicker = (TimePickerField) view.findViewById(R.id.survey_attribute_time_value);
        // Unlike refreshValuesInViews, this calls setTime without an empty check, so
        // TimePickerField handles null or empty text itself.
        timePicker.setTime(attribute.getAttrTextValue());
        if (readOnlyMode) {
            timePicker.setEnabled(false);
        } else {
            timePicker.addTextChangedListener((TextWatcher)activity);
        }
        return view;
    }

    private static View prepareMultimediaView(final Activity activity, final LayerAttributeValue attribute, boolean readOnlyMode) {
        // The activity must implement SurveyAttributesListener in addition to the TextWatcher
        // check in inflateAttribute, even though no text listener is attached to this row.
        if (!(activity instanceof SurveyAttributesListener)) {
            throw new IllegalArgumentException("Activity must implement SurveyAttributesListener");
        }
        View view = activity.getLayoutInflater().inflate(R.layout.save_survey_multimedia_row, null);
        // Clicking the row opens the attribute's items in both modes; read-only mode only hides
        // the add button.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SurveyAttributesListener)activity).openMultimediaAttribute(attribute);
            }
        });
        ImageButton multimediaAddButton = (ImageButton) view.findViewById(R.id.survey_multimedia_add);
        multimediaAddButton.setVisibility(readOnlyMode ? View.GONE : View.VISIBLE);
        multimediaAddButton.setFocusable(false);
        multimediaAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SurveyAttributesListener)activity).addNewMultimediaItem(attribute);
            }
        });
        ImageView multimediaIcon = (ImageView) view.findViewById(R.id.survey_multimedia_icon);
        // The icon is chosen by type. Only PHOTO, MOVIE and RECORD reach this method from
        // inflateAttribute, so one of these branches always applies.
        if (LayerVectorAttributeType.PHOTO.equals(attribute.getAttrType())) {
            multimediaIcon.setImageResource(R.drawable.ic_action_picture);
        } else if (LayerVectorAttributeType.MOVIE.equals(attribute.getAttrType())) {
            multimediaIcon.setImageResource(R.drawable.ic_action_video);
        } else if (LayerVectorAttributeType.RECORD.equals(attribute.getAttrType())) {
            multimediaIcon.setImageResource(R.drawable.ic_action_mic);
        }
        TextView multimediaCounter = (TextView) view.findViewById(R.id.survey_multimedia_items_counter);
        // The counter is set only here. Because refreshValuesInViews skips multimedia, a changed
        // value shows only when the row is inflated again.
        multimediaCounter.setText(prepareNumerOfElements(attribute.getAttrTextValue()));
        return view;
    }

    private static String prepareNumerOfElements(String value) {
        // Counts separators plus one: "a;b;c" gives "3", and "a;" gives "2" because every
        // separator counts. The result is a String for the counter text, and validateFields parses
        // it back with Integer.valueOf.
        return StringUtils.isNullOrEmpty(value) ? "0" : String.valueOf(StringUtils.countOccurrences(value, ';') + 1);
    }

    private static void setLengthFilter(final Activity activity, EditText editText, final int maxLength) {
        // This replaces any filters the EditText already had. LengthFilter returns null when the
        // edit fits and the kept part otherwise, so a non-null result means input was cut. For
        // example, with a limit of 5 and "abcd" present, typing "ef" keeps "e" and raises the
        // toast and vibration.
        editText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLength){
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {
                CharSequence res = super.filter(source, start, end, dest, dstart, dend);
                if (res != null) {
                    Toast.makeText(
                            activity,
                            String.format(Locale.ENGLISH, activity.getString(R.string.gps_measurment_save_layer_fieldLimit), maxLength),
                            Toast.LENGTH_SHORT)
                            .show();
                    lengthExceeded(activity);
                }
                return res;
            }
        }});
    }

    private static void lengthExceeded(Activity activity) {
        Vibrator v = (Vibrator)activity.getSystemService(Activity.VIBRATOR_SERVICE);
        // There is no initial delay, then 20 ms on and 120 ms off three times, giving three short
        // pulses; -1 means the pattern does not repeat.
        v.vibrate(new long[]{0, 20, 120, 20, 120, 20, 120}, -1);
    }

    /**
     * This method set date to DatePicker from string.
     */
    private static void setDateToDatePicker(Activity activity, DatePicker datePicker, String dateInText) {
        if (!StringUtils.isNullOrEmpty(dateInText)) {
            // The pattern comes from the date_format string resource and uses the default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat(activity.getString(R.string.date_format));
            try {
                Date date = dateFormat.parse(dateInText);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // The zero-based Calendar.MONTH is passed to setDate unchanged, for example 0 for
                // January.
                datePicker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                datePicker.updateText();
            } catch (ParseException e) {
                // Text that cannot be parsed clears the picker instead of throwing, while null or
                // empty input leaves the picker untouched.
                datePicker.setText("");
                e.printStackTrace();
            }
        }
    }
}
