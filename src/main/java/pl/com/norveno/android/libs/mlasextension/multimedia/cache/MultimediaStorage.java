/*
 * Process-wide singleton that makes thumbnails for photo and movie files and keeps them on disk
 * through a MultimediaCache. registerInstance must run before getInstance returns anything but
 * null, and only the first call's context is kept. getThumbnail turns the file name into a cache
 * key and returns the cached bitmap when one exists. Otherwise it decodes and scales the file,
 * stores the result and reads it back. The multimedia directory is taken as the parent of the
 * cache's thumbnails folder.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;

public class MultimediaStorage {
	private Context appContext;
	private MultimediaCache multimediaCache;
	private final int thumbnailSize;

	private static MultimediaStorage instance;

	public synchronized static MultimediaStorage getInstance() {
		return instance;
	}

	public synchronized static void registerInstance(Context applicationContext) {
		if (instance == null) {
			instance = new MultimediaStorage(applicationContext);
		}
	}

	private MultimediaStorage(Context context) {
		appContext = context;
		// getDimension returns pixels; the cast drops any fraction.
		thumbnailSize = (int) context.getResources().getDimension(R.dimen.image_thumbnail_size);
		multimediaCache = new MultimediaCache(context, getCacheSize());
	}

	public void reinitMultimediaStorage() {
		multimediaCache.reinitCache(appContext, getCacheSize());
	}

	private int getCacheSize() {
		// disk_cache_size is in megabytes, so 20 gives 20,971,520 bytes; the product fits in an
		// int only for values below 2048.
		return 1024 * 1024 * appContext.getResources().getInteger(R.integer.disk_cache_size);
	}

	public Bitmap getThumbnail(File sourceFileName, SaveSurveyActivity.MultimediaType fileType) {
		
		// A missing source returns null without touching the cache.
		if(!sourceFileName.exists()){
			return null;
		}
		
		if (multimediaCache.containsKey(getProperKey(sourceFileName.getName()))) {
			return multimediaCache.getBitmap(getProperKey(sourceFileName.getName()));
		} else {
			//create new thumbnail in cache
			createThumbnailInCache(sourceFileName, fileType);
			// Read back from the cache because put recycles the bitmap it stores; null when the
			// type is neither PHOTO nor MOVIE or the write failed.
			return multimediaCache.getBitmap(getProperKey(sourceFileName.getName()));
		}
	}
	
	public File getMultimediaDir(){
		// Parent of the thumbnails folder, that is base path plus multimedia_dir.
		return new File(multimediaCache.getCacheFolder().getParent());
	}

	private void createThumbnailInCache(File item, SaveSurveyActivity.MultimediaType fileType) {
		if (SaveSurveyActivity.MultimediaType.PHOTO.equals(fileType)) {
			// The file is first decoded at a power-of-two reduction, then extractThumbnail scales
			// and centre-crops it to a thumbnailSize square.
			multimediaCache.put(getProperKey(item.getName()),
					ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(item.getPath(), prepareDecodingOptions(item.getPath())),
							thumbnailSize, thumbnailSize));
		} else if (SaveSurveyActivity.MultimediaType.MOVIE.equals(fileType)) {
			Bitmap thumb = null;
			try {
				thumb = ThumbnailUtils.createVideoThumbnail(item.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
				multimediaCache.put(getProperKey(item.getName()), thumb);
			} finally {
				if (thumb != null) {
					thumb.recycle();
				}
			}
		}
	}
	private BitmapFactory.Options prepareDecodingOptions(String filePath) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only pass fills outWidth and outHeight without decoding pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = calculateInSampleSize(options, thumbnailSize, thumbnailSize);

		options.inJustDecodeBounds = false;
		return options;
	}

    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // For 4000x3000 with 200 required, the halves 2000x1500 give a factor of 2, then 4, then
        // 8; at 8 the height is 187, below 200, so decoding yields 500x375, still at least 200 on
        // each side.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

	public void clearCache() {
		multimediaCache.clearCache();
	}

	public void removeItem(File item) {
		// Drops the cached thumbnail first, then the source file itself.
		multimediaCache.removeItem(getProperKey(item.getName()));
		if(item.exists()){
			item.delete();
		}
	}
	private String getProperKey(String name){
		// DiskLruCache keys allow only lowercase letters, digits, underscore and dash; for example
		// "IMG_01.JPG" becomes "img_01-jpg", and names that differ only in case share one key.
		return name.replace('.', '-').toLowerCase(); 
	}
}
