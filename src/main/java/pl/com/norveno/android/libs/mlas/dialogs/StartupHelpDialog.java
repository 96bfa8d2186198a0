package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Dialog pomocy wyświetlany przy starcie przy braku danych
 */
public class StartupHelpDialog extends DialogFragment {
	
	/** Czy pomoc przy starcie po braku danych ma nie być wyświetlana. */
	private static boolean doNotShowStartupHelp = false;
	
	/** Listener wywoływany przy anulowaniu dialogu. */
	private DialogInterface.OnCancelListener cancelListener;
	
	/** Listener obsługi checkboxa "Nie pokazuj więcej tej rady" */
	private static CompoundButton.OnCheckedChangeListener doNotShowThisAgainCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		// The choice is written to AppProperties on every toggle, so it applies without pressing
		// close.
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			doNotShowStartupHelp = isChecked;
			AppProperties.getInstance().setStartupNoDataDoNotShowHelpDialog(doNotShowStartupHelp);
		}
			
	};
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Buduj layout widoku w dialogu
	    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.common_info_not_show_again, null);
		
		//pokaż checkboxa "nie pokazuj więcej tej rady"
		CheckBox doNotShowThisAgain = (CheckBox) view.findViewById(R.id.common_info_not_show_again_doNotShowThisAgain);
		// The listener is attached before setChecked, so restoring a checked state writes the same
		// value to AppProperties again.
		doNotShowThisAgain.setOnCheckedChangeListener(doNotShowThisAgainCheckedChangeListener);
		doNotShowThisAgain.setVisibility(View.VISIBLE);
		// The initial state comes from the static field, not from AppProperties, and lasts only as
		// long as the process.
		doNotShowThisAgain.setChecked(doNotShowStartupHelp);
		
		Dialog dialog = new AlertDialog.Builder(getActivity()).setView(view)
			.setTitle(R.string.startup_no_data_help_title)
			.setNeutralButton(R.string.close, null)
			.create();
	    
	    dialog.setCanceledOnTouchOutside(true);

	    return dialog;
	}//onCreateDialog
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Called only on cancel (back or touch outside), not when the close button dismisses the
		// dialog.
		if (cancelListener != null) cancelListener.onCancel(dialog);
	}//onCancel
	
}//StartupHelpDialog
