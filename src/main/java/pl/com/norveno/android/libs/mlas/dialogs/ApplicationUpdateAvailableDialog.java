/*
 * Tells the user that a newer build of the app is available and, on Yes, opens the download
 * address of the ApkVersion passed in the arguments through an ACTION_VIEW intent. The ApkVersion
 * is read back from saved state after recreation, so onSaveInstanceState must keep storing it
 * under the same key. Every dismissal records the time of the update check in AppProperties.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Locale;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.updates.ApkVersion;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ApplicationUpdateAvailableDialog extends DialogFragment {

    private ApkVersion apk;
    public static final String TAG = ApplicationUpdateAvailableDialog.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        if (savedInstanceState == null) {
            apk = getArguments().getParcelable(ApkVersion.TAG);
        } else {
            apk = savedInstanceState.getParcelable(ApkVersion.TAG);
        }

        DialogInterface.OnClickListener clickListener = new ClickListener();

        String message = getString(R.string.app_update_notification);
        // The app name fills the placeholder in the notification text; a fixed locale keeps the
        // formatting independent of the device setting.
        message = String.format(Locale.ENGLISH, message, getString(R.string.app_name));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.settings_update)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.yes, clickListener)
                .setNegativeButton(R.string.no, clickListener);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(ApkVersion.TAG, apk);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for Yes, No and cancel alike, so the check time is stamped however the dialog
        // closes.
        AppProperties.getInstance().setLastTimeStampOfUpdateCheck(System.currentTimeMillis());
        super.onDismiss(dialog);
    }

    private class ClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(apk.apkUrl));
                startActivity(browserIntent);
            }
            else if (DialogInterface.BUTTON_NEGATIVE == which) {
                // Only No stores the flag that a newer version exists.
                AppProperties.getInstance().setNewVersionAvailable(true);
            }
        }
    }
}
