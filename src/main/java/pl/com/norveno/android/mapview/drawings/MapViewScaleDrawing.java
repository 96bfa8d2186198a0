/*
 * Draws a scale bar near the bottom centre of the map canvas, with a length label above it. The
 * length is a round value of 1, 2 or 5 times a power of ten whose bar comes close to 125 dp wide.
 * On each draw, drawOnCanvas refreshes the coordinate transforms through updateMapCrs and measures
 * how far the desired bar width reaches on the ground from getScaleCenter. It then picks meters or
 * kilometers (yards or miles in non-metric mode) and asks calculateScale for the round value and
 * the matching pixel width. recalculateScaleBar builds the path and label that drawScaleBar
 * paints; fields such as initX, initY, actualBarWidth, scaleBar and textToDraw carry state between
 * these steps and between frames.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.commons.geo.UnitsConverter;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;

public class MapViewScaleDrawing implements MapViewDrawing {

    private static final String TAG = MapViewScaleDrawing.class.getSimpleName();
    private Paint scaleMainPaint;
    private Paint scaleHaloPaint;
    private Paint scaleMainTextPaint;
    private Paint scaleHaloTextPaint;
    private static final int mainColor = Color.BLACK;
    private static final int haloColor = Color.WHITE;
    /**
     * Bottom-left corner of the bar in screen pixels, set in drawOnCanvas just before
     * recalculateScaleBar reads it.
     */
    private float initX;
    private float initY;
    private float scaleStrokeWidth;
    private float scaleStrokeHaloWidth;
    private float scaleStrokeTextWidth;
    private float scaleTextSize;
    private float decorHeight;
    private float vOffsetOfText;
    private float scaleEdgeOffset;
    private float haloOffset;
    /**
     * Target bar length in pixels, from 125 dp; calculateScale picks the round value whose width
     * comes nearest to it.
     */
    private int desiredBarWidth;
    /**
     * Pixel width of the bar for the chosen round value, written by calculateScale and read when
     * centring the bar and building its path.
     */
    private double actualBarWidth;
    private boolean enabled = true;
    private Path scaleBar = null;
    private String textToDraw = "";
    /**
     * Both transforms stay null for WGS84 maps; shouldTransform requires both to be set before any
     * coordinate is transformed.
     */
    private SRSTransformation transformationToWgs84 = null;
    private SRSTransformation transformationToMapUnits = null;
    /**
     * Last map reference system seen, compared by reference in updateMapCrs to detect a switch.
     */
    private MapReferenceSystem mapRefSys;
    private Context context;

    public MapViewScaleDrawing(Context context) {
        this.context = context;
	    enabled = true;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Sizes must be converted before the paints below read them.
        setDipSizes(metrics);
        scaleMainPaint = new Paint();
        scaleMainPaint.setColor(mainColor);
        scaleMainPaint.setStyle(Paint.Style.STROKE);
        scaleMainPaint.setStrokeWidth(scaleStrokeWidth);
        scaleMainPaint.setAntiAlias(true);
        scaleMainPaint.setStrokeCap(Paint.Cap.ROUND);
        // The halo stroke copies the main stroke settings and changes only colour and width, so
        // the wider white stroke drawn underneath outlines the black line.
        scaleHaloPaint = new Paint(scaleMainPaint);
        scaleHaloPaint.setColor(haloColor);
        scaleHaloPaint.setStrokeWidth(scaleStrokeHaloWidth);
        scaleMainPaint.setStrokeCap(Paint.Cap.ROUND);
        scaleMainTextPaint = new Paint();
        scaleMainTextPaint.setColor(mainColor);
        scaleMainTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        scaleMainTextPaint.setStrokeWidth(scaleStrokeTextWidth);
        scaleMainTextPaint.setTextSize(scaleTextSize);
        scaleMainTextPaint.setAntiAlias(true);
        // Shares text size and style with the main text paint; drawScaleBar stamps it eight times
        // around the label to form an outline.
        scaleHaloTextPaint = new Paint(scaleMainTextPaint);
        scaleHaloTextPaint.setColor(haloColor);
    }

    /**
     * Creates the map's SRS --> WGS84 coordinates transformation, used for scale length calculation.
     */
    private void initToWgsTransform() {
         // The source CRS comes from the map CRS selected in AppProperties, not from the map
         // component's reference system.
         transformationToWgs84 = new SRSTransformation(SpatialReferenceSystem.findBySRID(
                 AppProperties.getInstance().getSelectedMapCrs()), SpatialReferenceSystem.WGS84);
	}

    private void initToMapUnitsTransform() {
        transformationToMapUnits = new SRSTransformation(SpatialReferenceSystem.WGS84,
                SpatialReferenceSystem.findBySRID(AppProperties.getInstance().getSelectedMapCrs()));
    }

    private void clearTransformations() {
        transformationToMapUnits = null;
        transformationToWgs84 = null;
    }

    /**
     * Bars and other components have constant size. This method converts these sizes from density
     * independent units to pixels for better looking on various screen sizes.
     */
    private void setDipSizes(DisplayMetrics metrics) {
        // Each value is a size in dp turned into pixels for the current density; at density 2.0
        // the 125 dp bar becomes 250 px. The negative text offset places the label's baseline
        // above the bar.
        desiredBarWidth = (int) pxToDip(metrics, 125);
        scaleStrokeWidth = pxToDip(metrics, 1.5f);
        scaleStrokeHaloWidth = pxToDip(metrics, 5);
        scaleStrokeTextWidth = pxToDip(metrics, 0.75f);
        scaleTextSize = pxToDip(metrics, 20);
        decorHeight = pxToDip(metrics, 5);
        vOffsetOfText = pxToDip(metrics, -4);
        haloOffset = pxToDip(metrics, 1.5f);
        scaleEdgeOffset = pxToDip(metrics, 10);
    }

    /**
     * Returns the pixel size of a dp value, or the value unchanged when no metrics are given.
     */
    private float pxToDip(DisplayMetrics metrics, float px) {
        if (metrics != null) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, metrics);
        }
        return px;
    }

    /**
     * Draws map scale bar on Canvas
     */
    @Override
    public void drawOnCanvas(Canvas canvas, MapComponent mapComponent) {
        MapViewSettings mapViewSettings = mapComponent.getMapViewSettings();
        // Nothing is drawn while disabled or before a reference system is set.
        if (enabled && mapViewSettings.getMapReferenceSystem() != null) {
            // Resolution of the current zoom level, used as map units per screen pixel when a
            // pixel width is turned into a map distance and back.
            double mapScale = mapViewSettings.getMapReferenceSystem().getScaleResolution(
                            mapComponent.getScaleIndex());
            // The bar appears only on zoom levels strictly above the component's threshold.
            if (mapComponent.getScaleIndex() > mapComponent.getMinLevelToDrawScaleBar()) {
                // Transforms must match the current CRS before any measurement below.
                updateMapCrs(mapComponent);
                LengthUnits lengthUnit = LengthUnits
                        .valueOf(AppProperties.getInstance().getMeasurementLengthUnit());
                LengthUnits scaleUnit;
                // If the desired bar width covers 1000 m or more, the label switches to
                // kilometers; in non-metric mode 1760 yards or more (one mile) switches to miles.
                // The ground length is measured once here and again inside calculateScale.
                if (lengthUnit.isMetric) {
					scaleUnit = LengthUnits.METER;
                	if (calculateBarScale(getScaleCenter(mapComponent), desiredBarWidth, mapScale,
							scaleUnit) >= 1000) {
						scaleUnit = LengthUnits.KILOMETER;
					}
				} else {
                	scaleUnit = LengthUnits.YARD;
					if (calculateBarScale(getScaleCenter(mapComponent), desiredBarWidth, mapScale,
							scaleUnit) >= 1760) {
						scaleUnit = LengthUnits.MILE;
					}
				}
                // Zero means the centre could not be resolved, measured or transformed, so nothing
                // is drawn this frame.
                int scaleToDraw = calculateScale(mapScale, getScaleCenter(mapComponent), desiredBarWidth,
                        scaleUnit);
                if (scaleToDraw != 0) {
                    // Centres the bar horizontally; the bar sits scaleEdgeOffset pixels above the
                    // bottom edge.
                    initX = (float) (mapViewSettings.canvasWidth / 2 - (actualBarWidth / 2));
                    initY = mapViewSettings.canvasHeight - scaleEdgeOffset;
                    recalculateScaleBar(scaleToDraw, scaleUnit);
                    if (scaleBar != null) {
                        drawScaleBar(canvas);
                    }
                }
            }
        }
    }

    /**
     * Map point under the horizontal centre at height initY, which still holds the value from the
     * previous draw (0 before the first one).
     */
    private MapPoint getScaleCenter(MapComponent mapComponent) {
        MapViewSettings mvs = mapComponent.getMapViewSettings();
        return mapComponent.getMapViewSettings().mapCoordsFromScreenCoords(mvs.canvasWidth / 2,
                initY);
    }

    private void updateMapCrs(MapComponent mapComponent) {
        MapReferenceSystem currentMapRefSys = mapComponent.getMapViewSettings().getMapReferenceSystem();
        // A different reference system object drops both transforms so they are rebuilt for the
        // new CRS.
        if (currentMapRefSys != mapRefSys) {
            clearTransformations();
        }
        // WGS84 maps keep the transforms null, so measurements use the map coordinates directly.
        if (currentMapRefSys.getSRID() != SpatialReferenceSystem.WGS84.srid
                && transformationToMapUnits == null) {
            initToMapUnitsTransform();
            initToWgsTransform();
        }
        mapRefSys = currentMapRefSys;
    }

    /**
     * Draws the label first, then the bar, each with its white halo laid down under the black
     * stroke.
     */
    private void drawScaleBar(Canvas canvas) {
        Rect bounds = new Rect();
        scaleHaloTextPaint.getTextBounds(textToDraw, 0, textToDraw.length(), bounds);
        float x = canvas.getWidth() / 2 - scaleMainTextPaint.measureText(textToDraw) / 2;
        float y = initY + vOffsetOfText;
        // Eight copies shifted by haloOffset in each straight and diagonal direction build a white
        // outline before the black text goes on top.
        canvas.drawText(textToDraw, x - haloOffset, y - haloOffset, scaleHaloTextPaint);
        canvas.drawText(textToDraw, x - haloOffset, y + haloOffset, scaleHaloTextPaint);
        canvas.drawText(textToDraw, x + haloOffset, y - haloOffset, scaleHaloTextPaint);
        canvas.drawText(textToDraw, x + haloOffset, y + haloOffset, scaleHaloTextPaint);
        canvas.drawText(textToDraw, x - haloOffset, y, scaleHaloTextPaint);
        canvas.drawText(textToDraw, x + haloOffset, y, scaleHaloTextPaint);
        canvas.drawText(textToDraw, x, y - haloOffset, scaleHaloTextPaint);
        canvas.drawText(textToDraw, x, y + haloOffset, scaleHaloTextPaint);
        canvas.drawText(textToDraw, x, y, scaleMainTextPaint);
        canvas.drawPath(scaleBar, scaleHaloPaint);
        canvas.drawPath(scaleBar, scaleMainPaint);
    }

	/**
	 * The path is an open bracket: a tick of decorHeight rises at each end of a baseline that
	 * spans actualBarWidth from initX.
	 */
	private void recalculateScaleBar(int scaleToDraw, LengthUnits scaleUnit) {
        textToDraw = getScaleText(scaleToDraw, scaleUnit);
        scaleBar = new Path();
        scaleBar.moveTo(initX, initY - decorHeight);
        scaleBar.lineTo(initX, initY);
        scaleBar.lineTo(initX + (float) actualBarWidth, initY);
        scaleBar.lineTo(initX + (float) actualBarWidth, initY - decorHeight);
    }

    /**
	 * Return length value as integer of scale bar
	 *
	 * @param mapScale
	 *            resolution value of current map scale
     * @param initBarWidth
     *            width of scale bar on screen to start with
     * @param desiredUnits
     *            length units to work with
     */
    private int calculateScale(double mapScale, MapPoint pointOfScaleOnMap, int initBarWidth,
			LengthUnits desiredUnits) {
        // Returns 0 for a NaN centre, a zero ground length or a failed transform; drawOnCanvas
        // then skips drawing.
        int scaleToDraw = 0;
        if (Double.valueOf(pointOfScaleOnMap.x).equals(Double.NaN)
                || Double.valueOf(pointOfScaleOnMap.y).equals(Double.NaN)) {
            return scaleToDraw;
        }
        // Ground length, in desiredUnits, of the desired pixel width, rounded up to a 1-2-5 step;
        // for example, 340 m becomes 500.
        double initBarScaleInUnits = calculateBarScale(pointOfScaleOnMap, initBarWidth, mapScale, desiredUnits);
        if (0 == initBarScaleInUnits) {
            return scaleToDraw;
        }
        scaleToDraw = getSimpleScale(initBarScaleInUnits);
        try {
            // Pixel width of the rounded length: its length in map units divided by map units per
            // pixel.
            actualBarWidth = (realUnitsToMapUnits(pointOfScaleOnMap, scaleToDraw, desiredUnits) / mapScale);
            if (actualBarWidth != desiredBarWidth) {
                // The neighbouring steps, such as 200 and 1000 around 500, are tried in case
                // either gives a width nearer to desiredBarWidth.
                int scaleBottom = scaleDown(scaleToDraw);
                int scaleTop = scaleUp(scaleToDraw);
                // Neighbour widths are truncated to whole pixels.
                double actualBarWidthBottom = (int) (realUnitsToMapUnits(pointOfScaleOnMap, scaleBottom, desiredUnits) / mapScale);
                double actualBarWidthTop = (int) (realUnitsToMapUnits(pointOfScaleOnMap, scaleTop, desiredUnits) / mapScale);
                // diffOfBottom holds how far the larger step overshoots, and diffOfTop how far the
                // smaller step falls short. The larger step wins only if its overshoot beats both
                // the current error and that shortfall. Otherwise the current value stays, unless
                // the shortfall is no more than the current error. Example: desired 125, current
                // 180, top 360 and bottom 72 give 235, 53 and 55, so bottom (200) is chosen.
                double diffOfBottom = actualBarWidthTop - desiredBarWidth;
                double diffOfTop = desiredBarWidth - actualBarWidthBottom;
                double diffOfNormal = Math.abs(desiredBarWidth - actualBarWidth);
                if (diffOfBottom < diffOfNormal) {
                    if (diffOfBottom < diffOfTop) {
                        actualBarWidth = actualBarWidthTop;
                        scaleToDraw = scaleTop;
                    } else {
                        actualBarWidth = actualBarWidthBottom;
                        scaleToDraw = scaleBottom;
                    }
                }
                else if (diffOfNormal < diffOfTop) {
                } else {
                    actualBarWidth = actualBarWidthBottom;
                    scaleToDraw = scaleBottom;
                }
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "Error while converting coordinates: " + e.getMessage());
            return 0;
        }
        return scaleToDraw;
    }

    /**
     * Returns true, if points should be transformated.
     */
    private boolean shouldTransform() {
        return transformationToMapUnits != null && transformationToWgs84 != null;
    }

    /**
     * Returns calculated width of bar
     */
    private double calculateBarScale(MapPoint pointOfScaleOnMap, int initBarWidthOnScreen,
			double mapScaleInMapUnits, LengthUnits desiredLengthUnits) {
        double lengthInMeters;
        Coordinate coordStart;
        Coordinate coordEnd;
        // The end point lies initBarWidthOnScreen pixels further along x, in map units; both ends
        // go to WGS84 so the length can be measured in meters.
        if (shouldTransform()) {
            try {
                coordStart = transformationToWgs84.getTransformation().transform(
                        new Coordinate(pointOfScaleOnMap.x, pointOfScaleOnMap.y));
                coordEnd = transformationToWgs84.getTransformation().transform(
                        new Coordinate(pointOfScaleOnMap.x + initBarWidthOnScreen * mapScaleInMapUnits,
                                pointOfScaleOnMap.y));
            } catch (IllegalStateException e) {
                Log.e(TAG, "Error transforming coordinates: " + pointOfScaleOnMap.x + "x" + pointOfScaleOnMap.y);
                // Zero tells calculateScale to give up, so nothing is drawn.
                return 0;
            }
        } else {
            coordStart = new Coordinate(pointOfScaleOnMap.x, pointOfScaleOnMap.y);
            coordEnd = new Coordinate(pointOfScaleOnMap.x + initBarWidthOnScreen * mapScaleInMapUnits,
                    pointOfScaleOnMap.y);
        }

        // Distance is measured in WGS84, then converted from meters to the requested unit.
        lengthInMeters = MeasureHelper.measureLineLength(new Coordinate[] { coordStart, coordEnd },
                SpatialReferenceSystem.WGS84.srid);

		return UnitsConverter.convertLength(lengthInMeters, LengthUnits.METER, desiredLengthUnits);
    }
    /**
     * Calculates and returns the corresponding value of real scale in map's SRS units.
     */
	private double realUnitsToMapUnits(MapPoint pointOfScaleOnMap, double scaleToDrawInUnits, LengthUnits desiredUnits) {
        // Builds a line in WGS84 from the centre to the point scaleToDrawInUnits away at a 90°
        // bearing. It returns that line's length in map units, through the map-units transform
        // when transforms exist, otherwise as its plain planar length.
        double bottomLength;
        GeometryFactory geoFactory = new GeometryFactory();
        MapPoint destPoint = null;
        LineString tileLine = null;
        Coordinate scaleCoord;
        if (shouldTransform()) {
            // For vertically aligned tiles, the point's x and y are swapped before transforming.
            if (mapRefSys.getVerticalTilesAlignment()) {
                scaleCoord = transformationToWgs84.getTransformation().transform(
                        new Coordinate(pointOfScaleOnMap.y, pointOfScaleOnMap.x));
            } else {
                scaleCoord = transformationToWgs84.getTransformation().transform(
                        new Coordinate(pointOfScaleOnMap.x,pointOfScaleOnMap.y));
                // Here calcCoordsAtDistance takes the point's y first, and the destination's y and
                // x are swapped back into the line's x/y order.
                destPoint = MeasureHelper.calcCoordsAtDistance(
						Math.toRadians(scaleCoord.y), Math.toRadians(scaleCoord.x),
						UnitsConverter.convertLength(scaleToDrawInUnits, desiredUnits, LengthUnits.METER), Math.toRadians(90));
                tileLine = geoFactory.createLineString(new Coordinate[] {
                        scaleCoord,
                        new Coordinate(destPoint.y, destPoint.x) });
            }
        } else {
            // Without transforms the coordinates are swapped, matching the argument order of the
            // shared calcCoordsAtDistance call below.
            scaleCoord = new Coordinate(pointOfScaleOnMap.y, pointOfScaleOnMap.x);
        }
        // Shared step for the vertical-alignment and untransformed cases, where scaleCoord already
        // holds y in x.
        if (destPoint == null) {
			destPoint = MeasureHelper.calcCoordsAtDistance(
					Math.toRadians(scaleCoord.x), Math.toRadians(scaleCoord.y),
					UnitsConverter.convertLength(scaleToDrawInUnits, desiredUnits, LengthUnits.METER), Math.toRadians(90));
        }
        if (tileLine == null) {
            tileLine = geoFactory.createLineString(new Coordinate[] {scaleCoord,
                    new Coordinate(destPoint.x, destPoint.y) });
        }

        if (shouldTransform()) {
            LineString dstLine = transformationToMapUnits.getTransformation().transform(tileLine);
            bottomLength = dstLine.getLength();
        } else {
            bottomLength = tileLine.getLength();
        }
        return bottomLength;
    }

	private String getScaleText(int scale, LengthUnits scaleUnit) {
        return UnitsConverter.prepareSimplifiedLengthString(context, scale, scaleUnit);
    }

    /**
     * Rounds up to a 1-2-5 step: it divides by 10 until the value is at most 9, then picks 1, 2, 5
     * or 10 times that power of ten. Example: 340 reduces to 3.4 with exponent 2 and returns 500;
     * any value up to 1, negatives included, returns 1.
     */
    private int getSimpleScale(double scale) {
        int exponent = 0;
        while (scale > 9) {
            ++exponent;
            scale /= 10;
        }
        if (scale <= 1.0) {
            return (int) (1.0 * Math.pow(10, exponent));
        } else if (scale <= 2.0) {
            return (int) (2.0 * Math.pow(10, exponent));
        } else if (scale <= 5.0) {
            return (int) (5.0 * Math.pow(10, exponent));
        } else if (scale > 5.0) {
            return (int) (10.0 * Math.pow(10, exponent));
        }
        return 0;
    }

    /**
     * Next step above an exact step value: 500 becomes 1000 and 20 becomes 50. Values that do not
     * reduce to exactly 1, 2 or 5 are left as they are.
     */
    private int scaleUp(double scale) {
        int exponent = 0;
        while (scale > 9) {
            ++exponent;
            scale /= 10;
        }
        if (scale == 1.0) {
            scale = 2.0;
        } else if (scale == 2.0) {
            scale = 5.0;
        } else if (scale == 5.0) {
            scale = 1.0;
            ++exponent;
        }
        return (int) (scale * Math.pow(10, exponent));
    }

    /**
     * Previous step below: 500 becomes 200, 200 becomes 100, 100 becomes 50. For 1 the exponent
     * drops to -1, giving 0.5, which truncates to 0.
     */
    private int scaleDown(double scale) {
        int exponent = 0;
        while (scale > 9) {
            ++exponent;
            scale /= 10;
        }
        if (scale == 1.0) {
            scale = 5.0;
            --exponent;
        } else if (scale == 2.0) {
            scale = 1.0;
        } else if (scale == 5.0) {
			scale = 2.0;
        }
        return (int) (scale * Math.pow(10, exponent));
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
	public boolean isEnabled(MapComponent mapComponent) {
        // The component is ignored; only the flag from setEnabled counts.
        return enabled;
    }

    @Override
    public String getTag() {
        return MapViewScaleDrawing.class.getSimpleName();
    }
}
