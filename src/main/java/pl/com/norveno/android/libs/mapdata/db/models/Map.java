/*
 * ORMLite model of the map table, whose string constants name the table and its columns for
 * queries. For code that imports this class, its name hides java.util.Map, which must then be
 * written by its full name.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One map: a named set of map layers drawn in one coordinate reference system.
 */
@DatabaseTable(tableName = Map.TABLE_NAME)
public class Map implements IdentifiableDbObject<Integer> {

	public static final String TABLE_NAME = "map";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String ATTRIBUTION = "attribution";
	public static final String CRS = "crs";
	public static final String ALTERABLE = "alterable";
	public static final String ORDER_KEY = "order_key";

	/**
	 * allowGeneratedIdInsert keeps an id set before insert, e.g. 5, while 0 lets the database
	 * choose one.
	 */
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = ID, canBeNull = false)
	private int id;

	@DatabaseField(canBeNull = false, columnName = NAME)
	private String name;

	@DatabaseField(columnName = DESCRIPTION)
	private String description;

	@DatabaseField(columnName = ATTRIBUTION)
	private String attribution;

	/**
	 * Primitive int, so an unset value is 0, which passes the NOT NULL check.
	 */
	@DatabaseField(canBeNull = false, columnName = CRS)
	private int crs;

	/**
	 * defaultValue goes into the column's DDL and fills rows inserted without this column. The
	 * initializer makes new objects start as true as well, because ORMLite writes the field's
	 * value on create.
	 */
	@DatabaseField(canBeNull = false, columnName = ALTERABLE, defaultValue = "true")
	private boolean alterable = true;

	@DatabaseField(canBeNull = false, columnName = ORDER_KEY, defaultValue = "0")
	private int orderKey;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAttribution() {
		return attribution;
	}

	public void setAttribution(String attribution) {
		this.attribution = attribution;
	}

	public int getCrs() {
		return crs;
	}

	public void setCrs(int crs) {
		this.crs = crs;
	}

	public boolean isAlterable() {
		return alterable;
	}

	public void setAlterable(boolean alterable) {
		this.alterable = alterable;
	}

	public int getOrderKey() {
		return orderKey;
	}

	public void setOrderKey(int orderKey) {
		this.orderKey = orderKey;
	}
}
