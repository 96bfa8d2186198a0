/*
 * Loads the subarea entries for one forest-range key and one compartment key from the AML SQLite
 * database on a background AsyncTask and shows them as strings in a spinner-style list.
 * fillDataForCompartment always starts the task, even with empty keys. requestForData returns an
 * empty list without querying when either key is null or empty, and handleDataResponse replaces
 * the contents on the UI thread. A blank first entry is added when there is more than one row, and
 * the drop-down shrinks it to one pixel.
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

class SubareaAdressAdapter extends ArrayAdapter<String> {

    private static final boolean DEBUG = false;
    private static final String TAG = SubareaAdressAdapter.class.getSimpleName();
    private static final Integer textViewResourceId = R.layout.adress_forest_string_row;

    private int itemHeight = -1;


    public SubareaAdressAdapter(Context context) {
	super(context, R.layout.adress_forest_string_row, new ArrayList<String>());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void fillDataForCompartment(String forestRangeAdress, String compartmentAdress) {
	AsyncTask<String, Void, ArrayList<String>> fillDataTask = new AsyncTask<String, Void, ArrayList<String>>() {

	    @Override
	    protected ArrayList<String> doInBackground(String... params) {
		return requestForData(params[0], params[1]);
	    }

	    @Override
	    protected void onPostExecute(ArrayList<String> result) {
		handleDataResponse(result);
	    }
	};

	// The thread pool is named on API 11+. Overlapping calls may complete out of order, and the
	// last one to finish sets the contents.
	if (Build.VERSION.SDK_INT >= 11)
	    fillDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, forestRangeAdress, compartmentAdress);
	else
	    fillDataTask.execute(forestRangeAdress, compartmentAdress);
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

    private ArrayList<String> requestForData(String forestRangeAdress, String compartmentAdress) {
	ArrayList<String> records = new ArrayList<String>();

	if (!StringUtils.isNullOrEmpty(forestRangeAdress) && !StringUtils.isNullOrEmpty(compartmentAdress)) {
	    // Rows match the range on characters 1–10 and the compartment on characters 12–17; the
	    // entry is everything from character 19 on. DISTINCT covers suffix and order_key together,
	    // so a suffix paired with two different order keys is listed twice.
	    String sql = ""
		    + "SELECT adress FROM ("
		    + " SELECT distinct SUBSTR(adr_les, 19) AS adress, fa.order_key FROM wydz_pol"
		    + " LEFT JOIN f_arodes fa ON  fa.arodes_int_num=wydz_pol.id_adres"
		    + " WHERE SUBSTR(adr_les, 1, 10) = ? AND SUBSTR(adr_les, 12, 6) = ?"
		    + " )"
		    + " ORDER BY order_key, adress"
		    + " ;";

	    try {
		Stmt queryStmt = AMLDatabase.getInstance().prepare(sql);
		try {
		    queryStmt.bind(1, forestRangeAdress);
		    queryStmt.bind(2, compartmentAdress);

		    while (queryStmt.step()) {
			records.add(queryStmt.column_string(0));
		    }

		    // A single subarea gets no blank placeholder.
		    if (records.size() > 1) {
			records.add(0, StringUtils.EMPTY);
		    }
		    Log.d(TAG, "records count=" + records.size());
		} finally {
		    queryStmt.close();
		}
	    } catch (jsqlite.Exception ex) {
		Log.i(TAG, "SQL=" + sql);
		throw new IllegalStateException("jsqlite.Exception: " + ex.getMessage(), ex);
	    }
	}
	return records;
    }

    private void handleDataResponse(ArrayList<String> records) {
	// ArrayAdapter.add notifies observers for each item by default, and a null list leaves the
	// adapter empty.
	this.clear();
	if (records != null) {
	    for (String record : records) {
		this.add(record);
	    }
	}
    }

}
