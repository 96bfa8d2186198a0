package pl.com.norveno.android.libs.commons.content;

import android.content.Context;

import java.io.File;
import java.io.IOException;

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
		FileHelper.copyToFile(context.getAssets().open(assetName), new File(dstPath));
	}
}
