/*
 * Loads every forest range as an address/name pair from the AML SQLite database on a background
 * AsyncTask and serves the pairs as ForestRangeRecord items to a spinner. fillWithData runs
 * requestForData off the UI thread, then handleResponse swaps in the new list and notifies
 * observers. When more than one range is found, a null record is put at index 0.
 * prepareForestRangeString renders it as an empty row, and getDropDownView shrinks that row to one
 * pixel.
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
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlas.R;

class ForestRangeDataAdapter extends BaseAdapter {

    private static final String TAG = ForestRangeDataAdapter.class.getSimpleName();
    private static final Integer textViewResourceId = R.layout.adress_forest_string_row;

    private int itemHeight = -1;

    /**
     * Replaced as a whole by handleResponse rather than changed in place; it starts empty, so
     * getCount is 0 before the first load finishes.
     */
    private ArrayList<ForestRangeRecord> forestRanges = new ArrayList<ForestRangeRecord>();

    public ForestRangeDataAdapter() {
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void fillWithData() {
	AsyncTask<Void, Void, ArrayList<ForestRangeRecord>> fillDataTask = new AsyncTask<Void, Void, ArrayList<ForestRangeRecord>>() {

	    @Override
	    protected ArrayList<ForestRangeRecord> doInBackground(Void... params) {
		return requestForData();
	    }

	    @Override
	    protected void onPostExecute(ArrayList<ForestRangeRecord> result) {
		handleResponse(result);
	    }
	};
	// On API 11+ the thread pool is named explicitly so the task avoids the default serial
	// executor.
	if (Build.VERSION.SDK_INT >= 11)
	    fillDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	else
	    fillDataTask.execute();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
	if (convertView == null)
	    convertView = LayoutInflater.from(parent.getContext()).inflate(textViewResourceId, parent, false);
	TextView text = (TextView) convertView;
	if (itemHeight == -1)
	    this.itemHeight = text.getHeight();

	text.setText(prepareForestRangeString(getRecord(position)));

	// the first (empty) entry is collapsed in the drop-down list
	ViewGroup.LayoutParams params = text.getLayoutParams();
	if (position == 0)
	    params.height = 1;
	else
	    params.height = this.itemHeight;
	text.setLayoutParams(params);

	return convertView;
    }

    private ArrayList<ForestRangeRecord> requestForData() {

	// Joins ranges from forest polygons (first 10 address characters) with those in
	// f_forest_range. DISTINCT covers address and trimmed name together, so one address with two
	// different names gives two rows.
	String sql = ""
		+ "SELECT DISTINCT adress, RTRIM(name) AS name FROM ("
		+ " SELECT SUBSTR(lp.adr_les, 1, 10) AS adress, lp.nzw_les AS name"
		+ " FROM les_pol lp"
		+ " UNION"
		+ " SELECT fr.f_range_adress AS adress, fr.forest_range_name AS name"
		+ " FROM f_forest_range fr"
		+ " )"
		+ " ORDER BY adress"
		+ ";";

	try {
	    Stmt queryStmt = AMLDatabase.getInstance().prepare(sql);
	    try {
		ArrayList<ForestRangeRecord> records = new ArrayList<ForestRangeRecord>();
		while (queryStmt.step()) {
		    records.add(new ForestRangeRecord(queryStmt.column_string(0), queryStmt.column_string(1)));
		}
		if (records.size() > 1) {
		    // A null placeholder rather than a record, so every reader of the list must handle
		    // null at index 0.
		    records.add(0, null);
		}
		Log.d(TAG, "requestForData() - result: " + records.size());
		return records;
	    } finally {
		queryStmt.close();
	    }
	} catch (jsqlite.Exception ex) {
	    Log.d(TAG, "SQL=" + sql);
	    throw new IllegalStateException("jsqlite.Exception: " + ex.getMessage(), ex);
	}
    }

    private void handleResponse(ArrayList<ForestRangeRecord> result) {
	// requestForData returns a list or throws, so result is not null here.
	Log.d(TAG, "handleResponse() - result: " + result.size());
	this.forestRanges = result;
	notifyDataSetChanged();
    }


    @Override
    public int getCount() {
	return forestRanges.size();
    }

    @Override
    public Object getItem(int i) {
	return getRecord(i);
    }

    public ForestRangeRecord getRecord(int i) {
	return forestRanges.get(i);
    }


    @Override
    public long getItemId(int i) {
	// Positions double as ids.
	return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
	if (view == null) {
	    LayoutInflater inflater = (LayoutInflater) viewgroup.getContext().getSystemService(
		    Context.LAYOUT_INFLATER_SERVICE);
	    view = inflater.inflate(R.layout.adress_forest_string_row, viewgroup, false);
	}

	ForestRangeRecord record = getRecord(i);

	// The row layout must contain android.R.id.text1. Unlike the drop-down view, this view does
	// not shrink position 0.
	TextView adressView = (TextView) view.findViewById(android.R.id.text1);
	adressView.setText(prepareForestRangeString(record));

	return view;
    }

    private String prepareForestRangeString(ForestRangeRecord record) {
	// Joins address and name with a tab and turns each null into an empty string. A record with
	// address A and name N gives "A\tN", and the null placeholder gives a lone tab.
	return
	(record != null && record.adress != null ? record.adress : "")
		+ "\t"
		+ (record != null && record.name != null ? record.name : "")
	;
    }

}
