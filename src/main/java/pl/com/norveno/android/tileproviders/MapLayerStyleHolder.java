/*
 * Parses the SLD style XML of each given vector layer once, at construction, into a list of rules
 * keyed by layer id, and serves those lists afterwards. A layer with no style, or whose style
 * fails to parse, gets no entry, and a lookup for it returns an empty list.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldParser;

public class MapLayerStyleHolder {
    private static final String TAG = MapLayerStyleHolder.class.getSimpleName();

    /**
     * Keyed by map layer id; a later layer with the same id replaces the earlier list.
     */
    private final SparseArray<List<Rule>> styleRules = new SparseArray<List<Rule>>();

    public List<Rule> getStyleRulesForLayer(int mapLayerId) {
        // For a parsed layer the stored list itself is returned, not a copy.
        List<Rule> rules = styleRules.get(mapLayerId);
        if (rules == null) {
            rules = new ArrayList<Rule>(0); // empty list when no rules were parsed for the layer
        }
        return rules;
    }

    public MapLayerStyleHolder(Context appContext, MetaDatabaseHelper dbHelper, List<MapLayer> vectorMapLayers,
            DisplayMetrics dm) {

        for (MapLayer mapLayer : vectorMapLayers) {
            Style style = mapLayer.getStyle();
            if (style != null) {
                InputStream stylesXml = null;
                try {
                    // The style string is encoded as UTF-8 bytes so the parser can read it as a
                    // stream.
                    stylesXml = new ByteArrayInputStream(style.getSldXml().getBytes("UTF-8"));
                    SldParser styleReader = new SldParser();
                    List<Rule> styleRuleList = new ArrayList<Rule>();
                    styleReader.parserStyle(appContext, stylesXml, style.getName(), styleRuleList, dm, dbHelper);
                    // Rules are stored only after the whole parse succeeds, so a failing style
                    // leaves no partial list.
                    styleRules.put(mapLayer.getId(), styleRuleList);
                } catch (XmlPullParserException e) {
                    Log.e(TAG, "Error parsing style: " + style.getName() + ": " + e.getMessage());
                } catch (IOException e) {
                    Log.e(TAG, "IO error reading style: " + style.getName() + ": " + e.getMessage() + ", ignoring style");
                } finally {
                    // The stream is closed on every path; a close error is only logged.
                    if (stylesXml != null) {
                        try {
                            stylesXml.close();
                        } catch (IOException e) {
                            Log.e(TAG, "IO error reading style: " + style.getName() + ": " + e.getMessage() + ", ignoring style");
                        }
                    }
                }
            }
        }

    }

}
