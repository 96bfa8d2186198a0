/*
 * Decides how an activity handles the back key according to a mode that can change at run time.
 * With STANDARD, handleOnBackPressed returns false, so the caller keeps the default behaviour.
 * With CONFIRM_TO_CLOSE, it shows a dialog whose Yes button finishes the activity.
 */
package pl.com.norveno.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import pl.com.norveno.android.libs.mlas.R;

public class OnBackPressedHandler {
	
	private OnBackPressedMode mode;
	
	public OnBackPressedHandler(OnBackPressedMode startMode){
		this.mode = startMode;
	}

	/**
	 * 
	 * @param activity calling activity (for example Main activity)
	 * @return true if manage handling back pressed, false in other situations
	 */
	public boolean handleOnBackPressed(Activity activity) {
		
		if(this.mode == OnBackPressedMode.STANDARD){
			return false;
		}else if(this.mode == OnBackPressedMode.CONFIRM_TO_CLOSE){
			showConfirmToFinishDialog(activity);
		}
		// Any other mode, null included, also returns true, so the press is consumed without any
		// action.
		return true;
	}

	public OnBackPressedMode getMode() {
		return mode;
	}

	public void setMode(OnBackPressedMode mode) {
		this.mode = mode;
	}

	private void showConfirmToFinishDialog(Activity activity) {
		final AlertDialog dlg = (new AlertDialog.Builder(activity))
				.setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.app_title_name)
				.setMessage(R.string.confirm_close_application_message)
				.setPositiveButton(R.string.yes, new DialogOnClickListener(activity))
				.setNegativeButton(R.string.cancel, null)
				.setCancelable(true)
				.create();
		dlg.show();
	}

	private class DialogOnClickListener implements DialogInterface.OnClickListener {
		private final Activity activity;

		public DialogOnClickListener(Activity activity){
			this.activity=activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button finishes the activity; other button codes are ignored.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				activity.finish();
			}
		}
	}
}
