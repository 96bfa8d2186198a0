package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual;

/**
 * What dragging a shape in object mode does.
 */
public enum ObjectModeDragType {
	MOVE, RESIZE, ROTATE
}
