// Stands in for jsqlite.EncodingException of the vendor's SpatiaLite JNI wrapper.
package jsqlite;

public class EncodingException extends Exception {
	public EncodingException(String message) {
		super(message);
	}
}
