/*
 * Shows the details of one forest stand record. Launch extras supply the screen orientation, the
 * database path, the app type, the record id and search filter strings. onCreate opens a
 * DatabaseOpenHelper, parses the filters into mSearchFilters and loads the FArodes row, then
 * builds the FragmentInfo list that DrawerAdapter shows in the navigation drawer. selectItem
 * creates the chosen fragment class and replaces it into the content container. The database
 * helper, the record, the filters, the first filter value and the app type are exposed through
 * public getters, and the helper is closed in onDestroy.
 */
package pl.com.norveno.android.libs.forestinfo.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.InventoryFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.NotesFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.OrdFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PlanProjectFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PlanSystemFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.SzacFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.WoodStockFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.WorkFragment;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;

public class ForestInfoActivity extends FragmentActivity {

	public static final String KEY_APP_TYPE = "key_app_type";
	public static final String KEY_DB_PATH = "key_db_path";
	public static final String KEY_AROD_ID = "key_arod_id";
	public static final String KEY_SEARCH_TYPE = "key_search_type";
	public static final String KEY_SEARCH_FILTERS = "key_search_filters";
	/**
	 * When the search-type extra equals this value, ignoring case, the inventory entry is opened
	 * instead of looking up an entry by tag.
	 */
	private static final String ADDRESS_FOREST_SEARCH_TYPE = "address_forest_search";
	public static final int SELECTION_DELAY = 500;
	/**
	 * Extra holding an ActivityInfo orientation constant; it is applied only on a fresh start, not
	 * when state is restored.
	 */
	public static final String REQUESTED_ORIENTATION_KEY = "REQUESTED_ORIENTATION_KEY";

	/**
	 * LITE builds only the first three drawer entries; FULL adds five more.
	 */
	public enum AppType {
		FULL, LITE
	};

	/**
	 * Stays FULL unless KEY_APP_TYPE is given; AppType.valueOf throws IllegalArgumentException for
	 * a name that is not a constant.
	 */
	private AppType mAppType = AppType.FULL;

	/**
	 * Drawer entries in display order; adapter positions and the checked-item index map directly
	 * onto this list.
	 */
	private List<FragmentInfo> mFragments = new ArrayList<FragmentInfo>();

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView mDrawerList;
	/**
	 * Compared by reference in selectItem, so picking the entry already shown does nothing.
	 */
	private FragmentInfo mCurrentFragment;

	private DatabaseOpenHelper mDataDb;
	private FArodes mArod = null;
	/**
	 * Value of the first condition of the first filter string, read in onCreate.
	 */
	private String firstOption;

	public DatabaseOpenHelper getDb() {
		return mDataDb;
	}

	/**
	 * Maps each filter key to its values, filled from the KEY_SEARCH_FILTERS extra in onCreate.
	 */
	private HashMap<String, ArrayList<String>> mSearchFilters = new HashMap<String, ArrayList<String>>();

	public HashMap<String, ArrayList<String>> getSearchFilters() {
		return mSearchFilters;
	}

	public void setSearchFilters(HashMap<String, ArrayList<String>> searchFilters) {
		this.mSearchFilters = searchFilters;
	}

	public String getFirstOption() {
		return firstOption;
	}

	public FArodes getArod() {
		return mArod;
	}

	public AppType getAppType() {
		return mAppType;
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		// The first fragment the manager lists is treated as the one in the content area.
		Fragment frg = fm.getFragments().get(0);

		// If the notes fragment has items selected for deletion, Back calls its change() and the
		// activity stays open.
		if (frg instanceof NotesFragment) {
			if (((NotesFragment) frg).isSelectedToDelete()) {
				((NotesFragment) frg).change();
			} else
				super.onBackPressed();
		} else
			super.onBackPressed();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle b = getIntent().getExtras();

		if (b != null && savedInstanceState == null) {
			if (b.containsKey(REQUESTED_ORIENTATION_KEY)) {
				setRequestedOrientation(b.getInt(REQUESTED_ORIENTATION_KEY, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
			}
		}

		// Window features must be requested before setContentView, so this call cannot move below
		// it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.forestinfo);

		if (mDataDb == null && b != null) {
			mDataDb = new DatabaseOpenHelper(b.getString(ForestInfoActivity.KEY_DB_PATH), 17);
		}

		if (b.containsKey(KEY_APP_TYPE)) {
			mAppType = AppType.valueOf(b.getString(KEY_APP_TYPE));
		}

		// Bundle.getInt returns 0 when the key is absent; if no row has that id, the activity
		// finishes below.
		int arodID = b.getInt(KEY_AROD_ID);
		if (b.containsKey(ForestInfoActivity.KEY_SEARCH_FILTERS)) {
			ArrayList<String> tmp = new ArrayList<String>(b.getParcelableArrayList(ForestInfoActivity.KEY_SEARCH_FILTERS));
			// Example: a first filter of "a=1;b=2" gives firstOption "1", the value of its first
			// key=value pair.
			if (tmp.size() > 0 && tmp.get(0) != null) {
				// Each filter holds "key=value" conditions separated by ';'
				firstOption = StringUtils.splitStringByChar((StringUtils.splitStringByChar(tmp.get(0), ';')).get(0), '=').get(1);
				for (String filter : tmp) {
					List<String> conditions = StringUtils.splitStringByChar(filter, ';');
					for (String condition : conditions) {
						List<String> conditionElements = StringUtils.splitStringByChar(condition, '=');
						// When a key repeats, forestinfo_woodstock_checked_option and isZestKey
						// keep only the latest value, and other keys append. So "x=1;x=2" gives
						// x→[1,2], and "isZestKey=1" followed by "isZestKey=0" gives [0].
						if (mSearchFilters.get(conditionElements.get(0)) != null) {
							if (conditionElements.get(0).equalsIgnoreCase("forestinfo_woodstock_checked_option")) {
								ArrayList<String> woodStockArray = new ArrayList<String>();
								woodStockArray.add(conditionElements.get(1));
								mSearchFilters.put(conditionElements.get(0), woodStockArray);
							} else if (conditionElements.get(0).equalsIgnoreCase("isZestKey")) {
								ArrayList<String> woodStockArray = new ArrayList<String>();
								woodStockArray.add(conditionElements.get(1));
								mSearchFilters.put(conditionElements.get(0), woodStockArray);
							} else {
								ArrayList<String> tmpArray = mSearchFilters.get(conditionElements.get(0));
								tmpArray.add(conditionElements.get(1));
								mSearchFilters.put(conditionElements.get(0), tmpArray);
							}
						} else {
							ArrayList<String> tmpArray = new ArrayList<String>();
							tmpArray.add(conditionElements.get(1));
							mSearchFilters.put(conditionElements.get(0), tmpArray);
						}
					}
				}
				mSearchFilters.toString();
			}
		}

		// A failed query is only printed; mArod then stays null and the check below handles it.
		try {
			Dao<FArodes, Integer> ardsDao = mDataDb.getDao(FArodes.class);
			mArod = ardsDao.queryForId(arodID);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// With no record there is nothing to show, so the user sees a toast and the return skips
		// the drawer setup.
		if (mArod == null) {
			Toast.makeText(this, R.string.forestinfo_no_data, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The drawer callbacks invalidate the options menu so it is rebuilt whenever the drawer
		// opens or closes.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.forestinfo_navigation_drawer,
				R.string.forestinfo_drawer_open, R.string.forestinfo_drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				supportInvalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// The home button opens and closes the drawer, handled in onOptionsItemSelected.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// These tags are what findFragmentByTag matches, and what a KEY_SEARCH_TYPE value names
		// directly.
		mFragments.add(new FragmentInfo("tab_forest_info_inventory", InventoryFragment.class, R.string.forestinfo_inventory_title,
				R.drawable.forestinfo_icon_inventory));
		mFragments.add(new FragmentInfo("tab_forest_info_plan_system", PlanSystemFragment.class, R.string.forestinfo_plansystem_title,
				R.drawable.forestinfo_icon_plan_system));
		mFragments.add(new FragmentInfo("tab_forest_info_wood_stock", WoodStockFragment.class, R.string.forestinfo_woodstock_title,
				R.drawable.forestinfo_icon_wood_stock));

		if (mAppType == AppType.FULL) {
			mFragments.add(new FragmentInfo("tab_forest_info_work", WorkFragment.class, R.string.forestinfo_work_title,
					R.drawable.forestinfo_icon_work));
			mFragments.add(new FragmentInfo("tab_forest_info_plan_project", PlanProjectFragment.class,
					R.string.forestinfo_planproject_title, R.drawable.forestinfo_icon_plan_project));
			mFragments.add(new FragmentInfo("tab_forest_info_ord", OrdFragment.class, R.string.forestinfo_ord_title,
					R.drawable.forestinfo_icon_ord));
			mFragments.add(new FragmentInfo("tab_forest_info_szac", SzacFragment.class, R.string.forestinfo_szac_title,
					R.drawable.forestinfo_icon_szac));
			mFragments.add(new FragmentInfo("tab_forest_info_notes", NotesFragment.class, R.string.forestinfo_note_title,
					R.drawable.notes_icon));
		}

		mDrawerList.setAdapter(new DrawerAdapter());
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(mFragments.get(position));
			}
		});

		// The first fragment is chosen only on a fresh start, because the fragment manager
		// restores the shown fragment after recreation. An address search opens inventory, any
		// other search type is used as an entry tag, and no search type opens the first entry.
		if (savedInstanceState == null) {
			if (b.containsKey(KEY_SEARCH_TYPE)) {
				if (b.getString(KEY_SEARCH_TYPE).equalsIgnoreCase(ADDRESS_FOREST_SEARCH_TYPE)) {
					selectItem(findFragmentByTag("tab_forest_info_inventory"));
				} else {
					selectItem(findFragmentByTag(b.getString(KEY_SEARCH_TYPE)));
				}
			} else {
				selectItem(mFragments.get(0));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home/up action should open or close the drawer.
		switch (item.getItemId()) {
		case android.R.id.home:
			// Toggles the drawer; the call to super afterwards keeps default handling for every
			// item.
			if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
				mDrawerLayout.closeDrawer(mDrawerList);
			} else {
				mDrawerLayout.openDrawer(mDrawerList);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// After state restore, this brings the drawer indicator in line with whether the drawer is
		// open.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toggle is told of configuration changes so its indicator matches the new
		// configuration.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		// Closes the helper opened in onCreate; the null check covers an activity that never
		// created one.
		if (mDataDb != null) {
			mDataDb.close();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FragmentManager fm = getSupportFragmentManager();
		// Results are forwarded only when the first listed fragment is the notes fragment.
		Fragment frg = fm.getFragments().get(0);

		if (frg instanceof NotesFragment) {
			((NotesFragment) frg).onRefreshResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Linear search over mFragments by exact, case-sensitive tag; returns null when no entry
	 * matches.
	 */
	public FragmentInfo findFragmentByTag(String tag) {
		for (FragmentInfo fi : mFragments) {
			if (fi.tag.equals(tag))
				return fi;
		}

		return null;
	}

	private void selectItem(FragmentInfo fi) {
		// Re-selecting the current entry is a no-op, so its fragment is not recreated.
		if (mCurrentFragment != fi) {
			mCurrentFragment = fi;

			Fragment newFragment;
			try {
				// Reflection needs an accessible no-argument constructor; a failure is rethrown as
				// IllegalStateException.
				newFragment = fi.cls.newInstance();
			} catch (InstantiationException e) {
				throw new IllegalStateException(e);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			FragmentManager fm = getSupportFragmentManager();

			FragmentTransaction ft = fm.beginTransaction();
			// replace removes whatever fragment the content container holds and adds the new one.
			ft.replace(R.id.forest_info_content, newFragment).commit();

			// The row index comes from the entry's position in mFragments, matching the adapter's
			// order.
			mDrawerList.setItemChecked(mFragments.indexOf(fi), true);
			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}

	/**
	 * Builds drawer rows straight from mFragments, each row showing one entry's title and icon;
	 * the item id is the row position.
	 */
	private class DrawerAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public DrawerAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Object getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The row layout's root must be a Button, because the lines below cast the row
				// view to Button.
				convertView = mInflater.inflate(R.layout.forestinfo_drawer_list_item, null);
			}

			FragmentInfo fi = (FragmentInfo) getItem(position);
			((Button) convertView).setText(fi.title);
			((Button) convertView).setCompoundDrawablesWithIntrinsicBounds(fi.icon, 0, 0, 0);

			return convertView;
		}

	}

	/**
	 * One drawer entry: lookup tag, fragment class to create, and string and drawable resource ids
	 * for the row.
	 */
	private class FragmentInfo {
		public String tag;
		public Class<? extends Fragment> cls;
		public int title;
		public int icon;

		public FragmentInfo(String tag, Class<? extends Fragment> cls, int title, int icon) {
			this.tag = tag;
			this.cls = cls;
			this.title = title;
			this.icon = icon;
		}
	}
}
