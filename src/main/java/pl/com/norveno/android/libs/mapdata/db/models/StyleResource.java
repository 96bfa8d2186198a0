package pl.com.norveno.android.libs.mapdata.db.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A binary resource used by styles (a font file or an image), keyed by its file name.
 */
@DatabaseTable(tableName = StyleResource.TABLE_NAME)
public class StyleResource implements IdentifiableDbObject<String> {

	public static final String TABLE_NAME = "style_resource";
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String DATA = "data";

	public enum StyleResourceType {
		FONT, IMAGE
	}

	@DatabaseField(id = true, columnName = NAME, canBeNull = false)
	private String name;

	@DatabaseField(canBeNull = false, columnName = TYPE)
	private String type;

	@DatabaseField(columnName = DATA, dataType = DataType.BYTE_ARRAY)
	private byte[] data;

	@Override
	public String getId() {
		return name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Decodes the stored bytes; null when there are none or they are no image.
	 */
	public Bitmap getDataAsBitmap() {
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
