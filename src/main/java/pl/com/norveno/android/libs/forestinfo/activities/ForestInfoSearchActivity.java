/*
 * Runs one forest-data search screen: intent extras pick the app type, database path, result mode
 * and search type, and the search type decides which search fragment is placed in the container.
 * The search is started from the action bar. Completion arrives either as a local broadcast while
 * the activity is started or, if it ended while stopped, as a preferences entry read in onResume.
 * Either way createSearchResult returns the selection id with a tab key through setResult and
 * finishes, or shows a no-results alert. wasStarted, kept across recreation, marks a search whose
 * result is still awaited.
 */
package pl.com.norveno.android.libs.forestinfo.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import java.util.List;

import pl.com.jalrovia.NotesDatabase;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.FilterFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.ForestInfoFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.ParcelFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.PlanProjectFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.PlanSystemFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.SearchFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.SzacFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.WoodStockFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.WorkFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.ZlecFragment;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.utils.ActivityHelper;

/**
 * Hosts the search fragment and owns the database helper, progress indicators and search-service
 * result handling for it.
 */
@SuppressWarnings("deprecation")
public class ForestInfoSearchActivity extends FragmentActivity {
	public static final String TAG = ForestInfoSearchActivity.class
			.getSimpleName();

	public static final String LAST_SELECTION_ID_KEY = "key_last_selection_id";
	public static final String KEY_SEARCH_RESULT = "forest_info_search_result";
	public static final String KEY_SEARCH_TYPE = "forest_info_search_type";
	public static final String KEY_DB_PATH = "key_db_path";
	static final String FORESTINFO_SEARCH_SERVICE_RESULT = "forestinfo_search_service_result";
	public static final String PREFERENCES_KEY = "key_forestinfo_search_preferences";

	public static final String SHOW_SELECTION_TABLE_KEY = "key_selection_show_table";
	public static final String SELECTION_ID_KEY = "key_selection_result_search_id";

	/**
	 * Set once in onCreate from the intent; picks the fragment there and the returned tab key in
	 * createSearchResult.
	 */
	private SearchType mSearchFragmentTag;
	private DatabaseOpenHelper mDataDb;

	public static final String KEY_REQUESTED_ORIENTATION = "KEY_REQUESTED_ORIENTATION";
	public static final String KEY_APP_TYPE = "key_app_type";

	/**
	 * Stays null unless the starting intent carries LAST_SELECTION_ID_KEY.
	 */
	private Long mLastSelectionId = null;
	private SearchResult mResultOption = null;

	private ProgressInfoDialogFragment mSearchProgress = null;

	private SearchFragment mSearchFragment = null;
	private String dbPath = null;

	private static final String SEARCH_PROGRESS_MSG_KEY = "searchProgressMsgKey";

	/**
	 * Static, but replaced with a new instance on every onStart and unregistered in onStop.
	 */
	private static SearchServiceReceiver searchReceiver;

	private static final String WAS_STARTED_KEY = "wasStarted";
	private boolean wasStarted = false;

	/**
	 * Arms the onResume fallback so a result finished while the receiver was unregistered is still
	 * picked up.
	 */
	public void serviceStarted() {
		wasStarted = true;
	}

	public DatabaseOpenHelper getDataDb() {
		return mDataDb;
	}

	public String getDbPath() {
		return dbPath;
	}

	public SearchResult getSearchResultOption() {
		return mResultOption;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the key's presence matters here: it tells onCreate to look up the restored dialog
		// fragment by tag.
		if (mSearchProgress != null)
			outState.putString(SEARCH_PROGRESS_MSG_KEY, null);
		// Saved so a search still pending when the activity is recreated is still handled by
		// onResume.
		outState.putBoolean(WAS_STARTED_KEY, wasStarted);
		super.onSaveInstanceState(outState);
	}

	public enum SearchType {
		SEARCH_SUBAREA, SEARCH_PARCEL, SEARCH_PLANSYSTEM, SEARCH_WOODSTOCK, SEARCH_PLANPROJECT, SEARCH_WORK, SEARCH_ZLEC, SEARCH_ZEST, SEARCH_SZAC
	}

	public enum SearchResult {
		NEW, APPEND, INTERSECT, SUBSTRACT,
	}

	public static enum AppType {
		FULL, LITE
	}

	private AppType mAppType = AppType.FULL;

	public AppType getAppType() {
		return mAppType;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or the indeterminate progress feature cannot be
		// requested.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// Requires intent extras; without KEY_APP_TYPE the app type stays FULL.
		if (getIntent().getExtras().containsKey(KEY_APP_TYPE)) {
			mAppType = AppType.valueOf(getIntent().getExtras().getString(
					KEY_APP_TYPE));
		}

		// Create now database for notes
		NotesDatabase db = new NotesDatabase(this);
		// Opening and closing right away only makes sure the notes database exists before any
		// search runs.
		db.open();
		db.close();

		if (savedInstanceState != null
				&& savedInstanceState.containsKey(SEARCH_PROGRESS_MSG_KEY)) {
			mSearchProgress = (ProgressInfoDialogFragment) getSupportFragmentManager()
					.findFragmentByTag(ProgressInfoDialogFragment.TAG);
			if (mSearchProgress != null) {
				mSearchProgress.setProgressInfo(savedInstanceState
						.getString(SEARCH_PROGRESS_MSG_KEY));
			}
		}

		if (savedInstanceState != null
				&& savedInstanceState.containsKey(WAS_STARTED_KEY)) {
			wasStarted = savedInstanceState.getBoolean(WAS_STARTED_KEY, false);
		}

		Bundle extras = getIntent().getExtras();

		/* obsługa orientacji od razu po uruchomieniu aplikacji */
		if (extras != null && savedInstanceState == null) {
			if (extras.containsKey(KEY_REQUESTED_ORIENTATION)) {
				setRequestedOrientation(extras.getInt(
						KEY_REQUESTED_ORIENTATION,
						ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
			}
		}

		setContentView(R.layout.forestinfo_search);
		if (mDataDb == null) {
			if (extras != null)
				dbPath = extras.getString(KEY_DB_PATH);
		}
		mDataDb = new DatabaseOpenHelper(dbPath, 17);

		if (extras.containsKey(LAST_SELECTION_ID_KEY)) {
			mLastSelectionId = extras.getLong(LAST_SELECTION_ID_KEY);
		}

		// Both KEY_SEARCH_RESULT and KEY_SEARCH_TYPE must hold enum constant names; Enum.valueOf
		// throws on a missing or unknown name.
		mResultOption = SearchResult.valueOf(extras
				.getString(KEY_SEARCH_RESULT));
		mSearchFragmentTag = SearchType.valueOf(extras
				.getString(KEY_SEARCH_TYPE));

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		List<Fragment> list = fragmentManager.getFragments();
		// After recreation the fragment manager has already restored the fragment, so the first
		// one is reused instead of adding a second copy.
		if (list != null && list.size() != 0) {
			mSearchFragment = (SearchFragment) list.get(0);
		} else {

			Fragment searchFragment;
			switch (mSearchFragmentTag) {
			case SEARCH_SUBAREA:
				searchFragment = new ForestInfoFragment();

				break;
			case SEARCH_PARCEL:
				searchFragment = new ParcelFragment();

				break;
			case SEARCH_WOODSTOCK:
				searchFragment = new WoodStockFragment();

				break;
			case SEARCH_PLANSYSTEM:
				searchFragment = new PlanSystemFragment();

				break;
			case SEARCH_PLANPROJECT:
				searchFragment = new PlanProjectFragment();

				break;
			case SEARCH_WORK:
				searchFragment = new WorkFragment();

				break;
			case SEARCH_ZLEC:
				searchFragment = new ZlecFragment();

				break;
			// SEARCH_ZEST reuses the ZlecFragment with its zest flag set, and returns the same tab
			// as SEARCH_ZLEC.
			case SEARCH_ZEST:
				searchFragment = new ZlecFragment();
				((ZlecFragment) searchFragment).setZest(true);
				break;
			case SEARCH_SZAC:
				searchFragment = new SzacFragment();

				break;
			default:
				throw new IllegalStateException("Wrong search type!");
			}

			mSearchFragment = (SearchFragment) searchFragment;
			fragmentTransaction.add(R.id.forestinfo_search_fragment_container,
					searchFragment);
			fragmentTransaction.commit();
		}
	}

	private int progressCounter = 0;

	/**
	 * Counts overlapping requests: two requests followed by one release keep the spinner visible,
	 * and the second release hides it.
	 */
	public void requestProgressCircle() {
		progressCounter++;
		if (progressCounter > 0) {
			setProgressBarIndeterminateVisibility(true);
		}
	}

	/**
	 * force hides the spinner regardless of outstanding requests and resets the counter to 0, so
	 * later requests start counting from scratch.
	 */
	public void releaseProgressCircle(boolean force) {
		progressCounter--;
		if (progressCounter <= 0 || force) {
			setProgressBarIndeterminateVisibility(false);
			progressCounter = 0;
		}
	}

	public Long getLastSelectionId() {
		return mLastSelectionId;
	}

	@Override
	protected void onDestroy() {
		// The helper is created in onCreate and closed only here.
		if (mDataDb != null) {
			mDataDb.close();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.forestinfo_search_bar, menu);

		MenuItem filterButton = menu.findItem(R.id.forestinfo_filter_btn);

		// LITE hides the filter button. In FULL mode the current search fragment must implement
		// FilterFragment.DefaultFilters, or the cast throws.
		if (getAppType() != AppType.FULL) {

			filterButton.setVisible(false);

		} else {

			if (((FilterFragment.DefaultFilters) mSearchFragment)
					.filtersAvailable()) {

				filterButton.setVisible(true);

			} else {

				filterButton.setVisible(false);
			}
		}
		return true;
	}

	/**
	 * Non-cancelable, so it stays up until createSearchResult or the receiver dismisses it.
	 */
	public void showProgressDialog() {
		mSearchProgress = new ProgressInfoDialogFragment();
		mSearchProgress.setCancelable(false);
		mSearchProgress.setProgressInfo(getText(
				R.string.forestinfo_search_progressdialog_message).toString());

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(mSearchProgress, ProgressInfoDialogFragment.TAG);
		// Allows committing after onSaveInstanceState, where a plain commit would throw.
		ft.commitAllowingStateLoss();

		Log.i("showProgressDialog", "showProgressDialog");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		SharedPreferences searchSettings = getSharedPreferences(PREFERENCES_KEY,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = searchSettings.edit();

		// Runs on every item selection, before the item is identified, so the selection table is
		// flagged to show whichever button was pressed.
		prefEditor.putBoolean(SHOW_SELECTION_TABLE_KEY, true);
		prefEditor.commit();

		if (item.getItemId() == R.id.forestinfo_search_btn) {
			// The orientation stays locked during the search and is unlocked when the receiver or
			// onResume handles the result.
			ScreenOrientationHelper.lockScreenOrientation(this);
			mSearchFragment.requestSearchResult();
			return true;

		} else if (item.getItemId() == R.id.forestinfo_filter_btn) {

			((FilterFragment.DefaultFilters) mSearchFragment).showFilters();
		}

		// The filter branch also reaches here, so only the search button reports the item as
		// consumed.
		return false;
	}

	@SuppressLint("NewApi")
	public void createSearchResult(Long searchId) {
		if (mSearchProgress != null)
			mSearchProgress.dismiss();
		// null means no results: the alert is shown and the activity stays open for another
		// search.
		if (searchId != null) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra(SELECTION_ID_KEY, searchId);
			// The tab key tells the caller which tab to open; subarea and parcel searches both map
			// to the inventory tab.
			switch (mSearchFragmentTag) {
			case SEARCH_SUBAREA:
			case SEARCH_PARCEL:
				returnIntent.putExtra("key_forest_info",
						"tab_forest_info_inventory");
				break;
			case SEARCH_WOODSTOCK:
				returnIntent.putExtra("key_forest_info",
						"tab_forest_info_wood_stock");
				break;
			case SEARCH_PLANSYSTEM:
				returnIntent.putExtra("key_forest_info",
						"tab_forest_info_plan_system");
				break;
			case SEARCH_PLANPROJECT:
				returnIntent.putExtra("key_forest_info",
						"tab_forest_info_plan_project");
				break;
			case SEARCH_WORK:
				returnIntent.putExtra("key_forest_info",
						"tab_forest_info_work");
				break;
			case SEARCH_ZLEC:
			case SEARCH_ZEST:
				returnIntent.putExtra("key_forest_info",
						"tab_forest_info_ord");
				break;
			case SEARCH_SZAC:
				returnIntent.putExtra("key_forest_info",
						"tab_forest_info_szac");
				break;
			default:
				break;
			}
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
		} else {
			ActivityHelper.showAlert(ForestInfoSearchActivity.this,
					getText(R.string.forestinfo_search_info_title).toString(),
					getText(R.string.forestinfo_search_no_results).toString());
		}
	}

	@Override
	protected void onResume() {

		// The local receiver is unregistered from onStop until the next onStart, so a search
		// service that finishes in that gap sends its broadcast to no one. The result is then read
		// back from preferences here, with 0 standing for a missing entry.
		if (!ForestInfoSearchService.isCurrentlyRunning() && wasStarted) {
			SharedPreferences searchSettings = getSharedPreferences(
					PREFERENCES_KEY, Context.MODE_PRIVATE);
			Long lSearchId = searchSettings.getLong(
					FORESTINFO_SEARCH_SERVICE_RESULT, 0);
			if (lSearchId == 0)
				lSearchId = null;
			createSearchResult(lSearchId);
			ScreenOrientationHelper.unlockScreenOrientation(this);
			// Cleared so the same stored result is not delivered again on a later resume.
			wasStarted = false;
		}

		super.onResume();

	}

	@Override
	public void onStart() {
		super.onStart();

		IntentFilter filter = new IntentFilter(
				SearchServiceReceiver.PROCESS_RESPONSE);

		// An Intent built with only the action has no category; adding CATEGORY_DEFAULT to the
		// filter does not block it, since only categories in the intent are checked.
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		searchReceiver = new SearchServiceReceiver();

		LocalBroadcastManager.getInstance(this).registerReceiver(
				searchReceiver, filter);

		Log.i("registerReceiver", "registerReceiver");
	}

	@Override
	public void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				searchReceiver);

		Log.i("unregisterReceiver", "unregisterReceiver");

		super.onStop();
	}

	/**
	 * Inner class, so it can reach the activity's dialog, result handling and wasStarted directly.
	 */
	public class SearchServiceReceiver extends BroadcastReceiver {

		public static final String PROCESS_RESPONSE = "pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity.PROCESS_RESPONSE";

		@Override
		public void onReceive(Context context, Intent intent) {

			// A broadcast without a "searchId" extra is treated as an empty result: the dialog is
			// dismissed and the alert shown.
			if (intent.getExtras() != null && intent.getExtras().containsKey("searchId")) {
				Long searchId = intent.getExtras().getLong("searchId");
				createSearchResult(searchId);
			} else {

				if (mSearchProgress != null)
					mSearchProgress.dismiss();

				ActivityHelper
						.showAlert(
								ForestInfoSearchActivity.this,
								getText(R.string.forestinfo_search_info_title)
										.toString(),
								getText(R.string.forestinfo_search_no_results)
										.toString());
			}

			// Runs for both outcomes, ending the orientation lock taken in onOptionsItemSelected.
			ScreenOrientationHelper.unlockScreenOrientation(ForestInfoSearchActivity.this);
			wasStarted = false;
			Log.i("SearchServiceReceiver", "SearchServiceReceiver");
		}
	}

	/**
	 * Returns a single filter description resource.
	 */
	public Integer[] getFilterDescResources() {
		return new Integer[]{R.string.subarea_filter_przelegiwania_result_desc};
	}
}
