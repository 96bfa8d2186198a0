/*
 * Draws one styled point marker onto an Android Canvas at a position already given in canvas
 * pixels. drawPointOnCanvas reads the PointSymbolizer's point style and passes the canvas,
 * symbolizer and point to one private routine per style. Each routine takes the size, paint, glyph
 * code or image path it needs from that same symbolizer. The geometric shapes are centred on the
 * point and use getPointSize as their overall extent, and several build their outlines with the
 * angle-and-distance helper; images and glyphs are anchored differently. Nothing is kept between
 * calls, since each call builds its own Path or Rect.
 */
package pl.com.norveno.android.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import pl.com.norveno.android.sld.PointSymbolizer;

public class DrawGeometry
{
	public static void drawPointOnCanvas(Canvas canvas, PointF canvasPoint, PointSymbolizer stylePoint)
	{
		// A null style makes the enum switch throw NullPointerException, and any style not listed
		// below reaches the default branch and throws IllegalStateException.
		switch (stylePoint.getPointStyle())
		{
			// Both circle styles take the same call, so whether the circle is filled depends only
			// on the style of the paint the symbolizer returns.
			case CIRCLE_WITH_FILL:
			case CIRCLE_WITHOUT_FILL:
				drawPointAsCircle(canvas, stylePoint,canvasPoint);
				break;
			
			case TRIANGLE:
				drawPointAsTriangle(canvas, stylePoint,canvasPoint);
				break;
				
			case CROSS:
				drawPointAsCross(canvas, stylePoint,canvasPoint);
				break;
			
			case X:
				drawPointAsXMark(canvas, stylePoint,canvasPoint);
				break;
				
			case SQUARE:
				drawPointAsSquare(canvas, stylePoint,canvasPoint);
				break;
				
			case STAR:
				drawPointAsStar(canvas, stylePoint,canvasPoint);
				break;
			
			case FONT:
				drawPointAsFont(canvas, stylePoint, canvasPoint);
				break;
				
			case GRAPHICS:
				drawPointAsGraphics(canvas, stylePoint,canvasPoint);
				break;
				
			default:
				throw new IllegalStateException(String.format("Unsupported point style: %s", stylePoint.getPointStyle()));
		}
	}

	
		
	private static void drawPointAsGraphics(Canvas canvas, PointSymbolizer stylePoint, PointF canvasPoint)
	{
		// decodeFile returns null when the file is missing or cannot be decoded, and then nothing
		// is drawn; the image is decoded again on every call.
		Bitmap pointGraphics = BitmapFactory.decodeFile(stylePoint.getPointGraphicsFilePath());
		if (pointGraphics != null) {
			// The bitmap's top-left corner, not its centre, is placed at the point, and the bitmap
			// is drawn at its own pixel size with no paint.
			canvas.drawBitmap(pointGraphics, canvasPoint.x, canvasPoint.y, null);
		}
	}

	private static void drawPointAsSquare(Canvas canvas, PointSymbolizer stylePoint, PointF canvasPoint)
	{
		// The square is drawn only when a point paint is set. Size 10 at (50, 50) gives the square
		// from (45, 45) to (55, 55).
		if (stylePoint.getPointPaint() != null)	{
			canvas.drawRect(canvasPoint.x - (stylePoint.getPointSize() / 2.f), canvasPoint.y - (stylePoint.getPointSize() / 2.f), canvasPoint.x + (stylePoint.getPointSize() / 2.f), canvasPoint.y + (stylePoint.getPointSize() / 2.f), stylePoint.getPointPaint());
		}	
	}

	private static void drawPointAsCircle(Canvas canvas, PointSymbolizer stylePoint, PointF canvasPoint)
	{
		// The radius is half the point size, so the circle's diameter equals getPointSize; unlike
		// the square, a null paint is not checked here.
		canvas.drawCircle(canvasPoint.x, canvasPoint.y, stylePoint.getPointSize() / 2.f, stylePoint.getPointPaint());
	}
	
	/**
	 * The angle is in radians from the positive x axis, and because canvas y grows downward,
	 * larger angles turn clockwise on screen. From (50, 50), 180 degrees and distance 5 give about
	 * (45, 50).
	 */
	private static PointF getPointByAngleAndDistance(PointF centerPoint, double pointAngle, float distance)
	{
		PointF pointCoordinates = new PointF();
		pointCoordinates.x = centerPoint.x + (float)(Math.cos(pointAngle) * distance);
		pointCoordinates.y = centerPoint.y + (float)(Math.sin(pointAngle) * distance);
		return pointCoordinates;
	}
	
	/**
	 * Draws a five-pointed star as five paths, each joining three of the star's
	 * outer points (spaced every 72 degrees) with its center point.
	 */
	private static void drawPointAsStar(Canvas canvas, PointSymbolizer stylePoint, PointF canvasPoint)
	{
		Path starPolygon = new Path();
		// Each outer point lies half the size from the centre, so the star fits a circle of
		// diameter getPointSize, and its 180-degree point aims left.
		float radius = stylePoint.getPointSize() / 2.f;

		PointF pixelPointBackAngle     	= getPointByAngleAndDistance(canvasPoint, Math.toRadians(180.0), radius);
		PointF pixelPointRightUpAngle  	= getPointByAngleAndDistance(canvasPoint, Math.toRadians(252.0), radius);
		PointF pixelPointLeftDownAngle	= getPointByAngleAndDistance(canvasPoint, Math.toRadians(324.0), radius);
		PointF pixelPointLeftUp       	= getPointByAngleAndDistance(canvasPoint, Math.toRadians(36.0), radius);
		PointF pixelPointRightDown    	= getPointByAngleAndDistance(canvasPoint, Math.toRadians(108.0), radius);

		//draw Area
		starPolygon.moveTo(pixelPointLeftDownAngle.x, pixelPointLeftDownAngle.y);
		starPolygon.lineTo(pixelPointBackAngle.x, pixelPointBackAngle.y);
		starPolygon.lineTo(pixelPointLeftUp.x, pixelPointLeftUp.y);
		starPolygon.lineTo(canvasPoint.x, canvasPoint.y);
		starPolygon.lineTo(pixelPointLeftDownAngle.x, pixelPointLeftDownAngle.y);
		canvas.drawPath(starPolygon, stylePoint.getPointPaint());
		// Reset empties the path so the next drawPath gets only the next quadrilateral rather than
		// every contour built so far.
		starPolygon.reset();
		
		starPolygon.moveTo(pixelPointLeftUp.x, pixelPointLeftUp.y);
		starPolygon.lineTo(pixelPointRightUpAngle.x, pixelPointRightUpAngle.y);
		starPolygon.lineTo(pixelPointRightDown.x, pixelPointRightDown.y);
		starPolygon.lineTo(canvasPoint.x, canvasPoint.y);
		starPolygon.lineTo(pixelPointLeftUp.x, pixelPointLeftUp.y);
		canvas.drawPath(starPolygon, stylePoint.getPointPaint());
		starPolygon.reset();

		starPolygon.moveTo(pixelPointLeftDownAngle.x, pixelPointLeftDownAngle.y);
		starPolygon.lineTo(pixelPointRightDown.x, pixelPointRightDown.y);
		starPolygon.lineTo(pixelPointRightUpAngle.x, pixelPointRightUpAngle.y);
		starPolygon.lineTo(canvasPoint.x, canvasPoint.y);
		starPolygon.lineTo(pixelPointLeftDownAngle.x, pixelPointLeftDownAngle.y);
		canvas.drawPath(starPolygon, stylePoint.getPointPaint());
		starPolygon.reset();
		
		starPolygon.moveTo(pixelPointRightDown.x, pixelPointRightDown.y);
		starPolygon.lineTo(pixelPointLeftDownAngle.x, pixelPointLeftDownAngle.y);
		starPolygon.lineTo(pixelPointBackAngle.x, pixelPointBackAngle.y);
		starPolygon.lineTo(canvasPoint.x, canvasPoint.y);
		starPolygon.lineTo(pixelPointRightDown.x, pixelPointRightDown.y);
		canvas.drawPath(starPolygon, stylePoint.getPointPaint());
		starPolygon.reset();

		starPolygon.moveTo(pixelPointBackAngle.x, pixelPointBackAngle.y);
		starPolygon.lineTo(pixelPointLeftUp.x, pixelPointLeftUp.y);
		starPolygon.lineTo(pixelPointRightUpAngle.x, pixelPointRightUpAngle.y);
		starPolygon.lineTo(canvasPoint.x, canvasPoint.y);
		starPolygon.lineTo(pixelPointBackAngle.x, pixelPointBackAngle.y);
		canvas.drawPath(starPolygon, stylePoint.getPointPaint());
	}
	
	private static void drawPointAsCross(Canvas canvas, PointSymbolizer stylePoint, PointF canvasPoint)
	{
		Path xCross = new Path();
		// Each arm reaches half the size from the centre, so both bars are getPointSize long.
		float halfSize = stylePoint.getPointSize() / 2.f;
		xCross.moveTo(canvasPoint.x - halfSize, canvasPoint.y);
		xCross.lineTo(canvasPoint.x + halfSize, canvasPoint.y);
		// moveTo starts a second contour, so the vertical bar is not joined to the end of the
		// horizontal one.
		xCross.moveTo(canvasPoint.x, canvasPoint.y - halfSize);
		xCross.lineTo(canvasPoint.x, canvasPoint.y + halfSize);
		canvas.drawPath(xCross, stylePoint.getPointPaint());	
	}
	
	private static void drawPointAsXMark(Canvas canvas, PointSymbolizer stylePoint, PointF canvasPoint)
	{
		Path xMark = new Path();
		float halfSize = stylePoint.getPointSize() / 2.f;
		// The two diagonals run corner to corner across the square of side getPointSize centred on
		// the point.
		xMark.moveTo(canvasPoint.x - halfSize, canvasPoint.y + halfSize);
		xMark.lineTo(canvasPoint.x + halfSize, canvasPoint.y - halfSize);
		xMark.moveTo(canvasPoint.x - halfSize, canvasPoint.y - halfSize);
		xMark.lineTo(canvasPoint.x + halfSize, canvasPoint.y + halfSize);
		canvas.drawPath(xMark, stylePoint.getPointPaint());
	}

	private static void drawPointAsTriangle(Canvas canvas, PointSymbolizer stylePoint, PointF canvasPoint)
	{
		Path triangleShape = new Path();
		// A size of 30 gives a centre-to-vertex distance of about 17.32.
		float radius = (float)(stylePoint.getPointSize() * Math.sqrt(3)/3.0);// sqrt(3)/3 triangle radius dependent on triangle side

		// The vertices sit at 180, 300 and 60 degrees. The ones at 60 and 300 share x = centre +
		// radius/2, so the right side is vertical and the tip points left. Those two vertices are
		// radius·√3 apart, which equals the point size.
		PointF pixelPointBackAngle = getPointByAngleAndDistance(canvasPoint, Math.toRadians(180.0), radius);
		PointF pixelPointFrontLeftAngle  = getPointByAngleAndDistance(canvasPoint, Math.toRadians(300.0), radius);
		PointF pixelPointFrontRightAngle = getPointByAngleAndDistance(canvasPoint, Math.toRadians(60.0), radius);

		triangleShape.moveTo(pixelPointBackAngle.x, pixelPointBackAngle.y);
		triangleShape.lineTo(pixelPointFrontRightAngle.x, pixelPointFrontRightAngle.y);
		triangleShape.lineTo(pixelPointFrontLeftAngle.x, pixelPointFrontLeftAngle.y);
		triangleShape.close();
		canvas.drawPath(triangleShape, stylePoint.getPointPaint());
	}

	private static void drawPointAsFont(Canvas canvas, PointSymbolizer stylePoint, PointF canvasPoint)
	{
		if (stylePoint.getFontPaint() != null) {
			// %c turns the integer font number into the single character with that code.
			String fontChar = String.format("%c", stylePoint.getPointFontNumber());
			Rect fontCharBounds = new Rect();
			// getTextBounds measures the glyph relative to the text origin, so only its width and
			// height are used below.
			stylePoint.getFontPaint().getTextBounds(fontChar, 0, fontChar.length(), fontCharBounds);

			Rect fontCharOnCanvasRect = new Rect(fontCharBounds);
			// The box is moved so its top-left sits on the point, truncated to whole pixels, then
			// shifted left by its width so its right edge meets the point. Bounds 20 wide and 24
			// high at (100, 200) give left 80, right 100, top 200 and bottom 224.
			fontCharOnCanvasRect.offsetTo((int) canvasPoint.x, (int) canvasPoint.y);
			fontCharOnCanvasRect.offset(-fontCharBounds.width(), 0);

			//draw only if the char lies fully inside the canvas
			if (fontCharOnCanvasRect.left > 0 && fontCharOnCanvasRect.right < canvas.getWidth() &&
				fontCharOnCanvasRect.top > 0 && fontCharOnCanvasRect.bottom < canvas.getHeight())
			{
				// The text is drawn at the box centre, (90, 212) in the example above, using the
				// font paint's own alignment. The bounds checks are strict, so a box touching a
				// canvas edge is skipped.
				canvas.drawText(fontChar, fontCharOnCanvasRect.centerX(),
						fontCharOnCanvasRect.centerY(),stylePoint.getFontPaint());
			}
		}
	}
}
