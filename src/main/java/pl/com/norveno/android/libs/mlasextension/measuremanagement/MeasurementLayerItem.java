/*
 * Immutable entry for one measurement layer: its data table name, a description text and an object
 * count given by the caller.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

public class MeasurementLayerItem{

	public final String tableName;
	public final String tableDescription;
	public final int objectsCounter;

	public MeasurementLayerItem(String tableName, String tableDescription, int objectsCounter) {
		this.tableName = tableName;
		this.tableDescription = tableDescription;
		this.objectsCounter = objectsCounter;
	}

}
