package pl.com.norveno.android.mapview;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.geo.AMLMap;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.OSMMap;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.WGSMap;
import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.commons.MapPerspective;

public class MapViewSettings extends MapPerspective {
    @SuppressWarnings("unused")
    static final boolean DEBUG = false;

    private static final double HALF_OF_ONE_KILOMETER = 250;

    /** Log tag */
    static final String TAG = MapViewSettings.class.getSimpleName();

    /**
     * Supported map reference systems, keyed by SRID.
     */
    private static final SparseArray<MapReferenceSystem> MAP_REFERENCE_SYSTEMS;

    private final ArrayList<OnRealCenterChangeListener> onRealCenterChangeListeners = new ArrayList<>();
    private final ArrayList<OnScaleChangeListener> onScaleChangeListeners = new ArrayList<>();
    private TileUrl centerTile;
    private int xTiles;
    private int yTiles;
    public final float xdpi;
    public final DisplayMetrics metrics;
    public final int tileSize;
    public final int metaTileSize;
    private MapPoint realCenter;
    private int scaleIndex;
    private double mapResolution;
    private double tileActualSize;
    private final SRSTransformation meterToRealTransform;
    private final MapReferenceSystem mapSystem;

    static {
        MAP_REFERENCE_SYSTEMS = new SparseArray<>();
        // SRID lookup table. The Google SRID maps to a system built on the OpenStreetMap reference
        // system, like the OpenStreetMap entry.
        MAP_REFERENCE_SYSTEMS.put(SpatialReferenceSystem.PL1992.getSRID(),
                new AMLMap(18));
        MAP_REFERENCE_SYSTEMS.put(SpatialReferenceSystem.OpenStreetMap
                        .getSRID(),
                new OSMMap(SpatialReferenceSystem.OpenStreetMap, 24));
        MAP_REFERENCE_SYSTEMS.put(SpatialReferenceSystem.Google.getSRID(),
                new OSMMap(SpatialReferenceSystem.OpenStreetMap, 24)
        );
        MAP_REFERENCE_SYSTEMS.put(SpatialReferenceSystem.WGS84.getSRID(),
                new WGSMap(24));
    }


    /**
     * Builds settings without a reference system: mapSystem stays null and tiles are not counted,
     * so methods reading the reference system throw NullPointerException until settings are
     * derived with the (orig, mapRefSys) constructor.
     */
    public MapViewSettings(final float xDpi,
                           final DisplayMetrics metrics, final int canvasWidth,
                           final int canvasHeight) {
        super(new MapExtent(), canvasWidth, canvasHeight);
        // Checked after super because the super call must come first.
        if (canvasWidth <= 0)
            throw new IllegalArgumentException(
                    "Canvas cannot have non-positive width.");
        if (canvasHeight <= 0)
            throw new IllegalArgumentException(
                    "Canvas cannot have non-positive height.");

        this.xdpi = xDpi;
        this.metrics = metrics;
        this.tileSize = 256;

        this.metaTileSize = getMetaTileSize();

        // (-1, -1) marks an unset center; see isInitialized.
        realCenter = new MapPoint(-1, -1);
        scaleIndex = 0;
        mapResolution = 0;

        meterToRealTransform = null;
        mapSystem = null;
    }

    /**
     * Create new settings object based on the given settings, but using new
     * canvas size.
     *
     * @param orig         Settings to base off.
     * @param xdpi
     * @param metrics
     * @param canvasWidth
     * @param canvasHeight
     */
    public MapViewSettings(MapViewSettings orig, float xdpi,
                           final DisplayMetrics metrics, final int canvasWidth,
                           final int canvasHeight) {
        // Keeps orig's reference system, center and scale and swaps only canvas and display
        // values. Canvas size is not validated here, and listeners are not carried over, so the
        // scale event raised by recountTiles reaches none.
        super(orig.getMapExtent(), canvasWidth, canvasHeight);

        mapSystem = orig.mapSystem;

        this.xdpi = xdpi;
        this.metrics = metrics;
        this.tileSize = 256;

        this.metaTileSize = getMetaTileSize();

        this.realCenter = new MapPoint(orig.realCenter);
        this.scaleIndex = orig.scaleIndex;
        this.mapResolution = orig.mapResolution;
        // Null when the map is already in PL1992, where meter offsets are used as map offsets
        // unchanged.
        this.meterToRealTransform = mapSystem.getSRS() != SpatialReferenceSystem
                .PL1992 ? new SRSTransformation(SpatialReferenceSystem.PL1992,
                mapSystem.getSRS()) : null;
        recountTiles();
        currentExtent = calculateMapExtent();
    }

    /**
     * Create new settings object based on the given settings. The new settings
     * will use the given
     * <code>mapRefSys</code> reference system.
     */
    public MapViewSettings(MapViewSettings orig, MapReferenceSystem mapRefSys) {
        // Switches to mapRefSys and resets the center to unset and the scale to 0. mapResolution
        // stays 0, so screen conversions yield 0 until a scale is set; setScaleIndex(0) changes
        // nothing here because the index already is 0.
        super(orig.getMapExtent(), orig.canvasWidth, orig.canvasHeight);

        this.mapSystem = mapRefSys;

        this.xdpi = orig.xdpi;
        this.metrics = orig.metrics;
        this.tileSize = 256;

        this.metaTileSize = getMetaTileSize();

        this.realCenter = new MapPoint(-1, -1);
        this.scaleIndex = 0;
        this.mapResolution = 0;
        this.meterToRealTransform = mapSystem.getSRS() != SpatialReferenceSystem
                .PL1992 ? new SRSTransformation(SpatialReferenceSystem.PL1992,
                mapSystem.getSRS()) : null;
        recountTiles();
        currentExtent = calculateMapExtent();
    }

    /**
     * Gets meta tile size based on device capabilities. For more powerful
     * devices 4 will be returned, for weaker ones 2.
     *
     * @return Meta tile size value for this device.
     */
    public static int getMetaTileSize() {
        int size;

        // A memory class of exactly 100 still gives 2.
        if (DeviceMemoryClass.getInstance().getMemoryClass() > 100)
            size = 4;
        else
            size = 2;

        return size;
    }

    /**
     * Tests if Map Center has real coordinates set.
     */
    public boolean isInitialized() {
        // Either coordinate at -1 counts as unset, so a real center on x = -1 or y = -1 also reads
        // as uninitialized.
        return realCenter.x != -1 && realCenter.y != -1;
    }

    /**
     * Gets the spatial reference system used in this settings.
     */
    public MapReferenceSystem getMapReferenceSystem() {
        return mapSystem;
    }

    /**
     * Get map extent of canvas.
     */
    public MapExtent getMapExtentOfCanvas() {
        // Same extent as calculateMapExtent, but the projection matrix is left untouched.
        final double halfRealWidth = mapOffsetFromScreenOffset(canvasWidth) / 2;
        final double halfRealHeight = mapOffsetFromScreenOffset(canvasHeight) / 2;

        return new MapExtent(realCenter.x - halfRealWidth, realCenter.y
                - halfRealHeight, realCenter.x + halfRealWidth, realCenter.y
                + halfRealHeight);
    }

    /**
     * Gets Real Map Coordinates of Map Center.
     */
    public MapPoint getMapCenter() {
        // Returns the held instance, not a copy.
        return realCenter;
    }

    public PointF getOffsetFromScreenCenter(float screenX, float screenY) {
        // Positive when the point lies left of or above the center.
        return new PointF(canvasWidth / 2.f - screenX, canvasHeight / 2.f
                - screenY);
    }

    /**
     * Gets current scale index.
     */
    public int getScaleIndex() {
        return scaleIndex;
    }

    /**
     * Gets position of Map View Center in Screen Coordinates.
     */
    public PointF getScreenCenter() {
        return new PointF(canvasWidth / 2.f, canvasHeight / 2.f);
    }

    /**
     * Transform Screen Coordinates (pixels) to Real Map Coordinates(meters)
     */
    public MapPoint mapCoordsFromScreenCoords(final float x, final float y) {
        PointF screenCenter = getScreenCenter();
        float moveX = x - screenCenter.x;
        float moveY = y - screenCenter.y;
        // Screen y grows downward and map y upward, hence the subtraction. Example: 800 x 600
        // canvas, 2 units per pixel, center (1000, 5000): pixel (500, 200) gives (1200, 5200).
        return new MapPoint(realCenter.x
                + mapOffsetFromScreenOffset(moveX), realCenter.y
                - mapOffsetFromScreenOffset(moveY));
    }

    public MapPoint mapCoordsFromScreenCoords(final PointF point) {
        return mapCoordsFromScreenCoords(point.x, point.y);
    }

    /**
     * Transform meter offset value to map offset value.
     */
    public double mapOffsetFromMeterOffset(double meterOffset) {
        // Converts the horizontal vector (meterOffset, 0) from PL1992 into the map system and
        // keeps its x part.
        return meterToRealTransform != null ? meterToRealTransform
                .transformVector(new MapPoint(meterOffset, 0)).x : meterOffset;
    }

    /**
     * @return Distance on the Screen Canvas (transformed to
     * real-map-coordinates).
     */
    public double mapOffsetFromScreenOffset(float screenOffset) {
        // getScaleResolution is map units per pixel; mapResolution is its reciprocal.
        return screenOffset * mapSystem.getScaleResolution(scaleIndex);
    }

    /**
     * Transform Real Map Coordinates(meters) to Screen Coordinates(pixels).
     *
     * @param x Real map x
     * @param y Real map y
     * @return Screen coordinates
     */
    public PointF screenCoordsFromMapCoords(double x, double y) {
        // roznica pomiedzy punktem kraw. mapy i centrum mapy
        int res = scaleIndex;

        // canvasWidth / 2 is integer division, so an odd width drops half a pixel. This is the map
        // x of the canvas's left edge; below is the map y of its top edge.
        double krawedzL = realCenter.x - canvasWidth / 2
                * mapSystem.getScaleResolution(res);
        double krawedzD = realCenter.y + canvasHeight / 2
                * mapSystem.getScaleResolution(res);

        // mapResolution is pixels per map unit and is only updated by setScaleIndex and
        // setMapCenterAndScaleIndex; the edges above use the reference system's resolution
        // directly.
        double screenX = (x - krawedzL) * mapResolution;
        double screenY = (krawedzD - y) * mapResolution;

        return new PointF((float) screenX, (float) screenY);
    }

    /**
     * Gets screen offset for map tile meta tile.
     */
    public Rect getScreenOffsetOfChildMetaTile(TileUrl childTile,
                                               TileUrl parentTile, int metaTileSize) {
        return getScreenOffsetWithTileSize(childTile, parentTile, tileSize
                * metaTileSize);
    }

    private Rect getScreenOffsetWithTileSize(TileUrl childTile,
                                             TileUrl parentTile, int screenTileSize) {
        // rescalowanie
        int ratio = (int) Math.pow(2, childTile.getZoom()
                - parentTile.getZoom());

        // przesunięcie względem rodzica
        int xOffset = childTile.getTileX() % ratio;
        int yOffset = mapSystem.getVerticalTilesAlignment()
                ? ratio - 1 - childTile.getTileY() % ratio
                : childTile.getTileY() % ratio;

        // Example: child zoom 5, parent zoom 3, ratio 4, child x 13 gives offset 1 and, with
        // 256-pixel tiles, the span 64 to 128. With bottom-up rows, y offsets are flipped to count
        // from the parent's top.
        int xScreenRatio = (int) ((float) (screenTileSize * xOffset) / ratio);
        int yScreenRatio = (int) ((float) (screenTileSize * yOffset) / ratio);

        int xEndScreenRatio = (int) ((float) (screenTileSize * (xOffset + 1)) / ratio);
        int yEndScreenRatio = (int) ((float) (screenTileSize * (yOffset + 1)) / ratio);

        return new Rect(xScreenRatio, yScreenRatio, xEndScreenRatio,
                yEndScreenRatio);
    }

    /**
     * Gets screen offset for map child tile.
     */
    public Rect getScreenOffsetOfChildTile(TileUrl childTile,
                                           TileUrl parentTile) {
        return getScreenOffsetWithTileSize(childTile, parentTile, tileSize);
    }

    /**
     * Get Canvas Point of Tile Upper-Left corner.
     */
    public Point screenCoordsOfTile(final int xIndex, final int yIndex,
                                    final double xReal, final double yReal) {

        final double scaleResolution = mapSystem.getScaleResolution(scaleIndex);
        // Measured from xReal and yReal as given, not from the held center, and relative to the
        // full extent's minimum corner.
        final double leftScreenEdge = xReal - mapSystem.getFullExtent().getMinX() - canvasWidth / 2 * scaleResolution;
        final double leftTileOffset = (xIndex * tileActualSize - leftScreenEdge) * mapResolution;

        final double topTileOffset;
        // Bottom-up rows: a tile's top edge lies (yIndex + 1) tile lengths above minY.
        if (mapSystem.getVerticalTilesAlignment()) {
            final double topScreenEdge = yReal - mapSystem.getFullExtent().getMinY() + canvasHeight / 2 * scaleResolution;
            topTileOffset = (topScreenEdge - (yIndex + 1) * tileActualSize) / scaleResolution;

        } else {
            final double topScreenEdge = (mapSystem.getFullExtent().getMaxY() - yReal) - canvasHeight / 2 * scaleResolution;
            topTileOffset = (yIndex * tileActualSize - topScreenEdge) * mapResolution;
        }
        return new Point((int) Math.round(leftTileOffset), (int) Math.round(topTileOffset));
    }

    /**
     * @return Screen distance for given map offset.
     */
    public double screenOffsetFromMapOffset(double realOffset) {
        return mapResolution * realOffset;
    }

    /**
     * @return Screen distance for given meter offset.
     */
    public double screenOffsetFromMeterOffset(double meterOffset) {
        return screenOffsetFromMapOffset(mapOffsetFromMeterOffset(meterOffset));
    }

    /**
     * Sets Map Center. Trying to set map center outside the available
     * projection extent will discard the request.
     *
     * @return Returns true if the value was different and has been actually
     * changed, returns false otherwise.
     */
    public boolean setMapCenter(double x, double y) {
        // Repeating the current center returns false and notifies nobody. Bounds are inclusive: a
        // center exactly on the full extent's edge is accepted.
        if (realCenter.x != x || realCenter.y != y) {

            if (x > mapSystem.getFullExtent().getMaxX())
                return false;

            if (x < mapSystem.getFullExtent().getMinX())
                return false;

            if (y < mapSystem.getFullExtent().getMinY())
                return false;

            if (y > mapSystem.getFullExtent().getMaxY())
                return false;

            realCenter = new MapPoint(x, y);
            // recountTiles also raises onScaleChange though the scale is unchanged; center
            // listeners fire last, after the extent is updated.
            recountTiles();
            currentExtent = calculateMapExtent();

            raiseOnRealCenterChange(realCenter);

            return true;
        } else
            return false;
    }

    /**
     * Sets both real center and scale index at one go. Sets real center and
     * scale index and notifies listeners, but only if realCenter or scaleIndex
     * are actually different than those saved. The new center is not checked
     * against the data extent.
     *
     * @return Returns true if the values were different and current state
     * has been changed, returns false otherwise.
     */
    public boolean setMapCenterAndScaleIndex(double x, double y,
                                             int scaleIndex) {
        // Unlike setScaleIndex, neither the index range nor the full extent is checked here.
        // Center listeners fire even when only the scale changed.
        if (realCenter.x != x || realCenter.y != y
                || this.scaleIndex != scaleIndex) {
            // this will set realCenter and recount perspective
            realCenter = new MapPoint(x, y);

            this.scaleIndex = scaleIndex;

            // recount mapResolution and cast refresh
            mapResolution = 1.0 / mapSystem.getScaleResolution(scaleIndex);

            recountTiles();
            currentExtent = calculateMapExtent();

            raiseOnRealCenterChange(realCenter);

            return true;
        } else
            return false;
    }

    /**
     * Sets scale index.The limits are checked against maximum scale index. If
     * the given index is outside the allowed range, an exception will be throw.
     */
    public void setScaleIndex(int res) {
        if (scaleIndex != res) {
            // Valid indices are 0 to getMaxScaleIndex() inclusive. Only scale listeners are
            // notified, through recountTiles.
            if (res < 0 || res > mapSystem.getMaxScaleIndex())
                throw new IllegalArgumentException(String.format(
                        "New scale index (%d) is out of range", res));

            scaleIndex = res;

            // recount mapResolution and cast refresh
            mapResolution = 1.0 / mapSystem.getScaleResolution(scaleIndex);

            currentExtent = calculateMapExtent();
            recountTiles();
        }
    }

    /**
     * Gets tile under map center.
     */
    public TileUrl getCenterTile() {
        return centerTile;
    }

    public static double calculateResolutionFromMetaTileWidth(
            final double metaTileWidth) {
        // Example: a meta tile width of 1024 with meta size 4 gives 256.
        return metaTileWidth / getMetaTileSize();
    }

    /**
     * Calculates map extent for the given tile url.
     */
    public MapExtent calculateExtentOfTile(TileUrl url) {
        final MapExtent tileExtent = new MapExtent();
        // Zoom levels are used as scale indices: a tile's edge is tileSize pixels at the
        // resolution of its zoom.
        final double tileActualSize = tileSize
                * mapSystem.getScaleResolution(url.getZoom());

        // Bottom-up rows start at minY; top-down rows hang from maxY, so row y's bottom lies y + 1
        // tile lengths below it.
        if (mapSystem.getVerticalTilesAlignment())
            tileExtent.setMinY(mapSystem.getFullExtent().getMinY() +
                    url.getTileY() * tileActualSize);
        else
            tileExtent.setMinY(mapSystem.getFullExtent().getMaxY() -
                    ((url.getTileY() + 1) * tileActualSize));

        tileExtent.setMinX(url.getTileX() * tileActualSize
                + mapSystem.getFullExtent().getMinX());
        tileExtent.setMaxX(tileExtent.getMinX() + tileActualSize);
        tileExtent.setMaxY(tileExtent.getMinY() + tileActualSize);
        return tileExtent;
    }

    /**
     * Calculate how many tiles are needed to cover one screen dimension.
     *
     * @return The number of tiles to cover one screen dimension.
     */
    private int tilesInScreenWidth(int screenWidth) {
        final double width = screenWidth * 1.5;
        return (int) Math.ceil(width / tileSize);
    }

    private int tilesInScreenHeight(int screenHeight) {
        final double height = screenHeight * 1.5;
        return (int) Math.ceil(height / tileSize);
    }

    public int getYTilesCount() {
        // Truncates, so a partial row is not counted.
        return (int) ((mapSystem.getFullExtent().getMaxY() - mapSystem
                .getFullExtent().getMinY()) * mapResolution / tileSize);
    }

    /**
     * Calculates tile url from meta tile url with given x and y offsets (offset
     * in meta tile).
     */
    public TileUrl calculateTileUrlFromMetaTile(TileUrl metaTileUrl,
                                                int xOffset, int yOffset, int metaTileSize) {
        // With bottom-up rows, offset 0 counts from the meta tile's top, so it maps to the highest
        // row inside it. Example: meta size 4, meta y 2, yOffset 0 gives row 11; top-down rows
        // give 8.
        return mapSystem.getVerticalTilesAlignment() ? new TileUrl(
                metaTileUrl.getZoom(), metaTileUrl.getTileX()
                * metaTileSize + xOffset, metaTileUrl.getTileY()
                * metaTileSize
                + (metaTileSize - (yOffset + 1)))
                : new TileUrl(metaTileUrl.getZoom(), metaTileUrl.getTileX()
                * metaTileSize + xOffset, metaTileUrl.getTileY()
                * metaTileSize + yOffset);
    }

    public TileUrl calculateParentTileUrlFromTile(final TileUrl tileUrl, final int targetZoomLevel) {
        TileUrl url;

        if (targetZoomLevel > tileUrl.getZoom()) {
            url = null;
        } else {
            // Integer division truncates toward zero. Example: zoom 5 to 3, ratio 4, x 13 gives 3.
            // A target deeper than the tile yields null.
            int ratio = (int) (Math.pow(2, tileUrl.getZoom() - targetZoomLevel));
            url = new TileUrl(targetZoomLevel, tileUrl.getTileX() / ratio,
                    tileUrl.getTileY() / ratio);
        }

        return url;
    }

    public TileUrl calculateTileUrlFromMetaTile(TileUrl metaTileUrl,
                                                int xOffset, int yOffset) {
        return calculateTileUrlFromMetaTile(metaTileUrl, xOffset, yOffset,
                metaTileSize);
    }

    public TileUrl calculateTileUrlOfMetaTile(TileUrl tileUrl) {
        return calculateTileUrlOfMetaTile(tileUrl, metaTileSize);
    }

    /**
     * Map Tile url -> Meta tile url
     */
    public TileUrl calculateTileUrlOfMetaTile(TileUrl tileUrl, int metaTileSize) {

        int metaX = metaTileOfTileX(tileUrl.getTileX(), metaTileSize);
        int metaY = metaTileOfTileY(tileUrl.getTileY(), metaTileSize);

        return new TileUrl(tileUrl.getZoom(), metaX, metaY);
    }

    public int calculateMetaTileCountForExtentAndScale(MapExtent extent,
                                                       int scale, int metaTileSize) {
        MapTileExtent tileExtent = new MapTileExtent(extent, scale, metaTileSize);
        return (tileExtent.getRightX() - tileExtent.getLeftX())
                * (tileExtent.getTopY() - tileExtent.getBottomY());
    }

    public int calculateTileCountForExtentAndScale(MapExtent extent, int scale) {
        MapTileExtent tileExtent = new MapTileExtent(extent, scale, tileSize);
        return (tileExtent.getRightX() - tileExtent.getLeftX())
                * (tileExtent.getTopY() - tileExtent.getBottomY());
    }

    public List<TileUrl> calculateMetaTileUrlsForExtentAndScale(
            MapExtent extent, int scale, int metaTileSize) {
        return calculateTileUrlsForExtentAndScale(extent, scale, metaTileSize);
    }

    public List<TileUrl> calculateTileUrlsForExtentAndScale(MapExtent extent,
                                                            int scale) {
        return calculateTileUrlsForExtentAndScale(extent, scale, tileSize);
    }

    private List<TileUrl> calculateTileUrlsForExtentAndScale(MapExtent extent,
                                                             int scale, int tileSize) {
        MapTileExtent tileExtent = new MapTileExtent(extent, scale, tileSize);

        final int wTiles = tileExtent.getRightX() - tileExtent.getLeftX();
        final int hTiles = tileExtent.getTopY() - tileExtent.getBottomY();

        List<TileUrl> tileUrls = new ArrayList<>(wTiles * hTiles);

        // Both loops include the upper bound, so the list holds (wTiles + 1) * (hTiles + 1) urls;
        // the capacity given above is only a sizing hint.
        for (int x = tileExtent.getLeftX(); x <= tileExtent.getRightX(); x++)
            for (int y = tileExtent.getBottomY(); y <= tileExtent.getTopY(); y++) {
                TileUrl tUrl = new TileUrl(scale, x, y);
                tileUrls.add(tUrl);
            }

        return tileUrls;
    }

    public MapExtent calculateExtentOfMetaTile(final TileUrl tileUrl) {
        return calculateExtentOfMetaTile(tileUrl, metaTileSize);
    }

    /**
     * Calculates map extent for the given tile url.
     */
    public MapExtent calculateExtentOfMetaTile(final TileUrl tileUrl, final int metaTileSize) {
        MapExtent metaTileExtent = new MapExtent();
        int metaX = tileUrl.getTileX();
        int metaY = tileUrl.getTileY();

        // A meta tile spans metaTileSize tiles per axis, e.g. 256 * 4 = 1024 pixels.
        final double metaTileActualSize = tileSize * metaTileSize
                * mapSystem.getScaleResolution(tileUrl.getZoom());

        if (mapSystem.getVerticalTilesAlignment()) {
            metaTileExtent.setMinY(metaY * metaTileActualSize
                    + mapSystem.getFullExtent().getMinY());
        } else {
            metaTileExtent.setMinY(mapSystem.getFullExtent().getMaxY()
                    - ((metaY + 1) * metaTileActualSize));
        }

        metaTileExtent.setMinX(metaX * metaTileActualSize
                + mapSystem.getFullExtent().getMinX());
        metaTileExtent.setMaxX(metaTileExtent.getMinX() + metaTileActualSize);
        metaTileExtent.setMaxY(metaTileExtent.getMinY() + metaTileActualSize);

        return metaTileExtent;
    }

    /**
     * Also refreshes the inherited projection matrix, so every change of center or scale must
     * assign the result to currentExtent.
     */
    private MapExtent calculateMapExtent() {
        final double realHalfWidth = mapOffsetFromScreenOffset(canvasWidth) / 2.0;
        final double realHalfHeight = mapOffsetFromScreenOffset(canvasHeight) / 2.0;
        final MapExtent mapExtent = new MapExtent(realCenter.x - realHalfWidth,
                realCenter.y - realHalfHeight, realCenter.x + realHalfWidth,
                realCenter.y + realHalfHeight);

        updateProjectionMatrix(mapExtent);

        return mapExtent;
    }

    /**
     * Map Tile X -> Meta tile x
     */
    public int metaTileOfTileX(int x, int metaTileSize) {
        // Integer division; tile 7 with meta size 4 lands in meta tile 1.
        return x / metaTileSize;
    }

    /**
     * Map Tile Y -> Meta tile y
     */
    public int metaTileOfTileY(int y, int metaTileSize) {
        return y / metaTileSize;
    }

    public int getWitdhTilesNumber() {
        // Partial tiles count: a width of 10000 with 2560-unit tiles gives 4.
        return (int) Math.ceil(mapSystem.getFullExtent().getWidth()
                / tileActualSize);
    }

    public int getHeightTilesNumber() {
        return (int) Math.ceil(mapSystem.getFullExtent().getHeight()
                / tileActualSize);
    }

    /**
     * Takes the scale value and returns the index of the scale the most similar
     * to the value. If the scale value has made the index out of range, then
     * the index is snapped to the nearest border ({@code 0} or
     * {@link MapReferenceSystem#getMaxScaleIndex()}).
     */
    public int getScaleIndexForScaleValue(final double desiredScale) {

        // Assumes resolutions shrink as the index grows. Example with resolutions 8, 4, 2, 1 and
        // desired 3: the loop stops at index 2, then 4 (diff 1) and 2 (diff 1) are compared; on a
        // tie the lower index 1 is kept. Values above index 0's resolution give 0; values below
        // the last give the max index.
        int pickedIndex = 0;
        while (pickedIndex <= mapSystem.getMaxScaleIndex()) {
            if (desiredScale == mapSystem.getScaleResolution(pickedIndex))
                return pickedIndex;
            else if (desiredScale > mapSystem.getScaleResolution(pickedIndex))
                break;
            else
                pickedIndex++;
        }

        if (pickedIndex <= 0) {
            return 0;

        } else {
            double possibleScale = 0;
            int possibleIndex = pickedIndex - 1;
            possibleScale = mapSystem.getScaleResolution(possibleIndex);

            double nextDiff;
            double nextScale;
            double pickedDiff;

            if (possibleIndex < mapSystem.getMaxScaleIndex()) {
                nextScale = mapSystem.getScaleResolution(possibleIndex + 1);
                nextDiff = desiredScale - nextScale;
                pickedDiff = possibleScale - desiredScale;

                pickedIndex = nextDiff < pickedDiff ?
                        Math.max(0, possibleIndex + 1) :
                        Math.max(0, possibleIndex);
            } else {
                pickedIndex = possibleIndex;
            }

            return pickedIndex;
        }
    }

    /**
     * Takes the {@code newExtent} of the map and returns the index of the
     * largest scale which is still able to show the whole extent.
     */
    public int getScaleIndexForExtent(final MapExtent newExtent) {

        if (newExtent == null)
            throw new IllegalArgumentException("Extent cannot be a null value.");

        final double extentWidth = newExtent.getWidth();
        final double extentHeight = newExtent.getHeight();

        int scaleV = 0;
        int scaleH = 0;

        int i = 0;
        // Needed map units per pixel on each axis; each loop ends one past the last index whose
        // resolution is still at least that. Example: a 2000 x 1000 extent on an 800 x 600 canvas
        // needs 2.5 and about 1.67; with resolutions 8, 4, 2, 1 that gives 1 and 2, and the
        // smaller index 1 wins so both axes fit.
        double resolutionScale = extentHeight / canvasHeight;

        while (i <= mapSystem.getMaxScaleIndex()) {
            if (resolutionScale > mapSystem.getScaleResolution(i))
                break;

            i++;
        }

        scaleV = i - 1;
        resolutionScale = extentWidth / canvasWidth;

        i = 0;
        while (i <= mapSystem.getMaxScaleIndex()) {
            if (resolutionScale > mapSystem.getScaleResolution(i))
                break;

            i++;
        }

        scaleH = i - 1;

        // An extent too large even for index 0 gives -1 here, which is clamped to 0.
        return Math.max(0, scaleV < scaleH ? scaleV : scaleH);
    }

    public int getXTiles() {
        return xTiles;
    }

    public int getYTiles() {
        return yTiles;
    }

    /** Whether a map can be shown in the system: getMapReferenceSystem knows it. */
    public static boolean isMapReferenceSystem(int crs) {
        return MAP_REFERENCE_SYSTEMS.get(crs) != null;
    }

    public static MapReferenceSystem getMapReferenceSystem(int crs) {
        final MapReferenceSystem mapReferenceSystem = MAP_REFERENCE_SYSTEMS
                .get(crs);

        // Unsupported SRIDs throw instead of returning null.
        if (mapReferenceSystem != null)
            return mapReferenceSystem;
        else
            throw new IllegalArgumentException(String.format(
                    "Unsupported Map CRS: %d.", crs));
    }

    private void recountTiles() {

        // Raises onScaleChange on every call, including center-only moves.
        tileActualSize = tileSize * mapSystem.getScaleResolution(scaleIndex);
        centerTile = calculateCenterTile();
        xTiles = getWitdhTilesNumber();
        yTiles = getHeightTilesNumber();

        raiseOnScaleChange(scaleIndex);
    }

    /**
     * Calculates tile under map center.
     */
    private TileUrl calculateCenterTile() {
        // Truncation gives the tile containing the center; its zoom is the current scale index.
        double centerTileX = (realCenter.x - mapSystem.getFullExtent().getMinX())
                / tileActualSize;

        // tile rows are counted from the bottom or from the top of the full extent
        final double centerTileY;
        if (mapSystem.getVerticalTilesAlignment())
            centerTileY = (realCenter.y - mapSystem.getFullExtent().getMinY())
                    / tileActualSize;
        else
            centerTileY = (mapSystem.getFullExtent().getMaxY() - realCenter.y)
                    / tileActualSize;

        return new TileUrl(scaleIndex, (int) centerTileX, (int) centerTileY);
    }

    /**
     * Calculates the scale offset that covers approximately one kilometer
     * extent.
     */
    public int getScaleIndexOffsetForOneKilometerExtent() {
        // Builds a square reaching 250 meters, converted to map units, to each side of the center.
        // The result is relative to the current index, so a negative value points to a lower
        // index.
        final double offsetOnMap = mapOffsetFromMeterOffset(HALF_OF_ONE_KILOMETER);

        final MapExtent newExtent = new MapExtent(realCenter.x - offsetOnMap,
                realCenter.y - offsetOnMap, realCenter.x + offsetOnMap,
                realCenter.y + offsetOnMap);

        int newScaleIndex = getScaleIndexForExtent(newExtent);

        return newScaleIndex - scaleIndex;
    }

    public void addOnScaleChangeListener(final OnScaleChangeListener listener) {
        // Duplicates are allowed: a listener added twice is called twice, and remove drops one
        // occurrence.
        onScaleChangeListeners.add(listener);
    }

    private void raiseOnScaleChange(final int scale) {
        // Adding or removing listeners from inside a callback throws
        // ConcurrentModificationException.
        for (OnScaleChangeListener listener : onScaleChangeListeners)
            listener.onScaleChange(scale);
    }

    public boolean removeOnScaleChangeListener(
            final OnScaleChangeListener listener) {
        return onScaleChangeListeners.remove(listener);
    }

    /**
     * It is not allowed to set the extent of the map. Any modifications to
     * extent can be done only by updates of {@link #realCenter} and
     * {@link #scaleIndex}. Instances
     * of this method will throw {@link IllegalStateException}.
     */
    @Override
    public void setMapExtent(MapExtent mapExtent) {
        // The extent is derived from realCenter and scaleIndex, so it cannot be set directly.
        throw new IllegalStateException("Cannot set map extent for instances of "
                + MapViewSettings.class.getSimpleName());
    }

    public void addOnRealCenterChangeListener(
            final OnRealCenterChangeListener listener) {
        onRealCenterChangeListeners.add(listener);
    }

    private void raiseOnRealCenterChange(final MapPoint center) {
        for (OnRealCenterChangeListener listener : onRealCenterChangeListeners)
            listener.onRealCenterChange(center);
    }

    public boolean removeOnRealCenterChangeListener(
            final OnRealCenterChangeListener listener) {
        return onRealCenterChangeListeners.remove(listener);
    }


    public interface OnScaleChangeListener {
        /**
         * Called after the scale has been changed.
         *
         * @param newScale The new scale
         */
        void onScaleChange(int newScale);
    }

    /**
     * Interface definition for a callback to be invoked when the map's center
     * is changed to different real coordinate.
     */
    public interface OnRealCenterChangeListener {
        /**
         * Called whenever new center is set.
         *
         * @param newCenter The new, real center that has been set.
         */
        void onRealCenterChange(MapPoint newCenter);
    }

    /**
     * Tile index range covering an extent at a scale index. Left and bottom are the first tiles
     * touched; right and top are one past the last, so right minus left is a column count. One
     * tile's edge is tileSize times the scale resolution in map units.
     */
    private class MapTileExtent {

        private int leftTileX;
        private int rightTileX;
        private int bottomTileY;
        private int topTileY;

        public MapTileExtent(final MapExtent extent, final int scale, final int tileSize) {
            final double mapToScreen = 1.0 / (mapSystem.getScaleResolution(scale) * tileSize);

            leftTileX = (int) Math.floor((extent.getMinX() - mapSystem.getFullExtent().getMinX()) * mapToScreen);
            rightTileX = (int) Math.floor((extent.getMaxX() - mapSystem.getFullExtent().getMinX()) * mapToScreen) + 1;

            if (mapSystem.getVerticalTilesAlignment()) {
                bottomTileY = (int) Math.floor((extent.getMinY() - mapSystem.getFullExtent().getMinY()) * mapToScreen);
                topTileY = (int) Math.floor((extent.getMaxY() - mapSystem.getFullExtent().getMinY()) * mapToScreen) + 1;
            } else {
                // Rows count down from maxY here, so the extent's top edge gives the lower row
                // index.
                bottomTileY = (int) Math.floor((mapSystem.getFullExtent().getMaxY() - extent.getMaxY()) * mapToScreen);
                topTileY = (int) Math.floor((mapSystem.getFullExtent().getMaxY() - extent.getMinY()) * mapToScreen) + 1;
            }

            // Only the low ends are clamped; indices beyond the full extent's far edges are kept.
            if (leftTileX < 0) {
                leftTileX = 0;
            }

            if (bottomTileY < 0) {
                bottomTileY = 0;
            } else if (topTileY < 0) {
                topTileY = 0;
            }
        }

        public int getLeftX() {
            return leftTileX;
        }

        public int getRightX() {
            return rightTileX;
        }

        public int getTopY() {
            return topTileY;
        }

        public int getBottomY() {
            return bottomTileY;
        }
    }
}
