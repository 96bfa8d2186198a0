/*
 * Iterates a statement's rows and turns the WKB geometry in column 0 into cropped geometry rows
 * with no label. next() runs hasNext() first if it was not already called, and throws once the
 * rows are exhausted. It returns null for a row whose geometry is null, unreadable or cropped away
 * entirely.
 */
package pl.com.norveno.android.amldata;

import android.util.Log;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.io.ParseException;

import java.io.IOException;

import jsqlite.Stmt;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

public class SimpleDrawableGeometryIterator extends DrawableGeometryIterator {
	
	private static final String TAG = SimpleDrawableGeometryIterator.class.getSimpleName();
	
	public SimpleDrawableGeometryIterator(Stmt stmt, LayerVector.LayerVectorType layerVectorType, GeometryCropContext geometryCropContext) {
		super(stmt, layerVectorType, geometryCropContext, false);
	}
	
	@Override
	public GeometryWithLabelRow next() {
		GeometryWithLabelRow res = null;
		
		if(!nextChecked)
			hasNext();
		
		if(!hasNext)
			throw new IllegalStateException("Tried to access next() after last element");
		
		// Cleared so the following next() call advances the statement again through hasNext().
		nextChecked = false;
		
		// read and parse geometry 
		try {
			// A NULL geometry cell yields a null result instead of an exception.
			if(stmt.column_bytes(0) != null) {
				Geometry ge = wkbReader.read(new ByteArrayInStream(stmt.column_bytes(0)));
				ge = geometryCropContext.getCroppedGeometry(ge);
				
				if (ge != null) {
					res = new GeometryWithLabelRow(ge, 0, null);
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
