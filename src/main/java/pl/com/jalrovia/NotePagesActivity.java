package pl.com.jalrovia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Screen that joins the pages of one note type (the note and its recommendation) or of one filter
 * in a ViewPager. Every page is kept alive, because the pages save through each other's static
 * views.
 */
public abstract class NotePagesActivity extends FragmentActivity {

	/** The page fragments, in order. */
	protected abstract Fragment[] createPages();

	/** The page titles (string resources), in the same order. */
	protected abstract int[] pageTitles();

	/** The title of the screen (string resource). */
	protected abstract int screenTitle();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note);
		setTitle(screenTitle());
		final Fragment[] pages = createPages();
		final int[] titles = pageTitles();
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setOffscreenPageLimit(pages.length - 1);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return pages[position];
			}

			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(titles[position]);
			}
		});
	}
}
