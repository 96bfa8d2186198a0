/*
 * Draws, over the map, an arrow toward the selected goto target and a small flag at the target,
 * and builds the style rules used to render goto objects. Each frame, drawOnCanvas first refreshes
 * the cached WGS84-to-map transformation for the currently selected map CRS. It then picks a
 * starting coordinate (the last GPS fix when tracking, otherwise the map center) and asks the
 * selected goto object for its destination relative to that start. Both are projected to screen
 * pixels before the arrow and flag are drawn. Paints are built once from resources in the
 * constructor and reused, but the arrow paint's alpha and stroke width change on every arrow draw.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.delegates.GotoPointGUIManager;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.Stroke;
import pl.com.norveno.android.sld.TextSymbolizer;

public class MapViewGotoPointDrawing implements MapViewDrawing {

    /**
     * Arrow alpha when the target lies outside the canvas, so an off-screen target gets a slightly
     * translucent arrow while the in-range value is fully opaque.
     */
    private static final int GOTO_ARROW_OUT_OF_RANGE_ALPHA = 192;
    private static final int GOTO_ARROW_IN_RANGE_ALPHA = 255;
    /**
     * Arrow length is capped at this fraction of half the smaller canvas side, for example 0.8 *
     * 540 = 432 px on a 1080x1920 canvas.
     */
    private static final float GOTO_ARROW_TO_CANVAS_FACTOR = 0.8f;
    /**
     * Arrowhead depth and half-width as a fraction of the arrow vector; its square (0.0625) places
     * the notch at the tail.
     */
    private static final float GOTO_ARROW_HEAD_FACTOR = 0.25f;
    /**
     * Half-width of the arrow's tail base, measured perpendicular to the arrow, as a fraction of
     * the arrow vector.
     */
    private static final float GOTO_ARROW_BACK_FACTOR = 0.10f;

    private Paint gotoArrowPaint;
    private Paint gotoFlagFillPaint;
    private Paint gotoFlagStrokePaint;
    private float gotoFlagHeightPix;
    /**
     * Pixel distance below which no arrow is drawn, so the arrow disappears once the target is
     * close to the starting point.
     */
    private float gotoArrowMinDistancePix;
    private float arrowInRangeStrokeWidthPix;
    private float arrowOutOfRangeStrokeWidthPix;
    private final GotoPointGUIManager gotoPointGUIManager;
    /**
     * Null while the map CRS is WGS84, meaning GPS coordinates are already map coordinates;
     * otherwise it is rebuilt only when the selected CRS changes.
     */
    private SRSTransformation wgsToMapTransformation = null;

    /**
     * All paints and sizes are loaded here, so the Context is needed only once.
     */
    public MapViewGotoPointDrawing(GotoPointGUIManager gotoPointGUIManager, Context context) {
        this.gotoPointGUIManager = gotoPointGUIManager;
        initializeDrawing(context);
    }

    /**
     * Resource dimensions come back already converted to pixels, so the fields ending in Pix are
     * used directly as canvas units.
     */
    private void initializeDrawing(Context context){
        arrowInRangeStrokeWidthPix = context.getResources().getDimension(R.dimen.goto_object_arrow_in_range_stroke_width);
        arrowOutOfRangeStrokeWidthPix = context.getResources().getDimension(R.dimen.goto_object_arrow_out_of_range_stroke_width);
        gotoArrowMinDistancePix = context.getResources().getDimension(R.dimen.goto_object_arrow_min_distance);
        gotoArrowPaint = new Paint();
        gotoArrowPaint.setAntiAlias(true);
        gotoArrowPaint.setColor(context.getResources().getColor(R.color.goto_arrow_color));
        gotoArrowPaint.setStyle(Paint.Style.STROKE);

        gotoFlagFillPaint = new Paint();
        gotoFlagFillPaint.setAntiAlias(true);
        gotoFlagFillPaint.setColor(context.getResources().getColor(R.color.goto_flag_color ));
        gotoFlagFillPaint.setStyle(Paint.Style.FILL);
        gotoFlagHeightPix = context.getResources().getDimension(R.dimen.goto_object_flag_height);
        float flagStrokeWidth = context.getResources().getDimension(R.dimen.goto_object_width);
        gotoFlagStrokePaint = new Paint();
        gotoFlagStrokePaint.setAntiAlias(true);
        gotoFlagStrokePaint.setColor(Color.BLACK);
        gotoFlagStrokePaint.setStrokeWidth(flagStrokeWidth);

        float textSize = context.getResources().getDimension(R.dimen.goto_object_description_font_size);
        Paint gotoPointInfoTextPaint = new Paint();
        gotoPointInfoTextPaint.setAntiAlias(true);
        gotoPointInfoTextPaint.setTextAlign(Paint.Align.LEFT);
        gotoPointInfoTextPaint.setTextSize(textSize);
        gotoPointInfoTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        gotoPointInfoTextPaint.setColor(Color.BLACK);
        gotoPointInfoTextPaint.setShadowLayer(1f, 2f, 2f, Color.WHITE);
    }

    @Override
    public void drawOnCanvas(Canvas canvas, MapComponent mapComponent) {
        final MapViewSettings viewSettings = mapComponent.getMapViewSettings();
        // Must run before the arrow is computed, because getStartingCoordinate reads the
        // transformation set here.
        updateMapSrid();
        final MLasGotoObject selectedGotoPoint = gotoPointGUIManager.getSelectedPoint();
        if(selectedGotoPoint != null){
            drawGoToArrowToPoint(canvas, viewSettings, mapComponent.getGpsComponent(), selectedGotoPoint);
        }
        // Runs on every frame, including when no point is selected.
        gotoPointGUIManager.updateGotoPointInfoPanel();
    }

    @Override
    public boolean isEnabled(MapComponent mapComponent) {
        // Whether anything is drawn is decided entirely by the GUI manager, not by the map
        // component.
        return this.gotoPointGUIManager.enableDrawing();
    }

    /**
     * Keeps wgsToMapTransformation in step with the CRS chosen in AppProperties, reusing the
     * existing instance while its destination SRID still matches.
     */
    private void updateMapSrid() {
        final int currentSrid = AppProperties.getInstance().getSelectedMapCrs();
        if(currentSrid != SpatialReferenceSystem.WGS84.srid){
            if((wgsToMapTransformation == null) ||
               (wgsToMapTransformation.getDstSRID() != currentSrid)){
                this.wgsToMapTransformation = new SRSTransformation(SpatialReferenceSystem.WGS84.srid, currentSrid);
            }
        }else{
            this.wgsToMapTransformation = null;
        }
    }

    private void drawGoToArrowToPoint(final Canvas canvas, final MapViewSettings viewSettings,
            final GpsMapComponent gpsMapComponent, MLasGotoObject gotoPoint){

        // The destination is requested relative to this start, so the start must be resolved
        // before any screen projection.
        final Coordinate startingCoord = getStartingCoordinate(gpsMapComponent, viewSettings);

        final Point startingPoint = JtsGeometryHelper.createPoint(startingCoord.x, startingCoord.y);
        final Coordinate pointGeom = gotoPoint.getDestinationPoint(startingPoint);
        final PointF goToScreenPoint = viewSettings.screenCoordsFromMapCoords(pointGeom.x, pointGeom.y);

        final PointF screenCenter = viewSettings.screenCoordsFromMapCoords(startingCoord.x, startingCoord.y);
        // The pixel distance from the start's screen position, not from the screen center, decides
        // whether an arrow is drawn.
        final float distanceToScreenCenter = (float)GeometryUtility.distance(screenCenter.x, screenCenter.y,
                goToScreenPoint.x, goToScreenPoint.y);
        if(distanceToScreenCenter >= gotoArrowMinDistancePix){
            drawGoToPointArrow(canvas, viewSettings, goToScreenPoint, distanceToScreenCenter);
        }
        // The flag is drawn independently of the arrow, so a near, visible target shows only the
        // flag and a far, off-screen one only the arrow.
        if(isScreenPointInMapCanvasRange(viewSettings, goToScreenPoint)){
            drawGoToPointFlag(canvas, goToScreenPoint);
        }
    }

    /**
     * Uses the last GPS fix only when localization and tracking are both on and a packet exists;
     * longitude becomes x and latitude y. With no transformation, the fix is returned as it is.
     * When a transformation exists but the fix does not fit the target CRS, control falls through
     * to the map center, which is also the fallback in every other case.
     */
    private Coordinate getStartingCoordinate(final GpsMapComponent gpsMapComponent, final MapViewSettings viewSettings){
        if(gpsMapComponent != null){
            if(gpsMapComponent.isLocalizationEnabled() && gpsMapComponent.isTrackingEnabled() &&
               gpsMapComponent.getLastGpsPacket() != null){
                final Point wgsCoord = JtsGeometryHelper.createPoint(gpsMapComponent.getLastGpsPacket().longitude,
                                                                    gpsMapComponent.getLastGpsPacket().latitude);
                wgsCoord.setSRID(SpatialReferenceSystem.WGS84.srid);
                if(wgsToMapTransformation == null){
                    return JtsGeometryHelper.createCoordinate(wgsCoord);
                }else{
                    if(ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(wgsCoord, wgsToMapTransformation.getDstSRID())) {
                        return JtsGeometryHelper.createCoordinate(wgsToMapTransformation.getTransformation().transform(wgsCoord));
                    }
                }
            }
        }
        final MapPoint mapCenter = viewSettings.getMapCenter();
        return new Coordinate(mapCenter.x, mapCenter.y);
    }

    /**
     * Builds a notched arrow from the screen center in the target direction, then draws it at half
     * size. Example: center (540,960) and target (540,160) give vector (0,-800). The 432 px cap
     * scales it to (0,-432), giving tip (540,528), tail notch (540,933), tail corners (583.2,960)
     * and (496.8,960), head corners (648,636) and (432,636), and shoulders (576,636) and
     * (504,636).
     */
    private void drawGoToPointArrow(final Canvas canvas, MapViewSettings viewSettings,
            final PointF goToScreenPoint, final float distanceToScreenCenter){
        final PointF screenCenter = viewSettings.getScreenCenter();
        final PointF arrowVect = new PointF(goToScreenPoint.x - screenCenter.x, goToScreenPoint.y - screenCenter.y);
        // Treats the screen center's coordinates as half the canvas width and height.
        final float canvasRadius = GOTO_ARROW_TO_CANVAS_FACTOR * Math.min(screenCenter.x, screenCenter.y) ;
        final boolean isPointInViewRange = isScreenPointInMapCanvasRange(viewSettings, goToScreenPoint);
        // The division is only reached when the distance exceeds the radius, so the divisor is
        // never zero.
        if(distanceToScreenCenter > canvasRadius){
            // arrow has to be limited to GOTO_ARROW_TO_CANVAS_FACTOR part of
            // half min(canvasWidthInPixels, canvasHeightInPixels)
            arrowVect.set(arrowVect.x * canvasRadius / distanceToScreenCenter,
                    arrowVect.y * canvasRadius / distanceToScreenCenter);
        }
        final float xArrowPoint = screenCenter.x + arrowVect.x;
        final float yArrowPoint = screenCenter.y + arrowVect.y;

        final Path arrowPath = new Path();

        // The path starts at a notch 1/16 of the way along the vector, which gives the tail its
        // inward V.
        arrowPath.moveTo(screenCenter.x + arrowVect.x * GOTO_ARROW_HEAD_FACTOR * GOTO_ARROW_HEAD_FACTOR,
                         screenCenter.y + arrowVect.y * GOTO_ARROW_HEAD_FACTOR * GOTO_ARROW_HEAD_FACTOR);

        // Rotating the vector by 90 degrees and scaling it by 0.1 gives the offset from the center
        // to each tail corner.
        final float xArrowBack1Vect = -arrowVect.y * GOTO_ARROW_BACK_FACTOR;
        final float yArrowBack1Vect = arrowVect.x * GOTO_ARROW_BACK_FACTOR;
        arrowPath.lineTo(screenCenter.x + xArrowBack1Vect, screenCenter.y + yArrowBack1Vect);

        // Base of the arrowhead, a quarter of the vector back from the tip.
        final PointF arrowHeadBottom = new PointF(xArrowPoint - arrowVect.x * GOTO_ARROW_HEAD_FACTOR,
                                                  yArrowPoint - arrowVect.y * GOTO_ARROW_HEAD_FACTOR);

        // Head corner offset is the perpendicular minus the vector, scaled by 0.25, so the corner
        // sits a quarter length behind the tip and a quarter length to the side.
        final float xArrowHead1Vect = (-arrowVect.y - arrowVect.x) * GOTO_ARROW_HEAD_FACTOR;
        final float yArrowHead1Vect = (arrowVect.x - arrowVect.y) * GOTO_ARROW_HEAD_FACTOR;
        // Shoulder point one third of the way from the head base toward the head corner, where the
        // shaft meets the head.
        arrowPath.lineTo((xArrowPoint + xArrowHead1Vect + 2 * arrowHeadBottom.x) / 3,
                         (yArrowPoint + yArrowHead1Vect + 2 * arrowHeadBottom.y) / 3);
        arrowPath.lineTo(xArrowPoint + xArrowHead1Vect, yArrowPoint + yArrowHead1Vect);

        arrowPath.lineTo(xArrowPoint, yArrowPoint);

        // (-yHead1, xHead1) rotates the first corner offset by 90 degrees, mirroring it across the
        // arrow's axis.
        arrowPath.lineTo(xArrowPoint - yArrowHead1Vect, yArrowPoint + xArrowHead1Vect);
        arrowPath.lineTo((xArrowPoint - yArrowHead1Vect + 2 * arrowHeadBottom.x) / 3,
                         (yArrowPoint + xArrowHead1Vect + 2 * arrowHeadBottom.y) / 3 );
        arrowPath.lineTo(screenCenter.x - xArrowBack1Vect, screenCenter.y - yArrowBack1Vect);
        arrowPath.close();

        // Set on every call because the paint is reused across frames and would otherwise keep the
        // previous target's state.
        gotoArrowPaint.setAlpha(isPointInViewRange ? GOTO_ARROW_IN_RANGE_ALPHA : GOTO_ARROW_OUT_OF_RANGE_ALPHA );
        gotoArrowPaint.setStrokeWidth(isPointInViewRange ? arrowInRangeStrokeWidthPix : arrowOutOfRangeStrokeWidthPix);

        // Scaling by 0.5 about the center and then shifting by a quarter of the vector places the
        // drawn arrow between 0.25 and 0.75 of the capped vector; in the example the tip lands at
        // (540,636). The stroke width is halved along with the geometry.
        final int saveCount = canvas.save();
        float scaleFactor = .5f;
        final float translateFactor = (1-scaleFactor)/2;
        try{
            canvas.translate(arrowVect.x * translateFactor, arrowVect.y * translateFactor);
            canvas.scale(scaleFactor, scaleFactor, screenCenter.x, screenCenter.y);

            canvas.drawPath(arrowPath, gotoArrowPaint);
        }finally{
            // Restoring in finally leaves the canvas matrix unchanged for later drawings even if
            // drawing throws.
            canvas.restoreToCount(saveCount);
        }
    }

    /**
     * Bounds are half-open: 0 is inside, while x equal to canvasWidth or y equal to canvasHeight
     * is outside.
     */
    private boolean isScreenPointInMapCanvasRange(MapViewSettings viewSettings, PointF screenPoint) {
        return !(screenPoint.x < 0f || screenPoint.y < 0f || screenPoint.x >= viewSettings.canvasWidth || screenPoint.y >= viewSettings.canvasHeight);
    }

    /**
     * Draws a pole up from the target point with a right-pointing triangular pennon at its top.
     * With a 50 px height, the pennon side is 20 px and its vertices sit at y-50, y-40 and y-30.
     * The fill is drawn first so the black outline and pole stay on top.
     */
    private void drawGoToPointFlag(Canvas canvas, PointF gotoPoint) {
        final float yFlagTop = gotoPoint.y - gotoFlagHeightPix;
        final float pennonSize = gotoFlagHeightPix / 2.5f;

        final Path path = new Path();

        path.moveTo(gotoPoint.x, yFlagTop);
        path.lineTo(gotoPoint.x + pennonSize, yFlagTop + pennonSize / 2.0f);
        path.lineTo(gotoPoint.x, yFlagTop + pennonSize);
        path.lineTo(gotoPoint.x, yFlagTop);
        path.close();


        canvas.drawPath(path, gotoFlagFillPaint);

        final float xMiddle = gotoPoint.x + pennonSize, yMiddle = yFlagTop + pennonSize / 2.0f;
        canvas.drawLine(gotoPoint.x, yFlagTop, xMiddle, yMiddle, gotoFlagStrokePaint);
        canvas.drawLine(xMiddle, yMiddle, gotoPoint.x, yFlagTop + pennonSize, gotoFlagStrokePaint);
        canvas.drawLine(gotoPoint.x, gotoPoint.y, gotoPoint.x, yFlagTop, gotoFlagStrokePaint);
    }

    @Override
    public String getTag() {
        // The tag is the simple class name.
        return MapViewGotoPointDrawing.class.getSimpleName();
    }

    /**
     * Returns a single rule that applies at any scale from 0 to Integer.MAX_VALUE. Selected points
     * are styled as a filled circle plus an outline circle of the same size, lines and polygons
     * share one Stroke, and labels come from the "description" column anchored at their center.
     */
    public static List<Rule> getGoToDrawingRules(Context context){
        final List<Rule> gotoStyleRules = new ArrayList<>();
        final Rule rule = new Rule();
        rule.setMinScale(0f);
        rule.setMaxScale(Integer.MAX_VALUE);
        final PointSymbolizer selectedPointFillSymbol = new PointSymbolizer(null, 0, Integer.MAX_VALUE);
        selectedPointFillSymbol.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
        selectedPointFillSymbol.setPointColor(context.getResources().getColor(R.color.goto_object_selected_color));
        selectedPointFillSymbol.setPointSize(context.getResources().getDimension(R.dimen.goto_object_selected_size), null);
        selectedPointFillSymbol.setPointOpacity(128);

        final PointSymbolizer selectedPointBorderSymbol = new PointSymbolizer(null, 0, Integer.MAX_VALUE);
        selectedPointBorderSymbol.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
        selectedPointBorderSymbol.setPointColor(context.getResources().getColor(R.color.goto_object_border_color));
        selectedPointBorderSymbol.setPointSize(context.getResources().getDimension(R.dimen.goto_object_selected_size), null);
        selectedPointBorderSymbol.setMarksBorderWidth(context.getResources().getDimension(R.dimen.goto_object_width), null);

        rule.addPointSymbolizer(selectedPointFillSymbol);
        rule.addPointSymbolizer(selectedPointBorderSymbol);
        final Stroke stroke = new Stroke();
        stroke.setStrokeColor(context.getResources().getColor(R.color.goto_object_color_stroke));
        stroke.setStrokeWidth(context.getResources().getDimension(R.dimen.goto_object_width));
        stroke.setStrokeOpacity(100);

        final Fill fill = new Fill();
        fill.setFillColor(context.getResources().getColor(R.color.goto_object_color_fill));
        fill.setFillOpacity(50);
        final LineSymbolizer lineStrokeSymbol = new LineSymbolizer(null, 0, Integer.MAX_VALUE);
        lineStrokeSymbol.setStroke(stroke);
        rule.addLineSymbolizer(lineStrokeSymbol);

        final PolygonSymbolizer polygonSymbolizer = new PolygonSymbolizer(null, 0, Integer.MAX_VALUE);
        polygonSymbolizer.setStroke(stroke);
        polygonSymbolizer.setFill(fill);        
        rule.addPolygonSymbolizer(polygonSymbolizer);
        
        final TextSymbolizer textSymbolizer = new TextSymbolizer(null, 0, Integer.MAX_VALUE);
        final LabelContent content = new LabelContent();
        content.addLabelColumn("description");
        textSymbolizer.setLabelContent(content);
        textSymbolizer.setFollowLine(false);
        textSymbolizer.setLabelFillColor(context.getResources().getColor(R.color.goto_label_color));


        textSymbolizer.setLabelHaloFill(context.getResources().getColor(R.color.goto_label_halo_color));
        textSymbolizer.setLabelHaloRadius(2);
        textSymbolizer.setLabelFontWeight("bold");
        textSymbolizer.setLabelFontSize(context.getResources().getDimension(R.dimen.goto_object_description_font_size));
        textSymbolizer.setLabelAnchorPointX("0.5");
        textSymbolizer.setLabelAnchorPointY("0.5");
        rule.addTextSymbolizer(textSymbolizer);
        gotoStyleRules.add(rule);
        return gotoStyleRules;
    }
}
