package pl.com.norveno.android.libs.mapdata.osm.data;

import java.util.List;

/**
 * The resource list of a package (ResourceInfo).
 */
public class TCloudOSMResourceListDef {

	private List<TCloudOSMResourceDef> resourceDefList;

	public List<TCloudOSMResourceDef> getResourceDefList() {
		return resourceDefList;
	}

	public void setResourceDefList(List<TCloudOSMResourceDef> resourceDefList) {
		this.resourceDefList = resourceDefList;
	}
}
