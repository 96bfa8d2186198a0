/*
 * Keeps a DownloadManager download alive only while this dialog is open. The download id comes
 * from the arguments on first creation, and from the saved state after the fragment is recreated.
 * onSaveInstanceState writes the id back under the same key, so a rotation keeps tracking the same
 * download. Pressing the cancel button or Back removes the download through DownloadManager.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import pl.com.norveno.android.libs.mlas.R;

/*
 * FOR NOW - implemented only those function require for cancelling donwload on dialog kill.
 */
public class UserManualDownloadDialog extends DialogFragment implements DialogInterface.OnKeyListener {
    public static final String DOWNLOAD_ID_KEY = "downloadIdKey";
    public static final String TAG = UserManualDownloadDialog.class.getSimpleName();

    /**
     * Id handed to DownloadManager.remove; it survives recreation through DOWNLOAD_ID_KEY.
     */
    private long downloadId;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Saved state is read first so that the id written by onSaveInstanceState wins after
        // recreation. On first creation the arguments must carry DOWNLOAD_ID_KEY, otherwise
        // getLong yields 0.
        if (savedInstanceState != null) {     // w/ orientation change
            downloadId = savedInstanceState.getLong(DOWNLOAD_ID_KEY);
        } else {                              // w/o orientation change
            downloadId = getArguments().getLong(DOWNLOAD_ID_KEY);

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_user_manual_download, null);

        builder.setView(view).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                cancelDownload();
            }
        });

        AlertDialog dialog = builder.create();
        // A touch outside would close the dialog without reaching cancelDownload, so it is
        // disabled. Only the cancel button and Back end the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(this);
        return dialog;
    }

    private void cancelDownload() {
        // remove() cancels the download and drops it from the download manager.
        DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.remove(downloadId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong(DOWNLOAD_ID_KEY, downloadId);
        // The id goes into the same bundle that onCreateDialog reads back on recreation.
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        boolean keyProcessed = false;

        // Back cancels the download once, on key up, and closes the dialog. Returning true stops
        // the dialog's default back handling, and all other keys pass through.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                cancelDownload();
                dismiss();
            }
            keyProcessed = true;
        }
        return keyProcessed;
    }
}
