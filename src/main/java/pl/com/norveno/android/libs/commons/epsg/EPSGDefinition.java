package pl.com.norveno.android.libs.commons.epsg;

/**
 * One coordinate reference system of the EPSG list: its code as text (e.g. "2180"), its name
 * (e.g. "ETRS89 / Poland CS92") and its PROJ.4 parameters.
 */
public class EPSGDefinition {

	private final String code;

	private final String name;

	private final String proj4;

	public EPSGDefinition(String code, String name, String proj4) {
		this.code = code;
		this.name = name;
		this.proj4 = proj4;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getProj4() {
		return proj4;
	}

	@Override
	public String toString() {
		return code + " " + name;
	}
}
