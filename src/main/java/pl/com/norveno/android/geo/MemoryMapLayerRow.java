package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Geometry;

/**
 * One row of a memory map layer: a geometry, an optional tag (text rows keep their label here)
 * and the selection state.
 */
public class MemoryMapLayerRow<G extends Geometry, T> {

	public final G geometry;
	public final T tag;
	public boolean selected = false;

	public MemoryMapLayerRow(G geometry) {
		this(geometry, null);
	}

	public MemoryMapLayerRow(G geometry, T tag) {
		this.geometry = geometry;
		this.tag = tag;
	}

	/**
	 * A copy of the row with another geometry; tag and selection are kept.
	 */
	public MemoryMapLayerRow(MemoryMapLayerRow<G, T> row, G geometry) {
		this(geometry, row.tag);
		this.selected = row.selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
