/*
 * Lets the user pick a range of years, each from 1970 to 2099, with two NumberPickers. The pickers
 * start at the years given to setPreviouslyPickedYears. Pressing Save reports the range through
 * the YearsPicked callback and closes the dialog only when the start year is not after the end
 * year; otherwise an error is shown and the dialog stays open. The callback and the starting years
 * must be set before the dialog is shown.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import java.util.Calendar;

import pl.com.norveno.android.libs.mlas.R;

public class SilpYearsPickerDialog extends DialogFragment {

	private static final String TAG = SilpYearsPickerDialog.class.getSimpleName();
	
	private NumberPicker yearFromPicker;
	private NumberPicker yearToPicker;
	private YearsPicked yearsFeedback; 
	
	private static int MAX_YEAR = 2099;
	private static int MIN_YEAR = 1970;
	
	private int yearFrom;
	private int yearTo;
	
	/**
	 * The implementation receives the picked years only after the range check, so yearFrom is
	 * never greater than yearTo.
	 */
	public interface YearsPicked {
		public void onYearsPicked(int yearFrom, int yearTo);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.silp_data_tab_year_range_title);
		builder.setNeutralButton(R.string.save, null);
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.silp_year_picker, null);
		
		int yearNow = Calendar.getInstance().get(Calendar.YEAR);
		
		yearFromPicker = (NumberPicker)view.findViewById(R.id.silp_data_tab_import_date_from);
		yearFromPicker.setMinValue(MIN_YEAR);
		yearFromPicker.setMaxValue(MAX_YEAR);
		// The current year set here is immediately overwritten by the stored values below.
		yearFromPicker.setValue(yearNow);
		
		yearToPicker = (NumberPicker)view.findViewById(R.id.silp_data_tab_import_date_to);
		yearToPicker.setMinValue(MIN_YEAR);
		yearToPicker.setMaxValue(MAX_YEAR);
		yearToPicker.setValue(yearNow);
		
		builder.setView(view);
		
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface d) {
				// The click handler is set in onShow because the button only exists once the
				// dialog is shown. The null listener given in the builder means a failed check
				// does not close the dialog.
				Button b = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// The check is inclusive, so a single year such as 2015–2015 is accepted.
						if (isRangeCorrect(yearFromPicker.getValue(), yearToPicker.getValue())) {
							yearsFeedback.onYearsPicked(yearFromPicker.getValue(), yearToPicker.getValue());
							dialog.dismiss();
						} else {
							showIncorrectRangeDialog();
						}
					}
				});
			}
		});
		
		// These are int fields, so they stay 0 if setPreviouslyPickedYears was not called first.
		yearFromPicker.setValue(yearFrom);
		yearToPicker.setValue(yearTo);
		
		return dialog;
	}
	
	private void showIncorrectRangeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_action_warning);
		builder.setTitle(R.string.dialog_title_error);
		builder.setMessage(R.string.silp_data_tab_year_range_incorrect);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}
	
	/**
	 * The callback is called without a null check, so it must be set before Save is pressed.
	 */
	public void setYearsPickedFeedback(YearsPicked feedback) {
		yearsFeedback = feedback;
	}
	
	public void setPreviouslyPickedYears(int yearFrom, int yearTo) {
		this.yearFrom = yearFrom;
		this.yearTo = yearTo;
	}
	
	private boolean isRangeCorrect(int yearFrom, int yearTo) {
		return yearFrom <= yearTo;
	}
	
}
