/*
 * Creates or edits one note through a single form: address, control date, status and free text.
 * When the host activity's intent carries NoteId, the fields are filled from the stored note;
 * otherwise the address comes from the addressForest extra and the control date is set to today.
 * On save, the dates are checked and the note is written through NotesDatabase, together with the
 * static views of NoteTaksacjaRecommendation. The save picks between an add call and an edit call
 * depending on whether that completion field is empty and whether a recommendation id was loaded.
 * Status comes from a single-choice dialog whose checked row is tracked in startPosition, and
 * template text from TemplatesToPosition is appended to the note body.
 */
package pl.com.jalrovia;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * All clickable views share this one listener, and onClick tells them apart by view id.
 */
public class NoteTaksacja extends Fragment implements View.OnClickListener{

    /**
     * These views are static, so they are reassigned each time onCreateView runs, and the click
     * handlers read whichever views were inflated last.
     */
    static TextView forestAddress, tvStatus, tvControlDate;
    /**
     * Zero-based row checked in the status dialog, where -1 means no row is checked; it is set
     * from the stored status, updated when a row is picked, and reset on clear or for a new note.
     */
    static int startPosition = -1;
    String address;
    static EditText et;
    Button bCancel, bSave;
    ImageView bTemplate,bClearNoteTaksacjaStatus, bClearNoteTaksacjaET;
    Bundle extras;
    NotesDatabase db;
    ScrollView sv;
    Calendar calendar;
    /**
     * Only assigned in edit mode; save reads the note id and any recommendation id from it.
     */
    static NoteDetailsStorage noteDetailsStorage;

    /**
     * Request code passed to startActivityForResult when opening the template picker.
     */
    int SELECT_TEMPLATE=1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.note_taksacja, container, false);
        //=====all views
        sv = (ScrollView) view.findViewById(R.id.svTaksacja);
        forestAddress = (TextView) view.findViewById(R.id.tvAddressFragmentNote);
        // The address is display-only here, and its text is what gets written on save.
        forestAddress.setEnabled(false);
        tvControlDate = (TextView) view.findViewById(R.id.tvControlDateFragmentNote);
        tvControlDate.setOnClickListener(this);
        tvStatus = (TextView) view.findViewById(R.id.spinnerStatus);
        tvStatus.setOnClickListener(this);
        startPosition = -1;
        et = (EditText) view.findViewById(R.id.etNoteContent);
        // While a finger is on the note text, the parent is told not to intercept touches, so a
        // drag scrolls the text instead of the outer ScrollView; ACTION_UP hands control back to
        // the parent.
        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.etNoteContent) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                // Returning false lets the EditText still handle the touch itself, for cursor
                // placement and focus.
                return false;
            }
        });

        bClearNoteTaksacjaStatus = (ImageView) view.findViewById(R.id.bClearNoteTaksacjaStatus);
        bClearNoteTaksacjaET = (ImageView) view.findViewById(R.id.bClearNoteTaksacjaET);
        bClearNoteTaksacjaStatus.setOnClickListener(this);
        bClearNoteTaksacjaET.setOnClickListener(this);
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // The clear button is shown only while the text is non-empty, so any way of emptying
            // the text, including the clear button itself, hides it again.
            @Override
            public void afterTextChanged(Editable s) {
                if (et.getText().toString().isEmpty()) {
                    bClearNoteTaksacjaET.setVisibility(View.GONE);
                } else {
                    if (bClearNoteTaksacjaET.getVisibility() == View.GONE) {
                        bClearNoteTaksacjaET.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        bSave = (Button) view.findViewById(R.id.bSaveNoteDescription);
        bSave.setOnClickListener(this);
        bCancel = (Button) view.findViewById(R.id.bCancelNoteDescription);
        bCancel.setOnClickListener(this);
        bTemplate = (ImageView) view.findViewById(R.id.IVaddTemplate);
        bTemplate.setOnClickListener(this);

        //===read extras
        extras = getActivity().getIntent().getExtras();
        // Edit mode: the stored note is loaded once, and its fields populate the views.
        if (extras != null && extras.containsKey("NoteId")) {
            int noteId=extras.getInt("NoteId");
            NotesDatabase db = new NotesDatabase(getActivity());
            db.open();
            noteDetailsStorage = db.getNoteDetails(noteId);
            // An empty status skips the lookup and leaves startPosition at -1. Otherwise the value
            // db.getStatus returns for that status, minus one, becomes the checked row.
            if(!noteDetailsStorage.noteDetails.status.isEmpty()) {
                startPosition=db.getStatus(noteDetailsStorage.noteDetails.status)-1;
            }
            db.close();

            address=noteDetailsStorage.noteDetails.adres;
            forestAddress.setText(noteDetailsStorage.noteDetails.adres);
            tvControlDate.setText(noteDetailsStorage.noteDetails.date);
            tvStatus.setText(noteDetailsStorage.noteDetails.status);
            if(!tvStatus.getText().toString().isEmpty()){
                bClearNoteTaksacjaStatus.setVisibility(View.VISIBLE);
            }
            et.setText(noteDetailsStorage.noteDetails.noteText);
            if(!et.getText().toString().isEmpty()){
                bClearNoteTaksacjaET.setVisibility(View.VISIBLE);
            } else {
                bClearNoteTaksacjaET.setVisibility(View.GONE);

            }
        } else {
        // New-note mode: only the address comes from the extras, and the status starts empty.
        address = extras.getString("addressForest");
        forestAddress.setText(address);
        calendar = Calendar.getInstance();//current date
        String month = "";
        // Calendar.MONTH counts from zero, hence the +1; a raw value of 2 gives 3, which is padded
        // to "03", while 11 stays "11".
        int monthbyte = (calendar.get(Calendar.MONTH)) + 1;
        if (monthbyte > 9) {
            month = Integer.toString(monthbyte);
        } else {
            month = "0" + monthbyte;
        }
        String day = "";
        int daybyte = (calendar.get(Calendar.DAY_OF_MONTH));
        if (daybyte > 9) {
            day = Integer.toString(daybyte);
        } else {
            day = "0" + Integer.toString(daybyte);
        }
        // The date is written as zero-padded year-month-day, so that save can compare date strings
        // with compareTo, and lexical order then matches date order.
        tvControlDate.setText(calendar.get(Calendar.YEAR) + "-" + month + "-" + day);
        startPosition = -1;
        }
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void onRestart (){
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than 0 (RESULT_CANCELED) appends the returned Template string to the
        // current text, whatever the requestCode.
        if (resultCode != 0) {
            String template = et.getText().toString() + data.getExtras().getString("Template");
            et.setText(template);
            // Scrolls to the bottom so the appended template is visible.
            sv.fullScroll(View.FOCUS_DOWN);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvControlDateFragmentNote:
                DialogFragment newDate = new DatePickerFragment(v);
                newDate.show(getFragmentManager(), "DatePicker");
                break;
            // Two checks run before saving. The first rejects the save when a realization date is
            // set and the completion date sorts after it; an empty realization date skips this
            // check.
            case R.id.bSaveNoteDescription:
                //controling dates:

                if((NoteTaksacjaRecommendation.tvCompletion.getText().toString().compareTo(NoteTaksacjaRecommendation.tvDateOfRealization.getText().toString())>0)&&(!NoteTaksacjaRecommendation.tvDateOfRealization.getText().toString().isEmpty())){
                    Toast.makeText(getActivity(), getResources().getString(R.string.messageRealizationDateBeforeCompletion), Toast.LENGTH_LONG).show();
                } else if((NoteTaksacjaRecommendation.tvCompletion.getText().toString().compareTo(tvControlDate.getText().toString())<0)&&(!NoteTaksacjaRecommendation.tvCompletion.getText().toString().isEmpty())){
                    // Reached only if the first check passed: a non-empty completion date that
                    // sorts before the control date is rejected.
                    Toast.makeText(getActivity(), getResources().getString(R.string.messageCompletionDateBeforeControlDate), Toast.LENGTH_LONG).show();
                } else {//all date are OK
                    // Both paths below read the recommendation fields from
                    // NoteTaksacjaRecommendation's static views.
                    db = new NotesDatabase(getActivity());
                    db.open();
                    // The edit path has four cases. A non-empty completion date, or a
                    // recommendation loaded with an id above 0, goes to
                    // editRecommendationToOpisTaksacyjny; -1 is passed as the recommendation id
                    // when none was loaded. Only when there is neither is editNoteToOpisTaksacyjny
                    // used for the note alone.
                    if (extras != null && extras.containsKey("NoteId")) {
                        Intent resultIntent=new Intent();
                        if(!NoteTaksacjaRecommendation.tvCompletion.getText().toString().isEmpty()){
                            // there is recommendation:
                            if((noteDetailsStorage.noteRecommendationDetails!=null)&&(noteDetailsStorage.noteRecommendationDetails.id>0)){
                                //already exists  - update opisTaksacyjny and recommendation
                                db.editRecommendationToOpisTaksacyjny(noteDetailsStorage.noteDetails.id, noteDetailsStorage.noteRecommendationDetails.id, forestAddress.getText().toString(), et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), NoteTaksacjaRecommendation.tvCompletion.getText().toString(), NoteTaksacjaRecommendation.tvDateOfRealization.getText().toString(), NoteTaksacjaRecommendation.etRecommendationContent.getText().toString());
                            } else {
                                // recommendation doesn't exist yet - passed with id -1
                                db.editRecommendationToOpisTaksacyjny(noteDetailsStorage.noteDetails.id, -1, forestAddress.getText().toString(), et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), NoteTaksacjaRecommendation.tvCompletion.getText().toString(), NoteTaksacjaRecommendation.tvDateOfRealization.getText().toString(), NoteTaksacjaRecommendation.etRecommendationContent.getText().toString());
                            }
                        } else {
                            // NO recommendation!
                            if((noteDetailsStorage.noteRecommendationDetails!=null)&&(noteDetailsStorage.noteRecommendationDetails.id>0)){
                                //had been recommendation  - update opisTaksacyjny and recommendation
                                db.editRecommendationToOpisTaksacyjny(noteDetailsStorage.noteDetails.id, noteDetailsStorage.noteRecommendationDetails.id, forestAddress.getText().toString(), et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), NoteTaksacjaRecommendation.tvCompletion.getText().toString(), NoteTaksacjaRecommendation.tvDateOfRealization.getText().toString(), NoteTaksacjaRecommendation.etRecommendationContent.getText().toString());

                            } else {
                                // never been rec.  - update opisTaksacyjny only
                                db.editNoteToOpisTaksacyjny(noteDetailsStorage.noteDetails.id, forestAddress.getText().toString(), et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString());

                            }
                        }
                        // The updated values are returned only when the caller supplied
                        // notePosition; otherwise the result intent carries no extras.
                        if (extras.containsKey("notePosition")){
                            resultIntent.putExtra("notePosition",extras.getInt("notePosition"));
                            resultIntent.putExtra("noteId",noteDetailsStorage.noteDetails.id);
                            resultIntent.putExtra("noteAddress",noteDetailsStorage.noteDetails.adres);
                            resultIntent.putExtra("noteText",et.getText().toString());
                            resultIntent.putExtra("noteDate",tvControlDate.getText().toString());
                            resultIntent.putExtra("noteType",noteDetailsStorage.noteDetails.noteType);
                            resultIntent.putExtra("noteStatus",tvStatus.getText().toString());
                        }
                        // Result code 1 is set in edit mode whether or not the extras were added.
                        getActivity().setResult(1,resultIntent);
                    } else {
                        // new note;
                        if (!NoteTaksacjaRecommendation.tvCompletion.getText().toString().isEmpty()) {
                            // A new note gets a recommendation only if the completion date is
                            // non-empty; the realization date and recommendation text are saved as
                            // they are, even when empty.
                            db.addRecommendationToOpisTaksacyjny(forestAddress.getText().toString(), et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), NoteTaksacjaRecommendation.tvCompletion.getText().toString(), NoteTaksacjaRecommendation.tvDateOfRealization.getText().toString(), NoteTaksacjaRecommendation.etRecommendationContent.getText().toString());
                            Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG).show();
                        } else {
                            db.addNoteToOpisTaksacyjny(forestAddress.getText().toString(), et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString());
                            Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG).show();
                        }
                    }
                    db.close();
                    // The database is closed before the activity finishes; a failed date check
                    // skips both, so the user stays on the form.
                    getActivity().finish();
                }
                break;
            case R.id.bCancelNoteDescription: {
                getActivity().finish();
                break;
            }
            case R.id.spinnerStatus: {
                db=new NotesDatabase(getActivity());
                db.open();
                // The statuses are copied into a fresh list for the adapter, so the database can
                // be closed right after reading them.
                final ArrayList<StatusItem> listStatus = new ArrayList<>(db.getStatus());
                db.close();
                final ArrayAdapter<StatusItem> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, listStatus);
                // The row at startPosition starts checked, and -1 leaves all rows unchecked; the
                // null click listener passed here is replaced below.
                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.tvStatus))
                        .setSingleChoiceItems(adapter, startPosition, null)
                        .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                        .create();
                dialog.getListView().getCheckedItemIds();
                dialog.getListView().setItemsCanFocus(true);
                // Tapping a row applies the status at once, stores its index for the next opening,
                // and closes the dialog without any confirm button.
                dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        tvStatus.setText(adapter.getItem(i).getStatusText());
                        startPosition = i;
                        bClearNoteTaksacjaStatus.setVisibility(View.VISIBLE);
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            }
            case R.id.bClearNoteTaksacjaStatus: {
                tvStatus.setText("");
                bClearNoteTaksacjaStatus.setVisibility(View.GONE);
                // Resetting to -1 makes the next status dialog open with no row checked.
                startPosition = -1;
                break;
            }
            case R.id.bClearNoteTaksacjaET: {
                // No explicit hide is needed, because the text watcher hides the clear button once
                // the text is empty.
                et.setText("");
                break;
            }
            case R.id.IVaddTemplate: {
                Intent templates = new Intent(getActivity(), TemplatesToPosition.class);
                // The result comes back through onActivityResult, which appends the chosen
                // Template text.
                templates.putExtra("TemplateType", 1);
                startActivityForResult(templates, SELECT_TEMPLATE);
                break;
            }
        }
    }
}
