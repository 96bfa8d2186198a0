/*
 * Shows the saved search criteria and lets the user add one through AddSearchCriteriaDialog or
 * remove one from the list. A loader under CRITERIA_LOADER builds a SearchCriteriaLoader on the
 * activity's database helper, and onLoadFinished either fills SearchCriteriaAdapter or switches to
 * the empty view. Each row's delete button carries its attribute id in the view tag.
 * OnDeleteClickListener passes that id to DeleteCriteriaTask, which clears the searchable flag of
 * the matching LayerVectorAttribute on a background thread. On success the task restarts the same
 * loader so the list is read again.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.utils.SearchCriteria;
import pl.com.norveno.android.libs.mlasextension.activities.utils.SearchCriteriaLoader;
import pl.com.norveno.android.libs.mlasextension.dialogs.AddSearchCriteriaDialog;

public class SearchCriteriaActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements LoaderManager.LoaderCallbacks<List<SearchCriteria>>, View.OnClickListener {

    private static final String TAG = SearchCriteriaActivity.class.getSimpleName();

    /**
     * Loader id used by onCreate, reloadList and DeleteCriteriaTask; they must share it so a
     * restart replaces the one loader instead of creating a second.
     */
    private static final int CRITERIA_LOADER = 43;

    private ListView criteriaList;
    private SearchCriteriaAdapter adapter;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_criteria);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        criteriaList = (ListView) findViewById(R.id.criteria_list);
        // A single listener instance serves every row; rows are told apart only by the tag that
        // getView puts on each delete button.
        adapter = new SearchCriteriaAdapter(this, new OnDeleteClickListener());
        criteriaList.setAdapter(adapter);
        emptyView = findViewById(R.id.empty_view);
        ImageView backgroundIcon = (ImageView) findViewById(R.id.text_bkg_icon);
        // Black at alpha 30 of 255 tints the icon slightly darker.
        backgroundIcon.setColorFilter(Color.argb(30, 0, 0, 0));
        
        // initLoader reconnects to an existing loader with this id, for example after a
        // configuration change, instead of always starting a new load.
        getLoaderManager().initLoader(CRITERIA_LOADER, null, this);
    }

    public void reloadList() {
        // restartLoader drops the previous result and runs a fresh SearchCriteriaLoader;
        // onLoadFinished then replaces the adapter contents.
        getLoaderManager().restartLoader(CRITERIA_LOADER, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_criteria_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId()==android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId()==R.id.action_add_criteria) {
            DialogFragment adsDialog = new AddSearchCriteriaDialog();
            adsDialog.setCancelable(true);
            adsDialog.show(getFragmentManager(), "dialog");
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public Loader<List<SearchCriteria>> onCreateLoader(int id, Bundle args) {
        // id and args are ignored because this activity runs only one loader; the helper lets the
        // loader read through the activity's database connection.
        return new SearchCriteriaLoader(this, getHelper());
    }

    @Override
    public void onLoadFinished(Loader<List<SearchCriteria>> loader, List<SearchCriteria> data) {
        // Cleared first so rows from an earlier load do not remain when the new result is empty.
        adapter.clear();
        if (data == null || data.isEmpty()) {
            // Null and empty results are handled the same way: the empty view becomes the list's
            // empty view, and tapping it opens the add dialog through onClick.
            emptyView.setOnClickListener(this);
            criteriaList.setEmptyView(emptyView);
        } else {
            // Hidden explicitly so the placeholder does not stay over a list that has rows.
            emptyView.setVisibility(View.GONE);
            adapter.addAll(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<SearchCriteria>> loader) {
        // Drops the rows taken from the loader's data once that data is no longer valid.
        adapter.clear();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.empty_view) {
            DialogFragment adsDialog = new AddSearchCriteriaDialog();
            adsDialog.setCancelable(true);
            adsDialog.show(getFragmentManager(), "dialog");
        }
    }

    /**
     * Removes a criterion by updating its attribute row off the main thread, then reloads the list
     * on the main thread.
     */
    protected class DeleteCriteriaTask extends AsyncTask<Void, Void, Void> {

        private final int attributeId;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible
         * on the main thread. It stays false if the update throws.
         */
        private boolean updated;

        public DeleteCriteriaTask(int attributeId) {
            this.attributeId = attributeId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                UpdateBuilder<LayerVectorAttribute, Integer> updateBuilder = getHelper().getDaoFor(LayerVectorAttribute.class).updateBuilder();
                // The row is not deleted: only the searchable column of the attribute whose id
                // matches is set to false.
                updateBuilder.where().eq("id", attributeId);
                updateBuilder.updateColumnValue("searchable", false);
                updateBuilder.update();
                updated = true;
            } catch (SQLException e) {
                // A failure is only logged; updated stays false, so the list is not reloaded and
                // the row remains.
                Log.e(TAG, "Cannot remove search criteria");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (updated) {
                getLoaderManager().restartLoader(CRITERIA_LOADER, null, SearchCriteriaActivity.this);
            }
        }
    }

    protected class OnDeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Buttons without a tag are ignored; the tag holds the Integer attribute id that
            // getView set.
            if (v.getTag() != null) {
                int attributeId = (Integer) v.getTag();
                new DeleteCriteriaTask(attributeId).execute();
            }
        }
    }

    private static class SearchCriteriaAdapter extends ArrayAdapter<SearchCriteria> {

        private final LayoutInflater inflater;
        private final OnDeleteClickListener onDeleteClickListener;
        private final String searchCriteriaLabels;

        public SearchCriteriaAdapter(Context context, OnDeleteClickListener onDeleteClickListener) {
            super(context, R.layout.list_item_search_criteria);
            this.inflater = LayoutInflater.from(context);
            this.onDeleteClickListener = onDeleteClickListener;
            this.searchCriteriaLabels = context.getString(R.string.search_criteria_labels);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Holder pattern: a newly inflated row gets a fresh holder stored in its tag, and a
            // recycled row reads its holder back from that tag.
            ViewHolder holder = null;
            View view = convertView;

            if (view == null) {
                view = inflater.inflate(R.layout.list_item_search_criteria, parent, false);
                holder = new ViewHolder();
                holder.itemLabels = (TextView) view.findViewById(R.id.item_labels);
                holder.itemValues = (TextView) view.findViewById(R.id.item_values);
                holder.deleteButton = (ImageButton) view.findViewById(R.id.delete_button);
                view.setTag(holder);
            }

            if (holder == null) {
                holder = (ViewHolder) view.getTag();
            }

            SearchCriteria criteria = getItem(position);
            holder.itemLabels.setText(searchCriteriaLabels);
            // Layer and attribute are shown on two lines; for example, layer "Roads" and attribute
            // "name" become "Roads\nname".
            holder.itemValues.setText(String.format(Locale.getDefault(), "%s\n%s", criteria.getLayer(), criteria.getAttribute()));
            // Set on every bind because a recycled row may now show a different criterion, and the
            // delete listener reads this id.
            holder.deleteButton.setTag(criteria.getAttributeId());
            holder.deleteButton.setOnClickListener(onDeleteClickListener);

            return view;
        }

        private static class ViewHolder {
            TextView itemLabels;
            TextView itemValues;
            ImageButton deleteButton;
        }
    }
}
