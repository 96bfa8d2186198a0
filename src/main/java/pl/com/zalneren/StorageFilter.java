package pl.com.zalneren;

import android.support.v4.app.Fragment;

import pl.com.jalrovia.NotePagesActivity;
import pl.com.jalrovia.R;

/**
 * Filter of the storage list: general and wood pages. Started by StorageList with the current
 * filter and "dbPath" as extras; a saved filter comes back with result code 2.
 */
public class StorageFilter extends NotePagesActivity {

	@Override
	protected Fragment[] createPages() {
		return new Fragment[]{new StorageFiltrGeneral(), new StorageFiltrWood()};
	}

	@Override
	protected int[] pageTitles() {
		return new int[]{R.string.title_section3, R.string.title_section5};
	}

	@Override
	protected int screenTitle() {
		return R.string.filtr_label;
	}
}
