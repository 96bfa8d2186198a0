/*
 * Shows inventory data for one forest address as nine tabs in a TabHost, kept in step with a
 * ViewPager of nine child fragments. Both lists are built in the same order, so a tab index and a
 * page index always name the same section; changing the tab listener moves the pager, and
 * selecting a page moves the tab and scrolls its label into view. onResume titles the action bar
 * with the short forest address and applies a "tab" search filter from the host activity. For the
 * FULL app type an add-note menu item opens TaksacjaFragments with the full forest address.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import pl.com.jalrovia.TaksacjaFragments;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.ArodStoreyFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.CueFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.HistFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.LmpFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.ParcelFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.PhenomenaFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.PnswFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.SetFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.SubareaFragment;

public class InventoryFragment extends Fragment {

	private TabHost mTabHost;
	private HorizontalScrollView mHorizontalScroll;
	private ViewPager mViewPager;

	private PagerAdapter mPagerAdapter;
	private ForestInfoActivity mForestInfo = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The host activity must be a ForestInfoActivity; the filters, address and app type all
		// come from it.
		mForestInfo = (ForestInfoActivity) getActivity();
		
		View inventoryView = inflater.inflate(R.layout.forestinfo_inventory,
				container, false);

		this.mTabHost = (TabHost) inventoryView
				.findViewById(android.R.id.tabhost);
		this.mViewPager = (ViewPager) inventoryView
				.findViewById(R.id.tabviewpager);
		this.mHorizontalScroll = (HorizontalScrollView) inventoryView
				.findViewById(R.id.tabsScrollView);

		// Tabs are set up before the pager, and both views are already looked up, so each listener
		// can reach the other view.
		intialiseTabHost();
		intialiseViewPager();

		return inventoryView;
	}

	private void loadFilters() {
		if (mForestInfo.getSearchFilters().containsKey("tab")) {
			// The "tab" filter is a list whose first entry names a tab; only the parcel tag is
			// handled, jumping smoothly to index 5, which must stay in step with the order of the
			// tab and fragment lists below.
			if (((String) ((ArrayList) mForestInfo.getSearchFilters().get("tab")).get(0))
					.equalsIgnoreCase("tab_inventory_parcel"))
				this.mViewPager.setCurrentItem(5, true);// position of the parcel tab
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		ActionBar actionBar = mForestInfo.getActionBar();
		actionBar.setIcon(R.drawable.forestinfo_icon_inventory);
		// Produces a title such as the inventory label followed by the short address in
		// parentheses.
		actionBar.setTitle(
				getString(R.string.forestinfo_inventory_title) + " (" + mForestInfo.getArod().getShortAddressForest() + ")");

		loadFilters();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without this, the fragment would not take part in the options menu.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		ForestInfoActivity activity = (ForestInfoActivity) getActivity();
		if (activity.getAppType() == ForestInfoActivity.AppType.FULL) {
			inflater.inflate(R.menu.forestinfo_menu_add_note_subarea, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Starts the note screen for the current forest address; the item is still passed to the
		// superclass, whose result is returned.
		if (item.getItemId() == R.id.forestinfo_menu_add_note) {
			Intent intent = new Intent(getActivity(), TaksacjaFragments.class);
			intent.putExtra("addressForest", mForestInfo.getArod().getAddressForest());
			startActivity(intent);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        // Restores the tab saved under "key_inventory"; a tab change fires the tab listener, which
        // moves the pager to the same index.
        if (savedInstanceState != null)
            this.mTabHost.setCurrentTabByTag(savedInstanceState.getString("key_inventory"));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Guards against saving before the tab host exists.
		if(mTabHost !=null)
			outState.putString("key_inventory", mTabHost.getCurrentTabTag());
		
		super.onSaveInstanceState(outState);
	}
	
	private void intialiseTabHost() {
		// A TabHost found by id must be set up before any tab is added.
		mTabHost.setup();

        addTab("tab_inventory_subarea", R.string.forestinfo_inventory_tab_subarea);
		addTab("tab_inventory_arod_storey", R.string.forestinfo_inventory_tab_arod_storey);
		addTab("tab_inventory_cues", R.string.forestinfo_inventory_tab_cues);		
		addTab("tab_inventory_pnsw", R.string.forestinfo_inventory_tab_pnsw);
		addTab("tab_inventory_phenomena", R.string.forestinfo_inventory_tab_phenomena);
		addTab("tab_inventory_parcel", R.string.forestinfo_inventory_tab_parcel);
		addTab("tab_inventory_lmp", R.string.forestinfo_inventory_tab_lmp);		
		addTab("tab_inventory_set", R.string.forestinfo_inventory_tab_set);
		addTab("tab_inventory_hist", R.string.forestinfo_inventory_tab_hist);

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tag) {
				// Uses the current tab index rather than the tag, relying on tab and page order
				// matching.
				int pos = mTabHost.getCurrentTab();

				mViewPager.setCurrentItem(pos);
			}
		});
	}

	private void intialiseViewPager() {

		List<Fragment> fragments = new Vector<Fragment>();

		fragments.add(new SubareaFragment());
		fragments.add(new ArodStoreyFragment());
		fragments.add(new CueFragment());
		fragments.add(new PnswFragment());
		fragments.add(new PhenomenaFragment());
		fragments.add(new ParcelFragment());
		fragments.add(new LmpFragment());
		fragments.add(new SetFragment());
		fragments.add(new HistFragment());

		// Uses the child fragment manager because the pages are nested inside this fragment.
		this.mPagerAdapter = new PagerAdapter(getChildFragmentManager(),fragments);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// The two listeners call each other, and the round trip stops because both
						// then hold the same index.
						mTabHost.setCurrentTab(position);
					}

					@Override
					public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {

						// re-center tab in scroll view
						View tabView = mTabHost.getTabWidget().getChildAt(pos);
						if (tabView != null) {
							int actualCenter = mHorizontalScroll.getWidth();
							int padding = (actualCenter - tabView.getWidth()) / 2;
							int scrollPos = tabView.getLeft() - padding;
							mHorizontalScroll.scrollTo(scrollPos, 0);
						} else {
							// When no tab view exists at that index, it scrolls by the page's
							// pixel offset instead.
							mHorizontalScroll.scrollBy(positionOffsetPixels, 0);
						}
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
	}

	private void addTab(String tabTag, int tabIndicatorResource) {
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabTag);

		String label = getString(tabIndicatorResource);
		// Inflates against the tab widget for layout parameters without attaching, because addTab
		// adds the indicator itself.
		View tabIndicator = LayoutInflater.from(getActivity()).inflate(
				R.layout.forestinfo_tab_text, mTabHost.getTabWidget(), false);
		((TextView) tabIndicator.findViewById(R.id.forestinfo_tab_title))
				.setText(label);
		tabSpec.setIndicator(tabIndicator);
		// Each tab needs content before it is added; here it comes from a TabFactory built on the
		// host activity.
		tabSpec.setContent(new TabFactory(getActivity()));
		mTabHost.addTab(tabSpec);
	}

}
