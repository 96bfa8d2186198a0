/*
 * Warning dialog with a "don't ask again" checkbox. Callers first check shouldBeShown with a key.
 * The dialog reads its title, message, key, cancel flag and an extra bundle from its arguments, or
 * from saved state after recreation. OK stores the opt-out when the box is ticked and broadcasts
 * an intent with action DO_NOT_ASK_AGAIN_DIALOG_KEY, carrying the key and extra bundle, through
 * MapComponent's local broadcast manager. Cancel only closes the dialog.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class DoNotAskAgainWarningDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = DoNotAskAgainWarningDialog.class.getSimpleName();
    public static final String DO_NOT_ASK_AGAIN_DIALOG_KEY = "doNotAskAgainDialogKey";

    /**
     * SharedPreferences file that holds one boolean per warning key.
     */
    private static final String DO_NOT_ASK_AGAIN_PREFS = "doNotAskAgain";

    public static final String WARNING_MSG = "warningMsg";
    public static final String DIALOG_TITLE = "dialogTitle";
    public static final String EXTRA_DATA = "extraData";
    public static final String SAVE_CHOICE_KEY = "saveChoiceKey";
    public static final String SHOW_CANCEL_BUTTON = "showCancelButton";

    private Bundle data;
    private String title;
    private String message;
    private boolean showCancelButton;
    private String saveChoiceKey;

    /**
     * Defaults to true for a key never stored; only false is ever written, so after an opt-out the
     * warning stays hidden.
     */
    public static boolean shouldBeShown(Context context, String saveChoiceKey){
        SharedPreferences prefs = context.getSharedPreferences(DO_NOT_ASK_AGAIN_PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean(saveChoiceKey, true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_do_not_ask_again_warning, container, false);

        Bundle args;
        // Arguments are used on first creation and saved state afterwards; onSaveInstanceState
        // writes the same keys, so either source fills these fields.
        if (savedInstanceState == null) {
            args = getArguments();
        } else {
            args = savedInstanceState;
        }

        this.data = args.getBundle(EXTRA_DATA);
        this.title = args.getString(DIALOG_TITLE);
        this.message = args.getString(WARNING_MSG);
        this.saveChoiceKey = args.getString(SAVE_CHOICE_KEY);
        this.showCancelButton = args.getBoolean(SHOW_CANCEL_BUTTON, false);

        view.findViewById(R.id.ok).setOnClickListener(this);
        if (showCancelButton)
            view.findViewById(R.id.cancel).setOnClickListener(this);
        else
            view.findViewById(R.id.cancel).setVisibility(View.GONE);

        ((TextView) view.findViewById(R.id.warning_msg)).setText(message);
        getDialog().setTitle(title);
        // Back and outside touches cannot close the dialog, so the user has to pick a button.
        getDialog().setCancelable(false);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The extra bundle is optional and is saved only when present.
        if (data != null)
            outState.putBundle(EXTRA_DATA, data);
        outState.putString(SAVE_CHOICE_KEY, saveChoiceKey);
        outState.putString(DIALOG_TITLE, title);
        outState.putString(WARNING_MSG, message);
        outState.putBoolean(SHOW_CANCEL_BUTTON, showCancelButton);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // Cancel writes no preference and sends no broadcast, so receivers hear only about
        // confirmed warnings.
        if (v.getId() == R.id.cancel) {
            dismiss();
        } else if (v.getId() == R.id.ok) {
            CheckBox checkBox = (CheckBox) getView().findViewById(R.id.do_not_ask_again);
            if (checkBox.isChecked()) {
                SharedPreferences preferences = getActivity().getSharedPreferences(DO_NOT_ASK_AGAIN_PREFS, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // apply writes in the background, but the in-memory value changes at once, so a
                // later shouldBeShown call already returns false.
                editor.putBoolean(saveChoiceKey, false);
                editor.apply();
            }

            // Receivers register for this action and use the key to tell which warning was
            // confirmed, along with the caller's extra data.
            Intent intent = new Intent(DO_NOT_ASK_AGAIN_DIALOG_KEY);
            intent.putExtra(SAVE_CHOICE_KEY, saveChoiceKey);
            intent.putExtra(EXTRA_DATA, data);

            MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
            dismiss();
        }
    }
}
