/*
 * Shows the work (cost) entries of the stand held by the host ForestInfoActivity in a table grid,
 * and lets the user attach notes to a row through a context menu. onCreateView builds the grid
 * adapter and its columns, then calls requestWorkData, which runs a joined query on a background
 * thread and fills the adapter in onPostExecute. The "add note" item opens ExecutionFragments with
 * the row's fields as extras; the other item writes a note without remarks straight into
 * NotesDatabase. Every step reads the stand and database from the host activity, so the fragment
 * must sit in a ForestInfoActivity.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import pl.com.jalrovia.ExecutionFragments;
import pl.com.jalrovia.NotesDatabase;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.ACostEntry;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class WorkFragment extends Fragment {

	/**
	 * Set in onCreateView only when there is a container; the context menu, onResume and the query
	 * all read the stand and database through it.
	 */
	private ForestInfoActivity mForestInfo = null;

	private TableGridView mWorkGrid;
	/**
	 * Holds the rows in query order, so a row position from the context menu indexes straight into
	 * it.
	 */
	private TableGridView.TableGridAdapter<ACostEntry> mWorkAdapter = null;
		
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			// Not placed in a container, so there is no view to create
			return null;
		}

		mForestInfo = ((ForestInfoActivity) getActivity());

		View workView = inflater.inflate(R.layout.forestinfo_work, container, false);

		mWorkGrid = (TableGridView) workView.findViewById(R.id.forestinfo_work_table);
		mWorkGrid.setHeaderContainer((ViewGroup) workView.findViewById(R.id.forestinfo_work_table_header));

		// prepareData turns one entry into six cell strings; a missing booking date or quantity
		// gives null for that cell instead of throwing.
		mWorkAdapter = mWorkGrid.new TableGridAdapter<ACostEntry>(getActivity()){
			@Override
			protected String[] prepareData(ACostEntry el) {
				return new String[] {
					el.getPlanPosToDisplay(),
					el.getMeasureCd(),
					el.getBookingDat() instanceof Date ? DateFormat.format("yyyy-MM-dd", el.getBookingDat()).toString() : null,
					el.getActivityCd(),
					el.getQty1() != null ? el.getQty1().toString() : null,
					el.getUnitCd(),
				};
			}
		};
		// Six columns with their widths, one for each value prepareData returns and in the same
		// order.
		mWorkAdapter.setColumns(new TableGridView.TableGridColumn[] {
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_work_plan), 100),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_work_measure), 90),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_work_booking), 90),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_work_activity), 90),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_work_qty), 50),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_work_unit), 50),
			});
	
		// The rows arrive later in onPostExecute, so the view is returned while the grid is still
		// empty.
		requestWorkData();
		// Registering the grid is what makes a long press call onCreateContextMenu and supply the
		// AdapterContextMenuInfo read in onContextItemSelected.
		registerForContextMenu(mWorkGrid);

		return workView;
	}
	///Context menu (registerForContextMenu in onCreateView)
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);			
		MenuInflater inflater = mForestInfo.getMenuInflater();
		inflater.inflate(R.menu.forestinfo_menu_add_notes, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item selections are offered to each attached fragment in turn; the visibility
		// hint leaves the event to the fragment on screen, and the others return false so it
		// passes on.
		boolean isVisibleToUser = this.getUserVisibleHint();
		boolean result = false;
		if (isVisibleToUser) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Position of the long-pressed row, used with mWorkAdapter.getItem for every field
			// below.
			int index = info.position;
			if(item.getItemId() == R.id.forestinfo_menu_add_note) {
				Intent i = new Intent(getActivity(), ExecutionFragments.class);
				
				i.putExtra("addressForest", mForestInfo.getArod().getAddressForest());
				i.putExtra("planPos", mWorkAdapter.getItem(index).getPlanPos());
				i.putExtra("measureCD", mWorkAdapter.getItem(index).getMeasureCd());
				i.putExtra("activityCD", mWorkAdapter.getItem(index).getActivityCd());
				// Sends Date.toString() text, not the yyyy-MM-dd form shown in the grid. A null
				// booking date is sent as an empty string, like the empty cell in the grid.
				i.putExtra("bookingDat", mWorkAdapter.getItem(index).getBookingDat() != null ? mWorkAdapter.getItem(index).getBookingDat().toString() : "");
				// Passes the path of the open database so the started activity can reach the same
				// file.
				i.putExtra("dbPath", mForestInfo.getDb().getPath());			
				startActivity(i);
			}else if(item.getItemId() == R.id.forestinfo_menu_add_note_without_comment) {
				// Opens a second helper on the same database file to look up the row's plan type.
				DatabaseOpenHelper dbo = new DatabaseOpenHelper(mForestInfo.getDb().getPath(), 17);
				try {
					Dao<FObjectMeasures, Integer> dao = dbo.getDao(FObjectMeasures.class);
					String query = "SELECT f_object_measures.plan_type_cd FROM f_object_measures WHERE f_object_measures.plan_pos='" + mWorkAdapter.getItem(index).getPlanPos() + "';";
					GenericRawResults<String[]> rawResults = dao.queryRaw(query);
					// getFirstResult gives null when plan_pos has no match, and the note is then
					// stored with a null plan type.
					String [] planDao = rawResults.getFirstResult();
										
					String sPlanNumber = String.valueOf(mWorkAdapter.getItem(index).getPlanPos());
					int planLenght = sPlanNumber.length();
					
					NotesDatabase db = new NotesDatabase(getActivity());
					Date date = new Date();
					// The note is dated with today's date in yyyy-MM-dd form.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					db.open();
					// Keeps only the last nine characters of the plan number, e.g. plan_pos
					// 1234567890123 gives "567890123". A plan number shorter than nine characters
					// is kept whole.
					db.addNoteToExecution(mForestInfo.getArod().getAddressForest(), db.getNoteWithoutRemarks(), sdf.format(date), "", sPlanNumber.substring(Math.max(0, planLenght-9)),planDao != null ? planDao[0] : null,mWorkAdapter.getItem(index).getMeasureCd(),mWorkAdapter.getItem(index).getActivityCd(),mWorkAdapter.getItem(index).getBookingDat() != null ? mWorkAdapter.getItem(index).getBookingDat().toString() : "");
					db.close();
					Toast.makeText(getActivity(), getString(R.string.note_for_execution_added)+" "+mWorkAdapter.getItem(index).getActivityCd()+" "+getString(R.string.note_for_execution_added_second)+" "+sPlanNumber.substring(Math.max(0, planLenght-9)),Toast.LENGTH_LONG).show();
				} catch (SQLException e1) {
					// A query failure is only printed: no note is written, no toast is shown, and
					// the item still counts as handled.
					e1.printStackTrace();
				}
			}
			// True for any item while the fragment is visible, not only the two note items.
			result =  true;
		}
		return result;
	}
	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = mForestInfo.getActionBar();
		actionBar.setIcon(R.drawable.forestinfo_icon_work);
		// Runs on each resume, so the bar shows this screen's icon and the stand's short address
		// again after returning from another screen.
		actionBar.setTitle(getString(R.string.forestinfo_work_title) + " (" + mForestInfo.getArod().getShortAddressForest() + ")");
	}
	
	@SuppressLint("NewApi")
	private void requestWorkData() {

		// The spinner stays on until onPostExecute turns it off.
		mForestInfo.setProgressBarIndeterminateVisibility(true);

		AsyncTask<Void, Void, List<ACostEntry>> asyncTask = new AsyncTask<Void, Void, List<ACostEntry>>() {

			@Override
			protected List<ACostEntry> doInBackground(Void... params) {
				try {
					Dao<ACostEntry, Integer> dao = mForestInfo.getDb().getDao(ACostEntry.class);
					// The left join keeps cost entries that have no matching measure, whose
					// measure_cd is then null; rows are limited to the current stand by the bound
					// parameter and sorted by booking date.
					GenericRawResults<ACostEntry> rawResult = 
							dao.queryRaw("SELECT a_cost_entry.plan_pos,f_object_measures.measure_cd,a_cost_entry.booking_dat," +
										 "a_cost_entry.activity_cd,a_cost_entry.qty_1,a_cost_entry.unit_cd " +
										 "FROM a_cost_entry LEFT JOIN f_object_measures ON a_cost_entry.plan_pos=f_object_measures.plan_pos " +
									"WHERE a_cost_entry.arodes_int_num=? " +
									"ORDER BY a_cost_entry.booking_dat",
									new RawRowMapper<ACostEntry>() {
										@Override
										public ACostEntry mapRow(String[] columnNames, String[] resultColumns) {
											// Columns are read by position, so the order here must
											// follow the SELECT list.
											ACostEntry s = new ACostEntry();
											s.setPlanPos(ParseHelper.parseLong(resultColumns[0]));
											s.setMeasureCd((resultColumns[1]));
											s.setBookingDat(ParseHelper.parseDate(resultColumns[2]));
											s.setActivityCd(resultColumns[3]);
											s.setQty1(ParseHelper.parseFloat(resultColumns[4]));
											s.setUnitCd(resultColumns[5]);
											return s;
										}
									},
									mForestInfo.getArod().getId().toString());
					return rawResult.getResults();
				} catch (SQLException e) {
					// doInBackground cannot throw a checked exception, so the SQL error is
					// rethrown unchecked.
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<ACostEntry> costEntries) {
				// Runs on the UI thread, adding entries one by one in booking-date order.
				for (int i = 0; i < costEntries.size(); i++)
					mWorkAdapter.add(costEntries.get(i));
				mForestInfo.setProgressBarIndeterminateVisibility(false);
			}

		};

		// Use AsyncTask.executeOnExecutor to run tasks in parallel where the API level allows it
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			asyncTask.execute();
	}
	
}
