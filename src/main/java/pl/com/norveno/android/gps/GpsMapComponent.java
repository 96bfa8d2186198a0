/*
 * Connects a GPS reader, held by a GpsLocalizationProvider, to the map. While localization is
 * enabled, a background AsyncTask reads the reader about every two seconds and hands each packet
 * to the UI thread. There setGpsPacket validates the packet, broadcasts alerts, updates the fix
 * state, recenters the map when tracking is on and notifies listeners. State is reported three
 * ways: local broadcast intents with "mapView:" actions, PropertyChangeSupport events and
 * GpsDataChangedListener callbacks. The enabled and tracking flags are read from AppProperties at
 * construction and written back when they change. Starting and stopping the updater lock this
 * component, and the worker's read step locks the same monitor, so a read never overlaps a start
 * or stop.
 */
package pl.com.norveno.android.gps;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.vividsolutions.jts.geom.Coordinate;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Date;

import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.content.StartableComponentBase;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.gps.service.GpsReaderInternal;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Acts as the config-dialog feedback receiver: when the dialog finishes or is dismissed and the
 * reader is usable, localization is switched back on.
 */
public class GpsMapComponent extends StartableComponentBase
        implements GpsComponentConfigDialogFeedback {

    /**
     * Property names passed to firePropertyChange, so listeners added through
     * addPropertyChangeListener can tell the two flags apart.
     */
    public static class Property {
        public static final String localizationEnabled = "localizationEnabled";
        public static final String trackingEnabled = "trackingEnabled";
    }

    static final String TAG = GpsMapComponent.class.getSimpleName();
    static final boolean DEBUG = false;

    /**
     * Extra keys for the broadcast intents; receivers must read extras under these exact names.
     */
    public static final String LOCATION_ENABLED_PARAM = "locationEnabled";
    public static final String TRACKING_ENABLED_PARAM = "trackingEnabled";
    public static final String FIX_STATE_PARAM = "fixState";
    public static final String GPS_CONFIG_TYPE_PARAM = "gpsConfigType";
    public static final String GPS_ALERT_PARAM = "gpsAlert";

    private static final float scrollDurationFactor = 0.7f;
    /**
     * Milliseconds the worker sleeps after each packet, so packets arrive at most about every 2 s
     * plus read time.
     */
    private static final int locationUpdateFrequency = 2000;
    /**
     * Age limit in milliseconds on the last packet for the immediate scroll when tracking is
     * switched on; a packet 12000 ms old does not trigger it.
     */
    private static final int maxTimeToScroolOnTracking = 10000;

    /**
     * Distance on screen between the screen center and the GPS point below which no scroll is
     * done.
     */
    private static final double minDistanceToScroll = 3;

    private final MapComponent mapComponent;

    // region Location updater

    private class LocationUpdaterTask
            extends
            AsyncTask<Void, GpsPacketData, Integer> {

        /**
         * Only CANCELLED_RESULT leaves onPostExecute idle; OK_RESULT and READING_WAS_STOPPED both
         * shut localization down.
         */
        private static final int CANCELLED_RESULT = 1;
        private static final int OK_RESULT = 0;
        private static final int READING_WAS_STOPPED = 2;

        /**
         * Waits until the provider leaves its start phase, then loops while the provider is
         * reading, localization is enabled and the task is not cancelled. Each pass reads one
         * packet under the component lock and publishes it. A status other than READING ends the
         * task at once, and INTERRUPTED also broadcasts a connection error.
         */
        @Override
        protected Integer doInBackground(Void... ignored) {

            /*
             * Czekanie, aż odbiornik zakończy start.
             */
            try {
                // Rechecked every 5 s; an interrupt from cancel(true) ends the wait early, and the
                // loop below then exits because isCancelled is true.
                while (localizationProvider.inStartReadingStatus()) {
                    Thread.sleep(5000);
                }
            }
            catch (InterruptedException e) {
                Log.w(TAG, e.toString());
            }

            while (localizationProvider.inReadingStatus() && isLocalizationEnabled() && !isCancelled()) {
                // Same monitor as startLocationUpdater and stopLocationUpdater, so stopReading
                // cannot run while a read is in progress.
                synchronized (GpsMapComponent.this) {
                    GpsReader.GpsReadingStatus state = localizationProvider.readGpsData();
                    if (!GpsReader.GpsReadingStatus.READING.equals(state)) {
                        if (GpsReader.GpsReadingStatus.INTERRUPTED.equals(state)) {
                            raiseGpsConnectionInterrupted();
                        }
                        return READING_WAS_STOPPED;
                    }
                }

                // Fetched outside the lock; publishProgress delivers it to onProgressUpdate on the
                // UI thread.
                GpsPacketData newPacket = localizationProvider.getLastGpsPacket();
                publishProgress(newPacket);

                // cancel(true) interrupts this sleep; the exception is swallowed and the loop
                // condition then sees isCancelled.
                try {
                    Thread.sleep(locationUpdateFrequency);
                }
                catch (InterruptedException e) {
                    //Nie robimy nic
                }
            }

            return isCancelled() ? CANCELLED_RESULT : OK_RESULT;
        }

        /**
         * Po zakończeniu wątku (jeśli nie został anulowany) wyłącza lokalizację
         * albo zatrzymuje aktualizację.
         */
        @Override
        protected void onPostExecute(Integer result) {
            // If the flag is still on, setLocalizationEnabled(false) persists false and stops the
            // updater; if it is already off, only the updater is stopped.
            if (result != CANCELLED_RESULT) {
                if (localizationEnabled)
                    setLocalizationEnabled(false);
                else
                    stopLocationUpdater();
            }
        }

        @Override
        protected void onProgressUpdate(GpsPacketData... newPackets) {
            // Each publishProgress call passes exactly one packet.
            if (newPackets.length != 1)
                throw new IllegalArgumentException("Values must have length of one.");
            // The packet may be null; setGpsPacket ignores null packets.
            setGpsPacket(newPackets[0]);
        }

    }

    /**
     * Non-null from the moment a start passes its checks until stopLocationUpdater clears it;
     * guarded by this component's monitor, and it blocks a second worker from being created.
     */
    private LocationUpdaterTask locationUpdaterTask = null;

    // endregion

    // region Gps Action listener decl

    public interface GpsDataChangedListener {
        /**
         * Called after each packet accepted by setGpsPacket.
         */
        public void onDataChanged(GpsMapComponent sender);

        /**
         * Called when the updater starts, even if the config check that follows then disables
         * localization.
         */
        public void onStartUpdatingGps();

        /**
         * Called on every stopLocationUpdater call, even when no task is running.
         */
        public void onStopUpdatingGps();
    }

    /**
     * Iterated directly in the raise methods, so a listener must not register or unregister from
     * inside its own callback.
     */
    private ArrayList<GpsDataChangedListener> gpsDataChangedListeners;

    // endregion

    // region Props

    private boolean localizationEnabled;
    private boolean trackingEnabled;

    /**
     * setFixType broadcasts only when the state really changes, so the start value matters for the
     * first SEARCHING update.
     */
    private GpsComponentStateType lastFixState = GpsComponentStateType.NOT_SEARCHING;
    /**
     * Last packet accepted by setGpsPacket; new packets are compared with it to build alerts, and
     * tracking scrolls use its position.
     */
    private GpsPacketData lastGpsPacket = null;

    private PropertyChangeSupport propertyChangeSupport;

    private GpsLocalizationProvider localizationProvider;

    /**
     * Returns false when the provider has no reader.
     */
    public boolean hasBaseSatellites() {
        return localizationProvider.getGpsReader() == null ?
                false : localizationProvider.getGpsReader().hasBaseSatellites();
    }

    // endregion

    // region Constr\ destr

    public GpsMapComponent(MapComponent mapComponent) {
        this.mapComponent = mapComponent;
        MapComponent.OnMapViewChangeListener onMapViewChangeListener =
                new MapComponent.OnMapViewChangeListener() {
                    @Override
                    public void onMapViewChange(MapViewBase mapView) {
                        // Re-sends the GPS button state whenever the map view changes, so a new
                        // view shows the current flags.
                        raiseUpdateGpsState();
                    }
                };
        mapComponent.registerOnMapViewChangeListener(onMapViewChangeListener);
        // Only the flags are loaded here; the updater starts later in startComponentInstance.
        localizationEnabled = AppProperties.getInstance().getLocalizationEnabled();
        trackingEnabled = AppProperties.getInstance().getPositionTracking();

        gpsDataChangedListeners = new ArrayList<GpsDataChangedListener>();
        try {
            // Probes the stored source id; an IllegalArgumentException replaces it with the
            // default reader's id, so the lookup below finds a reader.
            GpsComponentFactory.getInstance().getGpsComponentByResId(
                    AppProperties.getInstance().getGpsSource());
        } catch (IllegalArgumentException e) {
            AppProperties.getInstance().setGpsSource(GpsComponentFactory.getInstance()
                    .getDefaultGpsComponent().getNameResId());
        }

        localizationProvider = new GpsLocalizationProvider(mapComponent.getAppContext(),
                GpsComponentFactory.getInstance().getGpsComponentByResId(
                        AppProperties.getInstance().getGpsSource()));

        propertyChangeSupport = new PropertyChangeSupport(this);
    }

    // endregion

    // region Start\ stop
    @Override
    protected void startComponentInstance(Context ctx) {
        super.startComponentInstance(ctx);

        // Starts polling only if the persisted flag was on.
        if (localizationEnabled)
            startLocationUpdater();
    }

    @Override
    protected void stopComponentInstance() {
        // Stops the worker and the reader before the base class shuts down.
        stopLocationUpdater();
        super.stopComponentInstance();
    }

    // endregion

    // region events publication and notifying
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public GpsReader getGpsComponent() {
        return localizationProvider.getGpsReader();
    }

    public GpsPacketData getLastGpsPacket() {
        return lastGpsPacket;
    }

    public boolean isLocalizationEnabled() {
        return localizationEnabled;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public GpsReader.ConfigType getConfigType() {
        return localizationProvider.getConfigType();
    }

    public boolean hasConfig() {
        // True when the current reader needs any kind of configuration.
        return !GpsReader.ConfigType.NO_CONFIG.equals(getConfigType());
    }

    public boolean isConfigured() {
        return localizationProvider.isConfigured();
    }

    public DialogFragment getConfigDialog(GpsComponentConfigDialogFeedback receiver) {
        return localizationProvider.getConfigDialog(receiver);
    }

    public Intent getConfigActivityIntent() {
        return localizationProvider.getConfigActivityIntent();
    }

    public void registerGpsDataChangedListener(GpsDataChangedListener listener) {
        gpsDataChangedListeners.add(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    public boolean unregisterGpsDataChangedListener(GpsDataChangedListener listener) {
        return gpsDataChangedListeners.remove(listener);
    }


    // endregion

    // region Actions

    public void setLocalizationEnabled(boolean v) {
        setLocalizationEnabled(v, true);
    }

    /**
     * Does nothing when the value is unchanged. The order is: persist (unless saveToProperties is
     * false), broadcast button state, fire the property event with old !v and new v, then start or
     * stop. Disabling also refreshes the map so the position marker is redrawn. The unsaved form
     * is used when a config check fails, so the stored preference stays on.
     */
    private void setLocalizationEnabled(boolean v, boolean saveToProperties) {
        if (localizationEnabled != v) {
            localizationEnabled = v;
            if (saveToProperties) {
                AppProperties.getInstance().setLocalizationEnabled(v);
            }
            raiseUpdateGpsState();
            propertyChangeSupport.firePropertyChange(Property.localizationEnabled, !v, v);
            if (v) {
                startLocationUpdater();
            } else {
                stopLocationUpdater();
                raiseInvalidateMapView();
            }
        }
    }

    private void raiseGpsConnectionInterrupted() {
        Intent intent = new Intent("mapView:gpsInterruptedError");

        mapComponent.getLocalBroadcastManager().sendBroadcast(intent);
    }

    private void raiseShowGpsConfig(GpsReader gps) {
        Intent intent = new Intent("mapView:showGpsConfig");

        // The config type travels as its string name, so the receiver has to parse that name.
        intent.putExtra(GPS_CONFIG_TYPE_PARAM, gps.getConfigType().toString());

        mapComponent.getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Returns false and asks the UI to show the reader's config when the reader is not configured.
     */
    private boolean checkIfEnabled(GpsReader gps) {
        boolean enabled = true;

        if (!gps.isConfigured()) {
            raiseShowGpsConfig(gps);
            enabled = false;
        }

        return enabled;
    }

    /**
     * executeOnExecutor needs API level 11.
     */
    @TargetApi(11)
    private void startLocationUpdater() {
        synchronized (this) {
            if (locationUpdaterTask == null) {
                raiseStartUpdating();
                setLocalizationSource(localizationProvider.getGpsReader());

                // An unconfigured reader turns localization off for this session only and brings
                // up the config UI.
                if (!checkIfEnabled(localizationProvider.getGpsReader()))
                    setLocalizationEnabled(false, false);
                else {
                    // Reading starts before the task exists, so the worker's first loop sees the
                    // provider starting or reading.
                    localizationProvider.startReading();
                    // The task is assigned at once and started on the main thread.
                    final LocationUpdaterTask task = new LocationUpdaterTask();
                    locationUpdaterTask = task;
                    // The actual start is posted to the main looper, whatever thread calls this
                    // method.
                    Handler handler = new Handler(mapComponent.getAppContext().getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            // A task stopped before this runnable runs is not started.
                            if (task.isCancelled())
                                return;
                            GpsMapComponent.this.setFixType(GpsComponentStateType.SEARCHING);
                            // Runs on the thread pool so the long polling loop does not hold the
                            // serial AsyncTask executor.
                            task.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                }
            }
        }
    }

    private void stopLocationUpdater() {
        synchronized (this) {
            // Listeners hear about the stop before the task is cancelled.
            raiseStopUpdating();
            if (locationUpdaterTask != null) {
                if (!locationUpdaterTask.isCancelled()) {
                    // cancel(true) interrupts the worker's sleep and marks the task, so a posted
                    // start that has not run yet is skipped as well.
                    locationUpdaterTask.cancel(true);
                }

                localizationProvider.stopReading();

                // Cleared so the next start creates a fresh task; an AsyncTask can run only once.
                locationUpdaterTask = null;
            }
        }
    }

    public void setTrackingEnabled(boolean v) {
        if (trackingEnabled != v) {
            trackingEnabled = v;
            AppProperties.getInstance().setPositionTracking(v);

            // Scrolls at once only if localization is on, tracking was just turned on, and the
            // last packet is drawable and under 10 s old; for example a packet 4000 ms old scrolls
            // the map, one 15000 ms old does not.
            if ((localizationEnabled && trackingEnabled)
                    && (lastGpsPacket != null && GpsPacketValidator
                    .isEligibleForDrawing(lastGpsPacket))
                    && (new Date().getTime() - lastGpsPacket.locationTime) < maxTimeToScroolOnTracking) {
                scrollOnLocalizationChange();
            }

            raiseUpdateGpsState();
            propertyChangeSupport.firePropertyChange(Property.trackingEnabled, !v, v);
        }
    }

    private void raiseInvalidateMapView() {
        mapComponent.getLocalBroadcastManager().sendBroadcast(
                new Intent("mapView:refreshView"));
    }

    private void raiseGpsDataChangedEvent() {
        for (GpsDataChangedListener listener : gpsDataChangedListeners) {
            listener.onDataChanged(this);
        }
    }

    private void raiseStopUpdating() {
        for (GpsDataChangedListener listener : gpsDataChangedListeners) {
            listener.onStopUpdatingGps();
        }
    }

    private void raiseStartUpdating() {
        for (GpsDataChangedListener listener : gpsDataChangedListeners) {
            listener.onStartUpdatingGps();
        }
    }

    /**
     * Returns true and broadcasts only when the state differs from the last one.
     */
    private boolean setFixType(GpsComponentStateType state) {
        boolean result = false;

        if (lastFixState != state) {
            lastFixState = state;
            raiseUpdateGpsState();
            result = true;
        }

        return result;
    }

    // endregion

    private void scrollOnLocalizationChange() {
        MapPoint currentCenter = mapComponent.getMapCenter();
        int layerSrid = AppProperties.getInstance().getSelectedMapCrs();
        SRSTransformation transformation = new SRSTransformation(
                SpatialReferenceSystem.WGS84.srid, layerSrid);


        if (ReferenceSystemCompatibility.checkIfPointFitsReferenceSystem(
                new Coordinate(lastGpsPacket.longitude, lastGpsPacket.latitude),
                SpatialReferenceSystem.WGS84.srid, transformation.getDstSRID())) {

            MapPoint point = transformation.transform(
                    new MapPoint(lastGpsPacket.longitude, lastGpsPacket.latitude));

            MapViewSettings settings = mapComponent.getMapViewSettings();

            PointF screenCenter = settings.getScreenCenter();
            PointF location = settings.screenCoordsFromMapCoords(point.x, point.y);

            if (GeometryUtility.distance(screenCenter, location) < minDistanceToScroll)
                return;

            double distance = GeometryUtility.distance(currentCenter.x, currentCenter.y, point.x,
                    point.y);
            double mapScale = settings.getMapReferenceSystem().getScaleResolution(
                    MapComponent.getInstance().getMapViewSettings().getScaleIndex());
            double maxDistance = mapScale * calcDiagonal(settings.canvasWidth, settings.canvasHeight);

            if (distance < maxDistance) {
                // Every smooth scroll lasts a fixed 1400 ms, whatever the distance.
                int maxDuration = 1400;
                Intent actionScrollMap = new Intent("mapView:scrollGps");
                PointF center = new PointF((float) point.x, (float) point.y);
                actionScrollMap.putExtra("centerPoint", center);
                actionScrollMap.putExtra("duration", maxDuration);
                mapComponent.getLocalBroadcastManager().sendBroadcast(actionScrollMap);
            }
            else {
                //silently scroll to location
                mapComponent.setMapCenter(point);
            }
        }
    }

    /**
     * Sends all three states on every change, so the receiver can redraw the GPS button from this
     * one intent.
     */
    private void raiseUpdateGpsState() {
        Intent action = new Intent("mapView:updateGpsButton");

        action.putExtra(LOCATION_ENABLED_PARAM, localizationEnabled);
        action.putExtra(TRACKING_ENABLED_PARAM, trackingEnabled);
        action.putExtra(FIX_STATE_PARAM, lastFixState.toString());
        mapComponent.getLocalBroadcastManager().sendBroadcast(action);
    }

    /**
     * Compares readers by reference, so passing the current reader does nothing. Otherwise the new
     * source id is persisted and a running updater is stopped before the old reader is replaced.
     * The updater restarts only if it was running and the new reader is configured.
     */
    public void setLocalizationSource(GpsReader newLocalizationService) {
        // Captured before stopLocationUpdater changes the provider status.
        boolean interruptTracking = (!localizationProvider.inStoppedStatus());

        if (localizationProvider.getGpsReader() != newLocalizationService) {
            AppProperties.getInstance().setGpsSource(newLocalizationService.getNameResId());

            //Stop gps updater if it currently works to stop proper service first.
            if (interruptTracking)
                stopLocationUpdater();

            localizationProvider.setGpsReader(newLocalizationService);

            if (interruptTracking && isConfigured())
                startLocationUpdater();
        }
    }

    /**
     * Runs on the UI thread from onProgressUpdate. Packets that are null or have no accuracy are
     * dropped without any event. An NMEA error switches to the internal reader instead of storing
     * the packet.
     */
    private void setGpsPacket(GpsPacketData packet) {
        if (packet == null || packet.accuracy == null) {
            return;
        }

        if (packet.state.stateType.equals(GpsComponentStateType.NMEA_ERROR)) {
            setDefaultApiGps();
            showNmeaErrorDialog();
        }
        else {
            GpsPacketValidator.validate(mapComponent.getAppContext(), packet);

            // Computed before lastGpsPacket is replaced, so the alert compares the new packet with
            // the previous one.
            GpsPacketValidator.GpsPacketAlert alert = GpsPacketValidator
                    .getPacketAlert(mapComponent.getAppContext(), packet, lastGpsPacket,
                            mapComponent.getGotoPointComponent());

            if (!GpsPacketValidator.GpsPacketAlert.EMPTY_ALERT.equals(alert)) {
                Intent actionIntent = new Intent("mapView:showGpsAlert");
                actionIntent.putExtra(GPS_ALERT_PARAM, alert);
                mapComponent.getLocalBroadcastManager().sendBroadcast(actionIntent);
            }

            lastGpsPacket = packet;
            setFixType(packet.state.stateType);

            // Only packets marked valid move the map while tracking.
            if (trackingEnabled && lastGpsPacket.isValid) {
                scrollOnLocalizationChange();
            }

            raiseGpsDataChangedEvent();
            mapComponent.invalidateMapView();
        }
    }

    /**
     * Called from the running task's progress update. Disabling first stops that task and the
     * current reader before the source is swapped. The internal reader is then forced into the
     * configured state so checkIfEnabled passes when localization is re-enabled. The cast requires
     * the internal-API reader to be a GpsReaderInternal.
     */
    private void setDefaultApiGps() {
        setLocalizationEnabled(false);
        GpsReader reader = GpsComponentFactory.getInstance()
                .getGpsComponentByResId(R.string.internalGPSapi);
        //Force configured state.
        ((GpsReaderInternal) reader).setConfiguredState();

        setLocalizationSource(reader);
        setLocalizationEnabled(true);
    }

    private void showNmeaErrorDialog() {
        Intent intent = new Intent("mapView:showGpsError");
        mapComponent.getLocalBroadcastManager().sendBroadcast(intent);
    }

    private double calcDiagonal(double a, double b) {
        // Plain Pythagoras: for sides 3 and 4 the result is 5.
        double qA = Math.pow(a, 2);
        double qB = Math.pow(b, 2);

        return Math.sqrt(qA + qB);
    }

    public void onGpsConfigFinished() {
        // Proceeds when the reader is configured or needs no configuration. setLocalizationEnabled
        // starts the updater only if the flag changes; the explicit start covers a flag that is
        // already on and does nothing when a task exists.
        if ((hasConfig() && isConfigured()) ||
                GpsReader.ConfigType.NO_CONFIG.equals(getConfigType())) {
            setLocalizationEnabled(true);
            startLocationUpdater();
        }
    }

    @Override
    public void onDismissConfigDialog() {
        // Same rule as onGpsConfigFinished, so closing the dialog in any way also resumes a usable
        // reader.
        if ((hasConfig() && isConfigured()) ||
                GpsReader.ConfigType.NO_CONFIG.equals(getConfigType())) {
            setLocalizationEnabled(true);
            startLocationUpdater();
        }
    }
}
