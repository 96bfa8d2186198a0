/*
 * ORMLite model of the default_style table. The string constants name the table and its columns,
 * so queries can refer to them without literals. When ORMLite creates the table, columns marked
 * canBeNull = false become NOT NULL, so description, layer name, SLD and name must all be set
 * before insert.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A predefined SLD style shipped with the app, offered for layers by layer name; copied into
 * style when a layer is given it.
 */
@DatabaseTable(tableName = DefaultStyle.TABLE_NAME)
public class DefaultStyle implements IdentifiableDbObject<Integer> {

	public static final String TABLE_NAME = "default_style";
	public static final String ID = "id";
	public static final String DESCRIPTION = "description";
	public static final String REQUIRED_ATTRIBUTE = "required_attribute";
	public static final String LAYER_NAME = "layer_name";
	public static final String SLD_XML = "sld_xml";
	public static final String NAME = "name";

	/**
	 * With allowGeneratedIdInsert, an insert keeps a nonzero id already set on the object and lets
	 * the database assign one while it is 0.
	 */
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = ID, canBeNull = false)
	private int id;

	@DatabaseField(canBeNull = false, columnName = DESCRIPTION)
	private String description;

	@DatabaseField(columnName = REQUIRED_ATTRIBUTE)
	private String requiredAttribute;

	@DatabaseField(canBeNull = false, columnName = LAYER_NAME)
	private String layerName;

	/**
	 * LONG_STRING makes ORMLite declare a TEXT column instead of a sized VARCHAR, so a whole SLD
	 * document fits.
	 */
	@DatabaseField(canBeNull = false, columnName = SLD_XML, dataType = DataType.LONG_STRING)
	private String sldXml;

	@DatabaseField(canBeNull = false, columnName = NAME)
	private String name;

	@Override
	public Integer getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRequiredAttribute() {
		return requiredAttribute;
	}

	public String getLayerName() {
		return layerName;
	}

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	public String getSldXml() {
		return sldXml;
	}

	public void setSldXml(String sldXml) {
		this.sldXml = sldXml;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
