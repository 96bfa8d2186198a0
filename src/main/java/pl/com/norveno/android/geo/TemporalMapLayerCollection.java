/*
 * Keeps an ordered list of temporary map layers drawn over a map component and ties them to that
 * component's lifecycle. On construction it registers for map SRID changes: the first reported
 * SRID is only recorded, and each later different SRID transforms every layer's geometry from the
 * old SRID to the new one. Each added layer gets a shared change listener that asks the map to
 * refresh its buffer only when the changed extent meets the current view. recycle must be called
 * to unregister from the map component.
 */
package pl.com.norveno.android.geo;

import android.graphics.Canvas;

import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.BaseSymbolizer;

public class TemporalMapLayerCollection implements Recyclable {
	
	private boolean recycled = false;

	private final ArrayList<TemporalMapLayer> layers;
	private final TemporalMapLayer.OnChangeListener layerOnChangeListener;
	private final MapComponent.OnMapChangeListener mapSchemaChangeListener = new MapComponent.OnMapChangeListener() {
		@Override
		public void onMapChange(int newSrid) {
			// Repeated reports of the current SRID are ignored, so geometries are not transformed
			// by an identity step.
			if (!NumberUtils.equals(mapSrid, newSrid)) {
				setMapSrid(newSrid);
			}
		}
	};
	private MapComponent mapComponent;
	/**
	 * Null until the first map change event arrives; geometry transformations start only after a
	 * first SRID is known.
	 */
	private Integer mapSrid;

	public TemporalMapLayerCollection(MapComponent mapComponent) {
		if (mapComponent == null) {
			throw new IllegalArgumentException("Map component cannot be a null reference.");
		}
		layerOnChangeListener = new LayerOnChangeListener();
		layers = new ArrayList<TemporalMapLayer>();
		this.mapComponent = mapComponent;
		this.mapSrid = null;
		// Registers the listener created above; recycle is the only place it is removed.
		mapComponent.registerOnMapChangeListener(mapSchemaChangeListener);
	}

	public <G extends Geometry, T> MemoryMapLayer<G, T> addMemoryLayer (GeometryType geometryType, BaseSymbolizer style) {
		MemoryMapLayer<G, T> memLayer = new MemoryMapLayer<G, T>(geometryType, style);
		addLayer(memLayer);
		return memLayer;
	}

	/**
	 * Returns the index of the new layer, which is always the last position. Adding the same layer
	 * twice stores it twice, and both entries share one listener.
	 */
	public int addLayer (TemporalMapLayer layer) {
		layers.add(layer);
		int newIndex = layers.size() - 1;
		// Adding a layer does not mark the map buffer for refresh; a redraw happens only through
		// the change listener or other callers.
		layer.setOnChangeListener(layerOnChangeListener);
		return newIndex;
	}

	private void clear() {
		if (layers.size() > 0) {
			layers.clear();
			mapComponent.setMapBufferNeedsRefresh(true);
		}
	}

	/**
	 * Layers are drawn in insertion order, so later layers paint over earlier ones. Hidden layers
	 * are skipped but stay in the list.
	 */
	public void draw(Canvas canvas, MapViewSettings mapViewSettings) {
		for (TemporalMapLayer layer : layers) {
			if (layer.isVisible()) {
				layer.draw(canvas, mapViewSettings);
			}
		}
	}

	public TemporalMapLayer getLayer (int index) {
		return layers.get(index);
	}

	public int indexOf(TemporalMapLayer layer) {
		return layers.indexOf(layer);
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	@Override
	public void recycle() {
		mapComponent.unregisterOnMapChangeListener(mapSchemaChangeListener);
		this.recycled = true;
	}

	public boolean removeLayer (TemporalMapLayer layer) {
		// The listener is detached even when the layer is not in the collection, and the buffer
		// refresh is requested only for an actual removal.
		layer.setOnChangeListener(null);
		boolean wasRemoved = layers.remove(layer);
		if (wasRemoved) {
			mapComponent.setMapBufferNeedsRefresh(true);
		}
		return wasRemoved;
	}

	public int size() {
		return layers.size();
	}

	private void setMapSrid(Integer newSrid) {
		if (newSrid == null) {
			throw new IllegalArgumentException("Unexpected null value for schema SRID.");
		}
		Integer oldSrid = mapSrid;
		mapSrid = newSrid;
		// With no previous SRID there is nothing to convert from, so only the new value is stored.
		if (oldSrid == null) {
			// First setup
		} else {
			// One transformation from the old SRID to the new one is shared by all layers, which
			// are converted in list order.
			SRSTransformation srsTransform =new SRSTransformation(oldSrid.intValue(), newSrid.intValue());
			transformLayersGeometry(srsTransform);
		}
	}

	private void transformLayersGeometry(SRSTransformation transformation) {
		for (TemporalMapLayer layer: layers) {
			layer.transformGeometry(transformation);
		}
	}

	/** Refresh map component on change layer only if it intersects current map view. */
	private class LayerOnChangeListener implements TemporalMapLayer.OnChangeListener {
		@Override
		public void onChange(TemporalMapLayer layer, TemporalMapLayer.OnChangeArgument arg) {
			MapViewSettings viewSettings = mapComponent.getMapViewSettings();
			if (viewSettings != null) {
				MapExtent mapExtent = viewSettings.getMapExtent();
				// Changes outside the visible extent do not trigger a refresh. Nothing is
				// refreshed while the map has no view settings.
				if (MapExtent.intersects(arg.geometryExtent, mapExtent)) {
					mapComponent.setMapBufferNeedsRefresh(true);
				}
			}
		}
	}

}
