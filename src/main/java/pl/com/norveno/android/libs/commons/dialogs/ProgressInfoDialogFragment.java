/*
 * Shows one non-cancelable dialog with a progress message, driven through static methods that find
 * it by DIALOG_TAG in the given activity. A static IS_RUNNING flag, shared by all instances and
 * changed only inside synchronized static methods, records whether a dialog should be visible.
 * hideDialog clears the flag, so an instance that resumes later closes itself. Dismissals
 * requested after the state has been saved are deferred until the next onResume. Messages are
 * parsed as HTML before display.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import pl.com.norveno.android.libs.commons.R;

public class ProgressInfoDialogFragment extends DialogFragment {
	public static final String TAG = ProgressInfoDialogFragment.class.getSimpleName();
	private static final String PROGRESS_INFO_TEXT_KEY = "progressInfoText.Text";
	private static final String DIALOG_TAG = "progressInfoDialog";

	private TextView progressInfoText;
	private String progressInfo = null;
	private boolean wasDismissed = false;
	private boolean wasSavedInstanceState = false;
	public static final String MESSAGE_PARAM = "message";

	/**
	 * Set after showDialog and cleared by hideDialog; onResume reads it to close a dialog that was
	 * hidden meanwhile.
	 */
	private static final AtomicBoolean IS_RUNNING = new AtomicBoolean(false);

	public static synchronized void showDialog(Activity context, String message) {
		if (IS_RUNNING.get()) {
			// Any dialog already shown is dismissed first, so only one is tagged DIALOG_TAG.
			DialogFragment existingDialog = (DialogFragment) context.getFragmentManager().findFragmentByTag(DIALOG_TAG);
			if (existingDialog != null) {
				existingDialog.dismissAllowingStateLoss();
			}
		}
		ProgressInfoDialogFragment infoDialog = new ProgressInfoDialogFragment();
		infoDialog.setCancelable(false);
		infoDialog.setProgressInfo(message);
		infoDialog.show(context.getFragmentManager(), DIALOG_TAG);
		// Runs the show transaction now, so a following updateMessage or hideDialog can find the
		// fragment by tag.
		context.getFragmentManager().executePendingTransactions();
		IS_RUNNING.set(true);
	}

	public static synchronized void hideDialog(Activity context) {
		IS_RUNNING.set(false);
		DialogFragment dialog = (DialogFragment) context.getFragmentManager().findFragmentByTag(DIALOG_TAG);
		if (dialog != null) {
			dialog.dismissAllowingStateLoss();
		}
	}

	public static synchronized void updateMessage(Activity context, String message) {
		if (IS_RUNNING.get()) {
			// Does nothing when the flag is clear or no fragment is found; showOrUpdate shows a
			// new dialog in that case.
			ProgressInfoDialogFragment dialog = (ProgressInfoDialogFragment) context.getFragmentManager().findFragmentByTag(DIALOG_TAG);
			if (dialog != null) {
				dialog.setProgressInfo(message);
			}
		}
	}

	public static synchronized void showOrUpdate(Activity context, String message) {
		if (IS_RUNNING.get()) {
			ProgressInfoDialogFragment dialog = (ProgressInfoDialogFragment) context.getFragmentManager().findFragmentByTag(DIALOG_TAG);
			if (dialog != null) {
				dialog.setProgressInfo(message);
				return;
			}
		}
		showDialog(context, message);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.progress_info_dialog, container);
		progressInfoText = (TextView) view.findViewById(R.id.progress_info_progressInfoText);
		if (savedInstanceState != null) {
			progressInfoText.setText(Html.fromHtml(savedInstanceState.getString(PROGRESS_INFO_TEXT_KEY)));
		} else if (progressInfo != null) {
			progressInfoText.setText(Html.fromHtml(progressInfo));
		}
		getDialog().requestWindowFeature(STYLE_NO_TITLE);
		return view;
	}

	public void setProgressInfo(String newValue) {
		progressInfo = newValue;
		// Before the view exists only the field is set, and onCreateView applies it.
		if (progressInfoText != null) {
			progressInfoText.setText(Html.fromHtml(newValue));
		}
	}

	@Override
	public void dismiss() {
		wasDismissed = true;
		// After onSaveInstanceState the dismissal is only recorded, and onResume performs it.
		if (!wasSavedInstanceState) {
			super.dismiss();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// From here dismissing is allowed again, so a recorded dismissal runs now.
		wasSavedInstanceState = false;
		if (wasDismissed) {
			dismiss();
		}
		// close the dialog if it was hidden while this instance was not resumed
		if (!IS_RUNNING.get()) {
			hideDialog(getActivity());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		wasSavedInstanceState = true;
		super.onSaveInstanceState(outState);
		// Saves the visible text, which onCreateView reads back when the fragment is restored.
		outState.putString(PROGRESS_INFO_TEXT_KEY, progressInfoText.getText().toString());
	}

}
