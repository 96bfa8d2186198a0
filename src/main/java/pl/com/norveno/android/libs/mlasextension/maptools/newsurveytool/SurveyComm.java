/*
 * Declares the callbacks a survey tool uses to reach its host: editing and adding points at
 * coordinates, refreshing the map and its buttons, driving the magnifier and haptic feedback, and
 * returning to the previous tool. It also covers moving, rotating and expanding the geometry, and
 * getting its extent.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Polygon;

import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

public interface SurveyComm {
	void modPoint(Integer selId, Coordinate c);

	void addNewPoint(Coordinate c);

	void invalidateMap();

	void reloadMapButtons();

	void setVisibiltyOfMagnifier(boolean visibility);

	void setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource layer);

	void hapticNotify(HapticFeedback.NotificationEvents event);

	void restorePreviousSurveyTool();

	Polygon moveGeometry(double moveEast, double moveNorth);

	void rotateGeometry(double angle);
	
	Polygon expandGeometry(GeometryShape gs, double distance, Polygon polygon);

	Polygon getGeometryExtent();
}
