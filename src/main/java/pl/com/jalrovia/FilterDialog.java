package pl.com.jalrovia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Template filter: a multiple choice of template types (index = type id as stored with a
 * template). The argument "Selected" holds the checked types; OK hands the new choice to
 * Templates.setFilter.
 */
public class FilterDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ArrayList<Integer> selected = new ArrayList<>(getArguments().getIntegerArrayList("Selected"));
		NotesDatabase db = new NotesDatabase(getActivity());
		db.open();
		ArrayList<String> types = db.getTemplatesTypes();
		db.close();
		boolean[] checked = new boolean[types.size()];
		for (int i = 0; i < checked.length; i++)
			checked[i] = selected.contains(i);
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.templatesFilter)
				.setMultiChoiceItems(types.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						if (isChecked) {
							if (!selected.contains(which))
								selected.add(which);
						} else {
							selected.remove(Integer.valueOf(which));
						}
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((Templates) getActivity()).setFilter(selected);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
