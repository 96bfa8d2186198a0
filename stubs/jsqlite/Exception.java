// Stands in for jsqlite.Exception of the vendor's javasqlite-style JNI wrapper: the SQLite error. In this fork it is
// unchecked: callers rethrow it from methods that declare only java.sql.SQLException.
package jsqlite;

public class Exception extends RuntimeException {
	public Exception(String message) {
		super(message);
	}

	public Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
