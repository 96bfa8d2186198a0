/*
 * Shows chosen ac_opispow columns for the estimates selected in the parent SzacFragment.
 * onCreateView builds the grid and an adapter whose rows carry one extra trailing element, the
 * estimate's lok. onResume registers for selection changes and onPause unregisters; each change,
 * or a resume with a selection, runs fill. fill queries the selected loks in the background and
 * maps the wanted columns by lower-cased name. It then replaces the adapter contents on the UI
 * thread.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.szac;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.SzacFragment;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.AcOpispow;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

/**
 * A lower tab of the estimates: columns of ac_opispow for the estimates selected in SzacFragment,
 * one row per estimate, picked by column name (a column the database lacks stays empty).
 */
public abstract class OpispowColumnsFragment extends Fragment implements SzacFragment.SzacSelectionChangedListener {
	private static final String TAG = OpispowColumnsFragment.class.getSimpleName();

	private TableGridView mGrid;
	private SzacFragment mSzac;
	/**
	 * Holds rows of getColumns().length + 1 strings, the shown values followed by the lok.
	 */
	private TableGridView.TableGridAdapter<String[]> mAdapter;

	/** string resources of the column titles */
	protected abstract int[] getHeaders();

	/** ac_opispow columns, in the order of getHeaders */
	protected abstract String[] getColumns();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null)
			return null;
		// The parent must be a SzacFragment, or the cast fails; onResume and onPause rely on it.
		mSzac = (SzacFragment) getParentFragment();
		View v = inflater.inflate(R.layout.forestinfo_lower_tab_table, container, false);
		mGrid = (TableGridView) v.findViewById(R.id.forestinfo_lower_tab_table);
		mGrid.setHeaderContainer((ViewGroup) v.findViewById(R.id.forestinfo_lower_tab_table_header));
		mGrid.setRowColorMode(TableGridView.ROW_COLOR_MODE_SELECTED);
		// n is read once here; getItemId uses it as the index of the lok in each row.
		final int n = getColumns().length;
		// the last element of a row is its lok, the key of the selection colours
		mAdapter = mGrid.new TableGridAdapter<String[]>(getActivity()) {
			@Override
			protected String[] prepareData(String[] row) {
				// Copying the first n elements drops the trailing lok, so only the shown columns
				// reach the grid.
				return Arrays.copyOf(row, n);
			}

			@Override
			protected String getItemId(String[] row) {
				return row[n];
			}
		};
		TableGridView.TableGridColumn[] columns = new TableGridView.TableGridColumn[n];
		for (int i = 0; i < n; i++)
			columns[i] = new TableGridView.TableGridColumn(getString(getHeaders()[i]), 90f);
		mAdapter.setColumns(columns);
		return v;
	}

	@Override
	public void onSzacSelectionChanged(List<String> selectedSzac, HashMap<String, Integer> colors, boolean showOnMap) {
		// Colours are set before the rows are reloaded, so the new rows take the new selection's
		// colours.
		mGrid.setSelectedColors(colors);
		fill(selectedSzac);
	}

	@Override
	public void onResume() {
		// Listening only between onResume and onPause means changes made while paused are missed,
		// so the grid is refilled here from the current selection.
		mSzac.addSzacSelectionChangedListener(this);
		mGrid.setSelectedColors(mSzac.getSelectedColors());
		// With an empty selection, the grid keeps whatever rows it showed before.
		if (mSzac.getSelectedSzac().size() > 0)
			fill(mSzac.getSelectedSzac());
		super.onResume();
	}

	@Override
	public void onPause() {
		mSzac.removeSzacSelectionChangedListener(this);
		super.onPause();
	}

	private void fill(List<String> loks) {
		// The selection is copied into an array here, on the UI thread, and the task binds these
		// values.
		final String[] args = loks.toArray(new String[0]);
		final String[] wanted = getColumns();
		final DatabaseOpenHelper db = ((ForestInfoActivity) getActivity()).getDb();
		new AsyncTask<Void, Void, List<String[]>>() {
			@Override
			protected List<String[]> doInBackground(Void... params) {
				List<String[]> rows = new ArrayList<String[]>();
				// With no loks, no query runs and an empty list is returned, so onPostExecute
				// empties the grid.
				if (args.length == 0)
					return rows;
				// One placeholder per lok, e.g. three loks give "?,?,?", each bound separately.
				StringBuilder in = new StringBuilder("?");
				for (int i = 1; i < args.length; i++)
					in.append(",?");
				try {
					GenericRawResults<String[]> raw = db.getDao(AcOpispow.class)
							.queryRaw("SELECT * FROM ac_opispow WHERE lok IN (" + in + ")", args);
					List<String> names = new ArrayList<String>();
					// Lower-casing lets the lower-case names from getColumns match whatever case
					// the database reports.
					for (String name : raw.getColumnNames())
						names.add(name.toLowerCase());
					for (String[] r : raw.getResults()) {
						String[] row = new String[wanted.length + 1];
						for (int i = 0; i < wanted.length; i++) {
							int idx = names.indexOf(wanted[i]);
							// A wanted column missing from ac_opispow leaves a null cell.
							row[i] = idx >= 0 ? r[idx] : null;
						}
						// The lok goes at index wanted.length, the index getItemId reads.
						row[wanted.length] = r[names.indexOf("lok")];
						rows.add(row);
					}
				} catch (SQLException e) {
					// When the query fails before any row is built, an empty list is returned and
					// the grid is emptied.
					Log.w(TAG, "Estimate columns", e);
				}
				return rows;
			}

			@Override
			protected void onPostExecute(List<String[]> rows) {
				// Clearing first makes each fill replace the rows instead of adding to them.
				mAdapter.clear();
				mAdapter.addAll(rows);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
