/*
 * Keeps the on-screen info panels of the survey tool up to date: a point counter, a panel for
 * length or area, and optional panels that show the last point's coordinates in WGS84 and in the
 * project system. The constructor registers a preference listener and creates the panels.
 * updateSrid stores the map SRID and builds the two coordinate transformations. Until it is
 * called, mapSrid is 0 and both transformations are null, so coordinates are shown unconverted.
 * updateGeometry works out the measurements for the current operation mode and then refreshes the
 * coordinate panels. recycle unregisters the listener and removes every panel this object added.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.content.Context;
import android.content.SharedPreferences;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.text.DecimalFormat;
import java.util.Locale;

import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.dialogs.MeasurementToolSettingsDialog.InfoPanels;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.drawings.MapViewInfoPanelsContainer;
import pl.com.norveno.android.mapview.drawings.OnScreenInfoPanel;

public class SurveyPanels {

    /**
     * Minimum panel widths; the WGS panel is wider because it shows degree-minute-second text with
     * a hemisphere letter.
     */
    private static final float LAST_COORD_MAP_PANEL_WIDTH = 110;
    private static final float LAST_COORD_WGS_PANEL_WIDTH = 135;

    private static final char DEGREE_CHAR = (char) 0xB0;
    /**
     * DecimalFormat patterns for map coordinates: at most two decimals for projected systems, and
     * at most five when the project system is WGS84 degrees.
     */
    private static final String defaultDecimalFormat = "#.##";
    private static final String wgsDecimalFormat = "#.#####";

    /**
     * These two panels exist only while the visible-panels preference selects them and are null
     * otherwise, so every use checks for null first.
     */
    private OnScreenInfoPanel pointsCoordsPanelWGS;
    private OnScreenInfoPanel pointsCoordsPanelMAP;
    private OnScreenInfoPanel pointsCounterPanel;
    private OnScreenInfoPanel geometryDimensionsPanel;

    private final Context context;
    private MapViewInfoPanelsContainer panelsContainer;

    private final String wgsLatString;
    private final String wgsLonString;
    private final String projectXString;
    private final String projectYString;

    private OperationMode operationMode;

    private int mapSrid;
    /**
     * A null transformation means the map SRID already equals the target system, and
     * prepare*Coordinate then returns the point unchanged.
     */
    private SRSTransformation toWgsTransformaiton = null;
    private SRSTransformation toProjectTransformaiton = null;

    private GeometryFactory geometryFactory = null;

    /**
     * Reassigned on each rebuild of the coordinate panels to match the project EPSG code.
     */
    private String mapCoordsDecimalFormat = defaultDecimalFormat;

    public SurveyPanels(Context context, MapViewInfoPanelsContainer panelsContainer, OperationMode operationMode) {
        super();
        // The listener field initializer has already run at this point, so a non-null listener is
        // registered; recycle must unregister it.
        AppProperties.getInstance().registerOnSharedPreferenceChangeListener(changeListener);
        this.context = context;
        this.panelsContainer = panelsContainer;
        this.operationMode = operationMode;
        wgsLatString = context.getString(R.string.gps_measurment_point_wgs_panel_lat);
        wgsLonString = context.getString(R.string.gps_measurment_point_wgs_panel_lon);
        projectXString = context.getString(R.string.gps_measurment_point_pl_panel_x);
        projectYString = context.getString(R.string.gps_measurment_point_pl_panel_y);

        initPanels();
    }

    public void updateOperationMode(OperationMode operationMode) {
        this.operationMode = operationMode;
    }

    public void updateSrid(int srid) {
        mapSrid = srid;

        // For example, if the map is already in WGS84, no WGS transformation is needed and the WGS
        // panel shows raw map coordinates.
        if (srid != SpatialReferenceSystem.WGS84.srid) {
            toWgsTransformaiton = new SRSTransformation(srid, SpatialReferenceSystem.WGS84.srid);
        } else {
            toWgsTransformaiton = null;
        }
        if (srid != AppProperties.getInstance().getProjectEpsg()) {
            toProjectTransformaiton = new SRSTransformation(srid, AppProperties.getInstance().getProjectProj4Def(),
                    AppProperties.getInstance().getProjectEpsg());
        } else {
            toProjectTransformaiton = null;
        }

        // Rebuilding the panels here also refreshes the decimal format, because the project EPSG
        // may have changed together with the SRID.
        updatePanelsState();
    }

    /**
     * Reacts only to the visible-panels key, so the coordinate panels are recreated whenever the
     * user changes which panels are shown.
     */
    SharedPreferences.OnSharedPreferenceChangeListener changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("measurementToolVisibleInfoPanels")) {
                updatePanelsState();
            }
        }
    };

    private void initPanels() {
        pointsCounterPanel = panelsContainer.newPanel();
        // Starts at zero until the first updateGeometry call.
        pointsCounterPanel.setText("0");

        geometryDimensionsPanel = panelsContainer.newPanel();
        initCoordinatesPanles();
    }

    private void initCoordinatesPanles() {
        InfoPanels[] selectedPanels = getPointPanels();

        // If no panel names are stored, no coordinate panels are created and the decimal format
        // keeps its previous value.
        if (selectedPanels != null && selectedPanels.length > 0) {
            for (InfoPanels panel : selectedPanels) {
                if (panel.equals(InfoPanels.COORDINATES_IN_WGS)) {
                    pointsCoordsPanelWGS = panelsContainer.newPanel();

                    pointsCoordsPanelWGS.setMinWidth(LAST_COORD_WGS_PANEL_WIDTH);
                }
                if (panel.equals(InfoPanels.COORDINATES_IN_MAP)) {
                    pointsCoordsPanelMAP = panelsContainer.newPanel();

                    pointsCoordsPanelMAP.setMinWidth(LAST_COORD_MAP_PANEL_WIDTH);
                }
            }
            // If the project system is WGS84, its values are degrees, so more decimals are needed
            // to be useful.
            if (SpatialReferenceSystem.WGS84.srid == AppProperties.getInstance().getProjectEpsg()) {
                mapCoordsDecimalFormat = wgsDecimalFormat;
            } else {
                mapCoordsDecimalFormat = defaultDecimalFormat;
            }
        }
    }

    /**
     * Old coordinate panels are removed before new ones are created. The new panels have no text
     * until the next updateGeometry or setSelectedPoint call.
     */
    private void updatePanelsState() {
        removeCoordinatesPanels();
        initCoordinatesPanles();
    }

    public void recycle() {
        AppProperties.getInstance().unregisterOnSharedPreferenceChangeListener(changeListener);

        if (pointsCounterPanel != null) {
            panelsContainer.removePanel(pointsCounterPanel);
        }
        if (geometryDimensionsPanel != null) {
            panelsContainer.removePanel(geometryDimensionsPanel);
        }
        removeCoordinatesPanels();
    }

    private void removeCoordinatesPanels() {
        if (pointsCoordsPanelWGS != null) {
            panelsContainer.removePanel(pointsCoordsPanelWGS);
            pointsCoordsPanelWGS = null;
        }
        if (pointsCoordsPanelMAP != null) {
            panelsContainer.removePanel(pointsCoordsPanelMAP);
            pointsCoordsPanelMAP = null;
        }
    }

    /**
     * Returns null when every stored name is null or empty. Otherwise it returns an array as long
     * as the stored one, in which positions of blank names stay null.
     */
    private InfoPanels[] getPointPanels() {
        InfoPanels[] infoPanels = null;
        String storedValue[] = AppProperties.getInstance().getMeasurementToolVisibleInfoPanels();

        if (storedValue != null && storedValue.length != 0) {
            for (int i = 0; i < storedValue.length; i++) {
                if (!StringUtils.isNullOrEmpty(storedValue[i])) {
                    if (infoPanels == null) {
                        infoPanels = new InfoPanels[storedValue.length];
                    }

                    infoPanels[i] = InfoPanels.findInfoPanelByName(storedValue[i]);
                }
            }
        }
        return infoPanels;
    }

    /**
     * The count always comes from geometry.length. For a line with three coordinates, the length
     * covers both segments and the last segment is measured between the third and second points. A
     * polygon reports its area instead of a total length.
     */
    public void updateGeometry(Coordinate[] geometry) {
        switch (operationMode) {
            case MEASURE_POINT:
                updateGeometryDimensions(geometry.length, null, null, null);
                break;

            case MEASURE_LINE:
                updateGeometryDimensions(geometry.length, calcLength(geometry), null,
                        calcLenghtOfLastSegment(geometry));
                break;

            case MEASURE_POLYGON:
                updateGeometryDimensions(geometry.length, null, calcArea(geometry),
                        calcLenghtOfLastSegment(geometry));
                break;

        }

        // With an empty geometry nothing can be shown, so the coordinate panels are cleared
        // instead of being filled from a missing point.
        if (geometry.length > 0) {
            setSelectedPoint(geometry[geometry.length - 1]);
        } else {
            clearLastCoordsPanels();
        }
    }

    private void updateGeometryDimensions(int points, Double length, Double area, Double lastSegment) {
        pointsCounterPanel.setText(String.valueOf(points));
        geometryDimensionsPanel.setText(prepareGeometryDimensionsString(length, area, lastSegment));
    }

    public void setSelectedPoint(Coordinate point) {
        updateEditedPointPanel(point);
    }

    /**
     * Length alone gives one line. The last segment with an area gives the segment, then the area
     * on a second line. The last segment with a length gives the segment, then the total length.
     * Any other mix, including the last segment alone or all three null, returns null.
     */
    private String prepareGeometryDimensionsString(Double length, Double area, Double lastSegment) {
        if (length != null || area != null || lastSegment != null) {
            if (lastSegment == null && length != null) {
                return "" + MeasureHelper.getLengthWithUnit(context, length, LengthUnits.METER);
            } else if (lastSegment != null && (area != null || length != null)) {
                return "" + MeasureHelper.getLengthWithUnit(context, lastSegment, LengthUnits.METER) + "\n"
                        + (area != null ? MeasureHelper.getAreaWithUnit(context, area, AreaUnits.SQ_METER)
                                : MeasureHelper.getLengthWithUnit(context, length, LengthUnits.METER));
            }
        }
        return null;
    }

    private void clearLastCoordsPanels() {
        if (pointsCoordsPanelMAP != null) {
            pointsCoordsPanelMAP.setText(null);
        }
        if (pointsCoordsPanelWGS != null) {
            pointsCoordsPanelWGS.setText(null);
        }
    }

    private void updateEditedPointPanel(Coordinate point) {
        if (pointsCoordsPanelMAP != null) {
            pointsCoordsPanelMAP.setText(prepareMapString(prepareProjectCoordinate(point)));
        }
        if (pointsCoordsPanelWGS != null) {
            pointsCoordsPanelWGS.setText(prepareWgsString(prepareWgsCoordinate(point)));
        }
    }

    /**
     * Converts the point to WGS84 when the map system differs from it, and returns a null point
     * unchanged.
     */
    private Coordinate prepareWgsCoordinate(Coordinate point) {
        if (point == null || toWgsTransformaiton == null) {
            return point;
        } else {
            return toWgsTransformaiton.getTransformation().transform(point);
        }
    }

    private Coordinate prepareProjectCoordinate(Coordinate point) {
        if (point == null || toProjectTransformaiton == null) {
            return point;
        } else {
            // When isCenterTransfer rejects the point, a NaN coordinate is returned, so the panel
            // shows a formatted NaN instead of a wrong projected value.
            if (ReferenceSystemCompatibility.isCenterTransfer(point, toProjectTransformaiton.getSrcSRID(),
                    toProjectTransformaiton.getDstSRID())) {
                return toProjectTransformaiton.getTransformation().transform(point);
            } else {
                return new Coordinate(Double.NaN, Double.NaN);
            }
        }
    }

    private String prepareMapString(Coordinate point) {
        // The resource strings act as String.format templates, and each one receives a number
        // already formatted by DecimalFormat with the current pattern. A null point yields null
        // panel text.
        return point != null ? String.format(Locale.ENGLISH, projectXString,
                new DecimalFormat(mapCoordsDecimalFormat).format(point.x))
                + "\n"
                + String.format(Locale.ENGLISH, projectYString,
                new DecimalFormat(mapCoordsDecimalFormat).format(point.y)) : null;
    }

    private String prepareWgsString(Coordinate point) {
        // Latitude comes from y and longitude from x. The sign becomes a hemisphere letter, and
        // zero counts as N or E because the digits are unsigned.
        return point != null ? "" + String.format(Locale.ENGLISH, wgsLatString, convertDecimalToDegreeString(point.y))
                + (point.y >= 0 ? 'N' : 'S') + "\n"
                + String.format(Locale.ENGLISH, wgsLonString, convertDecimalToDegreeString(point.x))
                + (point.x >= 0 ? 'E' : 'W') : null;
    }

    /**
     * Works on the absolute value. For example, 52.5 gives degrees 52, minutes (3150 % 60) = 30
     * and seconds (189000 % 60) = 0, so the result is 52°30'0.00". Seconds use the default locale,
     * so the decimal separator may differ from a dot.
     */
    private String convertDecimalToDegreeString(double dec) {
        double abs = Math.abs(dec);
        int degrees = (int) abs;
        int minutes = (int) ((abs * 60) % 60);
        float seconds = (float) ((abs * 3600) % 60);

        return degrees + "" + DEGREE_CHAR + minutes + "\'" + String.format("%.2f", seconds) + "\"";
    }

    /**
     * Reads the last two coordinates, so geom.length - 2 needs at least two points. This method
     * depends on minPoints of the current mode being at least 2.
     */
    private Double calcLenghtOfLastSegment(Coordinate[] geom) {
        return geom.length >= operationMode.minPoints ? MeasureHelper.measureLineLength(new Coordinate[] {
                geom[geom.length - 1], geom[geom.length - 2] }, mapSrid) : null;
    }

    /**
     * Measures the whole polyline in the map SRID, and returns null below the line mode's minimum
     * point count.
     */
    private Double calcLength(Coordinate[] geom) {
        return geom.length < OperationMode.MEASURE_LINE.minPoints ? null : MeasureHelper.measureLineLength(geom,
                mapSrid);
    }

    private Double calcArea(Coordinate[] geom) {
        if (geom.length < OperationMode.MEASURE_POLYGON.minPoints) {
            return null;
        } else {
            // The factory is created lazily on the first area calculation and reused after that.
            if (geometryFactory == null) {
                geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING));
            }
            // close the ring by repeating the first vertex at the end
            Coordinate[] polygonCoords = new Coordinate[geom.length + 1];
            System.arraycopy(geom, 0, polygonCoords, 0, geom.length);
            // A copy of the first coordinate goes at the end, so a triangle A, B, C becomes A, B,
            // C, A' without sharing the first object.
            polygonCoords[polygonCoords.length - 1] = new Coordinate(geom[0]);
            return MeasureHelper.measurePolygonArea(geometryFactory.createPolygon(polygonCoords), mapSrid);
        }
    }

}
