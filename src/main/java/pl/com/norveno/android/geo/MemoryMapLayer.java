/*
 * Keeps map features in memory as rows, each a JTS geometry with a tag and a selected flag, and
 * draws them onto an Android Canvas with symbolizer styles. Adding, replacing, removing,
 * selecting, clearing, visibility changes and coordinate transformation all notify one optional
 * OnChangeListener with the affected extent and a ChangeType. The union extent of all rows is
 * cached in layerExtent: additions grow it in place, while replacements, transformation and some
 * removals set a flag so the next getExtent call rebuilds it from every row. Drawing asks
 * searchWithinExtent for the rows inside the view, then paints them with either the normal or the
 * selection renderers. rowsLock guards the row list and the cached extent, and callers can take it
 * through getRowsLock.
 */
package pl.com.norveno.android.geo;

import android.graphics.Canvas;
import android.util.Log;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.TopologyException;

import java.util.ArrayList;
import java.util.Collection;

import pl.com.norveno.android.amldata.GeometryCropContext;
import pl.com.norveno.android.drawing.AMLDrawGeometryOnCanvas;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.BaseSymbolizer;

public class MemoryMapLayer<G extends Geometry, T> implements TemporalMapLayer, Recyclable {

	/**
	 * Log tag used when a cropped geometry cannot be drawn because of a TopologyException.
	 */
	private static final String TAG = MemoryMapLayer.class.getSimpleName();

	/**
	 * Cached union of all row extents; null when there are no rows, and ignored while
	 * layerExtentNeedsCalculation is true.
	 */
	private MapExtent layerExtent = null;
	/**
	 * When true, getExtent rebuilds the extent from every row instead of using the cached value,
	 * and additions stop growing the cache.
	 */
	private boolean layerExtentNeedsCalculation = false;

	private OnChangeListener onChangeListener = null;
	protected final GeometryType geometryType;

	/**
	 * Row order defines the indexes used by every index-based method, so inserting or removing a
	 * row shifts the indexes of the rows after it.
	 */
	private final ArrayList<MemoryMapLayerRow<G, T>> rows;
	private final Object rowsLock;

	private boolean recycled = false;

	/**
	 * One renderer per style added through addStyle; draws every row when no selection style
	 * exists, otherwise only unselected rows.
	 */
	protected final ArrayList<AMLDrawGeometryOnCanvas> drawGeometries;
	/**
	 * Renderers from addSelectionStyle, drawn after the normal ones so selected rows appear on
	 * top.
	 */
	protected final ArrayList<AMLDrawGeometryOnCanvas> selectedDrawGeometries;

	private boolean visible = true;
	/**
	 * When true, transformGeometry returns without touching the rows.
	 */
	private boolean doNotTransform = false;

	/**
	 * A null style adds no renderer, so draw paints nothing until addStyle or addSelectionStyle is
	 * called.
	 */
	public MemoryMapLayer(GeometryType geometryType, BaseSymbolizer style) {
		this.geometryType = geometryType;
		this.rows = new ArrayList<MemoryMapLayerRow<G, T>>();
		this.rowsLock = new Object();
		this.drawGeometries = new ArrayList<AMLDrawGeometryOnCanvas>();
		this.selectedDrawGeometries = new ArrayList<AMLDrawGeometryOnCanvas>();
		if (style != null) {
			addDrawGeometryStyle(style);
		}
	}

	public GeometryType getGeometryType() {
		return geometryType;
	}

	public void setDoNotTransform(boolean doNotTransform) {
		this.doNotTransform = doNotTransform;
	}

	public int addGeometry(G geometry) {
		if (geometry == null) {
			throw new IllegalArgumentException("Geometry cannot be a null reference.");
		}

		MemoryMapLayerRow<G, T> row = new MemoryMapLayerRow<G, T>(geometry);
		return addLayerRow(row);
	}

	/**
	 * Do dodawania geometrii obslugujacych podpisy
	 */
	public int addGeometry(G geometry, String text) {
		if (geometry == null) {
			throw new IllegalArgumentException("Geometry cannot be a null reference.");
		}

		// The subclass has no type arguments, so this assignment is unchecked and the tag is a
		// String whatever T is.
		MemoryMapLayerRow<G, T> row = new MemoryMapLayerRowWithText(geometry, text);
		return addLayerRow(row);
	}

	public void addGeometryAtIndex(int index, G geometry) {
		if (geometry == null) {
			throw new IllegalArgumentException("Geometry cannot be a null reference.");
		}

		MemoryMapLayerRow<G, T> row = new MemoryMapLayerRow<G, T>(geometry);
		addLayerRowAtIndex(index, row);
	}

	/**
	 * Unlike the single-geometry overloads, this does no null check of its own, and it raises a
	 * separate ADDED event for each geometry.
	 */
	public void addAllGeometries(Collection<G> geometries) {
		for (G geom : geometries) {
			MemoryMapLayerRow<G, T> row = new MemoryMapLayerRow<G, T>(geom);
			addLayerRow(row);
		}
	}

	/**
	 * Returns the new row's index. Because the index is read as size minus one inside the lock,
	 * two concurrent adds get different indexes.
	 */
	public int addLayerRow(MemoryMapLayerRow<G, T> row) {

		if (row == null) {
			throw new IllegalArgumentException("Row cannot be a null reference.");
		}

		// The extent is computed before taking the lock so the JTS work does not hold rowsLock.
		MapExtent geometryExtent = JtsGeometryHelper.getMapExtent(row.geometry);

		int rowId;
		synchronized (rowsLock) {
			rows.add(row);
			// While a rebuild is pending the cache is stale anyway, so growing it would be wasted
			// work; the next getExtent rebuilds it from all rows.
			if (!layerExtentNeedsCalculation) {
				layerExtent = MapExtent.incrementOrReturn(layerExtent, geometryExtent);
			}
			rowId = rows.size() - 1;
		}
		// Raised after the lock is released, so the listener runs without holding rowsLock.
		raiseOnChangeEvent(new OnChangeArgument(geometryExtent, ChangeType.ADDED));
		return rowId;

	}

	/**
	 * Inserting shifts the rows at and after index by one; the event carries only the inserted
	 * geometry's extent.
	 */
	public void addLayerRowAtIndex(int index, MemoryMapLayerRow<G, T> row) {
		if (row == null) {
			throw new IllegalArgumentException("Row cannot be a null reference.");
		}
		MapExtent geometryExtent = JtsGeometryHelper.getMapExtent(row.geometry);

		synchronized (rowsLock) {
			rows.add(index, row);
			if (!layerExtentNeedsCalculation) {
				layerExtent = MapExtent.incrementOrReturn(layerExtent, geometryExtent);
			}
		}
		raiseOnChangeEvent(new OnChangeArgument(geometryExtent, ChangeType.ADDED));
	}

	/**
	 * True when index is below the row count; reads the list without taking rowsLock.
	 */
	public boolean containsElement(int index) {
		if (this.rows.isEmpty()) {
			return false;
		} else if (index < this.rows.size()) {
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds the cache by growing the first row's extent with each later row's extent; for rows
	 * spanning x 0..2 and x 5..9 the result spans x 0..9. Returns null and clears the flag when
	 * there are no rows.
	 */
	private MapExtent calculateLayerExtent() {
		MapExtent result = null;
		synchronized (rowsLock) {
			int rowsCount = rows.size();
			if (rowsCount == 0) {
				layerExtent = null;
				layerExtentNeedsCalculation = false;

			} else {
				MapExtent rowExtent = JtsGeometryHelper.getMapExtent(rows.get(0).geometry);
				for (int i = 1; i < rows.size(); i++) {
					rowExtent.incrementBy(JtsGeometryHelper.getMapExtent(rows.get(i).geometry));
				}
				layerExtent = rowExtent;
				layerExtentNeedsCalculation = false;
				// The caller gets a new MapExtent built from the cache rather than the cached
				// object itself.
				result = new MapExtent(layerExtent);
			}
		}
		return result;
	}

	public void clear() {
		MapExtent layerExtent = null;
		synchronized (rowsLock) {
			if (rows.size() > 0) {
				// getExtent may call calculateLayerExtent, which synchronizes on rowsLock again;
				// Java monitors are reentrant, so this thread does not block itself.
				layerExtent = getExtent();
				rows.clear();

				this.layerExtent = null;
				layerExtentNeedsCalculation = false;
			}
		}
		// No REMOVED event when the layer was already empty.
		if (layerExtent != null) {
			raiseOnChangeEvent(new OnChangeArgument(layerExtent, ChangeType.REMOVED));
		}
	}

	@Override
	public void draw(Canvas canvas, MapViewSettings mapViewSettings) {
		// nie ma co rysowal jak nie ma stylu
		if ((drawGeometries.size() != 0 || selectedDrawGeometries.size() != 0)) {
			// Whole-layer test first, so a layer outside the view does not run the per-row
			// intersection search.
			if (MapExtent.intersects(mapViewSettings.getMapExtent(), getExtent())) {
				Collection<MemoryMapLayerRow<G, T>> rowsInExtent = searchWithinExtent(mapViewSettings.getMapExtent(), null);
				drawLayerRows(canvas, mapViewSettings, rowsInExtent);
			}
		}

	}

	/**
	 * Crops the geometry to the view through cropContext before drawing; a TopologyException from
	 * cropping or drawing is logged and only that geometry is skipped.
	 */
	protected void drawCroppedGeometry(final Canvas canvas, final MapViewSettings mapViewSettings,
			final AMLDrawGeometryOnCanvas drawGeometry, final Geometry geometry, final GeometryCropContext cropContext) {
		try {
			drawGeometry.draw(canvas, mapViewSettings, cropContext.getCroppedGeometry(geometry));
		} catch (TopologyException e) {
			Log.e(TAG, "Cannot draw cropped geometry: " + e.getMessage());
		}
	}
	
	protected void drawCroppedGeometryWithText(final Canvas canvas, final MapViewSettings mapViewSettings,
			final AMLDrawGeometryOnCanvas drawGeometry, final Geometry geometry, final GeometryCropContext cropContext, final String text) {
		try {
			drawGeometry.draw(canvas, mapViewSettings, cropContext.getCroppedGeometry(geometry), text);

		} catch (TopologyException e) {
			Log.e(TAG, "Cannot draw cropped geometry: " + e.getMessage());
		}
	}

	/**
	 * Draws each row once per renderer, renderer by renderer, so with two styles every row is
	 * painted by the first style before any row gets the second.
	 */
	protected void drawLayerRows(Canvas canvas, MapViewSettings mapViewSettings,
			Collection<MemoryMapLayerRow<G, T>> rowsInExtent) {

		// One crop context is shared by every row and renderer of this pass, all cropped to the
		// current view extent.
		GeometryCropContext cropContext = new GeometryCropContext(mapViewSettings.getMapExtent(), true);

		// rysowanie nie zaznaczonych
		if (selectedDrawGeometries.size() == 0) {
			for (final AMLDrawGeometryOnCanvas drawGeometry : drawGeometries) {

				for (MemoryMapLayerRow<G, T> row : rowsInExtent) {
					// Checked before each row, so an interrupted drawing thread stops the row loop
					// of the current style.
					if (!Thread.interrupted()) {
						// Rows whose tag is neither null nor a String are not drawn.
						if (row.tag == null) {
							drawCroppedGeometry(canvas, mapViewSettings, drawGeometry, row.geometry, cropContext);
						}
						else if (row.tag instanceof String) {
							drawCroppedGeometryWithText(canvas, mapViewSettings, drawGeometry, row.geometry, cropContext, (String)row.tag);
						}
					} else {
						break;
					}
				}
			}
		} else {
			// rysowanie reszty
			for (final AMLDrawGeometryOnCanvas drawGeometry : drawGeometries) {
				for (MemoryMapLayerRow<G, T> row : rowsInExtent) {
					if (!row.selected) {
						if (!Thread.interrupted()) {
							if (row.tag == null) {
								drawCroppedGeometry(canvas, mapViewSettings, drawGeometry, row.geometry, cropContext);
							}
							else if (row.tag instanceof String) {
								drawCroppedGeometryWithText(canvas, mapViewSettings, drawGeometry, row.geometry, cropContext, (String)row.tag);
							}
						} else {
							break;
						}
					}
				}
			}

			// Second pass paints selected rows with the selection renderers over the unselected
			// rows drawn above.
			for (final AMLDrawGeometryOnCanvas drawGeometry : selectedDrawGeometries) {
				for (MemoryMapLayerRow<G, T> row : rowsInExtent) {
					if (row.selected) {
						if (!Thread.interrupted()) {
							if (row.tag == null) {
								drawCroppedGeometry(canvas, mapViewSettings, drawGeometry, row.geometry, cropContext);
							}
							else if (row.tag instanceof String) {
								drawCroppedGeometryWithText(canvas, mapViewSettings, drawGeometry, row.geometry, cropContext, (String)row.tag);
							}
						} else {
							break;
						}
					}
				}
			}
		}
	}
	
	public Integer findNearestGeometryIndexInRange(double mapX, double mapY, double range) {
		return findNearestGeometryIndexInRange(mapX, mapY, range, null);
	}

	/**
	 * Returns the index of the accepted row nearest to the point, or null when none lies within
	 * range. For distances 5, 2 and 3 and range 4 it returns 1; with range 1 it returns null. Ties
	 * keep the first index because only a strictly smaller distance replaces the best.
	 */
	public Integer findNearestGeometryIndexInRange(double mapX, double mapY, double range, MemoryMapLayer.RowFilter<G, T> filter) {
		Integer index = null;
		// prepare point
		Point mapPoint = JtsGeometryHelper.createPoint(mapX, mapY);

		Double minDistance = null;
		synchronized (rowsLock) {
			for (int i = 0; i < rows.size(); i++) {

				MemoryMapLayerRow<G, T> row = rows.get(i);
				if (filter == null || filter.accept(row)) {

					double currentDistance = rows.get(i).geometry.distance(mapPoint);

					if (currentDistance <= range) {
						if (minDistance == null || (currentDistance < minDistance)) {
							index = i;

							// brak sensu prowadzić dalsze przeszukiwanie
							if (currentDistance == 0) {
								return index;
							}
							minDistance = currentDistance;
						}

					}
				}
			}
		}
		return index;
	}
	
	@Override
	public MapExtent getExtent() {
		MapExtent extent = null;
		if (layerExtentNeedsCalculation) {
			extent = calculateLayerExtent();
		} else if (layerExtent != null) {
			extent = new MapExtent(layerExtent);
		}
		return extent;
	}

	/**
	 * Pobiera wybrana geometrie z warstwy
	 */
	public G getGeometry(int index) {
		MemoryMapLayerRow<G, T> row = rows.get(index);
		return row.geometry;
	}

	public G getLastGeometry() {
		final MemoryMapLayerRow<G, T> row = getLastRow();
		return row == null ? null : row.geometry;
	}

	/**
	 * Returns null instead of throwing when the layer has no rows.
	 */
	public MemoryMapLayerRow<G, T> getLastRow() {
		synchronized (rowsLock) {
			final int size = rows.size();
			return size == 0 ? null : rows.get(size - 1);
		}
	}

	public MemoryMapLayerRow<G, T> getRow(int index) {
		return rows.get(index);
	}

	/**
	 * Returns the live row list rather than a copy; code that iterates it should hold getRowsLock
	 * to stay consistent with writers.
	 */
	public Collection<MemoryMapLayerRow<G, T>> getRows() {
		return rows;
	}

	public int getRowsCount() {
		return rows.size();
	}

	public Object getRowsLock() {
		return rowsLock;
	}
	
	@Override
	public boolean isRecycled() {
		return recycled;
	}
	
	public boolean isRowSelected(int index) {
		final MemoryMapLayerRow<G, T> row = rows.get(index);
		return row.isSelected();
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Copies the listener to a local first, so a concurrent setOnChangeListener(null) between the
	 * null test and the call cannot cause a NullPointerException.
	 */
	private void raiseOnChangeEvent(OnChangeArgument onChangeArguemnt) {
		OnChangeListener listener = onChangeListener;
		if (listener != null) {
			listener.onChange(this, onChangeArguemnt);
		}
	}

	@Override
	public void recycle() {
		recycled = true;
		clear();
	}

	/**
	 * Throws IndexOutOfBoundsException for a bad index; the REMOVED event is raised while rowsLock
	 * is still held.
	 */
	public void remove(int index) {
		synchronized (rowsLock) {
			MemoryMapLayerRow<G, T> removedRow = rows.remove(index);
			shoudInvalidateMap(removedRow.geometry);
		}
	}

	/**
	 * Matches by reference with ==, not by equal coordinates, and removes only the first matching
	 * row.
	 */
	public void remove(Geometry geometry) {
		synchronized (rowsLock) {
			for (int i = 0; i < rows.size(); i++) {
				if (rows.get(i).geometry == geometry) {
					remove(i);
					return;
				}
			}
		}
	}

	/**
	 * Marks the cached extent for rebuild when it is absent or already stale, or when
	 * MapExtent.touches reports the removed extent touching the layer extent. Otherwise the cache
	 * is kept, since a geometry clear of the layer's bounds did not set them.
	 */
	private void shoudInvalidateMap(Geometry geometry) {
		MapExtent geometryExtent = JtsGeometryHelper.getMapExtent(geometry);
		if (layerExtentNeedsCalculation || layerExtent == null) {
			layerExtentNeedsCalculation = true;
		} else if (MapExtent.touches(layerExtent, geometryExtent)) {
			layerExtentNeedsCalculation = true;
		}
		raiseOnChangeEvent(new OnChangeArgument(geometryExtent, ChangeType.REMOVED));

	}

	/**
	 * Turns the envelope into a polygon and returns the rows intersecting it.
	 */
	public Collection<MemoryMapLayerRow<G, T>> searchWithinExtent(MapExtent searchEnvelope, RowFilter<G, T> rowFilter) {
		Geometry g = JtsGeometryHelper.createPolygonFromExtent(searchEnvelope);
		return searchByIntersection(g, rowFilter);
	}

	/**
	 * Returns a new list in row order; the filter runs before the intersects test, so rejected
	 * rows cost no geometry work.
	 */
	public Collection<MemoryMapLayerRow<G, T>> searchByIntersection(Geometry searchGeometry, RowFilter<G, T> rowFilter) {
		if (searchGeometry == null) {
			throw new IllegalArgumentException("Search geometry cannot be a null reference.");
		}

		Collection<MemoryMapLayerRow<G, T>> result = new ArrayList<MemoryMapLayerRow<G, T>>();
		synchronized (rowsLock) {
			for (MemoryMapLayerRow<G, T> row : rows) {

				if (rowFilter != null && !rowFilter.accept(row)) {
					continue;
				}

				if (row.geometry.intersects(searchGeometry)) {
					result.add(row);
				}
			}
		}
		return result;
	}

	/**
	 * Zastepuje geometrie wiersza, zachowujac jego etykiete
	 */
	public MemoryMapLayerRow<G, T> setGeometry(int index, G geometry) {
		MemoryMapLayerRow<G, T> oldRow = getRow(index);
		MemoryMapLayerRow<G, T> row = new MemoryMapLayerRow<G, T>(geometry, oldRow.tag);
		setRow(index, row);
		return row;
	}

	@Override
	public void setOnChangeListener(OnChangeListener listener) {
		this.onChangeListener = listener;
	}

	/**
	 * The new row inherits the old row's selected flag, and the cache is marked for rebuild
	 * because the old geometry may have defined the layer bounds.
	 */
	public void setRow(int index, MemoryMapLayerRow<G, T> row) {
		if (row == null) {
			throw new IllegalArgumentException("Map layer row cannot be a null reference.");
		}

		synchronized (rowsLock) {
			MemoryMapLayerRow<G, T> oldRow = rows.get(index);
			row.setSelected(oldRow.isSelected());
			rows.set(index, row);
			layerExtentNeedsCalculation = true;
		}
		raiseOnChangeEvent(new OnChangeArgument(JtsGeometryHelper.getMapExtent(row.geometry), ChangeType.UPDATED));
	}

	/**
	 * Ustawia zaznaczenie dla konkretnego obszaru
	 */
	public void setRowSelected(int index, boolean selected) {
		// Setting the state a row already has returns early, so no SELECTION_CHANGED event is
		// raised.
		MemoryMapLayerRow<G, T> row = rows.get(index);
		if (row.isSelected() == selected) {
			return;
		}

		row.setSelected(selected);
		raiseOnChangeEvent(new OnChangeArgument(JtsGeometryHelper.getMapExtent(row.geometry), ChangeType.SELECTION_CHANGED));
	}

	public void addSelectionStyle(BaseSymbolizer style) {
		addDrawGeometrySelectionStyle(style);
	}

	public void addStyle(BaseSymbolizer style) {
		addDrawGeometryStyle(style);
	}
	
	@Override
	public void setVisible(boolean visible) {
		// Only a real change raises VISIBLE_CHANGED, carrying the whole layer extent.
		if (this.visible != visible) {
			this.visible = visible;
			raiseOnChangeEvent(new OnChangeArgument(getExtent(), ChangeType.VISIBLE_CHANGED));
		}
	}

	@Override
	public void transformGeometry(SRSTransformation transformation) {
		synchronized (rowsLock) {
			if (rows.size() == 0 || doNotTransform) {
				return;
			}

			// The cache is regrown from null by setRowGeometry. While the flag is true, a
			// getExtent call from another thread goes to calculateLayerExtent, which waits on
			// rowsLock until the transform ends.
			layerExtent = null;
			layerExtentNeedsCalculation = true;

			switch (geometryType) {
			case POLYGON:
				transformPolygonGeometry(transformation);
				break;
			case MULTIPOLYGON:
				transformMultiPolygonGeometry(transformation);
				break;
			case LINESTRING:
				transformLineStringGeometry(transformation);
				break;
			case MULTILINESTRING:
				transformMultiLineStringGeometry(transformation);
				break;
			case POINT:
				transformPointGeometry(transformation);
				break;
			case TEXT:
				transformTextGeometry(transformation);
				break;

			// MULTIPOINT and any other type not listed reach this branch and throw, even though
			// addDrawGeometryStyle accepts MULTIPOINT.
			default:
				throw new IllegalStateException("Unsupported geometryType: " + geometryType);
			}

			layerExtentNeedsCalculation = false;
			raiseOnChangeEvent(new OnChangeArgument(layerExtent, ChangeType.UPDATED));

		}
	}

	/**
	 * TEXT rows hold Point geometries, so they are projected the same way as POINT rows.
	 */
	private void transformTextGeometry(SRSTransformation transformation) {
		MemoryMapLayerRow<G, T> row;
		layerExtent = null;
		for (int i = 0; i < rows.size(); i++) {
			row = rows.get(i);
			Point point = (Point) row.geometry;
			point = transformation.getTransformation().transform(point);
			point.setSRID(transformation.getDstSRID());
			setRowGeometry(i, row, (G) point);
		}
	}
	
	/**
	 * Pozwala wywolac zdarzenie zmiany warstwy z zewnatrz
	 */
	public void triggerOnChangeEvent(OnChangeArgument argument) {
		raiseOnChangeEvent(argument);
	}

	private void transformLineStringGeometry(SRSTransformation transformation) {
		MemoryMapLayerRow<G, T> row;
		for (int i = 0; i < rows.size(); i++) {
			row = rows.get(i);
			LineString line = (LineString) row.geometry;
			line = transformation.getTransformation().transform(line);
			line.setSRID(transformation.getDstSRID());
			setRowGeometry(i, row, (G) line);
		}
	}

	private void transformMultiLineStringGeometry(SRSTransformation transformation) {
		MemoryMapLayerRow<G, T> row;
		for (int i1 = 0; i1 < rows.size(); i1++) {
			row = rows.get(i1);
			MultiLineString muline = (MultiLineString) row.geometry;
			muline = transformation.getTransformation().transform(muline);
			muline.setSRID(transformation.getDstSRID());
			setRowGeometry(i1, row, (G) muline);
		}
	}

	private void transformMultiPolygonGeometry(SRSTransformation transformation) {
		MemoryMapLayerRow<G, T> row;
		for (int i1 = 0; i1 < rows.size(); i1++) {
			row = rows.get(i1);
			MultiPolygon multiPolygon = (MultiPolygon) row.geometry;
			multiPolygon = transformation.getTransformation().transform(multiPolygon);
			multiPolygon.setSRID(transformation.getDstSRID());
			setRowGeometry(i1, row, (G) multiPolygon);
		}
	}

	private void transformPointGeometry(SRSTransformation transformation) {
		MemoryMapLayerRow<G, T> row;
		layerExtent = null;
		for (int i = 0; i < rows.size(); i++) {
			row = rows.get(i);
			Point point = (Point) row.geometry;
			point = transformation.getTransformation().transform(point);
			point.setSRID(transformation.getDstSRID());
			setRowGeometry(i, row, (G) point);
		}
	}

	private void transformPolygonGeometry(SRSTransformation transformation) {
		MemoryMapLayerRow<G, T> row;
		for (int i = 0; i < rows.size(); i++) {
			row = rows.get(i);
			Polygon poly = (Polygon) row.geometry;
			poly = transformation.getTransformation().transform(poly);
			poly.setSRID(transformation.getDstSRID());
			setRowGeometry(i, row, (G) poly);
		}
	}

	/**
	 * Builds a new row from the old row and the new geometry, then grows the cached extent by the
	 * new geometry's extent; callers already hold rowsLock.
	 */
	private void setRowGeometry(int i, MemoryMapLayerRow<G, T> row, G geom) {
		rows.set(i, new MemoryMapLayerRow<G, T>(row, geom));
		MapExtent geometryExtent = JtsGeometryHelper.getMapExtent(geom);
		layerExtent = MapExtent.incrementOrReturn(layerExtent, geometryExtent);
	}

	/**
	 * Registers the style for both the single and multi variants of the layer's geometry family,
	 * so rows of either form draw with it. Any other type gets a renderer with nothing registered,
	 * which still counts as a style in draw.
	 */
	private void addDrawGeometryStyle(BaseSymbolizer style) {

		AMLDrawGeometryOnCanvas drawGeometry = new AMLDrawGeometryOnCanvas();
		switch (geometryType) {
		case POLYGON:
		case MULTIPOLYGON:
			drawGeometry.registerDrawStyle(GeometryType.POLYGON, style);
			drawGeometry.registerDrawStyle(GeometryType.MULTIPOLYGON, style);
			break;
		case LINESTRING:
		case MULTILINESTRING:
			drawGeometry.registerDrawStyle(GeometryType.LINESTRING, style);
			drawGeometry.registerDrawStyle(GeometryType.MULTILINESTRING, style);
			break;
		case POINT:
		case MULTIPOINT:
			drawGeometry.registerDrawStyle(GeometryType.POINT, style);
			drawGeometry.registerDrawStyle(GeometryType.MULTIPOINT, style);
			break;
		case TEXT:
			drawGeometry.registerDrawStyle(GeometryType.TEXT, style);
			break;
		default:
			break;
		}
		drawGeometries.add(drawGeometry);
	}

	/**
	 * Same type mapping as addDrawGeometryStyle, but the renderer goes to the selection list used
	 * for selected rows.
	 */
	private void addDrawGeometrySelectionStyle(BaseSymbolizer selectionStyle) {

		AMLDrawGeometryOnCanvas drawGeometry = new AMLDrawGeometryOnCanvas();
		switch (geometryType) {
		case POLYGON:
		case MULTIPOLYGON:
			drawGeometry.registerDrawStyle(GeometryType.POLYGON, selectionStyle);
			drawGeometry.registerDrawStyle(GeometryType.MULTIPOLYGON, selectionStyle);
			break;
		case LINESTRING:
		case MULTILINESTRING:
			drawGeometry.registerDrawStyle(GeometryType.LINESTRING, selectionStyle);
			drawGeometry.registerDrawStyle(GeometryType.MULTILINESTRING, selectionStyle);
			break;
		case POINT:
		case MULTIPOINT:
			drawGeometry.registerDrawStyle(GeometryType.POINT, selectionStyle);
			drawGeometry.registerDrawStyle(GeometryType.MULTIPOINT, selectionStyle);
			break;
		case TEXT:
			drawGeometry.registerDrawStyle(GeometryType.TEXT, selectionStyle);
			break;
		default:
			break;
		}
		selectedDrawGeometries.add(drawGeometry);
	}

	/**
	 * Predicate used by search and nearest-geometry lookups; returning false skips the row.
	 */
	public interface RowFilter<G extends Geometry, T> {
		public boolean accept(MemoryMapLayerRow<G, T> row);
	}
}
