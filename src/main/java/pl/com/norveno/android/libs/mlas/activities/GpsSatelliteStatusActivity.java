/*
 * Shows GPS status in a ViewPager of fragments mirrored by action bar tabs: a text position page
 * and a rover satellites page, plus a base satellites page when the GPS component reports base
 * satellites. Tabs drive the pager through onTabSelected and the pager drives the tabs through
 * onPageSelected, so both must keep the same order and count. Between onResume and onPause the
 * activity listens to the GPS component and forwards each data change to the fragment of the
 * visible page.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.fragments.GpsStatusSatsFragment;
import pl.com.norveno.android.libs.mlas.fragments.GpsStatusTextFragment;
import pl.com.norveno.android.mapview.MapComponent;

public class GpsSatelliteStatusActivity extends Activity implements GpsMapComponent.GpsDataChangedListener,
		ActionBar.TabListener, ViewPager.OnPageChangeListener {
	private static final String TAG = GpsSatelliteStatusActivity.class.getSimpleName();
	/**
	 * Shared instance fetched in onCreate; every GPS call goes through its getGpsComponent().
	 */
	private MapComponent mapComponent;
	private ViewPager viewPager;
	private FragmentPagerAdapter pagerAdapter;

	/**
	 * Creates all three page fragments at construction, each with its own argument bundle; the
	 * base fragment exists even when getCount hides it.
	 */
	public static class ViewAdapter extends FragmentPagerAdapter {
		private static final int MAX_PAGES = 3;
		private final boolean hasBaseSatellites;
		private final List<Fragment> fragments;

		public ViewAdapter(FragmentManager fragmentManager, boolean hasBaseSatellites,
						   boolean gpsActive) {
			super(fragmentManager);
			this.hasBaseSatellites = hasBaseSatellites;
			this.fragments = new ArrayList<>(MAX_PAGES);

			// The "gpsActive" key is written only when GPS is off, so with GPS on the bundles
			// carry no such key.
			final Bundle textInfoArgs = new Bundle(1);
			if (!gpsActive) {
				textInfoArgs.putBoolean("gpsActive", false);
			}
			final GpsStatusTextFragment textInfoFragment = new GpsStatusTextFragment();
			textInfoFragment.setArguments(textInfoArgs);

			// Rover and base pages use the same fragment class, told apart by
			// satelliteShowingMode.
			final Bundle roverArgs = new Bundle(2);
			roverArgs.putInt("satelliteShowingMode", GpsStatusSatsFragment.ROVER_SATELLITES);
			if (!gpsActive) {
				roverArgs.putBoolean("gpsActive", false);
			}
			final GpsStatusSatsFragment roverFragment = new GpsStatusSatsFragment();
			roverFragment.setArguments(roverArgs);

			final Bundle baseArgs = new Bundle(2);
			baseArgs.putInt("satelliteShowingMode", GpsStatusSatsFragment.BASE_SATELLITES);
			if (!gpsActive) {
				baseArgs.putBoolean("gpsActive", false);
			}
			final GpsStatusSatsFragment baseFragment = new GpsStatusSatsFragment();
			baseFragment.setArguments(baseArgs);

			fragments.add(textInfoFragment);
			fragments.add(roverFragment);
			fragments.add(baseFragment);

		}

		/**
		 * Position equals the list index: 0 is text, 1 rover, 2 base; positions past 2 yield null.
		 */
		public Fragment getItem(int position) {
			if (position > 2) {
				return null;
			}
			return fragments.get(position);
		}

		public int getCount() {
			// Two pages without base satellites, so the base fragment is never shown; onCreate
			// adds the third tab under the same condition, keeping tab index equal to page index.
			return hasBaseSatellites ? MAX_PAGES : 2;
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.setTitle(R.string.gps_info_title);
		setContentView(R.layout.activity_gps_satellite_status);
		mapComponent = MapComponent.getInstance();
		final boolean gpsActive = mapComponent.getGpsComponent().isLocalizationEnabled();
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		pagerAdapter = new ViewAdapter(getFragmentManager(), mapComponent.getGpsComponent()
				.hasBaseSatellites(), gpsActive);
		viewPager.setAdapter(pagerAdapter);

		final ActionBar.Tab textInfoTab;
		final ActionBar.Tab roverTab;
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		textInfoTab = actionBar.newTab().setText(R.string.gps_status_position)
				.setTabListener(this);
		actionBar.addTab(textInfoTab);

		roverTab = actionBar.newTab().setText(R.string.gps_status_rover).setTabListener(this);
		actionBar.addTab(roverTab);

		if (mapComponent.getGpsComponent().hasBaseSatellites()) {
			final ActionBar.Tab tab = actionBar.newTab().setText(R.string.gps_status_base)
					.setTabListener(this);
			actionBar.addTab(tab);
		}
		// Page changes feed back into tab selection through onPageSelected.
		viewPager.setOnPageChangeListener(this);
	}

	/**
	 * Registered only while resumed and removed in onPause, so updates stop while the screen is
	 * hidden.
	 */
	protected void onResume() {
		super.onResume();
		mapComponent.getGpsComponent().registerGpsDataChangedListener(this);

	}

	protected void onPause() {
		mapComponent.getGpsComponent().unregisterGpsDataChangedListener(this);
		super.onPause();
	}

	/**
	 * instantiateItem between startUpdate and finishUpdate yields the fragment for the visible
	 * page, which must implement GpsDataChangedListener or the cast throws; only that page is told
	 * of the change.
	 */
	public void onDataChanged(GpsMapComponent gpsComponent) {
		pagerAdapter.startUpdate(viewPager);
		final GpsMapComponent.GpsDataChangedListener gpsFragment = (GpsMapComponent.GpsDataChangedListener) pagerAdapter
				.instantiateItem(viewPager, viewPager.getCurrentItem());
		pagerAdapter.finishUpdate(viewPager);
		if (gpsFragment != null) {
			gpsFragment.onDataChanged(gpsComponent);
		}
	}

	public void onStopUpdatingGps() {
		// Not in use in this context
	}

	public void onStartUpdatingGps() {
		// Not in use in this context
	}

	/**
	 * Tab position maps straight to page index; re-selecting the current tab goes to the empty
	 * onTabReselected instead, so the two listeners do not loop.
	 */
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		viewPager.setCurrentItem(tab.getPosition());
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// Not in use in this context
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// Not in use in this context
	}

	public void onPageScrollStateChanged(int component) {
		// Not in use in this context
	}

	public void onPageScrolled(int p1, float p2, int p3) {
		// Not in use in this context
	}

	/**
	 * Swipes move the tab selection to match; getTabAt(position) lines up because tabs and pages
	 * are added in the same order and number.
	 */
	public void onPageSelected(int position) {
		getActionBar().selectTab(getActionBar().getTabAt(position));
	}
}
