/*
 * Iterates statement rows of geometry, centroid and label, returning cropped geometries that may
 * carry a label. next() runs hasNext() if needed and throws after the last row. It returns null
 * for rows whose geometry is null, unreadable or fully cropped. A label is attached only when a
 * centroid is present and lies inside the unbuffered extent envelope.
 */
package pl.com.norveno.android.amldata;

import android.util.Log;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.io.ParseException;

import java.io.IOException;

import jsqlite.Stmt;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

public class SimpleDrawableWithLabelGeometryIterator extends DrawableGeometryIterator {
	
	/**
	 * Expected column order of the query: geometry first, then centroid, then label text.
	 */
	private static final int LABEL_COLUMN_IDX = 2;
	private static final int CENTROID_COLUMN_IDX = 1;
	private static final int GEOMETRY_COLUMN_IDX = 0;

	private static final String TAG = SimpleDrawableWithLabelGeometryIterator.class.getSimpleName();
	
	public SimpleDrawableWithLabelGeometryIterator(Stmt stmt, LayerVector.LayerVectorType layerVectorType, GeometryCropContext geometryCropContext) {
		super(stmt, layerVectorType, geometryCropContext, false);
	}
	
	@Override
	public GeometryWithLabelRow next() {
		GeometryWithLabelRow res = null;
		
		if(!nextChecked)
			hasNext();
		
		if(!hasNext)
			throw new IllegalStateException("Tried to access next() after last element");
		
		// Cleared so the following next() advances the statement through hasNext().
		nextChecked = false;
		
		// read and parse geometry 
		try {
			if(stmt.column_bytes(GEOMETRY_COLUMN_IDX) != null) {
				Geometry ge = wkbReader.read(new ByteArrayInStream(stmt.column_bytes(GEOMETRY_COLUMN_IDX)));
				ge = geometryCropContext.getCroppedGeometry(ge);
		
				if (ge != null) {
					GeometryLabel g = null;
	
					// A one-column statement still works and produces geometry without labels.
					if(stmt.column_count() > 1 && stmt.column_bytes(CENTROID_COLUMN_IDX) != null) {
						Point ce = (Point) wkbReader.read(new ByteArrayInStream(stmt.column_bytes(CENTROID_COLUMN_IDX)));
						// The centroid is tested against the extent without its buffer, so labels
						// are placed only for centroids inside the visible extent.
						if(geometryCropContext.getExtentGeomEnvelopeNoBuffer().contains(ce.getCoordinate())) {
							String label = stmt.column_string(LABEL_COLUMN_IDX);
							// A null or empty label produces no GeometryLabel, but the geometry
							// row is still returned.
							if(label != null && !label.isEmpty()) {
								// Strips carriage returns, e.g. "Main\r\nSt" becomes "Main\nSt".
								label = label.replace("\r", "");
								g = new GeometryLabel(label, ce.getCoordinate(), 0f);
							}
						}
					}
					res = new GeometryWithLabelRow(ge, 0, g);
				}
				

			}
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "Error accessing geometry database");
		} catch (ParseException e) {
			Log.e(TAG, "Error parsing geometry");
		} catch (IOException e) {
			Log.e(TAG, "IO error reading geometry");
		} catch (TopologyException  e) {
			Log.e(TAG, "Topology exception, ignoring geometry");
		}
	
		return res;
	}
}
