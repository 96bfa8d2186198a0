/*
 * Immutable holder of one search hit: the constructor stores its seven arguments and each getter
 * returns one of them unchanged. The fields are final, but both lists are kept as the caller
 * passed them and returned as they are, so a later change to either list shows through getValues
 * and getMatchedAttributes.
 */
package pl.com.norveno.android.libs.mlasextension.activities.utils;

import java.util.List;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

/**
 * One object found by the vector search: its row, table, extent, the matched values and
 * attributes, its layer and whether that layer is shown on the map.
 */
public class SearchResult {
    private final long pkUid;
    private final String tableName;
    private final MapExtent extent;
    private final List<String> values;
    private final String layerName;
    private final List<String> matchedAttributes;
    private final boolean visible;

    /**
     * No argument is checked here, so null names, extents or lists are stored as they come.
     */
    public SearchResult(long pkUid, String tableName, MapExtent extent, List<String> values, String layerName,
                        List<String> matchedAttributes, boolean visible) {
        this.pkUid = pkUid;
        this.tableName = tableName;
        this.extent = extent;
        this.values = values;
        this.layerName = layerName;
        this.matchedAttributes = matchedAttributes;
        this.visible = visible;
    }

    public long getPkUid() {
        return pkUid;
    }

    public String getTableName() {
        return tableName;
    }

    public MapExtent getExtent() {
        return extent;
    }

    public List<String> getValues() {
        return values;
    }

    public String getLayerName() {
        return layerName;
    }

    public List<String> getMatchedAttributes() {
        return matchedAttributes;
    }

    public boolean isVisible() {
        return visible;
    }
}
