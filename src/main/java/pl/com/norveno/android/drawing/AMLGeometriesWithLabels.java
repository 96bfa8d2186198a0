package pl.com.norveno.android.drawing;

import java.util.List;

/**
 * The labels one map layer left to draw on a tile, kept until all layers' geometries are drawn.
 */
public class AMLGeometriesWithLabels {

	public final List<AMLLabelData> labelDataList;
	public final int mapLayerId;

	public AMLGeometriesWithLabels(List<AMLLabelData> labelDataList, int mapLayerId) {
		this.labelDataList = labelDataList;
		this.mapLayerId = mapLayerId;
	}
}
