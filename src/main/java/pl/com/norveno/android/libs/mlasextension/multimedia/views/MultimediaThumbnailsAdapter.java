/*
 * Grid adapter that gives one square ImageView per file of a multimedia attribute. setFiles
 * replaces the list and the read-only flag, then redraws; getView gives position 0 the add icon
 * when editable and hands every other position to AsyncThumbnailsLoader, which fills the view. The
 * count is the list size, so when editable the file at index 0 is never shown as a thumbnail.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;

/**
 * Thumbnails of a multimedia row. When editable, position 0 is the "create new" cell.
 */
public class MultimediaThumbnailsAdapter extends BaseAdapter {
	private final Context context;
	private final AsyncThumbnailsLoader thumbnailsLoader;
	private final int thumbnailSize;
	private List<File> files = new ArrayList<File>();
	private boolean readOnly;

	public MultimediaThumbnailsAdapter(Context context, boolean readOnly, SaveSurveyActivity.MultimediaType multimediaType) {
		this.context = context;
		this.readOnly = readOnly;
		this.thumbnailsLoader = new AsyncThumbnailsLoader(context, multimediaType);
		// getDimension gives pixels as a float and the cast truncates, so 72.6 becomes 72.
		this.thumbnailSize = (int) context.getResources().getDimension(R.dimen.image_thumbnail_size);
	}

	public void setFiles(List<File> files, boolean readOnly) {
		// Null becomes an empty list so getCount and getItem never dereference null.
		this.files = files == null ? new ArrayList<File>() : files;
		this.readOnly = readOnly;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled ImageView is reused; its layout params are set again each time so every cell
		// stays thumbnailSize square.
		ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		imageView.setLayoutParams(new AbsListView.LayoutParams(thumbnailSize, thumbnailSize));
		if (position == 0 && !readOnly) {
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setImageResource(R.drawable.content_new_dark);
		} else {
			thumbnailsLoader.loadThumbnail(files.get(position), imageView);
		}
		return imageView;
	}
}
