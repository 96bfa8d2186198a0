/*
 * Maps tile-server (TMS) layer data to the "layer_tms" table as a LayerData subclass tagged TMS.
 * Besides the URL, CRS and tiling type, it stores a zoom range extended by a number of virtual
 * levels, and the three zoom methods decide whether a requested level is served, and whether it
 * lies above zoomMax. Extra HTTP headers are kept as one serialized string and parsed into
 * TmsExtraHeader objects on demand.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashSet;
import java.util.Set;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;

@DatabaseTable(tableName = LayerTms.TABLE_NAME)
public class LayerTms extends LayerData {
    public static final String TABLE_NAME = "layer_tms";
    public static final String TYPE = "type";
    public static final String URL = "url";
    public static final String CRS = "crs";
    public static final String ZOOM_MIN = "zoom_min";
    public static final String ZOOM_MAX = "zoom_max";
    public static final String EXTRA_HEADERS = "extra_headers";
    public static final String ATTRIBUTION = "attribution";
    public static final String VIRTUAL_LEVELS = "virtual_levels";


    @DatabaseField(columnName = URL, canBeNull = false)
    private String url;

    @DatabaseField(columnName = CRS, canBeNull = false)
    private Integer crs;

    /**
     * Holds one of the TMSType constants.
     */
    @DatabaseField(columnName = TYPE, canBeNull = false)
    private Integer type;

    @DatabaseField(columnName = ZOOM_MIN, canBeNull = false)
    private Integer zoomMin;

    @DatabaseField(columnName = ZOOM_MAX, canBeNull = false)
    private Integer zoomMax;

    /**
     * LONG_STRING stores the value as a text column with no width limit; the format is the one
     * TmsExtraHeader.deserializeString parses.
     */
    @DatabaseField(columnName = EXTRA_HEADERS, dataType = DataType.LONG_STRING)
    private String extraHeaders;

    @DatabaseField(columnName = ATTRIBUTION)
    private String attribution;

    /**
     * Defaults to 0, which means no levels are served above zoomMax.
     */
    @DatabaseField(columnName = VIRTUAL_LEVELS, canBeNull = false)
    private Integer virtualLevels = 0;


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getCrs() {
        return crs;
    }

    public void setCrs(Integer crs) {
        this.crs = crs;
    }

    @Override
    public Layer.LayerType getLayerType() {
        return Layer.LayerType.TMS;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getZoomMin() {
        return zoomMin;
    }

    public void setZoomMin(Integer zoomMin) {
        this.zoomMin = zoomMin;
    }

    public Integer getZoomMax() {
        return zoomMax;
    }

    public void setZoomMax(Integer zoomMax) {
        this.zoomMax = zoomMax;
    }

    public String getExtraHeaders() {
        return extraHeaders;
    }

    /**
     * A null column gives an empty, mutable set instead of a parse error.
     */
    public Set<TmsExtraHeader> getExtraHeadersAsSet() {
        if (getExtraHeaders() == null) {
            return new HashSet<TmsExtraHeader>();
        }
        return TmsExtraHeader.deserializeString(getExtraHeaders());
    }

    public void setExtraHeaders(String extraHeaders) {
        this.extraHeaders = extraHeaders;
    }

    public String getAttribution() {
        return attribution;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    public Integer getVirtualLevels() {
        return virtualLevels;
    }

    public void setVirtualLevels(Integer virtualLevels) {
        this.virtualLevels = virtualLevels;
    }

    /**
     * Valid levels run from zoomMin to zoomMax + virtualLevels inclusive. With zoomMin 3, zoomMax
     * 18 and virtualLevels 2, levels 3 to 20 pass, while 2 and 21 exceed the range. A null
     * zoomMin, zoomMax or virtualLevels throws NullPointerException when it is unboxed.
     */
    public boolean zoomLevelExeedsRange(int zoomLevel) {
        return zoomLevel > zoomMax + virtualLevels
                || zoomLevel < zoomMin;
    }

    /**
     * True only for levels above zoomMax that are still in range. In the example above, 19 and 20
     * are virtual, and 18 and 21 are not.
     */
    public boolean isVirtualLevel(int zoomLevel) {
        return zoomLevel > zoomMax && !zoomLevelExeedsRange(zoomLevel);
    }

    /**
     * Returns how far above zoomMax a virtual level lies, for example 20 gives 2; levels that are
     * real or out of range give 0.
     */
    public int getVirtualLevel(int zoomLevel) {
        return isVirtualLevel(zoomLevel) ? zoomLevel - zoomMax : 0;
    }

    /**
     * Integer codes stored in the type column.
     */
    public static class TMSType {
        public static final int INVERTED_Y_SM = 1;
        public static final int INVERTED_Y_WGS = 2;
    }

    /**
     * One name/value header pair. There is no equals or hashCode, so sets of headers compare by
     * identity and keep duplicate pairs.
     */
    public static class TmsExtraHeader {
        private static final String NAME_VALUE_SEPARATOR = "#";
        private static final String HEADER_SEPARATOR = "##";
        private String headerName;
        private String headerValue;

        public TmsExtraHeader(String headerName, String headerValue) {
            this.headerName = headerName;
            this.headerValue = headerValue;
        }

        public String getHeaderName() {
            return headerName;
        }

        public String getHeaderValue() {
            return headerValue;
        }

        /**
         * Splits the string first on "##" into headers, then each header on "#" into its name and
         * value. For example, "A#1##B#2" gives A=1 and B=2. Any text after a second "#" in a
         * header is dropped. An empty string, or a header with no "#", throws
         * ArrayIndexOutOfBoundsException, and a null argument throws NullPointerException.
         */
        public static Set<TmsExtraHeader> deserializeString(String serializedExtraHeaders) {
            Set<TmsExtraHeader> headerSet = new HashSet<TmsExtraHeader>();
            String[] serializedHeaders = serializedExtraHeaders.split(HEADER_SEPARATOR);
            for (String s : serializedHeaders) {
                String[] nameValue = s.split(NAME_VALUE_SEPARATOR);
                headerSet.add(new TmsExtraHeader(nameValue[0], nameValue[1]));
            }
            return headerSet;
        }

    }

}
