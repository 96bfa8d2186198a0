/*
 * Shows progress of a vector-data import run by ImportOSMDataService and lets the user leave only
 * once it has ended. A fresh start forwards the launching intent's download URL, geometry WKT,
 * SRID and layer list to the service. Local broadcasts named importInfo update the progress text,
 * and importFinished ends the wait with a success or error message. The finished message and
 * success flag are saved in the instance state, so a recreated screen shows the final state
 * without starting another import.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.osm.ImportOSMDataService;
import pl.com.norveno.android.libs.mlas.R;

public class TCloudImportActivity extends Activity implements
		View.OnClickListener {

	private static final String IMPORT_FINISHED_MSG_PARAM = "importFinishedMsg";
	private static final String IMPORT_SUCCESSFUL_PARAM = "importSuccessful";

	private Button closeButton;
	private TextView progressText;
	private View progressBar;
	private boolean importSuccessful;
	private String importFinishedMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tcloud_import);
		setTitle(R.string.tcloud_activity_title);
		closeButton = (Button) findViewById(R.id.close);
		closeButton.setOnClickListener(this);
		closeButton.setEnabled(false);
		progressText = (TextView) findViewById(R.id.progress_text);
		progressText.setText(R.string.importing_vector_file);
		progressBar = findViewById(R.id.progress_bar);
		// A restored screen does not start the service again; it only shows the saved result if
		// one was reached.
		if (savedInstanceState != null) {
			importSuccessful = savedInstanceState.getBoolean(
					IMPORT_SUCCESSFUL_PARAM, false);
			importFinishedMessage = savedInstanceState
					.getString(IMPORT_FINISHED_MSG_PARAM);
			if (importFinishedMessage != null)
				onImportFinished(importFinishedMessage);
		} else {
			String geometryWkt = getIntent().getStringExtra("geometryWkt");
			// Falls back to -1 when the intent carries no srid.
			int epsg = getIntent().getIntExtra("srid", -1);
			Intent startImportIntent = new Intent(this, ImportOSMDataService.class);
	        startImportIntent.setAction("importOSMPackage");
	        startImportIntent.putExtra("dataDownloadUrl", getIntent()
					.getStringExtra("dataDownloadUrl"));
	        startImportIntent.putExtra("geometryWkt", geometryWkt);
	        startImportIntent.putExtra("srid",epsg );
	        startImportIntent.putExtra("layersList", getIntent().getStringArrayExtra("layersList"));
	        startService(startImportIntent);
		}
	}

	private BroadcastReceiver importReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("importFinished".equals(intent
					.getAction())) {
				boolean successful = intent.getBooleanExtra("importSuccessful", false);
				if (successful) {
					importSuccessful = true;
					// On success the vector cache is cleared on a background task before the
					// message is shown.
					new CacheManager.ClearVectorCacheTask().execute();
					onImportFinished(getString(R.string.tcloud_import_successful));
				} else {
					String errorCode = intent.getStringExtra("errorCode");
					// A missing code becomes generalError, which matches none of the branches
					// below, so the generic import error message is used.
					if (StringUtils.isNullOrEmpty(errorCode))
						errorCode = "generalError";
					String message = getString(R.string.tcloud_import_error);
					if ("encodingError"
							.equals(errorCode)) {
						message = getString(R.string.add_vector_file_encoding_error);
					} else if ("invalidShapeError"
							.equals(errorCode)) {
						message = getString(R.string.add_vector_file_shape_error);
					} else if ("styleNotFound"
							.equals(errorCode)) {
						message = getString(R.string.style_load_error);
					}
					onImportFinished(message);
				}
			} else if ("importInfo".equals(intent.getAction())){
				// An importInfo broadcast without a message leaves the progress text unchanged.
				if(intent.hasExtra("importMessage"))
					progressText.setText(intent.getStringExtra("importMessage"));
			}
		}
	};

	@Override
	protected void onResume() {
		// The same receiver handles both actions and tells them apart by the intent action.
		LocalBroadcastManager.getInstance(this).registerReceiver(importReceiver,
				new IntentFilter("importFinished"));
		LocalBroadcastManager.getInstance(this).registerReceiver(importReceiver,
				new IntentFilter("importInfo"));
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The flag is saved so the close button can still mark the map configuration dirty after
		// recreation.
		outState.putBoolean(IMPORT_SUCCESSFUL_PARAM, importSuccessful);
		if (importFinishedMessage != null)
			outState.putString(IMPORT_FINISHED_MSG_PARAM, importFinishedMessage);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this)
				.unregisterReceiver(importReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored; the activity is left through the close button
	}

	@Override
	public void onClick(View v) {
		if (R.id.close == v.getId()) {
			Intent backToMapConfig = new Intent(this, MapLayerConfigActivity.class);
			if (importSuccessful)
				backToMapConfig.putExtra("isDirty", true);
			// If MapLayerConfigActivity is already in the task, CLEAR_TOP removes the activities
			// above it, this one included.
			backToMapConfig.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(backToMapConfig);
		}
	}

	/**
	 * Storing the message lets onSaveInstanceState keep it, and enabling close is the only way out
	 * since back is ignored.
	 */
	private void onImportFinished(String message) {
		importFinishedMessage = message;
		closeButton.setEnabled(true);
		progressBar.setVisibility(View.GONE);
		progressText.setText(message);
	}

}
