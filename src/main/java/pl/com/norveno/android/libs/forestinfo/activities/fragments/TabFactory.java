package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Empty content for a tab whose page is shown by a ViewPager.
 */
public class TabFactory implements TabHost.TabContentFactory {

	private final Context mContext;

	public TabFactory(Context context) {
		mContext = context;
	}

	@Override
	public View createTabContent(String tag) {
		View v = new View(mContext);
		v.setMinimumWidth(0);
		v.setMinimumHeight(0);
		return v;
	}
}
