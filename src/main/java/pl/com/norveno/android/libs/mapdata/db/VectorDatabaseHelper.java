/*
 * Places the vector database by copying it from a compressed asset when its file is missing, and
 * keeps one process-wide listener for notifications that the vector database was moved.
 * Registration and notification are synchronized on the class, so they never interleave.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import pl.com.norveno.android.libs.properties.AppProperties;

public class VectorDatabaseHelper {
	public interface OnVectorDbWasMovedListener {
		void moveVectorDb(Context context);
	}

	private static final String TAG = VectorDatabaseHelper.class.getSimpleName();

	/**
	 * Single slot; each initInstance replaces the previous listener, and onVectorDbWasMoved does
	 * nothing while it is null.
	 */
	private static OnVectorDbWasMovedListener listener;

	public static synchronized void initInstance(OnVectorDbWasMovedListener listener) {
		VectorDatabaseHelper.listener = listener;
	}

	public static synchronized void onVectorDbWasMoved(Context context) {
		if (listener != null) {
			listener.moveVectorDb(context);
		}
	}

	public static boolean isInitialized() {
		return new File(AppProperties.getInstance().getVectorDbPath()).exists();
	}

	/**
	 * Tworzy bazę vector_db z pliku skompresowanego trzymanego w assets,
	 * jeśli baza jeszcze nie istnieje.
	 *
	 * @throws IllegalStateException
	 */
	public static void createFromAssets(Context context) {
		// Only file existence is checked, so an existing file is never replaced here.
		if (!isInitialized()) {
			try {
				DatabaseSeeder.copyCompressedVectorDatabaseFromAssets(context.getAssets(), getCompressedDbName());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				throw new IllegalStateException("Database not initialized properly, cannot continue");
			}
		}
	}

	private static String getCompressedDbName() {
		// Gives "vectors.zip", the name of the compressed asset.
		return "vectors.sqlite".replace(".sqlite", ".zip");
	}
}
