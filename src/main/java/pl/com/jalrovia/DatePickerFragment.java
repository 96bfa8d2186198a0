/*
 * Date picker dialog bound to a TextView that holds a date as yyyy-MM-dd text. onCreateDialog
 * seeds the picker from that text, or from today when it is empty. onDateSet writes the chosen
 * date back into the same view, zero-padded. Without a view, no dialog is shown.
 */
package pl.com.jalrovia;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{

    /**
     * Target field; it is cast to TextView both when reading and when writing.
     */
    View view;

    public DatePickerFragment(){
        super();
    }

    public DatePickerFragment(View view){
        super();
        this.view = view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Start from the field's date, or today's date if the field is empty

        Dialog dialog = null;
        // With no target (the no-argument constructor) the fragment returns a null dialog and
        // turns dialog display off.
        if (view == null){
            setShowsDialog(false);
        } else {
            int year = 0, month = 0, day = 0;
            View tmpPickerFr = (View) view.getParent();
            // If the view has no parent, or the text fails to parse, year, month and day stay 0
            // and the picker opens on those values.
            if (tmpPickerFr != null){
                TextView tvFrom = (TextView) view;
                Calendar c = Calendar.getInstance();
                try {
                    if (tvFrom.getText().toString().isEmpty()) {
                        c = Calendar.getInstance();
                        year = c.get(Calendar.YEAR);
                        month = c.get(Calendar.MONTH);
                        day = c.get(Calendar.DAY_OF_MONTH);
                    } else {
                        String myDate = tvFrom.getText().toString();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        // SimpleDateFormat throws ParseException on text not matching yyyy-MM-dd;
                        // the catch only logs it.
                        Date date = sdf.parse(myDate);
                        c.setTime(date);
                        year = c.get(Calendar.YEAR);
                        month = c.get(Calendar.MONTH);
                        day = c.get(Calendar.DAY_OF_MONTH);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        String sMonth;
        // DatePicker months are zero-based, so one is added before padding: month index 2 becomes
        // "03", and day 5 becomes "05".
        if((month + 1) > 9)
            sMonth = Integer.toString(month+1);
        else
            sMonth = "0"+Integer.toString(month+1);
        String sDay;
        if(day > 9)
            sDay = Integer.toString(day);
        else
            sDay = "0"+Integer.toString(day);
        TextView tvFrom = (TextView) this.view;
        tvFrom.setText(year + "-" + sMonth + "-" + sDay);
    }
}
