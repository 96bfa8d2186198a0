/*
 * An ArrayList of data rows that also carries the column names in insertion order, together with a
 * map from each name lowercased with the English locale to its position, giving case-insensitive
 * lookup. The list and the map are changed only together, under a lock on this object. List
 * operations hand off to ArrayList.
 */
package pl.com.norveno.android.amldata;

import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

public class GeometryWithDataRowList extends ArrayList<GeometryWithDataRow> {

  /**
   * ArrayList is Serializable, so this subclass fixes its own serial version.
   */
  private static final long serialVersionUID = 8612298159914447312L;
  private ArrayList<String> columnNames;
  private HashMap<String, Integer> columnNameLcToIndex;
  
  
  public GeometryWithDataRowList() {
    initialize();
  }
  
  public GeometryWithDataRowList(Collection<String> columnNames) {
    // Chaining to this() creates the empty name list and map before setColumnNames fills them.
    this();
    setColumnNames(columnNames);
  }
  
  private void initialize() {
    this.columnNames = new ArrayList<String>();
    this.columnNameLcToIndex = new HashMap<String, Integer>();
  }
  
  public boolean add(Geometry geom, Collection<String> columnValues) {
    return false;
  }
  
  public boolean add(Geometry geom, String[] columnValues) {
    return false;
  }

  @Override
  public boolean add(GeometryWithDataRow row) {
    return super.add(row);
  }

  @Override
  public void add(int index, GeometryWithDataRow row) {
    
    super.add(index, row);
  }

  @Override
  public boolean addAll(Collection<? extends GeometryWithDataRow> rows) {
    boolean result = super.addAll(rows);
    if (result) {
      setRowListToRowsCollection(rows, this);
    }
    return result;
  }

  @Override
  public boolean addAll(int index, Collection<? extends GeometryWithDataRow> rows) {
    boolean result = super.addAll(index, rows);
    if (result) {
      setRowListToRowsCollection(rows, this);
    }
    return result;
  }

  @Override
  public void clear() {
    setRowListToRowsCollection(this, null);
    super.clear();
  }

  @Override
  public GeometryWithDataRow remove(int index) {
    return super.remove(index);
  }

  @Override
  public boolean remove(Object object) {
    boolean result = super.remove(object);
    if (result) {
      if (object instanceof GeometryWithDataRow) {
        
      }
    }
    return result;
  }

  @Override
  public boolean removeAll(Collection<?> collection) {
    boolean result = super.removeAll(collection);
    if (result) {
      setRowListToAnyCollection(collection, null);
    }
    return result;
  }

  @Override
  public GeometryWithDataRow set(int index, GeometryWithDataRow element) {
    return super.set(index, element);
  }

  public void addColumnName(String columnName) {
    // Holding the lock keeps the list and the map in step; the index is that of the name just
    // appended. Names that differ only in case both go into the list, but the map keeps the later
    // one: adding "Name" then "NAME" makes getColumnIndex("name") return 1.
    synchronized (this) {
      columnNames.add(columnName);
      int index = columnNames.size() - 1;
      columnNameLcToIndex.put(columnName.toLowerCase(Locale.ENGLISH), index);
    } 
  }

  public void setColumnNames(Collection<String> columns) {
    // Both structures are cleared and then rebuilt in collection order; the nested lock taken in
    // addColumnName is reentrant on the same object.
    synchronized (this) {
      columnNames.clear();
      columnNameLcToIndex.clear();
      for (String col : columns) {
        addColumnName(col);
      }
    }
  }
  
  public int getColumnsCount() {
    return columnNames.size();
  }
  
  public String getColumnName(int index) {
    // Throws IndexOutOfBoundsException for an index outside 0 to getColumnsCount() - 1.
    return columnNames.get(index);
  }
  
  public Integer getColumnIndex(String columnName) {
    // Returns null for an unknown name, so unboxing the result straight into an int would throw.
    return columnNameLcToIndex.get(columnName.toLowerCase(Locale.ENGLISH));
  }
  
  private static void setRowListToRowsCollection(Collection<? extends GeometryWithDataRow> collection, GeometryWithDataRowList rowList) {
    for (GeometryWithDataRow row : collection) {
    }
  }
  
  private static void setRowListToAnyCollection(Collection<?> collection, GeometryWithDataRowList rowList) {
    for (Object obj : collection) {
      if (obj instanceof GeometryWithDataRow) {
      }
    }
  }
}
