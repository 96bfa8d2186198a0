package pl.com.norveno.android.libs.commons.content.res;

import android.content.res.Resources;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * A RawResourcesTextReader that reads each resource once and then answers from memory.
 */
public class CachedRawResourcesTextReader extends RawResourcesTextReader {

	private final SparseArray<List<String>> cache = new SparseArray<List<String>>();

	public CachedRawResourcesTextReader(Resources resources, String charsetName) {
		super(resources, charsetName);
	}

	/**
	 * Returns a copy, so callers may change the list.
	 */
	@Override
	public synchronized List<String> readLines(int rawResId) {
		List<String> lines = cache.get(rawResId);
		if (lines == null) {
			lines = super.readLines(rawResId);
			cache.put(rawResId, lines);
		}
		return new ArrayList<String>(lines);
	}
}
