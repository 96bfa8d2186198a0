/*
 * Shows and saves the recommendation part of a note: a completion date, a realization date and a
 * free-text recommendation, under a disabled forest address trimmed to its first 10 characters.
 * onCreateView wires the three fields so that their text watchers unlock them in order: a
 * completion date enables the realization date, and a realization date enables the content. When
 * the launching intent carries "NoteId", onCreateView fills the fields from NoteExecution.n.
 * onClick opens date pickers and clears fields in cascade. On save it checks the date order,
 * writes these fields together with the note data held in NoteExecution's static fields to
 * NotesDatabase, and finishes the activity.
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

public class NoteExecutionRecommendation extends Fragment implements View.OnClickListener {

    /**
     * Static, so the anonymous watchers and onClick share one reference to each view; creating
     * another instance of this fragment reassigns them.
     */
    static TextView tvCompletion;
    static TextView tvDateOfRealization;
    static EditText etRecommendationContent;
    Button bSave, bCancel;
    ImageView bClear1, bClear2, bClear3;
    /**
     * Extras of the hosting activity's intent; whether they contain "NoteId" selects edit mode
     * both when loading and when saving.
     */
    Bundle extras;
    /**
     * Full forest address, which is passed to the database on save, while only its first 10
     * characters are shown.
     */
    String address;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.note_recommendation, container, false);

        TextView tvSilvicultureAddress = (TextView) view.findViewById(R.id.tvSilvicultureRecommendation);
        // The address is shown for reading only, so the view is disabled.
        tvSilvicultureAddress.setEnabled(false);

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
                // The realization date stays editable only while a completion date is present, and
                // the first clear icon follows the same rule.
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
        // Starts disabled; the completion watcher above enables it once a completion date is set.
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
                // Emptying this field only hides its clear icon; disabling the content field is
                // left to the clear handlers in onClick.
                if (tvDateOfRealization.getText().toString().isEmpty()) {
                    if (bClear2.getVisibility() == View.VISIBLE) {
                        bClear2.setVisibility(View.GONE);
                    }
                } else {
                    // A realization date, whether picked or loaded, unlocks the content field.
                    tvDateOfRealization.setEnabled(true);
                    etRecommendationContent.setEnabled(true);
                    bClear2.setVisibility(View.VISIBLE);
                }

            }
        });

        etRecommendationContent = (EditText) view.findViewById(R.id.etRecommendationContent);
        // Starts disabled until a realization date is set.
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
                // The content clear icon is visible only while the content has text.
                if (etRecommendationContent.getText().toString().isEmpty()) {
                    if (bClear3.getVisibility() == View.VISIBLE) {
                        bClear3.setVisibility(View.GONE);
                    }
                } else if (!etRecommendationContent.getText().toString().isEmpty()) {
                    bClear3.setVisibility(View.VISIBLE);
                }
            }
        });

        bSave = (Button) view.findViewById(R.id.bSaveNoteRecommendation);
        bSave.setOnClickListener(this);

        bCancel = (Button) view.findViewById(R.id.bCancelNoteRecommendation);
        bCancel.setOnClickListener(this);

        // The clear icons must be found before the fields are filled below, because those setText
        // calls run the watchers, which change these icons' visibility.
        bClear1 = (ImageView) view.findViewById(R.id.bClearRecommendationCompletionDate);
        bClear1.setOnClickListener(this);

        bClear2 = (ImageView) view.findViewById(R.id.bClearRecommendationDateofRealization);
        bClear2.setOnClickListener(this);

        bClear3 = (ImageView) view.findViewById(R.id.bClearRecommendationContent);
        bClear3.setOnClickListener(this);

        extras = getActivity().getIntent().getExtras();
        // Edit mode: the note and any recommendation come from NoteExecution.n, not from the
        // extras.
        if (extras != null && extras.containsKey("NoteId")) {
            address = NoteExecution.n.noteDetails.adres;
            // substring needs an address of at least 10 characters; a shorter one throws
            // StringIndexOutOfBoundsException.
            String name = address.substring(0, 10);
            tvSilvicultureAddress.setText(name);
            // Without stored recommendation details, the three fields stay empty and the last two
            // stay disabled.
            if (NoteExecution.n.noteRecommendationDetails != null) {
                // Setting the texts in this order runs the watchers in turn: the completion date
                // enables the realization date, which then enables the content.
                tvCompletion.setText(
                        NoteExecution.n.noteRecommendationDetails.recommendationDate);
                tvDateOfRealization.setText(
                        NoteExecution.n.noteRecommendationDetails.recommendationRealilationDateText);
                etRecommendationContent.setText(
                        NoteExecution.n.noteRecommendationDetails.recommendationNote);
            }
        } else {
            // New-note mode reads the address from the "addressForest" extra.
            address = extras.getString("addressForest");
            String name = address.substring(0, 10);
            tvSilvicultureAddress.setText(name);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvCompletionDateRecommendation:
                // The picker receives the tapped view, so one picker class serves both date
                // fields.
                DialogFragment datePickerFragment = new DatePickerFragment(view);
                datePickerFragment.show(getFragmentManager(), "DatePicker");
                break;

            case R.id.tvDateOfRealizationRecommendation:
                DialogFragment datePickerFragment2 = new DatePickerFragment(view);
                datePickerFragment2.show(getFragmentManager(), "DatePicker");
                break;

            case R.id.bSaveNoteRecommendation:
                // Dates are compared as text with String.compareTo, so these checks follow
                // character order. This one is skipped when the realization date is empty. The
                // next one, which requires the completion date not to come before NoteExecution's
                // control date, is skipped when the completion date is empty. Equal texts give 0
                // and pass both.
                if (tvCompletion.getText().toString().compareTo(tvDateOfRealization.getText()
                        .toString()) > 0 && !tvDateOfRealization.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.messageRealizationDateBeforeCompletion),
                            Toast.LENGTH_LONG).show();
                } else if (tvCompletion.getText().toString().compareTo(NoteExecution.tvControlDate
                        .getText().toString()) < 0 && !tvCompletion.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.messageCompletionDateBeforeControlDate),
                            Toast.LENGTH_LONG).show();
                } else {
                    // The database is opened only after both checks pass, and it is closed after
                    // finish(), which does not end this method.
                    NotesDatabase openDatabase2 = new NotesDatabase(getActivity());
                    openDatabase2.open();
                    // There are four save paths. With a completion date, the recommendation is
                    // edited or added. Without one, the code updates an existing recommendation
                    // with an empty completion date, updates the note alone, or adds the note
                    // alone.
                    if (!tvCompletion.getText().toString().isEmpty()) {
                        if (extras != null && extras.containsKey("NoteId")) {
                            // -1 is passed when the note has no stored recommendation yet.
                            int recommendationId = -1;
                            if (NoteExecution.n.noteRecommendationDetails != null) {
                                recommendationId = NoteExecution.n.noteRecommendationDetails.id;
                            }
                            openDatabase2.editRecommendationToExecution(NoteExecution.n.noteDetails.id,
                                    recommendationId,
                                    address, NoteExecution.et.getText().toString(),
                                    NoteExecution.tvControlDate.getText().toString(),
                                    NoteExecution.tvStatus.getText().toString(),
                                    NoteExecution.planPos, NoteExecution.planType, NoteExecution.groupOfActivities,
                                    NoteExecution.activityString, NoteExecution.activityControlDateString,
                                    tvCompletion.getText().toString(),
                                    tvDateOfRealization.getText().toString(),
                                    etRecommendationContent.getText().toString());
                            // The result intent carries the updated note fields back only when the
                            // caller supplied "notePosition"; otherwise it has no extras.
                            Intent intent2 = new Intent();
                            if (extras.containsKey("notePosition")) {
                                intent2.putExtra("notePosition", extras.getInt("notePosition"));
                                intent2.putExtra("noteId", NoteExecution.n.noteDetails.id);
                                intent2.putExtra("noteAddress", NoteExecution.n.noteDetails.adres);
                                intent2.putExtra("noteText", NoteExecution.et.getText().toString());
                                intent2.putExtra("noteDate",
                                        NoteExecution.tvControlDate.getText().toString());
                                intent2.putExtra("noteType",
                                        NoteExecution.n.noteDetails.noteType);
                                intent2.putExtra("noteStatus",
                                        NoteExecution.tvStatus.getText().toString());
                            }
                            // Result code 1 is set in every edit path; the add paths set no result
                            // and show a toast instead.
                            getActivity().setResult(1, intent2);
                        } else {
                            openDatabase2.addRecommendationToExecution(address,
                                    NoteExecution.et.getText().toString(),
                                    NoteExecution.tvControlDate.getText().toString(),
                                    NoteExecution.tvStatus.getText().toString(),
                                    NoteExecution.planPos, NoteExecution.planType, NoteExecution.groupOfActivities,
                                    NoteExecution.activityString, NoteExecution.activityControlDateString,
                                    tvCompletion.getText().toString(),
                                    tvDateOfRealization.getText().toString(),
                                    etRecommendationContent.getText().toString());
                            Toast.makeText(getActivity(),
                                    getResources().getString(R.string.noteAdded),
                                    Toast.LENGTH_LONG).show();
                        }
                    } else if (extras != null && extras.containsKey("NoteId") && NoteExecution.n.noteRecommendationDetails != null) {
                        // The completion date is empty on this path, so "" is stored for it, while
                        // the realization date and content are saved as they are.
                        int recommendationId = NoteExecution.n.noteRecommendationDetails.id;
                        openDatabase2.editRecommendationToExecution(NoteExecution.n.noteDetails.id,
                                recommendationId, address,
                                NoteExecution.et.getText().toString(),
                                NoteExecution.tvControlDate.getText().toString(),
                                NoteExecution.tvStatus.getText().toString(),
                                NoteExecution.planPos, NoteExecution.planType, NoteExecution.groupOfActivities,
                                NoteExecution.activityString, NoteExecution.activityControlDateString,
                                "", tvDateOfRealization.getText().toString(),
                                etRecommendationContent.getText().toString());
                        Intent intent2 = new Intent();
                        if (extras.containsKey("notePosition")) {
                            intent2.putExtra("notePosition", extras.getInt("notePosition"));
                            intent2.putExtra("noteId", NoteExecution.n.noteDetails.id);
                            intent2.putExtra("noteAddress", NoteExecution.n.noteDetails.adres);
                            intent2.putExtra("noteText", NoteExecution.et.getText().toString());
                            intent2.putExtra("noteDate", NoteExecution.tvControlDate.getText().toString());
                            intent2.putExtra("noteType", NoteExecution.n.noteDetails.noteType);
                            intent2.putExtra("noteStatus", NoteExecution.tvStatus.getText().toString());
                        }
                        getActivity().setResult(1, intent2);
                    } else if (extras != null && extras.containsKey("NoteId")) {
                        // In edit mode, with no stored recommendation and no completion date, only
                        // the note itself is updated.
                        openDatabase2.editNoteToExecution(NoteExecution.n.noteDetails.id,
                                address, NoteExecution.et.getText().toString(),
                                NoteExecution.tvControlDate.getText().toString(),
                                NoteExecution.tvStatus.getText().toString(),
                                NoteExecution.planPos, NoteExecution.planType, NoteExecution.groupOfActivities,
                                NoteExecution.activityString, NoteExecution.activityControlDateString);
                        Intent intent2 = new Intent();
                        if (extras.containsKey("notePosition")) {
                            intent2.putExtra("notePosition", extras.getInt("notePosition"));
                            intent2.putExtra("noteId", NoteExecution.n.noteDetails.id);
                            intent2.putExtra("noteAddress", NoteExecution.n.noteDetails.adres);
                            intent2.putExtra("noteText", NoteExecution.et.getText().toString());
                            intent2.putExtra("noteDate", NoteExecution.tvControlDate.getText().toString());
                            intent2.putExtra("noteType", NoteExecution.n.noteDetails.noteType);
                            intent2.putExtra("noteStatus", NoteExecution.tvStatus.getText().toString());
                        }
                        getActivity().setResult(1, intent2);
                    } else {
                        // A new note without a completion date is added with no recommendation.
                        openDatabase2.addNoteToExecution(address, NoteExecution.et.getText().toString(),
                                NoteExecution.tvControlDate.getText().toString(),
                                NoteExecution.tvStatus.getText().toString(),
                                NoteExecution.planPos, NoteExecution.planType, NoteExecution.groupOfActivities,
                                NoteExecution.activityString, NoteExecution.activityControlDateString);
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.noteAdded),
                                Toast.LENGTH_LONG).show();
                    }
                    // The activity is finished on every save path that passed validation; failed
                    // validation leaves it open with a toast.
                    getActivity().finish();
                    openDatabase2.close();
                }
                break;

            case R.id.bCancelNoteRecommendation:
                // Cancel leaves without writing anything or setting a result.
                getActivity().finish();
                break;

            case R.id.bClearRecommendationContent:
                etRecommendationContent.setText("");
                break;

            case R.id.bClearRecommendationDateofRealization:
                // Clearing the realization date also hides the content icon, empties the content
                // and disables it.
                bClear2.setVisibility(View.GONE);
                bClear3.setVisibility(View.GONE);
                tvDateOfRealization.setText("");
                etRecommendationContent.setEnabled(false);
                etRecommendationContent.setText("");
                break;

            case R.id.bClearRecommendationCompletionDate:
                // Clearing the completion date cascades: the realization date and content are
                // emptied and disabled, and the completion watcher disables the realization date
                // as well.
                bClear1.setVisibility(View.GONE);
                tvCompletion.setText("");
                tvDateOfRealization.setText("");
                tvDateOfRealization.setEnabled(false);
                etRecommendationContent.setEnabled(false);
                etRecommendationContent.setText("");
                break;
        }
    }
}
