/*
 * Drawer toggle that hides the action bar drawer indicator and ties the lock mode of the end-side
 * drawer to its state: locked closed after it closes, unlocked once it opens.
 */
package pl.com.norveno.android.libs.mlasextension.activities.utils;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import pl.com.norveno.android.libs.mlasextension.R;

public class MLasDrawerToggle extends ActionBarDrawerToggle {

    private final DrawerLayout drawerLayout;

    public MLasDrawerToggle(Activity activity, DrawerLayout drawerLayout) {
        super(activity, drawerLayout, R.drawable.ic_transparent_navigation_drawer,
                R.string.open_measurement_drawer, R.string.close_measurement_drawer);
        // The indicator is turned off, so the transparent icon passed to the superclass is not
        // shown as the home button.
        setDrawerIndicatorEnabled(false);
        this.drawerLayout = drawerLayout;
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        // Locked closed, the end drawer ignores swipe gestures, so a swipe cannot open it again.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
    }
}
