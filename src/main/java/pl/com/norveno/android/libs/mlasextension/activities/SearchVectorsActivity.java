/*
 * Searches vector layer attributes as the user types and returns the chosen hit to the calling
 * activity. Every text change stores the query in shared preferences under a per-project key and
 * restarts the loader, which builds a SearchResultsLoader for the current queryText.
 * onLoadFinished then chooses between a no-criteria view, a prompt or no-results message, and the
 * results list. The options menu and the no-criteria view open SearchCriteriaActivity, and
 * returning from it runs the search again. Tapping a visible result puts its extent, table name
 * and pk uid into the result intent and finishes.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.utils.SearchResult;
import pl.com.norveno.android.libs.mlasextension.activities.utils.SearchResultsLoader;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SearchVectorsActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements LoaderManager.LoaderCallbacks<List<SearchResult>>, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Name of the shared preferences file that holds the last query.
     */
    private static final String PKG_NAME = "pl.com.norveno.android.search_vectors";
    private static final String PREVIOUS_QUERY_KEY = "previousQuery";

    /**
     * Request code that lets onActivityResult recognise a return from SearchCriteriaActivity.
     */
    private static final int EDIT_CRITERIA_REQUEST = 1337;
    private static final int LOADER_ID = 42;
    /**
     * Two trailing spaces typed in the query are replaced by a comma and a space in
     * QueryWatcher.afterTextChanged.
     */
    private static final String AUX_SEPARATOR = "  ";

    private ListView resultsList;
    private EditText queryInput;
    private SearchResultAdapter adapter;
    private TextView noResultsView;
    private View noCriteriaView;
    /**
     * Query passed to each new loader; it starts empty and is changed only by restoreQuery and
     * QueryWatcher.onTextChanged.
     */
    private String queryText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_vectors);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        queryInput = (EditText) findViewById(R.id.query);
        resultsList = (ListView) findViewById(R.id.results_list);
        noCriteriaView = findViewById(R.id.no_criteria_view);
        noResultsView = (TextView) findViewById(R.id.empty_view);
        restoreQuery();

        adapter = new SearchResultAdapter(this);
        resultsList.setAdapter(adapter);

        queryInput.addTextChangedListener(new QueryWatcher());
        noCriteriaView.setOnClickListener(this);
        findViewById(R.id.clear_search).setOnClickListener(this);
        resultsList.setOnItemClickListener(this);

        ImageView backgroundIcon = (ImageView) findViewById(R.id.text_bkg_icon);
        // dim the background icon while keeping its own transparency
        backgroundIcon.setColorFilter(Color.argb(30, 0, 0, 0));

        // The first load uses the restored queryText, or an empty string if nothing was saved.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.search_menu, menu);
        return true;
    }

    @Override
    public Loader<List<SearchResult>> onCreateLoader(int id, Bundle args) {
        // queryText is read only when the loader is created, so a new query takes effect only
        // through restartLoader.
        return new SearchResultsLoader(this, getHelper(), queryText);
    }

    @Override
    public void onLoadFinished(Loader<List<SearchResult>> loader, List<SearchResult> data) {
        adapter.clear();
        // A null result is shown as the no-criteria state; tapping that view leads to
        // SearchCriteriaActivity.
        if (data == null) {
            noCriteriaView.setVisibility(View.VISIBLE);
            noResultsView.setVisibility(View.GONE);
            resultsList.setEmptyView(noCriteriaView);
        } else if (data.isEmpty()) {
            noCriteriaView.setVisibility(View.GONE);
            noResultsView.setVisibility(View.VISIBLE);
            resultsList.setEmptyView(noResultsView);
            // With an empty list, typed text means nothing matched; an empty box shows the prompt
            // to type instead.
            if (queryInput.getText().length() > 0) {
                noResultsView.setText(R.string.search_no_results);
            } else {
                noResultsView.setText(R.string.search_prompt);
            }
        } else {
            noCriteriaView.setVisibility(View.GONE);
            noResultsView.setVisibility(View.GONE);
            adapter.addAll(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<SearchResult>> loader) {
        adapter.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
        } else if (R.id.action_configure_criteria == item.getItemId()) {
            startActivityForResult(new Intent(this, SearchCriteriaActivity.class), EDIT_CRITERIA_REQUEST);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EDIT_CRITERIA_REQUEST) {
            // Runs again whatever resultCode is, because criteria may have been added or removed
            // on that screen.
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clear_search) {
            queryInput.setText("");
        } else if (v.getId() == R.id.no_criteria_view) {
            startActivityForResult(new Intent(SearchVectorsActivity.this, SearchCriteriaActivity.class), EDIT_CRITERIA_REQUEST);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 100 is the extra "too many results" row, which has no item behind it, so taps
        // on it are ignored.
        if (position < 100) {
            SearchResult searchResult = adapter.getItem(position);
            // Taps on results that are not on the map do nothing, matching the greyed-out style in
            // getView.
            if (searchResult.isVisible()) {
                Intent result = new Intent();
                result.putExtra("zoomExtent", searchResult.getExtent());
                result.putExtra("blinkTableName", searchResult.getTableName());
                result.putExtra("blinkPkUid", searchResult.getPkUid());
                // custom result code read by the calling activity
                setResult(MapLayerConfigActivity.RESULT_ZOOM_TO_EXTENT, result);
                // Closing the activity returns the intent to the caller together with the custom
                // result code.
                finish();
            }
        }
    }

    private String getProjectSpecificPrefKey() {
        // Keeps one saved query per project; for example, project "forest" uses the key
        // "previousQuery:forest".
        return PREVIOUS_QUERY_KEY + ':' + AppProperties.getInstance().getCurrentProjectName();
    }

    private void saveQuery(String queryText) {
        SharedPreferences.Editor editor = getSharedPreferences(PKG_NAME, MODE_PRIVATE).edit();
        // Called on every keystroke; apply writes to disk asynchronously, so typing is not
        // blocked.
        editor.putString(getProjectSpecificPrefKey(), queryText).apply();
    }

    private void restoreQuery() {
        SharedPreferences pref = getSharedPreferences(PKG_NAME, MODE_PRIVATE);
        String previousQuery = pref.getString(getProjectSpecificPrefKey(), null);
        if (previousQuery != null) {
            // assign value directly to query text, because we don't want to start search for this initialization
            queryText = previousQuery;
            queryInput.setText(previousQuery);
            queryInput.setSelection(queryText.length());
        }
    }

    private static class SearchResultAdapter extends ArrayAdapter<SearchResult> {

        private final LayoutInflater inflater;

        private final String tooManyResultsText;
        /**
         * Both templates take two %s arguments: the layer name, then the comma-joined matched
         * attributes.
         */
        private final String descTemplate;
        private final String multiDescTemplate;


        public SearchResultAdapter(Context context) {
            super(context, R.layout.list_item_search_result);
            this.inflater = LayoutInflater.from(context);
            tooManyResultsText = context.getString(R.string.search_too_many_results);
            descTemplate = context.getString(R.string.search_result_desc_template);
            multiDescTemplate = context.getString(R.string.search_result_multi_desc_template);
        }

        @Override
        public int getCount() {
            int count = super.getCount();
            // add one item if there are too many results
            if (count == 100) {
                count += 1;
            }
            return count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = convertView;

            if (view == null) {
                view = inflater.inflate(R.layout.list_item_search_result, parent, false);
                holder = new ViewHolder();
                holder.itemValue = (TextView) view.findViewById(R.id.item_value);
                holder.itemDesc = (TextView) view.findViewById(R.id.item_description);
                holder.notOnMap = view.findViewById(R.id.layer_not_on_map);
                view.setTag(holder);
            }

            if (holder == null) {
                holder = (ViewHolder) view.getTag();
            }

            // Checked before getItem, because with 100 items getItem(100) would be out of range.
            if (position == 100) {
                holder.itemValue.setText("");
                holder.itemDesc.setText(tooManyResultsText);
            } else {
                SearchResult searchResult = getItem(position);
                holder.itemValue.setText(join(searchResult.getValues()));
                // The multi template is used when more than one attribute matched; one matched
                // attribute uses the single template.
                if (searchResult.getMatchedAttributes().size() > 1) {
                    holder.itemDesc.setText(String.format(Locale.getDefault(), multiDescTemplate, searchResult.getLayerName(), join(searchResult.getMatchedAttributes())));
                } else {
                    holder.itemDesc.setText(String.format(Locale.getDefault(), descTemplate, searchResult.getLayerName(), join(searchResult.getMatchedAttributes())));
                }

                // Results off the map are drawn in light grey with the not-on-map marker shown;
                // onItemClick also ignores them.
                if (searchResult.isVisible()) {
                    holder.itemValue.setTextColor(Color.BLACK);
                    holder.notOnMap.setVisibility(View.GONE);
                } else {
                    holder.itemValue.setTextColor(Color.LTGRAY);
                    holder.notOnMap.setVisibility(View.VISIBLE);
                }
            }

            return view;
        }

        /**
         * Joins with ", "; for example ["a","b"] gives "a, b", and an empty list gives "".
         */
        private String join(List<String> values) {
            StringBuilder builder = new StringBuilder();
            for (String value: values) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(value);
            }

            return builder.toString();
        }

        private static class ViewHolder {
            TextView itemValue;
            TextView itemDesc;
            View notOnMap;
        }
    }

    private class QueryWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every change saves the query and restarts the search, so results follow each
            // keystroke.
            queryText = s.toString();
            saveQuery(queryText);
            getLoaderManager().restartLoader(LOADER_ID, null, SearchVectorsActivity.this);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // automatically replace double space with comma and single space
            String text = s.toString();
            if (text.endsWith(AUX_SEPARATOR)) {
                // For example "oak  " becomes "oak, ". The setText call re-enters this watcher:
                // onTextChanged saves and searches again, and afterTextChanged then sees "oak, ",
                // which does not end in two spaces, so it stops.
                String newInput = text.substring(0, text.length() - AUX_SEPARATOR.length()) + ", ";
                queryInput.setText(newInput);
                // Moves the cursor to the end, because setText would otherwise leave it at the
                // start.
                queryInput.setSelection(newInput.length());
            }
        }

    }
}
