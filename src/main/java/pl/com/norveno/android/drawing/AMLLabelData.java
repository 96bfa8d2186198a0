/*
 * Holds one label's text, anchor coordinate, rotation in degrees, rule index and label type for
 * drawing.
 */
package pl.com.norveno.android.drawing;

import com.vividsolutions.jts.geom.Coordinate;

public class AMLLabelData {
	public static final int LABEL_TYPE_LINE = 1;
	public static final int LABEL_TYPE_REGULAR = 2;
	private static final float FULL_ARCH = 360.0f;
	public final String text;
	public Coordinate coordinate;
	public final float rotation;
	public final int ruleIndex;
	public final int labelType;

	public AMLLabelData(String text, Coordinate coordinate, float rotation,
			int ruleIndex, int labelType) {
		this.text = text;
		this.coordinate = coordinate;

		// Negative angles get 360 added once; angles above 360 are reduced step by step, so 370
		// becomes 10 and -90 becomes 270.
		if (rotation < 0) {
			rotation += FULL_ARCH;
		} else {
			while (rotation > FULL_ARCH) {
				rotation -= FULL_ARCH;
			}
		}
		this.rotation = rotation;
		this.ruleIndex = ruleIndex;
		this.labelType = labelType;
	}
}
