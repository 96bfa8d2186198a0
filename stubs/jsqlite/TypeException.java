// Stands in for jsqlite.TypeException of the vendor's SpatiaLite JNI wrapper.
package jsqlite;

public class TypeException extends Exception {
	public TypeException(String message) {
		super(message);
	}
}
