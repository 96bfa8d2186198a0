/*
 * Shows the wood positions for the stocks selected in the parent wood stock fragment, each paired
 * with its order ('AS') or receipt ('KW') line, in a table with summed quantity totals. While this
 * fragment is resumed, the parent notifies it of selection changes, and each change schedules
 * requestExpendsData on the main-thread handler, either at once or after a 500 ms pause. That
 * method runs a raw SQL union on a background AsyncTask and maps each row into a CWoodPos with
 * attached head and position objects. onPostExecute then refills the adapter and the summary
 * views. The mSearchRunning flag is shared with setUserVisibleHint so the activity's progress
 * spinner shows only while a query runs and this page is visible.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.WoodStockFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.COrdHead;
import pl.com.norveno.android.libs.forestinfo.data.models.COrdPos;
import pl.com.norveno.android.libs.forestinfo.data.models.CQuittHead;
import pl.com.norveno.android.libs.forestinfo.data.models.CQuittPos;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodHead;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

/**
 * Listens to the parent fragment only between onResume and onPause. onCreateView must run first,
 * because the listener callbacks and onResume use the grid and parent fields it sets.
 */
public class ExpendFragment extends Fragment implements WoodStockFragment.WoodStockSelectionChangedListener {
	private ForestInfoActivity mForestInfo = null;
	private WoodStockFragment mWoodStock = null;

	private TableGridView mExpendsGrid;
	private TableGridView.TableGridAdapter<CWoodPos> mExpendsAdapter = null;
	/**
	 * Keys the query filters on: original document numbers in ROD mode, stock numbers otherwise.
	 * Each selection event or onResume replaces the whole list.
	 */
	private List<String> mSelectedStocks = null;

	private String mPosSummaryTitle = null;

	private TextView mPosSummary;
	private TextView mBeginQtySummary;
	private TextView mOrderQtySummary;
	private TextView mStockQtySummary;

	/**
	 * Set true when a query starts and false in both outcomes of onPostExecute; read by
	 * setUserVisibleHint.
	 */
	private boolean mSearchRunning = false;
	private Handler mHandler = new Handler();
	/**
	 * A single shared Runnable instance, so removeCallbacks can cancel a pending delayed run
	 * before a new one is posted.
	 */
	private Runnable mSearchRunnable = new Runnable() {
		@Override
		public void run() {
			requestExpendsData();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container there is nothing to attach to, so no view is built and the view fields
		// stay null.
		if (container == null) {
			return null;
		}
		mForestInfo = (ForestInfoActivity) getActivity();
		// The cast assumes this fragment is nested inside a WoodStockFragment, whose mode and
		// selection drive every query.
		mWoodStock = (WoodStockFragment) getParentFragment();

		View expendView = inflater.inflate(R.layout.forestinfo_woodstock_expend, container, false);
		
		mExpendsGrid = (TableGridView) expendView.findViewById(R.id.forestinfo_lower_tab_table);
		mExpendsGrid.setHeaderContainer((ViewGroup)expendView.findViewById(R.id.forestinfo_lower_tab_table_header));
		mExpendsGrid.setFooterContainer((ViewGroup)expendView.findViewById(R.id.forestinfo_lower_tab_table_footer));
		mExpendsGrid.setRowColorMode(TableGridView.ROW_COLOR_MODE_SELECTED);
		
		mExpendsAdapter = mExpendsGrid.new TableGridAdapter<CWoodPos>(mForestInfo) {
			@Override
			protected String[] prepareData(CWoodPos el) {
				return new String[] {
					el.getSubStockNr(),
					el.getArtNr(),
					el.getType(),
					(el.getType().equals("AS") ? (el.getOrdHead() != null && el.getOrdHead().getDelNr() != null ? el.getOrdHead().getDelNr() : null)
							: ((el.getType().equals("KW") || el.getType().equals("KZ")) && el.getQuittHead() != null && el.getQuittHead().getQuittNr() != null ? el.getQuittHead().getQuittNr().toString() : null)),
					(el.getType().equals("AS") ? (el.getOrdHead() != null && el.getOrdHead().getOrdDat() instanceof Date ? DateFormat.format("yyyy-MM-dd", el.getOrdHead().getOrdDat()).toString() : null)
							: ((el.getType().equals("KW") || el.getType().equals("KZ")) && el.getQuittHead() != null && el.getQuittHead().getQuittDat() instanceof Date ? DateFormat.format("yyyy-MM-dd", el.getQuittHead().getQuittDat()).toString() : null)),
					el.getBeginQty() != null ? String.format("%.2f", el.getBeginQty()) : null,
					(el.getType().equals("AS") ? (el.getOrdPos() != null && el.getOrdPos().getOrderQty() != null ? String.format("%.2f", el.getOrdPos().getOrderQty()) : null)
								: ((el.getType().equals("KW") || el.getType().equals("KZ")) && el.getQuittPos() != null && el.getQuittPos().getQuittQty() != null ? String.format("%.2f", el.getQuittPos().getQuittQty()) : null)),
					el.getStockQty() != null ? String.format("%.2f", el.getStockQty()) : null,
				};
			}

			@Override
			protected String getItemId(CWoodPos el) {
				return mWoodStock.getWoodStockMode() == WoodStockFragment.WoodStockMode.ROD && el.getWoodHead() != null ?
					el.getWoodHead().getOrigDocumentNr() : el.getStockNr();
			}
		};
		// Widths and gravity are given per column and must keep the same order as the array
		// returned by prepareData; the three quantity columns are right-aligned.
		mExpendsAdapter.setColumns(new TableGridView.TableGridColumn[] {
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_sub_stock_nr), 100),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_art_nr), 100),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_type), 50),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_ord_nr), 120),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_ord_dat), 100),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_begin_qty), 70, false, Gravity.RIGHT),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_order_qty), 70, false, Gravity.RIGHT),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_stock_qty), 70, false, Gravity.RIGHT),
		});
		
		// Prefix for the row count line, e.g. the title followed by 14 after fourteen rows arrive.
		mPosSummaryTitle = getText(R.string.forestinfo_summary_table_text).toString();
		mPosSummary = (TextView) expendView.findViewById(R.id.forestinfo_woodstock_expend_summary);
		mBeginQtySummary = (TextView) expendView.findViewById(R.id.forestinfo_woodstock_expend_begin_qty_summary);
		mOrderQtySummary = (TextView) expendView.findViewById(R.id.forestinfo_woodstock_expend_order_qty_summary);
		mStockQtySummary = (TextView) expendView.findViewById(R.id.forestinfo_woodstock_expend_stock_qty_summary);
		
		return expendView;
	}
	
	@Override
	public void onWoodStockSelectionChanged(List<String> selectedStocks, HashMap<String, Integer> selectedColors, boolean immediateRefresh, boolean clearHighlight) {
		mSelectedStocks = selectedStocks;
		mExpendsGrid.setSelectedColors(selectedColors);
		if (immediateRefresh) {
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		} else {
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.postDelayed(mSearchRunnable, 500);
		}
	}
	
	@Override
	public void onResume() {
		// Registers for changes, then pulls the current selection and colours, since changes made
		// while paused were not delivered. A query is started only when at least one stock is
		// selected.
		mWoodStock.addWoodStockSelectionChangedListener(this);
		mSelectedStocks = mWoodStock.getSelectedWoodStocks();
		mExpendsGrid.setSelectedColors(mWoodStock.getSelectedColors());
		if (mSelectedStocks.size() > 0) {
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		}
		super.onResume();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// mForestInfo is null until onCreateView runs, and this can be called before that. Hiding
		// the spinner when the page becomes invisible keeps this page's running query from showing
		// it over another page.
		if (mForestInfo != null) {
			if (isVisibleToUser && mSearchRunning) {
				mForestInfo.setProgressBarIndeterminateVisibility(true);
			} else {
				mForestInfo.setProgressBarIndeterminateVisibility(false);
			}
		}
	}

	@Override
	public void onPause() {
		// Stops callbacks while paused; a query already posted or running still completes.
		mWoodStock.removeWoodStockSelectionChangedListener(this);
		super.onPause();
	}
	
	@SuppressLint("NewApi")
	private void requestExpendsData() {
		// The spinner is turned on only for the visible page. setUserVisibleHint turns it on later
		// if the page becomes visible while this flag is still set.
		mSearchRunning = true;
		if (getUserVisibleHint()) {
			mForestInfo.setProgressBarIndeterminateVisibility(true);
		}
		AsyncTask<Void, Void, List<CWoodPos>> asyncTask = new AsyncTask<Void, Void, List<CWoodPos>>() {
			@Override
			protected List<CWoodPos> doInBackground(Void... params) {
				try {
					// field is one of two fixed column names. It is used in the IN filter of each
					// select and in the final ORDER BY, which sorts the whole union.
					String field = mWoodStock.getWoodStockMode() == WoodStockFragment.WoodStockMode.ROD ? "c_wood_head.orig_document_nr" : "c_wood_pos.stock_nr";
					
					String selectedStocksIn = "";
					// Builds one placeholder per selected stock, joined with commas; e.g. three
					// stocks give ?,?,?.
					for(int i = 0; i < mSelectedStocks.size();i++){
					     selectedStocksIn = selectedStocksIn+"?";
					     if(i < mSelectedStocks.size()-1){
					    	 selectedStocksIn = selectedStocksIn+ ",";
					     }
					}
					
					// The current arod id is bound twice per select, once for the direct
					// arodes_int_num test and once for the f_object_measures.object_ref test.
					String arodesIntNum = mForestInfo.getArod().getId().toString();

					// The two selects joined by UNION ALL share one layout of fourteen columns,
					// indexed 0 to 13. Index 8 is the literal row type, 'AS' for order lines and
					// 'KW' for receipts of kind 'W'. Indexes 10 to 12 hold that document's number,
					// date and quantity, and index 13 the delivery number, which is empty for
					// receipts. The mapper reads these columns by index, so their order must not
					// change.
					final String sqlQuery = 
							"SELECT c_wood_pos.sub_stock_nr,c_wood_pos.art_nr,c_wood_pos.dm,c_wood_pos.tree_length,c_wood_pos.begin_qty,c_wood_pos.stock_qty,c_wood_pos.quitt_dat,c_wood_pos.stock_nr,'AS',c_wood_head.orig_document_nr,c_ord_head.ord_nr,c_ord_head.ord_dat,c_ord_pos.order_qty,c_ord_head.del_nr "
							+"FROM c_wood_head "
							+"INNER JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr "
							+"INNER JOIN c_ord_pos ON c_ord_pos.stock_nr=c_wood_pos.stock_nr AND c_ord_pos.sub_stock_nr=c_wood_pos.sub_stock_nr "
							+"INNER JOIN c_ord_head ON c_ord_head.ord_nr=c_ord_pos.ord_nr AND " + field + " IN(" + selectedStocksIn + ") "
							+"INNER JOIN f_object_measures ON f_object_measures.plan_pos=c_wood_head.plan_pos "
							+"WHERE (c_wood_head.arodes_int_num=? OR f_object_measures.object_ref=?) "
							+"UNION ALL "
							+" SELECT c_wood_pos.sub_stock_nr,c_wood_pos.art_nr,c_wood_pos.dm,c_wood_pos.tree_length,c_wood_pos.begin_qty,c_wood_pos.stock_qty,c_wood_pos.quitt_dat,c_wood_pos.stock_nr,'KW',c_wood_head.orig_document_nr,c_quitt_head.quitt_nr,c_quitt_head.quitt_dat,c_quitt_pos.quitt_qty,'' "
							+"FROM c_wood_head "
							+"INNER JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr "
							+"INNER JOIN c_quitt_pos ON c_quitt_pos.stock_nr=c_wood_pos.stock_nr AND c_quitt_pos.sub_stock_nr=c_wood_pos.sub_stock_nr "
							+"INNER JOIN c_quitt_head ON c_quitt_head.quitt_nr=c_quitt_pos.quitt_nr AND " + field + " IN(" + selectedStocksIn + ") "
							+"INNER JOIN f_object_measures ON f_object_measures.plan_pos=c_wood_head.plan_pos "
							+"WHERE (c_wood_head.arodes_int_num=? OR f_object_measures.object_ref=?)"
							+"AND c_quitt_head.quitt_kind_fl= 'W' "
							+"ORDER BY "+field;

					// Arguments in placeholder order: stocks and arod ids for each of the two selects
					List<String> queryArgs = new ArrayList<String>();
					// For two selected stocks s1 and s2 and arod id 7, the array is s1, s2, 7, 7,
					// s1, s2, 7, 7. This fills the eight placeholders in text order, since each IN
					// list comes before its select's WHERE.
					queryArgs.addAll(mSelectedStocks);
					queryArgs.add(arodesIntNum);
					queryArgs.add(arodesIntNum);
					queryArgs.addAll(mSelectedStocks);
					queryArgs.add(arodesIntNum);
					queryArgs.add(arodesIntNum);
					
					GenericRawResults<CWoodPos> queryRaw = mForestInfo.getDb().getDao(CWoodPos.class).queryRaw(sqlQuery,new RawRowMapper<CWoodPos>() {
						@Override
						public CWoodPos mapRow(String[] columnNames, String[] resultColumns) {
							// Maps by column index, with ParseHelper turning text columns into
							// numbers and dates. Each row gets a wood head holding only the
							// original document number, which getItemId reads in ROD mode.
							CWoodPos s = new CWoodPos();
							s.setSubStockNr(resultColumns[0]);
							s.setArtNr(resultColumns[1]);
							s.setDm(ParseHelper.parseInt(resultColumns[2]));
							s.setTreeLength(ParseHelper.parseFloat(resultColumns[3]));
							s.setBeginQty(ParseHelper.parseFloat(resultColumns[4]));
							s.setStockQty(ParseHelper.parseFloat(resultColumns[5]));
							s.setQuittDat(ParseHelper.parseDate(resultColumns[6]));
							s.setStockNr(resultColumns[7]);
							s.setType(resultColumns[8]);
							
							CWoodHead h = new CWoodHead();
							h.setOrigDocumentNr(resultColumns[9]);
							s.setWoodHead(h);
							
							// Only the head and position objects matching the row type are
							// created, so prepareData and the totals find null for the other kind.
							if("AS".equals(s.getType())){
								COrdHead oh = new COrdHead();
								oh.setOrdNr(ParseHelper.parseLong(resultColumns[10]));
								oh.setOrdDat(ParseHelper.parseDate(resultColumns[11]));
								
								// Delivery numbers with a repeated part after the ':' are cut to their first 7 characters
								String delNr = resultColumns[13];
								// E.g. AB/1234:1234 has twelve characters, a '/' and a ':', and
								// characters 3 to 6 equal characters 8 to 11, so it becomes
								// AB/1234. Any value failing one of these tests is kept whole.
								if ( delNr !=null && delNr.length() == 12 && delNr.contains("/") && delNr.contains(":") &&
										delNr.substring(3, 7).equals(delNr.substring(8, 12)) ) {
									delNr = resultColumns[13].substring(0, 7);
								}
								
								oh.setDelNr(delNr);
								
								s.setOrdHead(oh);
								
								COrdPos op = new COrdPos();
								op.setOrderQty(ParseHelper.parseFloat(resultColumns[12]));
								
								s.setOrdPos(op);
							}else if("KW".equals(s.getType()) || "KZ".equals(s.getType())){
								CQuittHead qh = new CQuittHead();
								qh.setQuittNr(resultColumns[10]);
								qh.setQuittDat(ParseHelper.parseDate(resultColumns[11]));
								s.setQuittHead(qh);
								
								CQuittPos qp = new CQuittPos();
								qp.setQuittQty(ParseHelper.parseFloat(resultColumns[12]));
								s.setQuittPos(qp);
							}

							return s;
						};
					}, queryArgs.toArray(new String[queryArgs.size()]));

					// getResults reads all rows into a list before the task hands them to the main
					// thread.
					return queryRaw.getResults();
				} catch (SQLException e) {
					Log.e("Database query error", "Database query error", e);
					// The failure is logged and null is returned, so onPostExecute only resets
					// mSearchRunning and the spinner.
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<CWoodPos> items) {
				// A failed query leaves the previous table and totals on screen and only clears
				// the running state.
				if (items == null) {
					mSearchRunning = false;
					if (getUserVisibleHint()) {
						mForestInfo.setProgressBarIndeterminateVisibility(false);
					}
					return;
				}
				mExpendsAdapter.clear();
				float beginQtySum = 0;
				float orderQtySum = 0;
				float stockQtySum = 0;
				String countingTheSameStock = "";
				// Rows are added and summed in query order. Ordered or received quantity and stock
				// quantity are summed for every row, with null counting as zero.
				for (int i = 0; i < items.size(); i++) {
					CWoodPos item = items.get(i);
					mExpendsAdapter.add(item);

					// One position can appear once per joined order or receipt line. Its begin
					// quantity is added only when the sub stock number differs, ignoring case,
					// from the previous row's; e.g. sub stocks A(10), A(10), B(5) add 15.
					if ( !item.getSubStockNr().equalsIgnoreCase(countingTheSameStock) )
					{
						beginQtySum += item.getBeginQty() != null ? item.getBeginQty() : 0;
						countingTheSameStock = item.getSubStockNr();
					}
					
					orderQtySum += item.getType().equals("AS") ? (item.getOrdPos() != null && item.getOrdPos().getOrderQty() != null ? item.getOrdPos().getOrderQty() : 0)
							: ((item.getType().equals("KW") || item.getType().equals("KZ")) && item.getQuittPos() != null && item.getQuittPos().getQuittQty() != null ? item.getQuittPos().getQuittQty() : 0);
					stockQtySum += item.getStockQty() != null ? item.getStockQty() : 0;
				}
				// The count shown is the number of rows, not of distinct positions.
				mPosSummary.setText(mPosSummaryTitle + " " + items.size());
				mBeginQtySummary.setText(String.format("%.2f", beginQtySum));
				mOrderQtySummary.setText(String.format("%.2f", orderQtySum));
				mStockQtySummary.setText(String.format("%.2f", stockQtySum));
				mSearchRunning = false;
				if (getUserVisibleHint()) {
					mForestInfo.setProgressBarIndeterminateVisibility(false);
				}
			}
		};
		// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool executor
		// lets this query run alongside other tasks. The version check is why the NewApi lint
		// warning is suppressed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}
}
