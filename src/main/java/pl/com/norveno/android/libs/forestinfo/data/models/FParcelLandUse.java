/*
 * Each row of f_parcel_land_use becomes one object through ORMLite, and Lombok generates a getter
 * and setter for every field.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Getter;
import lombok.Setter;

/**
 * One land use of a parcel. Table f_parcel_land_use.
 */
@Getter
@Setter
@DatabaseTable(tableName = "f_parcel_land_use")
public class FParcelLandUse {

	@DatabaseField(columnName = "parcel_int_num")
	private Integer parcelIntNum;

	@DatabaseField(columnName = "shape_nr")
	private String shapeNr;

	@DatabaseField(columnName = "area_use_cd")
	private String areaUseCd;

	/**
	 * Boxed Float, so a NULL area reads back as null instead of 0.
	 */
	@DatabaseField(columnName = "land_use_area")
	private Float landUseArea;

	@DatabaseField(columnName = "soil_quality_cd")
	private String soilQualityCd;
}
