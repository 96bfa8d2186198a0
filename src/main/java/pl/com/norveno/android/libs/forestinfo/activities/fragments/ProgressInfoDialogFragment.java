/*
 * Shows a dialog with one HTML-formatted progress message and no title bar. The message may be set
 * before the view exists: setProgressInfo keeps it and onCreateView shows it. The message is also
 * saved in the instance state and restored when the dialog is recreated.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.com.norveno.android.libs.forestinfo.R;

/**
 * The progress dialog of the common dialogs (same layout, HTML message) for the support fragment
 * manager of the forest information activities.
 */
public class ProgressInfoDialogFragment extends DialogFragment {
	public static final String TAG = ProgressInfoDialogFragment.class.getSimpleName();
	private static final String PROGRESS_INFO_TEXT_KEY = "progressInfoText.Text";

	private TextView progressInfoText;
	private String progressInfo = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.progress_info_dialog, container);
		progressInfoText = (TextView) view.findViewById(R.id.progress_info_progressInfoText);
		// A saved non-null text replaces any text set before the view was recreated.
		if (savedInstanceState != null && savedInstanceState.getString(PROGRESS_INFO_TEXT_KEY) != null) {
			progressInfo = savedInstanceState.getString(PROGRESS_INFO_TEXT_KEY);
		}
		if (progressInfo != null) {
			progressInfoText.setText(Html.fromHtml(progressInfo));
		}
		// Requested in onCreateView, before the dialog's content is set; requesting a window
		// feature after that point is not allowed.
		getDialog().requestWindowFeature(STYLE_NO_TITLE);
		return view;
	}

	public void setProgressInfo(String newValue) {
		progressInfo = newValue;
		// Before the view exists only the field is updated; a null value leaves the text already
		// on screen.
		if (progressInfoText != null && newValue != null) {
			progressInfoText.setText(Html.fromHtml(newValue));
		}
	}

	@Override
	public void dismiss() {
		// dismissing after the state was saved would throw
		dismissAllowingStateLoss();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(PROGRESS_INFO_TEXT_KEY, progressInfo);
	}
}
