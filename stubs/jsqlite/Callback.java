// Stands in for jsqlite.Callback of the javasqlite JNI wrapper: receives the rows of Database.exec.
package jsqlite;

public interface Callback {
	void columns(String[] names);

	boolean newrow(String[] row);
}
