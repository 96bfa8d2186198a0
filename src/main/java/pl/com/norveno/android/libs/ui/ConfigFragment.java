package pl.com.norveno.android.libs.ui;

import android.app.Fragment;

/**
 * A page of RtkConfigActivity; the activity saves every page when it is left.
 */
public abstract class ConfigFragment extends Fragment {

	abstract void saveConfig();
}
