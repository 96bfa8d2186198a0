/*
 * Shows a form for one recommendation on a plan note (completion date, realization date and
 * content) and saves it together with the note through NotesDatabase. onCreateView wires the views
 * and fills them from the launching Intent's extras. The extras decide the mode: with a "NoteId"
 * key the form edits the note held in NotePlan.n, and without it a new entry is added.
 * TextWatchers unlock each field only after the previous one has a value. onClick checks the
 * dates, then writes the note, with or without a recommendation, reading the note's own fields
 * from static members of NotePlan.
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

/**
 * Fragment that is also the click handler for both date fields, the save and cancel buttons and
 * the three clear icons.
 */
public class NotePlanRecommendation extends Fragment implements View.OnClickListener {
    /**
     * Static view references are shared by every instance of this fragment and are replaced each
     * time onCreateView runs.
     */
    static TextView tvCompletion;
    @SuppressWarnings("WeakerAccess")
    static TextView tvDateOfRealization;
    static EditText etRecommendationContent;
    Button bCancel, bSave;
    /**
     * Address of the note being saved: taken from NotePlan.n in edit mode or from the
     * "addressForest" extra in add mode.
     */
    String address;
    ImageView bClear1;
    ImageView bClear2;
    ImageView bClear3;
    /**
     * Stored in onCreateView so onClick can tell edit mode ("NoteId" present) from add mode.
     */
    Bundle extras;

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.note_recommendation, container, false);
        TextView silvicultureAddress = (TextView) view.findViewById(R.id.tvSilvicultureRecommendation);
        // Disabled because the field only displays the first ten characters of the address.
        silvicultureAddress.setEnabled(false);
        tvCompletion = (TextView) view.findViewById(R.id.tvCompletionDateRecommendation);
        tvCompletion.setOnClickListener(this);
        tvCompletion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty completion date locks the realization date and hides its clear icon.
                // This watcher reads tvDateOfRealization and bClear1, which are assigned later in
                // this method, but it runs only on a text change, and the first setText happens
                // after every view is assigned.
                if (tvCompletion.getText().toString().isEmpty()) {
                    tvDateOfRealization.setEnabled(false);
                    bClear1.setVisibility(View.GONE);
                } else {
                    tvDateOfRealization.setEnabled(true);
                    bClear1.setVisibility(View.VISIBLE);
                }
            }
        });

        tvDateOfRealization = (TextView) view.findViewById(R.id.tvDateOfRealizationRecommendation);
        // Starts disabled and is unlocked by the completion-date watcher once a completion date
        // exists.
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
                // Emptying the realization date only hides its clear icon. Disabling and clearing
                // the content field is left to the bClear2 and bClear1 click handlers.
                if (tvDateOfRealization.getText().toString().isEmpty()) {
                    if (bClear2.getVisibility() == View.VISIBLE) {
                        bClear2.setVisibility(View.GONE);
                    }
                } else {
                    // A non-empty realization date unlocks the content field, which stays disabled
                    // until then.
                    tvDateOfRealization.setEnabled(true);
                    etRecommendationContent.setEnabled(true);
                    bClear2.setVisibility(View.VISIBLE);
                }
            }
        });

        etRecommendationContent = (EditText) view.findViewById(R.id.etRecommendationContent);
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
                // The clear icon follows the content: hidden when the text becomes empty, shown
                // whenever it has text.
                if (etRecommendationContent.getText().toString().isEmpty() && bClear3.getVisibility() == View.VISIBLE) {
                    bClear3.setVisibility(View.GONE);
                } else {
                    if (!etRecommendationContent.getText().toString().isEmpty()) {
                        bClear3.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        bSave = (Button) view.findViewById(R.id.bSaveNoteRecommendation);
        bSave.setOnClickListener(this);
        bCancel = (Button) view.findViewById(R.id.bCancelNoteRecommendation);
        bCancel.setOnClickListener(this);
        bClear1 = (ImageView) view.findViewById(R.id.bClearRecommendationCompletionDate);
        bClear1.setOnClickListener(this);
        bClear2 = (ImageView) view.findViewById(R.id.bClearRecommendationDateofRealization);
        bClear2.setOnClickListener(this);
        bClear3 = (ImageView) view.findViewById(R.id.bClearRecommendationContent);
        bClear3.setOnClickListener(this);

        // In edit mode the note comes from NotePlan.n, and its recommendation fields are filled
        // only when a recommendation already exists. These setText calls fire the watchers above,
        // so the enabled states and clear icons match the loaded values.
        extras = getActivity().getIntent().getExtras();
        if (extras != null && extras.containsKey("NoteId")) {
            address = NotePlan.n.noteDetails.adres;
            // substring(0, 10) requires the address to have at least ten characters, or it throws
            // StringIndexOutOfBoundsException.
            silvicultureAddress.setText(NotePlan.n.noteDetails.adres.substring(0, 10));
            if (NotePlan.n.noteRecommendationDetails != null) {
                tvCompletion.setText(NotePlan.n.noteRecommendationDetails.recommendationDate);
                tvDateOfRealization.setText(NotePlan.n.noteRecommendationDetails.recommendationRealilationDateText);
                etRecommendationContent.setText(NotePlan.n.noteRecommendationDetails.recommendationNote);
            }
        } else {
            // Add mode expects extras with an "addressForest" string, since neither extras nor the
            // address is checked for null here.
            address = extras.getString("addressForest");
            String silviculture = address.substring(0, 10);
            silvicultureAddress.setText(silviculture);
        }
        return view;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View v) {
        int clickedId = v.getId();
        if (clickedId == R.id.tvCompletionDateRecommendation) {
            // Both date fields open the same picker, shown with the tag "DatePicker" and given the
            // clicked view.
            DialogFragment datePicker = new DatePickerFragment(v);
            datePicker.show(getFragmentManager(), "DatePicker");
        } else if (clickedId == R.id.tvDateOfRealizationRecommendation) {
            DialogFragment datePicker = new DatePickerFragment(v);
            datePicker.show(getFragmentManager(), "DatePicker");
        } else if (clickedId == R.id.bSaveNoteRecommendation) {
            // Dates are compared as strings, so the order is lexicographic and matches calendar
            // order only if the text puts the year first. The isEmpty guard matters: any non-empty
            // string compares greater than "", so without it an empty realization date would
            // always be rejected.
            if ((tvCompletion.getText().toString().compareTo(tvDateOfRealization.getText().toString()) > 0) && !(tvDateOfRealization.getText().toString().isEmpty())) {
                Toast.makeText(getActivity(), getResources().getString(R.string.messageRealizationDateBeforeCompletion), Toast.LENGTH_LONG).show();
            } else {
                // Also rejects a completion date earlier than NotePlan's control date. An empty
                // completion date is let through because "" compares less than any non-empty text
                // and would otherwise always fail.
                if ((tvCompletion.getText().toString().compareTo(NotePlan.tvControlDate.getText().toString()) < 0) && !(tvCompletion.getText().toString().isEmpty())) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.messageCompletionDateBeforeControlDate), Toast.LENGTH_LONG).show();
                } else {
                    NotesDatabase db = new NotesDatabase(getActivity());
                    db.open();
                    // With a completion date, the recommendation is saved along with the note.
                    // Without one, only an existing recommendation is updated, and otherwise just
                    // the note is written.
                    if (!tvCompletion.getText().toString().isEmpty()) {
                        if (extras != null && extras.containsKey("NoteId")) {
                            int recommenndationId;
                            // -1 is passed as the recommendation id when the edited note has no
                            // recommendation yet.
                            if (NotePlan.n.noteRecommendationDetails != null) {
                                recommenndationId = NotePlan.n.noteRecommendationDetails.id;
                            } else {
                                recommenndationId = -1;
                            }

                            db.editRecommendationToPlan(NotePlan.n.noteDetails.id, recommenndationId, address, NotePlan.et.getText().toString(), NotePlan.tvControlDate.getText().toString(), NotePlan.tvStatus.getText().toString(), NotePlan.planPos, NotePlan.planType, NotePlan.groupOfActivities, tvCompletion.getText().toString(), tvDateOfRealization.getText().toString(), etRecommendationContent.getText().toString());

                            Intent resultIntent = new Intent();
                            // The result extras are filled only when the caller supplied
                            // "notePosition", so the caller can update its list entry at that
                            // position. Result code 1 is set either way.
                            if (extras.containsKey("notePosition")) {
                                resultIntent.putExtra("notePosition", extras.getInt("notePosition"));
                                resultIntent.putExtra("noteId", NotePlan.n.noteDetails.id);
                                resultIntent.putExtra("noteAddress", NotePlan.n.noteDetails.adres);
                                resultIntent.putExtra("noteText", NotePlan.et.getText().toString());
                                resultIntent.putExtra("noteDate", NotePlan.tvControlDate.getText().toString());
                                resultIntent.putExtra("noteType", NotePlan.n.noteDetails.noteType);
                                resultIntent.putExtra("noteStatus", NotePlan.tvStatus.getText().toString());
                            }
                            getActivity().setResult(1, resultIntent);


                        } else {
                            // Add mode inserts the note with its recommendation and confirms with
                            // a toast. No activity result is set on this path.
                            db.addRecommendationToPlan(address, NotePlan.et.getText().toString(), NotePlan.tvControlDate.getText().toString(), NotePlan.tvStatus.getText().toString(), NotePlan.planPos, NotePlan.planType, NotePlan.groupOfActivities, tvCompletion.getText().toString(), tvDateOfRealization.getText().toString(), etRecommendationContent.getText().toString());
                            Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Completion date is empty but a recommendation already exists: it is
                        // updated with an empty completion date, while the realization date and
                        // content are passed as they are.
                        if (extras != null && extras.containsKey("NoteId") && NotePlan.n.noteRecommendationDetails != null) {
                            int recommenndationId = NotePlan.n.noteRecommendationDetails.id;
                            db.editRecommendationToPlan(NotePlan.n.noteDetails.id, recommenndationId, address, NotePlan.et.getText().toString(), NotePlan.tvControlDate.getText().toString(), NotePlan.tvStatus.getText().toString(), NotePlan.planPos, NotePlan.planType, NotePlan.groupOfActivities, "", tvDateOfRealization.getText().toString(), etRecommendationContent.getText().toString());

                            Intent resultIntent = new Intent();
                            if (extras.containsKey("notePosition")) {
                                resultIntent.putExtra("notePosition", extras.getInt("notePosition"));
                                resultIntent.putExtra("noteId", NotePlan.n.noteDetails.id);
                                resultIntent.putExtra("noteAddress", NotePlan.n.noteDetails.adres);
                                resultIntent.putExtra("noteText", NotePlan.et.getText().toString());
                                resultIntent.putExtra("noteDate", NotePlan.tvControlDate.getText().toString());
                                resultIntent.putExtra("noteType", NotePlan.n.noteDetails.noteType);
                                resultIntent.putExtra("noteStatus", NotePlan.tvStatus.getText().toString());
                            }
                            getActivity().setResult(1, resultIntent);


                        } else if (extras != null && extras.containsKey("NoteId")) {
                            // Edit mode without a recommendation updates only the note's own
                            // fields.
                            db.editNoteToPlan(NotePlan.n.noteDetails.id, address, NotePlan.et.getText().toString(), NotePlan.tvControlDate.getText().toString(), NotePlan.tvStatus.getText().toString(), NotePlan.planPos, NotePlan.planType, NotePlan.groupOfActivities);

                            Intent resultIntent = new Intent();
                            if (extras.containsKey("notePosition")) {
                                resultIntent.putExtra("notePosition", extras.getInt("notePosition"));
                                resultIntent.putExtra("noteId", NotePlan.n.noteDetails.id);
                                resultIntent.putExtra("noteAddress", NotePlan.n.noteDetails.adres);
                                resultIntent.putExtra("noteText", NotePlan.et.getText().toString());
                                resultIntent.putExtra("noteDate", NotePlan.tvControlDate.getText().toString());
                                resultIntent.putExtra("noteType", NotePlan.n.noteDetails.noteType);
                                resultIntent.putExtra("noteStatus", NotePlan.tvStatus.getText().toString());
                            }
                            getActivity().setResult(1, resultIntent);


                        } else {
                            // Uses NotePlan.address rather than this fragment's address field when
                            // adding a note without a recommendation.
                            db.addNoteToPlan(NotePlan.address, NotePlan.et.getText().toString(), NotePlan.tvControlDate.getText().toString(), NotePlan.tvStatus.getText().toString(), NotePlan.planPos, NotePlan.planType, NotePlan.groupOfActivities);
                            Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG).show();
                        }
                    }
                    // Every save path reaches here: the database is closed, then the activity
                    // finishes. A failed date check returns earlier and leaves the form open.
                    db.close();
                    getActivity().finish();
                }
            }

        } else if (clickedId == R.id.bCancelNoteRecommendation) {
            getActivity().finish();
        } else {
            if (clickedId == R.id.bClearRecommendationContent) {
                etRecommendationContent.setText("");
            } else if (clickedId == R.id.bClearRecommendationDateofRealization) {
                // Clearing the realization date also clears and locks the content, because content
                // is allowed only after a realization date.
                bClear2.setVisibility(View.GONE);
                bClear3.setVisibility(View.GONE);
                tvDateOfRealization.setText("");
                etRecommendationContent.setEnabled(false);
                etRecommendationContent.setText("");
            } else {
                if (clickedId == R.id.bClearRecommendationCompletionDate) {
                    bClear1.setVisibility(View.GONE);
                    // Clearing the completion date resets the whole chain. The setText("") calls
                    // fire the watchers, which also disable the realization field and hide the
                    // bClear2 and bClear3 icons.
                    tvCompletion.setText("");
                    tvDateOfRealization.setText("");
                    tvDateOfRealization.setEnabled(false);
                    etRecommendationContent.setEnabled(false);
                    etRecommendationContent.setText("");
                }
            }
        }

    }
}
