/*
 * Lets the user pick a zip or mlas package, choose how it goes into the map database, and runs the
 * import through ImportVectorDataService behind a progress dialog. The OK button maps the checked
 * radio option to an import mode, sometimes after a confirmation dialog, and startImportService
 * launches the service. The service reports back through local broadcasts on
 * "importProgressAction", which the inner receiver turns into progress text, an optional survey
 * import, cleanup of extracted files and a call to showResult. The chosen file, the update-only
 * flag and the started flags are kept in the saved bundle so they survive recreation.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.io.File;

import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportMode;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportResult;
import pl.com.norveno.android.amldata.dataimport.ImportVectorDataService;
import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.ImportErrorDialogFragment;

public class ImportDataActivity extends OrmLiteBaseActivity<MetaDatabaseHelper> implements NewFilePickerDialog.NewOnFilePickedListener,
		View.OnClickListener {
	private static final String DIALOG_TAG = "dialog";
	/**
	 * Key used both for the launching intent extra and for saved state; its value is the absolute
	 * path of the chosen file.
	 */
	public static final String SELECTED_FILE_KEY = "selectedFile";
	/**
	 * When true, read from the intent or saved state, only the update option can be chosen.
	 */
	public static final String UPDATE_ONLY_KEY = "onlyUpdate";
	private static final String WAS_STARTED_KEY = "wasStarted";
	private static final String IMPORT_OF_SURVEYS_IS_RUNNING = "import_of_surveys_is_running";
	private static final String TRUE_VAL = "true";
	private Button selectFileButton;
	private File selectedFile;
	private boolean updateOnly = false;
	private ImportDataServiceReceiver serviceReceiver = new ImportDataServiceReceiver();
	/**
	 * True from the moment a service run is launched until its finish broadcast is handled or
	 * onResume reports its result; kept across recreation.
	 */
	private boolean wasStarted = false;
	/**
	 * Holds the last importSurveys answer; while true, a result neither closes the progress dialog
	 * nor finishes the activity.
	 */
	private boolean importOfSurveyIsRunning = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_data);
		selectFileButton = (Button) findViewById(R.id.choose_file_btn);
		selectFileButton.setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
		// Saved state wins over the intent, so a recreated activity keeps the file the user picked
		// rather than the one it was launched with.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(SELECTED_FILE_KEY))
				onFilePicked(new File(savedInstanceState.getString(SELECTED_FILE_KEY)));
			importOfSurveyIsRunning = savedInstanceState.getBoolean(IMPORT_OF_SURVEYS_IS_RUNNING, false);
			updateOnly = savedInstanceState.getBoolean(UPDATE_ONLY_KEY);
			wasStarted = savedInstanceState.getBoolean(WAS_STARTED_KEY, false);
		} else {
			final Intent intent = getIntent();
			if (intent.getStringExtra(SELECTED_FILE_KEY) != null)
				onFilePicked(new File(intent.getStringExtra(SELECTED_FILE_KEY)));
			updateOnly = intent.getBooleanExtra(UPDATE_ONLY_KEY, false);
		}
		// Runs after updateOnly is known, because that flag decides which radio options are
		// enabled or shown.
		prepareOptions();
	}

	@Override
	protected void onResume() {
		// The receiver is registered only between onStart and onStop, so a run that ended while
		// the activity was stopped leaves wasStarted true with the service idle; its stored result
		// is shown here and the flag cleared so it is reported once.
		if (!ImportVectorDataService.isCurrentlyRunning() && wasStarted) {
			showResult(ImportVectorDataService.getImportResult(), importOfSurveyIsRunning);
			wasStarted = false;
		}
		super.onResume();
	}

	private void prepareOptions() {
		// In update-only mode the other two options stay visible but disabled, and update is
		// pre-checked.
		if (updateOnly) {
			findViewById(R.id.new_base).setEnabled(false);
			findViewById(R.id.add_to_base).setEnabled(false);
			((RadioButton) findViewById(R.id.update_base)).setChecked(true);
		} else {
			// Otherwise each option, with its summary and separator, is hidden unless its string
			// resource is exactly "true"; any other text, such as "True", hides it.
			if (!getString(R.string.show_new_db).equals(TRUE_VAL)) {
				findViewById(R.id.new_base).setVisibility(View.GONE);
				findViewById(R.id.new_base_summary).setVisibility(View.GONE);
			}
			if (!getString(R.string.show_add_to_db).equals(TRUE_VAL)) {
				findViewById(R.id.add_to_base).setVisibility(View.GONE);
				findViewById(R.id.add_to_base_summary).setVisibility(View.GONE);
				findViewById(R.id.add_to_base_separator).setVisibility(View.GONE);
			}
			if (!getString(R.string.show_update_db).equals(TRUE_VAL)) {
				findViewById(R.id.update_base).setVisibility(View.GONE);
				findViewById(R.id.update_base_summary).setVisibility(View.GONE);
				findViewById(R.id.update_base_separator).setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		if (selectedFile != null) {
			outState.putString(SELECTED_FILE_KEY, selectedFile.getAbsolutePath());
		}
		outState.putBoolean(UPDATE_ONLY_KEY, updateOnly);
		outState.putBoolean(WAS_STARTED_KEY, wasStarted);
		outState.putBoolean(IMPORT_OF_SURVEYS_IS_RUNNING, importOfSurveyIsRunning);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		// Must match the action the service uses for both progress and finish broadcasts.
		intentFilter.addAction("importProgressAction");
		LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, intentFilter);
	}

	@Override
	public void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
		super.onStop();
	}

	@Override
	public void onFilePicked(final File pickedFile) {
		// The button shows a shortened package name, while the full File is kept for the import.
		selectFileButton.setText(SilpDownloadService.simplifyMlasPackageName(pickedFile.getName()));
		selectedFile = pickedFile;
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.choose_file_btn) {
			showFilePicker();
		} else if (v.getId() == R.id.cancel) {
			finish();
		} else if (v.getId() == R.id.ok) {
			// OK without a file only shows a hint; if no radio option is checked, nothing happens
			// at all.
			if (selectedFile == null) {
				Toast.makeText(this, getString(R.string.pick_source_of_data_import),
						Toast.LENGTH_SHORT).show();
			} else {
				final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.import_mode_radio);
				final int checkedId = radioGroup.getCheckedRadioButtonId();

				// New base asks before wiping and uses EMPTY_MODE; add-to-base starts at once with
				// UPDATE_MODE; update base asks first, then uses UPDATE_WOOD_MODE.
				if (checkedId == R.id.new_base) {
					confirmCreatingDB();
				} else if (checkedId == R.id.add_to_base) {
					startImportService(AMLDatabaseImportMode.UPDATE_MODE);
				} else if (checkedId == R.id.update_base) {
					AlertDialog dialog = new AlertDialog.Builder(ImportDataActivity.this)
							.setTitle(R.string.import_data)
							.setMessage(R.string.update_base_message)
							.setIcon(R.drawable.ic_action_warning)
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									startImportService(AMLDatabaseImportMode.UPDATE_WOOD_MODE);
									dialog.dismiss();
								}
							}).create();
					// A touch outside the dialog cancels it, the same as the cancel button.
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
			}
		}
	}

	private void startImportService(AMLDatabaseImportMode mode) {
		// Set before the service starts, so onResume and saved state know a result is pending even
		// if the finish broadcast is missed.
		wasStarted = true;
		// The empty message is replaced by the first progress broadcast.
		ProgressInfoDialogFragment.showDialog(ImportDataActivity.this, "");
		Intent intent = new Intent(this, ImportVectorDataService.class);
		intent.setAction("importDataAction");
		// Needs a non-null selectedFile: callers are reached only after the OK check, or from the
		// retry prompt, which reuses the same file.
		intent.putExtra("filePathParam", selectedFile.getAbsolutePath());
		intent.putExtra("importModeParam", mode);
		startService(intent);
	}

	private void confirmCreatingDB() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_action_warning);
		builder.setTitle(getText(R.string.data_import_confirm_delete_db_title));
		builder.setMessage(getText(R.string.data_import_confirm_delete_db_description));
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				startImportService(AMLDatabaseImportMode.EMPTY_MODE);
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showFilePicker() {
		// The tag check stops a second picker from stacking when the button is tapped while one is
		// already showing.
		if (getFragmentManager().findFragmentByTag(DIALOG_TAG) == null) {
			final String[] filterExtensions = { "zip", "mlas" };
			final Bundle args = new Bundle(2);
			args.putInt("pickerType", NewFilePickerDialog.PICKER_TYPE_PROJECT);
			args.putStringArray("filterExtensions", filterExtensions);
			final NewFilePickerDialog filePickerDialog = new NewFilePickerDialog();
			filePickerDialog.setArguments(args);
			filePickerDialog.show(getFragmentManager(), DIALOG_TAG);
		}
	}

	private class ImportDataServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A progress message only updates the dialog text; the finish broadcast carries the
			// result and its file details.
			if (intent.getAction().equals("importProgressAction")) {
				if (intent.hasExtra("importProgressMsgParam")) {
					updateProgressDialog(intent.getStringExtra("importProgressMsgParam"));
				} else if (intent.hasExtra("importFinishResultParam")) {
					// Surveys are imported only when a file location is present and the result is
					// not a data-range mismatch; a mismatch instead goes on to the forced-update
					// prompt in showResult.
					if (intent.hasExtra("importFinishFileLocation")) {
						if (intent.getStringExtra("importFinishFileLocation") != null) {
							if (!intent.getExtras().get("importFinishResultParam")
									.equals(AMLDatabaseImportResult.FAILED_ON_UPDATE_DATA_RANGE_NOT_MATCH)) {
								importOfSurveyIsRunning = importSurveys(
										new File(intent.getExtras().getString("importFinishFileLocation")),
										intent.getBooleanExtra("importFinishIsFileExtracted", false));
							}
						}
					}
					// Extracted files are deleted and the dialog closed only when no survey import
					// was started, because a running survey import still needs them.
					if (!importOfSurveyIsRunning && intent.hasExtra("importFinishIsFileExtracted")) {
						if (intent.getBooleanExtra("importFinishIsFileExtracted", false)) {
							clearZipExtractedData(new File(intent.getExtras().getString("importFinishFileLocation")));
							closeProgressDialog();
						}
					}
					// Cleared here so onResume does not report this same result a second time.
					wasStarted = false;
					showResult((AMLDatabaseImportResult) intent.getSerializableExtra("importFinishResultParam"), importOfSurveyIsRunning);
				}
			}
		}
	}

	/**
	 * Returns false here, so by default no survey import runs and the finish handling closes the
	 * dialog; the method is public and non-final, so a subclass can override it.
	 */
	public boolean importSurveys(File file, boolean isFileExtracted) {
		return false;
	}

	protected void clearZipExtractedData(File zipDir) {
		// A null or already removed directory is ignored.
		if(zipDir != null && zipDir.exists()) {
			FileHelper.deleteDirectoryWithContent(zipDir);
		}
	}

	private void updateProgressDialog(String msg) {
		ProgressInfoDialogFragment.updateMessage(this, msg);
	}

	private void closeProgressDialog() {
		ProgressInfoDialogFragment.hideDialog(this);
	}

	/**
	 * SUCCESS shows a toast, sets RESULT_OK and finishes unless a survey import is still running.
	 * A data-range mismatch closes the progress dialog and offers a retry with the same file in
	 * UPDATE_WOOD_MODE_FORCED. Any other failure shows the error dialog and closes the progress
	 * dialog unless surveys are importing.
	 */
	private void showResult(AMLDatabaseImportResult importResult, boolean importOfSurveyIsRunning) {
		switch (importResult) {
		case SUCCESS:
			Toast.makeText(
					this,
					AMLDatabaseImportResult.getInfoResourceId(importResult),
					Toast.LENGTH_LONG).show();
			setResult(Activity.RESULT_OK);
			// While surveys import, the activity stays open with its progress dialog, so a later
			// result can finish it.
			if(!importOfSurveyIsRunning) {
				closeProgressDialog();
				finish();
			}
			break;
		default:
			if (importResult.equals(AMLDatabaseImportResult.FAILED_ON_UPDATE_DATA_RANGE_NOT_MATCH)) {
				closeProgressDialog();
				AlertDialog.Builder builder = new AlertDialog.Builder(ImportDataActivity.this);
				builder.setIcon(R.drawable.ic_action_warning);
				builder.setTitle(getText(R.string.import_data_update_wood));
				builder.setMessage(getString(AMLDatabaseImportResult.getInfoResourceId(AMLDatabaseImportResult.FAILED_ON_UPDATE_DATA_RANGE_NOT_MATCH)));
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// Goes back through startImportService, so wasStarted and the progress
						// dialog are set up again for the forced run.
						startImportService(AMLDatabaseImportMode.UPDATE_WOOD_MODE_FORCED);
					}
				});
				builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				showErrorDialog(importResult);
				if(!importOfSurveyIsRunning) {
					closeProgressDialog();
				}
			}
			break;
		}
	}

	private void showErrorDialog(AMLDatabaseImportResult importResult) {
		// The message resource id is passed as a fragment argument so the dialog can rebuild
		// itself after recreation.
		ImportErrorDialogFragment importFragment = new ImportErrorDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("importDialogMsgKey",
				AMLDatabaseImportResult.getInfoResourceId(importResult));
		importFragment.setArguments(bundle);
		FragmentManager fm = getFragmentManager();
		Fragment oldFragment = fm
				.findFragmentByTag(ImportErrorDialogFragment.TAG);
		FragmentTransaction ft = fm.beginTransaction();
		// Any earlier error dialog with the same tag is removed in the same transaction as the new
		// one is added, so only one is ever shown.
		if (oldFragment != null) {
			ft.remove(oldFragment);
		}
		ft.add(importFragment, ImportErrorDialogFragment.TAG);
		ft.commit();
	}
}
