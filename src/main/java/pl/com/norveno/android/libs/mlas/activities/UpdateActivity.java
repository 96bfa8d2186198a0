/*
 * Settings screen for application update checks. It shows whether a newer version is known, when
 * the last check ran, and the auto-check switch and interval. All values are read from and written
 * to the AppProperties singleton. Views are looked up and values loaded on every onResume, and the
 * user's choices are written back on every onPause. "Check now" records the time, shows a progress
 * dialog and starts AppUpdateService with the installed version's ApkVersion. The service's answer
 * arrives as a local broadcast with action "broadcastUpdateKey". UpdateResultReceiver handles it:
 * it dismisses the dialog, updates the new-version flag, shows a dialog or a toast, and then saves
 * and reloads the screen.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.ApplicationUpdateAvailableDialog;
import pl.com.norveno.android.libs.mlas.dialogs.UpdateProgressDialog;
import pl.com.norveno.android.libs.mlas.updates.ApkVersion;
import pl.com.norveno.android.libs.mlas.updates.AppUpdateResult;
import pl.com.norveno.android.libs.mlas.updates.AppUpdateService;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Activity created for the sake of checking updates for application
 */
public class UpdateActivity extends Activity{
    // ====== Constants definitions ==================================================
    private static final String DATE_TIME_FORMAT =  "dd.MM.yyyy HH:mm";
    // ====== Global variables ==================================================
    private TextView updateInfo;                            // Info about available update
    private CheckBox autoCheck;                             // Checkbox to decide auto-check checked value
    private SeekBar autoCheckInterval;                      // Auto-check interval seekbar
    private TextView offlineModeError;                      // Error info about offline mode
    /**
     * Interval lengths in milliseconds from the auto_update_interval_array resource; a seek bar
     * position is used as an index into this array.
     */
    private int[] intervals;                                // Intervals array
    private TextView autoCheckIntervalText;                 // Auto-check interval info and choosen time
    private TextView lastTimeCheck;                         // Last time check info
    private Button checkNow;                                // Check now button
    // Update result receiver
    private UpdateResultReceiver updateReceiver = new UpdateResultReceiver();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the layout only; the views are looked up in onResume.
        setContentView(R.layout.update_layout);
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_update_title);
    }

    @Override
    protected void onResume() {
        // Must be filled before loadValues, which sizes the seek bar from it.
        intervals = this.getResources().getIntArray(R.array.auto_update_interval_array);
        // Find views
        updateInfo = (TextView)findViewById(R.id.update_layout_update_info);
        lastTimeCheck = (TextView)findViewById(R.id.update_layout_last_time_check);
        autoCheck = (CheckBox) findViewById(R.id.update_layout_check_automaticly);
        autoCheckInterval = (SeekBar)findViewById(R.id.update_layout_check_period);
        autoCheckIntervalText = (TextView)findViewById(R.id.update_layout_check_period_text);
        offlineModeError = (TextView)findViewById(R.id.update_layout_check_automaticly_offline);
        checkNow = (Button)findViewById(R.id.update_layout_check_now);
        // Load values
        loadValues();
        // Set seekbar changed listener
        autoCheckInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress is always a valid index because loadValues sets the seek bar maximum to
                // intervals.length - 1. Only the label changes here; the value is saved in
                // onPause.
                autoCheckIntervalText.setText(prepareTime(intervals[progress]));
            }
        });
        // Set check now on click listener
        checkNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerUpdate();
            }
        });
        // Set update receiver
        updateReceiver = new UpdateResultReceiver();
        // A new receiver is registered on each resume, matching the unregister and null reset in
        // onPause.
        IntentFilter mStatusIntentFilter = new IntentFilter("broadcastUpdateKey");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, mStatusIntentFilter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves before unregistering, so leaving the screen keeps the current checkbox and
        // interval.
        saveChanges();
        if (updateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
            // Cleared so a second onPause does not unregister the same receiver twice.
            updateReceiver = null;
        }
        super.onPause();
    }

    /**
     * Method shows progress dialog
     */
    private void showProgressDialog() {
        // Skipped while finishing, since no new fragment should be added to an activity that is
        // closing.
        if (!this.isFinishing()) {
            // Create dialog
            UpdateProgressDialog dialog = new UpdateProgressDialog();
            FragmentManager fm = this.getFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            Fragment dlgFragment = fm.findFragmentByTag(UpdateProgressDialog.TAG);
            // check if dlgFragment is already visible
            if (dlgFragment != null) {
                // Removing any earlier instance in the same transaction keeps at most one progress
                // dialog under this tag.
                trans.remove(dlgFragment);
            }
            trans.add(dialog, UpdateProgressDialog.TAG);
            // Allowing state loss lets the commit go through even if it happens after the activity
            // state was saved.
            trans.commitAllowingStateLoss();
        }
    }

    /**
     * Method dismiss progress dialog
     */
    private void dismissProgressDialog() {
        // When no dialog is found, an empty transaction is committed and nothing changes.
        if (!this.isFinishing()) {
            FragmentManager fm = this.getFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            Fragment dlgFragment = fm.findFragmentByTag(UpdateProgressDialog.TAG);
            // check if dlgFragment is already visible
            if (dlgFragment != null){
                trans.remove(dlgFragment);
            }
            trans.commitAllowingStateLoss();
        }
    }

    /**
     * Method trigger update for application by starting an AppUpdateService
     */
    private void triggerUpdate() {
        // Save last check time
        AppProperties.getInstance().setLastTimeStampOfUpdateCheck(System.currentTimeMillis());
        // show progress dialog
        showProgressDialog();
        // Create service intent and new current version apk information
        Intent mServiceIntent = new Intent(this, AppUpdateService.class);
        // The check time and progress dialog are already set before this point.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Only the version code comes from the installed package; the version name, app code
            // and update-file URL come from string resources.
            ApkVersion currentVersion = new ApkVersion(packageInfo.versionCode,
                    getString(R.string.applicenseclient_app_version),
                    getString(R.string.applicenseclient_app_code),
                    getString( R.string.url_to_update_file));
            mServiceIntent.putExtra(
                    ApkVersion.TAG,
                    currentVersion);
            startService(mServiceIntent);
        } catch (PackageManager.NameNotFoundException e) {
            // When the package is not found, the service is not started, but the saved timestamp
            // and the shown progress dialog from the earlier steps remain.
            e.printStackTrace();
        }
    }

    // ====== Load/Save methods ==================================================
    /**
     * Method loads default values for all fields
     */
    private void loadValues(){
        AppProperties mProperties = AppProperties.getInstance();
        // Update info
        String updateText;
        // The flag is the one UpdateResultReceiver sets after each check.
        if(mProperties.getNewVersionAvailable()) {
            updateText = getString(R.string.app_update_outdated);
        } else {
            updateText = getString(R.string.app_update_up_to_date);
        }
        // Fills the app name into the chosen message template.
        updateText =String.format(Locale.ENGLISH, updateText, getString(R.string.app_name));
        updateInfo.setText(updateText);
        // Last time check
        if (mProperties.getLastTimeStampOfUpdateCheck() == -1){
            // A timestamp of -1 is read as "never checked".
            lastTimeCheck.setText(R.string.app_update_never_checked);
        } else {
            lastTimeCheck.setText(String.format(Locale.ENGLISH,
                    getString(R.string.app_update_last_time_check),
                    getDate(mProperties.getLastTimeStampOfUpdateCheck())));
        }
        // Auto-check
        autoCheck.setChecked(mProperties.getAutoUpdateCheck());
        // Auto-check interval
        autoCheckInterval.setMax(intervals.length - 1);
        // Set time check
        for (int i = 0; i < intervals.length; ++i) {
            // Picks the seek bar position whose interval equals the stored one. If several match,
            // the last one wins; if none match, the progress is left as it was.
            if(intervals[i] == mProperties.getTimeOfUpdateCheck()){
                autoCheckInterval.setProgress(i);
            }
        }
        // The label is built from the stored value, not from intervals[progress], so it can differ
        // from the seek bar when the stored value is not in the array.
        autoCheckIntervalText.setText(prepareTime(mProperties.getTimeOfUpdateCheck()));
        // ====== Offline mode showing error ==================================================
        offlineModeError.setVisibility(!mProperties.getOfflineMode() ? View.GONE : View.VISIBLE);
    }

    /**
     * Method saves current user choices
     */
    private void saveChanges() {
        // Writes back what loadValues showed, after any user changes.
        AppProperties mProperties = AppProperties.getInstance();
        // ====== Auto Update check ================================================================
        mProperties.setAutoUpdateCheck(autoCheck.isChecked());
        // ====== Auto Update interval ==============================================================
        int[] intervals = this.getResources().getIntArray(R.array.auto_update_interval_array);
        // Stores the interval for the current seek bar position, so the saved value is always one
        // of the resource entries.
        mProperties.setTimeOfUpdateCheck(intervals[autoCheckInterval.getProgress()]);
    }

    // ====== Private methods ==================================================
    /**
     * Methods prepares String with appropriate time basing on input data
     * @param milliSeconds input time in milliseconds
     * @return String basing in input data
     */
    private String prepareTime(long milliSeconds){
        // Milliseconds are truncated to whole days, then to whole weeks. 1209600000 ms is 14 days,
        // which gives 2 and the many-weeks text. 864000000 ms is 10 days, which gives 1 week, and
        // the remaining 3 days are dropped. 259200000 ms is 3 days, which gives 0 weeks and the
        // many-days text.
        int tempTime =
                (int)TimeUnit.MILLISECONDS.toDays(milliSeconds);
        int tempWeekTime = tempTime / 7;
        String time = "";
        // Weeks take precedence, so days are shown only for intervals under 7 days.
        if(tempWeekTime > 0){
            if(tempWeekTime > 1){
                time = String.format(
                        Locale.ENGLISH,
                        this.getString(R.string.update_many_weeks),
                        tempWeekTime);
            } else if(tempWeekTime == 1){
                time = String.format(
                        Locale.ENGLISH,
                        this.getString(R.string.update_one_week),
                        tempWeekTime);
            } else {
                time = "";
            }
        } else if(tempTime > 0){
            if(tempTime > 1 ) {
                time = String.format(
                        Locale.ENGLISH,
                        this.getString(R.string.update_many_days),
                        tempTime);
            } else if (tempTime == 1){
                time = String.format(
                        Locale.ENGLISH,
                        this.getString(R.string.update_one_day),
                        tempTime);
            } else {
                time = "";
            }
        } else {
            // Under one whole day the label is empty.
            time = "";
        }
        return time;
    }

    /**
     * Method returns date for input value in milliseconds
     * @param milliSeconds input value in millisecond
     * @return date as string
     */
    private String getDate(long milliSeconds)
    {
        // Formats as day.month.year hour:minute, in the device's default time zone taken from
        // Calendar.
        DateFormat formatter = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Handles the result broadcast from AppUpdateService while the activity is resumed.
     */
    private class UpdateResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Must dismiss dialog here.
            dismissProgressDialog();
            // A null intent is reported with the same error toast as a connection error.
            if(intent != null) {
                // The result is the Serializable under "resultStateKey", compared with three
                // AppUpdateResult values; any other value leaves the flag unchanged and shows
                // nothing.
                if(intent.getSerializableExtra(
                        "resultStateKey").equals(AppUpdateResult.UPDATE_AVAILABLE)){
                    // Recorded before the dialog is built, so loadValues at the end shows the
                    // outdated text.
                    AppProperties.getInstance().setNewVersionAvailable(true);
                    ApkVersion newVersion = intent.getParcelableExtra(ApkVersion.TAG);
                    // Put parcelable into bundle
                    Bundle bundle = new Bundle();
                    // The new version's ApkVersion is passed on to the dialog under the same key
                    // the service used.
                    bundle.putParcelable(ApkVersion.TAG, newVersion);
                    // Create dialog
                    ApplicationUpdateAvailableDialog dialog = new ApplicationUpdateAvailableDialog();
                    dialog.setArguments(bundle);
                    FragmentManager fm = UpdateActivity.this.getFragmentManager();
                    FragmentTransaction trans = fm.beginTransaction();
                    // Replaces any update dialog already showing, so only one exists.
                    Fragment dlgFragment = fm.findFragmentByTag(ApplicationUpdateAvailableDialog.TAG);
                    // check if dlgFragment is already visible
                    if (dlgFragment != null) {
                        trans.remove(dlgFragment);
                    }
                    trans.add(dialog, ApplicationUpdateAvailableDialog.TAG);
                    trans.commitAllowingStateLoss();
                } else if(intent.getSerializableExtra(
                        "resultStateKey").equals(AppUpdateResult.CONNECTION_ERROR)) {
                    // On a connection error the stored new-version flag is left unchanged.
                    Toast.makeText(getApplicationContext(),
                            R.string.update_check_error_description,
                            Toast.LENGTH_LONG).show();
                } else if(intent.getSerializableExtra(
                        "resultStateKey").equals(AppUpdateResult.UPDATE_NOT_AVAILABLE)) {
                    // Clearing the flag makes loadValues show the up-to-date text again.
                    AppProperties.getInstance().setNewVersionAvailable(false);
                    Toast.makeText(
                            getApplicationContext(),
                            String.format(Locale.ENGLISH,
                                getString(R.string.app_update_up_to_date),
                                getString(R.string.app_name)),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // Show error
                Toast.makeText(getApplicationContext(),
                        R.string.update_check_error_description,
                        Toast.LENGTH_LONG).show();
            }
            // Saving first keeps unsaved checkbox and seek bar changes; loadValues alone would
            // reset them from AppProperties.
            saveChanges();
            loadValues();
        }
    }
}
