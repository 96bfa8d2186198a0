package pl.com.norveno.android.libs.commons.dialogs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The rows of NewFilePickerDialog: the directories of the shown folder first, then its files
 * (when files are shown at all), each group sorted by name ignoring case. Hidden entries are left
 * out; with filter extensions only files with one of them (ignoring case) are listed.
 */
public class NewFilePickerAdapter extends ArrayAdapter<File> {

	private static final Comparator<File> DIRS_FIRST_BY_NAME = new Comparator<File>() {
		@Override
		public int compare(File a, File b) {
			if (a.isDirectory() != b.isDirectory()) {
				return a.isDirectory() ? -1 : 1;
			}
			return a.getName().compareToIgnoreCase(b.getName());
		}
	};

	private final String[] filterExtensions;

	private final boolean showFiles;

	public NewFilePickerAdapter(Activity activity, String[] filterExtensions, boolean showFiles) {
		super(activity, android.R.layout.simple_list_item_1, android.R.id.text1, new ArrayList<File>());
		this.filterExtensions = filterExtensions;
		this.showFiles = showFiles;
	}

	private boolean accept(File file) {
		if (file.isHidden()) {
			return false;
		}
		if (file.isDirectory()) {
			return true;
		}
		if (!showFiles) {
			return false;
		}
		if (filterExtensions == null || filterExtensions.length == 0) {
			return true;
		}
		String name = file.getName().toLowerCase();
		for (String ext : filterExtensions) {
			String e = ext.toLowerCase();
			if (name.endsWith(e.startsWith(".") ? e : "." + e)) {
				return true;
			}
		}
		return false;
	}

	public void addAll(File[] files) {
		List<File> accepted = new ArrayList<File>();
		for (File f : Arrays.asList(files)) {
			if (accept(f)) {
				accepted.add(f);
			}
		}
		Collections.sort(accepted, DIRS_FIRST_BY_NAME);
		super.addAll(accepted);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		File file = getItem(position);
		TextView text = (TextView) row.findViewById(android.R.id.text1);
		text.setText(file.isDirectory() ? file.getName() + File.separator : file.getName());
		return row;
	}
}
