/*
 * Lets the user attach a completion date, a realization date and a recommendation text to a forest
 * note, then saves the note to NotesDatabase with or without a recommendation. The three inputs
 * unlock in a chain: the realization date is enabled only once a completion date is present, and
 * the content once a realization date is set. Clearing an earlier field also empties the later
 * ones. Note data come from static members of NoteCompilation (noteStorage, noteContent,
 * tvControlDate, tvStatus, plan and order fields), which must be filled before Save is pressed. On
 * Save the dates are checked, one of four database calls is chosen, a result intent is set for
 * edits, and the activity finishes.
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

public class NoteCompilationRecommendation extends Fragment implements View.OnClickListener {
  
  /**
   * These three views are static, so every instance shares them and each onCreateView call
   * replaces them.
   */
  static TextView tvCompletion;
  static TextView tvDateOfRealization;
  static EditText etRecommendationContent;
  /**
   * Forest address of the note; only its first 10 characters are shown, so it must hold at least
   * 10 characters or substring throws.
   */
  String address;
  Button bSave;
  Button bCancel;
  ImageView bClear1;
  ImageView bClear2;
  ImageView bClear3;
  /**
   * Kept from onCreateView so that onClick can tell editing an existing note from adding a new
   * one.
   */
  Bundle extras;

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.note_recommendation, container, false);

    final TextView silvicultureAddress = (TextView) view.findViewById(R.id.tvSilvicultureRecommendation);
    // The address view is display only.
    silvicultureAddress.setEnabled(false);
    tvCompletion = (TextView) view.findViewById(R.id.tvCompletionDateRecommendation);
    tvCompletion.setOnClickListener(this);
    // The watcher reads tvDateOfRealization and bClear1 only when the text changes; both are
    // assigned later in this method, before any setText below can fire it.
    tvCompletion.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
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
        // Emptying the realization date hides its clear icon but leaves the content field enabled;
        // the bClear2 click handler is what disables the content.
        if (tvDateOfRealization.getText().toString().isEmpty()) {
          if (bClear2.getVisibility() == View.VISIBLE) {
            bClear2.setVisibility(View.GONE);
          }
        } else {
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
        // Hides the clear icon only if it was showing, and shows it for any non-empty content.
        if (etRecommendationContent.getText().toString().isEmpty()
            && bClear3.getVisibility() == View.VISIBLE) {
          bClear3.setVisibility(View.GONE);
        } else if (!etRecommendationContent.getText().toString().isEmpty()) {
          bClear3.setVisibility(View.VISIBLE);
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
    // A "NoteId" extra means an existing note is being edited from NoteCompilation.noteStorage. Otherwise a
    // new note is built from the "addressForest" extra.
    extras = getActivity().getIntent().getExtras();

    // For an existing note, setText on the three fields fires the watchers above, so a stored
    // completion date enables the realization date and a stored realization date enables the
    // content.
    if (extras != null && extras.containsKey("NoteId")) {
      address = NoteCompilation.noteStorage.noteDetails.adres;
      String silvicultureFormatted = address.substring(0, 10);
      silvicultureAddress.setText(silvicultureFormatted);
      // A null recommendation means the note has none yet, so the three fields stay empty and
      // locked.
      if (NoteCompilation.noteStorage.noteRecommendationDetails != null) {
        tvCompletion.setText(NoteCompilation.noteStorage.noteRecommendationDetails.recommendationDate);
        tvDateOfRealization.setText(NoteCompilation.noteStorage.noteRecommendationDetails.recommendationRealilationDateText);
        etRecommendationContent.setText(NoteCompilation.noteStorage.noteRecommendationDetails.recommendationNote);
      }
    } else {
      // This branch expects extras to be non-null and to hold "addressForest".
      address = extras.getString("addressForest");
      String silviculture = address.substring(0, 10);
      silvicultureAddress.setText(silviculture);
    }
    return view;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tvCompletionDateRecommendation:
        // Both date fields open a DatePickerFragment that is given the tapped view.
        DialogFragment newFragment1 = new DatePickerFragment(v);
        newFragment1.show(getFragmentManager(), "DatePicker");
        break;
      case R.id.tvDateOfRealizationRecommendation:
        DialogFragment newFragment2 = new DatePickerFragment(v);
        newFragment2.show(getFragmentManager(), "DatePicker");
        break;
      case R.id.bSaveNoteRecommendation:
        // Dates are compared as plain strings, so the order matches time order only for
        // fixed-width, year-first text. An empty realization date is skipped, because any
        // non-empty completion date compares greater than "" and would otherwise always be
        // rejected.
        if (tvCompletion.getText().toString().compareTo(tvDateOfRealization.getText().toString()) > 0 && !tvDateOfRealization.getText().toString().isEmpty()) {
          Toast.makeText(getActivity(), getResources().getString(R.string.messageRealizationDateBeforeCompletion), Toast.LENGTH_LONG).show();
        } else if (tvCompletion.getText().toString().compareTo(NoteCompilation.tvControlDate.getText().toString()) < 0 && !tvCompletion.getText().toString().isEmpty()) {
          // Reached when the completion date sorts before the note's control date; an empty
          // completion date is allowed, since "" sorts before every other string.
          Toast.makeText(getActivity(), getResources().getString(R.string.messageCompletionDateBeforeControlDate), Toast.LENGTH_LONG).show();
        } else {
          // The database is opened for the whole save; finish() only schedules the activity to
          // close, so db.close() below still runs.
          NotesDatabase db = new NotesDatabase(getActivity());
          db.open();
          // A non-empty completion date means the note is saved together with a recommendation.
          if (!tvCompletion.getText().toString().isEmpty()) {
            if (extras != null && extras.containsKey("NoteId")) {
              // -1 is passed as the recommendation id when the stored note has no recommendation
              // record yet.
              int recommendation = -1;
              if (NoteCompilation.noteStorage.noteRecommendationDetails != null)
                recommendation = NoteCompilation.noteStorage.noteRecommendationDetails.id;
              // An edit passes the stored note's own order value, while a new note takes
              // NoteCompilation.orderNumber and also planType.
              db.editRecommendationToCompilation(NoteCompilation.noteStorage.noteDetails.id, recommendation, address, NoteCompilation.noteContent.getText().toString(), NoteCompilation.tvControlDate.getText().toString(), NoteCompilation.tvStatus.getText().toString(), NoteCompilation.planPos, NoteCompilation.groupOfActivities, NoteCompilation.activity, NoteCompilation.noteStorage.noteDetails.order, NoteCompilation.compilationNumber, tvCompletion.getText().toString(), tvDateOfRealization.getText().toString(), etRecommendationContent.getText().toString());
              Intent resultIntent = new Intent();
              // The caller receives the list position and the updated fields only if it supplied
              // "notePosition"; result code 1 is set either way.
              if (extras.containsKey("notePosition")) {
                resultIntent.putExtra("notePosition", extras.getInt("notePosition"));
                resultIntent.putExtra("noteId", NoteCompilation.noteStorage.noteDetails.id);
                resultIntent.putExtra("noteAddress", NoteCompilation.noteStorage.noteDetails.adres);
                resultIntent.putExtra("noteText", NoteCompilation.noteContent.getText().toString());
                resultIntent.putExtra("noteDate", NoteCompilation.tvControlDate.getText().toString());
                resultIntent.putExtra("noteType", NoteCompilation.noteStorage.noteDetails.noteType);
                resultIntent.putExtra("noteStatus", NoteCompilation.tvStatus.getText().toString());
              }
              getActivity().setResult(1, resultIntent);
            } else { //dodawanie nowej uwagi do planu z realizacją i tekstem zalecenia
              // A new note with a recommendation sets no result and shows no toast before the
              // activity finishes.
              db.addRecommendationToCompilation(address, NoteCompilation.noteContent.getText().toString(), NoteCompilation.tvControlDate.getText().toString(), NoteCompilation.tvStatus.getText().toString(), NoteCompilation.planPos, NoteCompilation.planType, NoteCompilation.groupOfActivities, NoteCompilation.activity, NoteCompilation.orderNumber, NoteCompilation.compilationNumber, tvCompletion.getText().toString(), tvDateOfRealization.getText().toString(), etRecommendationContent.getText().toString());
            }
          } else {
            int recommendation = -1;
            // With no completion date, an existing note that had a recommendation is still edited
            // through the recommendation call, with "" as its completion date.
            if (extras != null && extras.containsKey("NoteId") && NoteCompilation.noteStorage.noteRecommendationDetails != null) {
              if (NoteCompilation.noteStorage.noteRecommendationDetails != null)
                recommendation = NoteCompilation.noteStorage.noteRecommendationDetails.id;
              db.editRecommendationToCompilation(NoteCompilation.noteStorage.noteDetails.id, recommendation, address, NoteCompilation.noteContent.getText().toString(), NoteCompilation.tvControlDate.getText().toString(), NoteCompilation.tvStatus.getText().toString(), NoteCompilation.planPos, NoteCompilation.groupOfActivities, NoteCompilation.activity, NoteCompilation.noteStorage.noteDetails.order, NoteCompilation.compilationNumber, "", tvDateOfRealization.getText().toString(), etRecommendationContent.getText().toString());
              Intent resultIntent = new Intent();
              if (extras.containsKey("notePosition")) {
                resultIntent.putExtra("notePosition", extras.getInt("notePosition"));
                resultIntent.putExtra("noteId", NoteCompilation.noteStorage.noteDetails.id);
                resultIntent.putExtra("noteAddress", NoteCompilation.noteStorage.noteDetails.adres);
                resultIntent.putExtra("noteText", NoteCompilation.noteContent.getText().toString());
                resultIntent.putExtra("noteDate", NoteCompilation.tvControlDate.getText().toString());
                resultIntent.putExtra("noteType", NoteCompilation.noteStorage.noteDetails.noteType);
                resultIntent.putExtra("noteStatus", NoteCompilation.tvStatus.getText().toString());
              }
              getActivity().setResult(1, resultIntent);
            } else if (extras != null && extras.containsKey("NoteId")) { //uaktualnienie uwagi ogólnej do planu
              db.editNoteToCompilation(NoteCompilation.noteStorage.noteDetails.id, address, NoteCompilation.noteContent.getText().toString(), NoteCompilation.tvControlDate.getText().toString(), NoteCompilation.tvStatus.getText().toString(), NoteCompilation.planPos, NoteCompilation.groupOfActivities, NoteCompilation.activity, NoteCompilation.orderNumber, NoteCompilation.compilationNumber);
              Intent resultIntent = new Intent();
              if (extras.containsKey("notePosition")) {
                resultIntent.putExtra("notePosition", extras.getInt("notePosition"));
                resultIntent.putExtra("noteId", NoteCompilation.noteStorage.noteDetails.id);
                resultIntent.putExtra("noteAddress", NoteCompilation.noteStorage.noteDetails.adres);
                resultIntent.putExtra("noteText", NoteCompilation.noteContent.getText().toString());
                resultIntent.putExtra("noteDate", NoteCompilation.tvControlDate.getText().toString());
                resultIntent.putExtra("noteType", NoteCompilation.noteStorage.noteDetails.noteType);
                resultIntent.putExtra("noteStatus", NoteCompilation.tvStatus.getText().toString());
              }
              getActivity().setResult(1, resultIntent);
            } else { //dodawanie nowej uwagi do planu
              // A new note with no completion date is stored as a plain note, and a toast confirms
              // it.
              db.addNoteToCompilation(address, NoteCompilation.noteContent.getText().toString(), NoteCompilation.tvControlDate.getText().toString(), NoteCompilation.tvStatus.getText().toString(), NoteCompilation.planPos, NoteCompilation.planType, NoteCompilation.groupOfActivities, NoteCompilation.activity, NoteCompilation.orderNumber, NoteCompilation.compilationNumber);
              Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG).show();
            }
          }
          getActivity().finish();
          db.close();
        }
        break;
      case R.id.bCancelNoteRecommendation:
        // Cancel finishes without setting a result or touching the database.
        getActivity().finish();
        break;
      case R.id.bClearRecommendationContent:
        etRecommendationContent.setText("");
        break;
      // The content depends on the realization date, so clearing the date also empties and locks
      // the content and hides both icons.
      case R.id.bClearRecommendationDateofRealization:
        bClear2.setVisibility(View.GONE);
        bClear3.setVisibility(View.GONE);
        tvDateOfRealization.setText("");
        etRecommendationContent.setEnabled(false);
        etRecommendationContent.setText("");
        break;
      // Clearing the completion date resets the whole chain; its watcher also disables the
      // realization date again when the text becomes empty.
      case R.id.bClearRecommendationCompletionDate:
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
