/*
 * Screen for writing a new status or editing an existing one, returning the outcome to the
 * activity that started it. onCreate wires the save, cancel and clear controls and, when the
 * launching intent carries extras, prefills the text and switches to edit mode. A text watcher
 * keeps the clear icon in step with the field. onClick saves through NotesDatabase, sets a result
 * code from Status with an intent carrying the text, and closes the screen.
 */
package pl.com.jalrovia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

public class AddStatus extends Activity implements View.OnClickListener{

    EditText status;
    /**
     * Extras from the launching intent; being non-null is the only signal for edit mode, and they
     * are expected to hold StatusText and StatusID.
     */
    Bundle extras;
    ImageView bClearStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addstatus);
        status = (EditText) findViewById(R.id.etStatusContent);
        Button bSave = (Button) findViewById(R.id.bSaveAddStatus);
        bSave.setOnClickListener(this);
        Button bCancel = (Button) findViewById(R.id.bCancelAddStatus);
        bCancel.setOnClickListener(this);
        bClearStatus = (ImageView) findViewById(R.id.bClearAddStatusStatus);
        bClearStatus.setOnClickListener(this);
        extras = this.getIntent().getExtras();
        if(extras != null) {
            status.setText(extras.getString("StatusText"));
            bClearStatus.setVisibility(View.VISIBLE);
            setTitle(getResources().getString(R.string.edit_status));
        }
        status.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (view.getId() == R.id.etStatusContent) {
                    // Keeps the parent from intercepting the gesture so the field can scroll by
                    // itself; the hold is released on ACTION_UP, masked so pointer-index bits do
                    // not hide it.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }

                // Returning false leaves the event unconsumed, so the EditText still handles it
                // normally.
                return false;
            }
        });
        status.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hides the clear icon when the field is empty while the icon shows; in every
                // other case a gone icon is made visible.
                if(status.getText().toString().isEmpty() && bClearStatus.getVisibility() == View.VISIBLE) {
                    bClearStatus.setVisibility(View.GONE);
                }
                else if(bClearStatus.getVisibility() == View.GONE) {
                    bClearStatus.setVisibility(View.VISIBLE);
                }

            }
        });
    }
    @Override
    public void onClick(View v) {
        String text = status.getText().toString();
        int id = v.getId();
        if (id == R.id.bSaveAddStatus) {
            // An empty field is refused with a long toast and the screen stays open.
            if (!status.getText().toString().isEmpty()) {
                Intent resultIntent = new Intent();
                NotesDatabase db = new NotesDatabase(this);
                db.open();
                // Edit mode overwrites the row keyed by StatusID and echoes that key back as
                // StatusPosition.
                if (extras != null) {
                    int pos = extras.getInt("StatusID");
                    db.editStatus(pos, text);
                    resultIntent.putExtra("StatusPosition", pos);
                    resultIntent.putExtra("StatusText", status.getText().toString());
                    // The result must be set before onBackPressed finishes the activity, or the
                    // caller gets the default RESULT_CANCELED.
                    setResult(Status.EDIT_STATUS, resultIntent);
                    onBackPressed();
                } else {
                    db.addStatus(status.getText().toString());
                    resultIntent.putExtra("StatusText", status.getText().toString());
                    setResult(Status.ADD_STATUS, resultIntent);
                    onBackPressed();
                }
                db.close();
                finish();
            }else {
                Toast.makeText(this, "Nie można dodać pustego statusu", Toast.LENGTH_LONG).show();
            }
        }else if (id == R.id.bClearAddStatusStatus){
            status.setText("");
        }else if (id == R.id.bCancelAddStatus){
            // No result is set here, so the caller sees RESULT_CANCELED.
            onBackPressed();
        }
    }

}
