package pl.com.norveno.android.libs.mlas.activities;

/**
 * An activity showing progress in its action bar. Each source has its own flag bit.
 */
public interface ActionBarProgressDisplay {
	void setProgressBarVisibility(int progressFlag, boolean visible);
}
