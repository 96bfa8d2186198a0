/*
 * Turns the rows of a jsqlite statement into drawable geometries with optional labels. hasNext
 * steps the statement at most once per row, guarded by nextChecked. next decodes the WKB geometry
 * and crops it through GeometryCropContext; when a centroid column is present and accepted, it
 * attaches a label at the centroid. Database, parse and IO errors are logged, set hasError and
 * make next return null instead of throwing. The statement is closed once it runs out of rows or
 * fails to step.
 */
package pl.com.norveno.android.amldata;

import android.util.Log;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.geom.impl.PackedCoordinateSequenceFactory;
import com.vividsolutions.jts.io.InStream;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import jsqlite.Stmt;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

/**
 * Iterates over database rows with geometries. The statement passed to the constructor should
 * return the columns: rule index int, geometry blob and optionally centroid blob, label text
 * and rotation int (column indexes 0 to 4).
 */
public class DrawableGeometryIterator implements Iterator<GeometryWithLabelRow> {

	/**
	 * Value marking an invalid column index.
	 */
	public final static int INVALID_COLUMN_INDEX = -1;

	private final static int RULE_IDX_COLUMN_IDX = 0;
	private final static int GEOMETRY_COLUMN_IDX = 1;
	private final static int CENTROID_COLUMN_IDX = 2;
	private final static int LABEL_COLUMN_IDX = 3;
	private final static int ROTATION_COLUMN_IDX = 4;

	/**
	 * False when the layer type is null or LINE; in that case labels are placed without testing
	 * whether the centroid lies inside the extent.
	 */
	private boolean checkCentroid = true;

	private static final String TAG = DrawableGeometryIterator.class.getSimpleName();

	protected Stmt stmt;
	/**
	 * Set once the current row has been stepped to, so repeated hasNext calls do not skip rows.
	 */
	protected boolean nextChecked = false;
	protected boolean hasNext = false;
	protected boolean hasError = false;
	protected GeometryCropContext geometryCropContext;
	protected LayerVector.LayerVectorType layerVectorType;

	protected WKBReader wkbReader;

	/**
	 * Labels already used during this iterator's lifetime; consulted only when uniqueLabelsOnly is
	 * set.
	 */
	private Set<String> uniqueLabelSet;
	private boolean uniqueLabelsOnly;

	public DrawableGeometryIterator(Stmt stmtC, LayerVector.LayerVectorType layerVectorType,
			GeometryCropContext geometryCropContext, boolean uniqueLabelsOnly) {
		GeometryFactory geometryFactory = new GeometryFactory(new PackedCoordinateSequenceFactory());
		wkbReader = new WKBReader(geometryFactory);

		uniqueLabelSet = new HashSet<String>();

		this.stmt = stmtC;
		this.layerVectorType = layerVectorType;
		checkCentroid = !(layerVectorType == null) && !layerVectorType.equals(LayerVector.LayerVectorType.LINE);

		this.geometryCropContext = geometryCropContext;
		this.uniqueLabelsOnly = uniqueLabelsOnly;
	}

	@Override
	public boolean hasNext() {
		if (!nextChecked) {
			try {
				// A step error is treated like the end of data, so iteration stops and cleanup
				// runs, but hasError lets callers tell the two cases apart.
				hasNext = stmt.step();
			} catch (jsqlite.Exception e) {
				Log.e(TAG, "Error checking for next record");
				hasNext = false;
				hasError = true;
			}
			nextChecked = true;

			if (!hasNext) {
				cleanup();
			}
		}
		return hasNext;
	}

	@Override
	public void remove() {
	}

	/**
	 * stmt is nulled after closing, so later calls do nothing.
	 */
	public void cleanup() {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (jsqlite.Exception e) {
				Log.e(TAG, "Error closing statement!");
				hasError = true;
			}
			stmt = null;
		}
	}

	public boolean hasError() {
		return hasError;
	}

	/**
	 * @return the next row, or null if its geometry is missing, cropped away or unreadable
	 */
	@Override
	public GeometryWithLabelRow next() {
		GeometryWithLabelRow geometryWithLabelRow = null;

		if (!nextChecked) {
			// Call hasNext first in order to initialize data
			hasNext();
		}

		if (!hasNext) {
			// we reached the end of the statement
			throw new IllegalStateException("Tried to access next() after last element");
		}
		// Clearing the flag makes the following hasNext step to the next row.
		nextChecked = false;

		try {
			// A null geometry blob, or a geometry cropped away to null, still uses up the row but
			// yields a null result.
			if (stmt.column_bytes(GEOMETRY_COLUMN_IDX) != null) {
				Geometry geometry = wkbReader.read(new ByteArrayInStream(stmt
						.column_bytes(GEOMETRY_COLUMN_IDX)));

				geometry = geometryCropContext.getCroppedGeometry(geometry);

				if (geometry != null) {
					int ruleIndex = stmt.column_int(RULE_IDX_COLUMN_IDX);
					GeometryLabel geomLabel = null;
					// Statements that return only the rule and geometry columns skip the label
					// step entirely.
					if (stmt.column_count() > 2 && stmt.column_bytes(CENTROID_COLUMN_IDX) != null) {
						Point centroid = (Point) wkbReader.read(new ByteArrayInStream(stmt
								.column_bytes(CENTROID_COLUMN_IDX)));
						if (!checkCentroid
								|| geometryCropContext.getExtentGeomEnvelopeNoBuffer().contains(
										centroid.getCoordinate())) {
							String label = stmt.column_string(LABEL_COLUMN_IDX);

							if ((label != null) && (!label.isEmpty())) {
								label = label.replace("\r", "");

								// In unique mode only the first row with a given label gets it;
								// later rows with that label are still returned, with a null
								// label.
								if (uniqueLabelsOnly) {
									if (!uniqueLabelSet.contains(label)) {
										uniqueLabelSet.add(label);

										geomLabel = new GeometryLabel(label,
												centroid.getCoordinate(), stmt
														.column_int(ROTATION_COLUMN_IDX));
									}
								} else {
									geomLabel = new GeometryLabel(label, centroid.getCoordinate(),
											stmt.column_int(ROTATION_COLUMN_IDX));
								}
							}
						}
					}

					geometryWithLabelRow = new GeometryWithLabelRow(geometry, ruleIndex, geomLabel);
				}
			}
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "Error accessing geometry database");
			hasError = true;
		} catch (ParseException e) {
			Log.e(TAG, "Error parsing geometry");
			hasError = true;
		} catch( IOException e) {
			Log.e(TAG, "IO error reading geometry");
			hasError = true;
		} catch( TopologyException e) {
			// A topology error does not set hasError; the row is simply dropped by returning null.
			Log.e(TAG, "Topology exception, ignoring geometry");
		}

		return geometryWithLabelRow;
	}

	protected static class ByteArrayInStream implements InStream {

		byte[] buffer;
		int position;

		public ByteArrayInStream(byte[] buffer) {
			this.buffer = buffer;
		}

		/**
		 * Copies exactly buf.length bytes from the current position and advances it, so successive
		 * reads walk the blob in order.
		 */
		@Override
		public void read(byte[] buf) throws IOException {
			int size = buf.length;
			System.arraycopy(buffer, position, buf, 0, size);
			position += size;
		}
	}

}
