package pl.com.norveno.android.libs.commons.content.res;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads text raw resources (res/raw) in a given character set. A resource that cannot be read
 * throws Resources.NotFoundException.
 */
public class RawResourcesTextReader {

	protected final Resources resources;

	protected final String charsetName;

	public RawResourcesTextReader(Resources resources, String charsetName) {
		this.resources = resources;
		this.charsetName = charsetName;
	}

	/**
	 * The whole text with its line breaks as "\n".
	 */
	public String readText(int rawResId) {
		StringBuilder sb = new StringBuilder();
		for (String line : readLines(rawResId)) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(line);
		}
		return sb.toString();
	}

	/**
	 * Every line of the text, without line breaks.
	 */
	public List<String> readLines(int rawResId) {
		List<String> lines = new ArrayList<String>();
		InputStream in = resources.openRawResource(rawResId);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, charsetName));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			Resources.NotFoundException ex = new Resources.NotFoundException("Cannot read raw resource " + rawResId);
			ex.initCause(e);
			throw ex;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
		if (!lines.isEmpty() && lines.get(0).startsWith("\uFEFF")) {
			lines.set(0, lines.get(0).substring(1));
		}
		return lines;
	}
}
