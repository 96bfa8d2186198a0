package pl.com.norveno.android.libs.commons.content.res;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an SQL script from a raw resource as a list of statements, one per entry. A statement ends
 * on a line ending with ';' and may span lines; blank lines and lines starting with "--" or "/*"
 * are skipped. A last statement without ';' is kept as well.
 */
public class SQLRawResourcesTextReader extends RawResourcesTextReader {

	public SQLRawResourcesTextReader(Resources resources, String charsetName) {
		super(resources, charsetName);
	}

	@Override
	public List<String> readLines(int rawResId) {
		List<String> statements = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		for (String line : super.readLines(rawResId)) {
			String trimmed = line.trim();
			if (trimmed.isEmpty() || trimmed.startsWith("--") || trimmed.startsWith("/*")) {
				continue;
			}
			if (current.length() > 0) {
				current.append('\n');
			}
			current.append(line);
			if (trimmed.endsWith(";")) {
				statements.add(current.toString());
				current.setLength(0);
			}
		}
		if (current.toString().trim().length() > 0) {
			statements.add(current.toString());
		}
		return statements;
	}
}
