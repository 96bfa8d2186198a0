/*
 * newInstance stores the enum names as a string array in the fragment arguments, so the list
 * survives in the Bundle when the framework recreates the fragment. onCreateDialog reads the names
 * back and builds one warning message: the common heading, then one bullet line per name, with a
 * single neutral button that only closes it.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Tells the user that no installed application can do what was asked (take a photo, play a movie
 * ...). The arguments hold the names of the {@link ExternalIntents} that found no activity.
 */
public class NoActivityForIntentDialog extends DialogFragment {
	public static final String TAG = NoActivityForIntentDialog.class.getSimpleName();
	public static final String EXTERNAL_INTENTS_KEY = "externalIntentsKey";

	public enum ExternalIntents {
		TAKE_PHOTO(R.string.no_activity_for_intent_take_photo),
		PICK_PHOTO(R.string.no_activity_for_intent_pick_photo),
		OPEN_PHOTO(R.string.no_activity_for_intent_open_photo),
		RECORD_MOVIE(R.string.no_activity_for_intent_record_movie),
		PICK_MOVIE(R.string.no_activity_for_intent_pick_movie),
		PLAY_MOVIE(R.string.no_activity_for_intent_play_movie),
		RECORD_VOICE(R.string.no_activity_for_intent_record_voice),
		PICK_VOICE(R.string.no_activity_for_intent_pick_voice),
		PLAY_AUDIO(R.string.no_activity_for_intent_play_audio);

		/**
		 * String resource used as this action's bullet line in the dialog message.
		 */
		public final int messageResource;

		ExternalIntents(int messageResource) {
			this.messageResource = messageResource;
		}
	}

	/**
	 * The array order is the line order; an empty array gives a dialog with only the heading.
	 */
	public static NoActivityForIntentDialog newInstance(ExternalIntents[] intents) {
		String[] names = new String[intents.length];
		for (int i = 0; i < intents.length; i++) {
			names[i] = intents[i].name();
		}
		Bundle args = new Bundle();
		args.putStringArray(EXTERNAL_INTENTS_KEY, names);
		NoActivityForIntentDialog dialog = new NoActivityForIntentDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		StringBuilder message = new StringBuilder(getString(R.string.no_activity_for_intent_message));
		for (String name : getArguments().getStringArray(EXTERNAL_INTENTS_KEY)) {
			// valueOf throws IllegalArgumentException for a name that is not a constant, so the
			// arguments must come from newInstance; for example {TAKE_PHOTO, PLAY_MOVIE} yields
			// the heading followed by two lines each starting with a dash.
			message.append("\n- ").append(getString(ExternalIntents.valueOf(name).messageResource));
		}
		return new AlertDialog.Builder(getActivity()).setIcon(R.drawable.ic_action_warning)
				.setTitle(R.string.dialog_title_warning).setMessage(message.toString())
				.setNeutralButton(R.string.ok, null).create();
	}
}
