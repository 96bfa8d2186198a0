package pl.com.norveno.android.libs.mapdata.osm.data;

/**
 * A style of a package layer: its title and the SLD file in the resources folder.
 */
public class TCloudOSMStyleDef {

	private String name;
	private String file;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}
}
