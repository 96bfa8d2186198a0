/*
 * Builds and runs the plan-system search form. It has three radio groups (plan, activity and, in
 * the full app only, control status), a year operator, and year, type and group auto-complete
 * fields filled by chained background queries. YearData loads the years, then starts TypeData for
 * the chosen year, which in turn starts GroupData for that year and type. Editing the year or the
 * type restarts the chain from the next step. requestSearchResult packs the checked states and
 * field conditions into an Intent for ForestInfoSearchService. Predefined filters go through
 * FilterFragment, a year dialog and initFilter.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

public class PlanSystemFragment extends Fragment implements SearchFragment,
		FilterFragment.DefaultFilters {

	/**
	 * Log tag used by initFilter.
	 */
	private static final String TAG = PlanSystemFragment.class.getSimpleName();
	/**
	 * Host activity cached in onCreateView; the async tasks and onResume use it for the database,
	 * progress circle and action bar.
	 */
	private ForestInfoSearchActivity mForestInfoSearch;

	/**
	 * Each status group has three buttons whose click listeners keep exactly one of them checked;
	 * the "all" button is never read when searching, because it is implied when neither of the
	 * other two is checked.
	 */
	private RadioButton mStatusPlanAll;
	private RadioButton mStatusPlanFinished;
	private RadioButton mStatusPlanStarted;
	private RadioButton mStatusActivityAll;
	private RadioButton mStatusActivityFinished;
	private RadioButton mStatusActivityPlanned;
	/**
	 * The control status buttons are only looked up when the app type is FULL; otherwise they stay
	 * null and must only be read behind that check.
	 */
	private RadioButton mStatusControlAll;
	private RadioButton mStatusControlControled;
	private RadioButton mStatusControlNotControled;
	/**
	 * Comparison operator for the year, combined with mYear by SearchHelper.prepareCondition.
	 */
	private InstantAutoComplete mYearOperator;
	private ClearableInstantAutoComplete mYear;
	private ClearableInstantAutoComplete mType;
	private ClearableInstantAutoComplete mGroup;

	/**
	 * Adapters start empty and are filled by the async tasks; mYearAdapter is also shared with the
	 * filter year dialog.
	 */
	private ArrayAdapter<String> mYearAdapter;
	private ArrayAdapter<String> mTypeAdapter;
	private ArrayAdapter<String> mGroupAdapter;

	/**
	 * Holds the most recently started task of each kind so onDestroy can cancel it.
	 */
	YearData yearAsyncTask;
	TypeData typeAsyncTask;
	GroupData groupAsyncTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View searchView = null;
		// Without a container no view is inflated and no fields are bound.
		if (container == null) {
			return null;
		} else {

			mForestInfoSearch = (ForestInfoSearchActivity) getActivity();

			searchView = inflater.inflate(R.layout.forestinfo_search_plansystem,
					container, false);

			ArrayAdapter<CharSequence> operatorAdapter = ArrayAdapter
					.createFromResource(mForestInfoSearch,
							R.array.forestinfo_search_operators,
							R.layout.forestinfo_dropdown_item_operators);

			mStatusPlanAll = (RadioButton) searchView
					.findViewById(R.id.forestinfo_search_plansystem_status_plan_all);
			// Clicking sets this button and clears its two siblings; every button in the three
			// groups repeats this pattern with its own group.
			mStatusPlanAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mStatusPlanAll.setChecked(true);
					mStatusPlanFinished.setChecked(false);
					mStatusPlanStarted.setChecked(false);
				}
			});

			mStatusPlanFinished = (RadioButton) searchView
					.findViewById(R.id.forestinfo_search_plansystem_status_plan_finished);
			mStatusPlanFinished.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mStatusPlanAll.setChecked(false);
					mStatusPlanFinished.setChecked(true);
					mStatusPlanStarted.setChecked(false);
				}
			});
			mStatusPlanStarted = (RadioButton) searchView
					.findViewById(R.id.forestinfo_search_plansystem_status_started);
			mStatusPlanStarted.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mStatusPlanAll.setChecked(false);
					mStatusPlanFinished.setChecked(false);
					mStatusPlanStarted.setChecked(true);
				}
			});
			mStatusActivityAll = (RadioButton) searchView
					.findViewById(R.id.forestinfo_search_plansystem_status_activity_all);
			mStatusActivityAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mStatusActivityAll.setChecked(true);
					mStatusActivityFinished.setChecked(false);
					mStatusActivityPlanned.setChecked(false);
				}
			});
			mStatusActivityFinished = (RadioButton) searchView
					.findViewById(R.id.forestinfo_search_plansystem_status_activity_finished);
			mStatusActivityFinished.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mStatusActivityAll.setChecked(false);
					mStatusActivityFinished.setChecked(true);
					mStatusActivityPlanned.setChecked(false);
				}
			});
			mStatusActivityPlanned = (RadioButton) searchView
					.findViewById(R.id.forestinfo_search_plansystem_status_activity_planned);
			mStatusActivityPlanned.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mStatusActivityAll.setChecked(false);
					mStatusActivityFinished.setChecked(false);
					mStatusActivityPlanned.setChecked(true);
				}
			});
			mYearOperator = (InstantAutoComplete) searchView
					.findViewById(R.id.forestinfo_search_plansystem_year_operator);
			mYearOperator.setAdapter(operatorAdapter);
			mYearOperator.setText(operatorAdapter.getItem(0));
			mYear = (ClearableInstantAutoComplete) searchView
					.findViewById(R.id.forestinfo_search_plansystem_year);
			mYearAdapter = new ArrayAdapter<String>(mForestInfoSearch,
					R.layout.forestinfo_dropdown_item, new ArrayList<String>());
			mYear.setAdapter(mYearAdapter);
			mType = (ClearableInstantAutoComplete) searchView
					.findViewById(R.id.forestinfo_search_plansystem_type);
			mTypeAdapter = new ArrayAdapter<String>(mForestInfoSearch,
					R.layout.forestinfo_dropdown_item, new ArrayList<String>());
			mType.setAdapter(mTypeAdapter);
			mGroup = (ClearableInstantAutoComplete) searchView
					.findViewById(R.id.forestinfo_search_plansystem_group);
			mGroupAdapter = new ArrayAdapter<String>(mForestInfoSearch,
					R.layout.forestinfo_dropdown_item, new ArrayList<String>());
			mGroup.setAdapter(mGroupAdapter);
			
			// Outside the FULL app type the control section is made INVISIBLE, so it still keeps
			// its space in the layout, and its buttons are never bound.
			if(((ForestInfoSearchActivity) getActivity()).getAppType() != ForestInfoSearchActivity.AppType.FULL)
			{
				searchView.findViewById (R.id.forestinfo_search_plansystem_control_status_section).setVisibility (View.INVISIBLE);
			}
			else
			{
				mStatusControlAll = (RadioButton)
						searchView.findViewById (R.id.forestinfo_search_plansystem_control_status_all);
				mStatusControlAll.setOnClickListener (new View.OnClickListener ()
				{
					@Override
					public void onClick (View v)
					{
						mStatusControlAll.setChecked (true);
						mStatusControlControled.setChecked (false);
						mStatusControlNotControled.setChecked (false);
					}
				});
				mStatusControlControled = (RadioButton)
						searchView.findViewById (R.id.forestinfo_search_plansystem_control_status_controlled);
				mStatusControlControled.setOnClickListener (new View.OnClickListener ()
				{
					@Override
					public void onClick (View v)
					{
						mStatusControlAll.setChecked (false);
						mStatusControlControled.setChecked (true);
						mStatusControlNotControled.setChecked (false);
					}
				});
				mStatusControlNotControled = (RadioButton)
						searchView.findViewById (R.id.forestinfo_search_plansystem_control_status_not_controlled);
				mStatusControlNotControled.setOnClickListener (new View.OnClickListener ()
				{
					@Override
					public void onClick (View v)
					{
						mStatusControlAll.setChecked (false);
						mStatusControlControled.setChecked (false);
						mStatusControlNotControled.setChecked (true);
					}
				});
			}
		}
		return searchView;
	}

	// This event is triggered soon after onCreateView()
	// Any view setup should occur here.
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// Every text change in the year field refetches the type list for the new year.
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
				requestTypeData();
			}
		});
		// Every text change in the type field refetches the group list for the current year and
		// type.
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
				requestGroupData();
			}
		});

		// The year load chains on to types and then groups; restored non-empty year or type text
		// also triggers those loads directly.
		requestYearData(); // initial request
		if (mYear.getText().length() > 0)
			requestTypeData();
		if (mType.getText().length() > 0)
			requestGroupData();
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Icon and title are reapplied on each resume, so they are set whenever this fragment
		// comes back to the front.
		ActionBar actionBar = mForestInfoSearch.getActionBar();
		actionBar.setIcon(R.drawable.forestinfo_icon_plan_system);
		actionBar.setTitle(getString(R.string.forestinfo_plansystem_title));
	}

	@SuppressLint("NewApi")
	private void requestYearData() {
		yearAsyncTask = new YearData();
		// From HONEYCOMB on, the thread pool executor lets the three tasks run concurrently
		// instead of one after another; older versions use plain execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			yearAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			yearAsyncTask.execute();
		}
	}

	@Override
	public void onDestroy() {
		// cancel(true) may interrupt the background query, and a cancelled AsyncTask does not run
		// onPostExecute, so the views are not updated after destruction.
		if(yearAsyncTask != null) {
			yearAsyncTask.cancel(true);
		}
		if(typeAsyncTask != null) {
			typeAsyncTask.cancel(true);
		}
		if(groupAsyncTask != null) {
			groupAsyncTask.cancel(true);
		}		
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	private void requestTypeData() {
		// Double quotes are stripped because the year is placed inside a double-quoted SQL
		// literal; typing "2015" with quotes queries plan_year="2015".
		typeAsyncTask = new TypeData(mYear.getText().toString()
				.replace("\"", ""));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			typeAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			typeAsyncTask.execute();
		}
	}

	@SuppressLint("NewApi")
	private void requestGroupData() {
		// Year and type are captured and stripped of double quotes now, so later edits do not
		// affect this task.
		groupAsyncTask = new GroupData(mYear.getText()
				.toString().replace("\"", ""),
				mType.getText().toString()
						.replace("\"", ""));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			groupAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			groupAsyncTask.execute();
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void requestSearchResult() {

		Intent i = new Intent(getActivity(), ForestInfoSearchService.class);
		// The search kind travels in the Intent flags; the service reads SEARCH_PLAN from there.
		i.setFlags(ForestInfoSearchService.SEARCH_PLAN);
		i.putExtra("dbPath", ((ForestInfoSearchActivity) getActivity())
				.getDbPath());
		// Only two buttons per status group are sent; the service can infer the third state when
		// both are false.
		i.putExtra("mStatusPlanFinished", mStatusPlanFinished.isChecked());
		i.putExtra("mStatusPlanStarted", mStatusPlanStarted.isChecked());
		i.putExtra("mStatusActivityAll", mStatusActivityAll.isChecked());
		i.putExtra("mStatusActivityPlanned", mStatusActivityPlanned.isChecked());
		i.putExtra("year", SearchHelper.prepareCondition(mYear, mYearOperator));
		i.putExtra("type", SearchHelper.prepareCondition(mType));
		i.putExtra("group", SearchHelper.prepareCondition(mGroup));
		// The FULL check short-circuits before the control buttons are read, since they are null
		// otherwise; no controlStatus extra means all statuses.
		if (((ForestInfoSearchActivity) getActivity()).getAppType () ==
				ForestInfoSearchActivity.AppType.FULL &&
				(mStatusControlControled.isChecked () || mStatusControlNotControled.isChecked ()))
		{
			// "C" means controlled and "N" means not controlled.
			i.putExtra ("controlStatus",  mStatusControlControled.isChecked () ? "C" : "N");
		}
		i.putExtra(
				"forest_info_search_result",
				((ForestInfoSearchActivity) getActivity())
						.getSearchResultOption());
		i.putExtra("key_last_selection_id",
				((ForestInfoSearchActivity) getActivity()).getLastSelectionId());
		((ForestInfoSearchActivity) getActivity()).serviceStarted();
		((ForestInfoSearchActivity) getActivity()).startService(i);
		((ForestInfoSearchActivity) getActivity()).showProgressDialog();
	}

	/**
	 * Opens a dialog asking for the year that a predefined filter should use. The value item is
	 * both an index into getFilterNamesResources() for the title and the filterResource extra, so
	 * it must lie in 0..3.
	 */
	public void filterByRes(final Integer item) {
		LinearLayout fieldsContainer = new LinearLayout(getActivity());

		fieldsContainer.setFocusableInTouchMode(true);
		fieldsContainer.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		lp.gravity = Gravity.CENTER_HORIZONTAL;

		fieldsContainer.setLayoutParams(lp);

		TextView yearLabel = new TextView(getActivity());
		yearLabel.setText(getString(R.string.forestinfo_woodstock_year));

		final InstantAutoComplete dialogYear = new InstantAutoComplete(
				getActivity());

		// A width of 80 dp is converted to pixels; at a density of 2.0 this gives 160 px.
		dialogYear.setWidth((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 80, getResources()
						.getDisplayMetrics()));
		dialogYear.setAdapter(mYearAdapter);
		dialogYear.setInputType(InputType.TYPE_CLASS_NUMBER);
		// The field is not focusable, so the year is normally chosen from the shared year list
		// rather than typed.
		dialogYear.setFocusable(false);
		if (dialogYear.getText().length() == 0) {

			// With no years loaded, the current year from a Polish-locale calendar is used.
			// Otherwise the last adapter entry is used, which is the earliest year because years
			// arrive newest first; for [2020, 2019, 2018] the default is 2018.
			if (mYearAdapter.getCount() == 0) {
				dialogYear.setText(String.valueOf(Calendar.getInstance(
						new Locale("pl")).get(Calendar.YEAR)));
			} else {
				dialogYear.setText(mYearAdapter.getItem(mYearAdapter.getCount() - 1));
			}
		}

		fieldsContainer.addView(yearLabel);
		fieldsContainer.addView(dialogYear);

		new AlertDialog.Builder(getActivity())
				.setTitle(getFilterNamesResources()[item]).setView(fieldsContainer)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is parsed as an int; anything non-numeric would throw
						// NumberFormatException here.
						initFilter(item, Integer.valueOf(dialogYear.getText()
								.toString()));

					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Starts the service for a predefined filter with the chosen year, in the same call order as
	 * requestSearchResult.
	 */
	private void initFilter(Integer filterResource, int year) {

		Intent i = new Intent(getActivity(), ForestInfoSearchService.class);
		i.putExtra("dbPath", ((ForestInfoSearchActivity) getActivity())
				.getDbPath());
		i.putExtra("filterResource", filterResource);
		i.putExtra("year", year);
		i.putExtra(
				"forest_info_search_result",
				((ForestInfoSearchActivity) getActivity())
						.getSearchResultOption());
		i.putExtra("key_last_selection_id",
				((ForestInfoSearchActivity) getActivity()).getLastSelectionId());
		// On a fresh Intent, addFlags has the same effect as setFlags; it sets SEARCH_PLAN_FILTER
		// as the search kind.
		i.addFlags(ForestInfoSearchService.SEARCH_PLAN_FILTER);
		((ForestInfoSearchActivity) getActivity()).serviceStarted();
		((ForestInfoSearchActivity) getActivity()).startService(i);
		((ForestInfoSearchActivity) getActivity()).showProgressDialog();
		Log.d(TAG, "Searching plan system results");
	}

	/**
	 * This array runs parallel to getFilterNamesResources(); position n in both describes the same
	 * filter, so their order must match.
	 */
	public Integer[] getFilterResources() {
		return new Integer[] { R.raw.subarea_filter_odnowienia,
				R.raw.subarea_filter_czyszczenia, R.raw.subarea_filter_trzebieze,
				R.raw.subarea_filter_rebnie, };
	}

	public Integer[] getFilterNamesResources() {
		return new Integer[] { R.string.subarea_filter_odnowienia_tite,
				R.string.subarea_filter_czyszczenia_tite,
				R.string.subarea_filter_trzebieze_tite,
				R.string.subarea_filter_rebnie_tite };
	}

	@Override
	public boolean filtersAvailable() {
		// Both methods always return new arrays, so this is always true.
		return getFilterResources() != null && getFilterNamesResources() != null;
	}

	@Override
	public void filterPicked(Integer res) {
		filterByRes(res);
	}

	@Override
	public void showFilters() {
		// FilterFragment reports the picked filter back through filterPicked, which opens the year
		// dialog.
		FilterFragment ff = new FilterFragment();
		ff.setFeedback(this);
		ff.buildFiltersList(getActivity(), getFilterResources(),
				getFilterNamesResources());
	}

	/**
	 * Loads the distinct plan years joined to arodes, newest first; each row is a String[] whose
	 * first column holds the year.
	 */
	private class YearData extends AsyncTask<Void, Void, List<String[]>> {
		@Override
		protected void onPreExecute() {
			// The progress circle requested here is released only in GroupData.onPostExecute, at
			// the end of the chain.
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... voids) {
			try {
				return mForestInfoSearch
						.getDataDb()
						.getDao(FObjectMeasures.class)
						.queryRaw(
								"SELECT plan_year "
										+ "FROM f_arodes,f_object_measures "
										+ "WHERE f_arodes.arodes_int_num=f_object_measures.object_ref "
										+ "GROUP BY plan_year ORDER BY plan_year DESC")
						.getResults();
			} catch (SQLException sqle) {
				// The SQLException is wrapped as unchecked and thrown on the background thread.
				throw new RuntimeException("Database query error", sqle);
			}
		}

		@Override
		protected void onPostExecute(List<String[]> items) {
			if (items != null) {
				// An empty result clears and disables the year field; rows with a null year are
				// skipped.
				if (items.isEmpty()) {
					mYear.setText("");
					mYear.setEnabled(false);
				} else {
					mYear.setEnabled(true);
					for (String[] item : items)
						if (item[0] != null)
							mYearAdapter.add(item[0]);
				}
				// When the field has focus, focus moves to its parent and the dropdown is reopened
				// so the new list is shown.
				if (mYear.hasFocus()) {
					mYear.clearFocus();
					((View) mYear.getParent()).requestFocus();
					mYear.showDropDown();
				}
			}
			// Types are requested even when items is null, so the chain always continues.
			requestTypeData();
		}
	}

	/**
	 * Loads the plan type codes for arodes of type WYDZIEL, optionally limited to one year.
	 */
	private class TypeData extends AsyncTask<Void, Void, List<String[]>> {

		String year;

		TypeData(String year) {
			this.year = year;
		}

		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... voids) {
			try {
				String query = "SELECT plan_type_cd "
						+ "FROM f_arodes,f_object_measures "
						+ "WHERE f_arodes.arodes_int_num=f_object_measures.object_ref "
						+ "AND f_arodes.arodes_typ_cd= 'WYDZIEL' ";

				// An empty year adds no year condition, so types for all years are listed.
				if (year.length() > 0) {
					query += " AND f_object_measures.plan_year=\"" + year + "\"";
				}
				query += " GROUP BY plan_type_cd";
				query += " ORDER BY plan_type_cd ASC";
				return mForestInfoSearch.getDataDb()
						.getDao(FObjectMeasures.class).queryRaw(query)
						.getResults();
			} catch (SQLException sqle) {
				throw new RuntimeException("Database query error", sqle);
			}
		}

		@Override
		protected void onPostExecute(List<String[]> items) {
			// The list is cleared first so it only holds types for the latest year.
			mTypeAdapter.clear();
			if (items != null) {
				if (items.isEmpty()) {
					mType.setText("");
					mType.setEnabled(false);
				} else {
					mType.setEnabled(true);
					for (String[] item : items)
						if (item[0] != null)
							mTypeAdapter.add(item[0]);
				}
				if (mType.hasFocus()) {
					mType.clearFocus();
					((View) mType.getParent()).requestFocus();
					mType.showDropDown();
				}
			}
			// Each type load ends by refreshing the groups, keeping them consistent with the year
			// and type.
			requestGroupData();
		}
	}
	
	/**
	 * Loads the measure codes for arodes of type WYDZIEL, optionally limited by year and plan
	 * type; this is the last step of the chain.
	 */
	private class GroupData extends AsyncTask<Void, Void, List<String[]>> {

		String year;
		String planType;

		public GroupData(String year, String planType) {
			this.year = year;
			this.planType = planType;
		}

		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... voids) {
			try {
				String query = "SELECT measure_cd "
						+ "FROM f_arodes,f_object_measures "
						+ "WHERE f_arodes.arodes_int_num=f_object_measures.object_ref "
						+ "AND f_arodes.arodes_typ_cd= 'WYDZIEL' ";
				// Each filter is added only when non-empty; with year 2015 and an empty type, only
				// plan_year="2015" is added.
				if (year.length() > 0) {
					query += " AND f_object_measures.plan_year=\"" + year + "\"";
				}
				if (planType.length() > 0) {
					query += " AND f_object_measures.plan_type_cd=\"" + planType
							+ "\"";
				}
				query += " GROUP BY measure_cd";
				query += " ORDER BY measure_cd ASC";

				return mForestInfoSearch.getDataDb()
						.getDao(FObjectMeasures.class).queryRaw(query)
						.getResults();
			} catch (SQLException sqle) {
				throw new RuntimeException("Database query error", sqle);
			}
		}

		@Override
		protected void onPostExecute(List<String[]> items) {
			// Ends the progress circle begun by the first task in the chain.
			mForestInfoSearch.releaseProgressCircle(true);
			// Cleared before refilling, so the list holds groups for the current year and type
			// only.
			mGroupAdapter.clear();
			if (items != null) {
				if (items.isEmpty()) {
					mGroup.setText("");
					mGroup.setEnabled(false);
				} else {
					mGroup.setEnabled(true);
					for (String[] item : items)
						if (item[0] != null)
							mGroupAdapter.add(item[0]);
				}
				// As with year and type, a focused field gets its dropdown reopened with the fresh
				// list.
				if (mGroup.hasFocus()) {
					mGroup.clearFocus();
					((View) mGroup.getParent()).requestFocus();
					mGroup.showDropDown();
				}
			}
		}
	}

}
