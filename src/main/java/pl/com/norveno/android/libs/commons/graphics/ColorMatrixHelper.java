package pl.com.norveno.android.libs.commons.graphics;

import android.graphics.ColorMatrix;

/**
 * Fills a ColorMatrix with common picture filters.
 */
public final class ColorMatrixHelper {

	private ColorMatrixHelper() {
	}

	/**
	 * Gray scale with the CCIR 601 luma weights (0.299 R + 0.587 G + 0.114 B).
	 */
	public static void setGrayscaleCCIR601Filter(ColorMatrix cm) {
		cm.set(new float[] {
				0.299f, 0.587f, 0.114f, 0, 0,
				0.299f, 0.587f, 0.114f, 0, 0,
				0.299f, 0.587f, 0.114f, 0, 0,
				0, 0, 0, 1, 0 });
	}

	/**
	 * Stretches each colour channel by contrast around the middle value 128, then shifts it by
	 * brightness, a fraction of the full range (-0.2 darkens by 20 percent of 255).
	 */
	public static void setContrastFilter(ColorMatrix cm, float contrast, float brightness) {
		float shift = 128f * (1f - contrast) + brightness * 255f;
		cm.set(new float[] {
				contrast, 0, 0, 0, shift,
				0, contrast, 0, 0, shift,
				0, 0, contrast, 0, shift,
				0, 0, 0, 1, 0 });
	}
}
