/*
 * Shows the bearing and distance to a goto target in one on-screen info panel of the map view. The
 * constructor reads the two format strings and the minimum panel width from resources once.
 * showInfo creates the panel from the map view's panels container on first use, reuses it
 * afterwards and replaces its text on each call. clearInfo and recycle both remove the panel and
 * drop the reference, so a later showInfo builds a new one.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import pl.com.norveno.android.geo.DistanceBearing;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapViewBase;

public class GotoPointInfoPanel implements Recyclable {
    private MapViewBase mapView;
    private final String gotoPointAzimuthInfoFormat;
    private final String gotoPointDistanceInfoFormat;
    private final float infoPanelMinWidthPix;
    private OnScreenInfoPanel gotoPointPanel;
    private LocalBroadcastManager localBroadcastManager;

    private boolean isRecycled = false;

    public GotoPointInfoPanel(Context context, MapViewBase mapView){
        this.mapView = mapView;
        gotoPointAzimuthInfoFormat = context.getString(R.string.goto_point_tool_azimuth_info_format);
        gotoPointDistanceInfoFormat = context.getString(R.string.goto_point_tool_distance_info_format);
        infoPanelMinWidthPix = context.getResources().getDimensionPixelSize(R.dimen.goto_object_info_panels_min_width);
      }

    @Override
    public boolean isRecycled() {
        return isRecycled;
    }

    @Override
    public void recycle() {
        clearPanel();
        isRecycled = true;
    }

    private void clearPanel() {
        if (gotoPointPanel != null) {
            mapView.getPanelsContainer().removePanel(gotoPointPanel);
            gotoPointPanel = null;
        }
    }

    /**
     * Returns the held panel if there is one, otherwise a new container panel with the minimum
     * width applied; it does not store the result, so showInfo assigns it to gotoPointPanel.
     */
    private OnScreenInfoPanel prepareGotoPanel(){
        OnScreenInfoPanel panel;
        if (gotoPointPanel == null) {
            panel = mapView.getPanelsContainer().newPanel();
            panel.setMinWidthInPix(infoPanelMinWidthPix);
        } else {
            panel = gotoPointPanel;
        }
        return panel;
    }
    public void showInfo(DistanceBearing distanceBearing) {
        gotoPointPanel = prepareGotoPanel();
        gotoPointPanel.setText(prepareGotoPointInfoText(distanceBearing));
    }

    public void clearInfo() {
        clearPanel();
    }

    private String prepareGotoPointInfoText(DistanceBearing distanceBearing) {
        // Bearing goes through Math.toDegrees, so it is taken as radians; e.g. a bearing of π/2
        // gives 90.0 for the azimuth format.
        double azimuthInDeg = Math.toDegrees(distanceBearing.bearing);
        double metricDistance = distanceBearing.distance;

        // The distance is passed to MeasureHelper as a meter value to get its text with unit.
        String distanceInfo = MeasureHelper.getLengthWithUnit(mapView.getContext(), 
                metricDistance, LengthUnits.METER);

        // Joining with StringUtils.NEW_LINE puts the azimuth line above the distance line.
        return String.format(gotoPointAzimuthInfoFormat, azimuthInDeg) 
                            + StringUtils.NEW_LINE
                            + String.format(gotoPointDistanceInfoFormat, distanceInfo);
    }
}
