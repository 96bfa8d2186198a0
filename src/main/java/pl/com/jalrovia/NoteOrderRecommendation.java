/*
 * A form screen adds or edits a recommendation on a note: a completion date, a realization date
 * and free text, where each field is enabled only once the one before it has a value. onCreateView
 * finds the views and attaches text watchers that show clear buttons and enable the next field. It
 * then pre-fills the form from the static NoteOrder.n when the host intent carries "NoteId", or
 * reads the "addressForest" extra otherwise. onClick opens date pickers, checks the date order,
 * and on save picks one of four NotesDatabase calls before finishing the activity. The three date
 * and text views are static, so every instance shares one reference, reassigned by each
 * onCreateView.
 */
package pl.com.jalrovia;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class NoteOrderRecommendation extends Fragment implements View.OnClickListener {
    static EditText etRecommendationContent;
    static TextView tvCompletion,tvDateOfRealization;
    Button bSave, bCancel;
    ImageView bClear1,bClear2,bClear3;
    /**
     * Full address taken from the note details or the "addressForest" extra; the database calls
     * receive it whole, while only its first 10 characters are displayed.
     */
    String address;
    /**
     * Host activity's intent extras, read once in onCreateView and checked again on save to choose
     * between edit and add.
     */
    Bundle extras;

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.note_recommendation, container, false);

        TextView silvicultureAddress = (TextView)view.findViewById(R.id.tvSilvicultureRecommendation);
        silvicultureAddress.setEnabled(false);
        tvCompletion=(TextView)view.findViewById(R.id.tvCompletionDateRecommendation);
        tvCompletion.setOnClickListener(this);
        // These watchers use tvDateOfRealization, bClear1 and other fields assigned further down;
        // that works because no text is set on these views until every view has been looked up.
        tvCompletion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty completion date locks the realization date field and hides its own
                // clear button; a non-empty one unlocks that field.
                if(tvCompletion.getText().toString().isEmpty()) {
                    tvDateOfRealization.setEnabled(false);
                    bClear1.setVisibility(View.GONE);
                }
                else{
                    tvDateOfRealization.setEnabled(true);
                    bClear1.setVisibility(View.VISIBLE);
                }
            }
        });

        tvDateOfRealization=(TextView)view.findViewById(R.id.tvDateOfRealizationRecommendation);
        tvDateOfRealization.setEnabled(false);
        tvDateOfRealization.setOnClickListener(this);
        tvDateOfRealization.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty realization date only hides bClear2 and leaves the content field's
                // enabled state alone; the clear handlers in onClick disable the content field. A
                // non-empty date enables the content field.
                if (tvDateOfRealization.getText().toString().isEmpty()) {
                    if(bClear2.getVisibility()==View.VISIBLE) {
                        bClear2.setVisibility(View.GONE);
                    }
                } else {
                    tvDateOfRealization.setEnabled(true);
                    etRecommendationContent.setEnabled(true);
                    bClear2.setVisibility(View.VISIBLE);
                }
            }
        });

        etRecommendationContent = (EditText)view.findViewById(R.id.etRecommendationContent);
        etRecommendationContent.setEnabled(false);
        etRecommendationContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the clear button for the content follows the text; the field's enabled
                // state is set elsewhere.
                if (etRecommendationContent.getText().toString().isEmpty()) {
                    if (bClear3.getVisibility() == View.VISIBLE) {
                        bClear3.setVisibility(View.GONE);
                    }
                } else if(!etRecommendationContent.getText().toString().isEmpty()){
                    bClear3.setVisibility(View.VISIBLE);
                }
            }
        });

        bSave = (Button)view.findViewById(R.id.bSaveNoteRecommendation);
        bSave.setOnClickListener(this);
        bCancel = (Button)view.findViewById(R.id.bCancelNoteRecommendation);
        bCancel.setOnClickListener(this);

        bClear1 = (ImageView) view.findViewById(R.id.bClearRecommendationCompletionDate);
        bClear1.setOnClickListener(this);
        bClear2 = (ImageView) view.findViewById(R.id.bClearRecommendationDateofRealization);
        bClear2.setOnClickListener(this);
        bClear3 = (ImageView) view.findViewById(R.id.bClearRecommendationContent);
        bClear3.setOnClickListener(this);

        // A "NoteId" extra marks an existing note, whose data is read from the static NoteOrder.n
        // rather than from the extras.
        extras = getActivity().getIntent().getExtras();
        if(extras !=null && extras.containsKey("NoteId")) {
            address=NoteOrder.n.noteDetails.adres;
            // substring(0,10) needs an address of at least 10 characters and throws
            // StringIndexOutOfBoundsException on a shorter one; a 14-character address shows its
            // first 10.
            silvicultureAddress.setText(address.substring(0,10));
            if(NoteOrder.n.noteRecommendationDetails!=null) {
                // These setText calls fire the watchers above, so a stored completion date enables
                // the realization field and shows bClear1, and a stored realization date enables
                // the content field.
                tvCompletion.setText(NoteOrder.n.noteRecommendationDetails.recommendationDate);
                tvDateOfRealization.setText(NoteOrder.n.noteRecommendationDetails.recommendationRealilationDateText);
                etRecommendationContent.setText(NoteOrder.n.noteRecommendationDetails.recommendationNote);
            }
        }
        else {
            // The address is read from the extras twice: once in full for saving and once cut to
            // 10 characters for display.
            address=extras.getString("addressForest");
            String silviculture = extras.getString("addressForest").substring(0,10);
            silvicultureAddress.setText(silviculture);
        }
        return view;
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id==R.id.tvCompletionDateRecommendation){
            // Both date fields open the same picker dialog, built with the clicked view.
            DialogFragment datePicker = new DatePickerFragment(v);
            datePicker.show(getFragmentManager(), "DatePicker");
        }
        else if(id==R.id.tvDateOfRealizationRecommendation){
            DialogFragment datePicker = new DatePickerFragment(v);
            datePicker.show(getFragmentManager(), "DatePicker");
        }
        else if(id==R.id.bSaveNoteRecommendation){
            // Dates are compared as strings, character by character, so the order is chronological
            // only if the text puts the largest unit first with fixed-width parts; for example
            // "10" sorts before "9". An empty realization date skips this check, and a failed
            // check shows a toast and saves nothing.
            if(tvCompletion.getText().toString().compareTo(tvDateOfRealization.getText().toString())>0 && !tvDateOfRealization.getText().toString().isEmpty()){
                Toast.makeText(getActivity(),getResources().getString(R.string.messageRealizationDateBeforeCompletion),Toast.LENGTH_LONG).show();
            }
            else if(tvCompletion.getText().toString().compareTo(NoteOrder.tvControlDate.getText().toString())<0 && !tvCompletion.getText().toString().isEmpty()){
                Toast.makeText(getActivity(),getResources().getString(R.string.messageCompletionDateBeforeControlDate),Toast.LENGTH_LONG).show();
            }
            else {
                // The database is opened only after both checks pass, and it is closed at the end
                // of this branch.
                NotesDatabase db = new NotesDatabase(getActivity());
                db.open();

                // Four outcomes: a completion date with "NoteId" edits the recommendation, a
                // completion date without "NoteId" adds one, and no completion date either edits
                // an existing recommendation, edits the note alone, or adds a plain note.
                if (!tvCompletion.getText().toString().isEmpty()) {
                    if (extras != null && extras.containsKey("NoteId")) {
                        // A note with no recommendation details yet passes -1 as the
                        // recommendation id.
                        int recommendation = -1;
                        if(NoteOrder.n.noteRecommendationDetails!=null){
                            recommendation=NoteOrder.n.noteRecommendationDetails.id;
                        }
                        // The note's own fields come from NoteOrder's static views and fields, so
                        // edits made on the note screen are saved together with the
                        // recommendation; unlike the add call, this call takes no planType.
                        db.editRecommendationToOrder(NoteOrder.n.noteDetails.id, recommendation ,address, NoteOrder.et.getText().toString(), NoteOrder.tvControlDate.getText().toString(), NoteOrder.tvStatus.getText().toString(), NoteOrder.planPos, NoteOrder.groupOfActivities, NoteOrder.activity, NoteOrder.orderNumber, tvCompletion.getText().toString(), tvDateOfRealization.getText().toString(), etRecommendationContent.getText().toString());
                        Intent resultIntent = new Intent();
                        // The result extras are filled only when the caller supplied
                        // "notePosition", yet result code 1 is set in both cases.
                        if (extras.containsKey("notePosition")) {
                            resultIntent.putExtra("notePosition", extras.getInt("notePosition"));
                            resultIntent.putExtra("noteId", NoteOrder.n.noteDetails.id);
                            resultIntent.putExtra("noteAddress", NoteOrder.n.noteDetails.adres);
                            resultIntent.putExtra("noteText", NoteOrder.et.getText().toString());
                            resultIntent.putExtra("noteDate", NoteOrder.tvControlDate.getText().toString());
                            resultIntent.putExtra("noteType", NoteOrder.n.noteDetails.noteType);
                            resultIntent.putExtra("noteStatus",NoteOrder.tvStatus.getText().toString());
                        }
                        getActivity().setResult(1, resultIntent);
                    } else {
                        // A new note with a recommendation; a toast confirms it and no activity
                        // result is set.
                        db.addRecommendationToOrder(address, NoteOrder.et.getText().toString(), NoteOrder.tvControlDate.getText().toString(), NoteOrder.tvStatus.getText().toString(), NoteOrder.planPos, NoteOrder.planType, NoteOrder.groupOfActivities, NoteOrder.activity, NoteOrder.orderNumber, tvCompletion.getText().toString(), tvDateOfRealization.getText().toString(), etRecommendationContent.getText().toString());
                        Toast.makeText(getActivity(),getResources().getString(R.string.noteAdded),Toast.LENGTH_LONG).show();
                    }
                } else {
                    int recommendation = -1;
                    // A blank completion date on a note that already has a recommendation still
                    // edits that recommendation, saving "" as the completion date along with the
                    // current realization date and content.
                    if (extras != null && extras.containsKey("NoteId") && NoteOrder.n.noteRecommendationDetails!=null) {
                        if(NoteOrder.n.noteRecommendationDetails!=null){
                            recommendation=NoteOrder.n.noteRecommendationDetails.id;
                        }
                        db.editRecommendationToOrder(NoteOrder.n.noteDetails.id,recommendation, address, NoteOrder.et.getText().toString(), NoteOrder.tvControlDate.getText().toString(), NoteOrder.tvStatus.getText().toString(), NoteOrder.planPos, NoteOrder.groupOfActivities, NoteOrder.activity, NoteOrder.orderNumber, "", tvDateOfRealization.getText().toString(),etRecommendationContent.getText().toString());
                        Intent resultIntent = new Intent();
                        if (extras.containsKey("notePosition")) {
                            resultIntent.putExtra("notePosition", extras.getInt("notePosition"));
                            resultIntent.putExtra("noteId", NoteOrder.n.noteDetails.id);
                            resultIntent.putExtra("noteAddress", NoteOrder.n.noteDetails.adres);
                            resultIntent.putExtra("noteText", NoteOrder.et.getText().toString());
                            resultIntent.putExtra("noteDate", NoteOrder.tvControlDate.getText().toString());
                            resultIntent.putExtra("noteType", NoteOrder.n.noteDetails.noteType);
                            resultIntent.putExtra("noteStatus",NoteOrder.tvStatus.getText().toString());
                        }
                        getActivity().setResult(1, resultIntent);
                    }
                    else if (extras != null && extras.containsKey("NoteId")) {
                        // An existing note without recommendation details and with a blank
                        // completion date updates only the note's fields.
                        db.editNoteToOrder(NoteOrder.n.noteDetails.id, address, NoteOrder.et.getText().toString(), NoteOrder.tvControlDate.getText().toString(), NoteOrder.tvStatus.getText().toString(), NoteOrder.planPos, NoteOrder.groupOfActivities, NoteOrder.activity, NoteOrder.orderNumber);
                        Intent resultIntent = new Intent();
                        if (extras.containsKey("notePosition")) {
                            resultIntent.putExtra("notePosition", extras.getInt("notePosition"));
                            resultIntent.putExtra("noteId", NoteOrder.n.noteDetails.id);
                            resultIntent.putExtra("noteAddress", NoteOrder.n.noteDetails.adres);
                            resultIntent.putExtra("noteText", NoteOrder.et.getText().toString());
                            resultIntent.putExtra("noteDate", NoteOrder.tvControlDate.getText().toString());
                            resultIntent.putExtra("noteType", NoteOrder.n.noteDetails.noteType);
                            resultIntent.putExtra("noteStatus",NoteOrder.tvStatus.getText().toString());
                        }
                        getActivity().setResult(1, resultIntent);
                    } else {
                        // Neither a recommendation nor "NoteId": a plain note is added and no
                        // recommendation data is stored.
                        db.addNoteToOrder(address, NoteOrder.et.getText().toString(), NoteOrder.tvControlDate.getText().toString(), NoteOrder.tvStatus.getText().toString(), NoteOrder.planPos, NoteOrder.planType, NoteOrder.groupOfActivities, NoteOrder.activity, NoteOrder.orderNumber);
                        Toast.makeText(getActivity(),getResources().getString(R.string.noteAdded),Toast.LENGTH_LONG).show();
                    }
                }
                // finish() only schedules the activity's end, so the database is still closed
                // within this same call.
                getActivity().finish();
                db.close();
            }
        }
        else if(id==R.id.bCancelNoteRecommendation) {
            // Cancel leaves without saving and without setting a result.
            getActivity().finish();
        }
        else if(id==R.id.bClearRecommendationContent) {
            etRecommendationContent.setText("");
        }
        else if(id==R.id.bClearRecommendationDateofRealization) {
            // The content requires a realization date, so clearing that date also empties and
            // disables the content field and hides its clear button.
            bClear2.setVisibility(View.GONE);
            bClear3.setVisibility(View.GONE);
            tvDateOfRealization.setText("");
            etRecommendationContent.setEnabled(false);
            etRecommendationContent.setText("");
        }
        else if(id==R.id.bClearRecommendationCompletionDate) {
            // Clearing the completion date cascades: the realization date and content are emptied
            // and both are disabled. The watcher on tvCompletion disables the realization field as
            // well when its text becomes empty.
            bClear1.setVisibility(View.GONE);
            tvCompletion.setText("");
            tvDateOfRealization.setText("");
            tvDateOfRealization.setEnabled(false);
            etRecommendationContent.setEnabled(false);
            etRecommendationContent.setText("");
        }
    }
}
