/*
 * Runs the form for importing a vector file as a map layer. The user picks a file, a coordinate
 * system (EPSG code) and an encoding through dialogs, and the layer name is filled in from the
 * file name. When validation passes, the form is swapped for a spinner and
 * VectorAndRasterImporterService is started with the form values as intent extras. A local
 * broadcast receiver then either finishes the activity with RESULT_OK or brings the form back with
 * a toast. For editable (survey) imports whose EPSG differs from the project EPSG, the user must
 * confirm the transformation first. The form state, including an import in progress, survives
 * recreation through the saved-instance bundle.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.StatFs;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

import pl.com.norveno.android.libs.commons.encoding.EncodingLastChoicePersister;
import pl.com.norveno.android.libs.commons.epsg.BaseEPSGPickerDialog;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.ClearableEditText;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.AllSupportedEPSGPickerDialog;
import pl.com.norveno.android.libs.mlas.dialogs.EncodingPickerDialog;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.services.VectorAndRasterImporterService;

public class AddVectorFromFileActivity extends OrmLiteBaseActivity<MetaDatabaseHelper> implements View.OnClickListener, BaseEPSGPickerDialog.OnEPSGPickedHandler, EncodingPickerDialog.OnEncodingPickedHandler {

	private static final String DXF_FILE_EXT = "dxf";

	private static final String SHP_FILE_EXT = "shp";

	/**
	 * 150 × 1024 × 1024 = 157,286,400 bytes; validate rejects any selected file longer than this.
	 */
	private static final long MAX_FILE_SIZE = 150 * 1024 * 1024;

	private static final String SELECTED_FILE_PARAM = "selectedFile";

	private static final String SELECTED_FILE_NAME = "selected_File_Name";

	private static final String SELECTED_ENCODING = "selectedEncoding";

	private static final String SELECTED_EPSG_PARAM = "selectedEpsg";

	/**
	 * Set only by the positive button of the transformation dialog, and saved across recreation so
	 * the user is not asked again.
	 */
	private static final String AGREED_FOR_SURVEY_TRANSFORMATION_PARAM = "agreedForSurveyTransformation";

	private static final String IS_DURING_IMPORT_PARAM = "isDuringImport";

    private static final String IS_FILE_IMPORTED_FROM_DROPBOX = "isFileImportedFromDropbox";

	private static final String IMPORTING_MSG_PARAM = "importingMsg";

	public static final String IS_EDITABLE_PARAM = "isEditable";

	private static final String TAG = AddVectorFromFileActivity.class.getSimpleName();

	private boolean agreedForSurveyTransformation = false;

	private File selectedFile;

	private Integer selectedEpsg;

	private String selectedEncoding;

	private TextView vectorImportMsg;

	private DropDownInstantAutoComplete selectEpsg;

	private DropDownInstantAutoComplete selectEncoding;

	private boolean isDuringImport;

	private boolean isEditable;

	private ImportStatusReceiver statusReceiver;

	private ClearableEditText layerNameInput;

	private View spinnerView;

	private View inputFormView;

	private View import_vector;

    /**
     * Result codes that onBackPressed sets, chosen by the boolean under
     * IS_FILE_IMPORTED_FROM_DROPBOX in the launching intent.
     */
    private static final int CHANGE_DPORBOX_FILE = 320;

    private static final int CHANGE_FILE = 321;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_vector_file);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// These two views are toggled as a pair: showImportingFrame hides the form and shows the
		// spinner, and vectorImportFailed reverses that.
		spinnerView = findViewById(R.id.vector_file_input_spinner);
		inputFormView = findViewById(R.id.vector_file_input_form);

		layerNameInput = (ClearableEditText) findViewById(R.id.vector_layer_name);
		layerNameInput.addTextChangedListener(new TextWatcher() {

            @Override
			public void afterTextChanged(Editable s) {
				//clear error msg if new name fulfills validation rules
				if(!layerNameInput.getText().toString().isEmpty()){
					layerNameInput.setError(null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // empty
			}

            @Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
                // empty
			}

		});

		selectEpsg = (DropDownInstantAutoComplete) findViewById(R.id.selectEpsg);
		selectEpsg.setOnClickListener(this);

        selectEncoding = (DropDownInstantAutoComplete) findViewById(R.id.selectEncoding);
        selectEncoding.setOnClickListener(this);

		vectorImportMsg = (TextView) findViewById(R.id.import_vector_msg);
		
		import_vector = findViewById(R.id.import_vector);
		import_vector.setOnClickListener(this);

        file_name = (TextView) findViewById(R.id.file_name);

		// Restoring skips setDefaultFormInputs, so only the saved selections come back; fields
		// that were never picked stay empty.
		if (savedInstanceState != null) {
			this.isEditable = savedInstanceState.getBoolean(IS_EDITABLE_PARAM);
			this.agreedForSurveyTransformation = savedInstanceState.getBoolean(AGREED_FOR_SURVEY_TRANSFORMATION_PARAM);

			// An import still running before recreation is shown again as the spinner frame; its
			// result arrives through the receiver registered further down.
			boolean isDuringImport = savedInstanceState.getBoolean(IS_DURING_IMPORT_PARAM);
			if (isDuringImport) {
				this.isDuringImport = true;
				String importingMsg = savedInstanceState.getString(IMPORTING_MSG_PARAM);
				showImportingFrame(importingMsg);
			}

			// Replaying onFilePicked shows the encoding and layer name inputs again and sets the
			// file name and icon.
			this.selectedFile = (File) savedInstanceState.getSerializable(SELECTED_FILE_PARAM);
			if (this.selectedFile != null) {
				onFilePicked(selectedFile);
			}

			// -1 marks an absent EPSG, because onSaveInstanceState stores the int only when
			// selectedEpsg is non-null.
			selectedEpsg = savedInstanceState.getInt(SELECTED_EPSG_PARAM, -1);
			if (-1 != selectedEpsg) {
				onEPSGPicked(selectedEpsg);
			} else {
				selectedEpsg = null;
			}

            selectedEncoding = savedInstanceState.getString(SELECTED_ENCODING);
            if ( selectedEncoding != null) {
                onEncodingPicked(selectedEncoding);
            }

		} else {
			// we are starting fresh activity, lets check it there is an file extra
			Bundle extras = getIntent().getExtras();
			if (extras != null && extras.containsKey(SELECTED_FILE_NAME)) {
				onFilePicked(new File(extras.getString(SELECTED_FILE_NAME)));
			}

			// initialize isEditable
			this.isEditable = getIntent().getBooleanExtra(IS_EDITABLE_PARAM, false);
			
			setDefaultFormInputs();
		}

		if (this.isEditable) {
			setTitle(R.string.measurement_title);
		} else {
			setTitle(R.string.vector_title);
		}

		// One receiver handles both actions and is unregistered in onDestroy. The action strings
		// must match the ones checked in ImportStatusReceiver.onReceive.
		statusReceiver = new ImportStatusReceiver();

		// layer import finished
		IntentFilter intentFilter = new IntentFilter("importFinished");
		// layer with such table name already exists!
		IntentFilter errorIntentFilter = new IntentFilter("tableAlreadyExists");

		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, intentFilter);
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, errorIntentFilter);

	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (isDuringImport) {
			outState.putBoolean(IS_DURING_IMPORT_PARAM, true);
			outState.putString(IMPORTING_MSG_PARAM, vectorImportMsg.getText().toString());
		}
		if (selectedFile != null) {
			outState.putSerializable(SELECTED_FILE_PARAM, selectedFile);
		}
        if (selectedEncoding != null) {
            outState.putString(SELECTED_ENCODING, selectedEncoding);
        }
		if (selectedEpsg != null) {
			outState.putInt(SELECTED_EPSG_PARAM, selectedEpsg);
		}

		outState.putBoolean(IS_EDITABLE_PARAM, isEditable);
		outState.putBoolean(AGREED_FOR_SURVEY_TRANSFORMATION_PARAM, agreedForSurveyTransformation);
		
		super.onSaveInstanceState(outState);
	}

	/**
	 * Free bytes are block size × available blocks. Both are widened to long before multiplying,
	 * since for example 4096 × 1,000,000 = 4,096,000,000 would overflow an int.
	 */
	private static long getBytesAvailable(File f) {
		StatFs stat = new StatFs(f.getPath());
		return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
	}

	/**
	 * Requires free space at the app base path to be strictly greater than twice the file size, so
	 * a 100 MB file needs more than 200 MB free. A null file passes here; validate handles that
	 * case separately.
	 */
	private boolean enoughAvailableSpaceLeft() {
		return (selectedFile == null || 2 * selectedFile.length() < getBytesAvailable(new File(AppProperties.getInstance().getBaseFilePath())));
	}

	/**
	 * Validate form fields.
	 * 
	 * @return Is form valid. If it is not error messages are displayed
	 */
	private boolean validate() {
		// Every check runs even after one fails, so all field errors are shown together instead of
		// one per attempt.
		boolean isOk = true;

		// A missing file blocks the import but shows no error message.
		if (selectedFile == null) {
			isOk = false;
		}
		if (selectedEpsg == null) {
			selectEpsg.setError(getString(R.string.dialog_pick_epsg));
			isOk = false;
		} else {
			selectEpsg.setError(null);
		}
		
		// Encoding is required only while its input is visible.
		if ((selectEncoding.getVisibility() == View.VISIBLE) && (selectedEncoding == null)) {
            selectEncoding.setError(getString(R.string.dialog_pick_encoding));
			isOk = false;
		} else {
            selectEncoding.setError(null);
		}

		if ((layerNameInput.getVisibility() == View.VISIBLE) && 0 == layerNameInput.getText().length()) {
			layerNameInput.setError(getString(R.string.layer_name_error));
			isOk = false;
		} else {
			layerNameInput.setError(null);
		}

		if (!enoughAvailableSpaceLeft()) {
			isOk = false;
			Toast.makeText(AddVectorFromFileActivity.this, R.string.not_enough_space_left, Toast.LENGTH_SHORT).show();
		}

		if (selectedFile != null && selectedFile.length() > MAX_FILE_SIZE) {
			isOk = false;
			Toast.makeText(AddVectorFromFileActivity.this, R.string.vector_file_too_large, Toast.LENGTH_SHORT).show();
		}

		// When a survey needs transformation, the confirm dialog is shown and this attempt fails.
		// Confirming sets agreedForSurveyTransformation and calls proceedWithImport again, which
		// runs validate from the start.
		if (!checkEpsgOfSurvey()) {
			askForTransformation();
			isOk = false;
		}

		return isOk;
	}

	/**
	 * Disabling the import button keeps a second import from starting while the spinner is up.
	 */
	private void showImportingFrame(String importingMsg) {
		vectorImportMsg.setText(importingMsg);
		spinnerView.setVisibility(View.VISIBLE);
		inputFormView.setVisibility(View.GONE);
		import_vector.setEnabled(false);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.import_vector) {
			proceedWithImport();
		} else if (v.getId() == R.id.selectEpsg) {
			AllSupportedEPSGPickerDialog epsgPickerDialog = new AllSupportedEPSGPickerDialog();
			epsgPickerDialog.show(getFragmentManager(), "dialog");
        } else if (v.getId() == R.id.selectEncoding) {
			EncodingPickerDialog encodingPickerDialog = new EncodingPickerDialog();
			encodingPickerDialog.show(getFragmentManager(), "dialog");
		}

	}

	/**
	 * isDuringImport is set before the service starts. It blocks back navigation and causes the
	 * spinner frame to be saved and restored.
	 */
	private void proceedWithImport() {
		if (validate()) {
			isDuringImport = true;
			hideSoftKeyboard();
			showImportingFrame(getString(R.string.importing_vector_file));
			startImport();
		}
	}

	/**
	 * Checks if it is apropriate to ask user for transformation of imported layer.
	 * 
	 * @return False if importing layer is survey file and there is need to transform data, true otherwise.
	 */
	private boolean checkEpsgOfSurvey() {
		if (!isEditable) {
			// it is not a survey
			return true;
		}

		if (this.agreedForSurveyTransformation) {
			// user is already aware about transformation
			return true;
		}

		if (selectedEpsg == null) {
			// missing EPSG is reported by the validation itself
			return true;
		}

		// Compares the project EPSG with the picked code unboxed to an int; any mismatch requires
		// the user to confirm.
		if (AppProperties.getInstance().getProjectEpsg() == selectedEpsg.intValue()) {
			// no need for transformation
			return true;
		} else {
			return false;
		}
	}

	private void askForTransformation() {
		new AlertDialog.Builder(this).setMessage(R.string.importing_survey_file_epsg_transformation_confirm).setPositiveButton(R.string.transform, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				agreedForSurveyTransformation = true;
				proceedWithImport();
			}
		}).setNegativeButton(R.string.cancel, null).show();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while an import runs. Otherwise a result code is set only when the
		// launching intent carries the flag.
		if (!isDuringImport) {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey(IS_FILE_IMPORTED_FROM_DROPBOX)) {
                if (extras.getBoolean(IS_FILE_IMPORTED_FROM_DROPBOX)) {
                    setResult(CHANGE_DPORBOX_FILE);
                } else {
                    setResult(CHANGE_FILE);
                }
            }
			super.onBackPressed();
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// The up button goes through onBackPressed, so the same blocking and result code apply.
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

    TextView file_name;

	/**
	 * A null file clears the selection but leaves the views as they were.
	 */
	public void onFilePicked(File pickedFile) {

		// Let's show view with input form (if needed) and presets layer name
		if (pickedFile != null) {
			String extension = FilenameUtils.getExtension(pickedFile.getName());
			
			// DXF import doesn't use an encoding, so the encoding input stays hidden for it
			if (!DXF_FILE_EXT.equalsIgnoreCase(extension)) {
				findViewById(R.id.encoding_layout).setVisibility(View.VISIBLE);
			}
			
			layerNameInput.setVisibility(View.VISIBLE);
			// The layer name defaults to the name FileHelper returns for the file without its
			// extension, and the cursor is placed at its end.
			String layerName = FileHelper.getFileWithoutExtension(pickedFile).getName();
			layerNameInput.setText(layerName);
			layerNameInput.setSelection(layerName.length());

			selectEpsg.setEnabled(true);

            file_name.setText(pickedFile.getAbsolutePath());

            ImageButton fileImage = (ImageButton)findViewById(R.id.file_image);

            // The icon follows the extension, ignoring case: dxf and shp get their own icons, and
            // any other extension gets the zip icon.
            if (FilenameUtils.getExtension(pickedFile.getName()).equalsIgnoreCase("dxf")) {
               fileImage.setBackgroundResource(R.drawable.file_icon_dxf);
            }
            else if (FilenameUtils.getExtension(pickedFile.getName()).equalsIgnoreCase("shp")) {
                fileImage.setBackgroundResource(R.drawable.file_icon_shp);
            }
            else {
                fileImage.setBackgroundResource(R.drawable.file_icon_zip);
            }
        }

		this.selectedFile = pickedFile;
	}

	/**
	 * Called from the broadcast receiver; setResult and finish are posted to the UI thread.
	 */
	private void vectorImportFinished() {
		isDuringImport = false;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/**
	 * A null message falls back to the generic add_vector_file_error string.
	 */
	private void vectorImportFailed(final String message) {
		isDuringImport = false;
		
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				spinnerView.setVisibility(View.GONE);
				inputFormView.setVisibility(View.VISIBLE);
				import_vector.setEnabled(true);
				
				String msg = message != null ? message : getString(R.string.add_vector_file_error);
				Toast.makeText(AddVectorFromFileActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onEPSGPicked(int result) {
		// Shown as prefix, space, code; a result of 2180 displays as "<current_epsg_prefix> 2180".
		selectEpsg.setText(getString(R.string.current_epsg_prefix) + " " + result);
		this.selectedEpsg = result;
	}

	@Override
	public void onEncodingPicked(String result) {
		selectEncoding.setText(result);
		this.selectedEncoding = result;
	}
	
	private void hideSoftKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusedView = getCurrentFocus();
		if (focusedView != null) {
			inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}
	}
	
	/**
	 * The encoding falls back from the last pick to the measurement charset, and the EPSG from the
	 * last pick to the default_epsg resource. Each non-empty default is stored back as the last
	 * pick and applied as if the user had picked it.
	 */
	private void setDefaultFormInputs() {
		String defaultEnc = EncodingLastChoicePersister.getLastPickedEncodingCode(this);
		if (defaultEnc == null)
			defaultEnc = AppProperties.getInstance().getMeasurementCharset();
		if (!StringUtils.isNullOrEmpty(defaultEnc)) {
            EncodingLastChoicePersister.setLastPickedCode(this, defaultEnc);
            onEncodingPicked(defaultEnc);
		}
		
		
		String defaultCrsStr = this.getLastPickedEPSGCode();
		if (defaultCrsStr == null)
			defaultCrsStr = getString(R.string.default_epsg);
		if (!StringUtils.isNullOrEmpty(defaultCrsStr)) {
			int defaultCrs;
			try {
				// Integer.valueOf throws on a non-numeric string; the persisting and picking are
				// then skipped and no EPSG is preselected.
				defaultCrs = Integer.valueOf(defaultCrsStr);
				EPSGLastChoicePersister.setLastPickedCodeForAll(this, defaultCrsStr);
				onEPSGPicked(defaultCrs);
			} catch (NumberFormatException e) {
				Log.w(TAG, "Default crs is wrong!");
			}
		}
	}
	
	/**
	 * Protected, so a subclass can override where the default EPSG comes from.
	 */
	protected String getLastPickedEPSGCode() {
		return EPSGLastChoicePersister.getLastPickedEPSGCodeForAll(this);
	}
	
	/**
	 * Runs only after validate passed, so selectedFile and selectedEpsg are non-null here.
	 */
	private void startImport() {
		Intent startImportIntent = new Intent(this, VectorAndRasterImporterService.class);

		String layerName = layerNameInput.getText().toString();
		
		// DXF imports send neither the encoding nor the editable flag; every other file is sent as
		// "vector" with both.
		if (selectedFileIsDxf()) {
			startImportIntent.putExtra("importLayerType", "dxfVector");
		} else {
			startImportIntent.putExtra("importLayerType", "vector");
			startImportIntent.putExtra("encoding", selectedEncoding);
			startImportIntent.putExtra("layerEditable", isEditable);
		}
		
		// The table name is the layer name with diacritical marks removed, then whitespace and
		// capitalization normalized. A clash with an existing table comes back as the
		// "tableAlreadyExists" broadcast.
		String tableName = StringUtils.normalizeWhitespaceAndCapitalization(StringUtils.removeDiacriticalMarks(layerName));
		
		startImportIntent.putExtra("layerName", layerName);
		startImportIntent.putExtra("tableName", tableName);
		startImportIntent.putExtra("fileName", selectedFile.getAbsolutePath());
		startImportIntent.putExtra("epsg", selectedEpsg);
		
		startService(startImportIntent);
	}

	private boolean  selectedFileIsDxf() {
		return selectedFile == null ? false : DXF_FILE_EXT.equalsIgnoreCase(FilenameUtils.getExtension(selectedFile.getName()));
	}
	
	/**
	 * "importFinished" with importSuccessful true closes the activity. With the flag false or
	 * missing, the form is restored with the optional importErrorMessage. "tableAlreadyExists"
	 * restores it with the layer_already_exists message.
	 */
	private class ImportStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("importFinished".equals(intent.getAction())) {
				boolean successfully = intent.getBooleanExtra("importSuccessful", false);
				if (successfully) {
					vectorImportFinished();
				} else {
					if (intent.hasExtra("importErrorMessage")) {
						vectorImportFailed(intent.getStringExtra("importErrorMessage"));
					} else {
						vectorImportFailed(null);
					}
				}
			} else if ("tableAlreadyExists".equals(intent.getAction())) {
				vectorImportFailed(getString(R.string.layer_already_exists));
			}
		}

	}

}
