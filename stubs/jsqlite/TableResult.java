// Stands in for jsqlite.TableResult of the javasqlite JNI wrapper: collects up to maxrows rows of Database.exec.
package jsqlite;

import java.util.Vector;

public class TableResult implements Callback {
	public String[] column = new String[0];
	public Vector<String[]> rows = new Vector<String[]>();
	public int nrows;
	public int maxrows;

	public TableResult() {
	}

	public TableResult(int maxrows) {
		this.maxrows = maxrows;
	}

	@Override
	public void columns(String[] names) {
		column = names;
	}

	@Override
	public boolean newrow(String[] row) {
		if (maxrows > 0 && nrows >= maxrows) {
			return true;
		}
		rows.add(row);
		nrows++;
		return false;
	}
}
