/*
 * Runs the recommendation screen of an estimation note, with a completion date, a realization date
 * and free text, where each field opens only once the one before it holds text. onCreateView
 * inflates the layout and wires text watchers that enable the next field and show clear icons. It
 * then fills the fields from the activity's intent extras or, when a NoteId extra is present, from
 * note data held in static fields of NoteEstimation. onClick opens date pickers and clears fields
 * in a cascade. On save it compares the dates as text, writes through NotesDatabase and finishes
 * the activity.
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
 * Handles its own clicks: every clickable view here registers this fragment as its listener, and
 * onClick tells them apart by view id.
 */
public class NoteEstimationRecommendation extends Fragment implements View.OnClickListener {

	/**
	 * Full address text: only its first ten characters are shown, while the whole string is passed
	 * to the database on save.
	 */
	String address;
	/**
	 * Static, so each onCreateView replaces the shared views and the anonymous watchers and
	 * onClick read whichever instance was inflated last.
	 */
	static TextView tvCompletion, tvDateOfRealization;
	Button bSave, bCancel;
	/**
	 * Intent extras of the hosting activity, kept so onClick can choose between adding a new
	 * record and editing the one named by NoteId.
	 */
	Bundle extras;
	static EditText etRecommendationContent;
	/**
	 * Clear icons for, in order, the completion date, the realization date and the content text,
	 * matching the ids looked up below.
	 */
	ImageView bClear1, bClear2, bClear3;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.note_recommendation, container, false);
		
		TextView silvicultureAddress = (TextView) view.findViewById(R.id.tvSilvicultureRecommendation);
		// Disabled so the address label is shown but cannot be edited.
		silvicultureAddress.setEnabled(false);
		
		tvCompletion = (TextView) view.findViewById(R.id.tvCompletionDateRecommendation);
		tvCompletion.setOnClickListener(this);
		// An empty completion date disables the realization picker and hides its clear icon, and
		// any text enables both. This listener fires only on a text change, which happens after
		// bClear1 and tvDateOfRealization are assigned further down.
		tvCompletion.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (tvCompletion.getText().toString().isEmpty()){
					tvDateOfRealization.setEnabled(false);
					bClear1.setVisibility(View.GONE);
				} else{
					tvDateOfRealization.setEnabled(true);
					bClear1.setVisibility(View.VISIBLE);
				}
			}
		});
		
		tvDateOfRealization = (TextView) view.findViewById(R.id.tvDateOfRealizationRecommendation);
		// Starts disabled until a completion date is set and the watcher above enables it.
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
				// Emptying the realization date only hides its icon and leaves the content field
				// enabled. The clear-button cases in onClick are what disable it.
				if (tvDateOfRealization.getText().toString().isEmpty()){
					if (bClear2.getVisibility() == View.VISIBLE){
						bClear2.setVisibility(View.GONE);
					}
				} else{
					tvDateOfRealization.setEnabled(true);
					etRecommendationContent.setEnabled(true);
					bClear2.setVisibility(View.VISIBLE);
				}
			}
		});

		etRecommendationContent = (EditText) view.findViewById(R.id.etRecommendationContent);
		// Content stays locked until the realization watcher enables it after a date is entered.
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
				// Hides the clear icon when the text becomes empty and shows it for any non-empty
				// text.
				if (etRecommendationContent.getText().toString().isEmpty() && bClear3.getVisibility() == View.VISIBLE){
					bClear3.setVisibility(View.GONE);
				} else if (!etRecommendationContent.getText().toString().isEmpty()){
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
		
		// Without a NoteId extra the note is new and its address comes from the addressForest
		// extra. substring(0, 10) needs at least ten characters, otherwise it throws
		// StringIndexOutOfBoundsException.
		extras = getActivity().getIntent().getExtras();
		if (extras == null || !extras.containsKey("NoteId")){
			address = extras.getString("addressForest"); 
			String silviculture = address.substring(0, 10);
			silvicultureAddress.setText(silviculture);
		} else {
			address = NoteEstimation.n.noteDetails.adres;
			silvicultureAddress.setText(address.substring(0, 10));
			// These setText calls fire the watchers above. A loaded completion date enables the
			// realization picker and shows bClear1, and a loaded realization date enables the
			// content field.
			if (NoteEstimation.n.noteRecommendationDetails != null){
				tvCompletion.setText(NoteEstimation.n.noteRecommendationDetails.recommendationDate);
				tvDateOfRealization.setText(NoteEstimation.n.noteRecommendationDetails.recommendationRealilationDateText);
				etRecommendationContent.setText(NoteEstimation.n.noteRecommendationDetails.recommendationNote);
			}
		}
		
		return view;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.tvCompletionDateRecommendation:
			// The tapped date view is handed to DatePickerFragment, and both pickers are shown
			// under the same "DatePicker" tag.
			DialogFragment newFragment = new DatePickerFragment(v);
			newFragment.show(getFragmentManager(), "DatePicker");
			break;
			
		case R.id.tvDateOfRealizationRecommendation:
			DialogFragment newFragment1 = new DatePickerFragment(v);
			newFragment1.show(getFragmentManager(), "DatePicker");
			break;
			
		case R.id.bSaveNoteRecommendation:
			
			// Dates are compared as plain strings with compareTo, so order follows character
			// codes; for example "10" against "09" gives a positive result and the save is
			// refused. Each check is skipped when the later-compared field is empty.
			if (tvCompletion.getText().toString().compareTo(tvDateOfRealization.getText().toString()) > 0 && !tvDateOfRealization.getText().toString().isEmpty()){
				Toast.makeText(getActivity(), getResources().getString(R.string.messageRealizationDateBeforeCompletion), Toast.LENGTH_LONG).show();
			} else if (tvCompletion.getText().toString().compareTo(NoteEstimation.tvControlDate.getText().toString()) < 0 && !tvCompletion.getText().toString().isEmpty()){
				Toast.makeText(getActivity(), getResources().getString(R.string.messageCompletionDateBeforeControlDate), Toast.LENGTH_LONG).show();
			} else{
				// Validation passed. The four paths below depend on whether a completion date
				// exists and whether a NoteId marks an existing note.
				NotesDatabase db = new NotesDatabase(getActivity());
				db.open();
				
				if (!tvCompletion.getText().toString().isEmpty()){
					if (extras != null && extras.containsKey("NoteId")){
						// Stays -1 when the note has no stored recommendation, so the edit call
						// gets no existing recommendation id.
						int recommendation = -1;
						if (NoteEstimation.n.noteRecommendationDetails != null){
							recommendation = NoteEstimation.n.noteRecommendationDetails.id;
						}
						
						db.editRecommendationToEstimation(NoteEstimation.n.noteDetails.id, recommendation, address, NoteEstimation.et.getText().toString(), NoteEstimation.tvControlDate.getText().toString(), NoteEstimation.tvStatus.getText().toString(), NoteEstimation.estimationType, NoteEstimation.groupOfActivities, NoteEstimation.estimationYear, NoteEstimation.agendaNr, tvCompletion.getText().toString(), tvDateOfRealization.getText().toString(), etRecommendationContent.getText().toString());
						
						// The result carries the updated note fields only when a notePosition
						// extra was supplied, but result code 1 is set either way.
						Intent resultIntent = new Intent();
						if (extras.containsKey("notePosition")) {
							resultIntent.putExtra("notePosition", extras.getInt("notePosition"));
							resultIntent.putExtra("noteId", NoteEstimation.n.noteDetails.id);
							resultIntent.putExtra("noteAddress", NoteEstimation.n.noteDetails.adres);
							resultIntent.putExtra("noteText", NoteEstimation.et.getText().toString());
							resultIntent.putExtra("noteDate", NoteEstimation.tvControlDate.getText().toString());
							resultIntent.putExtra("noteType", NoteEstimation.n.noteDetails.noteType);
							resultIntent.putExtra("noteStatus", NoteEstimation.tvStatus.getText().toString());

						}
						getActivity().setResult(1, resultIntent);
							
					} else{
						// New note saved together with its recommendation values.
						db.addRecommendationToEstimation(address, NoteEstimation.et.getText().toString(), NoteEstimation.tvControlDate.getText().toString(), NoteEstimation.tvStatus.getText().toString(), NoteEstimation.estimationType, NoteEstimation.groupOfActivities, NoteEstimation.estimationYear, NoteEstimation.agendaNr, tvCompletion.getText().toString(), tvDateOfRealization.getText().toString(), etRecommendationContent.getText().toString());
						Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG).show();
					}
					
				} else{
					
					// No completion date. An existing note with a stored recommendation is edited
					// with the current, possibly empty, recommendation values. An existing note
					// without one has only its note fields edited, and a new note is added without
					// a recommendation.
					int recommendation = -1;
					if (extras != null && extras.containsKey("NoteId") && NoteEstimation.n.noteRecommendationDetails != null){
						if (NoteEstimation.n.noteRecommendationDetails != null){
							// The outer condition already requires stored recommendation details,
							// so here the id always comes from them.
							recommendation = NoteEstimation.n.noteRecommendationDetails.id;
						}
							db.editRecommendationToEstimation(NoteEstimation.n.noteDetails.id, recommendation, address, NoteEstimation.et.getText().toString(), NoteEstimation.tvControlDate.getText().toString(), NoteEstimation.tvStatus.getText().toString(), NoteEstimation.estimationType, NoteEstimation.groupOfActivities, NoteEstimation.estimationYear, NoteEstimation.agendaNr, tvCompletion.getText().toString(), tvDateOfRealization.getText().toString(), etRecommendationContent.getText().toString());
							
							Intent resultIntent = new Intent();
							if (extras.containsKey("notePosition")) {
								resultIntent.putExtra("notePosition", extras.getInt("notePosition"));
								resultIntent.putExtra("noteId", NoteEstimation.n.noteDetails.id);
								resultIntent.putExtra("noteAddress", NoteEstimation.n.noteDetails.adres);
								resultIntent.putExtra("noteText", NoteEstimation.et.getText().toString());
								resultIntent.putExtra("noteDate", NoteEstimation.tvControlDate.getText().toString());
								resultIntent.putExtra("noteType", NoteEstimation.n.noteDetails.noteType);
								resultIntent.putExtra("noteStatus", NoteEstimation.tvStatus.getText().toString());

							}
							getActivity().setResult(1, resultIntent);
					}else if (extras != null && extras.containsKey("NoteId")){
						
						// Updates only the note columns; no recommendation date or text is passed.
						db.editNoteToEstimation(NoteEstimation.n.noteDetails.id, address, NoteEstimation.et.getText().toString(), NoteEstimation.tvControlDate.getText().toString(), NoteEstimation.tvStatus.getText().toString(), NoteEstimation.estimationType, NoteEstimation.groupOfActivities, NoteEstimation.estimationYear, NoteEstimation.agendaNr);
						
						Intent resultIntent = new Intent();
						if (extras.containsKey("notePosition")) {
							resultIntent.putExtra("notePosition", extras.getInt("notePosition"));
							resultIntent.putExtra("noteId", NoteEstimation.n.noteDetails.id);
							resultIntent.putExtra("noteAddress", NoteEstimation.n.noteDetails.adres);
							resultIntent.putExtra("noteText", NoteEstimation.et.getText().toString());
							resultIntent.putExtra("noteDate", NoteEstimation.tvControlDate.getText().toString());
							resultIntent.putExtra("noteType", NoteEstimation.n.noteDetails.noteType);
							resultIntent.putExtra("noteStatus", NoteEstimation.tvStatus.getText().toString());

						}
						getActivity().setResult(1, resultIntent);
						
					} else{
						db.addNoteToEstimation(address, NoteEstimation.et.getText().toString(), NoteEstimation.tvControlDate.getText().toString(), NoteEstimation.tvStatus.getText().toString(), NoteEstimation.estimationType, NoteEstimation.groupOfActivities, NoteEstimation.estimationYear, NoteEstimation.agendaNr);
						Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG).show();
						
					}
				}
			
				// finish only schedules the activity's end, so the database is still closed on the
				// next line.
				getActivity().finish();
				
				db.close();
			}
			break;

		case R.id.bCancelNoteRecommendation:

			// Leaves without writing anything.
			getActivity().finish();
			break;
			
		case R.id.bClearRecommendationContent:
			
			// Clearing the text fires the content watcher, which hides bClear3.
			etRecommendationContent.setText("");
			
			break;
			
		case R.id.bClearRecommendationDateofRealization:

			// Removing the realization date also empties and locks the content, since content
			// depends on that date.
			bClear2.setVisibility(View.GONE);
			bClear3.setVisibility(View.GONE);
			tvDateOfRealization.setText("");
			etRecommendationContent.setEnabled(false);
			etRecommendationContent.setText("");
			break;
			
		case R.id.bClearRecommendationCompletionDate:
			
			bClear1.setVisibility(View.GONE);
			// Emptying the completion date fires its watcher, which disables the realization
			// picker and hides bClear1. The realization date and content are then wiped as well,
			// so no dependent value remains.
			tvCompletion.setText("");
			tvDateOfRealization.setText("");
			tvDateOfRealization.setEnabled(false);
			etRecommendationContent.setEnabled(false);
			etRecommendationContent.setText("");
			break;
			
		}
	}
}
