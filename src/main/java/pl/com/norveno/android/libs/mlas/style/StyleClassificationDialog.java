/*
 * Dialog where the user picks an attribute column, a number of classes and a color gradient; on OK
 * it hands a ClassificationSettings to the hosting LayerStyleActivity. Arguments supply the column
 * names, the layer data table name and, optionally, earlier settings used to prefill the fields.
 * Choosing a column asks AMLDatabase for its unique-value count and rebuilds the class-count
 * dropdown as "1" up to that count, capped at 15. Every change to either field reruns
 * validateInputs. The gradient position and both texts go into instance state and are restored
 * when the dialog is recreated.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.commons.views.GradientArrayAdapter;
import pl.com.norveno.android.libs.commons.views.SelectViewAutoComplete;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleActivity;

public
class StyleClassificationDialog extends DialogFragment implements View.OnClickListener{
    /**
     * Argument key for the attribute table whose unique values are counted for a column.
     */
    private static final String LAYER_DATA_TABLE_NAME = "layerDataTableName";

    /**
     * Keys under which onSaveInstanceState stores the gradient position, column text and
     * class-count text, and onCreateView reads them back.
     */
    private static String gradientPosition = "CLASSIFICATION_DIALOG_GRADIENT_POSITION";
    private static String CLASSIFICATION_COLUMN_NAME = "CLASSIFICATION_COLUMN_NAME";
    private static String CLASSIFICATION_COLUMN_NUMBERS = "CLASSIFICATION_COLUMN_NUMBERS";

    Bundle extras;

    ClearableInstantAutoComplete columnNumber;
    private ArrayAdapter<String> columnNumberAdapter;
    SelectViewAutoComplete color;
    ClearableInstantAutoComplete column;
    GradientArrayAdapter adapter;
    private ArrayAdapter<String> columnAdapter;
    /**
     * Kept in a field so onDestroyView can detach this watcher from column.
     */
    TextWatcher textWatcher;

    @Override
    public void onDestroy() {
        // Closes the gradient selector's popup before the fragment is destroyed.
        color.closePopup();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(gradientPosition, color.getSelectedPosition());
        outState.putString(CLASSIFICATION_COLUMN_NAME, column.getText().toString());
        outState.putString(CLASSIFICATION_COLUMN_NUMBERS, columnNumber.getText().toString());
    }

    @Override
    public void onDestroyView() {
        column.removeTextChangedListener(textWatcher);
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must contain the "style_column_names" list, and the host activity must be
        // a LayerStyleActivity, or the cast throws ClassCastException.
        extras = getArguments();
        LayerStyleActivity styles = ((LayerStyleActivity) getActivity());
        getDialog().setTitle(getString(R.string.style_classification));
        View view = inflater.inflate(R.layout.style_classification_dialog, null, false);

        columnNumber = (ClearableInstantAutoComplete) view.findViewById(R.id.style_classification_column_number);
        // Starts empty and is replaced once a column is known.
        columnNumberAdapter = new ArrayAdapter<String>(getActivity(), R.layout.dropdown_item, new ArrayList<String>());
        columnNumber.setAdapter(columnNumberAdapter);

        column = (ClearableInstantAutoComplete) view.findViewById(R.id.style_classification_column);
        columnAdapter = new ArrayAdapter<String>(getActivity(), R.layout.dropdown_item, extras.
                getStringArrayList("style_column_names"));
        column.setAdapter(columnAdapter);
        view.findViewById(R.id.ok).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);

        color = (SelectViewAutoComplete) view.findViewById(R.id.style_classification_select_gradient);
        adapter = new GradientArrayAdapter(styles);
        color.setAdapter(adapter);

        // Prefill path: sets the column and class-count text from the settings and builds the
        // dropdown from the column's unique count, capped at 15. Example: 40 unique values offers
        // "1".."15", while 3 offers "1","2","3". It then selects the stored gradient and paints
        // the selector with that gradient's drawable.
        if (extras.containsKey("classification_settings")) {
            ClassificationSettings settings = extras.getParcelable("classification_settings");

            column.setText(settings.getColumnName());
            ArrayList<String> numbers = new ArrayList<>();
            columnNumber.setText(String.valueOf(settings.getNumberOfClasses()));
            int number = AMLDatabase.getInstance().getAttributeTableUniqueItemsCountForColumn(
                    extras.getString(LAYER_DATA_TABLE_NAME), settings.getColumnName());
            if (number > 15) number = 15;
            for (int i = 0; i < number; i++) {
                numbers.add(String.valueOf(i + 1));
            }
            columnNumberAdapter = new ArrayAdapter<String>(getActivity(), R.layout.dropdown_item, numbers);
            columnNumber.setAdapter(columnNumberAdapter);
            color.setSelectedPosition(settings.getNumberOfColor());
            // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {
                color.setBackground(adapter.getItem(settings.getNumberOfColor()));
            } else {
                color.setBackgroundDrawable(adapter.getItem(settings.getNumberOfColor()));
            }

            } else {

            // Without stored settings, the saved gradient position is restored after a recreation;
            // on a fresh start the first gradient is shown.
            if (savedInstanceState != null) {
                color.setSelectedPosition(savedInstanceState.getInt(gradientPosition));

                if (Build.VERSION.SDK_INT >= 16) {
                    color.setBackground(adapter.getItem(savedInstanceState.getInt(gradientPosition)));
                } else {
                    color.setBackgroundDrawable(adapter.getItem(savedInstanceState.getInt(gradientPosition)));
                }
            } else {
                if (Build.VERSION.SDK_INT >= 16) {
                    color.setBackground(adapter.getItem(0));
                } else {
                    color.setBackgroundDrawable(adapter.getItem(0));
                }
            }
        }

        // Attached only after the prefill above, so the prefill's setText calls do not fire it.
        // The restore at the end of this method does fire it.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                ArrayList<String> numbers = new ArrayList<>();
                // An empty column clears the class count and leaves its dropdown with no entries.
                if (!s.toString().isEmpty()) {
                    int number = AMLDatabase.getInstance().getAttributeTableUniqueItemsCountForColumn(
                            extras.getString(LAYER_DATA_TABLE_NAME), s.toString());
                    if (number > 15) number = 15;
                    for (int i = 0; i < number; i++) {
                        numbers.add(String.valueOf(i + 1));
                    }
                } else {
                    columnNumber.setText("");
                }
                columnNumberAdapter = new ArrayAdapter<String>(getActivity(), R.layout.dropdown_item, numbers);
                columnNumber.setAdapter(columnNumberAdapter);
                validateInputs();
            }
        };
        column.addTextChangedListener(textWatcher);

        columnNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateInputs();
            }
        });
        // Runs after both watchers are attached, so the restored column text rebuilds the class
        // list and both fields are revalidated. It also overwrites any text prefilled from the
        // settings.
        if (savedInstanceState != null) {
            column.setText(savedInstanceState.getString(CLASSIFICATION_COLUMN_NAME));
            columnNumber.setText(savedInstanceState.getString(CLASSIFICATION_COLUMN_NUMBERS));
        }
        return view;
    }

    /**
     * First hides every compound drawable on both fields. It then marks each empty field with an
     * error and gives each non-empty field a trailing icon, returning true only when both fields
     * have text.
     */
    private boolean validateInputs() {
        boolean isValid = true;

        for (Drawable d : column.getCompoundDrawables()) {
            if (d != null) {
                d.setVisible(false, true);
            }
        }
        for (Drawable d : columnNumber.getCompoundDrawables()) {
            if (d != null) {
                d.setVisible(false, true);
            }
        }

        if (column.getText().toString().isEmpty()) {
            column.setError(getString(R.string.empty_value_error));
            isValid = false;
        } else {

            column.setError(null);
            // A non-empty column gets the ic_clear icon, sized to button_size_drop_down on both
            // sides and at the default icon opacity.
            Drawable check = getResources().getDrawable(R.drawable.ic_clear);
            check.setAlpha(getResources().getInteger(R.integer.default_icon_opacity));
            check.setBounds(0, 0, (int) getResources().getDimension(R.dimen.button_size_drop_down),
                    (int) getResources().getDimension(R.dimen.button_size_drop_down));
            column.setCompoundDrawables(null, null, check, null);
            column.invalidate();

        }

        if (columnNumber.getText().toString().isEmpty()) {
            columnNumber.setError(getString(R.string.empty_value_error));
            isValid = false;
        } else {
            columnNumber.setError(null);
            // The icon keeps its intrinsic size, unlike the column icon.
            Drawable check = getResources().getDrawable(android.R.drawable.presence_offline);
            check.setBounds(0, 0, check.getIntrinsicWidth(), check.getIntrinsicHeight());
            columnNumber.setCompoundDrawables(null, null, check, null);
            columnNumber.invalidate();

        }
        return isValid;
    }

    @Override
    public void onClick(View v) {
        // OK closes the dialog only when validation passes. The class-count text is parsed with
        // Integer.valueOf for both the count and getMoreColors, so non-numeric text throws
        // NumberFormatException here.
        if (v.getId() == R.id.ok) {
            if (validateInputs()) {
                LayerStyleActivity activity = ((LayerStyleActivity) getActivity());
                activity.onStyleSelected(new ClassificationSettings(column.getText().toString(),
                        Integer.valueOf(columnNumber.getText().toString()),
                        color.getMoreColors(Integer.valueOf(columnNumber.getText().toString())),
                        color.getSelectedPosition()));
                this.dismiss();
            }
        } else if (v.getId() == R.id.cancel) {
            // Cancel dismisses the dialog without notifying the activity.
            this.dismiss();
        }
    }
}
