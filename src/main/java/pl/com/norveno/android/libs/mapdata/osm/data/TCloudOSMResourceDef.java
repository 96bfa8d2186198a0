package pl.com.norveno.android.libs.mapdata.osm.data;

/**
 * A resource file of the package (a font or an image used by the styles).
 */
public class TCloudOSMResourceDef {

	public enum ResourceType {
		FONT, IMAGE
	}

	public enum FormatType {
		TTF, OTF, PNG, JPG, SVG
	}

	private String file;
	private ResourceType resourceType;
	private FormatType formatType;

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public ResourceType getResourceType() {
		return resourceType;
	}

	public void setResourceType(ResourceType resourceType) {
		this.resourceType = resourceType;
	}

	public FormatType getFormatType() {
		return formatType;
	}

	public void setFormatType(FormatType formatType) {
		this.formatType = formatType;
	}
}
