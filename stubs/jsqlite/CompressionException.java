// Stands in for jsqlite.CompressionException of the vendor's SpatiaLite JNI wrapper.
package jsqlite;

public class CompressionException extends Exception {
	public CompressionException(String message) {
		super(message);
	}
}
