// Stands in for jsqlite.Exception of the javasqlite JNI wrapper (ch.werner API): the checked SQLite error.
package jsqlite;

public class Exception extends java.lang.Exception {
	public Exception(String message) {
		super(message);
	}

	public Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
