/*
 * Hosts two ConfigFragment pages, GPS receiver first and base station second, in a ViewPager kept
 * in step with two action bar tabs: selecting a tab moves the pager and swiping selects the
 * matching tab. The Save button calls saveConfig on each page in order and then finishes; leaving
 * any other way keeps only what pages wrote earlier. Service list requests are forwarded to the
 * page now shown, and refreshComponents calls refresh on every page that implements
 * RefreshableConfigFragment. Pages are looked up through instantiateItem, which returns the
 * fragment the pager already holds for a position or creates one through getItem.
 */
package pl.com.norveno.android.libs.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.rtk.R;

/**
 * Main activity for configuration of the RTK component
 */
public class RtkConfigActivity extends Activity implements
        ActionBar.TabListener,
        ViewPager.OnPageChangeListener,
        View.OnClickListener,
        ServiceListDialog.ServiceListDelegate,
        RefreshEnabledActivity {

    /**
     * GpsConfigFragment shows its Bluetooth dialog under this same tag.
     */
    public static final String BT_SELECTOR_DIALOG_TAG = "btSelectorDialog";
    private ViewPager viewPager;
    private ViewAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.rtk_component_name);
        setContentView(R.layout.activity_rtk_config);
        pagerAdapter = new ViewAdapter(getFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        findViewById(R.id.save).setOnClickListener(this);
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Tabs are added in page order, so tab positions and pager positions map directly to each
        // other in both directions.
        actionBar.addTab(
                actionBar.newTab()
                        .setText(R.string.rtk_tab_gps_config)
                        .setTabListener(this));
        actionBar.addTab(
                actionBar.newTab()
                        .setText(R.string.rtk_tab_base_station_config)
                        .setTabListener(this));
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    protected void onPause() {
        Fragment btDialog = getFragmentManager().findFragmentByTag(BT_SELECTOR_DIALOG_TAG);
        if (btDialog != null) {
            // Committing with state loss allowed avoids the exception a plain commit throws after
            // state is saved; the dialog is dropped rather than restored.
            getFragmentManager().beginTransaction().remove(btDialog).commitAllowingStateLoss();
        }
        super.onPause();
    }

    @Override
    public void refreshComponents() {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            // Every page is looked up, not just the visible one, so hidden pages also reread their
            // preferences.
            Fragment fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, i);
            if (fragment instanceof RefreshableConfigFragment) {
                ((RefreshableConfigFragment) fragment).refresh();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Selecting the tab calls onTabSelected, which sets the same pager item again, so the two
        // listeners settle without looping.
        getActionBar().selectTab(getActionBar().getTabAt(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save) {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                // Both pages are ConfigFragments, so the cast holds; the GPS page's saveConfig
                // does nothing and the base station page writes host, port and NTRIP settings.
                ConfigFragment fragment = (ConfigFragment) pagerAdapter.instantiateItem(viewPager, i);
                fragment.saveConfig();
            }
            finish();
        }
    }

    @Override
    public List<NTripService> getServicesList() {
        // Only the visible page answers; the GPS page is not a ServiceListDelegate, so there the
        // result is an empty list.
        int currentPosition = viewPager.getCurrentItem();
        Fragment fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, currentPosition);
        return fragment instanceof ServiceListDialog.ServiceListDelegate
                ? ((ServiceListDialog.ServiceListDelegate) fragment).getServicesList()
                : new ArrayList<NTripService>();
    }

    @Override
    public NTripService getSelectedService() {
        int currentPosition = viewPager.getCurrentItem();
        // On a page that is not a delegate the result is null.
        Fragment fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, currentPosition);
        return fragment instanceof ServiceListDialog.ServiceListDelegate
                ? ((ServiceListDialog.ServiceListDelegate) fragment).getSelectedService()
                : null;
    }

    @Override
    public void serviceSelected(NTripService service) {
        int currentPosition = viewPager.getCurrentItem();
        // On a page that is not a delegate the selection is ignored.
        Fragment fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, currentPosition);
        if (fragment instanceof ServiceListDialog.ServiceListDelegate) {
            ((ServiceListDialog.ServiceListDelegate) fragment).serviceSelected(service);
        }
    }

    public static class ViewAdapter extends FragmentPagerAdapter {

        private static final int PAGES = 2;
        /**
         * The pages are created with the adapter, but FragmentPagerAdapter only calls getItem when
         * its fragment manager holds no fragment for that position, so after recreation the
         * existing fragments are used instead of these.
         */
        private final List<ConfigFragment> fragments = new ArrayList<ConfigFragment>(PAGES);

        public ViewAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            ConfigFragment gpsConfigFragment = new GpsConfigFragment();
            ConfigFragment baseStationConfigFragment = new BaseStationConfigFragment();
            fragments.add(gpsConfigFragment);
            fragments.add(baseStationConfigFragment);
        }


        @Override
        public Fragment getItem(int position) {
            // A position past the last page gives null; for example position 2 is past index 1 and
            // yields null.
            return position > PAGES - 1 ? null : fragments.get(position);
        }

        @Override
        public int getCount() {
            return PAGES;
        }
    }

    /**
     * Pages implement this to reread shared preferences and update their views;
     * BaseStationConfigFragment uses it to show or hide its NTRIP section.
     */
    public interface RefreshableConfigFragment {
        void refresh();
    }

}
