package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

/**
 * A search form of ForestInfoSearchActivity: the search button asks it for its result.
 */
public interface SearchFragment {

	/**
	 * Starts the search with the criteria of the form.
	 */
	void requestSearchResult();
}
