package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Geometry;

/** 
 * Wiersz warstwy z tekstem przechowywanym jako etykieta
 */
public class MemoryMapLayerRowWithText extends MemoryMapLayerRow {
	
	/**
	 * The text is stored as the row tag, which drawing renders as a label.
	 */
	public MemoryMapLayerRowWithText(Geometry geometry, String text) {
		super(geometry, text);
	}
}
