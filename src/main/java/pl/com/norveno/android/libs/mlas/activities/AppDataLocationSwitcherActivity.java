/*
 * Carries out the location change chosen in AppDataLocationPickerActivity, reading the same intent
 * extras. When the intent asks to adopt an existing project, onCreate switches at once: it closes
 * the open databases, deletes the current projects dir, points storage at the project's parent and
 * finishes. Otherwise onStart starts and binds AppDataTransferService, which copies the projects
 * dir to the destination. The service reports progress through a feedback callback that finishes
 * the activity at 100 or -1. Back is blocked while a transfer runs.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AppDataTransferService;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.cache.ARSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class AppDataLocationSwitcherActivity extends Activity {
	
	
	/**
	 * Key for the projects path copied from; returned to the caller on success and kept across
	 * recreation.
	 */
	public static final String SRC_PATH_KEY = "srcPathKey";
	public static final String TRANSFER_SUCCESS_KEY = "transferSuccessKey";
	public static final String TRANSFER_PROGRESS_KEY = "transferProgressKey";
	
	public static final int REQUEST_CODE = 321;
	
	private ProgressBar progressBar;
	private TextView infoText;
	
	private AppDataTransferService transferService;

    private String srcPath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_transfer_progress_database);
		
		progressBar = (ProgressBar) findViewById(R.id.transfer_database_progressBar);
		progressBar.setMax(100);
		
		TextView progressText = (TextView) findViewById(R.id.transfer_database_warningText);
		Animation myFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.warning_blink_animation);
		progressText.setText(getString(R.string.warning).toUpperCase(Locale.ENGLISH));
		
		infoText = (TextView) findViewById(R.id.transfer_database_infoText);
		
		progressText.startAnimation(myFadeOutAnimation);

		// Restores the source path and the last shown progress after recreation.
		if (savedInstanceState != null && savedInstanceState.containsKey(SRC_PATH_KEY)) {
			srcPath = savedInstanceState.getString(SRC_PATH_KEY);
			progressBar.setProgress(savedInstanceState.getInt(TRANSFER_PROGRESS_KEY));
		}
		if(changeLocationOnly()){
			progressBar.setIndeterminate(true);
			// In this mode the path is an existing project dir; its first subdirectory names the
			// project to switch to.
			String path = getIntent().getStringExtra(AppDataLocationPickerActivity.TRANSFER_DB_DST_PATH_KEY);
			File projectsDir = new File(path);
			String projectName=null;
			for(File f:projectsDir.listFiles()){
				if(f.isDirectory()){
					projectName=f.getName();
					break;
				}
			}
			//Close db files to be able to delete them
			AMLDatabase.getInstance().closeDb();
			VectorDatabaseCache.closeDbInstance();
			WMSDatabaseCache.closeDbInstance();
			ARSDatabaseCache.closeDbInstance();
			TMSDatabaseCache.closeDbInstance();
			// The old projects dir is removed, then the storage root becomes the picked dir's
			// parent and the project is switched by name.
			FileHelper.deleteDirectoryWithContent(new File(AppProperties.getInstance().getProjectsPath()));
			AppProperties.getInstance().setExternalStoragePath(projectsDir.getParent());
			AppProperties.getInstance().changeProject(this, projectName);
			Intent i = new Intent();
			// srcPath is null here unless restored from saved state, since startTransfer never
			// runs in this mode.
			i.putExtra(SRC_PATH_KEY,srcPath);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
		super.onCreate(savedInstanceState);
	}
	
	private void startTransfer(File dst) {
		srcPath = AppProperties.getInstance().getProjectsPath();
		transferService.trasferDatabase(new File(srcPath), dst);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(SRC_PATH_KEY, srcPath);
		outState.putInt(TRANSFER_PROGRESS_KEY, progressBar.getProgress());
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * 100 finishes with RESULT_OK and the source path; -1 finishes with RESULT_FIRST_USER and
	 * success false; any other value only moves the bar.
	 */
	private AppDataTransferService.DataTransferFeedback serviceFeedback = new AppDataTransferService.DataTransferFeedback() {
		
		@Override
		public void notifyProgress(int value) {
			progressBar.setProgress(value);
			if (value == 100) {
				Intent i = new Intent();
				i.putExtra(SRC_PATH_KEY,srcPath);
				setResult(Activity.RESULT_OK, i);
				finish();
			} else {
				if (value == -1) {
					Intent i = new Intent();
					i.putExtra(TRANSFER_SUCCESS_KEY, false);
					setResult(Activity.RESULT_FIRST_USER, i);
					finish();
				}
			}
		}
	};
	
	boolean mBound = false;
	private ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			AppDataTransferService.LocalBinder binder = (AppDataTransferService.LocalBinder) service;
			transferService = binder.getService();
			mBound = true;

			// A transfer starts only if none is running, so binding again after recreation just
			// reattaches to the running copy. A missing destination path throws.
			if (!transferService.isTransferInProgress()) {
				Intent intent = getIntent();
				if (intent != null) {
					String dstPath = intent.getStringExtra(AppDataLocationPickerActivity.TRANSFER_DB_DST_PATH_KEY);
					if (StringUtils.isNullOrEmpty(dstPath)) {
						throw new IllegalStateException("Can not transfer database to null location");
					}
					
					File dst = new File(dstPath);
					startTransfer(dst);
				}
			}
			// Registered on every bind so the current instance receives progress.
			transferService.registerFeedback(serviceFeedback);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBound = false;
		}
	};
	
	@Override
	protected void onStart() {
		
		// Started as well as bound so the service can outlive the binding while the activity is
		// stopped.
		if(!changeLocationOnly()){
			startService(new Intent(this, AppDataTransferService.class));
			bindService(new Intent(this, AppDataTransferService.class), mConnection, Context.BIND_AUTO_CREATE);
		}
		super.onStart();
	}
	
	private boolean changeLocationOnly(){
		// True only when the intent asks to adopt an existing project and carries a non-empty
		// path.
		boolean result = false;
		Intent intent = getIntent();
		if(intent != null && intent.getBooleanExtra(AppDataLocationPickerActivity.TRANSFER_MOVE_DB, false)){
			String path = intent.getStringExtra(AppDataLocationPickerActivity.TRANSFER_DB_DST_PATH_KEY);
			if(!StringUtils.isNullOrEmpty(path)){
				result = true;
			}
		}
		return result;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Feedback stays registered while stopped, so a completion in that time still finishes
		// the activity. Binding again in onStart registers it anew.
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Feedback is dropped only here, not in onStop.
		if (transferService != null) {
			transferService.unregisterFeedback();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// During a transfer, back only vibrates and shakes the info text, so the user cannot leave
		// mid-copy.
		if(transferService!=null && transferService.isTransferInProgress()){
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(new long[]{0,20,120,20,120,20},-1);
			Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.info_shake_animation);
			infoText.startAnimation(shakeAnimation);
		}else{
			super.onBackPressed();
		}
	}
}
