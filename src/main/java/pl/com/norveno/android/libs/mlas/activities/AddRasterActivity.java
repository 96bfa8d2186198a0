/*
 * Lets the user import a raster file, or a directory of rasters, as a map layer. It shows the
 * picked path, derives a layer name from it and checks file size and free space. It then starts
 * VectorAndRasterImporterService and waits for local broadcasts that report the outcome. The
 * fields selectedFile, importGroupOfFiles and isDuringImport are shared by onCreate,
 * onSaveInstanceState, onClick and the receiver, and survive recreation through the saved Bundle.
 * While an import runs, the form is hidden behind a spinner. Success finishes the activity with
 * RESULT_OK; a failure brings the form back and shows a toast.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.ClearableEditText;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.services.VectorAndRasterImporterService;

public class AddRasterActivity extends Activity implements View.OnClickListener {

    /**
     * Result codes set by onBackPressed; the IS_FILE_IMPORTED_FROM_DROPBOX intent extra decides
     * which of the two is returned.
     */
    private static final int CHANGE_DPORBOX_FILE = 320;
    private static final int CHANGE_FILE = 321;
    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes; this only chooses the longer "importing" message and does
     * not limit what can be imported.
     */
    private static final long LARGE_FILE_SIZE = 3 * 1024 * 1024; // 3MB
    private static final String SELECTED_FILE_PARAM = "selectedFile";
    private static final String IS_DURING_IMPORT_PARAM = "isDuringImport";
    private static final String IMPORTING_MSG_PARAM = "importingMsg";
    /**
     * Used with String.matches, which must match the whole name, so "12map" matches and "map12"
     * does not.
     */
    private static final String STARTS_WITH_DIGIT_PATTERN = "\\d+.*";
    private static final String TAG = AddRasterActivity.class.getSimpleName();
    private static final String SELECTED_FILE_NAME = "selected_File_Name";
    private static final String IS_FILE_IMPORTED_FROM_DROPBOX = "isFileImportedFromDropbox";
    /**
     * Read once in onCreate from AppProperties, shown in the disabled coordinate field and sent to
     * the service as the "epsg" extra.
     */
    private int currentEpsg;

    private TextView rasterImportMsg;
    private View spinnerView;
    private View inputFormView;
    TextView file_name;
    private File selectedFile;
    /**
     * When true, a whole directory is imported: the layer name row is hidden, no name extras are
     * sent and two extra broadcast actions are listened for.
     */
    boolean importGroupOfFiles = false;
    private ClearableEditText layerNameInput;
    DropDownInstantAutoComplete coordinate;

    /**
     * True from a valid import click until the receiver reports an outcome; while true, back is
     * ignored and the importing frame is saved for recreation.
     */
    private boolean isDuringImport;
    private View import_raster;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.add_raster);

        setContentView(R.layout.activity_add_raster);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        currentEpsg = AppProperties.getInstance().getSelectedMapCrs();

        spinnerView = findViewById(R.id.raster_input_spinner);
        inputFormView = findViewById(R.id.raster_input_form);
        rasterImportMsg = (TextView) findViewById(R.id.import_raster_msg);

        layerNameInput = (ClearableEditText) findViewById(R.id.raster_layer_name);
        // Clears the error that validate sets on an empty name as soon as the user types
        // something.
        layerNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!layerNameInput.getText().toString().isEmpty()) {
                    layerNameInput.setError(null);
                }
            }
        });

        import_raster = findViewById(R.id.import_raster);
        import_raster.setOnClickListener(this);

        coordinate = (DropDownInstantAutoComplete) findViewById(R.id.coordinate);
        // Disabled, so an import always uses the current map coordinate system.
        coordinate.setEnabled(false); 
        coordinate.setText(getString(R.string.current_epsg_prefix) + (currentEpsg));

        file_name = (TextView) findViewById(R.id.file_name);

        // Restore path: importGroupOfFiles must be read before registerImportStatusReceiver,
        // because it decides which actions get registered.
        if (savedInstanceState != null) {
            if(savedInstanceState.getBoolean(IS_DURING_IMPORT_PARAM, false)){
                isDuringImport = true;
                showImportingFrame(savedInstanceState.getString(IMPORTING_MSG_PARAM));
            }

            importGroupOfFiles = savedInstanceState.getBoolean(
                    "import_group_of_files");
            if (isDuringImport) {
                registerImportStatusReceiver();
            }
            // onFilePicked rebuilds the path label and layer name from the saved file.
            selectedFile = (File) savedInstanceState.getSerializable(SELECTED_FILE_PARAM);
            if (selectedFile != null) {
                onFilePicked(selectedFile);
            }
        } else {
            // Fresh start: the file path and directory mode come only from the launching intent's
            // extras.
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                if (extras.containsKey(SELECTED_FILE_NAME)) {
                    onFilePicked(new File(extras.getString(SELECTED_FILE_NAME)));
                }
                if (extras.containsKey(
                        "import_group_of_files")) {
                    importGroupOfFiles = extras.getBoolean("import_group_of_files",
                            false);
                }
            }
        }
        // Directory mode needs no layer name, so that row is hidden and the file label is
        // retitled.
        if (importGroupOfFiles) {
            findViewById(R.id.raster_layer_layout).setVisibility(View.GONE);
            TextView title = (TextView) findViewById(R.id.file_title);
            title.setText(R.string.directory);
        }
    }

    /**
     * Fills the layer name with the normalized form of the name FileHelper.getFileWithoutExtension
     * returns and puts the cursor at its end. A null file leaves the views unchanged and only
     * clears selectedFile.
     */
    private void onFilePicked(File pickedFile) {
        if (pickedFile != null) {
            String layerName = normalizeTableName(FileHelper.getFileWithoutExtension(pickedFile).getName());
            layerNameInput.setText(layerName);
            layerNameInput.setSelection(layerName.length());
            file_name.setText(pickedFile.getAbsolutePath());
        }

        selectedFile = pickedFile;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The import flag and spinner text are saved only while importing, so a recreated activity
        // reopens on the importing frame with the same message.
        if(isDuringImport){
            outState.putBoolean(IS_DURING_IMPORT_PARAM, isDuringImport);
            outState.putString(IMPORTING_MSG_PARAM, rasterImportMsg.getText().toString());
        }
        outState.putBoolean("import_group_of_files", importGroupOfFiles);
        if(selectedFile != null)
            outState.putSerializable(SELECTED_FILE_PARAM, selectedFile);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // While importing, back does nothing at all, so the user cannot leave before the service
        // reports.
        if(!isDuringImport) {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.getBoolean(IS_FILE_IMPORTED_FROM_DROPBOX))
                setResult(CHANGE_DPORBOX_FILE);
            else
                setResult(CHANGE_FILE);
            super.onBackPressed();
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Home goes through onBackPressed, so it returns the same result codes and is blocked the
        // same way during import.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }

        return super.onMenuItemSelected(featureId, item);
    }

    // Table names must not start with a digit, so such names get an "r" prefix
    private static String normalizeTableName(String tableName) {
        // For example, "12map" becomes "r12map", while "map12" is returned unchanged.
        return tableName.matches(STARTS_WITH_DIGIT_PATTERN) ? ("r" + tableName) : tableName;
    }

    private static long getBytesAvailable(File f) {
        StatFs stat = new StatFs(f.getPath());
        // Both factors are cast to long before multiplying: 4096-byte blocks times 1,000,000 free
        // blocks is 4,096,000,000, which would overflow int.
        return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
    }

    /**
     * Free space on the base file path's volume must be strictly more than twice the file size; a
     * 500 MB file needs over 1000 MB free. A null file counts as enough, so this check shows no
     * toast for it.
     */
    private boolean enoughAvailableSpaceLeft() {
        return selectedFile == null
                || (2 * selectedFile.length()) < getBytesAvailable(new File(
                        AppProperties.getInstance().getBaseFilePath()));
    }

    /**
     * Every check runs, even after one fails, so all problems are reported at once. A missing file
     * fails with no message of its own.
     */
    private boolean validate() {
        boolean isOk = true;
        if (selectedFile == null) isOk = false;

        if (layerNameInput.getText().length() == 0) {
            layerNameInput.setError(getString(R.string.layer_name_error));
            isOk = false;
        }

        if (!enoughAvailableSpaceLeft()) {
            isOk = false;
            Toast.makeText(this, R.string.not_enough_space_left, Toast.LENGTH_SHORT).show();
        }

        // 1024 * 1024 * 1024 is 1,073,741,824, which still fits in int before being compared with
        // the long length.
        if (selectedFile != null && selectedFile.length() > 1024 * 1024 * 1024 /* 1GB file size limit */) {
            isOk = false;
            Toast.makeText(this, R.string.raster_file_too_large, Toast.LENGTH_SHORT).show();
        }

        return isOk;
    }

    /**
     * Called from the broadcast receiver; finishing is posted to the UI thread, and RESULT_OK
     * tells the caller a layer was added.
     */
    private void rasterImportFinished() {
        isDuringImport = false;
        Log.d(TAG, "Finished importing");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Undoes showImportingFrame and re-enables the button so the user can retry; a null message
     * falls back to the generic error text.
     */
    private void rasterImportFailed(final String message) {
        isDuringImport = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spinnerView.setVisibility(View.GONE);
                inputFormView.setVisibility(View.VISIBLE);
                import_raster.setEnabled(true);

                String msg = message;
                if (msg == null) {
                    msg = getString(R.string.add_raster_error);
                }
                Toast.makeText(AddRasterActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Disabling the button stops a second click from starting another import while the spinner is
     * shown.
     */
    private void showImportingFrame(final String msg){
        rasterImportMsg.setText(msg);
        spinnerView.setVisibility(View.VISIBLE);
        inputFormView.setVisibility(View.GONE);
        import_raster.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.import_raster) {
            if (validate()) {

                String msg;
                // validate returned true, so selectedFile is not null here.
                if (selectedFile.length() > LARGE_FILE_SIZE) {
                    msg = getString(R.string.importing_raster_large_msg);
                }
                else {
                    msg = getString(R.string.importing_raster_msg);
                }

                // Set before the frame is shown, so a recreation from now on saves and restores
                // the importing state.
                isDuringImport = true;
                hideSoftKeyboard();
                showImportingFrame(msg);

                startImport();
            }
        }
    }

    private void hideSoftKeyboard(){
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focused = getCurrentFocus();
        if (focused != null) {
            inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * Builds the service intent. In single-file mode, "layerName" is the name as typed, while
     * "tableName" has diacritics removed, whitespace and capitalization normalized and any leading
     * digit prefixed. Directory mode sends only the type, path and EPSG.
     */
    private void startImport() {
        Intent startImportIntent = new Intent(this, VectorAndRasterImporterService.class);

        if (!importGroupOfFiles) {
            String tableName = normalizeTableName(
                    StringUtils.normalizeWhitespaceAndCapitalization(
                            StringUtils.removeDiacriticalMarks(layerNameInput.getText().toString())));
            startImportIntent.putExtra("importLayerType", "raster");
            startImportIntent.putExtra("layerName",
                    layerNameInput.getText().toString());
            startImportIntent.putExtra("tableName", tableName);
        } else {
            startImportIntent.putExtra("importLayerType",
                    "rasterGroup");
        }
        startImportIntent.putExtra("fileName", selectedFile.getAbsolutePath());
        startImportIntent.putExtra("epsg", currentEpsg);

        // The receiver is registered before the service starts, so an early result broadcast is
        // not missed.
        registerImportStatusReceiver();

        startService(startImportIntent);
    }

    /**
     * A single receiver instance serves every filter, so one unregisterReceiver call in onReceive
     * drops all of them together. The two name and count errors are listened for only in directory
     * mode.
     */
    private void registerImportStatusReceiver() {
        ImportStatusReceiver importStatusReceiver = new ImportStatusReceiver();
        IntentFilter intentFilter = new IntentFilter("importFinished");
        IntentFilter errorIntentFilter = new IntentFilter("tableAlreadyExists");
        LocalBroadcastManager.getInstance(this).registerReceiver(importStatusReceiver, intentFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(importStatusReceiver, errorIntentFilter);
        if (importGroupOfFiles) {
            IntentFilter errorNameIntentFilter = new IntentFilter(
                    "tableWithThisNameAlreadyExists");
            IntentFilter tooManyFilter = new IntentFilter(
                    "tooManyRastersInDirectory");
            LocalBroadcastManager.getInstance(this).registerReceiver(importStatusReceiver, errorNameIntentFilter);
            LocalBroadcastManager.getInstance(this).registerReceiver(importStatusReceiver, tooManyFilter);
        }
    }

    /**
     * Turns each broadcast action into rasterImportFinished or rasterImportFailed, first
     * unregistering itself so that only the first outcome is handled.
     */
    private class ImportStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("importFinished".equals(intent.getAction())) {
                LocalBroadcastManager.getInstance(AddRasterActivity.this).unregisterReceiver(this);
                // A missing "importSuccessful" extra counts as failure; the service's error
                // message is used when present, otherwise the generic one.
                boolean successfully = intent.getBooleanExtra("importSuccessful", false);
                if (successfully) {
                    rasterImportFinished();
                } else if (intent.hasExtra("importErrorMessage")) {
                    rasterImportFailed(intent.getStringExtra("importErrorMessage"));
                } else {
                    rasterImportFailed(null);
                }
            } else if ("tableAlreadyExists".equals(intent.getAction())) {
                LocalBroadcastManager.getInstance(AddRasterActivity.this).unregisterReceiver(this);
                rasterImportFailed(getString(R.string.layer_already_exists));
            } else if ("tableWithThisNameAlreadyExists".equals(intent.getAction())) {
                LocalBroadcastManager.getInstance(AddRasterActivity.this).unregisterReceiver(this);
                // The conflicting table name comes from the broadcast's "tableName" extra.
                rasterImportFailed(String.format(getString(R.string.layer_name_already_exists),
                        intent.getStringExtra("tableName")));
            } else if ("tooManyRastersInDirectory".equals(
                    intent.getAction())) {
                LocalBroadcastManager.getInstance(AddRasterActivity.this).unregisterReceiver(this);
                // Fills the message with the directory's raster count from the extra (-1 if
                // absent) and the service's simultaneous-import limit.
                rasterImportFailed(String.format(
                        getString(R.string.layer_too_many_rasters_in_directory),
                        intent.getIntExtra("tooManyRastersInDirectory", -1),
                        String.valueOf(VectorAndRasterImporterService.RASTER_IMPORT_SIMULTANEOUS_QUANTITY_LIMIT)));
            }
        }
    }
}
