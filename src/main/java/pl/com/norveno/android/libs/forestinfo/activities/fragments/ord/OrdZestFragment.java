/*
 * Shows two linked tables of work records for the arod held by the hosting ForestInfoActivity: an
 * upper list of RnZestOdb rows, optionally limited by an ins_dat range, and a lower list of
 * RnZestPozOdb positions for whichever upper rows are selected. Selecting or deselecting an upper
 * row, or the select-all menu item, copies the upper grid's selection colors to the lower grid and
 * reloads the positions; editing either date field clears every selection and reloads the upper
 * list. Each database query runs in an AsyncTask and fills its adapter in onPostExecute. The lower
 * grid's context menu can also turn one position into a note, either directly in NotesDatabase or
 * through the CompilationFragments screen.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.ord;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.com.jalrovia.CompilationFragments;
import pl.com.jalrovia.NotesDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.DatePicker;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZestOdb;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZestPozOdb;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridAdapter;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridColumn;

/**
 * Fragment that must be hosted by a ForestInfoActivity, since onCreateView casts getActivity() to
 * it and every query reads the database and arod from it.
 */
public class OrdZestFragment extends Fragment {

	/**
	 * Set in onCreateView; all later callbacks assume it is non-null.
	 */
	private ForestInfoActivity mForestInfo = null;
	private TableGridView mZestGrid;
	private TableGridView mZestPozGrid;
	/**
	 * Adapter for the lower grid; its row positions are the indexes the context menu hands to
	 * prepareZestData.
	 */
	private TableGridAdapter<RnZestPozOdb> mZestPozAdapter = null;

	/**
	 * Adapter for the upper grid; its items are keyed by nr_zst, the same key used in the grid's
	 * selected rows and colors.
	 */
	private TableGridAdapter<RnZestOdb> mZestAdapter = null;

	private DatePicker mDateFrom;
	private DatePicker mDateTo;
	/**
	 * Both watchers are kept in fields so onDetach can remove exactly the instances added in
	 * onCreateView.
	 */
	TextWatcher dateFrom;
	TextWatcher dateTo;

	/**
	 * nr_zst keys of upper rows to select again after the upper list reloads; the date watchers
	 * empty it so a new date range starts with no carried-over selection.
	 */
	ArrayList<String> selected = new ArrayList<>();

	@Override
	public void onResume() {
		super.onResume();
		// Captures the upper grid's selected rows; requestZestData's onPostExecute selects again
		// each loaded row whose key is in this list.
		selected = mZestGrid.getSelectedRows();
	}

	/**
	 * Builds both grids, preloads the date filters and starts the first upper-list query before
	 * the date watchers are attached.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A null container means there is no parent to inflate into, so no view is created.
		if (container == null) {
			return null;
		}
		mForestInfo = (ForestInfoActivity) getActivity();
		View zestView = inflater.inflate(R.layout.forestinfo_ord_zest_zlec, container, false);

		((TextView) zestView.findViewById(R.id.forestinfo_upper_table_title)).setText(R.string.forestinfo_ord_zest_title);
		
		mDateFrom = (DatePicker) zestView.findViewById(R.id.forestinfo_filter_ord_date_from);
		mDateTo = (DatePicker) zestView.findViewById(R.id.forestinfo_filter_ord_date_to);

		mZestGrid = (TableGridView) zestView.findViewById(R.id.forestinfo_upper_table);
		mZestGrid.setHeaderContainer((ViewGroup) zestView.findViewById(R.id.forestinfo_upper_table_header));
		// The upper grid colors rows incrementally, while the lower grid uses
		// ROW_COLOR_MODE_SELECTED with the color map copied from this grid.
		mZestGrid.setRowColorMode(TableGridView.ROW_COLOR_MODE_INCREMENT);
		mZestGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final RnZestOdb item = (RnZestOdb) mZestGrid.getItemAtPosition(position);
				// nr_zst is read without a null check here, so every row shown must have one.
				final String key = item.getNrZst().toString();
				mZestGrid.toggleRowSelection(key);
				// The lower grid gets the upper grid's color map before reloading, so positions
				// can be drawn in the color of the row they belong to.
				mZestPozGrid.setSelectedColors(mZestGrid.getSelectedColors());
				requestZestPozData();
			}
		});
		mZestAdapter = mZestGrid.new TableGridAdapter<RnZestOdb>(mForestInfo) {
			@Override
			protected String[] prepareData(RnZestOdb el) {
				// Six cells, in the same order as the six columns set below; the two names are
				// joined by a space with nulls treated as empty, so a row with neither name shows
				// a single space.
				return new String[] {
						el.getNrZst() != null ? el.getNrZst().toString() : null,
						el.getNrZlc() != null ? el.getNrZlc().toString() : null,
						el.getInsDat() instanceof Date ? android.text.format.DateFormat.format("yyyy-MM-dd", el.getInsDat()).toString() : null,
						el.getUpdDat() instanceof Date ? android.text.format.DateFormat.format("yyyy-MM-dd", el.getUpdDat()).toString() : null,
						(el.getNazwa1() != null ? el.getNazwa1() : "") + " " + (el.getNazwa2() != null ? el.getNazwa2() : ""),
						el.getExpFl()
				};
			}

			@Override
			protected String getItemId(RnZestOdb item) {
				return item.getNrZst().toString();
			}
		};
		// Column widths are passed to TableGridColumn as given; the header count must match the
		// six cells from prepareData.
		mZestAdapter.setColumns(new TableGridColumn[] {
				new TableGridColumn(getString(R.string.forestinfo_ord_zest_nr_zst), 120),
				new TableGridColumn(getString(R.string.forestinfo_ord_zest_nr_zlc), 110),
				new TableGridColumn(getString(R.string.forestinfo_ord_zest_ins_dat), 110),
				new TableGridColumn(getString(R.string.forestinfo_ord_zest_upd_dat), 110),
				new TableGridColumn(getString(R.string.forestinfo_ord_zest_nazwa), 110),
				new TableGridColumn(getString(R.string.forestinfo_ord_zest_exp_fl), 60),
		});

		((TextView) zestView.findViewById(R.id.forestinfo_lower_table_title)).setText(R.string.forestinfo_ord_zest_poz_title);

		mZestPozGrid = (TableGridView) zestView.findViewById(R.id.forestinfo_lower_table);
		mZestPozGrid.setHeaderContainer((ViewGroup) zestView.findViewById(R.id.forestinfo_lower_table_header));
		// Lower rows are colored by selection, using the map the upper grid supplies.
		mZestPozGrid.setRowColorMode(TableGridView.ROW_COLOR_MODE_SELECTED);
		mZestPozAdapter = mZestPozGrid.new TableGridAdapter<RnZestPozOdb>(mForestInfo) {
			@Override
			protected String[] prepareData(RnZestPozOdb el) {
				return new String[] {
						el.getPlanPos() != null ? el.getPlanPos().toString() : null,
						el.getActivityCd(),
						el.getIloscPlace() != null ? el.getIloscPlace().toString() : null,
						el.getPlaceUnitCd(),
						el.getIloscPlan() != null ? el.getIloscPlan().toString() : null,
						el.getPlanUnitCd(),
						el.getStTrudnosci() != null ? el.getStTrudnosci().toString() : null,
						el.getExpFactorPerc() != null ? el.getExpFactorPerc().toString() : null,
						el.getUwaga()
				};
			}

			// Returns the parent nr_zst rather than a per-position key, so all positions of one
			// upper row share the key under which that row's color is stored.
			@Override
			protected String getItemId(RnZestPozOdb item) {
				return item.getNrZst().toString();
			}
		};
		mZestPozAdapter.setColumns(new TableGridColumn[] {
				new TableGridColumn(getString(R.string.forestinfo_ord_zest_poz_plan_pos), 110),
				new TableGridColumn(getString(R.string.forestinfo_ord_zest_poz_activity), 110),
				new TableGridColumn(getString(R.string.forestinfo_ord_zest_poz_ilosc_place), 80),
				new TableGridColumn(getString(R.string.forestinfo_ord_zest_poz_unit_place), 50),
				new TableGridColumn(getString(R.string.forestinfo_ord_zest_poz_ilosc_plan), 80),
				new TableGridColumn(getString(R.string.forestinfo_ord_zest_poz_unit_plan), 50),
				new TableGridColumn(getString(R.string.forestinfo_ord_zest_poz_st_trudnosci), 70),
				new TableGridColumn(getString(R.string.forestinfo_ord_zest_poz_exp_factor), 70),
				new TableGridColumn(getString(R.string.forestinfo_ord_zest_poz_uwaga), 100)
		});

		// Only the lower grid has a context menu, so AdapterContextMenuInfo positions in
		// onContextItemSelected index mZestPozAdapter.
		registerForContextMenu(mZestPozGrid);

		// The dates are set before the watchers exist, so restoring them starts no query; the
		// single call to requestZestData below loads the list once.
		loadFilters();

		dateFrom = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each date change drops the stored selection, the selected rows and the checked
				// state of both grids before requerying, so no row from the old range stays
				// selected.
				selected.clear();
				mZestGrid.getSelectedRows().clear();
				mZestGrid.clearChoices();
				mZestPozGrid.getSelectedRows().clear();
				mZestPozGrid.clearChoices();
				requestZestData();
			}
		};
		// Does the same reset and reload as dateFrom, for the end date.
		dateTo = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				selected.clear();
				mZestGrid.getSelectedRows().clear();
				mZestGrid.clearChoices();
				mZestPozGrid.getSelectedRows().clear();
				mZestPozGrid.clearChoices();
				requestZestData();
			}
		};
		// The first query runs before the watchers are attached; later changes to either date
		// rerun it through the watchers.
		requestZestData();

		mDateFrom.addTextChangedListener(dateFrom);
		mDateTo.addTextChangedListener(dateTo);

		return zestView;
	}

	/**
	 * Removes the watchers added in onCreateView so the pickers stop calling into this fragment
	 * once it has left its activity.
	 */
	@Override
	public void onDetach() {
		mDateFrom.removeTextChangedListener(dateFrom);
		mDateTo.removeTextChangedListener(dateTo);
		super.onDetach();
	}

	/**
	 * Takes the first value stored for each date key in the activity's search filters; a key with
	 * no entry leaves that picker unchanged.
	 */
	private void loadFilters() {
		if (mForestInfo.getSearchFilters().get("ins_datTo") != null)
			mDateTo.setText(
					mForestInfo.getSearchFilters().get("ins_datTo").get(0));
	
		if (mForestInfo.getSearchFilters().get("ins_datFrom") != null)
			mDateFrom.setText(
					mForestInfo.getSearchFilters().get("ins_datFrom").get(0));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = mForestInfo.getMenuInflater();
		inflater.inflate(R.menu.forestinfo_menu_table, menu);
	}

	/**
	 * Handles the table menu for the lower grid; the selection items act on the upper grid, which
	 * drives what the lower grid shows.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu selections are offered to each fragment in turn until one returns true, so
		// a fragment that is not the one on screen returns false and lets the visible one handle
		// it.
		if (!getUserVisibleHint()) {
			return false;
		}

		// Select all rebuilds the selection from scratch: every loaded upper row is added with a
		// color taken in turn from ROW_COLORS.
		if (item.getItemId() == R.id.forestinfo_menu_select_all) {
			List<String> selectedRows = mZestGrid.getSelectedRows();
			final HashMap<String, Integer> selectedColors = mZestGrid.getSelectedColors();
			selectedRows.clear();
			selectedColors.clear();
			final int count = mZestAdapter.getCount();
			for (int i = 0; i < count; i++) {
				final String key = mZestAdapter.getItem(i).getNrZst().toString();
				selectedRows.add(key);
				// The color index wraps with the modulo; with a four-entry palette, for example,
				// row i=4 gets ROW_COLORS[0] again.
				selectedColors.put(key, TableGridView.ROW_COLORS[i % TableGridView.ROW_COLORS.length]);
			}
			mZestGrid.invalidateViews();
			// Copies the rebuilt colors to the lower grid and reloads positions for every upper
			// row.
			mZestPozGrid.setSelectedColors(mZestGrid.getSelectedColors());
			requestZestPozData();
		} 
		else if (item.getItemId() == R.id.forestinfo_menu_select_none) {
			mZestGrid.getSelectedRows().clear();
			mZestGrid.invalidateViews();
			mZestPozGrid.getSelectedRows().clear();
			mZestPozAdapter.clear();
		}
		else if (item.getItemId() == R.id.forestinfo_menu_add_note) {
			// info.position is a row of the lower grid, the view registered for this menu.
			final AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
			final int index = info.position;
			// false sends the note through the CompilationFragments screen; the next branch passes
			// true to store a note without remarks directly.
			prepareZestData(index, false);
		}
		else if(item.getItemId() == R.id.forestinfo_menu_add_note_without_comment){
			final AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
			final int index = info.position;
			prepareZestData(index, true);
		}
		// Returns true for every item, including ones not matched above, once the fragment is
		// visible.
		return true;
	}
	/**
	 * Looks up the nr_zlc of the position's nr_zst off the main thread, then on the main thread
	 * either adds a note directly or opens CompilationFragments with the position's details.
	 */
	private void prepareZestData(final int index, final boolean isNoteWithoutRemmarks) {
		AsyncTask<Integer, Void, Long> asyncTask = new AsyncTask<Integer, Void, Long>() {

			private ProgressDialog mSearchProgress = null;

			@Override
			protected void onPreExecute() {
				// The dialog blocks the screen while the lookup runs and is dismissed at the start
				// of onPostExecute.
				mSearchProgress = ProgressDialog.show(getActivity(), null, getText(R.string.forestinfo_ord_zlec_notes_prepare_data));
				super.onPreExecute();
			}

			@Override
			protected Long doInBackground(Integer... params) {
				final Integer index = params[0];
				Long nrZlc = null;
				try {
					// Reads the first RnZestOdb row whose nr_zst equals the position's nr_zst and
					// keeps its nr_zlc; a SQLException is printed and leaves the result null.
					nrZlc = mForestInfo.getDb().getDao(RnZestOdb.class).queryBuilder().where()
							.eq("nr_zst", mZestPozAdapter.getItem(index).getNrZst()).queryForFirst().getNrZlc();
				} catch (SQLException e) {
					e.printStackTrace();
				}

				return nrZlc;
			}

			@Override
			protected void onPostExecute(Long result) {
				if (mSearchProgress != null) {
					mSearchProgress.dismiss();
					mSearchProgress = null;
				}
				// A null result throws on the main thread after the dialog has been dismissed.
				if (result == null) {
					throw new IllegalStateException("Can not retrieve nr_zlc");
				} else {
					
					 if(isNoteWithoutRemmarks) {
						 // A separate helper opened on the same database file as the activity,
						 // used only to get the FObjectMeasures DAO for the raw query below.
						 DatabaseOpenHelper dbo = new DatabaseOpenHelper(mForestInfo.getDb().getPath(), 17);
						 try {
						 Dao<FObjectMeasures, Integer> dao = dbo.getDao(FObjectMeasures.class); 
							 // Only the first row is used. Index 1 is measure_cd and index 6 is
							 // plan_type_cd, following the SELECT order, so reordering the columns
							 // changes what is passed to addNoteToCompilation. LIKE without
							 // wildcards matches activity_cd as a whole value, and in SQLite it
							 // ignores ASCII case. With no row both stay null, as in NoteCompilation.
							 String[] planDao = dao.queryRaw("SELECT rn_zest_odb.nr_zlc,rn_zlc_poz_odb.measure_cd,rn_zest_poz_odb.nr_zst,rn_zest_poz_odb.plan_pos,rn_zest_poz_odb.activity_cd,arodes_int_num,f_object_measures.plan_type_cd "
							 		+ "FROM rn_zest_poz_odb "
							 		+ "LEFT JOIN rn_zest_odb ON rn_zest_poz_odb.nr_zst = rn_zest_odb.nr_zst "
							 		+ "LEFT JOIN rn_zlc_odb ON rn_zlc_odb.nr_zlc=rn_zest_odb.nr_zlc "
							 		+ "LEFT JOIN rn_zlc_poz_odb ON rn_zlc_poz_odb.nr_zlc=rn_zlc_odb.nr_zlc AND rn_zlc_poz_odb.activity_cd=rn_zest_poz_odb.activity_cd "
							 		+ "LEFT JOIN f_object_measures ON rn_zest_poz_odb.plan_pos= SUBSTR(f_object_measures.plan_pos, LENGTH(f_object_measures.plan_pos)-8,9) "
							 		+ "WHERE rn_zest_poz_odb.nr_zst=? "
							 				+ "AND rn_zest_odb.nr_zlc=? "
							 				+ "AND rn_zlc_poz_odb.arodes_int_num=? "
							 				+ "AND rn_zest_poz_odb.plan_pos=? "
							 				+ "AND rn_zest_poz_odb.activity_cd LIKE ?",
							 				String.valueOf(mZestPozAdapter.getItem(index).getNrZst()),
							 				String.valueOf(result),
							 				String.valueOf(mForestInfo.getArod().getId()),
							 				String.valueOf(mZestPozAdapter.getItem(index).getPlanPos()),
							 				String.valueOf(mZestPozAdapter.getItem(index).getActivityCd())
							 				).getFirstResult();
							 Date date = new Date();
							 // The note date is today in yyyy-MM-dd form, the same pattern the
							 // upper grid uses to show dates.
							 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							 
							 NotesDatabase db = new NotesDatabase(getActivity());
							 db.open();
							 
							 // Passes the forest address, the note without remarks, today's date,
							 // an empty string, the position's plan_pos, plan_type_cd,
							 // activity_cd, measure_cd, the found nr_zlc and the nr_zst.
							 db.addNoteToCompilation(mForestInfo.getArod().getAddressForest(), db.getNoteWithoutRemarks(), sdf.format(date), "",
										String.valueOf(mZestPozAdapter.getItem(index).getPlanPos()), planDao != null ? planDao[6] : null, mZestPozAdapter.getItem(index).getActivityCd(), planDao != null ? planDao[1] : null, result, mZestPozAdapter.getItem(index).getNrZst());
							 db.close();
							 
							 Toast.makeText(getActivity(),  getString(R.string.note_for_compilation)+" "+mZestPozAdapter.getItem(index).getActivityCd() +getString(R.string.note_for_compilation_second)+" "+mZestPozAdapter.getItem(index).getNrZst() , Toast.LENGTH_LONG).show();
							
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}else{
					// The CompilationFragments screen receives the same identifiers as extras,
					// including dbPath so it can open the same database.
					Intent intent = new Intent(getActivity(), CompilationFragments.class);
					intent.putExtra("addressForest", mForestInfo.getArod().getAddressForest());
					intent.putExtra("addressForestId", mForestInfo.getArod().getId());
					intent.putExtra("dbPath", mForestInfo.getDb().getPath());
					intent.putExtra("planPos", mZestPozAdapter.getItem(index).getPlanPos());
					intent.putExtra("activityCd", mZestPozAdapter.getItem(index).getActivityCd());
					intent.putExtra("nrZlec", result);
					intent.putExtra("nrZest", mZestPozAdapter.getItem(index).getNrZst());
					startActivity(intent);
					}
				}
				super.onPostExecute(result);
			}
		};
		asyncTask.execute(index);
	}
	/**
	 * Pobranie listy zestawien
	 */
	@SuppressLint("NewApi")
	private void requestZestData() {
		// The spinner is switched off in onPostExecute; on a query error the task throws instead
		// and the spinner stays on.
		mForestInfo.setProgressBarIndeterminateVisibility(true);
		AsyncTask<Void, Void, List<RnZestOdb>> asyncTask = new AsyncTask<Void, Void, List<RnZestOdb>>() {

			@Override
			protected List<RnZestOdb> doInBackground(Void... params) {
				try {
					// Joins each zest to its positions, its zlc and the zlc positions to keep only
					// zests tied to the current arod; GROUP BY over all selected columns merges
					// the duplicate rows the joins produce, and ORDER BY sorts by ins_dat.
					return mForestInfo.getDb().getDao(RnZestOdb.class).queryRaw(
							"SELECT rn_zest_odb.nr_zlc,rn_zest_odb.nr_zst,rn_zest_odb.ins_dat,rn_zest_odb.upd_dat,rn_zest_odb.nazwa_1,rn_zest_odb.nazwa_2,rn_zest_odb.exp_fl"
									+ " FROM rn_zest_odb INNER JOIN rn_zest_poz_odb ON rn_zest_odb.nr_zst=rn_zest_poz_odb.nr_zst"
									+ " INNER JOIN rn_zlc_odb ON rn_zest_odb.nr_zlc=rn_zlc_odb.nr_zlc"
									+ " INNER JOIN rn_zlc_poz_odb ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc"
									+ " WHERE rn_zlc_poz_odb.arodes_int_num=?"
									+ getDateCondition()
									+ " GROUP BY rn_zest_odb.nr_zlc,rn_zest_odb.nr_zst,rn_zest_odb.ins_dat,rn_zest_odb.upd_dat,rn_zest_odb.nazwa_1,rn_zest_odb.nazwa_2,rn_zest_odb.exp_fl"
									+ " ORDER BY rn_zest_odb.ins_dat",
							new RawRowMapper<RnZestOdb>() {
								// Column indexes follow the SELECT list: 0 nr_zlc, 1 nr_zst, 2
								// ins_dat, 3 upd_dat, 4 nazwa_1, 5 nazwa_2, 6 exp_fl.
								@Override
								public RnZestOdb mapRow(String[] columnNames, String[] resultColumns) {
									RnZestOdb s = new RnZestOdb();
									s.setNrZlc(ParseHelper.parseLong(resultColumns[0]));
									s.setNrZst(ParseHelper.parseLong(resultColumns[1]));
									s.setInsDat(ParseHelper.parseDate(resultColumns[2]));
									s.setUpdDat(ParseHelper.parseDate(resultColumns[3]));
									s.setNazwa1(resultColumns[4]);
									s.setNazwa2(resultColumns[5]);
									s.setExpFl(resultColumns[6]);
									return s;
								}
							},
							getQueryArgs()).getResults();
				} catch (SQLException e) {
					// Wraps the SQLException so it leaves doInBackground as an unchecked
					// exception.
					throw new RuntimeException("Database query error", e);
				}
			}

			// Adds a placeholder for each date field that has text; getQueryArgs must test the
			// same fields in the same order so placeholders and values line up.
			private String getDateCondition() {
				final StringBuilder sb = new StringBuilder();
				if (!StringUtils.isNullOrEmpty(mDateFrom.getText().toString()))
					sb.append(" AND ").append("rn_zest_odb").append('.').append("ins_dat").append(">=?");
				if (!StringUtils.isNullOrEmpty(mDateTo.getText().toString()))
					sb.append(" AND ").append("rn_zest_odb").append('.').append("ins_dat").append("<=?");
				return sb.toString();
			}

			// Arguments for the placeholders: the arod id, then the dates used by getDateCondition()
			private String[] getQueryArgs() {
				final List<String> args = new ArrayList<>();
				args.add(mForestInfo.getArod().getId().toString());
				if (!StringUtils.isNullOrEmpty(mDateFrom.getText().toString()))
					args.add(mDateFrom.getText().toString());
				if (!StringUtils.isNullOrEmpty(mDateTo.getText().toString()))
					args.add(mDateTo.getText().toString());
				return args.toArray(new String[0]);
			}

			// Replaces the upper list, then selects rows from the search filters, the stored
			// selection and the single-row rule, and loads positions if anything ended up
			// selected.
			@Override
			protected void onPostExecute(List<RnZestOdb> items) {
				mZestAdapter.clear();
				// Starting from an empty selection list means only the steps below decide which
				// loaded rows are selected.
				mZestGrid.setSelectedRows(new ArrayList<String>());
				
				for (int i = 0; i < items.size(); i++) {
					mZestAdapter.add(items.get(i));
				}
				// A row is selected if its nr_zst meets any zestNumber condition or its nr_zlc
				// meets any zlecNumber condition from the activity's search filters.
				for (final RnZestOdb r : items) {
					if (mForestInfo.getSearchFilters().containsKey("zestNumber")) {
						for (String condition : mForestInfo.getSearchFilters().get("zestNumber")) {
							
							if (compare(r.getNrZst(), condition)) {
								mZestGrid.toggleRowSelectionSelected(String.valueOf(r.getNrZst()));
							}

						}
					}
					if (mForestInfo.getSearchFilters().containsKey("zlecNumber")) {
						for (String condition : mForestInfo.getSearchFilters().get("zlecNumber")) {

							if (compare(r.getNrZlc(), condition)) {
								mZestGrid.toggleRowSelectionSelected(String.valueOf(r.getNrZst()));
							}
							
						}
						
					}
					// Selects again rows kept from before the reload, matched by nr_zst text.
					for(String sel : selected){
						if(sel.equals(r.getNrZst().toString()))
							mZestGrid.toggleRowSelectionSelected(String.valueOf(r.getNrZst()));
					}
					
					// Copies the colors after each row is handled, so the lower grid ends with the
					// map as it stands after the last row.
					mZestPozGrid.setSelectedColors(mZestGrid.getSelectedColors());
					
				}
				
				// When the list has exactly one row and no filter or stored selection picked it,
				// that row is selected automatically.
				if (items.size() == 1 && mZestGrid.getSelectedRows().size() == 0){
					final String key = items.get(0).getNrZst().toString();
					if(!mZestGrid.getSelectedRows().contains(key)){
						mZestGrid.toggleRowSelection(key);
						mZestPozGrid.setSelectedColors(mZestGrid.getSelectedColors());
					}
				}
				
				mForestInfo.setProgressBarIndeterminateVisibility(false);
				// With no selected row the lower grid is not reloaded by this step.
				if (mZestGrid.getSelectedRows().size() > 0) {
					requestZestPozData();
				}
			}
		};
		// From Honeycomb on, plain execute() runs tasks one after another, so the thread pool
		// executor is used to let this query run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			asyncTask.execute(new Void[0]);
		}
	}

	/**
	 * Tests a value against a condition made of a two-letter operator followed by a number; EQ,
	 * GE, LE, LT and GT are recognised in any letter case, and any other operator gives false.
	 */
	private boolean compare(Long nrZlc, String condition) {
		// Quotes are removed first, but the end index comes from the unquoted length minus 2; for
		// EQ"123" (length 7) the stripped text is EQ123 and substring(2, 5) gives 123.
		final long number = Long.parseLong(condition.replace("\"", "").substring(2, condition.length() - 2));
		final String operator = condition.replace("\"", "").substring(0, 2);

		// The Long argument is unboxed and compared with the primitive number, so EQ compares
		// values rather than references.
		return (operator.equalsIgnoreCase("EQ") && nrZlc == number) || (operator.equalsIgnoreCase("GE") && nrZlc >= number)
				|| (operator.equalsIgnoreCase("LE") && nrZlc <= number) || operator.equalsIgnoreCase("LT") && nrZlc < number
				|| operator.equalsIgnoreCase("GT") && nrZlc > number;
	}

	/**
	 * Pobranie pozycji dla wybranych zestawien
	 */
	@SuppressLint("NewApi")
	private void requestZestPozData() {
		// Loads the positions of every selected upper row; an empty selection gives an empty list
		// without a query.
		mForestInfo.setProgressBarIndeterminateVisibility(true);
		AsyncTask<Void, Void, List<RnZestPozOdb>> asyncTask = new AsyncTask<Void, Void, List<RnZestPozOdb>>() {
			@Override
			protected List<RnZestPozOdb> doInBackground(Void... params) {
				try {
					// This local list shadows the field of the same name and holds the upper
					// grid's current selection.
					List<String> selected = mZestGrid.getSelectedRows();
					if (selected == null || selected.size() == 0) {
						return new ArrayList<>();
					}

					// Builds the IN list from the keys, each in single quotes; keys 12 and 15 give
					// '12','15', followed by a comma.
					StringBuilder builder = new StringBuilder();
					for (String s : selected) {
						builder.append('\'');
						builder.append(s);
						builder.append("',");
					}

					String zsts = builder.toString();
					// Drops the trailing comma; the size check above guarantees at least one key,
					// so the string is never empty here.
					zsts = zsts.substring(0, zsts.length() - 1);

					// f_object_measures is matched on the last nine characters of its plan_pos
					// (start LENGTH-8 counting from 1, so a 12-character value yields characters 4
					// to 12), and the object_ref condition drops positions with no measure for the
					// current arod.
					final String cmd = "SELECT rn_zest_poz_odb.nr_zst,rn_zest_poz_odb.plan_pos,rn_zest_poz_odb.activity_cd,rn_zest_poz_odb.ilosc_place,rn_zest_poz_odb.ilosc_plan,rn_zest_poz_odb.place_unit_cd,rn_zest_poz_odb.plan_unit_cd,rn_zest_poz_odb.st_trudnosci,rn_zest_poz_odb.uwaga,rn_zest_poz_odb.exp_factor_perc FROM rn_zest_poz_odb "
							+ "LEFT JOIN f_object_measures ON  SUBSTR(f_object_measures.plan_pos, LENGTH(f_object_measures.plan_pos)-8)=rn_zest_poz_odb.plan_pos "
							+ "WHERE f_object_measures.object_ref=? AND rn_zest_poz_odb.nr_zst IN (" + zsts + ");";

					List<RnZestPozOdb> ordZestPoz = mForestInfo.getDb().getDao(RnZestPozOdb.class)
							.queryRaw(cmd, new RawRowMapper<RnZestPozOdb>() {
								@Override
								public RnZestPozOdb mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
									RnZestPozOdb zest = new RnZestPozOdb();
									// 0 nr_zst,1 plan_pos,2 activity_cd,3
									// ilosc_place,4 ilosc_plan,5
									// place_unit_cd,6 plan_unit_cd,7
									// st_trudnosci,8 uwaga,9 exp_factor_perc
									zest.setNrZst(ParseHelper.parseLong(resultColumns[0]));
									zest.setPlanPos(ParseHelper.parseInt(resultColumns[1]));
									zest.setActivityCd(resultColumns[2]);
									zest.setIloscPlace(ParseHelper.parseFloat(resultColumns[3]));
									zest.setIloscPlan(ParseHelper.parseFloat(resultColumns[4]));
									zest.setPlaceUnitCd(resultColumns[5]);
									zest.setPlanUnitCd(resultColumns[6]);
									zest.setStTrudnosci(ParseHelper.parseInt(resultColumns[7]));
									zest.setUwaga(resultColumns[8]);
									zest.setExpFactorPerc(ParseHelper.parseFloat(resultColumns[9]));
									return zest;
								}
							}, mForestInfo.getArod().getId().toString()).getResults();
					return ordZestPoz;
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<RnZestPozOdb> items) {
				// Replaces the lower list with the new positions; the adapter is emptied even when
				// the result is empty.
				mZestPozAdapter.clear();
				for (int i = 0; i < items.size(); i++) {
					mZestPozAdapter.add(items.get(i));
				}
				mForestInfo.setProgressBarIndeterminateVisibility(false);
			}
		};
		// Uses the same executor choice as requestZestData so the two reloads can run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			asyncTask.execute(new Void[0]);
		}
	}

}
