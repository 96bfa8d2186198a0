/*
 * Shows the newest stored search selection as a sortable three-column table of forest address,
 * area type and sub-area, read from a SQLite database whose path comes from setDataDbPath or from
 * saved state. onCreateView binds the views, sets up the grid adapter and starts a background
 * load. SubareaAsyncTask reads the selection description, runs a grouped join ordered by the
 * current orderBy suffix, then fills the adapter and counter on the UI thread and closes the
 * helper. Clicking an even-indexed header child rewrites orderBy, clears the table and reloads,
 * with sortOrderFlag choosing the direction, while row taps go to an optional listener.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FSubarea;
import pl.com.norveno.android.libs.forestinfo.data.models.search.MlasSelection;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class ResultTableFragment extends DialogFragment {
    public static final String KEY_DB_PATH = "key_db_path";
    private String mDataDbPath = null;
    private DatabaseOpenHelper mDataDb;
    private OnResultItemClickListener onResultItemClickListener = null;
    private String mResultDesc = null;
    TextView tableDesc;
    TextView tableCounter;
    TableGridView resultsGrid;
    TableGridView.TableGridAdapter<FSubarea> resultsAdapter;
    String resultCounterString;
    SubareaAsyncTask subareaAsyncTask;
    /**
     * Its parity sets the sort direction: even means ascending with the down icon, odd means DESC
     * with the up icon. It is shared by all columns and grows by one per header click.
     */
    int sortOrderFlag = 0;
    /**
     * SQL suffix appended to the load query; header clicks replace it with a column-specific ORDER
     * BY.
     */
    private String orderBy = " ORDER BY f_arodes.order_key";
    /**
     * Header row given to the grid; its even-indexed children are cast to TextView and used as
     * sortable column titles.
     */
    ViewGroup view;

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The path is restored only when saved state holds it, otherwise the value from
        // setDataDbPath is kept, so that setter must run before the view is created.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_DB_PATH)) {
            mDataDbPath = savedInstanceState.getString(KEY_DB_PATH);
        }
        View resultView = inflater.inflate(R.layout.forestinfo_search_result_table, container, false);
        // getDialog is null when the fragment is embedded rather than shown as a dialog, so the
        // title is set only in dialog mode.
        if (getDialog() != null)
            getDialog().setTitle(getString(R.string.forestinfo_search_result_dialog_title));

        tableDesc = (TextView) resultView.findViewById(R.id.forestinfo_search_result_desc);
        tableCounter = (TextView) resultView.findViewById(R.id.forestinfo_search_result_counter_desc);
        resultsGrid = (TableGridView) resultView.findViewById(R.id.forestinfo_search_result_table);
        view = (ViewGroup) resultView.findViewById(R.id.forestinfo_search_result_table_header);

        resultsGrid.setHeaderContainer(view);
        // prepareData turns one FSubarea into the three cell strings in column order; a null
        // sub-area gives a null cell.
        resultsAdapter = Objects.requireNonNull(resultsGrid).new TableGridAdapter<FSubarea>(getActivity()) {
            @Override
            protected String[] prepareData(FSubarea el) {
                return new String[]{
                        el.getAddressForest(),
                        el.getAreaTypeCd(),
                        el.getSubArea() != null ? el.getSubArea().toString() : null,
                };
            }
        };

        // Widths 200, 80 and 60 belong to the cells in the same order as the prepareData array, so
        // both must change together.
        resultsAdapter.setColumns(new TableGridView.TableGridColumn[]{
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_search_result_address_forest), 200f),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_search_result_area_type), 80f),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_search_result_sub_area), 60f)
        });


        resultsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                FSubarea subarea = (FSubarea) adapterView.getItemAtPosition(position);
                onResultItemClick(subarea);
            }
        });

        resultCounterString = getString(R.string.forestinfo_search_table_result_counter);

        // The load starts right away, so mDataDbPath must already be set here.
        mDataDb = new DatabaseOpenHelper(mDataDbPath, 17);
        requestSubareaData();
        return resultView;
    }

    private void requestSubareaData() {
        // cancel(false) does not interrupt a running query, but a cancelled AsyncTask skips
        // onPostExecute, so its rows never reach the adapter.
        if (subareaAsyncTask != null) {
            subareaAsyncTask.cancel(false);
        }
        subareaAsyncTask = new SubareaAsyncTask();
        // Use the serial executor so loads sharing the database helper never overlap
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            subareaAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            subareaAsyncTask.execute();
        }
    }

    private class SubareaAsyncTask extends AsyncTask<Void, Void, List<FSubarea>> {

        String[] subareaCounter;

        @Override
        protected List<FSubarea> doInBackground(Void... params) {
            List<FSubarea> subareas;
            try {
                // reopen if needed
                if (!mDataDb.isOpen()) {
                    // onPostExecute closes the helper after each load, so any later reload needs a
                    // fresh one.
                    mDataDb = new DatabaseOpenHelper(mDataDbPath, 17);
                }
                Dao<MlasSelection, Long> selectionDao = mDataDb.getDao(MlasSelection.class);
                List<MlasSelection> selectionList = selectionDao.queryForAll();
                // The last row of queryForAll is taken as the current selection; an empty table
                // makes get(-1) throw IndexOutOfBoundsException.
                MlasSelection selection = selectionList.get(selectionList.size() - 1);
                mResultDesc = selection.getDescription();

                // GROUP BY arodes_int_num gives one row per arodes number; the four selected
                // columns are read by index 0 to 3 in the mapper below.
                String query = ("SELECT DISTINCT f_arodes.adress_forest,f_subarea.area_type_cd,f_subarea.sub_area,f_arodes.arodes_int_num " +
                        "FROM mlas_selection_integer_item," +
                        "f_subarea,f_arodes " +
                        "WHERE mlas_selection_integer_item.referenced_id=f_subarea.arodes_int_num " +
                        "AND f_subarea.arodes_int_num=f_arodes.arodes_int_num " +
                        "GROUP BY f_arodes.arodes_int_num") + orderBy;

                subareas = mDataDb.getDao(FSubarea.class).queryRaw(query, new RawRowMapper<FSubarea>() {
                    @Override
                    public FSubarea mapRow(String[] columnNames, String[] resultColumns) {
                        FSubarea s = new FSubarea();
                        s.setAddressForest(resultColumns[0]);
                        s.setAreaTypeCd(resultColumns[1]);
                        // A null sub_area stays null, otherwise the text is parsed as a float,
                        // e.g. "1.25" becomes 1.25f.
                        s.setSubArea(resultColumns[2] != null ? Float.parseFloat(resultColumns[2]) : null);
                        s.setArodID(Integer.parseInt(resultColumns[3]));
                        return s;
                    }
                }).getResults();

                // Counts every arodes address, not only matches, giving the total shown next to
                // the matched count.
                subareaCounter = mDataDb.getDao(FSubarea.class).queryRaw("SELECT COUNT(f_arodes.adress_forest) FROM f_arodes").getFirstResult();

            } catch (SQLException e) {
                // Wrapping as unchecked lets the SQLException escape doInBackground, which cannot
                // throw checked exceptions.
                throw new RuntimeException("Database query error", e);
            }
            return subareas;
        }

        @Override
        protected void onPostExecute(List<FSubarea> subareas) {
            tableDesc.setText(mResultDesc);
            // Rows are appended; header clicks clear the adapter first, so each load fills an
            // empty table.
            for (int indexSubarea = 0; indexSubarea < subareas.size(); indexSubarea++) {
                resultsAdapter.add(subareas.get(indexSubarea));
            }

            for (int index = 0; index < view.getChildCount(); index++) {

                // Only indexes 0, 2 and 4 map to a sort column below.
                if (index % 2 == 0) {
                    final int x = index;
                    view.getChildAt(index).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Old rows are removed at once, before the new load finishes.
                            resultsAdapter.clear();

                            // Clears the sort icon from every header title so only the clicked one
                            // shows it.
                            for (int i = 0; i < view.getChildCount(); i++) {
                                if (i % 2 == 0)
                                    ((TextView) view.getChildAt(i)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            }

                            TextView current = (TextView) view.getChildAt(x);
                            current.setId(x);

                            // Example: first click anywhere, flag 0, shows the down icon and sorts
                            // ascending; the next click, flag 1, shows the up icon and sorts DESC.
                            current.setCompoundDrawablesWithIntrinsicBounds(sortOrderFlag % 2 == 0 ? R.drawable.sort_order_icon_down : R.drawable.sort_order_icon_up, 0, 0, 0);

                            if (x == 0) {
                                orderBy = " ORDER BY adress_forest " + (sortOrderFlag % 2 == 0 ? "" : " DESC ");
                            } else if (x == 2) {
                                orderBy = " ORDER BY area_type_cd " + (sortOrderFlag % 2 == 0 ? "" : " DESC ");
                            } else if (x == 4) {
                                orderBy = " ORDER BY sub_area " + (sortOrderFlag % 2 == 0 ? "" : " DESC ");
                            }

                            // orderBy is already updated, and the task does not read
                            // sortOrderFlag, so incrementing afterwards is safe.
                            requestSubareaData();

                            sortOrderFlag++;
                        }
                    });
                }
            }

            // Fills the counter format with the matched row count and the total from the COUNT
            // query; Locale.ENGLISH keeps digits fixed.
            tableCounter.setText(String.format(Locale.ENGLISH, resultCounterString, subareas.size(), subareaCounter[0]));

            // Closed after every load; the isOpen check in doInBackground reopens it for the next
            // one.
            mDataDb.close();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreateView can restore the path after the fragment is recreated.
        outState.putString(KEY_DB_PATH, mDataDbPath);
    }

    public String getDataDbPath() {
        return mDataDbPath;
    }

    public void setDataDbPath(String dataDbPath) {
        mDataDbPath = dataDbPath;
    }

    /**
     * Does nothing when no listener is set.
     */
    private void onResultItemClick(FSubarea subarea) {
        if (onResultItemClickListener != null) {
            onResultItemClickListener.onResultItemClick(subarea);
        }
    }

    public void setOnResultItemClickListener(OnResultItemClickListener listener) {
        this.onResultItemClickListener = listener;
    }

    public interface OnResultItemClickListener {
        void onResultItemClick(FSubarea subarea);
    }
}
