package pl.com.norveno.android.libs.commons.content;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.com.norveno.android.libs.commons.io.FileHelper;

/**
 * Copies files packed in the application's assets to ordinary storage.
 */
public final class AssetManagerHelper {

	private AssetManagerHelper() {
	}

	/**
	 * Copies the asset to dstPath, creating its parent directories and overwriting an existing
	 * file.
	 */
	public static void copyAssetToFileStorage(Context context, String assetName, String dstPath) throws IOException {
		File dst = new File(dstPath);
		File parent = dst.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("Cannot create directory " + parent);
		}
		InputStream in = context.getAssets().open(assetName);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				FileHelper.copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
