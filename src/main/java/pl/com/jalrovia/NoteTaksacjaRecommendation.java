/*
 * Edits the recommendation part of a forest description note: a completion date, a realization
 * date and a recommendation text, stored together with the note fields that NoteTaksacja keeps in
 * statics. onCreateView fills the form from NoteTaksacja.noteDetailsStorage for an existing note,
 * or from the intent's forest address for a new one. Text watchers chain the fields so each one
 * unlocks the next: a completion date enables the realization date, which enables the text.
 * onClick opens date pickers and clears fields along the same chain. On save it checks the date
 * order, writes through NotesDatabase and finishes the host activity.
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

public class NoteTaksacjaRecommendation extends Fragment implements View.OnClickListener {
	Bundle extras;
	Button bSave, bCancel;
	/**
	 * Static, so these widgets are shared by every instance and reassigned on each onCreateView;
	 * the watchers reach them through these fields.
	 */
	static EditText etRecommendationContent;
	ImageView bClear1,bClear2, bClear3;
	static TextView tvCompletion, tvDateOfRealization;
	/**
	 * Full forest address of the note, kept for the note-only update in onClick; its first ten
	 * characters are shown as the silviculture label.
	 */
	String address;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.note_recommendation, container,
				false);
		TextView silvicultureAddress = (TextView) view.findViewById(R.id.tvSilvicultureRecommendation);
		silvicultureAddress.setEnabled(false);
		String silviculture="";
		tvCompletion = (TextView) view.findViewById(R.id.tvCompletionDateRecommendation);
		tvCompletion.setOnClickListener(this);
		// This watcher reads tvDateOfRealization and bClear1, which are assigned further down; it
		// only fires on a text change, and the first change comes from the setText calls made
		// after every view is found.
		tvCompletion.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// An empty completion date locks the realization date and hides its clear icon;
				// any text unlocks the date and shows the icon.
				if(tvCompletion.getText().toString().isEmpty()) {
					tvDateOfRealization.setEnabled(false);
					bClear1.setVisibility(View.GONE);
				}else {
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
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Emptying the realization date only hides its icon and does not lock the
				// recommendation text, so the clear handler in onClick locks the text itself.
				if(tvDateOfRealization.getText().toString().isEmpty()) {

					if(bClear2.getVisibility() == View.VISIBLE) {
						bClear2.setVisibility(View.GONE);
					}
				}else {
					tvDateOfRealization.setEnabled(true);
					// A non-empty realization date unlocks the recommendation text, the last link
					// of the chain.
					etRecommendationContent.setEnabled(true);
					bClear2.setVisibility(View.VISIBLE);
				}
			}
		});
		
		etRecommendationContent = (EditText) view.findViewById(R.id.etRecommendationContent);
		// Starts locked and is unlocked only through the realization date watcher.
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
				// Shows the clear icon for any text and hides it once the field is emptied.
				if(etRecommendationContent.getText().toString().isEmpty() && bClear3.getVisibility() == View.VISIBLE) {
					bClear3.setVisibility(View.GONE);
				} else if(!etRecommendationContent.getText().toString().isEmpty()) {
					bClear3.setVisibility(View.VISIBLE);
				}
			}
		});
		
		bSave = (Button)view.findViewById(R.id.bSaveNoteRecommendation);
		bSave.setOnClickListener(this);
		bCancel = (Button)view.findViewById(R.id.bCancelNoteRecommendation);
		bCancel.setOnClickListener(this);
		
		bClear1 = (ImageView)view.findViewById(R.id.bClearRecommendationCompletionDate);
		bClear1.setOnClickListener(this);
		bClear2 = (ImageView)view.findViewById(R.id.bClearRecommendationDateofRealization);
		bClear2.setOnClickListener(this);
		bClear3 = (ImageView)view.findViewById(R.id.bClearRecommendationContent);
		bClear3.setOnClickListener(this);
		
		
		extras = getActivity().getIntent().getExtras();
		// A "NoteId" extra means an existing note loaded into NoteTaksacja.noteDetailsStorage. Otherwise this is a
		// new note, and the extras must carry "addressForest".
		if(extras != null && extras.containsKey("NoteId")) {
			address = NoteTaksacja.noteDetailsStorage.noteDetails.adres;
			// substring(0,10) needs an address of at least ten characters, or it throws
			// StringIndexOutOfBoundsException.
			silviculture = address.substring(0,10);
			silvicultureAddress.setText(silviculture);
			if(NoteTaksacja.noteDetailsStorage.noteRecommendationDetails != null) {
				// These setText calls fire the watchers above, so a stored completion date unlocks
				// the realization date and a stored realization date unlocks the text, just as
				// typing them would.
				tvCompletion.setText(NoteTaksacja.noteDetailsStorage.noteRecommendationDetails.recommendationDate);
				tvDateOfRealization.setText(NoteTaksacja.noteDetailsStorage.noteRecommendationDetails.recommendationRealilationDateText);
				etRecommendationContent.setText(NoteTaksacja.noteDetailsStorage.noteRecommendationDetails.recommendationNote);
			}
		} else {
			address = extras.getString("addressForest");
			silviculture = address.substring(0,10);
			silvicultureAddress.setText(silviculture);
		}
		
		
		return view;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.tvCompletionDateRecommendation) {
			// Both date fields open a DatePickerFragment that is given the tapped view.
			DialogFragment dateFragment = new DatePickerFragment(v);
			dateFragment.show(getFragmentManager(), "DatePicker");
		} else if(v.getId() == R.id.tvDateOfRealizationRecommendation){
			DialogFragment dateFragment = new DatePickerFragment(v);
			dateFragment.show(getFragmentManager(), "DatePicker");
		} else if(v.getId() == R.id.bSaveNoteRecommendation) {
			// Dates are compared as strings, which matches date order only for fixed-width,
			// year-first text: with completion 2020-05-01 and realization 2020-04-30, compareTo is
			// positive and the save stops here. An empty realization date skips this check.
			if(tvCompletion.getText().toString().compareTo(tvDateOfRealization.getText().toString()) > 0 && !tvDateOfRealization.getText().toString().isEmpty()) {
				Toast.makeText(getActivity(), getResources().getString(R.string.messageRealizationDateBeforeCompletion), Toast.LENGTH_LONG).show();
			} else if(tvCompletion.getText().toString().compareTo(NoteTaksacja.tvControlDate.getText().toString()) < 0 && !tvCompletion.getText().toString().isEmpty()){
				Toast.makeText(getActivity(), getResources().getString(R.string.messageCompletionDateBeforeControlDate), Toast.LENGTH_LONG).show();
			}else {
				// The database is opened for whichever of the five save paths below runs, and
				// closed before the activity finishes.
				NotesDatabase db = new NotesDatabase(getActivity());
				db.open();
				// With a completion date a recommendation is written; without one, the code writes
				// either the note alone or a recommendation with an empty completion date.
				if(!tvCompletion.getText().toString().isEmpty()) {
					if(extras != null && extras.containsKey("NoteId")) {
						// -1 is passed when the existing note has no recommendation record yet.
						int recommendation = -1;
						if(NoteTaksacja.noteDetailsStorage.noteRecommendationDetails != null) {
							recommendation = NoteTaksacja.noteDetailsStorage.noteRecommendationDetails.id;
						}
						db.editRecommendationToOpisTaksacyjny(NoteTaksacja.noteDetailsStorage.noteDetails.id,
								recommendation,
								NoteTaksacja.forestAddress.getText().toString(),
								NoteTaksacja.et.getText().toString(),
								NoteTaksacja.tvControlDate.getText().toString(),
								NoteTaksacja.tvStatus.getText().toString(),
								tvCompletion.getText().toString(),
								tvDateOfRealization.getText().toString(),
								etRecommendationContent.getText().toString());
						// Result code 1 is always set for an existing note; the note's position,
						// id, address, text, date, type and status are added only when the caller
						// sent notePosition.
						Intent resultIntent = new Intent();
						if(extras.containsKey("notePosition")) {
							resultIntent.putExtra("notePosition",extras.getInt("notePosition"));
							resultIntent.putExtra("noteId", NoteTaksacja.noteDetailsStorage.noteDetails.id);
							resultIntent.putExtra("noteAddress",NoteTaksacja.noteDetailsStorage.noteDetails.adres);
							resultIntent.putExtra("noteText",NoteTaksacja.et.getText().toString());
							resultIntent.putExtra("noteDate", NoteTaksacja.tvControlDate.getText().toString());
							resultIntent.putExtra("noteType",NoteTaksacja.noteDetailsStorage.noteDetails.noteType);
							resultIntent.putExtra("noteStatus", NoteTaksacja.tvStatus.getText().toString());
						}
						getActivity().setResult(1,resultIntent);
					} else {
						// A new note has no id, so the add method takes only form values, and the
						// user gets a toast instead of a result.
						db.addRecommendationToOpisTaksacyjny(NoteTaksacja.forestAddress.getText().toString(),
								NoteTaksacja.et.getText().toString(),NoteTaksacja.tvControlDate.getText().toString(),
								NoteTaksacja.tvStatus.getText().toString(), tvCompletion.getText().toString(),
								tvDateOfRealization.getText().toString(), etRecommendationContent.getText().toString());
						Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG).show();
					}
				}else {
					// An existing note that already has a recommendation record has it rewritten
					// with an empty completion date, so the old date is not kept.
					if(extras != null && extras.containsKey("NoteId") && NoteTaksacja.noteDetailsStorage.noteRecommendationDetails != null) {
						int recommendation = NoteTaksacja.noteDetailsStorage.noteRecommendationDetails.id;
						db.editRecommendationToOpisTaksacyjny(NoteTaksacja.noteDetailsStorage.noteDetails.id,
								recommendation,
								NoteTaksacja.forestAddress.getText().toString(),
								NoteTaksacja.et.getText().toString(),
								NoteTaksacja.tvControlDate.getText().toString(),
								NoteTaksacja.tvStatus.getText().toString(),
								"",
								tvDateOfRealization.getText().toString(),
								etRecommendationContent.getText().toString());
						Intent resultIntent = new Intent();
						if(extras.containsKey("notePosition")) {
							resultIntent.putExtra("notePosition",extras.getInt("notePosition"));
							resultIntent.putExtra("noteId", NoteTaksacja.noteDetailsStorage.noteDetails.id);
							resultIntent.putExtra("noteAddress",NoteTaksacja.noteDetailsStorage.noteDetails.adres);
							resultIntent.putExtra("noteText",NoteTaksacja.et.getText().toString());
							resultIntent.putExtra("noteDate", NoteTaksacja.tvControlDate.getText().toString());
							resultIntent.putExtra("noteType",NoteTaksacja.noteDetailsStorage.noteDetails.noteType);
							resultIntent.putExtra("noteStatus", NoteTaksacja.tvStatus.getText().toString());
						}
						getActivity().setResult(1,resultIntent);
					} else if(extras != null && extras.containsKey("NoteId")){
						// An existing note with no recommendation record: only the note itself is
						// updated, using the address loaded in onCreateView.
						db.editNoteToOpisTaksacyjny(NoteTaksacja.noteDetailsStorage.noteDetails.id,
								address,
								NoteTaksacja.et.getText().toString(),
								NoteTaksacja.tvControlDate.getText().toString(),
								NoteTaksacja.tvStatus.getText().toString());
						Intent resultIntent = new Intent();
						if(extras.containsKey("notePosition")) {
							resultIntent.putExtra("notePosition",extras.getInt("notePosition"));
							resultIntent.putExtra("noteId", NoteTaksacja.noteDetailsStorage.noteDetails.id);
							resultIntent.putExtra("noteAddress",NoteTaksacja.noteDetailsStorage.noteDetails.adres);
							resultIntent.putExtra("noteText",NoteTaksacja.et.getText().toString());
							resultIntent.putExtra("noteDate", NoteTaksacja.tvControlDate.getText().toString());
							resultIntent.putExtra("noteType",NoteTaksacja.noteDetailsStorage.noteDetails.noteType);
							resultIntent.putExtra("noteStatus", NoteTaksacja.tvStatus.getText().toString());
						}
						getActivity().setResult(1,resultIntent);
					} else {
						// A new note without a completion date is stored as a plain note with no
						// recommendation.
						db.addNoteToOpisTaksacyjny(NoteTaksacja.forestAddress.getText().toString(),
								NoteTaksacja.et.getText().toString(),NoteTaksacja.tvControlDate.getText().toString(),
								NoteTaksacja.tvStatus.getText().toString());
						Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG).show();
					}
				}
				db.close();
				getActivity().finish();
			}
		}else if(v.getId() == R.id.bCancelNoteRecommendation) {
			getActivity().finish();
		} else if(v.getId() == R.id.bClearRecommendationContent) {
			etRecommendationContent.setText("");
		}else if(v.getId() == R.id.bClearRecommendationDateofRealization) {
			// Clearing the realization date also clears and locks the recommendation text, which
			// depends on it.
			bClear2.setVisibility(View.GONE);
			bClear3.setVisibility(View.GONE);
			tvDateOfRealization.setText("");
			etRecommendationContent.setEnabled(false);
			etRecommendationContent.setText("");
		} else if(v.getId() == R.id.bClearRecommendationCompletionDate) {
			// Clearing the completion date empties and locks everything after it in the chain.
			bClear1.setVisibility(View.GONE);
			tvCompletion.setText("");
			tvDateOfRealization.setText("");
			tvDateOfRealization.setEnabled(false);
			etRecommendationContent.setEnabled(false);
			etRecommendationContent.setText("");
		}

	}

}
