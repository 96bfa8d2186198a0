/*
 * Carries one attribute table row and passes it between Android components as a Parcelable: a
 * table name, an id, and parallel lists of column names, values and attribute types. writeToParcel
 * and the Parcel constructor use the same order: columns, values, type indexes, table name, id.
 */
package pl.com.norveno.android.amldata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class AttributeTableItem implements Parcelable {

	public static final Parcelable.Creator<AttributeTableItem> CREATOR = new Parcelable.Creator<AttributeTableItem>() {
		public AttributeTableItem createFromParcel(Parcel in) {
			return new AttributeTableItem(in);
		}

		public AttributeTableItem[] newArray(int size) {
			return new AttributeTableItem[size];
		}
	};

	private final List<String> columns;
	private final List<String> values;
	private final List<LayerVectorAttributeType> types;
	private final String tableName;
	private final long columnId;

	

	/**
	 * @return the tableName
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * @return the columnId
	 */
	public long getColumnId() {
		return columnId;
	}

	public List<String> getColumns() {
		return columns;
	}

	public List<String> getValues() {
		return values;
	}

	public List<LayerVectorAttributeType> getTypes() {
		return types;
	}

	public AttributeTableItem(String tableName, long columnId, List<String> columns,
			List<String> values, List<LayerVectorAttributeType> types) {
		super();
		this.tableName = tableName;
		this.columnId = columnId;
		// The given lists are stored as they are and returned by the getters, so later changes by
		// the caller or by readers show up in this item.
		this.columns = columns;
		this.values = values;
		this.types = types;
	}


	public AttributeTableItem(Parcel in) {
		columns = new ArrayList<String>();
		values = new ArrayList<String>();
		in.readStringList(columns);
		in.readList(values, null);
		// The type array is sized by the column count, so the written types list is expected to
		// hold one entry per column.
		int[] enums = new int[columns.size()];
		in.readIntArray(enums);
		types = new ArrayList<LayerVectorAttributeType>();
		for (int i=0; i<enums.length; i++) {
			// Each int is the enum's index field as written by writeToParcel, mapped back through
			// getAttibuteType.
			types.add(LayerVectorAttributeType.getAttibuteType(enums[i]));
		}
		tableName = in.readString();
		columnId = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringList(columns);
		dest.writeList(values);
		int[] enums = new int[types.size()];
		for (int i=0; i < types.size(); i++) {
			enums[i] = types.get(i).index; 
		}
		dest.writeIntArray(enums);
		dest.writeString(tableName);
		dest.writeLong(columnId);
	}

}
