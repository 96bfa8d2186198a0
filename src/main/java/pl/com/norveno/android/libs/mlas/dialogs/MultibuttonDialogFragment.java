package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Shows the alternative buttons of a multi-image map button next to it, in a window without a
 * title. The options lie in a row (horizontal) or a column beside the anchor button.
 */
public class MultibuttonDialogFragment extends DialogFragment {

	public static final String TAG = MultibuttonDialogFragment.class.getSimpleName();

	private View contentView;
	private View anchorView;
	private boolean horizontal;

	public MultibuttonDialogFragment() {
	}

	public void setDialogParameters(View contentView, int buttonCount, View anchorView, boolean horizontal, boolean isSmall) {
		this.contentView = contentView;
		this.anchorView = anchorView;
		this.horizontal = horizontal;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (contentView == null) {
			// recreated after a configuration change without its buttons: nothing to show
			setShowsDialog(false);
			dismissAllowingStateLoss();
			return dialog;
		}
		if (contentView.getParent() instanceof ViewGroup) {
			((ViewGroup) contentView.getParent()).removeView(contentView);
		}
		dialog.setContentView(contentView);
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		if (window != null && anchorView != null) {
			window.setBackgroundDrawable(new ColorDrawable(0));
			int[] location = new int[2];
			anchorView.getLocationOnScreen(location);
			WindowManager.LayoutParams params = window.getAttributes();
			params.gravity = Gravity.TOP | Gravity.LEFT;
			if (horizontal) {
				params.x = location[0] + anchorView.getWidth();
				params.y = location[1];
			} else {
				params.x = location[0];
				params.y = location[1] + anchorView.getHeight();
			}
			window.setAttributes(params);
		}
		return dialog;
	}
}
