/*
 * Lists the three kinds of goto object, each tied to the name of the table that stores it. The
 * static mapper converts a general layer type string into one of these kinds.
 */
package pl.com.norveno.android.amldata.gotoobjects;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

public enum MLasGotoObjectType {

	POINT("mlas_goto_point"),
	MULTILINESTRING("mlas_goto_line"),
	MULTIPOLYGON("mlas_goto_polygon");
    public final String tableName;
    MLasGotoObjectType(String tableName){
        this.tableName = tableName;
    }

	/**
	 * LINE maps to MULTILINESTRING and POLYGON to MULTIPOLYGON; any other vector type falls back
	 * to POINT.
	 */
	public static MLasGotoObjectType fromLayerVectorType(String layerVectorType) {
		LayerVector.LayerVectorType vectorType = LayerVector.LayerVectorType.fromGeneralLayerType(layerVectorType);
		MLasGotoObjectType type;
		switch (vectorType) {
		case LINE:
			type = MLasGotoObjectType.MULTILINESTRING;
			break;
		case POLYGON:
			type =  MLasGotoObjectType.MULTIPOLYGON;
			break;
		default:
			type =  MLasGotoObjectType.POINT;
		}
		return type;
	}
}
