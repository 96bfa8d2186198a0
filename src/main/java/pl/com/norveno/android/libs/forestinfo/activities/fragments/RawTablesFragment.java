/*
 * Subclasses supply one Table per grid from createTables. onCreateView picks the one- or two-table
 * layout from the count, wires each grid with a pass-through adapter and 90-wide columns, then
 * starts a single background task. That task queries every table in order and fills all grids
 * together when it ends, and it is kept in a field so onDestroy can cancel it.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

/**
 * A page of ForestInfoActivity showing one or two tables of the current object (forestinfo_1x_table
 * or forestinfo_2x_table). Each table runs its query with the object's arodes_int_num for every
 * "?" and picks its columns out of the rows by name, so a column the database lacks stays empty;
 * a table the database lacks leaves the grid empty.
 */
public abstract class RawTablesFragment extends Fragment {
	private static final String TAG = RawTablesFragment.class.getSimpleName();

	/** One grid of the page. */
	protected static class Table {
		final int title;
		final int[] headers;
		final String[] columns;
		final String sql;
		/**
		 * Set in onCreateView and null until then.
		 */
		TableGridView.TableGridAdapter<String[]> adapter;

		/**
		 * @param headers string resources of the column titles, in the order of columns
		 * @param columns result column names shown in the grid
		 */
		public Table(int title, int[] headers, String[] columns, String sql) {
			this.title = title;
			this.headers = headers;
			this.columns = columns;
			this.sql = sql;
		}
	}

	protected ForestInfoActivity mForestInfo;
	private Table[] mTables;
	private AsyncTask<Void, Void, List<List<String[]>>> mTask;

	protected abstract Table[] createTables();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null)
			return null;
		mForestInfo = (ForestInfoActivity) getActivity();
		mTables = createTables();
		// createTables must return one or two tables, because ids has rows only for the single
		// layout or for the upper and lower grids.
		View v = inflater.inflate(mTables.length > 1 ? R.layout.forestinfo_2x_table : R.layout.forestinfo_1x_table, container, false);
		int[][] ids = mTables.length > 1
				? new int[][] { { R.id.forestinfo_upper_table_title, R.id.forestinfo_upper_table, R.id.forestinfo_upper_table_header },
						{ R.id.forestinfo_lower_table_title, R.id.forestinfo_lower_table, R.id.forestinfo_lower_table_header } }
				: new int[][] { { R.id.forestinfo_table_title, R.id.forestinfo_table, R.id.forestinfo_table_header } };
		for (int t = 0; t < mTables.length; t++) {
			final Table table = mTables[t];
			((TextView) v.findViewById(ids[t][0])).setText(table.title);
			TableGridView grid = (TableGridView) v.findViewById(ids[t][1]);
			grid.setHeaderContainer((ViewGroup) v.findViewById(ids[t][2]));
			// Rows already hold the cells in column order, so prepareData passes them on
			// unchanged.
			table.adapter = grid.new TableGridAdapter<String[]>(getActivity()) {
				@Override
				protected String[] prepareData(String[] row) {
					return row;
				}
			};
			// One column per header, so headers must be as long as columns for the titles to match
			// the cells.
			TableGridView.TableGridColumn[] columns = new TableGridView.TableGridColumn[table.headers.length];
			for (int i = 0; i < columns.length; i++)
				columns[i] = new TableGridView.TableGridColumn(getString(table.headers[i]), 90f);
			table.adapter.setColumns(columns);
		}
		requestData();
		return v;
	}

	private void requestData() {
		final FArodes arod = mForestInfo.getArod();
		mForestInfo.setProgressBarIndeterminateVisibility(true);
		mTask = new AsyncTask<Void, Void, List<List<String[]>>>() {
			@Override
			protected List<List<String[]>> doInBackground(Void... params) {
				List<List<String[]>> result = new ArrayList<List<String[]>>();
				// Tables are queried one after another on a single worker thread, and result index
				// t matches mTables[t], which onPostExecute relies on.
				for (Table table : mTables)
					result.add(query(table, arod.getId().toString()));
				return result;
			}

			@Override
			protected void onPostExecute(List<List<String[]>> result) {
				for (int t = 0; t < mTables.length; t++) {
					mTables[t].adapter.clear();
					mTables[t].adapter.addAll(result.get(t));
				}
				mForestInfo.setProgressBarIndeterminateVisibility(false);
			}
		};
		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private List<String[]> query(Table table, String arodId) {
		List<String[]> rows = new ArrayList<String[]>();
		// Each "?" removed shortens the text by one: "... WHERE a=? OR b=?" loses 2 characters, so
		// args gets two copies of the id. A "?" inside a string literal counts as well.
		int argCount = table.sql.length() - table.sql.replace("?", "").length();
		String[] args = new String[argCount];
		Arrays.fill(args, arodId);
		try {
			GenericRawResults<String[]> raw = mForestInfo.getDb().getDao(FArodes.class).queryRaw(table.sql, args);
			List<String> names = new ArrayList<String>();
			for (String n : raw.getColumnNames())
				names.add(n.toLowerCase());
			for (String[] r : raw.getResults()) {
				String[] row = new String[table.columns.length];
				for (int i = 0; i < row.length; i++) {
					// indexOf takes the first column of that name; a missing column gives -1 and a
					// null cell.
					int idx = names.indexOf(table.columns[i]);
					row[i] = idx >= 0 ? r[idx] : null;
				}
				rows.add(row);
			}
		} catch (SQLException e) {
			// A failing query, such as one on a table the database lacks, is only logged, and the
			// rows gathered so far are returned (normally none).
			Log.w(TAG, "No data for " + table.sql, e);
		}
		return rows;
	}

	@Override
	public void onDestroy() {
		// A cancelled task skips onPostExecute, so the grids of a destroyed fragment are not
		// filled.
		if (mTask != null)
			mTask.cancel(true);
		super.onDestroy();
	}
}
