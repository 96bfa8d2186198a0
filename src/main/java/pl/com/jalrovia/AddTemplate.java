/*
 * Screen for creating or editing a note template and choosing its type, reporting the outcome to
 * its caller. onCreate loads the template type names from NotesDatabase once, then either prefills
 * content and type from intent extras (edit mode) or selects the first type (add mode). Tapping
 * the type label opens a single-choice dialog that updates startPosition. Saving writes content
 * plus the type index to the database and returns them with a Templates result code. Back and
 * cancel always report RESULT_CANCELED.
 */
package pl.com.jalrovia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class AddTemplate extends Activity implements View.OnClickListener{
	
	Bundle extras;
	EditText etTemplateContent;
	NotesDatabase db;
	TextView tvTemplatesRange;
	/**
	 * Type names in database order; a list index here is the type ID stored with a template.
	 */
	ArrayList<String> templatesValues;
	
	
	/**
	 * Index of the selected type in templatesValues. Being static, it is shared by every instance
	 * and keeps its value between launches, so onCreate resets it in both branches.
	 */
	static int startPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addtemplate);
		etTemplateContent = (EditText) findViewById(R.id.etTemplateContent);
		etTemplateContent.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.getId() == R.id.etTemplateContent) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });		
		tvTemplatesRange = (TextView) findViewById(R.id.tvTemplatesRange);
		tvTemplatesRange.setOnClickListener(this);
		db = new NotesDatabase(this);
		db.open();
		templatesValues = new ArrayList<String>(db.getTemplatesTypes());
		db.close();
		final ImageView bClearTemplate = (ImageView) findViewById(R.id.bClearAddTemplateTemplate);
		bClearTemplate.setOnClickListener(this);
		extras = this.getIntent().getExtras();
		if (extras != null) {
			etTemplateContent.setText(extras.getString("TemplateContent"));
			tvTemplatesRange.setText(extras.getString("TemplateType"));
			// TemplateTypeID is used directly as the list index, so it must lie within
			// templatesValues or the dialog preselects nothing.
			startPosition = extras.getInt("TemplateTypeID");
			bClearTemplate.setVisibility(View.VISIBLE);
			setTitle(getResources().getString(R.string.edit_template));
		}else{
			startPosition = 0;
			// Add mode needs at least one template type; an empty list makes get(0) throw
			// IndexOutOfBoundsException.
			tvTemplatesRange.setText(templatesValues.get(startPosition));
		}
		etTemplateContent.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(etTemplateContent.getText().toString().isEmpty() && bClearTemplate.getVisibility() == View.VISIBLE) {
					bClearTemplate.setVisibility(View.GONE);
				}
				else if(bClearTemplate.getVisibility() == View.GONE) {
					bClearTemplate.setVisibility(View.VISIBLE);
				}
				
			}
		});				
		Button bSave = (Button) findViewById(R.id.bSaveAddTemplate);
		bSave.setOnClickListener(this);
		Button bCancel = (Button) findViewById(R.id.bCancelAddTemplate);
		bCancel.setOnClickListener(this);
	}	
	
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED, null);
		super.onBackPressed();
	}
	
	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.tvTemplatesRange) {
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, templatesValues);
			// The dialog starts with the current startPosition checked; the null listener passed
			// here is replaced below.
			final AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.tvTemplatesRange))
					.setSingleChoiceItems(adapter, startPosition, null)
					.setNegativeButton(getResources().getString(android.R.string.cancel), null)
					.create();			
			dialog.getListView().getCheckedItemIds();
			dialog.getListView().setItemsCanFocus(true);
			// A tap copies the chosen name into the label and stores its index, e.g. tapping the
			// third row sets startPosition to 2, then closes the dialog without needing a confirm
			// button.
			dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					tvTemplatesRange.setText(adapter.getItem(position));
					startPosition = position;
					dialog.dismiss();						
				}
			});
			dialog.show();				
			
		}else if (id == R.id.bSaveAddTemplate) {
			if (!etTemplateContent.getText().toString().isEmpty()) {
				// Rejects a negative type index, which can only arrive through TemplateTypeID in
				// the extras.
				if (startPosition > -1){
					Intent resultIntent = new Intent();
					db = new NotesDatabase(this);
					db.open();
					if (extras != null) {
						int pos = extras.getInt("TemplateID");
						db.editTemplate(pos, etTemplateContent.getText().toString(), startPosition);
						resultIntent.putExtra("TemplateID", extras.getInt("TemplateID"));
						// TemplatePosition is passed through unchanged from the caller's extras so
						// it can locate the edited list item.
						resultIntent.putExtra("TemplatePosition", extras.getInt("TemplatePosition"));
						resultIntent.putExtra("TemplateContent", etTemplateContent.getText().toString());
						resultIntent.putExtra("TemplateTypeID", startPosition);
						setResult(Templates.EDIT_TEMPLATE, resultIntent);
					} else {
						db.addTemplate(etTemplateContent.getText().toString(), startPosition);
						resultIntent.putExtra("TemplateContent", etTemplateContent.getText().toString());
						resultIntent.putExtra("TemplateTypeID", startPosition);
						AddTemplate.this.setResult(Templates.ADD_TEMPLATE, resultIntent);
					}
					db.close();
					// Save closes with finish rather than onBackPressed, because the override
					// above would replace the result just set with RESULT_CANCELED.
					this.finish();
				}else{
					Toast.makeText(this.getApplicationContext(), "Nie wybrano zakresu", Toast.LENGTH_LONG).show();
				}				
			} else {
				Toast.makeText(this, getResources().getString(R.string.unable_to_add_empty_template), Toast.LENGTH_LONG).show();
			}
		}else if (id == R.id.bClearAddTemplateTemplate) {
			etTemplateContent.setText("");
		}else if (id == R.id.bCancelAddTemplate) {
			onBackPressed();
		}	
		
	}
}
