/*
 * Draws vector layer rows onto an Android Canvas in two passes: geometry first, labels afterwards.
 * getGeometriesToDraw turns the style rules that fit the current scale into where-conditions and
 * label parameters indexed by rule position, then asks the AMLDatabase singleton for an iterator,
 * or returns an empty one when no rule fits. drawVectorsOnBitmap walks that iterator, draws each
 * geometry with the symbolizers of its rule and collects the rows' labels into one
 * AMLGeometriesWithLabels per layer. The drawLabelsOnCanvas methods later draw those collected
 * labels, looking their rules up again by the stored rule index. countScale works out a map scale
 * from the view's width in pixels and its extent.
 */
package pl.com.norveno.android.tileproviders;

import android.graphics.Canvas;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.index.SpatialIndex;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.DrawableGeometryIterator;
import pl.com.norveno.android.amldata.EmptyDrawableGeometryIterator;
import pl.com.norveno.android.amldata.GeometryCropContext;
import pl.com.norveno.android.amldata.GeometryWithLabelRow;
import pl.com.norveno.android.drawing.AMLDrawOnCanvas;
import pl.com.norveno.android.drawing.AMLGeometriesWithLabels;
import pl.com.norveno.android.drawing.AMLLabelData;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.mapview.commons.MapPerspective;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.LabelRotation;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.TextSymbolizer;
import pl.com.norveno.android.sld.WhereCondition;
import pl.com.norveno.android.tileproviders.data.AMLRendererLabelParam;
import pl.com.norveno.android.tileproviders.data.AMLRendererLabelSingleParam;

public class AMLTileRenderer {
    private static final boolean DEBUG = false;
    private static final String TAG = AMLTileRenderer.class.getSimpleName();

    /**
     * Counts scale in which current map view is at the moment, must ensure if the extent is valid
     * (ensure that in ViewPort min x and min y are smaller than max x and max y
     *
     * @param bmpWidthPixels        ViewPort width in pixels
     * @param xdpi                  ViewPort density in dots per inch
     * @param smallViewPortExtent   ViewPort extent
     * @param mapSrid               target Geometry SRID
     * @return current map scale
     */

    public static double countScale(int bmpWidthPixels, float xdpi, MapExtent smallViewPortExtent, int mapSrid) {

        // Inches in one meter, used to bring the ground width into the same unit as the screen
        // width in inches.
        final double inchesPerMeter = 39.3700787;

        /* Counting the scale of map */
        double widthInMeters, scale;

        Coordinate[] smallBmpWidth;
        smallBmpWidth = new Coordinate[2];


        // Width is measured along the bottom edge of the extent, from (minX, minY) to (maxX,
        // minY), through MeasureHelper in the map SRID, and the result is treated as meters rather
        // than as a raw coordinate difference.
        smallBmpWidth[0] = new Coordinate(smallViewPortExtent.getMinX(), smallViewPortExtent.getMinY());
        smallBmpWidth[1] = new Coordinate(smallViewPortExtent.getMaxX(), smallViewPortExtent.getMinY());

        widthInMeters = MeasureHelper.measureLineLength(smallBmpWidth, mapSrid);

        // Scale denominator is ground inches over screen inches, and the int width is divided by a
        // float, so it is not truncated. Example: 1000 m across 512 px at 256 dpi is 2 screen
        // inches, so scale = 1000 * 39.37 / 2 ≈ 19685.
        scale = widthInMeters * inchesPerMeter / (bmpWidthPixels / xdpi);

        return scale;
    }

    /**
     * Draws vectors geometry and put geometry labels to list for queue of
     * label drawing
     *
     * @param mapLayerId            Corresponding layer id
     * @param styleRules            Style of corresponding amlStyle
     * @param geometriesWithLabel   Receives the labels collected for this layer
     * @param geometryIterator      Geometries to draw
     * @param canvas                Canvas on which geometries should be drawn
     * @param mapPerspective        Specification of map view
     * @param drawingTask           Task performing the drawing
     * @return true if nothing was drawn, false otherwise
     * @throws pl.com.norveno.android.tileproviders.AMLTileRenderer.DoNotContinueException
     *             if rendering should be aborted (e.g. when drawingTask is cancelled)
     */

    public boolean drawVectorsOnBitmap(int mapLayerId, List<Rule> styleRules, List<AMLGeometriesWithLabels> geometriesWithLabel, DrawableGeometryIterator geometryIterator,
                                       Canvas canvas, MapPerspective mapPerspective, BaseVectorTileProvider.VectorWorkerTask drawingTask) throws DoNotContinueException {
        // Stays true unless at least one non-null row comes out of the iterator; null rows are
        // neither counted nor drawn.
        boolean isEmpty = true;
        List<AMLLabelData> labelsPerLayer = new ArrayList<AMLLabelData>();
        // Line symbolizers made from the current rule's stroked polygon symbolizers, with
        // lastRuleIndex telling which rule they belong to. They are rebuilt only when the rule
        // index changes between consecutive rows.
        List<LineSymbolizer> converted = null;
        int lastRuleIndex = -1;
        while(geometryIterator.hasNext()) {
            GeometryWithLabelRow gwlr = geometryIterator.next();
            if (gwlr == null) {
                continue;
            }
            // Cancellation is checked before each non-null row, and Thread.interrupted also clears
            // the thread's interrupt flag. Either case aborts with DoNotContinueException, and no
            // label group is added for this layer.
            if (Thread.interrupted() || drawingTask.isCancelled()){
                throw new DoNotContinueException();
            }
            isEmpty = false;
            Geometry geometry = gwlr.geometry;
            String geometryStringType = gwlr.geometry.getGeometryType();

            // ruleIndex is used as a position in styleRules, so this list must be the one the rows
            // were queried with.
            final Rule aRule = styleRules.get(gwlr.ruleIndex);
            // Labels are only collected here, and only for rules with at least one text
            // symbolizer; they are drawn later, after all geometry.
            if(aRule.getTextSymbolizers() != null && aRule.getTextSymbolizers().size() > 0) {
                getLabelFromGeometryIfPresent(aRule, gwlr, labelsPerLayer);
            }
            if(converted == null || lastRuleIndex != gwlr.ruleIndex) {
                converted = new ArrayList<LineSymbolizer>(aRule.getPolygonSymbolizers().size());
                for (PolygonSymbolizer polygonSymbolizer : aRule.getPolygonSymbolizers()) {
                    // Each polygon symbolizer that has a stroke becomes a line symbolizer carrying
                    // the polygon's stroke paint and scale range. This lets line geometries
                    // matched by a polygon rule still be stroked.
                    if (!polygonSymbolizer.hasNoStroke()) {
                        LineSymbolizer convertedPolygonSymbolizer = new LineSymbolizer(null, polygonSymbolizer.getMinScale(), polygonSymbolizer.getMaxScale());
                        convertedPolygonSymbolizer.setStrokePaint((polygonSymbolizer).getPolygonStrokePaint());
                        converted.add(convertedPolygonSymbolizer);
                    }
                }
                lastRuleIndex = gwlr.ruleIndex;
            }

            // Dispatch is by the JTS geometry type name, and each branch casts to the matching JTS
            // class; any other type is skipped. Line types get both the rule's line symbolizers
            // and the converted polygon strokes, while polygons use the polygon symbolizers only.
            switch (GeometryType.valueOfIgnoreCase(geometryStringType)) {
                case POINT:
                    drawPointOnCanvas(canvas, mapPerspective, geometry, aRule.getPointSymbolizers());
                    break;
                case MULTIPOINT:
                    drawMultiPointOnCanvas(canvas, mapPerspective, geometry, aRule.getPointSymbolizers());
                    break;
                case LINESTRING:
                    drawLineStringOnCanvas(canvas, mapPerspective, geometry, aRule.getLineSymbolizers(), converted);
                    break;
                case MULTILINESTRING:
                    drawMultiLineStringOnCanvas(canvas, mapPerspective, geometry, aRule.getLineSymbolizers(), converted);
                    break;
                case POLYGON:
                    drawPolygonOnCanvas(canvas, mapPerspective, geometry, aRule.getPolygonSymbolizers());
                    break;
                case MULTIPOLYGON:
                    drawMultiPolygonOnCanvas(canvas, mapPerspective, geometry, aRule.getPolygonSymbolizers());
                    break;
                default:
                    break;

            }
        }
        // An error reported by the iterator after it ends aborts the layer the same way as
        // cancellation, so a partly read layer leaves no label group behind.
        if(geometryIterator.hasError()) {
            throw new DoNotContinueException();
        }
        // Exactly one label group is added per completed call, even when it is empty, tagged with
        // mapLayerId so its rules can be found when labels are drawn.
        geometriesWithLabel.add(new AMLGeometriesWithLabels(labelsPerLayer, mapLayerId));
        return isEmpty;
    }

    /**
     * Draws labels on canvas using single list of rules
     *
     * @param canvas          Canvas on which labels should be drawn
     * @param mapPerspective  Specification of map view
     * @param disabledLabels  Labels grouped by layer
     * @param rulesForLabeLs  Rules used for all layers
     */
    public void drawLabelsOnCanvasWithSingleRulesSet(Canvas canvas, MapPerspective mapPerspective, List<AMLGeometriesWithLabels> disabledLabels, List<Rule> rulesForLabeLs) {
        // Every layer's labels are resolved against the same rule list, so ruleIndex values must
        // mean the same rule in every layer.
        for (int i = 0; i < disabledLabels.size(); i++) {
            AMLGeometriesWithLabels aLabelSetForLayer = disabledLabels.get(i);
            List<Rule> rules = rulesForLabeLs;
            drawLabelsOnCanvas(canvas, mapPerspective, aLabelSetForLayer, rules);
        }
    }

    /**
     * Draws labels on canvas getting rules from layerId
     *
     * @param canvas          Canvas on which labels should be drawn
     * @param mapPerspective  Specification of map view
     * @param disabledLabels  Labels grouped by layer
     * @param styleHolder     Source of rules for each layer
     */
    public void drawLabelsOnCanvas(Canvas canvas, MapPerspective mapPerspective, List<AMLGeometriesWithLabels> disabledLabels, MapLayerStyleHolder styleHolder) {
        for (int i = 0; i < disabledLabels.size(); i++) {
            AMLGeometriesWithLabels aLabelSetForLayer = disabledLabels.get(i);
            // Rules are fetched from styleHolder for each group, using the mapLayerId stored by
            // drawVectorsOnBitmap.
            List<Rule> rules = styleHolder.getStyleRulesForLayer(aLabelSetForLayer.mapLayerId);
            drawLabelsOnCanvas(canvas, mapPerspective, aLabelSetForLayer, rules);
        }
    }

    private void drawLabelsOnCanvas(Canvas canvas, MapPerspective mapPerspective, AMLGeometriesWithLabels aLabelSetForLayer, List<Rule> rules) {
        // A fresh Quadtree per layer group is passed to every drawText call of that group, so
        // whatever drawText records in it is not seen while drawing other layers.
        SpatialIndex labelTree = new Quadtree();
        List<TextSymbolizer> textSymbolizers = null;
        int lastRule = -1;
        for (AMLLabelData aLabelData : aLabelSetForLayer.labelDataList) {
            // The text symbolizers are looked up again only when the rule index differs from the
            // previous label's.
            if(textSymbolizers == null || lastRule != aLabelData.ruleIndex) {
                textSymbolizers = rules.get(aLabelData.ruleIndex).getTextSymbolizers();
            }
            lastRule = aLabelData.ruleIndex;
            AMLDrawOnCanvas.drawText(canvas, mapPerspective, textSymbolizers, aLabelData, labelTree);
        }
    }


    private void drawPointOnCanvas(Canvas canvas, MapPerspective mapPerspective, Geometry geometry, List<PointSymbolizer> pointSymbolizers) {
        // Each point symbolizer draws the whole point in list order, so later symbolizers paint
        // over earlier ones on the canvas.
        for (PointSymbolizer pointSymbolizer : pointSymbolizers) {
            AMLDrawOnCanvas.drawPoint(canvas, mapPerspective, pointSymbolizer, (Point) geometry);
        }
    }

    private void drawMultiPointOnCanvas(Canvas canvas, MapPerspective mapPerspective,Geometry geometry, List<PointSymbolizer> pointSymbolizers) {
        for (PointSymbolizer pointSymbolizer : pointSymbolizers) {
            AMLDrawOnCanvas.drawMultiPoint(canvas, mapPerspective, pointSymbolizer, (MultiPoint) geometry);
        }
    }

    private void drawMultiLineStringOnCanvas(Canvas canvas, MapPerspective mapPerspective, Geometry geometry, List<LineSymbolizer> lineSymbolizers, List<LineSymbolizer> converted) {
        // The rule's own line symbolizers draw first, then the strokes converted from its polygon
        // symbolizers paint on top.
        for (LineSymbolizer lineSymbolizer : lineSymbolizers) {
            AMLDrawOnCanvas.drawMultiLineString(canvas,  mapPerspective, lineSymbolizer, (MultiLineString) geometry);
        }
        for (LineSymbolizer lineSymbolizer : converted) {
            AMLDrawOnCanvas.drawMultiLineString(canvas,  mapPerspective, lineSymbolizer, (MultiLineString) geometry);
        }
    }

    private void drawLineStringOnCanvas(Canvas canvas, MapPerspective mapPerspective, Geometry geometry, List<LineSymbolizer> lineSymbolizers, List<LineSymbolizer> converted) {
        // Same order as for multilinestrings: the rule's line symbolizers first, then the
        // converted polygon strokes.
        for (LineSymbolizer lineSymbolizer : lineSymbolizers) {
            AMLDrawOnCanvas.drawLineString(canvas,  mapPerspective, lineSymbolizer, (LineString) geometry);
        }
        for (LineSymbolizer lineSymbolizer : converted) {
            AMLDrawOnCanvas.drawLineString(canvas,  mapPerspective, lineSymbolizer, (LineString) geometry);
        }
    }

    private void drawMultiPolygonOnCanvas(Canvas canvas, MapPerspective mapPerspective, Geometry geometry, List<PolygonSymbolizer> polygonSymbolizers) {
        // Each polygon symbolizer draws the whole multipolygon in list order.
        for (final PolygonSymbolizer polygonSymbolizer : polygonSymbolizers) {
            AMLDrawOnCanvas.drawMultiPolygon(canvas, mapPerspective, polygonSymbolizer, (MultiPolygon) geometry);
        }
    }

    private void drawPolygonOnCanvas(Canvas canvas, MapPerspective mapPerspective, Geometry geometry, List<PolygonSymbolizer> polygonSymbolizers) {
        for (final PolygonSymbolizer polygonSymbolizer : polygonSymbolizers) {
            AMLDrawOnCanvas.drawPolygon(canvas, mapPerspective, polygonSymbolizer, (Polygon) geometry);
        }
    }


    /**
     * Retrieves geometries for layer
     *
     * @param displayRatio ratio of display
     * @param destinationCRS SRID of CRS of geometry that will be created from data returned
     * @param mapPerspective specification of map view
     * @param rules list of rules to apply
     * @param layerName name of layer (table name) that will have geometries returned
     * @param layerVector vector data of the layer
     * @param scale scale of current view
     * @param geometryCropContext contains data relative to cropping of geometry
     * @return iterator over drawable geometries
     */

    public DrawableGeometryIterator getGeometriesToDraw(double displayRatio, int destinationCRS, MapPerspective mapPerspective, List<Rule> rules, String layerName, LayerVector layerVector, int scale,
                                                        GeometryCropContext geometryCropContext) {
        DrawableGeometryIterator dgi;
        MapExtent visibleExtent = mapPerspective.getMapExtent();
        // onlyLines turns true when a fitting rule has polygon symbolizers, and turns false for
        // good once any of them has a fill paint, which also ends the search. Example: a
        // stroke-only polygon rule followed by a rule without polygons gives true; a filled
        // polygon in any later fitting rule gives false.
        boolean onlyLines = false, uniqueLabelsOnly = false;
        boolean lookForPolygon = true;
        // Label settings keyed by rule position; rules without any label content get no entry.
        AMLRendererLabelParam labelParams = new AMLRendererLabelParam();
        List<WhereCondition> whereConditions = new ArrayList<WhereCondition>();
        if(rules != null && rules.size() > 0) {
            for(int i = 0; i < rules.size(); i++) {
                final Rule rule = rules.get(i);
                float rotationFixed = 0f;
                String rotationParamName = null;
                List<LabelContent> labelContents = new ArrayList<LabelContent>();

                // Rules outside the current scale add nothing: no where-condition, no label
                // parameters and no effect on onlyLines.
                if(rule.checkIfScaleFits(scale)) {

                    // The condition carries the rule's position i alongside its filter expression.
                    whereConditions.add(new WhereCondition(rule.getRuleFilterExpression(), i, true));

                    if (lookForPolygon) {
                        if (!rule.getPolygonSymbolizers().isEmpty()) {
                            onlyLines = true;
                        }
                        for (final PolygonSymbolizer polygonSymbolizer : rule.getPolygonSymbolizers()) {
                            if (polygonSymbolizer.getPolygonFillPaint() != null) {
                                onlyLines = false;
                                lookForPolygon = false;
                                break;
                            }
                        }
                    }
                    List<TextSymbolizer> symbolizers = rule.getTextSymbolizers();
                    // Across the rule's text symbolizers, every non-null label content is kept and
                    // the last attribute-based rotation gives rotationParamName. rotationFixed
                    // keeps the largest fixed rotation above zero, so negative fixed values leave
                    // it at 0.
                    for (TextSymbolizer textSymbolizer : symbolizers) {
                        if (textSymbolizer.getLabelContent() != null)
                            labelContents.add(textSymbolizer.getLabelContent());
                        final LabelRotation.RotationType rot = textSymbolizer.getRotationType();
                        if (rot instanceof LabelRotation.ValueFromAttribute) {
                            rotationParamName = ((LabelRotation.ValueFromAttribute) rot).getAttribute();
                        } else if (rot instanceof LabelRotation.FixedValue) {
                            float newFixedRotationValue = ((LabelRotation.FixedValue) rot).getValue();
                            if (newFixedRotationValue > rotationFixed) {
                                rotationFixed = newFixedRotationValue;
                            }
                        }
                        // Overwritten by each text symbolizer, so the query gets the grouping flag
                        // of the last text symbolizer in the last fitting rule that has any.
                        uniqueLabelsOnly = textSymbolizer.isLabelGrouping();
                    }
                    if (!labelContents.isEmpty()) {
                        final AMLRendererLabelSingleParam labelParam = new AMLRendererLabelSingleParam(labelContents, rotationFixed, rotationParamName);
                        labelParams.addLabelParam(i, labelParam);
                    }
                }
            }
        }
        // When no rule fits, there is no condition to query, so an empty iterator is returned
        // without touching AMLDatabase.
        if (!whereConditions.isEmpty()) {
            final AMLDatabase amlDatabase = AMLDatabase.getInstance();
            dgi = amlDatabase.getGeometriesOfLayers(displayRatio, layerVector.getCrs(),
                    destinationCRS, visibleExtent, labelParams, layerName,
                    layerVector.getAvgGeometrySize(), layerVector.getAvgGeometryPoints(), whereConditions, uniqueLabelsOnly,
                    onlyLines,
                    LayerVector.LayerVectorType.fromGeneralLayerType(layerVector.getType()), geometryCropContext);
        } else {
            dgi = new EmptyDrawableGeometryIterator();
        }
        return dgi;
    }

    private void getLabelFromGeometryIfPresent(Rule rule, GeometryWithLabelRow gwlr,
                                               List<AMLLabelData> labelsPerLayer) {
        // Rows without a label add nothing.
        if (gwlr.label != null) {

            final Rule.TextRotationType rotationType = rule.getTextRotationType();
            // AUTO rotation aligns the label with the line only for line geometries of rules that
            // have line symbolizers; other AUTO labels get 0 degrees, and non-AUTO rules use the
            // row's own label rotation.
            if (Rule.TextRotationType.AUTO.equals(rotationType)) {
                if ((geometryIsLine(gwlr.geometry))&&(rule.getLineSymbolizers()!=null)&&(rule.getLineSymbolizers().size()>0)){
                    // The line angle in radians is turned into degrees and negated. For example,
                    // 0.5 rad gives about -28.6 degrees.
                    final float angle = (float) -Math.toDegrees(JtsGeometryHelper.calculateAngleOfLine(gwlr.geometry.getCoordinates()));
                    labelsPerLayer.add(new AMLLabelData(gwlr.label.getText(),
                            gwlr.label.getAnchor(),angle, gwlr.ruleIndex,AMLLabelData.LABEL_TYPE_LINE));
                } else {
                    labelsPerLayer.add(new AMLLabelData(gwlr.label.getText(),
                            gwlr.label.getAnchor(), 0f, gwlr.ruleIndex,AMLLabelData.LABEL_TYPE_REGULAR));
                }
            } else {
                labelsPerLayer.add(new AMLLabelData(gwlr.label.getText(),
                        gwlr.label.getAnchor(), gwlr.label.getRotation(), gwlr.ruleIndex,AMLLabelData.LABEL_TYPE_REGULAR));
            }

        }
    }

    /**
     * True for LINESTRING and MULTILINESTRING, matched by type name without regard to case.
     */
    private static boolean geometryIsLine(Geometry geometry){
        return (GeometryType.valueOfIgnoreCase(geometry.getGeometryType()).equals(GeometryType.LINESTRING)) ||
                (GeometryType.valueOfIgnoreCase(geometry.getGeometryType()).equals(GeometryType.MULTILINESTRING));
    }

    /**
     * Checked signal that drawing of a layer must stop, thrown on thread interruption, task
     * cancellation or an iterator error.
     */
    public static class DoNotContinueException extends Exception {
        private static final long serialVersionUID = -7212148382266872424L;
    }
}
