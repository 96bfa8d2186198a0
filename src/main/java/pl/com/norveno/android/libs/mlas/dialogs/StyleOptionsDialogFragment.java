/*
 * Shows a dialog titled with a rule name and four option views (edit, copy, paste, delete).
 * Clicking any of them passes that view's resource id to the registered Listener, so the receiver
 * tells options apart by comparing against the style_options ids. The caller must set the
 * arguments and call setListener before the dialog is shown and clicked.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.style.adapters.RulesPointsListAdapter;

public class StyleOptionsDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Receiver of clicked option ids; onClick calls it directly, so it has to be set before any
     * option is pressed.
     */
    private Listener mListener;

    /**
     * Set listener to return data to
     *
     * @param listener
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Interface to pass data back to activity
     */
    public interface Listener {
        public void returnData(int optionsId);
    }

    @Override
    public void onClick(View v) {
        // The clicked view's id is the option id. This method does not dismiss the dialog, so
        // closing it after an option is left to the caller.
        mListener.returnData(v.getId());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_style_options, null, false);
        view.findViewById(R.id.style_options_edit).setOnClickListener(this);
        view.findViewById(R.id.style_options_copy).setOnClickListener(this);
        view.findViewById(R.id.style_options_paste).setOnClickListener(this);
        view.findViewById(R.id.style_options_delete).setOnClickListener(this);
        Bundle args = getArguments();
        // The title comes from the fragment arguments under RulesPointsListAdapter.RULE_NAME, so
        // getArguments() must be non-null here.
        builder.setTitle(args.getString(RulesPointsListAdapter.RULE_NAME));
        builder.setView(view);
        builder.setNeutralButton(R.string.cancel, null);
        return builder.create();
    }
}
