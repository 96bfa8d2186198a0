/*
 * Builds the work-order screen from a TabHost with two tabs and a ViewPager with two child
 * fragments, orders and statements, at matching indices. Each side's listener moves the other, so
 * a tab tap turns the page and a swipe selects the tab. onResume sets the action bar icon and a
 * title that carries the current object's short forest address.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.ord.OrdZestFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.ord.OrdZlecFragment;

/**
 * Work orders of the object: two tabs kept in step with a ViewPager, the orders (zlecenia) and
 * the statements (zestawienia).
 */
public class OrdFragment extends Fragment {

	private TabHost mTabHost;
	private ViewPager mViewPager;
	private ForestInfoActivity mForestInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mForestInfo = (ForestInfoActivity) getActivity();
		View v = inflater.inflate(R.layout.forestinfo_ord, container, false);
		mTabHost = (TabHost) v.findViewById(android.R.id.tabhost);
		mViewPager = (ViewPager) v.findViewById(R.id.tabviewpager);

		// setup() must run before addTab, because this TabHost is found by id in an inflated
		// layout.
		mTabHost.setup();
		addTab("tab_ord_zlec", R.string.forestinfo_ord_tab_zlec);
		addTab("tab_ord_zest", R.string.forestinfo_ord_tab_zest);
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tag) {
				// Tab index and page index line up only because the tabs are added in the same
				// order as the fragments below.
				mViewPager.setCurrentItem(mTabHost.getCurrentTab());
			}
		});

		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(new OrdZlecFragment());
		fragments.add(new OrdZestFragment());
		// The child fragment manager makes the pages belong to this fragment, so they follow its
		// lifecycle.
		mViewPager.setAdapter(new PagerAdapter(getChildFragmentManager(), fragments));
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// This fires onTabChanged, which sets the same page again; both setters return
				// early for the index already current, so the two listeners stop after one round.
				mTabHost.setCurrentTab(position);
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = mForestInfo.getActionBar();
		actionBar.setIcon(R.drawable.forestinfo_icon_ord);
		actionBar.setTitle(getString(R.string.forestinfo_ord_title) + " (" + mForestInfo.getArod().getShortAddressForest() + ")");
	}

	private void addTab(String tag, int label) {
		TabHost.TabSpec spec = mTabHost.newTabSpec(tag);
		// Inflated against the tab widget but not attached, so it gets that parent's layout params
		// while addTab attaches it.
		View indicator = LayoutInflater.from(getActivity()).inflate(R.layout.forestinfo_tab_text, mTabHost.getTabWidget(), false);
		((TextView) indicator.findViewById(R.id.forestinfo_tab_title)).setText(label);
		spec.setIndicator(indicator);
		// TabHost.addTab rejects a spec without content; the pages themselves are shown by the
		// ViewPager.
		spec.setContent(new TabFactory(getActivity()));
		mTabHost.addTab(spec);
	}
}
