/*
 * Shows a read-only panel for a layer whose style the styler cannot edit. It inflates its layout,
 * fills two image views with cached map tiles behind a geometry preview of the rule, and labels
 * the layer and style. The editing hooks inherited from StylerView are stubbed: the adapter update
 * does nothing, hasPreparedStyledRule reports false and prepareStyledRule returns null.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.style.views.StyleGeometryPreview;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.tileproviders.BitmapLruCache;

public class LayerStyleUnsupportedLayout extends StylerView {
    /**
     * Puts the cached bitmap of the map's center tile into centerBackdrop and the tile one column
     * to its left into leftBackdrop. Nothing happens unless the map component exists and is
     * initialized. A tile missing from the cache leaves its view unchanged, and each cache hit is
     * released after its bitmap is set.
     */
    private void setMapBackdrop(ImageView leftBackdrop, ImageView centerBackdrop) {
        MapComponent mapViewMgr = MapComponent.getInstance();
        if (mapViewMgr != null) {
            if (mapViewMgr.isInitialized() == true) {
                TileUrl centerTile = mapViewMgr.getMapViewSettings().getCenterTile();
                BitmapLruCache.CachedBitmap cb;
                cb = BitmapLruCache.getInstance().get(centerTile);
                if (cb != null) {
                    centerBackdrop.setImageBitmap(cb.getBitmap());
                    cb.release();
                }
                // Same zoom and row, one column to the left. Example: center tile zoom 10, x 550,
                // y 340 gives the left tile zoom 10, x 549, y 340.
                centerTile = new TileUrl(centerTile.getZoom(), centerTile.getTileX() - 1, centerTile.getTileY());
                cb = BitmapLruCache.getInstance().get(centerTile);
                if (cb != null) {
                    leftBackdrop.setImageBitmap(cb.getBitmap());
                    cb.release();
                }
            }
        }
    }

    @Override
    public void updateAdapter(Context context, ArrayList<BaseSymbolizer> symbolizers, int position) {
        //Not supported by this layout
    }

    /**
     * The layout must be inflated before the findViewById calls so that the backdrop, preview and
     * label views exist. This constructor always labels the style as the default type.
     */
    public LayerStyleUnsupportedLayout(Context context, LayerVector.LayerVectorType layerType, Rule previewRule, String layerName, String styleName) {
        super(context);
        inflate(context, R.layout.layer_style_unsupported, this);
        setMapBackdrop((ImageView) findViewById(R.id.map_backdrop1), (ImageView) findViewById(R.id.map_backdrop2));
        StyleGeometryPreview preview = (StyleGeometryPreview) findViewById(R.id.geometry_symbol_preview);
        preview.setPreview(layerType, previewRule);
        setStyleName(styleName, true);
        setLayerName(layerName);
    }

    /**
     * For a default style the label is the default-type string followed by ", " and the style
     * name. For a user style only the user-type string is shown, and styleName is ignored.
     */
    public void setStyleName(String styleName, boolean isDefault) {
        String text;
        if (isDefault) {
            text = getContext().getString(R.string.style_type_default);
            text += ", " + styleName;
        } else {
            text = getContext().getString(R.string.style_type_user);
        }
        TextView textView = (TextView) findViewById(R.id.label_layer_style);
        textView.setText(text);
    }

    public void setLayerName(String layerName) {
        TextView textView = (TextView) findViewById(R.id.label_layer_name);
        textView.setText(layerName);
    }

    @Override
    public boolean hasPreparedStyledRule() {
        return false;
    }

    @Override
    public ArrayList<Rule> prepareStyledRule() {
        return null;
    }
}
