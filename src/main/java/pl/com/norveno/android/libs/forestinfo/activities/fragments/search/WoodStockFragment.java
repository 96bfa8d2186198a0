/*
 * Builds the wood stock search form over CWoodPos rows and passes the entered criteria to
 * ForestInfoSearchService. Four autocomplete fields form a cascade: species, assort, article and
 * pos year. Each field is filled by an AsyncTask that queries the distinct values matching the
 * fields above it. When that task completes it starts the query for the next field down, so one
 * species load runs all four queries in order. Text watchers restart the cascade below any edited
 * field. Every method reaches the host by casting getActivity() to ForestInfoSearchActivity.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.DatePicker;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;

/**
 * Serves as a SearchFragment through requestSearchResult and supplies the filter lists that
 * FilterFragment shows, plus the months dialog that runs the picked filter.
 */
public class WoodStockFragment extends Fragment implements SearchFragment, FilterFragment.DefaultFilters {

    private static final String TAG = WoodStockFragment.class.getSimpleName();

    /**
     * These three fields and their adapters are static, so they belong to the class rather than to
     * one fragment instance. Each onCreateView overwrites them with the newest views, and the
     * finishing query tasks read them.
     */
    private static ClearableInstantAutoComplete mPosYear;
    private static ArrayAdapter<String> mPosYearAdapter;
    private static ClearableInstantAutoComplete mArticle;
    private static ArrayAdapter<String> mArticleAdapter;
    private static ClearableInstantAutoComplete mAssort;
    private static ArrayAdapter<String> mAssortAdapter;

    private DatePicker mDateFrom;
    private DatePicker mDateTo;

    private EditText mPosSub;

    private ClearableInstantAutoComplete mSpecies;
    private ArrayAdapter<String> mSpeciesAdapter;

    /**
     * Its checked id alone decides the statusInStockChk extra in requestSearchResult.
     */
    private RadioGroup mStatusGroup;

    /**
     * These three buttons are only looked up in the FULL app type. In other types they stay null,
     * and every later use sits behind the same app type check.
     */
    private RadioButton mStatusControlAll;
    private RadioButton mStatusControlControled;
    private RadioButton mStatusControlNotControled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container the fragment has nowhere to attach, so no view is inflated.
        if (container == null) {
            return null;
        }

        final ForestInfoSearchActivity forestInfoSearch = (ForestInfoSearchActivity) this.getActivity();

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View searchView = inflater.inflate(R.layout.forestinfo_search_woodstock, container, false);

        mStatusGroup = (RadioGroup) searchView.findViewById(R.id.forestinfo_search_woodstock_status_group);

        mDateFrom = (DatePicker) searchView.findViewById(R.id.forestinfo_search_woodstock_date_from);
        mDateTo = (DatePicker) searchView.findViewById(R.id.forestinfo_search_woodstock_date_to);

        mSpecies = (ClearableInstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_woodstock_species);
        // Each autocomplete starts with an empty, mutable list. The query tasks fill the adapters
        // later.
        mSpeciesAdapter = new ArrayAdapter<String>(forestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mSpecies.setAdapter(mSpeciesAdapter);

        mAssort = (ClearableInstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_woodstock_assort);
        mAssortAdapter = new ArrayAdapter<String>(forestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mAssort.setAdapter(mAssortAdapter);

        mArticle = (ClearableInstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_woodstock_article);
        mArticleAdapter = new ArrayAdapter<String>(forestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mArticle.setAdapter(mArticleAdapter);

        mPosYear = (ClearableInstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_woodstock_pos_year);
        mPosYearAdapter = new ArrayAdapter<String>(forestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mPosYear.setAdapter(mPosYearAdapter);

        mPosSub = (EditText) searchView.findViewById(R.id.forestinfo_search_woodstock_pos_sub);

        // The control status choice exists only in the FULL app type.
        if (((ForestInfoSearchActivity) getActivity()).getAppType() == ForestInfoSearchActivity.AppType.FULL) {
            mStatusControlAll = (RadioButton) searchView.findViewById(R.id.forestinfo_search_woodstock_control_status_all);
            // The click handlers set all three checked states by hand, so exactly one of the three
            // is checked after any click.
            mStatusControlAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mStatusControlAll.setChecked(true);
                    mStatusControlControled.setChecked(false);
                    mStatusControlNotControled.setChecked(false);
                }
            });
            mStatusControlControled = (RadioButton) searchView.findViewById(R.id.forestinfo_search_woodstock_control_status_controlled);
            mStatusControlControled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mStatusControlAll.setChecked(false);
                    mStatusControlControled.setChecked(true);
                    mStatusControlNotControled.setChecked(false);
                }
            });
            mStatusControlNotControled = (RadioButton) searchView.findViewById(R.id.forestinfo_search_woodstock_control_status_not_controlled);
            mStatusControlNotControled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mStatusControlAll.setChecked(false);
                    mStatusControlControled.setChecked(false);
                    mStatusControlNotControled.setChecked(true);
                }
            });
        } else {
            // INVISIBLE hides the section but keeps its space in the layout, unlike GONE.
            searchView.findViewById(R.id.forestinfo_search_woodstock_control_status_section).setVisibility(View.INVISIBLE);
        }

        return searchView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Listeners are added here, after the fields have received their restored text, so
        // restoring state does not fire them. Each listener refreshes the list of the field below
        // the one edited.
        mSpecies.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                requestAssortData();
            }
        });
        mAssort.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                requestArticleData();
            }
        });
        mArticle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                requestPosYearData();
            }
        });
        // Species are always loaded. The checks below also start the lower levels at once when
        // restored text already narrows them, although the species task runs the whole cascade
        // again when it finishes.
        requestSpeciesData();
        if(mSpecies.getText().length() > 0) {
            requestAssortData();
        }
        if(mAssort.getText().length() > 0) {
            requestArticleData();
        }
        if(mArticle.getText().length() > 0) {
            requestPosYearData();
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Icon and title are set on every resume, not once at creation, so the bar matches this
        // search whenever the fragment comes back to the front.
        final ActionBar actionBar = getActivity().getActionBar();
        actionBar.setIcon(R.drawable.forestinfo_icon_wood_stock);
        actionBar.setTitle(getString(R.string.forestinfo_woodstock_title));
    }

    @SuppressLint("NewApi")
    private void requestSpeciesData() {
        Log.d(TAG, "Searching species");
        // If the previous species task has not finished, this call only cancels it, interrupting
        // its thread, and starts nothing. A new task starts only on a call made after the old one
        // has finished.
        if(speciesAsyncTask != null && speciesAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            speciesAsyncTask.cancel(true);
        } else {
            speciesAsyncTask = new SpeciesData();
            // From Honeycomb on, plain execute() queues tasks on one serial thread.
            // THREAD_POOL_EXECUTOR lets the cascade's tasks run in parallel. Each request method
            // below uses the same switch.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                speciesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
            } else {
                speciesAsyncTask.execute(new Void[] {});
            }
        }
    }

    /**
     * Loads every distinct species_cd of CWoodPos, then hands over to the assort level.
     */
    private class SpeciesData extends AsyncTask<Void, Void, List<String[]>> {
       /**
        * Runs on the UI thread before the query. Each of the four tasks requests the activity's
        * progress circle, and only the pos year task releases it at the end of the cascade.
        */
       @Override
        protected void onPreExecute() {
            ((ForestInfoSearchActivity) getActivity()).requestProgressCircle();
            super.onPreExecute();
        }

        @Override
       protected List<String[]> doInBackground(Void... params) {
           try {
               // Selecting, grouping and ordering on the one column yields one ascending row per
               // distinct value. queryRaw returns each row as a String array, so row[0] holds the
               // code.
               return ((ForestInfoSearchActivity) getActivity()).getDataDb()
                   .getDao(CWoodPos.class).queryBuilder().
                           selectColumns("species_cd").orderBy("species_cd", true).groupBy("species_cd").
                           queryRaw().getResults();
           } catch (SQLException e) {
               // The SQLException is rethrown unchecked, so a failed query ends the background
               // task with an exception instead of returning a list.
               throw new RuntimeException("Database query error", e);
           }
        }
       @Override
       protected void onPostExecute(List<String[]> list) {
           if(list != null) {
               Log.d(TAG, "Found "+list.size()+" species");
               // An empty result clears and disables the field, so no species without rows can be
               // typed in. Clearing the text also fires the species text watcher, which requests
               // assorts.
               if(list.isEmpty()) {
                   mSpecies.setText("");
                   mSpecies.setEnabled(false);
               } else {
                   mSpecies.setEnabled(true);
                   for(String[] row : list) {
                       // A NULL column value forms its own group, so it is skipped rather than
                       // shown as an entry.
                       if(row[0] != null) {
                           mSpeciesAdapter.add(row[0]);
                       }
                   }

                   // If the user is in the field, focus moves to the parent view before the
                   // dropdown opens, so the fresh list is shown without waiting for more typing.
                   if(mSpecies.hasFocus()) {
                       mSpecies.clearFocus();
                       ((View) mSpecies.getParent()).requestFocus();
                       mSpecies.showDropDown();
                   }
               }
           }
           // Runs after every completed species query, including a null result, so the lower
           // levels always follow.
           requestAssortData();
       }
   }

    /**
     * Latest species task, kept for the running check in requestSearchResult's cascade start and
     * for cancellation in onDestroy.
     */
    SpeciesData speciesAsyncTask;

    @SuppressLint("NewApi")
    private void requestAssortData() {
        // The filter value is read here on the UI thread and handed to the task, because
        // doInBackground must not touch views.
        final String speciesCd = mSpecies.getText().toString();
        Log.d(TAG, "Searching assorts");
        assortAsyncTask = new AssortData(speciesCd);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            assortAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
        } else {
            assortAsyncTask.execute(new Void[] {});
        }
    }

    /**
     * Queries distinct assort_cd values, limited to the entered species when there is one.
     */
    private class AssortData extends AsyncTask<Void, Void, List<String[]>> {
        String speciesCd;

        public AssortData(String speciesCd) {
            this.speciesCd = speciesCd;
        }

        @Override
        protected void onPreExecute() {
            ((ForestInfoSearchActivity) getActivity()).requestProgressCircle();
            super.onPreExecute();
        }

        @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    QueryBuilder<CWoodPos, ?> builder = ((ForestInfoSearchActivity) getActivity()).getDataDb()
                            .getDao(CWoodPos.class).queryBuilder().
                                    selectColumns("assort_cd").orderBy("assort_cd", true).groupBy("assort_cd");
                    // Empty species text means no filter. For example, speciesCd "" returns every
                    // assort, while "A" returns only rows with species_cd = 'A'.
                    if(speciesCd.length() > 0) {
                        return builder.
                            where().eq("species_cd", speciesCd).
                            queryRaw().getResults();
                    } else {
                        return builder.
                                queryRaw().getResults();
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }
            @Override
            protected void onPostExecute(List<String[]> list) {
                // The old entries are dropped before anything is added, even when the result is
                // null, so the list never mixes values from two species.
                mAssortAdapter.clear();
                if(list != null) {
                    Log.d(TAG, "Found "+list.size()+" assorts");
                    // No matching assort clears and disables the field. The cleared text fires the
                    // assort text watcher, so article data is requested in addition to the
                    // explicit call below.
                    if(list.isEmpty()) {
                        mAssort.setText("");
                        mAssort.setEnabled(false);
                    } else {
                        mAssort.setEnabled(true);
                        for(String[] row : list) {
                            if(row[0] != null) {
                                mAssortAdapter.add(row[0]);
                            }
                        }

                        if(mAssort.hasFocus()) {
                            mAssort.clearFocus();
                            ((View) mAssort.getParent()).requestFocus();
                            mAssort.showDropDown();
                        }
                    }
                }
                // Articles are refreshed after every assort query, because their filter includes
                // the assort field.
                requestArticleData();
            }
        }

    /**
     * Latest assort task, cancelled in onDestroy.
     */
    AssortData assortAsyncTask;

        @SuppressLint("NewApi")
    private void requestArticleData() {
        // Both filter values are read on the UI thread, before the task starts.
        final String speciesCd = mSpecies.getText().toString();
        final String assortCd = mAssort.getText().toString();
            Log.d(TAG, "Searching articles");
            // An article query that is still running is cancelled, so only the query with the
            // current filter values delivers its result.
            if(articleAsyncTask != null && articleAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                articleAsyncTask.cancel(false);
            }
            articleAsyncTask = new ArticleData(speciesCd, assortCd);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                articleAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
            } else {
                articleAsyncTask.execute(new Void[] {});
            }
            }

            /**
             * Queries distinct art_nr values, filtered by whichever of the species and assort
             * fields are filled in.
             */
            private class ArticleData extends AsyncTask<Void, Void, List<String[]>> {
                String speciesCd;
                String assortCd;

        public ArticleData(String speciesCd, String assortCd) {
            this.speciesCd = speciesCd;
            this.assortCd = assortCd;
        }

        @Override
        protected void onPreExecute() {
            ((ForestInfoSearchActivity) getActivity()).requestProgressCircle();
            super.onPreExecute();
        }

        @Override
                protected List<String[]> doInBackground(Void... params) {
                    try {
                        QueryBuilder<CWoodPos, ?> builder = ((ForestInfoSearchActivity) getActivity()).getDataDb()
                                .getDao(CWoodPos.class).queryBuilder().
                                        selectColumns("art_nr").orderBy("art_nr", true).groupBy("art_nr");
                        // raw("1") is a base clause so and(argCount) can join the optional filters
                        Where<CWoodPos, ?> where = builder.where().raw("1");
                        // argCount counts the clauses on the Where stack, starting at 1 for
                        // raw("1"). For example, species "A" with an empty assort gives 2, so
                        // and(2) joins them into 1 AND species_cd = 'A'. With both fields empty
                        // the count stays 1, and only the always-true clause remains.
                        int argCount = 1;
                        if(speciesCd.length() > 0) {
                            where.eq("species_cd", speciesCd);
                            argCount++;
                        }
                        if(assortCd.length() > 0) {
                            where.eq("assort_cd", assortCd);
                            argCount++;
                        }
                        if(argCount > 1) {
                            where.and(argCount);
                        }
                        return where.queryRaw().getResults();
                    } catch (SQLException e) {
                        throw new RuntimeException("Database query error", e);
                    }
                }
                @Override
                protected void onPostExecute(List<String[]> list) {
                    // Cleared first for the same reason as the assort list: stale articles of
                    // another filter must not remain.
                    mArticleAdapter.clear();
                    if (list != null) {
                        Log.d(TAG, "Found " + list.size() + " articles");
                        // An empty result clears and disables the article field. Its text watcher
                        // then requests pos years as well.
                        if (list.isEmpty()) {
                            mArticle.setText("");
                            mArticle.setEnabled(false);
                        } else {
                            mArticle.setEnabled(true);
                            for (String[] row : list) {
                                if (row[0] != null) {
                                    mArticleAdapter.add(row[0]);
                                }
                            }

                            if (mArticle.hasFocus()) {
                                mArticle.clearFocus();
                                ((View) mArticle.getParent()).requestFocus();
                                mArticle.showDropDown();
                            }
                        }
                    }
                    // The pos year level is always refreshed after articles, which ends the
                    // cascade.
                    requestPosYearData();
                }
            }

        /**
         * Latest article task, checked in requestArticleData and cancelled in onDestroy.
         */
        ArticleData articleAsyncTask;

        @SuppressLint("NewApi")
        private void requestPosYearData() {
            // All three filter values are read on the UI thread and copied into the task.
            final String speciesCd = mSpecies.getText().toString();
            final String assortCd = mAssort.getText().toString();
            final String articleNr = mArticle.getText().toString();
            Log.d(TAG, "Searching pos years");
            posAsyncTask = new PosYearData(speciesCd, assortCd, articleNr);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                posAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
            } else {
                posAsyncTask.execute(new Void[] {});
            }
        }

        /**
         * Last level of the cascade: distinct two-character prefixes of sub_stock_nr, filtered by
         * any filled-in species, assort and article.
         */
        private class PosYearData extends AsyncTask<Void, Void, List<String[]>> {
            String speciesCd;
            String assortCd;
            String articleNr;

        PosYearData(String speciesCd, String assortCd, String articleNr) {
            this.speciesCd = speciesCd;
            this.assortCd = assortCd;
            this.articleNr = articleNr;

        }

        @Override
        protected void onPreExecute() {
            ((ForestInfoSearchActivity) getActivity()).requestProgressCircle();
            super.onPreExecute();
        }

        @Override
                protected List<String[]> doInBackground(Void... params) {
                    try {
                        // SUBSTR(sub_stock_nr,1,2) keeps the first two characters. For example,
                        // "2301" and "2345" both become yy "23" and group into one row, ordered
                        // ascending by the alias.
                        QueryBuilder<CWoodPos, ?> builder = ((ForestInfoSearchActivity) getActivity()).getDataDb()
                                .getDao(CWoodPos.class).queryBuilder().
                                        selectRaw("SUBSTR(sub_stock_nr,1,2) AS yy").orderByRaw("yy ASC").groupByRaw("yy");
                        Where<CWoodPos, ?> where = builder.where().raw("1");
                        // Uses the same clause counting as the article query, with up to four
                        // clauses. When all three fields are filled, and(4) joins them with the
                        // base clause.
                        int argCount = 1;
                        if(speciesCd.length() > 0) {
                            where.eq("species_cd", speciesCd);
                            argCount++;
                        }
                        if(assortCd.length() > 0) {
                            where.eq("assort_cd", assortCd);
                            argCount++;
                        }
                        if(articleNr.length() > 0) {
                            where.eq("art_nr", articleNr);
                            argCount++;
                        }
                        if(argCount > 1) {
                            where.and(argCount);
                        }
                        return where.queryRaw().getResults();
                    } catch (SQLException e) {
                        throw new RuntimeException("Database query error", e);
                    }
                }
                @Override
                protected void onPostExecute(List<String[]> list) {
                    // This task ends the cascade, so it releases the progress circle.
                    // getActivity() is null once the fragment is detached, hence the check.
                    ForestInfoSearchActivity activity = ((ForestInfoSearchActivity) getActivity());
                    if(activity != null) {
                        activity.releaseProgressCircle(true);
                    }
                    // Cleared before refilling, like the other lower levels.
                    mPosYearAdapter.clear();
                    if (list != null) {
                        Log.d(TAG, "Found " + list.size() + " pos years");
                        if (list.isEmpty()) {
                            // An empty result clears and disables the pos year field. No further
                            // level follows.
                            mPosYear.setText("");
                            mPosYear.setEnabled(false);
                        } else {
                            mPosYear.setEnabled(true);
                            for (String[] row : list) {
                                if (row[0] != null) {
                                    mPosYearAdapter.add(row[0]);
                                }
                            }

                            if (mPosYear.hasFocus()) {
                                mPosYear.clearFocus();
                                ((View) mPosYear.getParent()).requestFocus();
                                mPosYear.showDropDown();
                            }
                        }
                    }
                }
            }

            /**
             * Latest pos year task, cancelled in onDestroy.
             */
            PosYearData posAsyncTask;

        /**
         * Cancels whichever of the four tasks is still held, interrupting their threads. A
         * cancelled AsyncTask calls onCancelled instead of onPostExecute, so no result reaches the
         * views of a destroyed fragment.
         */
        @Override
        public void onDestroy() {
            if (speciesAsyncTask != null) {
                speciesAsyncTask.cancel(true);
            }
            if (assortAsyncTask != null) {
                assortAsyncTask.cancel(true);
            }
            if (articleAsyncTask != null) {
                articleAsyncTask.cancel(true);
            }
            if (posAsyncTask != null) {
                posAsyncTask.cancel(true);
            }
            super.onDestroy();
        }

        /**
         * Collects the form into extras for ForestInfoSearchService under the SEARCH_WOOD flag.
         * Double quotes are stripped from the dates, pos year and pos sub text. Species, assort
         * and article go through SearchHelper.prepareCondition instead.
         */
        @SuppressLint("NewApi")
        @Override
        public void requestSearchResult() {
            final Intent serviceIntent = new Intent(getActivity(), ForestInfoSearchService.class);
            serviceIntent.putExtra("dbPath", ((ForestInfoSearchActivity) getActivity()).getDbPath());
            // True only when the stock status button is checked. Any other choice, or no choice,
            // sends false.
            boolean valueInStock = mStatusGroup.getCheckedRadioButtonId() == R.id.forestinfo_search_woodstock_status_stock;
            serviceIntent.putExtra("statusInStockChk", valueInStock);
            serviceIntent.putExtra("DateFrom", mDateFrom.getText().toString().replace("\"", ""));
            serviceIntent.putExtra("DateTo", mDateTo.getText().toString().replace("\"", ""));
            serviceIntent.putExtra("specieCd", SearchHelper.prepareCondition(mSpecies));
            serviceIntent.putExtra("assortCd", SearchHelper.prepareCondition(mAssort));
            serviceIntent.putExtra("article", SearchHelper.prepareCondition(mArticle));
            serviceIntent.putExtra("posYear", mPosYear.getText().toString().replace("\"", ""));
            serviceIntent.putExtra("posSub", mPosSub.getText().toString().replace("\"", ""));
            // controlStatus is "C" when controlled is checked and "N" when not controlled is
            // checked. With "all" checked, or outside the FULL type, the extra is left out.
            if (((ForestInfoSearchActivity) getActivity()).getAppType() == ForestInfoSearchActivity.AppType.FULL) {
                if (mStatusControlControled.isChecked() || mStatusControlNotControled.isChecked()) {
                    serviceIntent.putExtra("controlStatus", mStatusControlControled.isChecked()? "C" : "N");
                }
            }
            serviceIntent.putExtra("forest_info_search_result", ((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
            serviceIntent.putExtra("key_last_selection_id", ((ForestInfoSearchActivity) getActivity()).getLastSelectionId());
            // addFlags adds SEARCH_WOOD to the Intent's flags. The activity is then told that a
            // service has started, the service is started, and the progress dialog is shown, in
            // that order.
            serviceIntent.addFlags(ForestInfoSearchService.SEARCH_WOOD);
            ((ForestInfoSearchActivity) getActivity()).serviceStarted();
            ((ForestInfoSearchActivity) getActivity()).startService(serviceIntent);
            ((ForestInfoSearchActivity) getActivity()).showProgressDialog();
            Log.i("startService", "startService");
            Log.d(TAG, "Searching wood stock results");
        }

        /**
         * The getFilter arrays are parallel: entry i of each describes the same filter. Each
         * currently holds a single entry.
         */
        public Integer[] getFilterResources() {
            return new Integer[] {
                    R.raw.subarea_filter_przelegujace,
            };
        }

        public Integer[] getFilterNamesResources() {
            return new Integer[] {
                    R.string.subarea_filter_przelegiwanie_tite,
            };
        }

        public Integer[] getFilterDescResources() {
            return new Integer[] {
                    R.string.subarea_filter_przelegiwania_result_desc,
            };
        }

        @Override
        public void showFilters() {
            // A new FilterFragment builds its list from the resource and name arrays, with this
            // fragment set as its feedback.
            final FilterFragment filter = new FilterFragment();
            filter.setFeedback(this);
            filter.buildFiltersList(getActivity(), getFilterResources(), getFilterNamesResources());
        }

        /**
         * Reports filters as available in every app type.
         */
        @Override
        public boolean filtersAvailable() {
            return true;
        }

        /**
         * The picked value goes straight to filterByRes, which opens the months dialog.
         */
        @Override
        public void filterPicked(Integer res) {
            filterByRes(res);
        }

        /**
         * Asks for a number of months before running the picked filter. item serves as an index
         * into getFilterNamesResources() for the dialog title and is passed on unchanged as
         * filterResource.
         */
        public void filterByRes(final Integer item) {

            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams loParams =  new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            loParams.gravity = Gravity.CENTER;
            layout.setLayoutParams(loParams);
            final TextView title = new TextView(getActivity());
            title.setText(getString(R.string.subarea_filter_przelegiwanie_tite));
            TextView label = new TextView(getActivity());
            label.setText(getString(R.string.subarea_filter_przelegiwania_mies));
            final EditText edit = new EditText(getActivity());
            // 80 dp is converted to pixels for the screen density, for example 160 px at density
            // 2.0.
            edit.setWidth((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
            edit.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Number input limited to four digits keeps the value between 0 and 9999, so
            // Integer.valueOf cannot overflow.
            edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });

            // Title, months field and unit label sit in one horizontal row, centered in the
            // dialog.
            layout.addView(title);
            layout.addView(edit);
            layout.addView(label);

            (new AlertDialog.Builder(getActivity()))
                    .setTitle(getFilterNamesResources()[item])
                    .setView(layout)
                    .setPositiveButton(R.string.ok, new Dialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String mies = edit.getText().toString();
                            // Empty input or zero shows the invalid-months toast and runs no
                            // filter. For example, "12" calls initFilter(item, 12).
                            if(StringUtils.isNullOrEmpty(mies) || Integer.valueOf(mies) <= 0) {
                                Toast.makeText(getActivity(), R.string.subarea_filter_przelegiwania_mies_invalid, Toast.LENGTH_LONG).show();
                            } else {
                                initFilter(item, Integer.valueOf(mies));
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }

        /**
         * Starts the filter search. setFlags replaces all Intent flags with SEARCH_WOOD_FILTER.
         * The extras carry the database path, months and filter index, plus the same result option
         * and last selection id as a normal search.
         */
        private void initFilter(Integer filterResource, int months) {
            final Intent serviceIntent = new Intent(getActivity(), ForestInfoSearchService.class);
            serviceIntent.setFlags(ForestInfoSearchService.SEARCH_WOOD_FILTER);
            serviceIntent.putExtra("dbPath", ((ForestInfoSearchActivity)getActivity()).getDbPath());
            serviceIntent.putExtra("months",months);
            serviceIntent.putExtra("filterResource", filterResource);
            serviceIntent.putExtra("forest_info_search_result", ((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
            serviceIntent.putExtra("key_last_selection_id", ((ForestInfoSearchActivity) getActivity()).getLastSelectionId());
            ((ForestInfoSearchActivity) getActivity()).serviceStarted();
            ((ForestInfoSearchActivity) getActivity()).startService(serviceIntent);
            ((ForestInfoSearchActivity) getActivity()).showProgressDialog();
        }
    }
