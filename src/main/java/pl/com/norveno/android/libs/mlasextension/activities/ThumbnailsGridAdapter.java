/*
 * Shows one thumbnail per file name in a grid. updareFiles replaces the name list and notifies the
 * grid. getView resolves each name against mediaDir and hands the full path to an asynchronous
 * loader, which was created once for this adapter's media type.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlasextension.multimedia.views.AsyncThumbnailsLoader;

/**
 * Adapter that shows thumbnails of media files from a directory in a grid.
 * Thumbnails are loaded asynchronously.
 *
 */
public class ThumbnailsGridAdapter extends BaseAdapter {
    private List<String> fileNames;
    private Context context;
    private File mediaDir;
    private SaveSurveyActivity.MultimediaType multimediaType;
    private AsyncThumbnailsLoader thumbnailsLoader;

    public ThumbnailsGridAdapter(Context context, File mediaDir, SaveSurveyActivity.MultimediaType type) {
        this.context = context;
        this.mediaDir = mediaDir;
        multimediaType = type;
        fileNames = new ArrayList<String>();
        thumbnailsLoader = new AsyncThumbnailsLoader(context, multimediaType);
    }

    /**
     * The names are copied into the adapter's own list, so later changes to the caller's list have
     * no effect until this method is called again.
     */
    public void updareFiles(List<String> fileList) {
        fileNames.clear();
        fileNames.addAll(fileList);
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return fileNames.size();
    }

    public Object getItem(int position) {
        return fileNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item has id 0, so item ids cannot distinguish entries.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A recycled ImageView is passed to the loader again with the current position's file, so
        // each bind asks for a thumbnail.
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        } else {
            imageView = (ImageView) convertView;
        }
        loadBitmap(new File(mediaDir, fileNames.get(position)).getPath(),
                imageView);
        return imageView;
    }

    public void loadBitmap(String fileName, ImageView imageView) {
        thumbnailsLoader.loadThumbnail(new File(fileName), imageView);
    }

}
