/*
 * Shows thumbnails for media files in ImageViews without blocking the UI thread. For recordings it
 * sets a fixed play icon right away. For other media it puts a LoadingDrawable placeholder in the
 * view, and that placeholder holds a weak link to the BitmapLoaderTask started for it. The task
 * fetches the thumbnail from MultimediaStorage in the background. On finishing, it writes its
 * result only if the view's current drawable still points to that same task, so recycled views
 * never show a stale image. cancelPotentialLoading reads that same link, so that a second request
 * for the same view either reuses the running load or cancels it.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

public class AsyncThumbnailsLoader {

    /**
     * Decoded once in the constructor and shown in place of any thumbnail that could not be
     * produced.
     */
    private Bitmap noItemBmp;
    private final SaveSurveyActivity.MultimediaType multimediaType;
    /**
     * Pixel size of the thumbnail dimension, truncated to int; used as the view's minimum height.
     */
    private final int optimalThumbnailSize;
    private Resources resources;
    
    public AsyncThumbnailsLoader(Context context, SaveSurveyActivity.MultimediaType multimediaType) {
        this.resources = context.getResources();
        this.multimediaType = multimediaType;

        noItemBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_media_file);
        optimalThumbnailSize = (int) context.getResources().getDimension(R.dimen.image_thumbnail_size);
    }

    public void loadThumbnail(File filePath, ImageView imageView) {
        if (filePath == null) {
            imageView.setImageDrawable(null);
        } else if (SaveSurveyActivity.MultimediaType.RECORD.equals(multimediaType)) {
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(R.drawable.play);
            imageView.setMinimumHeight(optimalThumbnailSize);
        } else {
            // Returns false when the same file is already loading into this view, so the
            // placeholder and the running task are left untouched.
            if (cancelPotentialLoading(filePath, imageView)) {
                BitmapLoaderTask task = new BitmapLoaderTask(imageView);
                LoadingDrawable loadingDrawable = new LoadingDrawable(resources, task);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageDrawable(loadingDrawable);
                imageView.setMinimumHeight(optimalThumbnailSize);
                task.execute(filePath);
            }
        }
    }

    /**
     * Finds the task linked to the view's current drawable. If that task is for another file, it
     * is cancelled and true is returned; if it is for the same absolute path, false is returned.
     * If no task is linked, the result is true.
     */
    private boolean cancelPotentialLoading(File path, ImageView imageView) {
        boolean shouldLoad = true;
        BitmapLoaderTask bitmapLoaderTask = getBitmapLoaderTask(imageView);

        if (bitmapLoaderTask != null) {
            File imagePath = bitmapLoaderTask.filePath;
            // filePath is set only when doInBackground starts, so a task that is queued but not
            // yet running counts as different here and is cancelled.
            if (imagePath == null || !imagePath.getAbsolutePath().equals(path.getAbsolutePath())) {
                bitmapLoaderTask.cancel(true);
            } else { // The same work is already in progress.
                shouldLoad = false;
            }
        }
        return shouldLoad;
    }

    private BitmapLoaderTask getBitmapLoaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof LoadingDrawable) {
                LoadingDrawable loadingDrawable = (LoadingDrawable) drawable;
                return loadingDrawable.getBitmapLoaderTask();
            }
        }
        return null;
    }

    /**
     * Loads one thumbnail. It holds the view weakly so that a pending load does not keep a
     * discarded view in memory.
     */
    class BitmapLoaderTask extends AsyncTask<File, Void, Bitmap> {

        private final WeakReference<ImageView> weakImageView;
        private File filePath;

        public BitmapLoaderTask(ImageView imageView) {
            this.weakImageView = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(File... params) {
            // Recorded so that cancelPotentialLoading can compare it with a newer request for the
            // same view.
            filePath = params[0];
            return loadBitmap(filePath);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task still reaches this point; dropping its bitmap makes the view fall
            // back to the no-item image rather than a result that was superseded.
            if (isCancelled()) {
                bitmap = null;
            }

            if (weakImageView != null) {
                // If the view was collected, imageView is null, getBitmapLoaderTask returns null
                // and the identity check below fails, so nothing is touched.
                final ImageView imageView = weakImageView.get();
                final BitmapLoaderTask bitmapLoaderTask = 
                        getBitmapLoaderTask(imageView);
                // Only the task that the view's placeholder still names may write to it; a view
                // reused for another file now names a different task.
                if (this == bitmapLoaderTask) {
                    final TransitionDrawable td =
                            new TransitionDrawable(new Drawable[] {
                                    new ColorDrawable(android.R.color.transparent),
                                    new BitmapDrawable(resources, (bitmap == null) ? noItemBmp : bitmap)
                            });
                    imageView.setImageDrawable(td);
                    if(bitmap == null){
                        imageView.setScaleType(ImageView.ScaleType.CENTER); 
                    } else {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP); 
                    }
                    // Fades over 200 ms from the transparent first layer to the thumbnail. A
                    // missing thumbnail is centred unscaled, while a real one is centre-cropped to
                    // fill the view.
                    td.startTransition(200);
                }
            }
        }
    }

    /**
     * Placeholder showing the picture icon while loading. Its weak reference lets the view find
     * its task without keeping the task alive.
     */
    static class LoadingDrawable extends LayerDrawable {

        private final WeakReference<BitmapLoaderTask> bitmapLoaderTaskReference;

        public LoadingDrawable(Resources res, BitmapLoaderTask bitmapLoaderTask) {
            super(new Drawable[] { (BitmapDrawable) res.getDrawable(R.drawable.ic_action_picture) } );
            bitmapLoaderTaskReference =
                new WeakReference<BitmapLoaderTask>(bitmapLoaderTask);
        }

        public BitmapLoaderTask getBitmapLoaderTask() {
            return bitmapLoaderTaskReference.get();
        }
    }
    
    /**
     * A path that does not exist yields null, which onPostExecute turns into the no-item image.
     */
    private Bitmap loadBitmap(File path) {
        if (!path.exists()) {
            return null;
        }
        return MultimediaStorage.getInstance().getThumbnail(path, multimediaType);
    }    
    
}
