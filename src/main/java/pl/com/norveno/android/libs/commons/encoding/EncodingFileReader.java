package pl.com.norveno.android.libs.commons.encoding;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the list of encodings offered to the user from an asset text file (UTF-8). Each line is
 * "code" or "code;other name"; blank lines and lines starting with '#' are skipped.
 */
public class EncodingFileReader {

	private static final String TAG = EncodingFileReader.class.getSimpleName();

	public static final String DEFAULT_ASSET_NAME = "encodings.txt";

	private final String assetName;

	public EncodingFileReader() {
		this(DEFAULT_ASSET_NAME);
	}

	public EncodingFileReader(String assetName) {
		this.assetName = assetName;
	}

	/**
	 * @return the encodings in file order in a list the caller may change; what was read before an
	 *         error (empty when the asset is missing)
	 */
	public List<EncodingDefinition> getEncodingDefinitionsFromAssets(Context context) {
		List<EncodingDefinition> result = new ArrayList<EncodingDefinition>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#")) {
						continue;
					}
					int sep = line.indexOf(';');
					if (sep < 0) {
						result.add(new EncodingDefinition(line, null));
					} else {
						String alt = line.substring(sep + 1).trim();
						result.add(new EncodingDefinition(line.substring(0, sep).trim(), alt.isEmpty() ? null : alt));
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot read encodings from asset " + assetName + ": " + e.getMessage());
		}
		return result;
	}
}
