/*
 * Handles a tap on a row of predefined alert values: the tapped value's display text goes into the
 * label, the adapter records it as the selection, and the raw value is saved in the private shared
 * preferences named pkgName under the key paramName.
 */
package pl.com.norveno.android.libs.mlas.activities.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

public class OnAlertValueSelected<T> implements android.widget.AdapterView.OnItemClickListener {

    private final String pkgName;
    private final TextView valueLabel;
    private final String paramName;

    public OnAlertValueSelected(String pkgName, TextView valueLabel, String paramName) {
        this.pkgName = pkgName;
        this.valueLabel = valueLabel;
        this.paramName = paramName;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        @SuppressWarnings("unchecked")
        PredefinedValuesAdapter<T> adapter = (PredefinedValuesAdapter<T>) parent.getAdapter();
        GpsAlertValue<T> value = adapter.getItem(position);
        valueLabel.setText(value.displayValue);
        adapter.setSelectedValue(value.value);
        Context context = parent.getContext();
        SharedPreferences.Editor edit = context.getSharedPreferences(pkgName, Context.MODE_PRIVATE).edit();
        // Only Float and Integer values are written, matched by exact class; for any other type
        // the label and selection still change but apply commits an empty edit.
        if (value.value.getClass().equals(Float.class)) {
            edit.putFloat(paramName, (Float) value.value);
        } else if (value.value.getClass().equals(Integer.class)) {
            edit.putInt(paramName, (Integer) value.value);
        }
        edit.apply();
    }
}
