/*
 * List adapter over GpsAlertValue items that shows each row's displayValue and highlights the row
 * whose value equals the current selection. The selection starts at the first item and is changed
 * through setSelectedValue, which OnAlertValueSelected calls on a tap.
 * getDisplayValueForSelectedValue turns the selection back into display text.
 */
package pl.com.norveno.android.libs.mlas.activities.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class PredefinedValuesAdapter<T> extends ArrayAdapter<GpsAlertValue<T>> {

    private T selectedValue;
    private final int transparentColor;
    private final int selectedColor;

    public PredefinedValuesAdapter(Context context, List<GpsAlertValue<T>> values) {
        super(context, android.R.layout.simple_list_item_1, android.R.id.text1);
        // At least one value is required, because both the default selection and the fallback
        // display value read item 0.
        if (values == null || values.isEmpty()) {
            throw new RuntimeException("Cannot instantiate adapter without any values");
        }
        addAll(values);
        selectedValue = values.get(0).value;
        // Both colours are resolved once here and reused for every row.
        transparentColor = context.getResources().getColor(android.R.color.transparent);
        selectedColor = context.getResources().getColor(android.R.color.background_light);
    }

    public void setSelectedValue(T newValue) {
        selectedValue = newValue;
    }

    public String getDisplayValueForSelectedValue() {
        for (int pos = 0; pos < getCount(); pos++) {
            GpsAlertValue<T> gpsAlertValue = getItem(pos);
            // Matching uses equals on the raw values, so Integer 5 and Float 5.0 do not match.
            if (gpsAlertValue.value.equals(selectedValue)) {
                return gpsAlertValue.displayValue;
            }
        }
        return getItem(0).displayValue; // Default first
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView fills text1 from the item's toString; the next lines overwrite it with
        // displayValue.
        View view = super.getView(position, convertView, parent);
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        GpsAlertValue<T> item = getItem(position);
        tv.setText(item.displayValue);
        // Each branch sets a background, so a recycled convertView does not keep the highlight of
        // a row it showed earlier.
        if (item.value.equals(selectedValue)) {
            view.setBackgroundColor(selectedColor);
        } else {
            view.setBackgroundColor(transparentColor);
        }
        return view;
    }
}
