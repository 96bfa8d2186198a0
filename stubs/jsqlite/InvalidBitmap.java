// Stands in for jsqlite.InvalidBitmap of the vendor's SpatiaLite JNI wrapper.
package jsqlite;

public class InvalidBitmap extends Exception {
	public InvalidBitmap(String message) {
		super(message);
	}
}
