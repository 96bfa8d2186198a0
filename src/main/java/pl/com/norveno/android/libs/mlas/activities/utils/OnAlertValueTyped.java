/*
 * Validates a numeric field as the user types. When the text parses as an integer inside the
 * inclusive range minValue..maxValue, it is stored under paramName in the private shared
 * preferences named pkgName; otherwise the field shows the errorStringRes message. Only
 * afterTextChanged does any work.
 */
package pl.com.norveno.android.libs.mlas.activities.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class OnAlertValueTyped implements TextWatcher {

    private final int minValue;
    private final int maxValue;
    private EditText editText;
    private Integer errorStringRes;
    private final String pkgName;
    private final String paramName;

    public OnAlertValueTyped(EditText editText, String pkgName, String paramName, int minValue, int maxValue, Integer errorStringRes) {
        this.editText = editText;
        this.pkgName = pkgName;
        this.paramName = paramName;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.errorStringRes = errorStringRes;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String value = s.toString();
        if (StringUtils.isNullOrEmpty(value)) {
            // Empty text shows the error and leaves the stored preference as it was.
            editText.setError(editText.getContext().getString(errorStringRes));
        } else {
            int numericValue = 0;
            // Text that does not parse, such as "12a" or a number beyond int range, leaves
            // numericValue at 0, so it is stored when 0 lies inside the range and flagged
            // otherwise.
            try {
                numericValue = Integer.valueOf(value);
            } catch (Exception e) {
            }
            // Bounds are inclusive: with min 1 and max 60, "60" is stored and "61" shows the
            // error.
            if (numericValue >= minValue && numericValue <= maxValue) {
                // Clearing the error removes any message left by earlier invalid input.
                editText.setError(null);
                Context context = editText.getContext();
                SharedPreferences.Editor edit = context.getSharedPreferences(pkgName, Context.MODE_PRIVATE).edit();
                edit.putInt(paramName, numericValue);
                edit.apply();
            } else {
                editText.setError(editText.getContext().getString(errorStringRes));
            }
        }
    }

}
