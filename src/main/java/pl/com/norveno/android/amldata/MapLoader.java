/*
 * Runs on a background thread to prepare the map databases, choose which map to show, and start
 * the shared map component at a starting extent and scale taken from the last saved view. run()
 * calls onBeforeLoader, then initDb. Only when initializeDatabases is true, initDb sets up the
 * databases, falls back to the first stored map if the saved selection is missing or invalid, and
 * calls the components initializer. run() then reads the requested map's attribution, saves the
 * selection in AppProperties, computes the start view with getMapLocationParams, starts
 * MapComponent, and reports to the listener. An interrupt seen at either check ends the run with
 * cleanupFinish instead of onLoadFinish.
 */
package pl.com.norveno.android.amldata;

import android.content.Context;
import android.util.Log;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.sql.SQLException;

import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.InitConfigType;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.VectorDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.sld.StyleSet;
import pl.com.norveno.android.tileproviders.BitmapLruCache;

public class MapLoader extends Thread {

    /**
     * Called only from initDb, and only when initializeDatabases is true, after the databases
     * exist and the selected map id and CRS are stored.
     */
    protected final MapComponentsInitializer mapComponentsInitializer;

    public static interface MapComponentsInitializer {
        void initializeMapComponents();
    }

    /**
     * Flaga oznaczająca wczytywanie stylow z sd-karty
     */
    static final boolean LOAD_STYLES_FROM_SD = false;
    static final String TAG = MapLoader.class.getSimpleName();

    /**
     * Debugowanie
     */
    static final boolean DEBUG = false;

    /**
     * A scale of -1 means no scale is carried over from the last view; mapExtent is null only on
     * the first-run path, where no view was saved yet.
     */
    public static class OnLoadFinishArgs {
        public final MapExtent mapExtent;
        public final double estimatedScale;

        public OnLoadFinishArgs(double estimatedScale, MapExtent extent) {
            this.mapExtent = extent;
            this.estimatedScale = estimatedScale;
        }
    }

    /**
     * onLoadFinish gets the CRS id both after a successful load and when a failed lookup keeps the
     * current map; cleanupFinish is called after an interrupt or an IllegalStateException while
     * reading the map.
     */
    public static interface OnLoadFinishListener {
        public void onLoadFinish(int selectedCrsId);

        public void cleanupFinish();

        public void setMapAttribution(String requestedMapAttribution);
    }

    private OnLoadFinishListener loadFinishListener;

    private MapViewBase mapView;

    private final boolean initializeDatabases;
    /**
     * A value of -1 means no map was requested; run() overwrites it with the id returned by
     * initDb.
     */
    private int requestedMapId;
    private final MetaDatabaseHelper helper;


    public MapLoader(MetaDatabaseHelper metaDatabaseHelper, MapViewBase mapView, OnLoadFinishListener loadFinishListener,
                     MapComponentsInitializer mapComponentsInitializer, boolean initializeDatabases, int requestedMapId) {
        this.loadFinishListener = loadFinishListener;
        this.mapView = mapView;
        this.mapComponentsInitializer = mapComponentsInitializer;
        helper = metaDatabaseHelper;
        this.requestedMapId = requestedMapId;
        this.initializeDatabases = initializeDatabases;
    }

    @Override
    public void run() {

        // Bazy danych zainicjalizowane powinny byc przed uruchomieniem
        // map componentu.
        onBeforeLoader(initializeDatabases);
        // initDb can replace the id with the first stored map's id when the saved selection is
        // unusable.
        requestedMapId = initDb(requestedMapId);

        Map selectedMap = null;
        if (requestedMapId != -1) {
            try {
                selectedMap = helper.getDaoFor(Map.class).queryForId(requestedMapId);
                if (selectedMap == null) {
                    // Handled like a failed query, so a started map stays as it is.
                    throw new SQLException("No map with id " + requestedMapId);
                }

                // Attribution comes from the map itself or, if empty, from its first WMS layer;
                // any vector layer attribution is added after a newline, so a null WMS value with
                // vector "B" gives "\nB", and "A" with "B" gives "A\nB".
                String attribution = selectedMap.getAttribution();
                if (StringUtils.isNullOrEmpty(selectedMap.getAttribution())) {
                    attribution = QueryHelper.getAttributionOfFirstLayerByType(helper, selectedMap.getId(), Layer.LayerType.WMS);
                }
                String vectorAttr = QueryHelper.getAnyVectorLayerAttribution(helper, selectedMap.getId());
                if (vectorAttr != null) {
                    if(attribution == null){
                        attribution = "";
                    }
                    attribution += "\n" + vectorAttr;
                }
                loadFinishListener.setMapAttribution(attribution);
            } catch (SQLException e) {
                // With no started component there is no map to keep, so the IllegalStateException
                // leaves run(); the sibling catch below does not handle it.
                if (!mapView.getMapComponent().isStartedComponent()) {
                    throw new IllegalStateException("Cannot initialize map, perhaps you tried downgrading the database?");
                } else {
                    Log.e(TAG, "Cannot load requested map, leaving current: " + e.getMessage());
                    loadFinishListener.onLoadFinish(AppProperties.getInstance().getSelectedMapCrs());
                }
                return;
            } catch (IllegalStateException e) {
                Log.w(TAG, "Error while initializing map: " + e.getMessage());
                loadFinishListener.cleanupFinish();
                return;
            }
        }

        // selectedMap is non-null here, because an id of -1 skips this branch and a failed lookup
        // has already returned; changing the map marks the styles for refresh.
        if (requestedMapId != -1 && requestedMapId != AppProperties.getInstance().getSelectedMapId()) {
            StyleSet.getInstance().setStylesNeedsRefresh(true);
            AppProperties.getInstance().setSelectedMapId(selectedMap.getId());
            AppProperties.getInstance().setSelectedMapCrs(selectedMap.getCrs());
        }

        // Read after the save above, so a newly chosen map's CRS is used for the start view and
        // the component.
        int selectedCrsId = AppProperties.getInstance().getSelectedMapCrs();
        OnLoadFinishArgs args = getMapLocationParams(selectedCrsId);
        // Thread.interrupted() also clears the flag, so the later check only sees an interrupt
        // that arrives after this point.
        if (Thread.interrupted()) {
            loadFinishListener.cleanupFinish();
            return;
        }

        try {
            MapComponent.getInstance().startMap(mapView.getContext().getApplicationContext(), helper, args.mapExtent, args.estimatedScale, selectedCrsId);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Attempted to initialize map with destroyed activity");
        }

        // Pending tasks are run only after the map component has been started
        // and only when the databases were initialized here.
        if (initializeDatabases) {
            mapView.getMapComponent().runPendingTasks();
        }

        if (Thread.interrupted()) {
            loadFinishListener.cleanupFinish();
            return;
        }

        onAfterLoader(initializeDatabases);
        loadFinishListener.onLoadFinish(selectedCrsId);
    }

    /**
     * Empty hook for subclasses, reached only on the successful path, after the map component has
     * been started.
     */
    protected void onAfterLoader(boolean initializeDatabases){}

    /**
     * Empty hook for subclasses, run before any cache or database setup.
     */
    protected void onBeforeLoader(boolean initializeDatabases){}

    private int initDb(int requestedMapId) {

        Context context = mapView.getContext().getApplicationContext();
        // The bitmap cache is set up on every run, even when the databases are not initialized.
        BitmapLruCache.initInstance(context);
        if (initializeDatabases) {
            VectorDatabaseHelper.onVectorDbWasMoved(context);
            // The vector database is copied from assets only for the TMAP config; the meta
            // database is copied for MLAS or TMAP.
            if (InitConfigType.TYPE_TMAP.equals(InitConfigType.getCurrentConfig(context))) {
                VectorDatabaseHelper.createFromAssets(context);
            }
            AMLDatabase.initInstance(context);
            if (InitConfigType.TYPE_MLAS.equals(InitConfigType.getCurrentConfig(context)) || InitConfigType.TYPE_TMAP.equals(InitConfigType.getCurrentConfig(context))) {
                MetaDatabaseHelper.createFromAssets(context);
            }

            AppProperties appProperties = AppProperties.getInstance();
            // requestedMapExist is reached only when map properties are already initialized; an
            // empty map table or any other failure becomes an IllegalStateException that leaves
            // run(), since initDb is called outside run()'s try.
            if (!appProperties.mapPropertiesInitialized() || !requestedMapExist(requestedMapId) || appProperties.getInvalidMapId()) {
                try {
                    Map firstMap = helper.getDaoFor(Map.class).queryForAll().get(0);
                    appProperties.setSelectedMapId(firstMap.getId());
                    appProperties.setSelectedMapCrs(firstMap.getCrs());
                    requestedMapId = firstMap.getId();
                    appProperties.setInvalidMapId(false);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }


            // Needs AMLDatabase to have been initialized above in this method.
            appProperties.setProjectProj4Def(AMLDatabase.getInstance().getProj4StringFor(appProperties.getProjectEpsg()));

            mapComponentsInitializer.initializeMapComponents();
        }
        return requestedMapId;
    }

    /**
     * Database errors are rethrown as IllegalStateException; a missing row returns false.
     */
    private boolean requestedMapExist(int requestedMapId) {
        Map map = null;
        try {
            map = helper.getDaoFor(Map.class).queryForId(requestedMapId);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }

        return map != null;
    }

    /**
     * Zwraca współrzędne ostatniego widoku mapy
     *
     * @return wspolrzedne środka mapy w formacie JTS
     */
    private Point getLastMapCenterPoint() {
        // The saved center is in the CRS of the last shown map (getLastMapSrid), not necessarily
        // the selected one.
        GeometryFactory geometryFactory = new GeometryFactory();
        return geometryFactory.createPoint(new Coordinate(AppProperties.getInstance().getLastMapCenterX(),
                AppProperties.getInstance().getLastMapCenterY()));
    }

    /**
     * Zwraca startowy {@link MapExtent} i skalę dla widoku mapy
     */
    private OnLoadFinishArgs getMapLocationParams(int selectedCrsId) {

        Point startCenter = getLastMapCenterPoint();
        MapPoint startPoint = new MapPoint(startCenter.getX(), startCenter.getY());
        double scale = AppProperties.getInstance().getLastMapScale();

        // Jezeli ostatnia skala mapy wynosi -1.0 (pierwsze uruchomienie mapy)
        // nie ma sensu wykonywać dodatkowych obliczeń.
        if (scale == -1.0) {
            return new OnLoadFinishArgs(-1, null);
        } else {
            int lastMapCrs = AppProperties.getInstance().getLastMapSrid();
            double estimatedScale = scale;

            // wykonaj transformację jeżeli układ rysowanej mapy różni
            // się od układu mapy, z której korzystał użytkownik
            MapExtent mapExtent = null;
            // Transform if another CRS was selected
            if (lastMapCrs != selectedCrsId) {
                SRSTransformation srsTransform = new SRSTransformation(pickSRS(lastMapCrs), pickSRS(selectedCrsId));
                try {
                    startPoint = srsTransform.transform(startPoint);
                    Point startPointJts = JtsGeometryHelper.createPoint(startPoint);
                    if (ReferenceSystemCompatibility.isMapPointCorrect(startPointJts)
                        && ReferenceSystemCompatibility.isGeometryInMapExtent(startPointJts, selectedCrsId)) {
                        estimatedScale = getEstimatedScale(srsTransform, startCenter, scale);
                    } else {
                        estimatedScale = -1;
                        mapExtent = SpatialReferenceSystem.findBySRID(selectedCrsId).getFullExtent();
                    }
                } catch (IllegalStateException e) {
                    estimatedScale = -1;
                    mapExtent = SpatialReferenceSystem.findBySRID(selectedCrsId).getFullExtent();
                }
            }
            // A 2-unit box around the start point, e.g. center (500000, 300000) gives (499999,
            // 299999, 500001, 300001).
            if (mapExtent == null) {
                mapExtent = new MapExtent(startPoint.x - 1.0, startPoint.y - 1.0, startPoint.x + 1.0, startPoint.y + 1.0);
            }

            return new OnLoadFinishArgs(estimatedScale, mapExtent);
        }
    }

    /**
     * Metoda wyliczająca skalę Mapy w układzie docelowym biorąc za wzór skalę ostatnio używaną przez użytkownika w
     * innym układzie współrzędnych. Wyliczenie skali opiera się na przekształceniu odcinka 256px o skali scale
     * z układu źródłowego do układu docelowego.
     *
     * @param startPoint
     *            współrzędne początkowe
     * @param scale
     *            skala startowa
     *
     * @return skala dla obiektu Android Map w nowym układzie współrzędnych
     */
    private double getEstimatedScale(SRSTransformation srsTransformation, Point startPoint, double scale) {
        // Measures one 256-pixel tile width in source units and transforms that segment, so scale
        // 2 gives a 512-unit line; if it becomes 1024 units long in the target CRS, the result is
        // 4 per pixel.
        double tileRealLength = scale * 256;// długość boku kafla

        GeometryFactory geometryFactory = new GeometryFactory();

        Coordinate[] coordinates = new Coordinate[2];
        // startPoint is the untransformed center, so the segment starts in the source CRS that the
        // transformation expects.
        coordinates[0] = JtsGeometryHelper.createCoordinate(startPoint);
        coordinates[1] = new Coordinate((startPoint.getX() + tileRealLength), startPoint.getY());

        LineString srcLine = geometryFactory.createLineString(coordinates);
        LineString dstLine = srsTransformation.getTransformation().transform(srcLine);

        return dstLine.getLength() / 256;
    }

    private SpatialReferenceSystem pickSRS(int referenceSystemId) {
        return SpatialReferenceSystem.findBySRID(referenceSystemId);
    }
}
