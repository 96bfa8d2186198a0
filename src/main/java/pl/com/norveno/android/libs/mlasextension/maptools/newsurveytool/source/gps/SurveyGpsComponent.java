/*
 * Turns GPS fixes from the shared map GPS component into survey points in a chosen reference
 * system. A request can ask for a single point, a stream of points spaced in time, or one point
 * averaged from several fixes. The constructor starts the GPS component and subscribes to its
 * property changes and data callbacks. Each data callback re-reads the interval and averaging
 * settings, drops invalid fixes and those that do not fit the return system, and routes the rest
 * by the current mode; a null mode ignores them. Results, progress, haptic cues and connection
 * state go to one listener, and recycle stops the component and unsubscribes.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.gps;

import android.os.Bundle;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.gps.GpsQualityProperties;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.rangefinder.SurveyToolState;

public class SurveyGpsComponent implements PropertyChangeListener, GpsMapComponent.GpsDataChangedListener {

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
     */
    private static final String GPS_COMPONENT_MODE_KEY = "gpsComponentModeKey";
    private static final String INTERVAL_COUNTER_KEY = "intervalCounterKey";
    private static final String AVERAGED_COUNTER_KEY = "averagedCounterKey";
    private static final String AVERAGED_PAUSED_STATE_KEY = "averagedPausedStateKey";

    /**
     * Minimum spacing between accepted fixes in milliseconds, refreshed on every data callback
     * from the interval setting times 1000, so a setting of 5 gives 5000.
     */
    private int pointFromGpsInterval;
    /**
     * Number of fixes an averaged point needs, refreshed from settings on every data callback.
     */
    private int pointsAveraged;

    /**
     * Every call on this listener comes from the data callback path or from propertyChange.
     */
    public interface SurveyGpsComponentListener {
        /**
         * fromInterval is true only for points produced in continuous mode.
         */
        public void onNewPoint(Coordinate coordinate, boolean fromInterval);

        /**
         * Sent after every averaged-mode fix with the running count and the target; once the point
         * has been produced both arguments equal the target.
         */
        public void averagedPointsUpdate(int currentPoints, int pointsAveraged);

        public void onGpsStateChange(SurveyToolState state);

        public void hapticNotify(HapticFeedback.NotificationEvents notificationEvent);
    }

    /**
     * Last emitted continuous-mode point and its time; null until the first fix of a continuous
     * request.
     */
    private IntervalPoint intervalGpsPoint = null;
    /**
     * Fixes gathered for the current averaged point; kept while averaging is paused so it can
     * resume, cleared when the point is produced or requests are cancelled.
     */
    private AveragedPoints averagedPoints = null;

    private boolean isAveragingPaused = false;
    /**
     * Active request kind; null means incoming fixes are ignored.
     */
    private GpsComponentMode surveySourceGpsMode = null;

    private SurveyGpsComponentListener listener;

    private GpsMapComponent gpsMapComponent = null;
    /**
     * SRID that produced coordinates are transformed into; fixes arrive as WGS84 longitude and
     * latitude.
     */
    private int returnSrid;

    public SurveyGpsComponent(SurveyGpsComponentListener listener, int returnSrid) {
        super();

        this.gpsMapComponent = MapComponent.getInstance().getGpsComponent();
        this.gpsMapComponent.startComponent(MapComponent.getInstance().getAppContext());
        this.gpsMapComponent.addPropertyChangeListener(this);
        this.gpsMapComponent.registerGpsDataChangedListener(this);

        this.returnSrid = returnSrid;
        this.listener = listener;

        // Shows a toast at once if localization is off; the listener gets a state callback only on
        // later changes.
        checkGpsStatus();
    }

    /**
     * Saves only what is set: the mode as its enum name, interval and averaged state as
     * Parcelables, and the paused flag only alongside an averaged collection.
     */
    public void onSaveInstanceState(Bundle outBundle) {
        if (surveySourceGpsMode != null) {
            outBundle.putString(GPS_COMPONENT_MODE_KEY, surveySourceGpsMode.toString());
        }
        if (intervalGpsPoint != null) {
            outBundle.putParcelable(INTERVAL_COUNTER_KEY, intervalGpsPoint);
        }
        if (averagedPoints != null) {
            outBundle.putParcelable(AVERAGED_COUNTER_KEY, averagedPoints);
            outBundle.putBoolean(AVERAGED_PAUSED_STATE_KEY, isAveragingPaused);
        }
    }

    /**
     * Averaged state is restored before the mode because the mode is skipped when averaging was
     * paused; without the averaged key the paused flag keeps its current value.
     */
    public void onRestoreInstanceState(Bundle inState) {
        if (inState.containsKey(INTERVAL_COUNTER_KEY)) {
            intervalGpsPoint = inState.getParcelable(INTERVAL_COUNTER_KEY);
        }
        if (inState.containsKey(AVERAGED_COUNTER_KEY)) {
            averagedPoints = inState.getParcelable(AVERAGED_COUNTER_KEY);
            isAveragingPaused = inState.getBoolean(AVERAGED_PAUSED_STATE_KEY);
        }
        if (inState.containsKey(GPS_COMPONENT_MODE_KEY) && !isAveragingPaused) {
            surveySourceGpsMode = GpsComponentMode.valueOf(inState.getString(GPS_COMPONENT_MODE_KEY));
        }
    }

    public void updateReturnSrid(int returnSrid) {
        this.returnSrid = returnSrid;
    }

    public void requestSinglePoint() {
        surveySourceGpsMode = GpsComponentMode.SINGLE;
    }

    public void requestAveragedPoint() {
        surveySourceGpsMode = GpsComponentMode.AVERAGED;
    }

    /**
     * Returns the average of the fixes gathered so far in returnSrid, or null if no collection
     * exists, and then clears all requests and collected state.
     */
    public Coordinate cancelAveragedRequest() {
        Coordinate point = null;
        if (averagedPoints != null) {
            point = averagedPoints.getAveragePoint(returnSrid);
        }
        cancelAllRequests();
        return point;
    }

    public void requestContinuousPoints() {
        surveySourceGpsMode = GpsComponentMode.CONTINUOUS;
    }

    /**
     * Stops consuming fixes but keeps the collected ones, so resumeAveraging continues the same
     * average.
     */
    public void pauseAveraging() {
        isAveragingPaused = true;
        surveySourceGpsMode = null;
    }

    public void resumeAveraging() {
        isAveragingPaused = false;
        requestAveragedPoint();
    }

    /**
     * True only when a paused request still holds collected fixes.
     */
    public boolean canResumeAveraging() {
        return averagedPoints != null && isAveragingPaused;
    }

    /**
     * Resets the mode and both collections; the paused flag is left unchanged.
     */
    public void cancelAllRequests() {
        surveySourceGpsMode = null;
        intervalGpsPoint = null;
        averagedPoints = null;
    }

    private int getMeasurementPointsToAverage() {
        return GpsQualityProperties.getGpsAvgPoints(MapComponent.getInstance().getAppContext());
    }

    private int getMeasurementIntervalTime() {
        return GpsQualityProperties.getGpsInterval(MapComponent.getInstance().getAppContext());
    }

    /**
     * Clears requests, stops the GPS component and removes both subscriptions; nothing in this
     * class registers them again.
     */
    public void recycle() {
        cancelAllRequests();
        gpsMapComponent.stopComponent();
        gpsMapComponent.removePropertyChangeListener(this);
        gpsMapComponent.unregisterGpsDataChangedListener(this);
    }

    public void checkGpsStatus() {
        if (!isLocalizationEnabled()) {
            Toast.makeText(MapComponent.getInstance().getAppContext(),
                    R.string.gps_measurment_localization_disabled, Toast.LENGTH_LONG).show();
        }
    }

    public boolean isLocalizationEnabled() {
        return gpsMapComponent != null ? gpsMapComponent.isLocalizationEnabled() : false;
    }

    /**
     * Reacts only to localizationEnabled: warns by toast if it is now off and reports CONNECTED or
     * DISCONNECTED to the listener.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("localizationEnabled")) {
            checkGpsStatus();
            listener.onGpsStateChange(isLocalizationEnabled() ? SurveyToolState.CONNECTED
                    : SurveyToolState.DISCONNECTED);
        }
    }

    @Override public void onStartUpdatingGps() {

    }

    @Override
    public void onDataChanged(GpsMapComponent gpsComponent) {
        GpsPacketData data = gpsComponent.getLastGpsPacket();
        // Settings are read before dispatch, so the interval and target are set before any mode
        // uses them and changes apply from the next fix.
        updateProperties();
        if (data != null && data.isValid) {
            // JTS x is longitude and y is latitude.
            Coordinate coordinate = new Coordinate(data.longitude, data.latitude);

            // Fixes that do not fit returnSrid are dropped silently in every mode.
            if (ReferenceSystemCompatibility.checkIfPointFitsReferenceSystem(coordinate,
                    SpatialReferenceSystem.WGS84.srid,
                    returnSrid)) {
                newGpsPacket(data);
            }
        }
    }

    @Override public void onStopUpdatingGps() {

    }

    /**
     * Dispatches a validated fix according to the active request.
     */
    private void newGpsPacket(GpsPacketData gpsPacket) {
        if (this.surveySourceGpsMode != null) {
            switch (surveySourceGpsMode) {
                // A single request takes the first accepted fix, transforms it and ends the
                // request.
                case SINGLE:
                    SRSTransformation transformation = new SRSTransformation(
                            SpatialReferenceSystem.WGS84.srid, returnSrid);
                    listener.onNewPoint(transformation.getTransformation()
                            .transform(new Coordinate(gpsPacket.longitude, gpsPacket.latitude)), false);
                    cancelAllRequests();
                    break;
                case CONTINUOUS:
                    newIntervalPoint(gpsPacket);
                    break;
                case AVERAGED:
                    newAveragedPoint(gpsPacket);
                    break;
            }
        }
    }

    /**
     * The first fix of a continuous request is emitted at once; later ones only when at least
     * pointFromGpsInterval ms of wall-clock time separate now from the stored point's time. With
     * 5000 ms, a fix 3 s later is skipped and one 5 s later is emitted and becomes the new
     * reference.
     */
    private void newIntervalPoint(GpsPacketData gpsPacket) {
        SRSTransformation transformation = new SRSTransformation(
                SpatialReferenceSystem.WGS84.srid, returnSrid);
        if (intervalGpsPoint == null) {
            intervalGpsPoint = new IntervalPoint(
                    transformation.getTransformation()
                            .transform(new Coordinate(gpsPacket.longitude, gpsPacket.latitude)),
                    gpsPacket.locationTime);
            listener.onNewPoint(transformation.getTransformation()
                    .transform(new Coordinate(gpsPacket.longitude, gpsPacket.latitude)), true);
        } else if (System.currentTimeMillis()
                - intervalGpsPoint.timeOfLastPoint >= pointFromGpsInterval) {
            intervalGpsPoint = new IntervalPoint(
                    transformation.getTransformation()
                            .transform(new Coordinate(gpsPacket.longitude, gpsPacket.latitude)),
                    gpsPacket.locationTime);
            listener.onNewPoint(transformation.getTransformation()
                    .transform(new Coordinate(gpsPacket.longitude, gpsPacket.latitude)), true);
        }
    }

    /**
     * True with two or more collected fixes; false when no collection exists.
     */
    public boolean enoughPointsToAverage() {
        return averagedPoints != null && averagedPoints.getNumberOfPoints() >= 2;
    }

    /**
     * The first fix starts a collection; later fixes are added only after the interval has passed.
     */
    private void newAveragedPoint(GpsPacketData gpsPacket) {
        if (averagedPoints == null) {
            averagedPoints = new AveragedPoints(gpsPacket);
            listener.hapticNotify(HapticFeedback.NotificationEvents.NEW_AVERAGED_POINT);
        } else if (System.currentTimeMillis()
                - averagedPoints.getTimeOfLastPoint() >= pointFromGpsInterval) {
            // Coordinates are stored in WGS84; getAveragePoint(returnSrid) converts the result
            // when it is produced.
            averagedPoints.addPoint(new Coordinate(gpsPacket.longitude, gpsPacket.latitude),
                    gpsPacket.locationTime);
            // Reaching the target produces the point: with a target of 3, the fix that makes the
            // count 3 emits the average and clears the collection.
            if (averagedPoints.getNumberOfPoints() == pointsAveraged) {
                //dodaj
                addAveragedPoint();
            } else if (averagedPoints.getNumberOfPoints() >= pointsAveraged) {
                // A count already above the target, as when the averaging setting is lowered
                // mid-collection, also produces the point and adds a toast.
                addAveragedPoint();
                Toast.makeText(MapComponent.getInstance().getAppContext(),
                        R.string.gps_measurment_averaged_vertex_inserted, Toast.LENGTH_LONG).show();
            } else {
                listener.hapticNotify(HapticFeedback.NotificationEvents.NEW_AVERAGED_POINT);
            }
        }

        // After a point is produced the collection is null, so progress is reported as target of
        // target.
        if (averagedPoints != null) {
            listener.averagedPointsUpdate(averagedPoints.getNumberOfPoints(), pointsAveraged);
        } else {
            listener.averagedPointsUpdate(pointsAveraged, pointsAveraged);
        }
    }

    /**
     * Emits the average in returnSrid and ends the request.
     */
    private void addAveragedPoint() {
        listener.onNewPoint(averagedPoints.getAveragePoint(returnSrid), false);
        averagedPoints = null;
        cancelAllRequests();
    }

    private void updateProperties() {
        this.pointsAveraged = getMeasurementPointsToAverage();
        // The interval setting is treated as seconds and converted to milliseconds to match
        // currentTimeMillis differences.
        this.pointFromGpsInterval = getMeasurementIntervalTime() * 1000;
    }

    private enum GpsComponentMode {
        SINGLE,
        AVERAGED,
        CONTINUOUS
    }

}
