package pl.com.norveno.android.libs.commons.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.R;

/**
 * Date field: a tap opens a date dialog and the chosen date is shown as yyyy-MM-dd, the text the
 * callers store and query with. With setDateNow (attribute or constructor) it starts at today.
 * It is a plain TextView, not an EditText, so callers can tell it from text inputs.
 */
public class DatePicker extends TextView {

	private int year;
	private int month;
	private int day;

	public DatePicker(Context context) {
		this(context, null, false);
	}

	public DatePicker(Context context, AttributeSet attrs) {
		this(context, attrs, readSetDateNow(context, attrs));
	}

	/**
	 * @param setDateNow true to start with today's date in the field
	 */
	public DatePicker(Context context, AttributeSet attrs, boolean setDateNow) {
		super(context, attrs);
		setClickable(true);
		setFocusable(false);
		Calendar now = Calendar.getInstance();
		setDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		if (setDateNow) {
			updateText();
		}
	}

	private static boolean readSetDateNow(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DatePicker);
		try {
			return a.getBoolean(R.styleable.DatePicker_setDateNow, false);
		} finally {
			a.recycle();
		}
	}

	/**
	 * @param month zero-based, as Calendar gives it
	 */
	public void setDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	/** Writes the set date into the field. */
	public void updateText() {
		setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
	}

	@Override
	public boolean performClick() {
		if (isEnabled()) {
			readDateFromText();
			new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(android.widget.DatePicker view, int y, int m, int d) {
					setDate(y, m, d);
					updateText();
				}
			}, year, month, day).show();
		}
		return super.performClick();
	}

	/** The dialog opens at the date in the field, if it holds one. */
	private void readDateFromText() {
		String[] parts = getText().toString().trim().split("-");
		if (parts.length == 3) {
			try {
				setDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
			} catch (NumberFormatException e) {
				// Not a date: the dialog opens at the last date set.
			}
		}
	}
}
