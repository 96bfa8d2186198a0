/*
 * Edits the recommendation part of a project note: a completion date, a realization date and free
 * content, where each field is enabled only once the one before it is filled. The fields are
 * seeded from the shared NoteProject.n record when the hosting activity's extras hold NoteId, or
 * from the addressForest extra for a new note. Save checks the dates against each other and
 * against NoteProject.tvControlDate. It then adds or edits through NotesDatabase, taking the other
 * note fields from NoteProject's static views and fields, sets result code 1 for edits and
 * finishes the activity. Each clear button empties its field together with every field after it.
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

public class NoteProjectRecommendation extends Fragment implements View.OnClickListener {

	/**
	 * Extras of the hosting activity's intent; a NoteId key here selects edit mode both when the
	 * views are filled and when saving.
	 */
	Bundle b;
	Button bSave;
	Button bCancel;
	/**
	 * Address of the note being edited, or the addressForest extra for a new one. Its first ten
	 * characters fill the read-only silviculture field, and it is passed to the edit and plain-add
	 * database calls.
	 */
	String address;
	/**
	 * The three static views are shared by all instances, and each onCreateView rebinds them to
	 * the views of its own layout.
	 */
	static TextView tvCompletion;
	ImageView bClear1;
	ImageView bClear2;
	ImageView bClear3;
	static TextView tvDateOfRealization;
	static EditText etRecommendationContent;
	
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
    		@Nullable Bundle savedInstanceState) {
    	
    	View v = inflater.inflate(R.layout.note_recommendation, container, false);
    	
    	TextView silviculture = (TextView) v.findViewById(R.id.tvSilvicultureRecommendation);
    	silviculture.setEnabled(false);
    	
    	tvCompletion = (TextView) v.findViewById(R.id.tvCompletionDateRecommendation);
		tvCompletion.setOnClickListener(this);
    	// Enables the realization date and shows its clear button only while a completion date is
    	// present. It runs on any text change, including the seeding below and the clear button.
    	tvCompletion.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(tvCompletion.getText().toString().isEmpty()){
					tvDateOfRealization.setEnabled(false);
					bClear1.setVisibility(View.GONE);
				}else{
					tvDateOfRealization.setEnabled(true);
					bClear1.setVisibility(View.VISIBLE);
				}
				
			}
		});
    	
    	tvDateOfRealization = (TextView) v.findViewById(R.id.tvDateOfRealizationRecommendation);
    	// Starts disabled; the completion-date watcher enables it once that date is set.
    	tvDateOfRealization.setEnabled(false);
    	tvDateOfRealization.setOnClickListener(this);
    	// Once a realization date is present, this enables the content field and shows the clear
    	// button. An empty value only hides the button, because the clear handler disables the
    	// content itself.
    	tvDateOfRealization.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(tvDateOfRealization.getText().toString().isEmpty()){
					// 0 is View.VISIBLE, so the button is hidden only when it is currently shown.
					if(bClear2.getVisibility() == 0){
						bClear2.setVisibility(View.GONE);
					}
				}else{
					tvDateOfRealization.setEnabled(true);
					etRecommendationContent.setEnabled(true);
					bClear2.setVisibility(View.VISIBLE);
				}
				
			}
		});
    	
    	
    	etRecommendationContent = (EditText) v.findViewById(R.id.etRecommendationContent);
    	// Disabled until a realization date is entered, so content cannot be typed ahead of the
    	// dates.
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
				if(etRecommendationContent.getText().toString().isEmpty()){
					if(bClear3.getVisibility() == 0){
						bClear3.setVisibility(View.GONE);
					}
				}else{
					bClear3.setVisibility(View.VISIBLE);
				}
				
			}
		});
    	
    	bSave = (Button) v.findViewById(R.id.bSaveNoteRecommendation);
    	bSave.setOnClickListener(this);
    	
    	bCancel = (Button) v.findViewById(R.id.bCancelNoteRecommendation);
    	bCancel.setOnClickListener(this);
    	
    	bClear1 = (ImageView) v.findViewById(R.id.bClearRecommendationCompletionDate);
    	bClear1.setOnClickListener(this);
    	
    	bClear2 = (ImageView) v.findViewById(R.id.bClearRecommendationDateofRealization);
    	bClear2.setOnClickListener(this);
    	
    	bClear3 = (ImageView) v.findViewById(R.id.bClearRecommendationContent);
    	bClear3.setOnClickListener(this);
    	
    	// The extras are read after every view and clear button is bound, so the setText calls
    	// below fire watchers only once the views those watchers touch are assigned.
    	b = getActivity().getIntent().getExtras();
    	
    	// Edit mode takes the record from NoteProject.n, which must already be loaded. The address
    	// needs at least ten characters, or substring throws StringIndexOutOfBoundsException.
    	if(b!=null && b.containsKey("NoteId")){
    		address = NoteProject.n.noteDetails.adres;
    		silviculture.setText(NoteProject.n.noteDetails.adres.substring(0 , 10));
    		// A note without a recommendation leaves the three fields empty, and therefore the
    		// last two stay disabled.
    		if(NoteProject.n.noteRecommendationDetails != null){
    			tvCompletion.setText(NoteProject.n.noteRecommendationDetails.recommendationDate);
    			tvDateOfRealization.setText(NoteProject.n.noteRecommendationDetails.recommendationRealilationDateText);
    			etRecommendationContent.setText(NoteProject.n.noteRecommendationDetails.recommendationNote);
    		}
    	}else{
    	// For a new note the address comes from the addressForest extra, with the same
    	// ten-character minimum.
    	address = b.getString("addressForest");
    	String test = address.substring(0, 10);
    	silviculture.setText(test);
    	}
    	
    	return v;
    }

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		// Both date fields open a DatePickerFragment built with the tapped view and shown under
		// the tag DatePicker.
		case R.id.tvCompletionDateRecommendation:
			DialogFragment newFragment = new DatePickerFragment(v);
		    newFragment.show(getFragmentManager(), "DatePicker");
		    break;
		    
		case R.id.tvDateOfRealizationRecommendation:
			DialogFragment fragmentDate = new DatePickerFragment(v);
			fragmentDate.show(getFragmentManager(), "DatePicker");
		    break;
		    
		case R.id.bSaveNoteRecommendation:
			
			// Dates are compared as strings, so this follows calendar order only for text that
			// sorts that way, such as year-first dates. For example, completion 2020-05-10 against
			// realization 2020-05-01 gives a positive result and the save is refused. An empty
			// realization date skips this check.
			if(tvCompletion.getText().toString().compareTo(tvDateOfRealization.getText().toString())>0 && !tvDateOfRealization.getText().toString().isEmpty()){
				Toast.makeText(getActivity(), getResources().getString(R.string.messageRealizationDateBeforeCompletion), Toast.LENGTH_LONG).show();
			}else if(tvCompletion.getText().toString().compareTo(NoteProject.tvControlDate.getText().toString())<0&& !tvCompletion.getText().toString().isEmpty()){
				Toast.makeText(getActivity(), getResources().getString(R.string.messageCompletionDateBeforeControlDate), Toast.LENGTH_LONG).show();
			}else{	
			
			// The database stays open through whichever add or edit runs below and is closed after
			// the activity is told to finish.
			NotesDatabase notesDatabase =  new NotesDatabase(getActivity());
			notesDatabase.open();
			// A completion date means the note carries a recommendation.
			if(!tvCompletion.getText().toString().isEmpty()){
				if(b!=null && b.containsKey("NoteId")){
					// -1 is passed as the recommendation id when the note had none yet.
					int idRecommendation = -1;
					if(NoteProject.n.noteRecommendationDetails != null){
						idRecommendation=NoteProject.n.noteRecommendationDetails.id;
					}
					notesDatabase.editRecommendationToProject(NoteProject.n.noteDetails.id, idRecommendation, address, NoteProject.et.getText().toString(), NoteProject.tvControlDate.getText().toString(),
							NoteProject.tvStatus.getText().toString() , NoteProject.planPos, NoteProject.planType, NoteProject.groupOfActivities , tvCompletion.getText().toString(), tvDateOfRealization.getText().toString(), etRecommendationContent.getText().toString());
					// The result intent carries the updated note fields only when the caller
					// supplied notePosition; result code 1 is set either way.
					Intent intentNote = new Intent();
					if (b.containsKey("notePosition")) {
						intentNote.putExtra("notePosition", b.getInt("notePosition"));
						intentNote.putExtra("noteId", NoteProject.n.noteDetails.id);
						intentNote.putExtra("noteAddress", NoteProject.n.noteDetails.adres);
						intentNote.putExtra("noteText", NoteProject.et.getText().toString());
						intentNote.putExtra("noteDate", NoteProject.tvControlDate.getText().toString());
						intentNote.putExtra("noteType", NoteProject.n.noteDetails.noteType);
						intentNote.putExtra("noteStatus", NoteProject.tvStatus.getText().toString());
					}
					getActivity().setResult(1, intentNote);					
				}else{
			// A new note uses NoteProject.address rather than this fragment's address field, and
			// sets no activity result.
			notesDatabase.addRecommendationToProject(NoteProject.address, NoteProject.et.getText().toString(), NoteProject.tvControlDate.getText().toString(), NoteProject.tvStatus.getText().toString()
					, NoteProject.planPos, NoteProject.planType, NoteProject.groupOfActivities , tvCompletion.getText().toString(), tvDateOfRealization.getText().toString(), etRecommendationContent.getText().toString());
			Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG).show();
				}
			}else{
				// With no completion date but an existing recommendation, the recommendation row
				// is still edited, with an empty completion date.
				if(b!=null && b.containsKey("NoteId") && NoteProject.n.noteRecommendationDetails != null){
					int idNote = NoteProject.n.noteRecommendationDetails.id;
					notesDatabase.editRecommendationToProject(NoteProject.n.noteDetails.id, idNote, address, NoteProject.et.getText().toString(), NoteProject.tvControlDate.getText().toString(),
							NoteProject.tvStatus.getText().toString() , NoteProject.planPos, NoteProject.planType, NoteProject.groupOfActivities , "", tvDateOfRealization.getText().toString(), etRecommendationContent.getText().toString());
				Intent intentNote = new Intent();
					if (b.containsKey("notePosition")) {
						intentNote.putExtra("notePosition", b.getInt("notePosition"));
						intentNote.putExtra("noteId", NoteProject.n.noteDetails.id);
						intentNote.putExtra("noteAddress", NoteProject.n.noteDetails.adres);
						intentNote.putExtra("noteText", NoteProject.et.getText().toString());
						intentNote.putExtra("noteDate", NoteProject.tvControlDate.getText().toString());
						intentNote.putExtra("noteType", NoteProject.n.noteDetails.noteType);
						intentNote.putExtra("noteStatus", NoteProject.tvStatus.getText().toString());
					}	
						getActivity().setResult(1, intentNote);
				}else{
					// Editing a note that never had a recommendation updates only the note fields.
					if(b!=null && b.containsKey("NoteId")){
						notesDatabase.editNoteToProject(NoteProject.n.noteDetails.id, address, NoteProject.et.getText().toString(), NoteProject.tvControlDate.getText().toString(),
								NoteProject.tvStatus.getText().toString() , NoteProject.planPos, NoteProject.planType, NoteProject.groupOfActivities);
						Intent intentNote = new Intent();
						if (b.containsKey("notePosition")) {
							intentNote.putExtra("notePosition", b.getInt("notePosition"));
							intentNote.putExtra("noteId", NoteProject.n.noteDetails.id);
							intentNote.putExtra("noteAddress", NoteProject.n.noteDetails.adres);
							intentNote.putExtra("noteText", NoteProject.et.getText().toString());
							intentNote.putExtra("noteDate", NoteProject.tvControlDate.getText().toString());
							intentNote.putExtra("noteType", NoteProject.n.noteDetails.noteType);
							intentNote.putExtra("noteStatus", NoteProject.tvStatus.getText().toString());
						}
						getActivity().setResult(1, intentNote);	
					}else{
					// A new note without a completion date is stored as a plain project note.
					notesDatabase.addNoteToProject(address, NoteProject.et.getText().toString(), NoteProject.tvControlDate.getText().toString(), NoteProject.tvStatus.getText().toString()
							, NoteProject.planPos, NoteProject.planType, NoteProject.groupOfActivities);
					Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG).show();
					}
				}
			}
			getActivity().finish();
			        
			notesDatabase.close();
			}
		    break;
		    
		case R.id.bCancelNoteRecommendation:
			
			getActivity().finish();
			break;
		    	
	    case R.id.bClearRecommendationContent:
	    	
	    	// Content stays enabled after clearing; its watcher hides bClear3.
	    	etRecommendationContent.setText("");
	    	break;
	    	
	    case R.id.bClearRecommendationDateofRealization:
	    	
	    	// Clearing the realization date also clears and disables the content, since content
	    	// needs a realization date.
	    	bClear2.setVisibility(View.GONE);
	    	bClear3.setVisibility(View.GONE);
	    	tvDateOfRealization.setText("");
	    	etRecommendationContent.setEnabled(false);
	    	etRecommendationContent.setText("");
	    	break;
	    	
	    case R.id.bClearRecommendationCompletionDate:
	    	
	    	// Clearing the completion date cascades: the realization date and content are emptied
	    	// and both disabled, which returns the form to its initial state.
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
