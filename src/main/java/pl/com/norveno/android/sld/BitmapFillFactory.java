/*
 * Renders one square tile for a polygon pattern fill. generateFillBitmap sizes an ARGB bitmap from
 * the mark size and paints the fill colour or a transparent background. drawMarkOnCanvas then
 * picks a drawing routine from the mark type's name. Composite marks reuse simpler routines: TIMES
 * draws both diagonals, and CARROW adds a left edge to OARROW. The diagonal routines add extra
 * shifted lines at the corners so the strokes join up where copies of the tile meet. saveToFile
 * writes a tile as a PNG next to the cache directory.
 */
package pl.com.norveno.android.sld;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import pl.com.norveno.android.libs.properties.AppProperties;

public class BitmapFillFactory
{

	private static final boolean DEBUG = false;
	private final static String TAG = BitmapFillFactory.class.getSimpleName();

	public Bitmap generateFillBitmap(PolygonFillDataSet fillGraphicsData)
	{
		// The float mark size is truncated, so 12.7 gives a 12 by 12 tile. A size below 1 yields
		// zero, and Bitmap.createBitmap throws for that.
		Bitmap bitmap = Bitmap.createBitmap((int) fillGraphicsData.getMarkSize(), (int) fillGraphicsData.getMarkSize(),
				Bitmap.Config.ARGB_8888);
		Canvas fillCanvas = new Canvas(bitmap);
		prepareCanvas(fillCanvas, fillGraphicsData);
		drawMarkOnCanvas(fillGraphicsData, fillCanvas);

		return bitmap;
	}

	public static void drawMarkOnCanvas(PolygonFillDataSet fillGraphicsData, Canvas fillCanvas)
	{
		// The name is upper-cased in the English locale so that "slash" matches SLASH on any
		// device locale. A null type throws NullPointerException, and a name with no enum constant
		// makes valueOf throw IllegalArgumentException. A constant with no case below leaves only
		// the background.
		switch (ShapeSymbols.valueOf(fillGraphicsData.getMarkType().toUpperCase(Locale.ENGLISH)))
		{
			case BACKSLASH:
				drawBackslashMarkOnCanvas(fillCanvas, fillGraphicsData);
				break;
			case SLASH:
				drawSlashMarkOnCanvas(fillCanvas, fillGraphicsData);
				break;
			case VERTLINE:
				drawVertlineMarkOnCanvas(fillCanvas, fillGraphicsData);
				break;
			case HORLINE:
				drawHorlineMarkOnCanvas(fillCanvas, fillGraphicsData);
				break;
			case DOT:
				drawDotMarkOnCanvas(fillCanvas, fillGraphicsData);
				break;
			case PLUS:
				drawPlusMarkOnCanvas(fillCanvas, fillGraphicsData);
				break;
			case TIMES:
				drawTimesMarkOnCanvas(fillCanvas, fillGraphicsData);
				break;
			case OARROW:
				drawOarrowOnCanvas(fillCanvas, fillGraphicsData);
				break;
			case CARROW:
				drawCarrowOnCanvas(fillCanvas, fillGraphicsData);
				break;
		}
	}

	private void prepareCanvas(Canvas fillCanvas, PolygonFillDataSet fillGraphicsData)
	{
		// A null fill colour leaves the tile transparent, so only the mark covers whatever lies
		// under the polygon.
		if (fillGraphicsData.getBitmapFillColor() != null)
			fillCanvas.drawColor(fillGraphicsData.getBitmapFillColor());
		else
			fillCanvas.drawColor(Color.TRANSPARENT);
	}

	private static void drawCarrowOnCanvas(Canvas fillCanvas,
										   PolygonFillDataSet fillGraphicsData)
	{
		// The closing line runs along x=0, so half of the stroke width falls outside the tile.
		fillCanvas.drawLine(0, 0, 0, fillCanvas.getHeight(), fillGraphicsData.getMarkStrokePaint());
		drawOarrowOnCanvas(fillCanvas, fillGraphicsData);
	}

	private static void drawOarrowOnCanvas(Canvas fillCanvas,
										   PolygonFillDataSet fillGraphicsData)
	{
		// Both lines start at the left corners and meet at the middle of the right edge. Integer
		// division puts that tip at y=4 when the height is 9.
		fillCanvas.drawLine(0, 0, fillCanvas.getWidth(), fillCanvas.getHeight() / 2,
				fillGraphicsData.getMarkStrokePaint());
		fillCanvas.drawLine(0, fillCanvas.getHeight(), fillCanvas.getWidth(), fillCanvas.getHeight() / 2,
				fillGraphicsData.getMarkStrokePaint());
	}

	private static void drawTimesMarkOnCanvas(Canvas fillCanvas,
											  PolygonFillDataSet fillGraphicsData)
	{
		drawBackslashMarkOnCanvas(fillCanvas, fillGraphicsData);
		drawSlashMarkOnCanvas(fillCanvas, fillGraphicsData);
	}

	private static void drawPlusMarkOnCanvas(Canvas fillCanvas, PolygonFillDataSet fillGraphicsData)
	{
		fillCanvas.drawLine(0, fillCanvas.getHeight() / 2, fillCanvas.getWidth(), fillCanvas.getHeight() / 2,
				fillGraphicsData.getMarkStrokePaint());
		fillCanvas.drawLine(fillCanvas.getWidth() / 2, 0, fillCanvas.getWidth() / 2, fillCanvas.getHeight(),
				fillGraphicsData.getMarkStrokePaint());
	}

	private static void drawDotMarkOnCanvas(Canvas fillCanvas,
											PolygonFillDataSet fillGraphicsData)
	{
		// The radius is half the stroke width, so a stroke width of 4 gives a dot 4 pixels across.
		fillCanvas.drawCircle(fillCanvas.getWidth() / 2, fillCanvas.getHeight() / 2,
				fillGraphicsData.getMarkStrokeWidth() / 2, fillGraphicsData.getMarkStrokePaint());
	}

	private static void drawVertlineMarkOnCanvas(Canvas fillCanvas,
												 PolygonFillDataSet fillGraphicsData)
	{
		fillCanvas.drawLine(fillCanvas.getWidth() / 2, 0,
				fillCanvas.getWidth() / 2, fillCanvas.getHeight(), fillGraphicsData.getMarkStrokePaint());
	}

	private static void drawHorlineMarkOnCanvas(Canvas fillCanvas,
												PolygonFillDataSet fillGraphicsData)
	{
		fillCanvas.drawLine(0, fillCanvas.getHeight() / 2, fillCanvas.getWidth(),
				fillCanvas.getHeight() / 2, fillGraphicsData.getMarkStrokePaint());
	}

	private static void drawBackslashMarkOnCanvas(Canvas fillCanvas,
												  PolygonFillDataSet fillGraphicsData)
	{
		// Three parallel lines: the main diagonal, one shifted down a tile through the bottom-left
		// corner, and one shifted up through the top-right corner. When tiles repeat, these corner
		// pieces complete the stroke halves that the tile edges cut off.
		fillCanvas.drawLine(0, 0, fillCanvas.getWidth(), fillCanvas.getHeight(),
				fillGraphicsData.getMarkStrokePaint());
		fillCanvas.drawLine(-fillCanvas.getWidth(), 0, fillCanvas.getWidth(), fillCanvas.getHeight() * 2,
				fillGraphicsData.getMarkStrokePaint());
		fillCanvas.drawLine(0, -fillCanvas.getHeight(), fillCanvas.getWidth() * 2, fillCanvas.getHeight(),
				fillGraphicsData.getMarkStrokePaint());
	}

	private static void drawSlashMarkOnCanvas(Canvas fillCanvas,
											  PolygonFillDataSet fillGraphicsData)
	{
		// This mirrors the backslash routine. It draws the anti-diagonal, plus shifted copies
		// through the top-left corner (w,-h to -w,h) and the bottom-right corner (2w,0 to 0,2h).
		fillCanvas.drawLine(fillCanvas.getWidth(), 0, 0, fillCanvas.getHeight(),
				fillGraphicsData.getMarkStrokePaint());
		fillCanvas.drawLine(fillCanvas.getWidth(), -fillCanvas.getHeight(), -fillCanvas.getWidth(),
				fillCanvas.getHeight(), fillGraphicsData.getMarkStrokePaint());
		fillCanvas.drawLine(fillCanvas.getWidth() * 2, 0, 0, fillCanvas.getHeight() * 2,
				fillGraphicsData.getMarkStrokePaint());
	}

	/**
	 * Writes to the parent of the cache path. The file name is built from the arguments, so mark
	 * "dot", width "2" and colour "red" give dot_w2_sred.png. The quality of 90 has no effect on
	 * PNG output. Failures are only printed, and the stream is closed in finally whether or not
	 * compression succeeded.
	 */
	private void saveToFile(Bitmap bmp, String fillMarkType, String fillColor, String fillPainWidth)
	{
		FileOutputStream out = null;

		try
		{
			File cachePath = new File(AppProperties.getInstance().getCachePath());
			File file = new File(cachePath.getParent(), fillMarkType + "_w" + fillPainWidth + "_s" + fillColor + ".png");
			out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				if (out != null)
				{
					out.close();
				}
			} catch (IOException e)
			{
				Log.e(TAG, e.toString());
				e.printStackTrace();
			}
		}
	}
}
