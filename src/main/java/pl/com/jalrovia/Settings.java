/*
 * Settings menu whose three buttons open the screens for editing the note without remarks,
 * managing templates and managing statuses. Each tap starts the chosen activity on top of this
 * one, which stays open beneath it.
 */
package pl.com.jalrovia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Settings extends Activity implements View.OnClickListener {

	Button bEditNoteWithNoComments;
	Button  bTemplatesDictionaryManagment, bStatusesManagement;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		bEditNoteWithNoComments = (Button)findViewById(R.id.bEditNoteWithNoComments);
		bTemplatesDictionaryManagment = (Button)findViewById(R.id.bTemplatesDictionaryManagment);
		bStatusesManagement = (Button) findViewById(R.id.bStatusesManagement);
		
		bEditNoteWithNoComments.setOnClickListener(this);
		bTemplatesDictionaryManagment.setOnClickListener(this);
		bStatusesManagement.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Buttons are told apart by view id; each branch builds an explicit intent for one screen
		// and expects no result back.
		if(v.getId() == R.id.bEditNoteWithNoComments) {
			Intent intentEditNote = new Intent(this, NoteWithoutRemarks.class);
			startActivity(intentEditNote);
		} else if(v.getId() == R.id.bTemplatesDictionaryManagment){
			Intent intentTemplates = new Intent(this, Templates.class);
			startActivity(intentTemplates);
		} else if(v.getId() == R.id.bStatusesManagement){
			Intent intentStatuses = new Intent(this, Status.class);
			startActivity(intentStatuses);
		}
		
	}
}
