/*
 * Keeps an on-screen panel with GPS fix status in step with a GPS map component. The constructor
 * registers a listener only when both the app property and the component factory allow the panel,
 * and shows a placeholder at once if localization is already on. Each data change creates the
 * panel with priority 1 if needed, rebuilds its text from the last packet (state, accuracy, fixed
 * and total satellites, and for advanced packets correction age and bytes read from base) and
 * colours it black when the packet is valid, red otherwise. Stopping updates or recycling removes
 * the panel; recycle also unregisters the listener.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.SizePresenter;
import pl.com.norveno.android.libs.gps.data.GpsAdvancedPacketData;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.NmeaAccuracy;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewBase;

public class GpsFixInfoPanel implements Recyclable {
    private OnScreenInfoPanel gpsFixInfo;
    private final MapViewBase mapView;
    private final GpsMapComponent gpsMapComponent;

    private boolean isRecycled = false;

    public GpsFixInfoPanel(MapViewBase mapView, GpsMapComponent gpsComponent) {
        this.gpsMapComponent = gpsComponent;
        this.mapView = mapView;
        if (AppProperties.getInstance().getGpsInfoPanelVisibility() && GpsComponentFactory.getInstance().isGpsInfoPanelAvailable()) {
            gpsMapComponent.registerGpsDataChangedListener(gpsChangeListener);
            if (gpsMapComponent.isLocalizationEnabled())
                gpsChangeListener.onStartUpdatingGps();
        }
    }

    /**
     * Nulling the reference lets the next start or data event build a new panel.
     */
    public void clearPanel() {
        if (gpsFixInfo != null) {
            mapView.getPanelsContainer().removePanel(gpsFixInfo);
            gpsFixInfo = null;
        }
    }

    private String prepareGpsStatusString(GpsPacketData gpsPacketData) {

        // A null packet, as passed by onStartUpdatingGps, is replaced by a NOT_SEARCHING state
        // with zero values and an empty satellite list, so the panel still gets a state line and
        // "SATS: 0/0".
        if (gpsPacketData == null) {
            gpsPacketData = new GpsPacketData(new GpsComponentState(GpsComponentStateType.NOT_SEARCHING, GpsComponentStateType.NOT_SEARCHING.toString()), 0, 0, 0, new NmeaAccuracy(0.0), 0f, 0f, new ArrayList<Satellite>(), 0, 0D);
        }

        // This text is used when accuracy is missing; if getString returns an empty string, the
        // accuracy line is skipped.
        String pdopString = "-.-";
        if (gpsPacketData.accuracy != null) {
            pdopString = gpsPacketData.accuracy.getString();
        }

        StringBuilder infoBuilder = new StringBuilder();
        boolean resize = appendGeneralStatus(gpsPacketData, infoBuilder);

        if (!TextUtils.isEmpty(pdopString)) {
            // gpsFixInfo is already set here, because the listener prepares the panel before each
            // call to this method.
            gpsFixInfo.resizeToAdapt(pdopString);
            infoBuilder.append("\n").append(pdopString);
        }

        appendSatsStatus(gpsPacketData, infoBuilder);

        appendPositionStatus(gpsPacketData, infoBuilder);

        // The full multi-line text is measured only when appendGeneralStatus asked for a resize.
        if (resize) {
            gpsFixInfo.resizeToAdapt(infoBuilder.toString());
        }

        return infoBuilder.toString();
    }

    private boolean appendGeneralStatus(GpsPacketData gpsPacketData, StringBuilder infoBuilder) {
        boolean resize = false;
        if ((gpsPacketData.state != null) && (gpsPacketData.state.exactState != null)) {
            infoBuilder.append(gpsPacketData.state.exactState);

            // an empty panel always needs resizing
            resize = true;
            // With existing text, resize stays true only if that text contains the new exact
            // state; e.g. old text starting with "FIX" and state "FIX" gives true, another state
            // gives false.
            if (!StringUtils.isNullOrEmpty(gpsFixInfo.getTextToDraw())) {
                resize = gpsFixInfo.getTextToDraw().contains(gpsPacketData.state.exactState);
            }
        }
        return resize;
    }

    private void appendSatsStatus(GpsPacketData gpsPacketData, StringBuilder infoBuilder) {
        if (gpsPacketData.deviceSats != null) {
            // Written as fixed/total; e.g. 3 of 7 satellites with inFix set gives "SATS: 3/7".
            infoBuilder.append("\nSATS: ").append(getFixedSatelliteCount(gpsPacketData.deviceSats)).append("/").append(gpsPacketData.deviceSats.size());
        }
    }

    private void appendPositionStatus(GpsPacketData  gpsPacketData, StringBuilder infoBuilder) {
        if (gpsPacketData instanceof GpsAdvancedPacketData)  {
            GpsAdvancedPacketData  advancedPacketData = (GpsAdvancedPacketData) gpsPacketData;
            // Locale.ENGLISH keeps a dot as the decimal mark; e.g. an age of 2.34 prints "Age:
            // 2.3s".
            infoBuilder.append("\nAge: ").append(String.format(Locale.ENGLISH, "%.1f",advancedPacketData.dgpsAge)).append("s");
            infoBuilder.append("\nRXB: ").append(SizePresenter.humanReadableByteCount(advancedPacketData.bytesReadFromBase));
        }

    }

    private int getFixedSatelliteCount(List<Satellite> deviceSats) {
        int sats = 0;
        for (Satellite sat : deviceSats) {
            if (sat.inFix) sats++;
        }

        return sats;
    }

    /**
     * The listener shares gpsFixInfo with clearPanel; a start event only builds a panel when none
     * exists, so repeated starts keep the current text.
     */
    private GpsMapComponent.GpsDataChangedListener gpsChangeListener = new GpsMapComponent.GpsDataChangedListener() {
        @Override
        public void onDataChanged(GpsMapComponent gpsComponent) {
            GpsPacketData gpsPacketData = gpsComponent.getLastGpsPacket();
            if (gpsFixInfo == null)
                gpsFixInfo = prepareGpsInfoPanel();

            gpsFixInfo.setText(prepareGpsStatusString(gpsPacketData));

            if (gpsPacketData.isValid)
                gpsFixInfo.setTextColor(Color.BLACK);
            else
                gpsFixInfo.setTextColor(Color.RED);
        }

        @Override
        public void onStopUpdatingGps() {
            clearPanel();
        }

        @Override
        public void onStartUpdatingGps() {

            if (gpsFixInfo == null) {
                gpsFixInfo = prepareGpsInfoPanel();
                gpsFixInfo.setText(prepareGpsStatusString(null));
            }
        }

        private OnScreenInfoPanel prepareGpsInfoPanel() {
            OnScreenInfoPanel gpsInfoPanel = mapView.getPanelsContainer().newPanel();
            gpsInfoPanel.setPriority(1);
            return gpsInfoPanel;
        }
    };

    @Override
    public boolean isRecycled() {
        return isRecycled;
    }

    @Override
    public void recycle() {
        clearPanel();
        gpsMapComponent.unregisterGpsDataChangedListener(gpsChangeListener);
        isRecycled = true;
    }
}
