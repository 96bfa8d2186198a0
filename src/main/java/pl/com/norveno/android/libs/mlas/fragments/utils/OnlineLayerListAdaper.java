/*
 * Shows online map layers with WMS layers listed first and styled as active, while every other
 * type is greyed, set in italics and stripped of its buttons. The list passed in is also handed to
 * the base adapter and is re-sorted by the comparator each time notifyDataSetChanged is called.
 */
package pl.com.norveno.android.libs.mlas.fragments.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;

public class OnlineLayerListAdaper extends MapLayerListAdapter {
    private static final String WMS_TYPE = Layer.LayerType.WMS.toString();
    private final OnlineLayerComparator comparator;
    ArrayList<MapLayer> mapOsmLayers;
    private final int greyedOutColor;
    protected final int textColor;

    public OnlineLayerListAdaper(Context context, MapLayerListEventListener listener, ArrayList<MapLayer> mapOsmLayers) {
        // Passing false hides the attributes button on every row.
        super(context, listener,false, mapOsmLayers);
        comparator = new OnlineLayerComparator();
        this.mapOsmLayers = mapOsmLayers;
        // Colors are looked up once here rather than on every bind.
        greyedOutColor = context.getResources().getColor(android.R.color.darker_gray);
        textColor = context.getResources().getColor(android.R.color.primary_text_light);
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorting before the base notification means the refresh that follows sees the new order.
        Collections.sort(mapOsmLayers, comparator);
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view =  super.getView(position, convertView, parent);
        MapLayer mapLayer = getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        // Both branches set color and typeface because a recycled row may still carry the other
        // style. WMS rows keep the button visibility chosen by the base class.
        if (!WMS_TYPE.equals(mapLayer.getLayer().getType())) {
            holder.optionsButton.setVisibility(View.GONE);
            holder.attributesButton.setVisibility(View.GONE);
            holder.text.setTextColor(greyedOutColor);
            holder.text.setTypeface(null, Typeface.ITALIC);
        } else {
            holder.text.setTextColor(textColor);
            holder.text.setTypeface(null, Typeface.NORMAL);
        }
        return view;
    }

    private static class OnlineLayerComparator implements Comparator<MapLayer> {
        @Override
        public int compare(MapLayer lhs, MapLayer rhs) {
            boolean lhsIsWms = WMS_TYPE.equals(lhs.getLayer().getType());
            boolean rhsIsWms = WMS_TYPE.equals(rhs.getLayer().getType());
            // WMS sorts ahead of all other types. Within the same group, lower order keys come
            // first and equal keys fall back to name order, so a WMS layer with key 5 precedes a
            // TMS layer with key 1.
            if (lhsIsWms && !rhsIsWms) {
                return -1;
            } else if (rhsIsWms && !lhsIsWms) {
                return 1;
            } else {

                if (lhs.getOrderKey() == rhs.getOrderKey()) {
                    return lhs.getName().compareTo(rhs.getName());
                }
                return lhs.getOrderKey() < rhs.getOrderKey() ? -1 : 1;
            }
        }
    }
}
