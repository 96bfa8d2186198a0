// Stands in for android.support.v13.app.FragmentPagerAdapter (support-v13, not served by any Maven
// registry): the v4 PagerAdapter over platform android.app.Fragment pages, kept in the
// FragmentManager under the tag "android:switcher:<pagerId>:<itemId>".
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Parcelable;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends FragmentPagerAdapterBase {

    public FragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        long itemId = getItemId(position);
        String name = "android:switcher:" + container.getId() + ":" + itemId;
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            transaction().attach(fragment);
        } else {
            fragment = getItem(position);
            transaction().add(container.getId(), fragment, name);
        }
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        transaction().detach((Fragment) object);
    }

    @Override
    public Parcelable saveState() {
        return null;
    }
}
