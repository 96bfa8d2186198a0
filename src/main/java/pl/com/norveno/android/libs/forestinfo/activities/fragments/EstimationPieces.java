/*
 * Shows two linked tables of estimation data for one location: an upper list of AcSwsp rows for
 * the "lok" extra, and a lower list of AcSkl rows for whichever upper rows are selected. onCreate
 * reads the intent extras, opens the database, starts the GatData task, then wires both grids,
 * their adapters and columns. GatData queries ac_swsp on a worker thread, refills the upper
 * adapter on the UI thread and then starts LowerData. Each tap on an upper row toggles its
 * selection by gat_int_num and starts LowerData again, which rebuilds the lower grid from ac_skl
 * rows whose gat_int_num is among the selected keys.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.AcSkl;
import pl.com.norveno.android.libs.forestinfo.data.models.AcSwsp;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridAdapter;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridColumn;

public class EstimationPieces extends Activity{
	private TableGridView mLowerGrid;
	private TableGridView mUpperGrid;
	private TableGridAdapter<AcSwsp> upperGridAdapter = null;
	private TableGridAdapter<AcSkl> lowerGridAdapter = null;
	DatabaseOpenHelper mDataDb;
	Long lok = null;
	GatData gatAsyncTask;
	LowerData lowAsyncTask;
	
	public DatabaseOpenHelper getDb() {
		return mDataDb;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forestinfo_szac_pieces);
		
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras; getLong gives 0 when "lok" is absent, and the
		// result is boxed into the Long field.
		lok = extras.getLong("lok"); 
		mDataDb = new DatabaseOpenHelper(extras.getString("dbPath"), 17);
		
		// Starts loading before the adapters below are assigned; this still works because
		// onPostExecute runs on the main thread, which cannot happen until onCreate has returned.
		requestGatData(lok);
		
        if (extras.containsKey("nrRapt")) {
			setTitle(getString(R.string.title_forest_info_szac_rapt_preview)
					+ " " + extras.getInt("nrRapt"));
		}
        
        TextView address = (TextView) findViewById(R.id.forestinfo_upper_table_title);
        if (extras.containsKey("forestAddress")) {
        	address.setText(extras.getString("forestAddress"));
        }
		
        mUpperGrid = (TableGridView) findViewById(R.id.forestinfo_szac_pieces_upper_table);
        mUpperGrid.setHeaderContainer((ViewGroup) findViewById(R.id.forestinfo_szac_pieces_upper_table_header));
        mUpperGrid.setRowColorMode(TableGridView.ROW_COLOR_MODE_INCREMENT);
		mUpperGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AcSwsp item = (AcSwsp) mUpperGrid.getItemAtPosition(position);
				// The selection key is gat_int_num as text, the same string getItemId returns
				// below, so selected keys match adapter ids and can go straight into the lower
				// query.
				String key = item.getGatIntNum().toString();
				mUpperGrid.toggleRowSelection(key);
				// Copies the upper grid's selection colours before reloading, so the lower grid,
				// in selected colour mode, can colour its rows to match.
				mLowerGrid.setSelectedColors(mUpperGrid.getSelectedColors());
				requestLowerData();
			}
		});
		
		mLowerGrid = (TableGridView) findViewById(R.id.forestinfo_szac_pieces_lower_table);
		mLowerGrid.setHeaderContainer((ViewGroup) findViewById(R.id.forestinfo_szac_pieces_lower_table_header));
		mLowerGrid.setRowColorMode(TableGridView.ROW_COLOR_MODE_SELECTED);
		
		upperGridAdapter = mUpperGrid.new TableGridAdapter<AcSwsp>(this) {
			@Override
			protected String[] prepareData(AcSwsp szacData) {
				return new String[] { szacData.getGatKod(), szacData.getWarstwa() };
			}
			@Override
			protected String getItemId(AcSwsp item) {
				return item.getGatIntNum().toString();
			}
		};
		
		upperGridAdapter.setColumns(new TableGridColumn[] {
				(new TableGridColumn(getString(R.string.forestinfo_szac_pieces_gat), 90f)),
				(new TableGridColumn(getString(R.string.forestinfo_szac_pieces_warstwa), 90f))
		});
		
		lowerGridAdapter = mLowerGrid.new TableGridAdapter<AcSkl>(this){
			@Override
			protected String[] prepareData(AcSkl szacData) {
				// Rounds h to one decimal, half up: an h of 12.25f becomes 12.3, while a null h
				// leaves the cell null like every other null field.
				BigDecimal hValue = null;
				if (szacData.getH() != null) {
					hValue = new BigDecimal(szacData.getH().floatValue());
					hValue = hValue.setScale(1, BigDecimal.ROUND_HALF_UP);
				}
				return new String[]{
						szacData.getPiers() != null ? szacData.getPiers().toString() : null,
						szacData.getKl1() != null ? szacData.getKl1().toString() : null,
						szacData.getKl2() != null ? szacData.getKl2().toString() : null,
						szacData.getKl3() != null ? szacData.getKl3().toString() : null,
						szacData.getKla() != null ? szacData.getKla().toString() : null,
						szacData.getKlb() != null ? szacData.getKlb().toString() : null,
						szacData.getKlc() != null ? szacData.getKlc().toString() : null,
						szacData.getH1() != null ? szacData.getH1().toString() : null,
						szacData.getH2() != null ? szacData.getH2().toString() : null,
						szacData.getH3() != null ? szacData.getH3().toString() : null,
						szacData.getH4() != null ? szacData.getH4().toString() : null,
						szacData.getH5() != null ? szacData.getH5().toString() : null,
						szacData.getH() != null ? hValue.toString() : null,
				};
			}

			@Override
			protected String getItemId(AcSkl item) {
				// Lower rows take the gat_int_num of the upper row they belong to, so one key can
				// cover several lower rows.
				return item.getGatIntNum().toString();
			}
		};
		
		lowerGridAdapter.setColumns( new TableGridColumn[] {
				(new TableGridColumn(getString(R.string.forestinfo_szac_pieces_piers), 90f)),
				(new TableGridColumn(getString(R.string.forestinfo_szac_pieces_kl1), 90f)),
				(new TableGridColumn(getString(R.string.forestinfo_szac_pieces_kl2), 90f)),
				(new TableGridColumn(getString(R.string.forestinfo_szac_pieces_kl3), 90f)),
				(new TableGridColumn(getString(R.string.forestinfo_szac_pieces_kla), 90f)),
				(new TableGridColumn(getString(R.string.forestinfo_szac_pieces_klb), 90f)),
				(new TableGridColumn(getString(R.string.forestinfo_szac_pieces_klc), 90f)),
				(new TableGridColumn(getString(R.string.forestinfo_szac_pieces_h1), 90f)),
				(new TableGridColumn(getString(R.string.forestinfo_szac_pieces_h2), 90f)),
				(new TableGridColumn(getString(R.string.forestinfo_szac_pieces_h3), 90f)),
				(new TableGridColumn(getString(R.string.forestinfo_szac_pieces_h4), 90f)),
				(new TableGridColumn(getString(R.string.forestinfo_szac_pieces_h5), 90f)),
				(new TableGridColumn(getString(R.string.forestinfo_szac_pieces_h), 90f)),
			});
	}

	/**
	 * The version check guards executeOnExecutor, which lint flags; from Honeycomb on, the task
	 * runs on the thread pool rather than the default serial executor.
	 */
	@SuppressLint("NewApi")
	private void requestGatData(Long lok) {
		gatAsyncTask = new GatData(lok);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			gatAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			gatAsyncTask.execute();
	}
	
	@SuppressLint("NewApi")
	private void requestLowerData() {
		lowAsyncTask = new LowerData();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			lowAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			lowAsyncTask.execute();
	}
	
	class LowerData extends AsyncTask<Void, Void, List<AcSkl>>{
		@Override
		protected List<AcSkl> doInBackground(Void... params) {
			List<AcSkl> list;
			// With no selected upper rows the result is an empty list, which clears the lower grid
			// in onPostExecute.
			List<String> selected = mUpperGrid.getSelectedRows();
			if (selected == null || selected.size() == 0) {
				list = new ArrayList<AcSkl>();
			} else {
				// Quotes each key and drops the trailing comma: selected "12" and "40" give
				// "'12','40'," and then "'12','40'".
				StringBuilder builder = new StringBuilder();
				for (String s : selected) {
					builder.append('\'').append(s).append("',");
				}
				String selectedGatIntNums = builder.toString();
				selectedGatIntNums = selectedGatIntNums.substring(0, selectedGatIntNums.length()-1);

				try {
					String cmd = "SELECT gat_int_num, piers, kl1, kl2, kl3, kla, klb, klc, h1, h2, h3, h4, h5, h"
							+ " FROM ac_skl WHERE gat_int_num IN (" + selectedGatIntNums + ");";
					// The mapper reads columns by position, so the index order must follow the
					// SELECT list; h is the only column parsed as a float.
					GenericRawResults<AcSkl> data = getDb().getDao(AcSkl.class).queryRaw(cmd, new RawRowMapper<AcSkl>() {
						@Override
						public AcSkl mapRow(String[] columnNames, String[] resultColumns) {
							AcSkl s = new AcSkl();
							s.setGatIntNum(ParseHelper.parseLong(resultColumns[0]));
							s.setPiers(ParseHelper.parseInt(resultColumns[1]));
							s.setKl1(ParseHelper.parseInt(resultColumns[2]));
							s.setKl2(ParseHelper.parseInt(resultColumns[3]));
							s.setKl3(ParseHelper.parseInt(resultColumns[4]));
							s.setKla(ParseHelper.parseInt(resultColumns[5]));
							s.setKlb(ParseHelper.parseInt(resultColumns[6]));
							s.setKlc(ParseHelper.parseInt(resultColumns[7]));
							s.setH1(ParseHelper.parseInt(resultColumns[8]));
							s.setH2(ParseHelper.parseInt(resultColumns[9]));
							s.setH3(ParseHelper.parseInt(resultColumns[10]));
							s.setH4(ParseHelper.parseInt(resultColumns[11]));
							s.setH5(ParseHelper.parseInt(resultColumns[12]));
							s.setH(ParseHelper.parseFloat(resultColumns[13]));
							return s;
						}
					});
					// getResults reads every matching row into memory before the list goes back to
					// the UI thread.
					list = data.getResults();
				} catch (SQLException e) {
					// Query failures become an unchecked exception thrown on the worker thread, so
					// no result is delivered.
					throw new RuntimeException("Database query error", e);
				}
			}
			return list;
		}
		
		@Override
		protected void onPostExecute(List<AcSkl> items) {
			// Replaces the lower grid's whole content, keeping the query's row order.
			lowerGridAdapter.clear();
			for (int i=0; i<items.size();i++) {
				lowerGridAdapter.add(items.get(i));
			}
		}
	}
		
	class GatData extends AsyncTask<Void, Void, List<AcSwsp>>{
		/**
		 * Keeps its own copy of the location id given at construction.
		 */
		Long lok;
		
		public GatData(Long lok) {
			this.lok=lok;
		}

		@Override
		protected List<AcSwsp> doInBackground(Void... params) {
			try {
				// Compares lok as a quoted literal, so the value's text form must match the stored
				// column.
				String cmd = "SELECT gat_kod, warstwa, gat_int_num FROM ac_swsp WHERE lok = '"
						+ lok + "'";
				
					GenericRawResults<AcSwsp> data = getDb().getDao(AcSwsp.class).queryRaw(cmd, new RawRowMapper<AcSwsp>() {

					@Override
	                public AcSwsp mapRow(String[] columnNames,
	                        String[] resultColumns) {
						AcSwsp s = new AcSwsp();
						s.setGatKod(resultColumns[0]);
						s.setWarstwa(resultColumns[1]);
						s.setGatIntNum(ParseHelper.parseLong(resultColumns[2]));
	                    
	                    return s;
	                }
					
				});
				
				return data.getResults();

			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}

		@Override
		protected void onPostExecute(List<AcSwsp> items) {
			// Replaces the upper rows, then reapplies selection colours and reloads the lower grid
			// for whatever rows the upper grid reports as selected after the refill.
			upperGridAdapter.clear();
			for (int i=0; i<items.size();i++) {
				upperGridAdapter.add(items.get(i));
			}
			mLowerGrid.setSelectedColors(mUpperGrid.getSelectedColors());
			requestLowerData();
		}
	}
}
