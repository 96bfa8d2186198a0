package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

/**
 * Geometry kind of the survey with the allowed number of vertices (both bounds inclusive).
 */
public enum OperationMode {
	MEASURE_POINT(1, 1), MEASURE_LINE(2, Integer.MAX_VALUE), MEASURE_POLYGON(3, Integer.MAX_VALUE);

	public final int minPoints;
	public final int maxPoints;

	OperationMode(int minPoints, int maxPoints) {
		this.minPoints = minPoints;
		this.maxPoints = maxPoints;
	}
}
