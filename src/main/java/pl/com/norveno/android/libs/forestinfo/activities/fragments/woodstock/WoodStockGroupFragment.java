/*
 * Shows a grid for the current object's wood stocks that the parent WoodStockFragment has
 * selected. Each row is one value of a column chosen by the subclass, with its position count and
 * summed start and current quantities, and totals appear below the grid. onCreateView builds the
 * grid and finds the total views. onResume registers the fragment with the parent as a selection
 * listener and loads the data. Each selection change makes refresh rebuild the SQL and run it on
 * the AsyncTask thread pool; show then fills the grid on the main thread. onPause unregisters, so
 * changes arrive only while the fragment is resumed.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.WoodStockFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

/**
 * A wood stock tab that sums the positions of the selected stocks by one c_wood_pos column: the
 * number of positions, the start and the current quantity, with the totals below the grid. The
 * positions are chosen as in PosFragment.
 */
public abstract class WoodStockGroupFragment extends Fragment implements WoodStockFragment.WoodStockSelectionChangedListener {

	/**
	 * Host activity; it supplies the current object (getArod) and the database.
	 */
	private ForestInfoActivity mForestInfo;
	private WoodStockFragment mWoodStock;
	private TableGridView mGrid;
	private TableGridView.TableGridAdapter<String[]> mAdapter;
	private TextView mCountSummary, mBeginQtySummary, mStockQtySummary;
	/**
	 * Stock numbers, or original document numbers in ROD mode, to filter by. Starts empty and is
	 * replaced by the list the parent passes in.
	 */
	private List<String> mSelectedStocks = new ArrayList<String>();

	protected abstract int getLayout();

	/** c_wood_pos column the positions are grouped by */
	protected abstract String getGroupColumn();

	/** title strings: group, count, start quantity, current quantity */
	protected abstract int[] getHeaders();

	/** ids of the count, start quantity and current quantity totals */
	protected abstract int[] getSummaryIds();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container there is nothing to attach to, so no view is built.
		if (container == null)
			return null;
		mForestInfo = (ForestInfoActivity) getActivity();
		// The parent fragment must be a WoodStockFragment, otherwise this cast throws
		// ClassCastException.
		mWoodStock = (WoodStockFragment) getParentFragment();
		View v = inflater.inflate(getLayout(), container, false);
		mGrid = (TableGridView) v.findViewById(R.id.forestinfo_lower_tab_table);
		mGrid.setHeaderContainer((ViewGroup) v.findViewById(R.id.forestinfo_lower_tab_table_header));
		mCountSummary = (TextView) v.findViewById(getSummaryIds()[0]);
		mBeginQtySummary = (TextView) v.findViewById(getSummaryIds()[1]);
		mStockQtySummary = (TextView) v.findViewById(getSummaryIds()[2]);
		// Rows already arrive as display strings from show, so prepareData passes them through
		// unchanged.
		mAdapter = mGrid.new TableGridAdapter<String[]>(mForestInfo) {
			@Override
			protected String[] prepareData(String[] row) {
				return row;
			}
		};
		int[] h = getHeaders();
		// Four columns in the order of the query's result fields: the group value, the count, then
		// the two quantities.
		mAdapter.setColumns(new TableGridView.TableGridColumn[] { new TableGridView.TableGridColumn(getString(h[0]), 100f),
				new TableGridView.TableGridColumn(getString(h[1]), 60f, false, 5), new TableGridView.TableGridColumn(getString(h[2]), 80f, false, 5),
				new TableGridView.TableGridColumn(getString(h[3]), 80f, false, 5) });
		return v;
	}

	@Override
	public void onWoodStockSelectionChanged(List<String> selectedStocks, HashMap<String, Integer> selectedColors, boolean immediateRefresh,
			boolean clearHighlight) {
		// The colour, immediate-refresh and highlight arguments are ignored; every change triggers
		// a full reload.
		mSelectedStocks = selectedStocks;
		refresh();
	}

	@Override
	public void onResume() {
		mWoodStock.addWoodStockSelectionChangedListener(this);
		// Reads the current selection directly, because changes made while the fragment was paused
		// were not delivered to it.
		mSelectedStocks = mWoodStock.getSelectedWoodStocks();
		refresh();
		super.onResume();
	}

	@Override
	public void onPause() {
		mWoodStock.removeWoodStockSelectionChangedListener(this);
		super.onPause();
	}

	private void refresh() {
		final List<String> args = new ArrayList<String>();
		// The object id is bound twice, for the arodes_int_num and object_ref placeholders, so
		// these two entries must come first and in this order.
		args.add(mForestInfo.getArod().getId().toString());
		args.add(mForestInfo.getArod().getId().toString());
		StringBuilder in = new StringBuilder();
		for (String stock : mSelectedStocks) {
			// Adds one placeholder per stock; for example, three stocks give "?,?,?" and five args
			// in total.
			in.append(in.length() > 0 ? ",?" : "?");
			args.add(stock);
		}
		// An empty selection would produce an invalid IN(). Instead no query runs, and show clears
		// the grid and sets the totals to zero.
		if (in.length() == 0) {
			show(new ArrayList<String[]>());
			return;
		}
		// In ROD mode the selection is matched against the head's original document number;
		// otherwise it is matched against the position's stock number.
		boolean rod = mWoodStock.getWoodStockMode() == WoodStockFragment.WoodStockMode.ROD;
		// A position counts when its head belongs to the object directly or through a planned
		// measure with the same plan_pos. The STOCK option keeps only positions with stock left.
		final String query = "SELECT c_wood_pos." + getGroupColumn() + ", COUNT(*), SUM(c_wood_pos.begin_qty), SUM(c_wood_pos.stock_qty)"
				+ " FROM c_wood_head,c_wood_pos LEFT JOIN f_object_measures ON f_object_measures.plan_pos=c_wood_head.plan_pos"
				+ " WHERE (c_wood_head.arodes_int_num=? OR f_object_measures.object_ref=?) AND c_wood_head.stock_nr=c_wood_pos.stock_nr AND "
				+ (rod ? "c_wood_head.orig_document_nr" : "c_wood_pos.stock_nr") + " IN(" + in + ")"
				+ (mWoodStock.getWoodStockOption() == WoodStockFragment.WoodStockOption.STOCK ? " AND c_wood_pos.stock_qty > 0" : "")
				+ " GROUP BY c_wood_pos." + getGroupColumn() + " ORDER BY c_wood_pos." + getGroupColumn();
		// The query runs off the main thread; query and args are final, so the task sees the
		// values built in this call.
		new AsyncTask<Void, Void, List<String[]>>() {
			@Override
			protected List<String[]> doInBackground(Void... params) {
				try {
					return mForestInfo.getDb().getDao(CWoodPos.class).queryRaw(query, args.toArray(new String[0])).getResults();
				} catch (SQLException e) {
					// doInBackground cannot throw checked exceptions, so the SQLException is
					// wrapped as unchecked.
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<String[]> rows) {
				// Drops the result if the task was cancelled or the fragment has left its activity
				// in the meantime, so show only updates attached views.
				if (!isCancelled() && isAdded())
					show(rows);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void show(List<String[]> rows) {
		mAdapter.clear();
		int count = 0;
		float begin = 0f, stock = 0f;
		for (String[] r : rows) {
			// SUM returns null when every quantity in a group is null; such a group is treated as
			// 0.
			Float b = r[2] != null ? Float.valueOf(r[2]) : 0f, s = r[3] != null ? Float.valueOf(r[3]) : 0f;
			// COUNT(*) is never null, so r[1] is parsed without a check.
			count += Integer.parseInt(r[1]);
			begin += b;
			stock += s;
			// Quantities are shown with two decimals in the default locale; for example, 12.5
			// becomes "12.50", or "12,50" where the comma is the decimal separator.
			mAdapter.add(new String[] { r[0], r[1], String.format("%.2f", b), String.format("%.2f", s) });
		}
		// The totals are sums of the displayed rows, so an empty list shows "0", "0.00" and
		// "0.00".
		mCountSummary.setText(String.valueOf(count));
		mBeginQtySummary.setText(String.format("%.2f", begin));
		mStockQtySummary.setText(String.format("%.2f", stock));
	}
}
