// Stands in for jsqlite.InvalidShapeException of the vendor's SpatiaLite JNI wrapper.
package jsqlite;

public class InvalidShapeException extends Exception {
	public InvalidShapeException(String message) {
		super(message);
	}
}
