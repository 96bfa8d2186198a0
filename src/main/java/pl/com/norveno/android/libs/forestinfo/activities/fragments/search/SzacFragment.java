/*
 * Builds a search form with fields for lesn, year with a comparison operator, type, group and
 * control status, and sends the chosen values to ForestInfoSearchService. onCreateView inflates
 * the layout, binds the dropdown adapters and fills the type-code map. onViewStateRestored then
 * attaches text watchers and starts background loads of the lesn and year lists from the hosting
 * activity's database. An edit to lesn, year, operator or type starts a new group query, so the
 * group list narrows with the other filters. Each background task pairs requestProgressCircle with
 * releaseProgressCircle on the hosting activity, and requestSearchResult reads all fields into an
 * Intent.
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

public class SzacFragment extends Fragment implements SearchFragment, FilterFragment.DefaultFilters {

	/**
	 * Hosting activity, set in onCreateView; every task and requestSearchResult use it for the
	 * database, the progress circle and the action bar.
	 */
	private ForestInfoSearchActivity mForestInfoSearch;
	
	private static final String TAG = SzacFragment.class.getSimpleName();
	
	private ClearableInstantAutoComplete mLesn; 
	private ArrayAdapter<String> mLesnAdapter;

	private InstantAutoComplete mYearOperator;
	private ClearableInstantAutoComplete mYear;
	private ArrayAdapter<String> mYearAdapter;

	private ClearableInstantAutoComplete mType;
	private ArrayAdapter<CharSequence> mTypeAdapter;

	/**
	 * Turns the label shown in mType into the one-letter code used as the type filter; a label not
	 * in the map yields "" in requestGroupData and null in requestSearchResult.
	 */
	private HashMap<String, String> mSzacTypes = new HashMap<String, String>(); 
	
	private ClearableInstantAutoComplete mGroup;
	private ArrayAdapter<String> mGroupAdapter;
	
	/**
	 * These three buttons are kept mutually exclusive by their own click listeners below, not by a
	 * radio group.
	 */
	private RadioButton mStatusControlAll;
	private RadioButton mStatusControlControled;
	private RadioButton mStatusControlNotControled;
	
	
	
	@Override
	public void onDestroy() {
		// Only the latest group task is held in the field, so this cancels that one.
		if (groupAsyncTask != null) {
			groupAsyncTask.cancel(true);
		}
		
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View searchView = null;
		
		// With no container the fragment has no UI to build, so nothing is inflated.
		if (container == null) {
            return null;
        }
		mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
		
		// Rebuilt on every view creation because the map is a field that outlives the view.
		mSzacTypes.clear();
		mSzacTypes.put("Sztuki", "S");
		mSzacTypes.put("Masy", "M");
		mSzacTypes.put("Por\u00f3w.", "Z");
		
		searchView = inflater.inflate(R.layout.forestinfo_search_szac, container, false);
		final ArrayAdapter<CharSequence> operatorAdapter = ArrayAdapter.createFromResource(
				mForestInfoSearch,
				R.array.forestinfo_search_operators,
				R.layout.forestinfo_dropdown_item_operators);
		
		mLesn = (ClearableInstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_szac_lesn);
		mLesnAdapter = new ArrayAdapter<String>(mForestInfoSearch,
				R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mLesn.setAdapter(mLesnAdapter);
		
		mYearOperator = (InstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_szac_year_operator);
		mYearOperator.setAdapter(operatorAdapter);
		// Starts on the first operator so a year typed alone already gives a full year condition;
		// the group query needs both year and operator.
		mYearOperator.setText(operatorAdapter.getItem(0));
		
		mYear = (ClearableInstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_szac_year);
		mYearAdapter = new ArrayAdapter<String>(mForestInfoSearch,
				R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mYear.setAdapter(mYearAdapter);
		
		mType =  (ClearableInstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_szac_type);
		mTypeAdapter = ArrayAdapter.createFromResource(
				mForestInfoSearch,
				R.array.forestinfo_search_szac_types,
				R.layout.forestinfo_dropdown_item);
		mType.setAdapter(mTypeAdapter);
		
		mGroup = (ClearableInstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_szac_group);
		mGroupAdapter = new ArrayAdapter<String>(mForestInfoSearch,
				R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mGroup.setAdapter(mGroupAdapter);
		
		mStatusControlAll = (RadioButton) searchView.findViewById(R.id.forestinfo_search_szac_control_status_all);
		// Each listener checks its own button and unchecks the other two, giving single choice
		// across the three.
		mStatusControlAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mStatusControlAll.setChecked(true);
				mStatusControlControled.setChecked(false);
				mStatusControlNotControled.setChecked(false);
			}
		});
		
		mStatusControlControled = (RadioButton) searchView.findViewById(R.id.forestinfo_search_szac_control_status_controlled);
		mStatusControlControled.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mStatusControlAll.setChecked(false);
				mStatusControlControled.setChecked(true);
				mStatusControlNotControled.setChecked(false);
			}
		});
		
		mStatusControlNotControled = (RadioButton) searchView.findViewById(R.id.forestinfo_search_szac_control_status_not_controlled);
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

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		
		// Each of the four watchers reruns the group query after any edit, so the group list
		// follows the current lesn, year, operator and type.
		mLesn.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				requestGroupData();
			}
		});
		
		mYear.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				requestGroupData();
			}
		});
		
		mYearOperator.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				requestGroupData();
			}
		});
		
		mType.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				requestGroupData();
			}
		});

		// The lesn and year lists load in parallel. The year task starts a group query when it
		// finishes, and a group query starts here at once only if lesn or year already holds text.
		requestLesnData();
		requestYearData();
		if (mLesn.getText().length() > 0 || mYear.getText().length() > 0) {
			requestGroupData();
		}
		
		super.onViewStateRestored(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();

        ActionBar actionBar = mForestInfoSearch.getActionBar();
        actionBar.setIcon(R.drawable.forestinfo_icon_szac);
        actionBar.setTitle(getString(R.string.forestinfo_szac_title));
	}
	
	/**
	 * Latest group task; replaced on each requestGroupData call and cancelled in onDestroy.
	 */
	GroupDataAsyncTask groupAsyncTask;
	
	@SuppressLint("NewApi")
	private void requestLesnData() {
		AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {
	        @Override
	        protected void onPreExecute() {
	        	mForestInfoSearch.requestProgressCircle();
	            super.onPreExecute();
	        }
			@Override
			protected List<String[]> doInBackground(Void... params) {
				try {
					// Takes adress_forest of FArodes rows whose arodes_typ_cd is L-CTWO, sorted
					// ascending, and keeps only each address's fourth dash-separated segment;
					// addresses with fewer segments give null, which onPostExecute skips.
					List<String[]> adressForest = mForestInfoSearch.getDataDb().getDao(FArodes.class).queryBuilder()
					.selectColumns("adress_forest").orderBy("adress_forest", true).where().eq("arodes_typ_cd", "L-CTWO").queryRaw().getResults();
					List<String[]> data = new ArrayList<String[]>();
					for (String[] row : adressForest) {
						data.add(new String[] {getLesn(row[0])});
					}
			        return data;
				} catch (SQLException e) {
					// doInBackground cannot throw a checked exception, so the SQLException is
					// wrapped and ends the task on the background thread.
					throw new RuntimeException("Database query error", e);
				}
			}
			@Override
	        protected void onPostExecute(List<String[]> items) {
				mForestInfoSearch.releaseProgressCircle(true);
				
		        if (items != null) {
		        	// An empty result clears and disables the field, so no leftover text feeds the
		        	// group query.
		        	if (items.isEmpty()) {
		        		 mLesn.setText("");
		        		 mLesn.setEnabled(false);
		        	} else {
		        		mLesn.setEnabled(true);
	        			for (String[] item : items) {
	        				if (item[0] != null) {
	        					mLesnAdapter.add(item[0]);
	        				}
	        			}
	        		}
		        	// If the field had focus during the load, focus moves to the parent and the
		        	// dropdown opens so the new entries are shown.
		        	if (mLesn.hasFocus()) {
		        		mLesn.clearFocus();
		        		((View)mLesn.getParent()).requestFocus();
		        		mLesn.showDropDown();
		        	}
		        }	
	        }
		};
		// executeOnExecutor exists from API 11; the thread pool lets the lesn, year and group
		// tasks run side by side instead of queuing on the serial default executor.
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
	
	@SuppressLint("NewApi")
	private void requestYearData() {
		AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {
	        @Override
	        protected void onPreExecute() {
	        	mForestInfoSearch.requestProgressCircle();
	            super.onPreExecute();
	        }
			@Override
			protected List<String[]> doInBackground(Void... params) {
				try {
			        // Distinct values of rok, newest first; each row comes back as a String[]
			        // whose element 0 is the year.
			        return mForestInfoSearch.getDataDb().getDao(AcLok.class).queryBuilder()
			        	.selectRaw("DISTINCT rok").orderBy("rok", false).queryRaw().getResults();
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}
			@Override
	        protected void onPostExecute(List<String[]> items) {
				
				mForestInfoSearch.releaseProgressCircle(true);
		        if (items != null) {
		        	if (items.isEmpty()) {
		        		 mYear.setText("");
		        		 mYear.setEnabled(false);
		        	} else {
		        		mYear.setEnabled(true);
	        			for (String[] item : items) {
	        				if (item[0] != null) {
	        					mYearAdapter.add(item[0]);
	        				}
	        			}
	        		}
		        	if (mYear.hasFocus()) {
		        		mYear.clearFocus();
		        		((View)mYear.getParent()).requestFocus();
		        		mYear.showDropDown();
		        	}
		        }
		        
		        // Runs whether or not years were found, so opening the form builds the group list
		        // once even with all fields empty.
		        requestGroupData();
	        }
		};
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
	
	@SuppressLint("NewApi")
	private void requestGroupData() {
		// Copies the field texts into the task so the background thread does not read views; an
		// unmapped type label, such as empty text, becomes "" and drops the type condition.
		groupAsyncTask = new GroupDataAsyncTask(
						mLesn.getText().toString(),
						mYear.getText().toString(),
						mYearOperator.getText().toString(),
						!mSzacTypes.containsKey(mType.getText().toString()) ? "" :mSzacTypes.get(mType.getText().toString()));
		
		if (Build.VERSION.SDK_INT >= 11) {
			groupAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			groupAsyncTask.execute();
		}
	}
	
	/**
	 * Queries the distinct gr_czynn values of ac_lok, adding to the WHERE clause only the filters
	 * that are non-empty and binding their values as ? parameters.
	 */
	private class GroupDataAsyncTask extends AsyncTask<Void, Void, List<String[]>> {

		String forestry;
		String year;
		String type;
		String yearOperator;
		
		public GroupDataAsyncTask(String forestry, String year, String yearOperator, String type) {
			this.forestry = forestry;
			this.year = year;
			this.yearOperator = yearOperator;
			this.type = type;
		}
		
        @Override
        protected void onPreExecute() {
        	mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }
		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				StringBuilder query = new StringBuilder();
				List<String> args = new ArrayList<String>();
				query.append("SELECT DISTINCT ")
				.append("gr_czynn")
				.append(" FROM ")
				.append("ac_lok");
				
				// Example: forestry "05", empty type, year "2010" with operator "≥" gives "SELECT
				// DISTINCT gr_czynn FROM ac_lok WHERE substr(adres,9,2) = ? AND rok>=?" with args
				// ["05", "2010"]; a year with an empty operator is ignored.
				if (
						(forestry.length() > 0) ||
						(year.length() > 0 && yearOperator.length() > 0) ||
						(type.length() > 0)
				) {
					query.append(" WHERE ");
							
					if (forestry.length() > 0) {
						// SQLite substr is 1-based, so this compares the two characters of adres
						// at positions 9 and 10 with forestry.
						query.append("substr(")
						.append("adres")
						.append(",9,2) = ?");
						args.add(forestry);
					}
					if (type.length() > 0) {
						// " AND " is added only when an earlier condition was written, so the
						// clause never starts with it.
						if (forestry.length() > 0) {
							query.append(" AND ");
						}
						query.append("typ_szac")
							 .append(" = ?");
						args.add(type);
					}
					if (year.length() > 0 && yearOperator.length() > 0) {
						if (type.length() > 0 || forestry.length() > 0) {
							query.append(" AND ");
						}
						// The dropdown symbols ≥ and ≤ become SQL operators; other operator texts
						// are appended unchanged between rok and the placeholder.
						if (yearOperator.equals("\u2265")) {
							yearOperator = new String(">=");
						}
						if (yearOperator.equals("\u2264")) {
							yearOperator = "<=";
						}
						query.append("rok")
							 .append(yearOperator)
							 .append("?");
						args.add(year);
					}
				}
				Log.d(TAG, query.toString());
				return mForestInfoSearch.getDataDb().getDao(AcLok.class)
						.queryRaw(query.toString(), args.toArray(new String[args.size()])).getResults();
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}
		@Override
        protected void onPostExecute(List<String[]> items) {
			mForestInfoSearch.releaseProgressCircle(true);
			
			// Unlike the lesn and year adapters, this one is cleared first because the task reruns
			// on each filter edit and must not append to the old list.
			mGroupAdapter.clear();
	        if (items != null) {
	        	if (items.isEmpty()) {
	        		 mGroup.setText("");
	        		 mGroup.setEnabled(false);
	        	} else {
	        		mGroup.setEnabled(true);
        			for (String[] item : items) {
        				if (item[0] != null) {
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
        }
	};
	
	// Returns the fourth '-'-separated segment of the forest address, or null if there is none.
	private String getLesn(String addrForest) {
		// The splitter yields the parts between '-' in order; e.g. "a-b-c-d-e" skips a, b and c
		// and returns "d", while "a-b-c" returns null.
		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('-');
        String lesn = null;
        splitter.setString(addrForest);
        if (splitter.hasNext()) {
        	splitter.next();
        	if (splitter.hasNext()) {
        		splitter.next();
        		if (splitter.hasNext()) {
        			splitter.next();
        			if (splitter.hasNext()) {
        				lesn = splitter.next();
        			}
        		}
        	}
        }
        
		return lesn;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void requestSearchResult() {
		// Sends the form to ForestInfoSearchService, with SEARCH_SZAC passed as the Intent flags.
		Intent i = new Intent(getActivity(), ForestInfoSearchService.class);
        i.setFlags(ForestInfoSearchService.SEARCH_SZAC);
        
        i.putExtra("dbPath",((ForestInfoSearchActivity)getActivity()).getDbPath());
        i.putExtra("lesn", mLesn.getText().toString());
        i.putExtra("year", mYear.getText().toString());
        // Here an unmapped type label gives null, not the "" used by the group query.
        i.putExtra("type",  mSzacTypes.get(mType.getText().toString()));
        i.putExtra("group", mGroup.getText().toString());
        i.putExtra("mYearOperator", mYearOperator.getText().toString());
      // controlStatus is "C" for controlled and "N" for not controlled, and is left out when the
      // All button is chosen.
      if (mStatusControlControled.isChecked() || mStatusControlNotControled.isChecked()) {
    	  i.putExtra("controlStatus", mStatusControlControled.isChecked() ? "C" : "N");
      }

        // The activity's result option and last selection id go along, so the service gets them
        // with the form values.
        i.putExtra("forest_info_search_result", ((ForestInfoSearchActivity)getActivity()).getSearchResultOption());
        i.putExtra("key_last_selection_id", ((ForestInfoSearchActivity)getActivity()).getLastSelectionId());
        
        ((ForestInfoSearchActivity)getActivity()).serviceStarted();
        ((ForestInfoSearchActivity)getActivity()).startService(i);
        ((ForestInfoSearchActivity)getActivity()).showProgressDialog();
	}

	/**
	 * This fragment offers no filters, so showFilters and filterPicked below do nothing.
	 */
	@Override
	public boolean filtersAvailable() {
		return false;
	}

	@Override
	public void showFilters() {
	}

	@Override
	public void filterPicked(Integer res) {
	}

}
