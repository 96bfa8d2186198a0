/*
 * ORMLite model of the style table, with constants for its table and column names. Unlike
 * default_style, only the SLD text is required, and the name may be null.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A named SLD document that map layers point to through style_id.
 */
@DatabaseTable(tableName = Style.TABLE_NAME)
public class Style implements IdentifiableDbObject<Integer> {

	public static final String TABLE_NAME = "style";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String SLD_XML = "sld_xml";

	/**
	 * Same id rule as DefaultStyle: an id set before insert is kept, and 0 lets the database
	 * assign one.
	 */
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = ID, canBeNull = false)
	private int id;

	@DatabaseField(columnName = NAME)
	private String name;

	/**
	 * LONG_STRING gives a TEXT column, so a whole SLD document fits.
	 */
	@DatabaseField(canBeNull = false, columnName = SLD_XML, dataType = DataType.LONG_STRING)
	private String sldXml;

	@Override
	public Integer getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSldXml() {
		return sldXml;
	}

	public void setSldXml(String sldXml) {
		this.sldXml = sldXml;
	}
}
