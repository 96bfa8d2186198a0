/*
 * Shows a multi-choice dialog of three toolbar options. The ticks start from the toolbar's current
 * state and each tap applies to it at once, with no confirm step. dismiss closes a dialog that is
 * showing and forgets it.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.app.AlertDialog;
import android.content.DialogInterface;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Toolbar options (frozen, titles, single column), opened by a long press on a toolbar button.
 */
public class ToolbarSettingsDialog {

	private final ToolbarView toolbarView;
	private AlertDialog dialog = null;

	public ToolbarSettingsDialog(ToolbarView toolbarView) {
		this.toolbarView = toolbarView;
	}

	public void showDialog() {
		final String[] items = toolbarView.getResources().getStringArray(R.array.toolbar_settings_items);
		// The order must match the string array: index 0 is frozen, 1 is titles, 2 is single
		// column.
		final boolean[] checked = { toolbarView.isFrozen(), toolbarView.getShowTitles(),
				toolbarView.getPreferSingleColumn() };
		dialog = new AlertDialog.Builder(toolbarView.getContext()).setTitle(R.string.toolbar_settings_title)
				.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface d, int which, boolean isChecked) {
						if (which == 0) {
							// Frozen can only be toggled, so it is flipped only when it differs
							// from the tick.
							if (toolbarView.isFrozen() != isChecked) {
								toolbarView.toggleIsFrozen();
							}
						} else if (which == 1) {
							toolbarView.setShowTitles(isChecked);
						} else if (which == 2) {
							toolbarView.setPreferSingleColumn(isChecked);
						}
					}
				}).setPositiveButton(R.string.close, null).create();
		dialog.show();
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Cleared so a second dismiss call finds nothing to close.
		dialog = null;
	}
}
