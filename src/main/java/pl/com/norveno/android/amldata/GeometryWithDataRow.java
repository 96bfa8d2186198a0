/*
 * A geometry tagged with an object id and layer name, plus a mutable column-name to value map that
 * can be filled from parallel arrays or one column at a time.
 */
package pl.com.norveno.android.amldata;

import com.vividsolutions.jts.geom.Geometry;

import java.util.HashMap;
import java.util.Map;

public class GeometryWithDataRow {
  public final Geometry geometry;
  public final Map<String, String> data;
  public final long objectId;
  public final String layerName;

  GeometryWithDataRow(Geometry geom, long objectId, String layerName) {
    this.layerName = layerName;
    this.objectId = objectId;
    this.geometry = geom;
    this.data = new HashMap<String, String>();
  }
  
  GeometryWithDataRow(Geometry geom, long objectId, String layerName, String[] columnNames, String[] columnValues) {
    this(geom, objectId, layerName);
    // Name i is paired with value i, so the arrays must be the same length; when a name repeats,
    // the later value wins.
    if (columnNames.length != columnValues.length) { throw new IllegalArgumentException("Invalid data names/values pair lengths"); }
    for (int i = 0; i < columnNames.length; i++) {
      this.data.put(columnNames[i], columnValues[i]);
    }
  }
  
  public void addColumn(String columnName, String columnValue) {
    data.put(columnName, columnValue);
  }
  
  /**
   * If columnName is not found in data map throws exception
   * @param columnName
   * @return column value
   */
  public String getColumnValueOrThrow(String columnName) {
    String result = data.get(columnName);
    // A column stored with a null value is also reported as missing, since get returns null in
    // both cases.
    if (result == null) { throw new IllegalArgumentException(String.format("Column \"%s\" does not exist.", columnName)); }
    return result;
  }

  public String getColumnValue(String columnName) {
    // Returns null both for an unknown column and for one stored with null.
    return data.get(columnName);
  }
}
