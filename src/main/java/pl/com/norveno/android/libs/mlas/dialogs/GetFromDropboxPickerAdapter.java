/*
 * Adapts Dropbox entries for a file-picker list, keeping only folders and files that match the
 * requested extensions. Each addAll call filters the batch, sorts it with folders first and then
 * by name ignoring case, and only then adds it. Filtering groups files by base name, so a
 * shapefile is offered only when its companion files are present. getView shows a folder icon for
 * folders; for files it shows an icon chosen by extension, the size, and the modification date
 * reformatted for display.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI.Entry;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

import pl.com.norveno.android.libs.mlas.R;

public class GetFromDropboxPickerAdapter extends ArrayAdapter<Entry> {
	/**
	 * Pattern of the entry's modified text; DATE_FORMAT2 is the display pattern.
	 */
	private static final String DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss Z";
	private static final String DATE_FORMAT2 = "dd.MM.yyyy  HH:mm";
	private static final int RESOURCE_ID = R.layout.list_item_file_picker;
	private static final int DEFAULT_FILE_ICON = R.drawable.file_icon_default;
	private static final int FOLDER_ICON = R.drawable.file_icon_folder;
	/**
	 * Keys are lowercase extensions; an extension that is not listed falls back to
	 * DEFAULT_FILE_ICON.
	 */
	private static final Map<String, Integer> FILE_ICON_MAP = new HashMap<String, Integer>(6);
	static {
		FILE_ICON_MAP.put("zip", R.drawable.file_icon_zip);
		FILE_ICON_MAP.put("shp", R.drawable.file_icon_shp);
		FILE_ICON_MAP.put("tif", R.drawable.file_icon_tif);
		FILE_ICON_MAP.put("tiff", R.drawable.file_icon_tif);
		FILE_ICON_MAP.put("mlas", R.drawable.file_icon_mlas);
		FILE_ICON_MAP.put("dxf", R.drawable.file_icon_dxf);
	}

	private final LayoutInflater inflater;
	private final DateFormat dateFormat;
	private final List<String> extensions;
	/**
	 * When false, files are dropped and only folders are listed.
	 */
	private final boolean listFiles;

	public GetFromDropboxPickerAdapter(final Context context, final String[] extensions, boolean listFiles) {
		super(context, RESOURCE_ID);

		this.listFiles = listFiles;
		this.inflater = LayoutInflater.from(context);
		// A null array means no extension filter.
		this.extensions = (extensions == null) ? new ArrayList<String>() : Arrays.asList(extensions);
		dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
	}

	@Override
	public void addAll(Collection<? extends Entry> collection) {
		// The collection must really be a List or the cast throws ClassCastException. Only this
		// override filters and sorts; ArrayAdapter's add and insert bypass both.
		List<Entry> fileList = filterFilesByExtension((List<Entry>) collection);
		Collections.sort(fileList, new FileTypeComparator());
		super.addAll(fileList);

	}


	private class FileTypeComparator implements Comparator<Entry> {

		@Override
		public int compare(Entry object1, Entry object2) {
			// Folders sort before files; otherwise names compare ignoring case, so "B.zip",
			// "A.zip", "a.shp" end up as a.shp, A.zip, B.zip.
			return (object1.isDir && !object2.isDir) ? -1 : (!object1.isDir && object2.isDir) ? 1 : String.CASE_INSENSITIVE_ORDER.compare(object1.fileName(), object2.fileName());
		}

	}

	/**
	 * Folders always pass. With listFiles and no extensions every file passes. With listFiles and
	 * extensions, files are grouped by name without extension, and each group is checked against
	 * each requested extension. Without listFiles no file passes.
	 */
	private List<Entry> filterFilesByExtension(List<Entry> fileList) {
		Map<String, ArrayList<Entry>> entriesByBaseName = new HashMap<String, ArrayList<Entry>>();
		List<Entry> filtered = new ArrayList<Entry>(fileList.size());
		for (Entry file : fileList) {
			if (file.isDir) {
				filtered.add(file);
			} else {
				if (extensions.isEmpty() && listFiles) {
					filtered.add(file);
				} else if (listFiles) {
					ArrayList<Entry> tmp = new ArrayList<Entry>();
					if (!entriesByBaseName.containsKey(FilenameUtils.removeExtension(file.fileName()))) {
						tmp.add(file);
						entriesByBaseName.put(FilenameUtils.removeExtension(file.fileName()), tmp);
					} else {
						tmp = entriesByBaseName.get(FilenameUtils.removeExtension(file.fileName()));
						tmp.add(file);
						entriesByBaseName.put(FilenameUtils.removeExtension(file.fileName()), tmp);
					}
				}
			}
		}
		for (final Map.Entry<String, ArrayList<Entry>> entry : entriesByBaseName.entrySet()) {
			ArrayList<Entry> tmp = entry.getValue();
			// Only zip, tmap, dxf, tif and shp are recognised, compared ignoring case; any other
			// requested extension selects nothing.
			for (final String filterExtension : extensions) {
				if (filterExtension.equalsIgnoreCase("zip")) {
					for (Entry x : tmp) {
						if (FilenameUtils.getExtension(x.fileName()).equalsIgnoreCase("zip")) {
							filtered.add(x);
						}
					}
				}
				if (filterExtension.equalsIgnoreCase("tmap")) {
					for (Entry x : tmp) {
						if (FilenameUtils.getExtension(x.fileName()).equalsIgnoreCase("tmap")) {
							filtered.add(x);
						}
					}
				}
				if (filterExtension.equalsIgnoreCase("dxf")) {
					for (Entry x : tmp) {
						if (FilenameUtils.getExtension(x.fileName()).equalsIgnoreCase("dxf")) {
							filtered.add(x);
						}
					}
				}
				// Asking for tif also accepts the tiff spelling.
				if (filterExtension.equalsIgnoreCase("tif")) {
					for (Entry x : tmp) {
						if (FilenameUtils.getExtension(x.fileName()).equalsIgnoreCase("tif")) {
							filtered.add(x);
						}
						if (FilenameUtils.getExtension(x.fileName()).equalsIgnoreCase("tiff")) {
							filtered.add(x);
						}
					}
				}
				// Companion shx, dbf, shp and prj files sharing one base name are collected. The
				// .shp entry alone is added if at least three were found without a prj, or more
				// than three with one. E.g. roads.shp, roads.shx and roads.dbf give 3 and pass;
				// roads.shp, roads.shx and roads.prj give 3 with a prj and fail.
				if (filterExtension.equalsIgnoreCase("shp")) {
					ArrayList<Entry> shp = new ArrayList<Entry>();
					Entry shpEntry = null;
					boolean project = false;
					for (Entry x : tmp) {
						if (FilenameUtils.getExtension(x.fileName()).equalsIgnoreCase("shx")
								|| FilenameUtils.getExtension(x.fileName()).equalsIgnoreCase("dbf")) {
							shp.add(x);
						} else if (FilenameUtils.getExtension(x.fileName()).equalsIgnoreCase("shp")) {
							shpEntry = x;
							shp.add(shpEntry);
						} else if (FilenameUtils.getExtension(x.fileName()).equalsIgnoreCase("prj")) {
							shp.add(x);
							project = true;
						}
					}
					if (shp.size() >= 3 && !project) {
						filtered.add(shpEntry);
					} else if (shp.size() > 3 && project){
						filtered.add(shpEntry);
					}
				}
			}
		}
		return filtered;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// The holder caches the child views, so findViewById runs only for newly inflated rows.
		if (convertView == null) {
			convertView = inflater.inflate(RESOURCE_ID, parent, false);
			holder = new ViewHolder();
			holder.itemName = (TextView) convertView.findViewById(R.id.item_name);
			holder.itemSize = (TextView) convertView.findViewById(R.id.item_size);
			holder.itemDate = (TextView) convertView.findViewById(R.id.item_date);
			holder.itemIcon = (ImageView) convertView.findViewById(R.id.item_icon);
			holder.fileAttrs = convertView.findViewById(R.id.item_file_attrs);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Entry item = getItem(position);

		holder.itemName.setText(item.fileName());

		if (item.isDir) {
			// Folders hide the size and date block and use the folder icon.
			holder.fileAttrs.setVisibility(View.GONE);
			holder.itemIcon.setImageResource(FOLDER_ICON);
		} else {
			holder.fileAttrs.setVisibility(View.VISIBLE);
			holder.itemIcon.setImageResource(getFileIcon(item));
			holder.itemSize.setText(item.size);
			String DATE_FORMAT_TEST = "EEE, d MMM yyyy HH:mm:ss Z";
			// Parsed with Locale.US so English day and month names in the modified text are read
			// whatever the device locale; the result is shown as dd.MM.yyyy HH:mm in the default
			// locale and time zone. On a parse failure the date text keeps whatever it held
			// before.
			SimpleDateFormat dt = new SimpleDateFormat(DATE_FORMAT_TEST, Locale.US);
			try {
				Date date = dt.parse(item.modified);
				SimpleDateFormat dt1 = new SimpleDateFormat(DATE_FORMAT2);
				holder.itemDate.setText(dt1.format(date));
			} catch (ParseException e) {
			e.printStackTrace();
			}
		}

		return convertView;
	}

	private int getFileIcon(Entry file) {
		int i;
		String extension = null;
		// The extension is the text after the last dot, lowercased for the lookup; e.g. "Map.TIFF"
		// gives "tiff" and the tif icon, while a name with no dot or an unmapped extension gets
		// the default icon.
		int lastIndexOfDot = file.fileName().lastIndexOf(".");
		if (lastIndexOfDot > -1) {
			extension = file.fileName().substring(lastIndexOfDot + 1);
		}
		if (extension != null) {
			Integer iconResId = FILE_ICON_MAP.get(extension.toLowerCase(Locale.getDefault()));
			if (iconResId == null) {
				i = DEFAULT_FILE_ICON;
			} else {
				i = iconResId.intValue();
			}
		} else {
			i = DEFAULT_FILE_ICON;
		}
		return i;
	}

	private class ViewHolder {
		TextView itemName;
		TextView itemSize;
		TextView itemDate;
		ImageView itemIcon;
		View fileAttrs;
	}
}
