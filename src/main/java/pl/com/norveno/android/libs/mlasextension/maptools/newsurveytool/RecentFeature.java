/*
 * Holds a fixed description of one feature: its layer name and description, row key, vector layer
 * type and a timestamp. The one exception is TAG, which stays mutable through its getter and
 * setter.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import java.util.Date;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

public class RecentFeature {
	public final String layerName;

	public final String layerDescription;

	public String TAG;

	public String getTAG() {
		return TAG;
	}

	public void setTAG(String tAG) {
		TAG = tAG;
	}

	public final long pk_uid;

	public final Date featureTime;

	public final LayerVector.LayerVectorType layerType;

	public RecentFeature(String layerName, String layerDescription,
			long pk_uid, LayerVector.LayerVectorType layerType, Date time) {
		this.layerName = layerName;
		this.layerDescription = layerDescription;
		this.pk_uid = pk_uid;
		this.layerType = layerType;
		this.featureTime = time;
	}
}
