package pl.com.norveno.android.libs.commons.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Measuring, wrapping and placing of (multi-line) text labels on a canvas. Lines are separated by
 * '\n' and spaced by the paint's font spacing. Bounds are relative to the baseline of the first
 * line, as Paint.getTextBounds gives them for one line.
 */
public final class TextOnCanvasHelper {

	private static final String NEW_LINE = "\n";

	private TextOnCanvasHelper() {
	}

	/**
	 * Thrown when a word is wider than the available width on its own.
	 */
	public static class TextWillNeverFitException extends Exception {
		private static final long serialVersionUID = 1L;

		public TextWillNeverFitException(String word) {
			super("Text will never fit: " + word);
		}
	}

	public static Rect calculateBoundsOfLabel(String text, Paint paint) {
		String[] lines = text.split(NEW_LINE, -1);
		Rect result = new Rect();
		Rect lineBounds = new Rect();
		float spacing = paint.getFontSpacing();
		for (int i = 0; i < lines.length; i++) {
			paint.getTextBounds(lines[i], 0, lines[i].length(), lineBounds);
			int offset = Math.round(i * spacing);
			lineBounds.offset(0, offset);
			if (i == 0) {
				result.set(lineBounds);
			} else {
				result.union(lineBounds);
			}
		}
		return result;
	}

	/**
	 * @param fromBottom true: y is the bottom of the block's bounds as calculateBoundsOfLabel
	 *                   gives them; false: y is the baseline of the first line
	 */
	public static void drawMultilineText(Canvas canvas, String text, float x, float y, boolean fromBottom, Paint paint) {
		String[] lines = text.split(NEW_LINE, -1);
		float spacing = paint.getFontSpacing();
		float baseline = y;
		if (fromBottom) {
			Rect lastLine = new Rect();
			String last = lines[lines.length - 1];
			paint.getTextBounds(last, 0, last.length(), lastLine);
			baseline = y - lastLine.bottom - Math.round((lines.length - 1) * spacing);
		}
		for (String line : lines) {
			canvas.drawText(line, x, baseline, paint);
			baseline += spacing;
		}
	}

	public static boolean sizeFitsOnScreen(Rect bounds, int width, int height) {
		return bounds.width() <= width && bounds.height() <= height;
	}

	public static boolean positionFitsOnScreen(RectF bounds, int width, int height) {
		return bounds.left >= 0 && bounds.top >= 0 && bounds.right <= width && bounds.bottom <= height;
	}

	/**
	 * The length of the shortest move that brings the rectangle inside the screen (0 when it is
	 * inside already).
	 */
	public static float shortestDistanceToContain(RectF bounds, int width, int height) {
		float dx = containOffset(bounds.left, bounds.right, width);
		float dy = containOffset(bounds.top, bounds.bottom, height);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	private static float containOffset(float start, float end, int size) {
		if (start < 0) {
			return -start;
		}
		if (end > size) {
			return Math.max(size - end, -start);
		}
		return 0;
	}

	/**
	 * Moves both the (rotated) bounds and the label's own bounds by the shortest move that brings
	 * the rotated bounds inside the screen. A move does not change the rotation, so the rotation
	 * is not needed for it.
	 */
	public static void fitLabelOnCanvas(RectF rotatedBounds, RectF labelBounds, float rotation, int width, int height) {
		float dx = containOffset(rotatedBounds.left, rotatedBounds.right, width);
		float dy = containOffset(rotatedBounds.top, rotatedBounds.bottom, height);
		rotatedBounds.offset(dx, dy);
		labelBounds.offset(dx, dy);
	}

	/**
	 * Breaks the text at spaces so that no line is wider than maxWidth; the text is returned
	 * unchanged when it fits.
	 *
	 * @throws TextWillNeverFitException when a single word is wider than maxWidth
	 */
	public static String wrapTextIfNecessary(String text, Paint paint, int maxWidth) throws TextWillNeverFitException {
		StringBuilder result = new StringBuilder();
		String[] lines = text.split(NEW_LINE, -1);
		for (int l = 0; l < lines.length; l++) {
			if (l > 0) {
				result.append(NEW_LINE);
			}
			if (paint.measureText(lines[l]) <= maxWidth) {
				result.append(lines[l]);
				continue;
			}
			StringBuilder line = new StringBuilder();
			for (String word : lines[l].split(" ")) {
				if (word.isEmpty()) {
					continue;
				}
				if (paint.measureText(word) > maxWidth) {
					throw new TextWillNeverFitException(word);
				}
				if (line.length() == 0) {
					line.append(word);
				} else if (paint.measureText(line + " " + word) <= maxWidth) {
					line.append(' ').append(word);
				} else {
					result.append(line).append(NEW_LINE);
					line.setLength(0);
					line.append(word);
				}
			}
			result.append(line);
		}
		return result.toString();
	}
}
