package pl.com.norveno.android.geo;

import android.graphics.Canvas;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * A layer of geometries held in memory and drawn over the map; it reports its changes to one
 * listener and follows the map's reference system through transformGeometry.
 */
public interface TemporalMapLayer {

	void draw(Canvas canvas, MapViewSettings mapViewSettings);

	boolean isVisible();

	void setVisible(boolean visible);

	MapExtent getExtent();

	void setOnChangeListener(OnChangeListener listener);

	void transformGeometry(SRSTransformation transformation);

	interface OnChangeListener {
		void onChange(TemporalMapLayer layer, OnChangeArgument arg);
	}

	/**
	 * The extent touched by a change and the kind of change.
	 */
	class OnChangeArgument {
		public final MapExtent geometryExtent;
		public final ChangeType changeType;

		public OnChangeArgument(MapExtent geometryExtent, ChangeType changeType) {
			this.geometryExtent = geometryExtent;
			this.changeType = changeType;
		}
	}
}
