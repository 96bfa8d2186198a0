package pl.com.norveno.android.libs.ui;

/**
 * An activity whose pages are refreshed when a setting that they show changes.
 */
public interface RefreshEnabledActivity {

	void refreshComponents();
}
