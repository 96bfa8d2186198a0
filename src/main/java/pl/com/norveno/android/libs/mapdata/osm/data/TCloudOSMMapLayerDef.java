package pl.com.norveno.android.libs.mapdata.osm.data;

import java.util.List;

/**
 * One layer of the package's map definition: its name (the data files' base name), title and
 * the SLD styles offered for it.
 */
public class TCloudOSMMapLayerDef {

	private String name;
	private String title;
	private List<TCloudOSMStyleDef> styleList;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<TCloudOSMStyleDef> getStyleList() {
		return styleList;
	}

	public void setStyleList(List<TCloudOSMStyleDef> styleList) {
		this.styleList = styleList;
	}
}
