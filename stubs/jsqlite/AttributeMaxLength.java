// Stands in for jsqlite.AttributeMaxLength of the vendor's SpatiaLite JNI wrapper: the DBF width and type of one
// column written by VectorDatabase.createShapeFiles.
package jsqlite;

public class AttributeMaxLength {
	public final String columnName;
	public final int maxLength;
	public final char dbfType;

	public AttributeMaxLength(String columnName, int maxLength, char dbfType) {
		this.columnName = columnName;
		this.maxLength = maxLength;
		this.dbfType = dbfType;
	}
}
