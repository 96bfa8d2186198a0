/*
 * Loads the compartment entries for one forest-range key from the AML SQLite database on a
 * background AsyncTask and shows them as plain strings in a spinner-style list.
 * fillDataWithForestRange starts the work. requestForData reads compartments directly, and
 * requestForDataFromSubarea is the fallback when that yields nothing. handleDataResponse then
 * replaces the adapter contents on the UI thread. Both queries put a blank entry first when they
 * return more than one row, and getDropDownView shrinks position 0 to one pixel in the drop-down.
 */
package pl.com.norveno.android.libs.mlas.adressforestsearch;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

class CompartmentAdressAdapter extends ArrayAdapter<String> {

    private static final String TAG = CompartmentAdressAdapter.class.getSimpleName();
    private static final Integer textViewResourceId = R.layout.adress_forest_string_row;

    /**
     * Row height taken from the first drop-down view and reused for every later non-blank row; -1
     * means not yet measured.
     */
    private int itemHeight = -1;


    public CompartmentAdressAdapter(Context context) {
	super(context, textViewResourceId, new ArrayList<String>());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void fillDataWithForestRange(String forestRangeAdress) {
	// A null or empty key skips the database and clears the list at once, on the calling thread.
	if (StringUtils.isNullOrEmpty(forestRangeAdress)) {
	    handleDataResponse(new ArrayList<String>());
	} else {
	    AsyncTask<String, Void, ArrayList<String>> fillDataTask = new AsyncTask<String, Void, ArrayList<String>>() {

		@Override
		protected ArrayList<String> doInBackground(String... params) {
		    ArrayList<String> result = requestForData(params[0]);
		    // no compartments found directly, derive them from the subareas
		    if (result.size() <= 0) {
			result = requestForDataFromSubarea(params[0]);
		    }
		    return result;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
		    handleDataResponse(result);
		}
	    };

	    // From API 11 a plain execute() runs tasks one after another, so the thread pool is named
	    // here. Overlapping calls may then finish in any order, and whichever finishes last sets
	    // the contents.
	    if (Build.VERSION.SDK_INT >= 11)
		fillDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, forestRangeAdress);
	    else
		fillDataTask.execute(forestRangeAdress);
	}
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
	if (convertView == null)
	    convertView = LayoutInflater.from(getContext()).inflate(textViewResourceId, parent, false);
	TextView text = (TextView) convertView;
	if (itemHeight == -1)
	    this.itemHeight = text.getHeight();

	text.setText(getItem(position));

	// the first (empty) entry is collapsed in the drop-down list
	ViewGroup.LayoutParams params = text.getLayoutParams();
	if (position == 0)
	    params.height = 1;
	else
	    params.height = this.itemHeight;
	text.setLayoutParams(params);

	return convertView;
    }

    private ArrayList<String> requestForData(String forestRangeAdress) {

	// Characters 1–10 of each address are matched against the key, and characters 12–17 become the
	// entry. Rows come from compartment polygons and from f_arodes rows typed ODDZ, sorted by
	// order_key and then by address.
	String sql = ""
		+ "SELECT DISTINCT adress FROM ("
		+ " SELECT SUBSTR(adr_les, 12, 6) AS adress, fa.order_key FROM oddz_pol"
		+ " LEFT JOIN f_arodes fa ON fa.arodes_int_num = id_adres"
		+ " WHERE SUBSTR(adr_les, 1, 10) = ?"
		+ " UNION"
		+ " SELECT SUBSTR(adress_forest, 12, 6) AS adress, order_key FROM f_arodes"
		+ " WHERE SUBSTR(adress_forest, 1, 10) = ? AND arodes_typ_cd = 'ODDZ'"
		+ ")"
		+ " ORDER BY order_key, adress"
		+ " ;";

	try {
	    Stmt queryStmt = AMLDatabase.getInstance().prepare(sql);
	    try {
		queryStmt.bind(1, forestRangeAdress);
		queryStmt.bind(2, forestRangeAdress);

		ArrayList<String> records = new ArrayList<String>();
		while (queryStmt.step()) {
		    records.add(queryStmt.column_string(0));
		}
		// A single result gets no blank entry. An empty result stays empty, which triggers the
		// subarea fallback.
		if (records.size() > 1) {
		    records.add(0, "");
		}
		return records;
	    } finally {
		queryStmt.close();
	    }
	} catch (jsqlite.Exception ex) {
	    Log.d(TAG, "SQL=" + sql);
	    // The finally block has already closed the statement; the SQL is logged and the failure
	    // rethrown as an unchecked exception.
	    throw new IllegalStateException("jsqlite.Exception" + ex.getMessage(), ex);
	}
    }

    private ArrayList<String> requestForDataFromSubarea(String forestRangeAdress) {

	// Uses the same character ranges as requestForData, taken from f_arodes rows typed WYDZIEL, so
	// each compartment that has subareas appears once.
	String sql = ""
		+ "SELECT DISTINCT SUBSTR(adress_forest, 12, 6) AS adress FROM f_arodes"
		+ " WHERE SUBSTR(adress_forest, 1, 10) = ? AND arodes_typ_cd = 'WYDZIEL'"
		+ " ORDER BY SUBSTR(order_key, 1, 12)"
		+ " ;";

	try {
	    Stmt queryStmt = AMLDatabase.getInstance().prepare(sql);
	    try {
		queryStmt.bind(1, forestRangeAdress);

		ArrayList<String> records = new ArrayList<String>();
		while (queryStmt.step()) {
		    records.add(queryStmt.column_string(0));
		}
		if (records.size() > 1) {
		    records.add(0, "");
		}
		return records;
	    } finally {
		queryStmt.close();
	    }
	} catch (jsqlite.Exception ex) {
	    Log.d(TAG, "SQL=" + sql);
	    throw new IllegalStateException("jsqlite.Exception" + ex.getMessage(), ex);
	}
    }


    private void handleDataResponse(ArrayList<String> records) {
	// Called from onPostExecute, so it runs on the UI thread. ArrayAdapter.add notifies observers
	// for each item by default, and a null list leaves the adapter empty.
	this.clear();
	if (records != null) {
	    for (String record : records) {
		this.add(record);
	    }
	}
    }

}
