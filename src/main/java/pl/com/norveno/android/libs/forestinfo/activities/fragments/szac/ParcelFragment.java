/*
 * Shows a table of rows for the locations selected in the parent SzacFragment, loading them from
 * the database off the main thread. While resumed, the fragment listens for selection changes.
 * Each change reposts one shared search runnable, either at once or after 500 ms, so a burst of
 * changes leads to one query. The search builds a raw SQL join against ac_swsp or ac_udz_prj, maps
 * each row to AcSwsp or AcUdzPrj, and turns those into ParcelData strings. On completion the
 * columns are rebuilt for the parent's selected type and the rows are added, while mSearchRunning
 * drives the activity's progress indicator whenever this tab is visible.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.szac;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.SzacFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.data.models.AcSwsp;
import pl.com.norveno.android.libs.forestinfo.data.models.AcUdzPrj;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridAdapter;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridColumn;

public class ParcelFragment extends Fragment implements SzacFragment.SzacSelectionChangedListener {

    /**
     * Both references are set in onCreateView and stay null until then, which is why
     * setUserVisibleHint checks mForestInfo before using it.
     */
    private ForestInfoActivity mForestInfo = null;
    private SzacFragment mSzac = null;

    private TableGridView mParcelGrid;
    private TableGridAdapter<ParcelData> mParcelAdapter = null;

    /**
     * True from the start of requestParcelData until onPostExecute, so a tab made visible during a
     * search can show the progress indicator.
     */
    private boolean mSearchRunning = false;

    private Handler mHandler = new Handler();
    /**
     * One shared instance, so removeCallbacks can find and cancel a search that is still pending
     * before a new one is posted.
     */
    private Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            requestParcelData();
        }
    };

    /**
     * One table row with every value held as a display string; lok is the row id and is not shown
     * as a column.
     */
    private class ParcelData {
        public String lok; // lokalizacja
        public String gat;
        public String s2ka;
        public String s2kb;
        public String wd;
        public String s2;
        public String s2b;
        public String s3a;
        public String s4;
        public String m;
    }

    public ParcelFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean attachToRoot = false;
        View parcelView = null;

        // Without a container the fragment returns no view, and the grid and adapter stay unset.
        if (container == null) return null;

        mForestInfo = (ForestInfoActivity) getActivity();
        // The parent fragment must be a SzacFragment, or this cast throws ClassCastException.
        mSzac = (SzacFragment) getParentFragment();

        // With attachToRoot false the container only supplies layout parameters, and the fragment
        // manager adds the returned view itself.
        parcelView = inflater.inflate(
                R.layout.forestinfo_lower_tab_table,
                container,
                attachToRoot
        );

        mParcelGrid = (TableGridView) parcelView.findViewById(R.id.forestinfo_lower_tab_table);
        mParcelGrid.setHeaderContainer(
                (ViewGroup) parcelView.findViewById(R.id.forestinfo_lower_tab_table_header)
        );
        // Rows are coloured by the map given to setSelectedColors, which comes from the parent's
        // selection.
        mParcelGrid.setRowColorMode(TableGridView.ROW_COLOR_MODE_SELECTED);

        // The qualified new binds the adapter to this grid instance; requireNonNull throws if the
        // layout has no such view.
        mParcelAdapter = Objects.requireNonNull(
                mParcelGrid
        ).new TableGridAdapter<ParcelData>(mForestInfo) {
            @Override
            protected String[] prepareData(ParcelData data) {
                // The values always come in this order, matching the nine "S" columns; the
                // three-column layouts show only gat, s2ka and s2kb.
                return new String[]{
                        data.gat,
                        data.s2ka,
                        data.s2kb,
                        data.wd,
                        data.s2,
                        data.s2b,
                        data.s3a,
                        data.s4,
                        data.m
                };
            }

            @Override
            protected String getItemId(ParcelData data) {
                // Several joined rows can share one lok, so rows of the same location get the same
                // id.
                return data.lok;
            }
        };

        // Columns are first chosen from the parent's type when the view is made; onPostExecute
        // chooses them again after each load.
        updateColumns(mForestInfo);
        return parcelView;
    }

    /**
     * Read at call time, so it follows the parent's current choice, not the type code of rows
     * already loaded.
     */
    private String getSzacMethodType() {
        return mSzac.getSelectedSzacType();
    }

    private void updateColumns(Activity activity) {
        // Existing rows are dropped even when the activity checks below return early without
        // setting columns.
        mParcelAdapter.clear();

        // getString needs the fragment attached to an activity, so columns are left alone for a
        // missing or finishing activity.
        if (activity == null) return;
        if (activity.isFinishing()) return;

        // A null type from the parent throws NullPointerException here.
        if (getSzacMethodType().equals("S")) {
            // Nine columns in the same order as prepareData's values.
            mParcelAdapter.replaceRolumns(new TableGridColumn[]{
                    new TableGridColumn(getString(R.string.forestinfo_szac_parcel_gat), 60),
                    new TableGridColumn(getString(R.string.forestinfo_szac_parcel_s2a_kr), 90),
                    new TableGridColumn(getString(R.string.forestinfo_szac_parcel_s2b_kr), 90),
                    new TableGridColumn(getString(R.string.forestinfo_szac_parcel_wd), 40),
                    new TableGridColumn(getString(R.string.forestinfo_szac_parcel_s2), 40),
                    new TableGridColumn(getString(R.string.forestinfo_szac_parcel_s2b), 40),
                    new TableGridColumn(getString(R.string.forestinfo_szac_parcel_s3a), 40),
                    new TableGridColumn(getString(R.string.forestinfo_szac_parcel_s4), 40),
                    new TableGridColumn(getString(R.string.forestinfo_szac_parcel_m), 40)
            });
        } else if (getSzacMethodType().equals("M")) {
            mParcelAdapter.replaceRolumns(new TableGridColumn[]{
                    new TableGridColumn(getString(R.string.forestinfo_szac_parcel_gat), 60),
                    new TableGridColumn(getString(R.string.forestinfo_szac_parcel_s2a_kr), 90),
                    new TableGridColumn(getString(R.string.forestinfo_szac_parcel_s2b_kr), 90)
            });
        } else {
            // Any other type code gets header strings for paired values and wider columns, since
            // these cells can hold text such as "3/5".
            mParcelAdapter.replaceRolumns(new TableGridColumn[]{
                    new TableGridColumn(getString(R.string.forestinfo_szac_parcel_gat_obl_prj), 100),
                    new TableGridColumn(getString(R.string.forestinfo_szac_parcel_s2a_kr_obl_prj), 110),
                    new TableGridColumn(getString(R.string.forestinfo_szac_parcel_s2b_kr_obl_prj), 110)
            });
        }

    }

    @Override
    public void onSzacSelectionChanged(List<String> selectedSzac, HashMap<String, Integer> selectedColors, boolean immediateRefresh) {
        // Colours change at once; only the data reload is debounced.
        mParcelGrid.setSelectedColors(selectedColors);

        // Both branches remove the pending runnable first, so at most one search waits in the
        // queue.
        if (immediateRefresh) {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler.post(mSearchRunnable);
        } else {
            mHandler.removeCallbacks(mSearchRunnable);
            // For example, three changes 200 ms apart give one query, 500 ms after the last
            // change.
            mHandler.postDelayed(mSearchRunnable, 500);
        }
    }

    @Override
    public void onResume() {
        // The listener is active only from resume to pause, so changes made while paused are
        // picked up by the reload below.
        mSzac.addSzacSelectionChangedListener(this);

        List<String> selectedSzac = mSzac.getSelectedSzac();
        mParcelGrid.setSelectedColors(mSzac.getSelectedColors());
        // With nothing selected no search is posted, and the grid keeps whatever it shows.
        if (selectedSzac.size() > 0) {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler.post(mSearchRunnable);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        mSzac.removeSzacSelectionChangedListener(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A search still posted would run for a fragment that is gone.
        mHandler.removeCallbacks(mSearchRunnable);
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The pager can call this before onCreateView has set mForestInfo.
        if (mForestInfo != null) {
            if (isVisibleToUser && mSearchRunning) {
                mForestInfo.setProgressBarIndeterminateVisibility(true);
            } else {
                mForestInfo.setProgressBarIndeterminateVisibility(false);
            }
        }
    }

    @SuppressLint("NewApi")
    private void requestParcelData() {
        // Set before the task starts so that setUserVisibleHint sees the search while it runs.
        mSearchRunning = true;
        if (getUserVisibleHint())
            mForestInfo.setProgressBarIndeterminateVisibility(true);

        // The anonymous task holds a reference to this fragment until it finishes.
        AsyncTask<Void, Void, List<ParcelData>> asyncTask = new AsyncTask<Void, Void, List<ParcelData>>() {
            @Override
            protected List<ParcelData> doInBackground(Void... params) {
                List<Object> listObjects = new ArrayList<Object>();
                String cmd = "";
                try {
                    // The parent's selection is read on the background thread, at the time the
                    // task runs.
                    List<AcLok> acLoks = mSzac.getSelectedSzacData();

                    String szacIn = "";
                    // Builds a quoted, comma-separated list for the IN clause; locations 12 and 15
                    // give "12","15".
                    for (int i = 0; i < acLoks.size(); i++) {
                        szacIn = szacIn + "\"" + acLoks.get(i).getLok().toString() + "\"";
                        if (i < acLoks.size() - 1) szacIn = szacIn + ",";
                    }

                    String typSzac = "";
                    // The first selected location's type code picks the query for every selected
                    // location.
                    if ((acLoks != null) && (acLoks.size() > 0)) {
                        typSzac = acLoks.get(0).getTypSzac();
                    }

                    // An empty selection leaves typSzac empty, so it falls to the ac_udz_prj
                    // query.
                    if (typSzac.equals("S") || typSzac.equals("M")) {
                        cmd = "SELECT ac_lok.typ_szac,ac_swsp.gat_kod,ac_lok.lok,ac_swsp.s2a_kr,ac_swsp.s2b_kr,ac_swsp.wd,ac_swsp.s2,ac_swsp.s2b,ac_swsp.s3a,ac_swsp.s4,ac_swsp.m FROM ac_lok INNER JOIN ac_swsp ON ac_swsp.lok=ac_lok.lok AND ac_lok.lok IN(" + szacIn + ") ORDER BY ac_lok.lok";
                    } else {
                        cmd = "SELECT ac_lok.typ_szac,ac_udz_prj.gat_kod_o,ac_udz_prj.gat_kod_p,ac_udz_prj.s2a_kr_obl,ac_udz_prj.s2a_kr_prj,ac_udz_prj.s2b_kr_obl,ac_udz_prj.s2b_kr_prj,ac_lok.lok,ac_udz_prj.gat_kod FROM ac_lok INNER JOIN ac_udz_prj ON ac_udz_prj.lok=ac_lok.lok AND ac_lok.lok IN(" + szacIn + ") ORDER BY ac_lok.lok";
                    }
                    // This DAO only runs the raw query; the SQL itself chooses the tables.
                    Dao<AcUdzPrj, ?> dao = mForestInfo.getDb().getDao(AcUdzPrj.class);

                    GenericRawResults<Object> rawResults = dao.queryRaw(cmd,
                            new RawRowMapper<Object>() {
                                @Override
                                public Object mapRow(String[] columnNames, String[] resultColumns) {
                                    // Column 0 is ac_lok.typ_szac in both queries, and each
                                    // branch's indexes follow its own select list; "S" and "M" use
                                    // the first query's order and "Z" the second's.
                                    if (resultColumns[0] != null) {
                                        if (resultColumns[0].equals("S")) {
                                            AcSwsp item = new AcSwsp();
                                            item.setLok(ParseHelper.parseLong(resultColumns[2]));
                                            item.setGatKod(resultColumns[1]);
                                            item.setS2aKr(ParseHelper.parseInt(resultColumns[3]));
                                            item.setS2bKr(ParseHelper.parseInt(resultColumns[4]));
                                            item.setWd(ParseHelper.parseInt(resultColumns[5]));
                                            item.setS2(ParseHelper.parseInt(resultColumns[6]));
                                            item.setS2b(ParseHelper.parseInt(resultColumns[7]));
                                            item.setS3a(ParseHelper.parseInt(resultColumns[8]));
                                            item.setS4(ParseHelper.parseInt(resultColumns[9]));
                                            item.setM(ParseHelper.parseInt(resultColumns[10]));
                                            return item;
                                        } else if (resultColumns[0].equals("M")) {
                                            // Only location, species code and the two s2 values
                                            // are filled for this type; the remaining AcSwsp
                                            // fields are left unset.
                                            AcSwsp item = new AcSwsp();
                                            item.setLok(ParseHelper.parseLong(resultColumns[2]));
                                            item.setGatKod(resultColumns[1]);
                                            item.setS2aKr(ParseHelper.parseInt(resultColumns[3]));
                                            item.setS2bKr(ParseHelper.parseInt(resultColumns[4]));
                                            return item;
                                        } else if (resultColumns[0].equals("Z")) {
                                            AcUdzPrj item = new AcUdzPrj();
                                            item.setGatKodO(resultColumns[1]);
                                            item.setGatKodP(resultColumns[2]);
                                            item.setS2aKrObl(ParseHelper.parseInt(resultColumns[3]));
                                            item.setS2aKrPrj(ParseHelper.parseInt(resultColumns[4]));
                                            item.setS2bKrObl(ParseHelper.parseInt(resultColumns[5]));
                                            item.setS2bKrPrj(ParseHelper.parseInt(resultColumns[6]));
                                            item.setLok(ParseHelper.parseLong(resultColumns[7]));
                                            item.setGatKod(resultColumns[8]);
                                            return item;
                                        }
                                    }
                                    // A null or unrecognised type code maps to null, which the
                                    // instanceof checks below skip.
                                    return null;
                                }
                            }
                    );

                    // getResults reads every row into memory at once.
                    listObjects = rawResults.getResults();

                } catch (SQLException e) {
                    // The unchecked exception ends doInBackground, so onPostExecute does not run
                    // and mSearchRunning is not reset.
                    throw new RuntimeException("Database query error", e);
                }

                List<ParcelData> parcelVector = new ArrayList<ParcelData>();
                for (int i = 0; i < listObjects.size(); i++) {
                    if (listObjects.get(i) instanceof AcUdzPrj) {
                        AcUdzPrj item = (AcUdzPrj) listObjects.get(i);
                        ParcelData entity = new ParcelData();
                        entity.lok = item.getLok().toString();
                        // Both codes present and different give "A/B"; equal codes give "A"; if
                        // either is null the first code is used, possibly null.
                        entity.gat = ((item.getGatKodO() == null) || (item.getGatKodP() == null)
                                || (item.getGatKodO().equals(item.getGatKodP()))) ?
                                item.getGatKodO() : item.getGatKodO()
                                + "/"
                                + item.getGatKodP();
                        // Both values present give e.g. "3/5"; otherwise String.valueOf of the
                        // second value is used, which yields the text "null" when it is missing.
                        entity.s2ka = ((item.getS2aKrObl() == null) || (item.getS2aKrPrj() == null)) ?
                                String.valueOf(item.getS2aKrPrj()) : item.getS2aKrObl()
                                + "/"
                                + item.getS2aKrPrj();
                        entity.s2kb = ((item.getS2bKrObl() == null) || (item.getS2bKrPrj() == null)) ?
                                String.valueOf(item.getS2bKrPrj()) : item.getS2bKrObl()
                                + "/"
                                + item.getS2bKrPrj();
                        parcelVector.add(entity);
                    } else if (listObjects.get(i) instanceof AcSwsp) {
                        AcSwsp item = (AcSwsp) listObjects.get(i);
                        ParcelData entity = new ParcelData();
                        entity.lok = item.getLok().toString();
                        entity.gat = item.getGatKod();
                        // Unlike the paired branch, missing numbers here stay null rather than
                        // becoming the text "null".
                        entity.s2ka = (item.getS2aKr() == null) ? null : item.getS2aKr().toString();
                        entity.s2kb = (item.getS2bKr() == null) ? null : item.getS2bKr().toString();
                        entity.wd = (item.getWd() == null) ? null : item.getWd().toString();
                        entity.s2 = (item.getS2() == null) ? null : item.getS2().toString();
                        entity.s2b = (item.getS2b() == null) ? null : item.getS2b().toString();
                        entity.s3a = (item.getS3a() == null) ? null : item.getS3a().toString();
                        entity.s4 = (item.getS4() == null) ? null : item.getS4().toString();
                        entity.m = (item.getM() == null) ? null : item.getM().toString();
                        parcelVector.add(entity);
                    }
                }

                return parcelVector;
            }

            @Override
            protected void onPostExecute(List<ParcelData> rows) {
                // Runs on the main thread, where touching the adapter and activity is allowed.
                mParcelAdapter.clear();
                // Columns are reapplied because the selected type may have changed between
                // starting the query and now. A fragment that has left its activity gets none.
                updateColumns(getActivity());
                // Rows arrive ordered by location, as the query's ORDER BY sets.
                for (int i = 0; i < rows.size(); i++)
                    mParcelAdapter.add(rows.get(i));

                mSearchRunning = false;
                // The indicator is only touched while this tab is visible; setUserVisibleHint
                // handles the rest.
                if (getUserVisibleHint())
                    mForestInfo.setProgressBarIndeterminateVisibility(false);
            }
        };
        // On Honeycomb and later the thread pool is requested explicitly. Searches may overlap,
        // and each onPostExecute clears and refills the table, so the last task to finish sets
        // what is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }


}
