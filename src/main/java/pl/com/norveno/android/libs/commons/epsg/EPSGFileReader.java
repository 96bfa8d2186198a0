package pl.com.norveno.android.libs.commons.epsg;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Reads the EPSG list from an asset in the PROJ.4 init file format, the same file the coordinate
 * transformations use:
 *
 * <pre>
 * # ETRS89 / Poland CS92
 * &lt;2180&gt; +proj=tmerc ... +no_defs &lt;&gt;
 * </pre>
 *
 * The comment line right before a definition is its name; a definition without one is named after
 * its code. The reader without an asset name serves the map pickers: it reads the default asset and
 * keeps only the systems a map can be shown in.
 */
public class EPSGFileReader {

	private static final String TAG = EPSGFileReader.class.getSimpleName();

	public static final String DEFAULT_ASSET_NAME = "epsg";

	private final String assetName;

	private boolean mapSystemsOnly;

	public EPSGFileReader() {
		this(DEFAULT_ASSET_NAME);
		mapSystemsOnly = true;
	}

	public EPSGFileReader(String assetName) {
		this.assetName = assetName;
	}

	/**
	 * @return the definitions in file order in a list the caller may change; what was read before
	 *         an error (empty when the asset is missing)
	 */
	public List<EPSGDefinition> getEPSGDefinitionsFromAssets(Context context) {
		List<EPSGDefinition> result = new ArrayList<EPSGDefinition>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName), "UTF-8"));
			try {
				String name = null;
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#")) {
						name = line.substring(1).trim();
						continue;
					}
					if (line.startsWith("<")) {
						int end = line.indexOf('>');
						if (end > 1) {
							String code = line.substring(1, end).trim();
							String proj4 = line.substring(end + 1).replace("<>", "").trim();
							if (!mapSystemsOnly || MapViewSettings.isMapReferenceSystem(Integer.parseInt(code))) {
								result.add(new EPSGDefinition(code, name == null || name.isEmpty() ? code : name, proj4));
							}
						}
					}
					name = null;
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot read EPSG list from asset " + assetName + ": " + e.getMessage());
		}
		return result;
	}
}
