/*
 * Builds a search form for orders (or, when the zest flag is set, compilations). It fills
 * cascading autocomplete lists from the local database in background tasks, then sends the entered
 * criteria to ForestInfoSearchService. setZest must be called before the view is created, because
 * mIsZest decides which fields are shown and which rn_zest_* or rn_zlc_* tables every query reads.
 * The lists load in a chain: lesn first, then zlec, wyk and group, and group's completion starts
 * activity and, in zest mode, zest. Each task shows the shared progress circle while it runs and
 * rebuilds its adapter on the UI thread.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.DatePicker;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.data.models.FForestRange;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZestOdb;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZlcOdb;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZlcPozOdb;
import pl.com.norveno.android.libs.forestinfo.utils.ActivityHelper;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * Filters are not offered: filtersAvailable returns false and both filter callbacks do nothing.
 */
public class ZlecFragment extends Fragment implements SearchFragment, FilterFragment.DefaultFilters {

	/**
	 * Each field holds only the most recently started task of its kind; a new request replaces the
	 * reference, and onDestroy cancels whatever the fields point to at that moment.
	 */
	LesnData lesnAsyncTask;
	ZlecData zlecAsyncTask;
	WykData wykAsyncTask;
	GroupData groupAsyncTask;
	ActivityData activityAsyncTask;
	ZestData zestAsyncTask;

	private ClearableInstantAutoComplete mLesn;
	private ClearableInstantAutoComplete mZlec;
	private ClearableInstantAutoComplete mZest;
	private ClearableInstantAutoComplete mWyk;
	private ClearableInstantAutoComplete mActivity;
	private DatePicker mDateFrom;
	private DatePicker mDateTo;
	private InstantAutoComplete mZlecOperator;
	private InstantAutoComplete mZestOperator;
	private RadioButton mStatusControlControled;
	private RadioButton mStatusControlNotControled;
	private RadioButton mStatusControlAll;
	
	private ForestInfoSearchActivity mForestInfoSearch;
	
	/**
	 * Each adapter starts empty and is refilled by the onPostExecute of its matching task.
	 * mLesnAdapter's count is also read by other tasks to decide whether to filter by lesn.
	 */
	private ArrayAdapter<String> mLesnAdapter;
	private ArrayAdapter<String> mZlecAdapter;
	private ArrayAdapter<String> mZestAdapter;
	private ArrayAdapter<String> mWykAdapter;
	private ArrayAdapter<String> mGroupAdapter;
	private ArrayAdapter<String> mActivityAdapter;
	
	private ClearableInstantAutoComplete mGroup;

	public static final String ZLEC_NUMBER = "zlecNumber";
	public static final String ZEST_NUMBER = "zestNumber";
	public static final String IS_ZEST_KEY = "isZestKey";

	/**
	 * Defaults to false (order mode). It is read in onCreateView, onResume, requestSearchResult
	 * and inside the background queries, so changing it after the view exists leaves the layout
	 * and the queries out of step.
	 */
	private boolean mIsZest = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container nothing is inflated and none of the widget fields are assigned.
		View searchView = null;
		if (container == null) {
			return null;
		}

		// The cast requires the host activity to be a ForestInfoSearchActivity; any other host
		// makes this throw ClassCastException.
		mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
		
		searchView = inflater.inflate(R.layout.forestinfo_search_ord, container, false);
		
		// One operator adapter is shared by the zlec and zest operator fields, and both start
		// showing its first entry as the default operator.
		ArrayAdapter<CharSequence> operatorAdapter = ArrayAdapter.createFromResource(mForestInfoSearch, R.array.forestinfo_search_operators, R.layout.forestinfo_dropdown_item_operators);
		
		mDateFrom = (DatePicker) searchView.findViewById(R.id.forestinfo_search_ord_date_from);
		mDateTo = (DatePicker) searchView.findViewById(R.id.forestinfo_search_ord_date_to);
		
		mLesn = (ClearableInstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_ord_lesn);
		mLesnAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mLesn.setAdapter(mLesnAdapter);
		
		mZlecOperator = (InstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_ord_zlec_operator);
		mZlecOperator.setAdapter(operatorAdapter);
		mZlecOperator.setText(operatorAdapter.getItem(0));
		mZlec = (ClearableInstantAutoComplete)searchView.findViewById(R.id.forestinfo_search_ord_zlec);
		mZlecAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mZlec.setAdapter(mZlecAdapter);
		
		mWyk = (ClearableInstantAutoComplete)searchView.findViewById(R.id.forestinfo_search_ord_wyk);
		mWykAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mWyk.setAdapter(mWykAdapter);

		mGroup = (ClearableInstantAutoComplete)searchView.findViewById(R.id.forestinfo_search_ord_group);
		mGroupAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mGroup.setAdapter(mGroupAdapter);
		
		mActivity = (ClearableInstantAutoComplete)searchView.findViewById(R.id.forestinfo_search_ord_activity);
		mActivityAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mActivity.setAdapter(mActivityAdapter);

		TextView zestLabel = (TextView)searchView.findViewById(R.id.forestinfo_search_ord_zest_label);
		mZestOperator = (InstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_ord_zest_operator);
		mZestOperator.setAdapter(operatorAdapter);
		mZestOperator.setText(operatorAdapter.getItem(0));
		mZest = (ClearableInstantAutoComplete)searchView.findViewById(R.id.forestinfo_search_ord_zest);
		// In order mode mZestAdapter stays unassigned and the zest label, operator and field are
		// hidden. requestZestData is only ever called under mIsZest, so ZestData never runs in
		// that mode.
		if(mIsZest) {
			mZestAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
			mZest.setAdapter(mZestAdapter);			
		} else {
			zestLabel.setVisibility(View.GONE);
			mZestOperator.setVisibility(View.GONE);
			mZest.setVisibility(View.GONE);
		}

		// The three status buttons are kept mutually exclusive by hand: each click handler checks
		// its own button and unchecks the other two, so exactly one stays checked after any click.
		mStatusControlAll = (RadioButton)searchView.findViewById(R.id.forestinfo_search_ord_control_status_all);
		mStatusControlAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener refers to the two buttons looked up further down. This works
				// because clicks can only arrive after onCreateView has returned and all three
				// fields are set.
				mStatusControlAll.setChecked(true);
				mStatusControlControled.setChecked(false);
				mStatusControlNotControled.setChecked(false);
			}
		});

		mStatusControlControled = (RadioButton)searchView.findViewById(R.id.forestinfo_search_ord_control_status_controlled);
		mStatusControlControled.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mStatusControlAll.setChecked(false);
				mStatusControlControled.setChecked(true);
				mStatusControlNotControled.setChecked(false);
			}
		});

		mStatusControlNotControled = (RadioButton)searchView.findViewById(R.id.forestinfo_search_ord_control_status_not_controlled);
		mStatusControlNotControled.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mStatusControlAll.setChecked(false);
				mStatusControlControled.setChecked(false);
				mStatusControlNotControled.setChecked(true);			
			}
		});
		
		return searchView;
	}

	/**
	 * Runs after the widgets have their restored text back. The text watchers are attached only
	 * here, so restoring the text did not fire them, which is why the dependent loads are started
	 * explicitly further down.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// Sprawdzenie czy w bazie istnieją obiekty z więcej niż jednego nadleśnictwa
		try {
			// Returns one row per distinct five-character prefix of adress_forest, so the row
			// count is the number of prefixes present in f_arodes.
			String sqlString = "SELECT DISTINCT SUBSTR(adress_forest,1,5) FROM f_arodes;";
			
			GenericRawResults<String[]> res = mForestInfoSearch.getDataDb().getDao(FArodes.class).queryRaw(sqlString);
			
			List<String[]> results = res.getResults();
			
			// Jeśli na liście jest więcej niż jedno nadleśnictwo, to wyszukiwanie nie jest dostępne
			if(results.size() > 1) {
				// Only more than one prefix blocks the form. Zero rows (empty f_arodes) falls into
				// the else branch and the form is initialised normally.
				if(mIsZest) {
					ActivityHelper.showAlert(getActivity(), getText(R.string.forestinfo_search_info_title).toString(), getText(R.string.forestinfo_search_no_available_for_compilation).toString());
				} else {
					ActivityHelper.showAlert(getActivity(), getText(R.string.forestinfo_search_info_title).toString(), getText(R.string.forestinfo_search_no_available_for_order).toString());
				}
			} else {
				
				// Dodanie listenera na pole leśnictwa
				mLesn.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						// Fires on every edit, including each keystroke and the setText calls made
						// by LesnData. Every such edit starts three new queries filtered by the
						// current lesn text.
						requestZlecData();
						requestWykData();
						requestGroupData();
					}
				});

				// A change in the group field refreshes only the lists that filter on measure_cd.
				mGroup.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						// Runs with the group text as it is at this moment; ActivityData and
						// ZestData take the text as measure_cd and add a measure_cd condition when
						// it is non-empty.
						requestActivityData();
						if(mIsZest) {
							requestZestData();
						}
					}
				});
				
				// LesnData's completion also starts the zlec, wyk and group loads. When lesn text
				// was restored, those three are therefore requested both here and from the task.
				requestLesnData();
				if(mLesn.getText().length()>0) {
					requestZlecData();
					requestWykData();
					requestGroupData();
				}
				if(mGroup.getText().length()>0) {
					requestActivityData();	
					if(mIsZest) {
						requestZestData();
					}
				}
			}
		
		} catch (SQLException e) {
			// A query failure is only printed. The form is then left without text watchers and
			// with empty lists.
			e.printStackTrace();
		}
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The icon and title are chosen from mIsZest on every resume, so returning to the fragment
		// reapplies them.
		ActionBar actionBar = mForestInfoSearch.getActionBar();
		actionBar.setIcon(mIsZest ? R.drawable.forestinfo_icon_zest : R.drawable.forestinfo_icon_zlec);
		actionBar.setTitle(mIsZest ? getString(R.string.forestinfo_ord_zest_title) : getString(R.string.forestinfo_ord_zlec_title));
	}

	public void setZest(boolean isZest) {
		this.mIsZest = isZest;
	}

	@SuppressLint("NewApi")
	private void requestLesnData() {
		lesnAsyncTask = new LesnData();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		       lesnAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			lesnAsyncTask.execute((Void[])null);
		}
	}

	@Override
	public void onDestroy() {
		
		// Anulowanie AsyncTasków
		if(lesnAsyncTask != null) {
			// cancel(true) may interrupt a running query, and AsyncTask does not call
			// onPostExecute for a cancelled task, so no adapter or widget is touched after
			// destruction.
			lesnAsyncTask.cancel(true);
		}
		if(zlecAsyncTask != null) {
			zlecAsyncTask.cancel(true);
		}
		if(wykAsyncTask != null) {
			wykAsyncTask.cancel(true);
		}
		if(groupAsyncTask != null) {
			groupAsyncTask.cancel(true);
		}
		if(activityAsyncTask != null) {
			activityAsyncTask.cancel(true);
		}
		if(zestAsyncTask != null) {
			zestAsyncTask.cancel(true);
		}
		
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	private void requestZlecData() {
		// The lesn text is passed unchanged here and to WykData. GroupData, ActivityData and
		// ZestData receive it with double quotes removed.
		zlecAsyncTask = new ZlecData(mLesn.getText().toString());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			zlecAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			zlecAsyncTask.execute((Void[])null);
		}
	}

	@SuppressLint("NewApi")
	private void requestWykData() {
		wykAsyncTask = new WykData(mLesn.getText().toString());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			wykAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			wykAsyncTask.execute((Void[])null);
		}
	}

	@SuppressLint("NewApi")
	private void requestGroupData() {
		// All double-quote characters are stripped from the lesn text; for example, a lesn text of
		// "\"01\"" becomes "01".
		groupAsyncTask = new GroupData(mLesn.getText().toString().replace("\"", ""));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			groupAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			groupAsyncTask.execute((Void[])null);
		}
	}

	@SuppressLint("NewApi")
	private void requestActivityData() {
		String lesn = mLesn.getText().toString().replace("\"", "");
		String measure_cd = mGroup.getText().toString().replace("\"", "");
		activityAsyncTask = new ActivityData(lesn, measure_cd);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			activityAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			activityAsyncTask.execute((Void[])null);
		}
	}

	/**
	 * Computes a number that the zlec, zest, wyk, group and activity queries add to plan_pos to
	 * match f_object_measures.plan_pos. It groups f_arodes by characters 1–2 and 4–5 of
	 * adress_forest, and SQLite converts those substrings to numbers in the arithmetic.
	 */
	private Long prepareIntNumBaseValue() throws SQLException {
		Long intNumBase;

		// Wyznaczenie bazy INT_NUM na podstawie numeru nadleśnictwa w polu adress_forest
		String sqlString = "SELECT 10000000000 * ((SUBSTR(adress_forest, 1, 2)*100) + SUBSTR(adress_forest, 4, 2)) AS int_num_base FROM f_arodes GROUP BY SUBSTR(adress_forest, 1, 2), SUBSTR(adress_forest, 4, 2) ORDER BY COUNT(1) DESC;";
		// Worked example: if adress_forest starts with "12" in characters 1–2 and "34" in
		// characters 4–5, the row is 10000000000 * (12*100 + 34) = 12340000000000. A plan_pos of
		// 57 then joins to 12340000000057.
		GenericRawResults<String[]> res = mForestInfoSearch.getDataDb().getDao(FArodes.class).queryRaw(sqlString);

		List<String[]> results = res.getResults();
		// More than one group throws IllegalStateException. This is unchecked, so the SQLException
		// handlers in the calling tasks do not catch it.
		if(results.size() > 1) {
			throw new IllegalStateException("More than one result of INT_NUM base selection.");
		} else if(results.size() == 1) {
			intNumBase = Long.valueOf(results.get(0)[0]);
		} else {
			// With no rows in f_arodes the base falls back to 1, so a query joins each position's
			// plan_pos + 1 to f_object_measures.plan_pos.
			intNumBase = 1L;
		}
		
		return intNumBase;
	}

	@SuppressLint("NewApi")
	private void requestZestData() {
		String lesn = mLesn.getText().toString().replace("\"", "");
		String measure_cd = mGroup.getText().toString().replace("\"", "");
		zestAsyncTask = new ZestData(lesn, measure_cd);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			zestAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			zestAsyncTask.execute((Void[])null);
		}
	}
	
	@Override
	@SuppressLint("NewApi")
	public void requestSearchResult() {
		try {
			// Sprawdzenie czy w bazie istnieją obiekty z więcej niż jednego nadleśnictwa
			String sqlString = "SELECT DISTINCT SUBSTR(adress_forest,1,5) FROM f_arodes;";

			GenericRawResults<String[]> res = mForestInfoSearch.getDataDb().getDao(FArodes.class).queryRaw(sqlString);

			List<String[]> results = res.getResults();

			// Jeśli na liście jest więcej niż jedno nadleśnictwo, to wyszukiwanie nie jest dostępne
			if(results.size() > 1) {
				// Only the alert text depends on the mode; no intent is sent in this branch.
				if(mIsZest) {
					ActivityHelper.showAlert(getActivity(), getText(R.string.forestinfo_search_info_title).toString(), getText(R.string.forestinfo_search_no_available_for_compilation).toString());
				} else {
					ActivityHelper.showAlert(getActivity(), getText(R.string.forestinfo_search_info_title).toString(), getText(R.string.forestinfo_search_no_available_for_order).toString());
				}
			} else {
				Intent msgIntent = new Intent(getActivity(), ForestInfoSearchService.class);
				// The search type is carried in the intent flags and is the same for both modes;
				// the mIsZest extra is what tells the service which mode the form is in.
				msgIntent.setFlags(ForestInfoSearchService.SEARCH_ZLEC);
				msgIntent.putExtra("dbPath", ((ForestInfoSearchActivity)getActivity()).getDbPath());
				msgIntent.putExtra("dateFrom", mDateFrom.getText().toString());
				msgIntent.putExtra("dateTo", mDateTo.getText().toString());
				msgIntent.putExtra("lesn", mLesn.getText().toString().replace("\"", ""));
				// zlec and zest are combined with their operator field by SearchHelper, group and
				// activity are passed without an operator, and the dates and wyk are passed as raw
				// text. In order mode the zest field is hidden but its condition is still added.
				msgIntent.putExtra("zlec", SearchHelper.prepareCondition(mZlec, mZlecOperator));
				msgIntent.putExtra("wyk", mWyk.getText().toString());
				msgIntent.putExtra("group", SearchHelper.prepareCondition(mGroup));
				msgIntent.putExtra("activity", SearchHelper.prepareCondition(mActivity));
				msgIntent.putExtra("zest", SearchHelper.prepareCondition(mZest, mZestOperator));
				// Passes the number of lesn entries. This is 0 when LesnData found zero or one
				// forest range, because only the several-ranges case fills the adapter.
				msgIntent.putExtra("mLesnAdapterCount", mLesnAdapter.getCount());
				msgIntent.putExtra("mIsZest", mIsZest);
				// The "all" choice adds no controlStatus extra; controlled sends "C" and not
				// controlled sends "N".
				if(mStatusControlControled.isChecked() || mStatusControlNotControled.isChecked()) {
					msgIntent.putExtra("controlStatus", mStatusControlControled.isChecked() ? "C" : "N");
				}
				// The result option and last selection id are read from the activity when the
				// intent is built. The activity is then told a service started before the service
				// is launched and the progress dialog shown.
				msgIntent.putExtra("forest_info_search_result", ((ForestInfoSearchActivity)getActivity()).getSearchResultOption());
				msgIntent.putExtra("key_last_selection_id", ((ForestInfoSearchActivity)getActivity()).getLastSelectionId());

				((ForestInfoSearchActivity)getActivity()).serviceStarted();
				((ForestInfoSearchActivity)getActivity()).startService(msgIntent);
				((ForestInfoSearchActivity)getActivity()).showProgressDialog();
			}
		} catch (SQLException e) {
			// On a query failure no search is started and no dialog is shown.
			e.printStackTrace();
		}
	}

	/**
	 * Intentionally empty, since filtersAvailable reports that there are no filters.
	 */
	@Override
	public void showFilters() {

	}

	@Override
	public boolean filtersAvailable() {
		return false;
	}

	@Override
	public void filterPicked(Integer res) {

	}

	/**
	 * Loads the forest range codes (forest_range_cd), grouped by name and code and sorted by code,
	 * for the lesn field. Its completion always starts the zlec, wyk and group loads.
	 */
	private class LesnData extends AsyncTask<Void, Void, List<String[]>> {

		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... arg0) {
			try {
				// Only forest_range_cd is selected, so a code that appears under two different
				// names comes back as two rows with the same code.
				return mForestInfoSearch.getDataDb().getDao(
						FForestRange.class).queryBuilder().selectColumns("forest_range_cd").orderBy("forest_range_cd", true).groupBy("forest_range_name").groupBy("forest_range_cd").queryRaw().getResults();
			} catch (SQLException e) {
				// doInBackground cannot declare SQLException, so the failure is rethrown unchecked
				// with the original as its cause.
				throw new RuntimeException("Database query error", e);
			}
		}

		@Override
		protected void onPostExecute(List<String[]> result) {
			// Pairs with requestProgressCircle in onPreExecute; every task in this class does the
			// same request/release pair around its query.
			mForestInfoSearch.releaseProgressCircle(false);
			// Unlike the other tasks, this adapter is not cleared before filling, and it is only
			// filled when there are several ranges.
			if (result != null) {
				if (result.isEmpty()) {
					mLesn.setEnabled(false);
					mLesn.setText("");
				} else if(result.size() == 1) {
					mLesn.setEnabled(false);
					mLesn.setText(result.get(0)[0]);
				} else {
					// Only this branch fills mLesnAdapter, so getCount() > 1 elsewhere means the
					// user really has several ranges to choose from. Rows whose code is null are
					// skipped.
					mLesn.setEnabled(true);
					for (String[] item : result) {
						if(item[0] != null) {
							mLesnAdapter.add(item[0]);
						}
					}					
				}
				// If the field had focus, focus moves to its parent and the dropdown is shown so
				// the user sees the freshly loaded list; the other tasks repeat this for their own
				// field.
				if (mLesn.hasFocus()) {
					mLesn.clearFocus();
					((View)mLesn.getParent()).requestFocus();
					mLesn.showDropDown();
				}
			}

			// Runs whether or not the query returned a result, using whatever lesn text the field
			// holds now.
			requestZlecData();
			requestWykData();
			requestGroupData();
		}
	}

	/**
	 * Lists the numbers for the zlec field, restricted to positions whose plot is of type
	 * 'WYDZIEL' and, when lesn is non-empty, to that forest range.
	 */
	private class ZlecData extends AsyncTask<Void, Void, List<String[]>> {
		String lesn;
		
		public ZlecData(String lesn) {
			this.lesn = lesn;
		}
		
		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... arg0) {
			try {
				// Calling this from the background thread means an IllegalStateException for
				// several address groups ends the task with an exception rather than an empty
				// list.
				Long intNumBase = prepareIntNumBaseValue();
				List<String[]> result;
				List<String> args = new ArrayList<String>();
				// In zest mode the numbers come from rn_zest_odb via its positions, the measures,
				// the zlc positions and the plots. Grouping is by nr_zst, so an nr_zlc shared by
				// several nr_zst values appears once per nr_zst.
				if(mIsZest) {
					String sqlString = "SELECT rn_zest_odb.nr_zlc FROM rn_zest_odb INNER JOIN rn_zest_poz_odb ON rn_zest_odb.nr_zst=rn_zest_poz_odb.nr_zst INNER JOIN f_object_measures ON (" + intNumBase + "+rn_zest_poz_odb.plan_pos)=f_object_measures.plan_pos INNER JOIN rn_zlc_poz_odb ON rn_zest_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc INNER JOIN f_arodes ON f_arodes.arodes_int_num=f_object_measures.object_ref AND f_arodes.arodes_int_num=rn_zlc_poz_odb.arodes_int_num WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";
					// The lesn value is bound as a query parameter rather than spliced into the
					// SQL; only intNumBase, a Long, is concatenated into the query text.
					if(lesn != null && !StringUtils.isNullOrEmpty(lesn)) {
						sqlString += " AND rn_zest_odb.forest_range_cd=?";
						args.add(lesn);
					}
					// Results are ordered by nr_zlc in zest mode; the order-mode query below has
					// no ORDER BY.
					sqlString += " GROUP BY rn_zest_odb.nr_zst ORDER BY rn_zest_odb.nr_zlc";
					result = mForestInfoSearch.getDataDb().getDao(
							RnZestOdb.class).queryRaw(sqlString, args.toArray(new String[args.size()])).getResults();					
				} else {
					// QueryBuilder nie pozwala podać warunku z f_object_measures,
					// dlatego wynik uzyskujemy zapytaniem składanym ręcznie
					String sqlString = "SELECT rn_zlc_odb.nr_zlc FROM rn_zlc_odb INNER JOIN rn_zlc_poz_odb ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc INNER JOIN f_object_measures ON (" + intNumBase + "+rn_zlc_poz_odb.plan_pos)=f_object_measures.plan_pos INNER JOIN f_arodes ON f_arodes.arodes_int_num=f_object_measures.object_ref AND f_arodes.arodes_int_num=rn_zlc_poz_odb.arodes_int_num WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";
					// The order-mode path joins rn_zlc_poz_odb to the measures through intNumBase
					// + plan_pos and requires that the measure's object_ref and the position's
					// arodes_int_num name the same plot.
					if(lesn != null && !StringUtils.isNullOrEmpty(lesn)) {
						sqlString += " AND rn_zlc_odb.forest_range_cd=?";
						args.add(lesn);
					}
					sqlString += " GROUP BY rn_zlc_odb.nr_zlc";
					result = mForestInfoSearch.getDataDb().getDao(
							RnZestOdb.class).queryRaw(sqlString, args.toArray(new String[args.size()])).getResults();
				}
				return result;
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}

		@Override
		protected void onPostExecute(List<String[]> result) {
			mForestInfoSearch.releaseProgressCircle(false);
            // Clearing first drops entries left from an earlier lesn value before the new rows are
            // added.
            mZlecAdapter.clear();
			if (result != null) {
				// When nothing matches, the previous choice is erased and the field locked, so a
				// number valid only under the old lesn cannot remain in the form.
				if (result.isEmpty()) {
					mZlec.setText("");
					mZlec.setEnabled(false);
				} else {
					mZlec.setEnabled(true);
					for (String[] item : result) {
						if(item[0] != null) {
							mZlecAdapter.add(item[0]);
						}
					}
				}
				// Same focus handling as in LesnData, applied to the zlec field.
				if (mZlec.hasFocus()) {
					mZlec.clearFocus();
					((View)mZlec.getParent()).requestFocus();
					mZlec.showDropDown();
				}	
			}
		}
	}

	/**
	 * Lists distinct compilation numbers (nr_zst) for the zest field, filtered by lesn and by the
	 * group field's measure_cd. It runs only in zest mode.
	 */
	private class ZestData extends AsyncTask<Void, Void, List<String[]>> {
		String lesn;
		String measure_cd;
		
		public ZestData(String lesn, String measure_cd) {
			this.lesn = lesn;
			this.measure_cd = measure_cd;
		}

		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... arg0) {
			try {

				// Must run here rather than at construction, because the base is read from the
				// database on the background thread.
				Long intNumBase = prepareIntNumBaseValue();
				List<String[]> result;
				List<String> args = new ArrayList<String>();
				
				// QueryBuilder nie pozwala podać warunku z f_object_measures,
				// dlatego wynik uzyskujemy zapytaniem składanym ręcznie
				String sqlString = "SELECT DISTINCT rn_zest_odb.nr_zst FROM rn_zest_odb INNER JOIN rn_zest_poz_odb ON rn_zest_odb.nr_zst=rn_zest_poz_odb.nr_zst INNER JOIN f_object_measures ON (" + intNumBase + "+rn_zest_poz_odb.plan_pos)=f_object_measures.plan_pos INNER JOIN rn_zlc_poz_odb ON rn_zest_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc INNER JOIN f_arodes ON f_arodes.arodes_int_num=f_object_measures.object_ref AND f_arodes.arodes_int_num=rn_zlc_poz_odb.arodes_int_num WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";
				// The lesn condition needs mLesnAdapter.getCount() > 1. With one forest range the
				// adapter is empty, so the range is not filtered even though the field shows it.
				if(lesn != null && mLesnAdapter.getCount()>1 && !StringUtils.isNullOrEmpty(lesn)) {
					sqlString += " AND rn_zest_odb.forest_range_cd=?";
					args.add(lesn);
				}
				// An empty group field adds no measure condition. For example, group "X" binds "X"
				// as a second parameter after lesn, or as the only one when lesn is skipped.
				if(measure_cd.length()>0) {
					sqlString += " AND f_object_measures.measure_cd=?";
					args.add(measure_cd);
				}
				sqlString += " ORDER BY rn_zest_odb.nr_zst";
				result = mForestInfoSearch.getDataDb().getDao(
						RnZestOdb.class).queryRaw(sqlString, args.toArray(new String[args.size()])).getResults();
				return result;
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}

		@Override
		protected void onPostExecute(List<String[]> result) {
			mForestInfoSearch.releaseProgressCircle(false);
            mZestAdapter.clear();
			if (result != null) {
				if (result.isEmpty()) {
					mZest.setText("");
					mZest.setEnabled(false);
				} else {
					mZest.setEnabled(true);
					for (String[] item : result) {
						if(item[0] != null) {
							mZestAdapter.add(item[0]);
						}
					}
				}
				if (mZest.hasFocus()) {
					mZest.clearFocus();
					((View)mZest.getParent()).requestFocus();
					mZest.showDropDown();
				}
			}
		}
	}

	/**
	 * Lists contractor names for the wyk field as the distinct pairs of nazwa_1 and nazwa_2,
	 * restricted to 'WYDZIEL' plots and, when lesn is non-empty, to that range.
	 */
	private class WykData extends AsyncTask<Void, Void, List<String[]>> {
		String lesn;
		
		public WykData(String lesn) {
			this.lesn = lesn;
		}
		
		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... arg0) {
			try {
				Long intNumBase = prepareIntNumBaseValue();
				List<String[]> result;
				List<String> args = new ArrayList<String>();
				if(mIsZest) {
					// Unlike ZlecData in zest mode, this query does not join rn_zlc_poz_odb, so
					// the plot is linked only through f_object_measures.object_ref.
					String sqlString = "SELECT rn_zest_odb.nazwa_1,rn_zest_odb.nazwa_2 FROM rn_zest_odb INNER JOIN rn_zest_poz_odb ON rn_zest_odb.nr_zst=rn_zest_poz_odb.nr_zst INNER JOIN f_object_measures ON (" + intNumBase + "+rn_zest_poz_odb.plan_pos)=f_object_measures.plan_pos INNER JOIN f_arodes ON f_arodes.arodes_int_num=f_object_measures.object_ref WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";
					if(lesn != null && !StringUtils.isNullOrEmpty(lesn)) {
						sqlString += " AND rn_zest_odb.forest_range_cd=?";
						args.add(lesn);
					}
					sqlString += " GROUP BY rn_zest_odb.nazwa_1,rn_zest_odb.nazwa_2";
					result = mForestInfoSearch.getDataDb().getDao(
							RnZestOdb.class).queryRaw(sqlString, args.toArray(new String[args.size()])).getResults();					
				} else {
					String sqlString = "SELECT rn_zlc_odb.nazwa_1, rn_zlc_odb.nazwa_2 FROM rn_zlc_odb INNER JOIN rn_zlc_poz_odb ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc INNER JOIN f_object_measures ON (" + intNumBase + "+rn_zlc_poz_odb.plan_pos)=f_object_measures.plan_pos INNER JOIN f_arodes ON f_arodes.arodes_int_num=f_object_measures.object_ref WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";
					if(lesn != null && !StringUtils.isNullOrEmpty(lesn)) {
						sqlString += " AND rn_zlc_odb.forest_range_cd=?";
						args.add(lesn);
					}
					sqlString += " GROUP BY rn_zlc_odb.nazwa_1, rn_zlc_odb.nazwa_2";
					result = mForestInfoSearch.getDataDb().getDao(
							RnZestOdb.class).queryRaw(sqlString, args.toArray(new String[args.size()])).getResults();
				}
				return result;
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}

		@Override
		protected void onPostExecute(List<String[]> result) {
			mForestInfoSearch.releaseProgressCircle(false);
	        mWykAdapter.clear();
			if (result != null) {
				if (result.isEmpty()) {
					mWyk.setText("");
					mWyk.setEnabled(false);
				} else {
					mWyk.setEnabled(true);
					for (String[] item : result) {
						if(item[0] != null) {
							// Rows with a null nazwa_1 are skipped, and a null nazwa_2 is simply
							// left off. For example, ("Las", "Sp") becomes "Las Sp" and ("Las",
							// null) becomes "Las".
							mWykAdapter.add(item[0] + (item[1]!=null ? " " + item[1] : ""));
						}
					}
				}
				if (mWyk.hasFocus()) {
					mWyk.clearFocus();
					((View)mWyk.getParent()).requestFocus();
					mWyk.showDropDown();
					
				}
			}
		}
	}
	
	/**
	 * Lists measure codes for the group field. The query shape depends on two things: the mode,
	 * and whether the user has more than one forest range. Its completion always refreshes the
	 * activity list and, in zest mode, the zest list.
	 */
	private class GroupData extends AsyncTask<Void, Void, List<String[]>> {
		String lesn;
		
		public GroupData(String lesn) {
			this.lesn = lesn;
		}

		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... arg0) {
			try {
		        Long intNumBase = prepareIntNumBaseValue();
				List<String[]> result;
				List<String> args = new ArrayList<String>();
				// In zest mode with several ranges, the codes are reached through rn_zest_odb so
				// they can be filtered by range.
				if(mIsZest) {
					// mLesnAdapter is read here from the background thread. Its count is 0 or
					// above 1 depending on what LesnData found.
					if(mLesnAdapter.getCount()>1) {
						String sqlString = "SELECT measure_cd FROM rn_zest_odb INNER JOIN rn_zest_poz_odb ON rn_zest_odb.nr_zst=rn_zest_poz_odb.nr_zst INNER JOIN f_object_measures ON (" + intNumBase + "+rn_zest_poz_odb.plan_pos)=f_object_measures.plan_pos INNER JOIN f_arodes ON f_arodes.arodes_int_num=f_object_measures.object_ref WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";
						if(lesn != null && !StringUtils.isNullOrEmpty(lesn)) {
							sqlString += " AND rn_zest_odb.forest_range_cd=?";
							args.add(lesn);
						}
						sqlString += " GROUP BY measure_cd";
						result = mForestInfoSearch.getDataDb().getDao(
								RnZestOdb.class).queryRaw(sqlString, args.toArray(new String[args.size()])).getResults();					
					} else {
						// QueryBuilder nie pozwala podać warunku z f_object_measures,
						// dlatego wynik uzyskujemy zapytaniem składanym ręcznie
						String sqlString = "SELECT measure_cd FROM rn_zest_poz_odb INNER JOIN f_object_measures ON (" + intNumBase + "+rn_zest_poz_odb.plan_pos)=f_object_measures.plan_pos INNER JOIN f_arodes ON f_arodes.arodes_int_num=f_object_measures.object_ref WHERE f_arodes.arodes_typ_cd= 'WYDZIEL'  GROUP BY measure_cd";
						// In zest mode with one range or none, no range filter applies and the
						// query starts from the zest positions alone.
						result = mForestInfoSearch.getDataDb().getDao(
								RnZestOdb.class).queryRaw(sqlString).getResults();
					}
				} else {
		        	// In order mode with several ranges, plots are joined directly through
		        	// rn_zlc_poz_odb.arodes_int_num, and intNumBase is not used in the SQL.
		        	if(mLesnAdapter.getCount()>1) {
						String sqlString = "SELECT measure_cd FROM rn_zlc_odb INNER JOIN rn_zlc_poz_odb ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc INNER JOIN f_arodes ON f_arodes.arodes_int_num=rn_zlc_poz_odb.arodes_int_num WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";
						if(lesn != null && !StringUtils.isNullOrEmpty(lesn)) {
							sqlString += " AND rn_zlc_odb.forest_range_cd=?";
							args.add(lesn);
						}
						sqlString += " GROUP BY measure_cd";
						result = mForestInfoSearch.getDataDb().getDao(
								RnZlcOdb.class).queryRaw(sqlString, args.toArray(new String[args.size()])).getResults();					
					} else {
		        		// In order mode with one range or none, every distinct measure_cd in
		        		// rn_zlc_poz_odb is returned, with no plot-type condition.
		        		result = mForestInfoSearch.getDataDb().getDao(
		        			RnZlcPozOdb.class).queryBuilder().selectColumns("measure_cd").groupBy("measure_cd").queryRaw().getResults();
		        	}
				}
				return result;
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}

		@Override
		protected void onPostExecute(List<String[]> result) {
			mForestInfoSearch.releaseProgressCircle(false);
            mGroupAdapter.clear();
			if (result != null) {
				if (result.isEmpty()) {
					mGroup.setText("");
					mGroup.setEnabled(false);
				} else {
					mGroup.setEnabled(true);
					for (String[] item : result) {
						if(item[0] != null) {
							mGroupAdapter.add(item[0]);
						}
					}
				}
				if (mGroup.hasFocus()) {
					mGroup.clearFocus();
					((View)mGroup.getParent()).requestFocus();
					mGroup.showDropDown();
					
				}
			}
			// Started after every group load, even when it returned null, using the group text as
			// it stands now; the zest list is only refreshed in zest mode.
			requestActivityData();	
			if(mIsZest) {
				requestZestData();
			}
		}
	}

	/**
	 * Lists activity codes for the activity field, filtered by lesn when there are several ranges
	 * and by the group field's measure_cd when it is non-empty.
	 */
	private class ActivityData extends AsyncTask<Void, Void, List<String[]>> {
		String lesn;
		String measure_cd;
		
		public ActivityData(String lesn, String measure_cd) {
			this.lesn = lesn;
			this.measure_cd = measure_cd;
		}

		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... arg0) {
			try {
				List<String[]> result;
				List<String> args = new ArrayList<String>();
				if(mIsZest) {
					// Only the zest query needs the base; the order-mode query joins plots
					// directly through the position's arodes_int_num.
					Long intNumBase = prepareIntNumBaseValue();
					String sqlString = "SELECT activity_cd FROM rn_zest_odb INNER JOIN rn_zest_poz_odb ON rn_zest_odb.nr_zst=rn_zest_poz_odb.nr_zst INNER JOIN f_object_measures ON (" + intNumBase + "+rn_zest_poz_odb.plan_pos)=f_object_measures.plan_pos INNER JOIN f_arodes ON f_arodes.arodes_int_num=f_object_measures.object_ref WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";
					// As in ZestData, a single forest range leaves mLesnAdapter empty, so no range
					// condition is added even when lesn has text.
					if(lesn != null && mLesnAdapter.getCount()>1 && !StringUtils.isNullOrEmpty(lesn)) {
						sqlString += " AND rn_zest_odb.forest_range_cd=?";
						args.add(lesn);
					}
					if(measure_cd.length()>0) {
						sqlString += " AND f_object_measures.measure_cd=?";
						args.add(measure_cd);
					}
					sqlString += " GROUP BY activity_cd";
					result = mForestInfoSearch.getDataDb().getDao(
							RnZestOdb.class).queryRaw(sqlString, args.toArray(new String[args.size()])).getResults();					
				} else {
					// The measure condition in this branch names measure_cd without a table
					// prefix, whereas the zest branch uses f_object_measures.measure_cd.
					String sqlString = "SELECT activity_cd FROM rn_zlc_odb INNER JOIN rn_zlc_poz_odb ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc INNER JOIN f_arodes ON f_arodes.arodes_int_num=rn_zlc_poz_odb.arodes_int_num WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";
					if(lesn != null && mLesnAdapter.getCount()>1 && !StringUtils.isNullOrEmpty(lesn)) {
						sqlString += " AND rn_zlc_odb.forest_range_cd=?";
						args.add(lesn);
					}
					if(measure_cd.length()>0) {
						sqlString += " AND measure_cd=?";
						args.add(measure_cd);
					}
					sqlString += " GROUP BY activity_cd";
					result = mForestInfoSearch.getDataDb().getDao(
							RnZlcOdb.class).queryRaw(sqlString, args.toArray(new String[args.size()])).getResults();					
				}
				return result;
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}

		@Override
		protected void onPostExecute(List<String[]> result) {
			mForestInfoSearch.releaseProgressCircle(false);
            mActivityAdapter.clear();
			if (result != null) {
				if (result.isEmpty()) {
					mActivity.setText("");
					mActivity.setEnabled(false);
				} else {
					mActivity.setEnabled(true);
					for (String[] item : result) {
						if(item[0] != null) {
							mActivityAdapter.add(item[0]);
						}
					}
				}
				if (mActivity.hasFocus()) {
					mActivity.clearFocus();
					((View)mActivity.getParent()).requestFocus();
					mActivity.showDropDown();
				}
			}
		}
	}
}
