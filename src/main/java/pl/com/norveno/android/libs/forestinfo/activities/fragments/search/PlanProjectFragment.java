/*
 * Builds a search form that narrows forest-plan measures by plan year, plan type and measure
 * group, filling each field's suggestions from the local database and then starting a background
 * search service with the chosen conditions. The three suggestion lists load in a chain of
 * AsyncTasks: the year query runs first, its completion starts the type query filtered by the
 * current year, and that completion starts the group query filtered by year and type. Editing the
 * year or type text restarts the chain from the following level, so the lower lists always reflect
 * the fields above them. A progress indicator is requested before every query, and only the group
 * query releases it. The three radio buttons are kept mutually exclusive by their own click
 * handlers, and their state becomes an optional control-status condition in the search request.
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

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.data.models.FcObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * Acts as one tab of the search activity, which calls requestSearchResult when the user runs a
 * search and queries the filter hooks at the end of the class.
 */
public class PlanProjectFragment extends Fragment implements SearchFragment, FilterFragment.DefaultFilters {

	/**
	 * The hosting activity, cached on view creation; it supplies the database, the progress
	 * indicator and the values forwarded to the search service.
	 */
	private ForestInfoSearchActivity mForestInfoSearch;

	private ClearableInstantAutoComplete mYear;
	private ClearableInstantAutoComplete mType;
	private ClearableInstantAutoComplete mGroup;

	/**
	 * Suggestion lists for the three fields; the query tasks add rows here as their results
	 * arrive.
	 */
	private ArrayAdapter<String> mYearAdapter;
	private ArrayAdapter<String> mTypeAdapter;
	private ArrayAdapter<String> mGroupAdapter;
	/**
	 * Each field holds only the most recently started task of its kind, so onDestroy can cancel
	 * just that one.
	 */
	YearData yearAsyncTask;
	TypeData typeAsyncTask;
	GroupData groupAsyncTask;
	private RadioButton mStatusControlAll;
	private RadioButton mStatusControlControled;
	private RadioButton mStatusControlNotControled;
	/**
	 * Comparison operator for the year, combined with the year text when the search condition is
	 * built.
	 */
	private InstantAutoComplete mYearOperator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container there is nothing to attach to, so no view is built and the later
		// lifecycle methods rely on the fields being set.
		if (container == null) {
			return null;
		}
		mForestInfoSearch = (ForestInfoSearchActivity) getActivity();

		View searchView = inflater.inflate(
				R.layout.forestinfo_search_planproject, container, false);

		ArrayAdapter<CharSequence> operatorAdapter = ArrayAdapter
				.createFromResource(mForestInfoSearch,
						R.array.forestinfo_search_operators,
						R.layout.forestinfo_dropdown_item_operators);

		mYearOperator = (InstantAutoComplete) searchView
				.findViewById(R.id.forestinfo_search_planproject_year_operator);
		mYearOperator.setAdapter(operatorAdapter);
		// Preselects the first operator from the resource array so the year condition always has
		// an operator.
		mYearOperator.setText(operatorAdapter.getItem(0));

		mYear = (ClearableInstantAutoComplete) searchView
				.findViewById(R.id.forestinfo_search_planproject_year);
		mYearAdapter = new ArrayAdapter<String>(mForestInfoSearch, // context.
				R.layout.forestinfo_dropdown_item, // Layout
				new ArrayList<String>());
		mYear.setAdapter(mYearAdapter);

		mType = (ClearableInstantAutoComplete) searchView
				.findViewById(R.id.forestinfo_search_planproject_type);
		mTypeAdapter = new ArrayAdapter<String>(mForestInfoSearch, // context.
				R.layout.forestinfo_dropdown_item, // Layout
				new ArrayList<String>());
		mType.setAdapter(mTypeAdapter);

		mGroup = (ClearableInstantAutoComplete) searchView
				.findViewById(R.id.forestinfo_search_planproject_group);
		mGroupAdapter = new ArrayAdapter<String>(mForestInfoSearch, // context.
				R.layout.forestinfo_dropdown_item, // Layout
				new ArrayList<String>());
		mGroup.setAdapter(mGroupAdapter);

		// The three status buttons are wired by hand: each click checks its own button and
		// unchecks the other two, so exactly one stays selected.
		mStatusControlAll = (RadioButton) searchView
				.findViewById(R.id.forestinfo_search_planproject_control_status_all);
		mStatusControlAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mStatusControlAll.setChecked(true);
				mStatusControlControled.setChecked(false);
				mStatusControlNotControled.setChecked(false);
			}
		});
		mStatusControlControled = (RadioButton) searchView
				.findViewById(R.id.forestinfo_search_planproject_control_status_controlled);
		mStatusControlControled.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mStatusControlAll.setChecked(false);
				mStatusControlControled.setChecked(true);
				mStatusControlNotControled.setChecked(false);
			}
		});
		mStatusControlNotControled = (RadioButton) searchView
				.findViewById(R.id.forestinfo_search_planproject_control_status_not_controlled);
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
	 * Listeners are attached here, after the fields have their restored text, and the lists are
	 * then reloaded to match that text.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// set listeners
		mYear.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A new year changes which plan types exist, so the type list is reloaded; that
				// reload then refreshes the groups.
				requestTypeData();
			}
		});
		mType.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A new type narrows the measure groups, so only the group list is reloaded.
				requestGroupData();
			}

		});

		// Starts the chain; YearData finishes by calling requestTypeData, which in turn calls
		// requestGroupData.
		requestYearData();

		// Restore part
		if (mYear.getText().length() > 0) {
			// When restored text is present, the lower lists are reloaded at once, before the year
			// query completes.
			requestTypeData();
		}
		if (mType.getText().length() > 0) {
			requestGroupData();
		}

		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = mForestInfoSearch.getActionBar();
		actionBar.setIcon(R.drawable.forestinfo_icon_plan_project);
		actionBar.setTitle(getString(R.string.forestinfo_planproject_title));
	}

	/**
	 * From Honeycomb on, the task is put on the thread pool so the three queries can run side by
	 * side rather than one after another on the serial executor.
	 */
	@SuppressLint("NewApi")
	private void requestYearData() {
		yearAsyncTask = new YearData();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			yearAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			yearAsyncTask.execute();
		}
	}

	/**
	 * Cancels pending queries with interruption so their results are not delivered to a destroyed
	 * fragment.
	 */
	@Override
	public void onDestroy() {
		if (yearAsyncTask != null)
			yearAsyncTask.cancel(true);
		if (typeAsyncTask != null)
			typeAsyncTask.cancel(true);
		if (groupAsyncTask != null)
			groupAsyncTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * Loads the distinct plan years that have measures on an area record, newest first.
	 */
	private class YearData extends AsyncTask<Void, Void, List<String[]>> {

		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				// Each result row is a String array whose element 0 is the selected column; GROUP
				// BY makes each year appear once.
				return mForestInfoSearch
						.getDataDb()
						.getDao(FcObjectMeasures.class)
						.queryRaw(
								"SELECT plan_year"
										+ " FROM f_arodes,fc_object_measures"
										+ " WHERE f_arodes.arodes_int_num=fc_object_measures.object_ref"
										+ " GROUP BY plan_year"
										+ " ORDER BY plan_year DESC")
						.getResults();
			} catch (SQLException e) {
				// A database error is rethrown unchecked from the background thread instead of
				// producing an empty list.
				throw new RuntimeException("Database query error", e);
			}
		}

		@Override
		protected void onPostExecute(List<String[]> items) {
			if (items != null) {
				// No years at all leaves nothing to choose, so the field is emptied and disabled.
				if (items.isEmpty()) {
					mYear.setText("");
					mYear.setEnabled(false);
				} else {
					// Because rows are sorted in descending order, row 0 holds the largest
					// plan_year.
					mYear.setEnabled(true);
					// Select the first (latest) year as default when no year is set
					if (mYear.getText().length() == 0)
						mYear.setText(items.get(0)[0]);
					// Rows whose value is null are skipped so the adapter holds only real entries.
					for (String[] item : items) {
						if (item[0] != null)
							mYearAdapter.add(item[0]);
					}
				}
				// If the user is in the field, focus moves to the parent and the dropdown is
				// opened so the fresh suggestions are shown.
				if (mYear.hasFocus()) {
					mYear.clearFocus();
					((View) mYear.getParent()).requestFocus();
					mYear.showDropDown();
				}
			}
			// Runs even when items is null, so the type and group lists are always refreshed after
			// a year load.
			requestTypeData();
		}

	}

	@SuppressLint("NewApi")
	private void requestTypeData() {
		// Double quotes are removed from the year text because the value is later placed inside a
		// double-quoted SQL literal; for example A"B becomes AB.
		typeAsyncTask = new TypeData(mYear.getText().toString()
				.replace("\"", ""));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			typeAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			typeAsyncTask.execute();
		}
	}

	/**
	 * Loads the distinct plan type codes for area records of type 'WYDZIEL', limited to the given
	 * year when one is entered.
	 */
	private class TypeData extends AsyncTask<Void, Void, List<String[]>> {
		String year;

		public TypeData(String y) {
			year = y;
		}

		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				String sql = "SELECT plan_type_cd"
						+ " FROM f_arodes,fc_object_measures"
						+ " WHERE f_arodes.arodes_int_num=fc_object_measures.object_ref AND f_arodes.arodes_typ_cd= 'WYDZIEL' ";
				// An empty year adds no condition, so types from every year are listed.
				if (year.length() > 0) {
					sql += " AND fc_object_measures.plan_year=\"" + year + "\"";
				}
				sql += " GROUP BY plan_type_cd";
				sql += " ORDER BY plan_type_cd ASC";
				return mForestInfoSearch.getDataDb()
						.getDao(FcObjectMeasures.class).queryRaw(sql)
						.getResults();
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}

		@Override
		protected void onPostExecute(List<String[]> items) {
			// Old suggestions are removed first so types from an earlier year do not remain in the
			// list.
			mTypeAdapter.clear();
			if (items != null) {
				if (items.isEmpty()) {
					mType.setText("");
					mType.setEnabled(false);
				} else {
					mType.setEnabled(true);
					for (String[] item : items) {
						if (item[0] != null)
							mTypeAdapter.add(item[0]);
					}
				}
				if (mType.hasFocus()) {
					mType.clearFocus();
					((View) mType.getParent()).requestFocus();
					mType.showDropDown();
				}
			}
			// The group list depends on the type, so it is reloaded after every type load.
			requestGroupData();
		}

	}

	@SuppressLint("NewApi")
	private void requestGroupData() {
		// Both year and type are read from the fields at the moment of the call, with double
		// quotes removed as for the type query.
		groupAsyncTask = new GroupData(mYear.getText().toString()
				.replace("\"", ""), mType.getText().toString()
				.replace("\"", ""));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			groupAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			groupAsyncTask.execute();
		}
	}

	/**
	 * Loads the distinct measure codes for 'WYDZIEL' area records, filtered by year and by plan
	 * type when each is non-empty.
	 */
	private class GroupData extends AsyncTask<Void, Void, List<String[]>> {
		String year;
		String planType;

		public GroupData(String y, String p) {
			year = y;
			planType = p;
		}

		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				String sql = "SELECT measure_cd"
						+ " FROM f_arodes,fc_object_measures"
						+ " WHERE f_arodes.arodes_int_num=fc_object_measures.object_ref AND f_arodes.arodes_typ_cd= 'WYDZIEL' ";
				if (year.length() > 0) {
					sql += " AND fc_object_measures.plan_year=\"" + year + "\"";
				}
				// With year X and type T the WHERE clause gains AND plan_year="X" AND
				// plan_type_cd="T"; an empty value drops its condition.
				if (planType.length() > 0) {
					sql += " AND fc_object_measures.plan_type_cd=\"" + planType
							+ "\"";
				}
				sql += " GROUP BY measure_cd";
				sql += " ORDER BY measure_cd ASC";
				return mForestInfoSearch.getDataDb()
						.getDao(FcObjectMeasures.class).queryRaw(sql)
						.getResults();
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}

		@Override
		protected void onPostExecute(List<String[]> items) {
			// Being the last step of the chain, this is the only task that releases the progress
			// indicator.
			mForestInfoSearch.releaseProgressCircle(true);
			mGroupAdapter.clear();
			if (items != null) {
				if (items.isEmpty()) {
					mGroup.setText("");
					mGroup.setEnabled(false);
				} else {
					mGroup.setEnabled(true);
					for (String[] item : items) {
						if (item[0] != null)
							mGroupAdapter.add(item[0]);
					}
				}
				if (mGroup.hasFocus()) {
					mGroup.clearFocus();
					((View) mGroup.getParent()).requestFocus();
					mGroup.showDropDown();
				}
			}
		}
	}

	/**
	 * Packs every condition into an Intent for the search service; the service flag selects the
	 * project search.
	 */
	@Override
	@SuppressLint("NewApi")
	public void requestSearchResult() {
		Intent serviceIntent = new Intent(getActivity(),
				ForestInfoSearchService.class);
		serviceIntent
				.setFlags(ForestInfoSearchService.SEARCH_PROJECT);
		serviceIntent
				.putExtra("dbPath", ((ForestInfoSearchActivity) getActivity())
						.getDbPath());
		// The year condition combines the year text with the chosen operator, while type and group
		// use the single-field form of prepareCondition.
		serviceIntent.putExtra("year",
				SearchHelper.prepareCondition(mYear, mYearOperator));
		serviceIntent.putExtra("type", SearchHelper.prepareCondition(mType));
		serviceIntent.putExtra("group", SearchHelper.prepareCondition(mGroup));

		// The status extra is sent only for a specific choice, "C" for controlled and "N" for not
		// controlled; with "all" selected it is left out.
		if (mStatusControlControled.isChecked()
				|| mStatusControlNotControled.isChecked()) {
			serviceIntent
					.putExtra("controlStatus",
							mStatusControlControled.isChecked() ? "C" : "N");
		}
		// Passes the activity's result display option and last selection id through to the service
		// unchanged.
		serviceIntent.putExtra("forest_info_search_result",
				((ForestInfoSearchActivity) getActivity())
						.getSearchResultOption());
		serviceIntent.putExtra("key_last_selection_id",
				((ForestInfoSearchActivity) getActivity()).getLastSelectionId());

		((ForestInfoSearchActivity) getActivity()).serviceStarted();
		((ForestInfoSearchActivity) getActivity()).startService(serviceIntent);
		((ForestInfoSearchActivity) getActivity()).showProgressDialog();
	}

	/**
	 * This form has no extra filters, so the filter hooks below do nothing and report none
	 * available.
	 */
	@Override
	public void showFilters() {
		// NOP
	}

	@Override
	public boolean filtersAvailable() {
		// no additional filters
		return false;
	}

	@Override
	public void filterPicked(Integer res) {
		// no additional filters
	}
}
