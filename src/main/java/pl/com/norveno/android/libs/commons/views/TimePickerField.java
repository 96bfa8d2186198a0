package pl.com.norveno.android.libs.commons.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.R;

/**
 * Time field: a tap opens a time dialog and the chosen time is shown as HH:mm (24-hour). With
 * setTimeNow (attribute) it starts at the current time.
 */
public class TimePickerField extends TextView {

	private int hour = -1;
	private int minute = -1;

	public TimePickerField(Context context) {
		this(context, null);
	}

	public TimePickerField(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setFocusable(false);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimePickerField);
		boolean setTimeNow;
		try {
			setTimeNow = a.getBoolean(R.styleable.TimePickerField_setTimeNow, false);
		} finally {
			a.recycle();
		}
		if (setTimeNow) {
			Calendar now = Calendar.getInstance();
			setTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		}
	}

	public void setTime(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
		setText(getTimeIn24());
	}

	/**
	 * @param time "HH:mm" (seconds, if any, are ignored); null, empty or unreadable text empties
	 *             the field
	 */
	public void setTime(String time) {
		String[] parts = time == null ? new String[0] : time.trim().split(":");
		try {
			setTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
		} catch (RuntimeException e) {
			hour = -1;
			minute = -1;
			setText("");
		}
	}

	/**
	 * @return the time as HH:mm, or an empty string when no time is set
	 */
	public String getTimeIn24() {
		return hour < 0 ? "" : String.format(Locale.US, "%02d:%02d", hour, minute);
	}

	@Override
	public boolean performClick() {
		if (isEnabled()) {
			Calendar now = Calendar.getInstance();
			new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int h, int m) {
					setTime(h, m);
				}
			}, hour < 0 ? now.get(Calendar.HOUR_OF_DAY) : hour, hour < 0 ? now.get(Calendar.MINUTE) : minute, true).show();
		}
		return super.performClick();
	}
}
