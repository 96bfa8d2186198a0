/*
 * Edits the single stored "note without remarks" text. onCreate loads it from NotesDatabase into
 * the field, and Save writes it back and returns, refusing an empty text with a toast. A clear
 * icon empties the field, and a text watcher shows or hides that icon as the text changes.
 */
package pl.com.jalrovia;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

public class NoteWithoutRemarks extends Activity implements View.OnClickListener {

	public final static String NOTE_WITH_NO_COMMENTS = "Notatka bez uwag";
	
	EditText etNoteWithOutRemarks;
	Button bSave, bCancel;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notewithoutremarks);
		
		etNoteWithOutRemarks = (EditText)findViewById(R.id.etNoteWithOutRemarks);
		
		bSave = (Button)findViewById(R.id.bSaveNoteWithNoComments);
		bCancel = (Button)findViewById(R.id.bCancelNoteWithNoComments);
		
		bSave.setOnClickListener(this);
		bCancel.setOnClickListener(this);
		
		// The database is opened only for the read and closed right after it.
		NotesDatabase db = new NotesDatabase(this);
		
		db.open();
		String note = db.getNoteWithoutRemarks();
		db.close();
		
		// The text is set before the watcher is attached, so loading it does not change the clear
		// icon; the icon's first state comes from the layout.
		etNoteWithOutRemarks.setText(note);
		
		final ImageView bClearNoteWithoutRemarks = (ImageView)findViewById(R.id.bClearNoteWithoutRemarks);
		bClearNoteWithoutRemarks.setOnClickListener(this);
		
		etNoteWithOutRemarks.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// An empty field with a visible icon hides the icon; otherwise the icon is shown
				// if it was gone.
				if(etNoteWithOutRemarks.getText().toString().isEmpty() && bClearNoteWithoutRemarks.getVisibility() == View.VISIBLE) {
					bClearNoteWithoutRemarks.setVisibility(View.GONE);
				}  else {
					if(bClearNoteWithoutRemarks.getVisibility() == View.GONE) {
						bClearNoteWithoutRemarks.setVisibility(View.VISIBLE);
					}
				}
				
			}
		});
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.bSaveNoteWithNoComments) {
			// Empty text is never saved, and the stored value then stays as it was.
			if(!etNoteWithOutRemarks.getText().toString().isEmpty()) {
				NotesDatabase db = new NotesDatabase(this);
				
				db.open();
				db.setNoteWithoutRemarks(etNoteWithOutRemarks.getText().toString());
				db.close();
				
				onBackPressed();
			} else
				Toast.makeText(this, getResources().getString(R.string.unable_to_add_empty_notewithoutremarks), Toast.LENGTH_LONG).show();
		} else if(v.getId() == R.id.bClearNoteWithoutRemarks) {
				etNoteWithOutRemarks.setText("");
		} else if(v.getId() == R.id.bCancelNoteWithNoComments)
			onBackPressed();		
	}
}
