package pl.com.norveno.android.libs.commons.encoding;

/**
 * A character encoding: the code passed on to readers and importers (e.g. "CP1250") and an
 * optional other name shown beside it (e.g. "Windows-1250"), or null.
 */
public class EncodingDefinition {

	private final String code;

	private final String altCode;

	public EncodingDefinition(String code, String altCode) {
		this.code = code;
		this.altCode = altCode;
	}

	public String getCode() {
		return code;
	}

	public String getAltCode() {
		return altCode;
	}

	@Override
	public String toString() {
		return altCode == null ? code : code + " (" + altCode + ")";
	}
}
