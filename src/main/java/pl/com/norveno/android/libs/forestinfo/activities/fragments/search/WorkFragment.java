/*
 * A search form for work records that fills two auto-complete fields from the local database and
 * sends the filled-in criteria to ForestInfoSearchService. Type choices load first in a TypeData
 * task. When that task finishes, and on every change to the type text, a GroupData task reloads
 * the group choices filtered by the chosen type. Both tasks share the host activity's progress
 * circle and database, and onDestroy cancels the last task of each kind. requestSearchResult packs
 * the dates, conditions and control status into Intent extras and starts the service, while the
 * filter callbacks offer nothing.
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

import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.views.DatePicker;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;

/**
 * Both queries below use the same join and keep only rows whose arodes_typ_cd is 'WYDZIEL'.
 */
public class WorkFragment extends Fragment implements SearchFragment, FilterFragment.DefaultFilters {

	private ForestInfoSearchActivity mForestInfoSearch;
	private DatePicker mDateFrom;
	private DatePicker mDateTo;
	private ArrayAdapter<String> mTypeAdapter;
	private ArrayAdapter<String> mGroupAdapter;
	private ClearableInstantAutoComplete mType;
	private ClearableInstantAutoComplete mGroup;
	private RadioButton mStatusControlAll;
	private RadioButton mStatusControlControled;
	private RadioButton mStatusControlNotControled;
	
	/**
	 * Each field holds only the most recently started task, so onDestroy can cancel only that one.
	 */
	TypeData typeAsynckTask;
	GroupData groupAsynkTask;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container the fragment is not being placed in a layout, so nothing is inflated.
		if (container == null) {
			
		    return null; 
		}
		
		// The host must be a ForestInfoSearchActivity; its database, progress circle, action bar
		// and search options are all used later.
		mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
				
		View searchView = inflater.inflate(R.layout.forestinfo_search_work, container, false);
		
		mDateFrom = (DatePicker) searchView.findViewById(R.id.forestinfo_search_work_date_from);
		mDateTo = (DatePicker) searchView.findViewById(R.id.forestinfo_search_work_date_to);

		// Setup typ auto complete text view
		mType = (ClearableInstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_work_type);
		// The adapter starts empty, and TypeData adds the codes once its query returns.
		mTypeAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mType.setAdapter(mTypeAdapter);
		
		// Setup group auto complete text view
		mGroup = (ClearableInstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_work_group);
		mGroupAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mGroup.setAdapter(mGroupAdapter);

		// Create listener for status control radio buttons
		mStatusControlAll = (RadioButton) searchView.findViewById(R.id.forestinfo_search_work_control_status_all);
		// Each of the three listeners checks its own button and unchecks the other two, so after
		// any click exactly one status is selected.
		mStatusControlAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mStatusControlAll.setChecked(true);
				mStatusControlControled.setChecked(false);
				mStatusControlNotControled.setChecked(false);
			}
		});

		mStatusControlControled = (RadioButton) searchView.findViewById(R.id.forestinfo_search_work_control_status_controlled);
		mStatusControlControled.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mStatusControlAll.setChecked(false);
				mStatusControlControled.setChecked(true);
				mStatusControlNotControled.setChecked(false);
			}
		});
		
		mStatusControlNotControled = (RadioButton) searchView.findViewById(R.id.forestinfo_search_work_control_status_not_controlled);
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
	 * The watcher fires on any text change, including setText from the tasks, and each change
	 * starts a fresh group query.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// Reload group data whenever the type changes
		mType.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// A new GroupData starts on every edit and earlier ones keep running, so their
				// results may arrive in any order.
				requestGroupData();
			}
		});
		// Load data to type adapter
		requestTypeData();

		// Load data to group adapter but only if type is set
		if(mType.getText().length() > 0)
			requestGroupData();
		
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The activity's action bar is shared with other tabs, so it is set to this tab's icon and
		// title on every resume.
		ActionBar bar = mForestInfoSearch.getActionBar();
		bar.setIcon(R.drawable.forestinfo_icon_work);
		bar.setTitle(getString(R.string.forestinfo_work_title));
	}
	
	 /**
	  * From Honeycomb on, plain execute() queues tasks on one serial executor, so the thread pool
	  * is used to let type and group queries run side by side.
	  */
	 @SuppressLint("NewApi")
	 private void requestTypeData()
	 {
		 typeAsynckTask = new TypeData();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				typeAsynckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else
				typeAsynckTask.execute();
	 }
	 
	 @Override
	public void onDestroy() {
		 // cancel(true) interrupts the background query, and a cancelled AsyncTask skips
		 // onPostExecute, so the adapters are not touched after destroy.
		 if(typeAsynckTask!=null)
			 typeAsynckTask.cancel(true);
		 if(groupAsynkTask!=null)
			 groupAsynkTask.cancel(true);
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	 private void requestGroupData()
	 {
		 // Double quotes are removed because the type is placed inside double quotes in the SQL;
		 // for example A"B becomes AB.
		 groupAsynkTask = new GroupData(mType.getText().toString().replace("\"", ""));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				groupAsynkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else
				groupAsynkTask.execute();
	 }
		
		/**
		 * Loads the distinct measure_cd values, sorted ascending, which become the group choices.
		 */
		private class GroupData extends AsyncTask<Void, Void, List<String[]>> {

			String planType;
			
			public GroupData(String planTypeName) {
				this.planType= planTypeName;
			}

			@Override
			protected void onPreExecute() {
				mForestInfoSearch.requestProgressCircle();
				super.onPreExecute();
			}

			@Override
			protected List<String[]> doInBackground(Void... par) {
				try {
					String sql = "SELECT measure_cd FROM f_arodes,f_object_measures WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND f_arodes.arodes_typ_cd= 'WYDZIEL' ";
					// An empty type leaves out the plan_type_cd condition, so every measure code
					// is listed.
					if (planType.length() > 0)
						sql += " AND f_object_measures.plan_type_cd=\"" + planType + "\"";
					sql += " GROUP BY measure_cd";
					sql += " ORDER BY measure_cd ASC";
					// queryRaw returns each row as a String[], and only one column is selected, so
					// row[0] holds the code.
					GenericRawResults<String[]> rawRes = mForestInfoSearch.getDataDb().getDao(FObjectMeasures.class).queryRaw(sql);
					return rawRes.getResults();
				} catch (SQLException e) {
					// doInBackground cannot throw a checked exception, so the error is rethrown
					// unchecked on the worker thread.
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<String[]> result) {
				// Drop progress circle
				mForestInfoSearch.releaseProgressCircle(true);
				// Clearing first stops groups of the previous type from staying in the list.
				mGroupAdapter.clear();

				if (result != null) {
					// With no groups for this type, the field is emptied and disabled so no stale
					// value goes into the search.
					if (result.isEmpty()) {
						mGroup.setText("");
						mGroup.setEnabled(false);
					} else {
						mGroup.setEnabled(true);
						for (String[] row : result) {
							if (row[0] != null) {
								mGroupAdapter.add(row[0]);
							}
						}
					}
					// If the user is in the field, focus moves to the parent and the dropdown
					// opens again so the new list shows at once.
					if (mGroup.hasFocus()) {
						mGroup.clearFocus();
						((View)mGroup.getParent()).requestFocus();
						mGroup.showDropDown();
					}
				}
			}
		}
	 
	 /**
	  * Loads the distinct plan_type_cd values, sorted ascending, that serve as the type choices.
	  */
	 private class TypeData extends AsyncTask<Void, Void, List<String[]>> {

			@Override
			protected void onPreExecute() {
				mForestInfoSearch.requestProgressCircle();
				super.onPreExecute();
			}

			@Override
			protected List<String[]> doInBackground(Void... par) {
				try {
					String sql = "SELECT plan_type_cd FROM f_arodes,f_object_measures WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND f_arodes.arodes_typ_cd= 'WYDZIEL'  GROUP BY plan_type_cd ORDER BY plan_type_cd ASC";
					GenericRawResults<String[]> rawRes = mForestInfoSearch.getDataDb().getDao(FObjectMeasures.class).queryRaw(sql);
					return rawRes.getResults();
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<String[]> result) {
				// An empty result empties and disables the type field, the same way GroupData
				// treats the group field.
				if (result != null) {
					// Set type drop down values
					if (result.isEmpty()) {
						mType.setText("");
						mType.setEnabled(false);
					} else {
						mType.setEnabled(true);
						for (String[] row : result) {
							if (row[0] != null) {
								mTypeAdapter.add(row[0]);
							}
						}
					}
					if (mType.hasFocus()) {
						mType.clearFocus();
						((View)mType.getParent()).requestFocus();
						mType.showDropDown();
					}
				}
				
				// Group data is requested after every type load, even when the result is null, so
				// the groups match whatever type text the field now holds.
				requestGroupData();
			}
		}

	/**
	 * The Intent flags tell the service which search to run; the dates go as raw text, and type
	 * and group go through SearchHelper.prepareCondition.
	 */
	@SuppressLint("NewApi")
	@Override
	public void requestSearchResult() {
		Intent searchService = new Intent(getActivity(), ForestInfoSearchService.class);

		searchService.setFlags(ForestInfoSearchService.SEARCH_WORK);
		searchService.putExtra("dbPath", ((ForestInfoSearchActivity) getActivity()).getDbPath());
		searchService.putExtra("dateFrom", mDateFrom.getText().toString());
		searchService.putExtra("dateTo", mDateTo.getText().toString());
		searchService.putExtra("type", SearchHelper.prepareCondition(mType));
		searchService.putExtra("group", SearchHelper.prepareCondition(mGroup));
		// controlStatus is sent only for a specific choice: Controlled gives "C" and Not
		// controlled gives "N", while All omits the extra.
		if (mStatusControlControled.isChecked() || mStatusControlNotControled.isChecked()) {
			searchService.putExtra("controlStatus", mStatusControlControled.isChecked() ? "C" : "N");
		}
		searchService.putExtra("forest_info_search_result", ((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
		searchService.putExtra("key_last_selection_id", ((ForestInfoSearchActivity) getActivity()).getLastSelectionId());
	
		((ForestInfoSearchActivity)getActivity()).serviceStarted();
		((ForestInfoSearchActivity)getActivity()).startService(searchService);
		((ForestInfoSearchActivity) getActivity()).showProgressDialog();
	}

	@Override
	public void showFilters() {
		//NOT IMPLEMENTED
	}

	/**
	 * Returning false means no filter UI is offered, which fits the empty showFilters and
	 * filterPicked.
	 */
	@Override
	public boolean filtersAvailable() {
		return false;
	}

	@Override
	public void filterPicked(Integer filterId) {
		
	}
}
