/*
 * Shows the orders linked to the current arod (mForestInfo.getArod()) in an upper grid, filtered
 * by an insertion-date range from two date pickers, and the positions of the selected orders in a
 * lower grid. onCreateView builds both grids and adapters, restores the date filters from the
 * activity's search filters, does the first order load, and only then attaches text watchers so
 * that later date edits clear selections and reload. requestZlecData queries orders on a
 * background task, restores selection when it finishes and, if any order is selected, calls
 * requestZlecPozData for the positions. Clicking an order toggles it and reloads positions, and a
 * context menu on position rows either opens a note screen or stores a note directly.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.ord;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.OrderFragments;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.DatePicker;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZlcOdb;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZlcPozOdb;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class OrdZlecFragment extends Fragment {

    /**
     * Assigned in onCreateView; every query, filter lookup and note action goes through it, so
     * none of them may run before the view is created.
     */
    private ForestInfoActivity mForestInfo = null;

    private DatePicker mDateFrom;
    private DatePicker mDateTo;

    private TableGridView mZlecGrid;
    /**
     * Row ids of this adapter are order numbers as strings; the same strings are what
     * toggleRowSelection stores and what the position query receives as its IN list.
     */
    private TableGridView.TableGridAdapter<RnZlcOdb> mZlecAdapter = null;

    private TableGridView mZlecPozGrid;
    private TableGridView.TableGridAdapter<RnZlcPozOdb> mZlecPozAdapter = null;

    /**
     * Order numbers remembered from the grid in onResume and re-applied after each order reload;
     * the date watchers empty it so a new date range starts with nothing selected.
     */
    ArrayList<String> selected = new ArrayList<String>();
    /**
     * Kept as fields so onDetach can remove exactly the instances that onCreateView registered.
     */
    TextWatcher dateFrom;
    TextWatcher dateTo;

    @Override
    public void onResume() {
        super.onResume();
        // onResume follows onCreateView in the fragment lifecycle, so mZlecGrid is already set
        // here.
        selected = mZlecGrid.getSelectedRows();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Without a container the fragment shows no UI, so it returns before any view field or
        // adapter is created.
        if (container == null) {
            return null;
        }

        mForestInfo = (ForestInfoActivity) getActivity();

        View view = inflater.inflate(R.layout.forestinfo_ord_zest_zlec,
                container, false);

        ((TextView) view.findViewById(R.id.forestinfo_upper_table_title))
                .setText(R.string.forestinfo_ord_zlec_title);
        mDateFrom = (DatePicker) view
                .findViewById(R.id.forestinfo_filter_ord_date_from);
        mDateTo = (DatePicker) view
                .findViewById(R.id.forestinfo_filter_ord_date_to);

        mZlecGrid = (TableGridView) view
                .findViewById(R.id.forestinfo_upper_table);
        mZlecGrid.setHeaderContainer((ViewGroup)view
                .findViewById(R.id.forestinfo_upper_table_header));

        // Increment mode in the order grid and selected mode in the position grid only affect how
        // rows are coloured; selection of orders is handled by toggleRowSelection.
        mZlecGrid.setRowColorMode(TableGridView.ROW_COLOR_MODE_INCREMENT);
        // obsluga klikniecia na liste zlecen, przeladowanie danych listy poz.
        mZlecGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                // getNrZlc must be non-null here, because its toString becomes the row id used for
                // selection.
                RnZlcOdb zlec = (RnZlcOdb) mZlecGrid
                            .getItemAtPosition(position);
                String rowId = zlec.getNrZlc().toString();
                // Toggling adds or removes this order from the selection, which may leave the
                // selection empty.
                mZlecGrid.toggleRowSelection(rowId);

                // Copies the order grid's selection colours into the position grid, which uses
                // ROW_COLOR_MODE_SELECTED, so positions can be coloured to match the orders they
                // belong to.
                mZlecPozGrid.setSelectedColors(mZlecGrid.getSelectedColors());

                // Reloads positions for the whole current selection, not just the clicked order.
                requestZlecPozData();
            }
        });

        mZlecAdapter = mZlecGrid.new TableGridAdapter<RnZlcOdb>(
                mForestInfo)
        {
            @Override
            protected String[] prepareData(RnZlcOdb el)
            {
                // Five cells in the same order as the columns set below. A null number or date
                // gives a null cell, and the name joins both parts with a space, so nazwa1 "A"
                // with a null nazwa2 gives "A ".
                String[] data = new String[5];
                data[0] = (el.getNrZlc() != null) ? el.getNrZlc()
                        .toString() : null;
                data[1] = (el.getInsDat() instanceof Date) ? DateFormat
                        .format("yyyy-MM-dd", el.getInsDat()).toString()
                        : null;
                data[2] = (el.getUpdDat() instanceof Date) ? DateFormat
                        .format("yyyy-MM-dd", el.getUpdDat()).toString()
                        : null;
                data[3] = (el.getNazwa1() != null ? el.getNazwa1() : "") + " "
                        + (el.getNazwa2() != null ? el.getNazwa2() : "");
                data[4] = el.getExpFl();
                return data;
            };

            @Override
            protected String getItemId(RnZlcOdb item)
            {
                // Same key as the click handler uses, so adapter ids and selected rows match.
                return item.getNrZlc().toString();
            };
        };

        // Five columns with fixed widths, matching the five cells from prepareData.
        mZlecAdapter.setColumns(new TableGridView.TableGridColumn[] {
                new TableGridView.TableGridColumn(getString(
                        R.string.forestinfo_ord_zlec_nr_zlc), 120),
                new TableGridView.TableGridColumn(getString(
                        R.string.forestinfo_ord_zlec_ins_dat), 110),
                new TableGridView.TableGridColumn(getString(
                        R.string.forestinfo_ord_zlec_upd_dat), 110),
                new TableGridView.TableGridColumn(
                        getString(R.string.forestinfo_ord_zlec_nazwa), 110),
                new TableGridView.TableGridColumn(
                        getString(R.string.forestinfo_ord_zlec_exp_fl), 60) });

        ((TextView) view.findViewById(R.id.forestinfo_lower_table_title))
                .setText(R.string.forestinfo_ord_zlec_poz_title);
        mZlecPozGrid = (TableGridView) view
                .findViewById(R.id.forestinfo_lower_table);
        mZlecPozGrid.setHeaderContainer((ViewGroup)view
                .findViewById(R.id.forestinfo_lower_table_header));

        mZlecPozGrid.setRowColorMode(TableGridView.ROW_COLOR_MODE_SELECTED);
        mZlecPozAdapter = mZlecPozGrid.new TableGridAdapter<RnZlcPozOdb>(
                mForestInfo)
        {
            @Override
            protected String[] prepareData(RnZlcPozOdb el)
            {
                // Six cells matching the six position columns; null plan position or quantity give
                // null cells, the other fields are shown as they are.
                String[] data = new String[6];
                data[0] = (el.getPlanPos() != null) ? el.getPlanPos()
                        .toString() : null;
                data[1] = el.getMeasureCd();
                data[2] = el.getActivityCd();
                data[3] = (el.getIlosc() != null) ? el.getIlosc().toString()
                        : null;
                data[4] = el.getUnitCd();
                data[5] = el.getUwaga();
                return data;
            };

            @Override
            protected String getItemId(RnZlcPozOdb item)
            {
                // Positions are keyed by their order number, not by a position field, so every
                // position of one order has the same id.
                return item.getNrZlc().toString();
            }

        };

        mZlecPozAdapter.setColumns(new TableGridView.TableGridColumn[] {
                new TableGridView.TableGridColumn(getString(
                        R.string.forestinfo_ord_zlec_poz_plan_pos), 110),
                new TableGridView.TableGridColumn(getString(
                        R.string.forestinfo_ord_zlec_poz_measure), 110),
                new TableGridView.TableGridColumn(getString(
                        R.string.forestinfo_ord_zlec_poz_activity), 110),
                new TableGridView.TableGridColumn(getString(
                        R.string.forestinfo_ord_zlec_poz_ilosc), 50),
                new TableGridView.TableGridColumn(getString(
                        R.string.forestinfo_ord_zlec_poz_unit), 50),
                new TableGridView.TableGridColumn(getString(
                        R.string.forestinfo_ord_zlec_poz_uwaga), 100) });

        // The context menu is registered only on the position grid, so the menu's row index in
        // onContextItemSelected always refers to mZlecPozAdapter.
        registerForContextMenu(mZlecPozGrid);

        // inicjowanie pol
        loadFilters();
        // Both watchers act only in afterTextChanged and are attached after the initial load, so
        // restoring the filter text in loadFilters does not trigger an extra reload.
        dateFrom = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Clears the remembered selection and both grids' selections before reloading, so
                // orders from the old date range cannot stay selected. Because onPostExecute only
                // loads positions when something is selected, the position grid is not reloaded
                // here.
                OrdZlecFragment.this.selected.clear();
                mZlecGrid.getSelectedRows().clear();
                mZlecPozGrid.clearChoices();
                mZlecPozGrid.getSelectedRows().clear();
                mZlecPozGrid.clearChoices();
                requestZlecData();
            }
        };

        dateTo = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same reset and reload as for the from date, so a change to either bound gives
                // the same result.
                OrdZlecFragment.this.selected.clear();
                mZlecGrid.getSelectedRows().clear();
                mZlecPozGrid.clearChoices();
                mZlecPozGrid.getSelectedRows().clear();
                mZlecPozGrid.clearChoices();
                requestZlecData();
            }
        };

        // One explicit initial load; the watchers registered next only react to later edits.
        requestZlecData();
        mDateFrom.addTextChangedListener(dateFrom);
        mDateTo.addTextChangedListener(dateTo);

        return view;
    }



    /**
     * Each search-filter value is a list, and only its first element is used as the picker text.
     * This runs before the watchers are added, so setting the text starts no query.
     */
    private void loadFilters() {

        if (mForestInfo.getSearchFilters().get("ins_datTo") != null){
            mDateTo.setText((CharSequence) ((ArrayList) mForestInfo.getSearchFilters().get("ins_datTo")).get(0));
        }
        if (mForestInfo.getSearchFilters().get("ins_datFrom") != null){
            mDateFrom.setText((CharSequence) ((ArrayList) mForestInfo.getSearchFilters().get("ins_datFrom")).get(0));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Uses the activity's inflater so the shared table menu resource supplies both note
        // actions.
        MenuInflater menuInflater = mForestInfo.getMenuInflater();
        menuInflater.inflate(R.menu.forestinfo_menu_table, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        // Context item selections are offered to fragments in turn; a fragment that is not visible
        // returns false so the event passes on to the fragment the user is looking at.
        if(this.getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int index = info.position;
            // The first action passes the forest address, arod id, database path and the
            // position's order number, plan position and activity code to the OrderFragments
            // activity, which takes over note entry.
            if (item.getItemId() == R.id.forestinfo_menu_add_note) {
                Intent intent = new Intent(getActivity(), OrderFragments.class);
                intent.putExtra("addressForest", mForestInfo.getArod().getAddressForest());
                intent.putExtra("addressForestId", mForestInfo.getArod().getId());
                intent.putExtra("dbPath", mForestInfo.getDb().getPath());
                intent.putExtra("nrZlec", mZlecPozAdapter.getItem(index).getNrZlc());
                intent.putExtra("planPos", mZlecPozAdapter.getItem(index).getPlanPos());
                intent.putExtra("activityCd", mZlecPozAdapter.getItem(index).getActivityCd());
                startActivity(intent);
            }
            else if (item.getItemId() == R.id.forestinfo_menu_add_note_without_comment){
                // Opens its own helper on the same database file as the activity, with schema
                // version 17, only to get a DAO for the raw query below.
                DatabaseOpenHelper dbo = new DatabaseOpenHelper(mForestInfo.getDb().getPath(), 17);
                Dao<FObjectMeasures, Integer> dao = null;
                try {
                    dao = dbo.getDao(FObjectMeasures.class);
                    // Finds the measure code and plan type for this position. The join compares
                    // the 9-character plan_pos with the last nine characters of
                    // f_object_measures.plan_pos (a 12-character value yields characters 4 to 12).
                    // The first row gives planDao[0] as measure_cd and planDao[1] as plan_type_cd.
                    String[] planDao = dao
                            .queryRaw(
                                    "SELECT rn_zlc_poz_odb.measure_cd,f_object_measures.plan_type_cd "
                                            + "FROM rn_zlc_poz_odb "
                                            + "LEFT JOIN rn_zlc_odb ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc "
                                            + "LEFT JOIN f_object_measures ON rn_zlc_poz_odb.plan_pos= SUBSTR(f_object_measures.plan_pos, LENGTH(f_object_measures.plan_pos)-8,9) WHERE rn_zlc_poz_odb.nr_zlc LIKE ?"
                                            + " AND rn_zlc_poz_odb.arodes_int_num=?"
                                            + " AND rn_zlc_poz_odb.activity_cd LIKE ?"
                                            + " AND rn_zlc_poz_odb.plan_pos=?",
                                    String.valueOf(mZlecPozAdapter.getItem(index).getNrZlc()),
                                    String.valueOf(mForestInfo.getArod().getId()),
                                    String.valueOf(mZlecPozAdapter.getItem(index).getActivityCd()),
                                    String.valueOf(mZlecPozAdapter.getItem(index).getPlanPos())).getFirstResult();
                    NotesDatabase db = new NotesDatabase(getActivity());
                    // The note is stamped with today's date as yyyy-MM-dd, an empty string as the
                    // fourth argument, and the text returned by getNoteWithoutRemarks.
                    Date date = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    // The notes database is opened just for this insert and closed right after it.
                    db.open();
                    db.addNoteToOrder(mForestInfo.getArod().getAddressForest(), db.getNoteWithoutRemarks(), sdf.format(date), "", String.valueOf(mZlecPozAdapter.getItem(index).getPlanPos()), planDao[1], planDao[0], mZlecPozAdapter.getItem(index).getActivityCd(), mZlecPozAdapter.getItem(index).getNrZlc());
                    db.close();
                    Toast.makeText(getActivity(), getString(R.string.note_for_order) + " " + mZlecPozAdapter.getItem(index).getActivityCd() + getString(R.string.note_for_order_second) + " " + mZlecPozAdapter.getItem(index).getNrZlc(), Toast.LENGTH_LONG).show();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

            }
            // Any item counts as handled while this fragment is visible, even ids that match
            // neither note action.
            return true;
        }
        return false;
    }


    @SuppressLint("NewApi")
    private void requestZlecData() {
        // Turned off again at the end of onPostExecute.
        mForestInfo.setProgressBarIndeterminateVisibility(true);
        AsyncTask<Void, Void, List<RnZlcOdb>> zlecLoadTask = new AsyncTask<Void, Void, List<RnZlcOdb>>()
                {
                    @Override
                    protected List<RnZlcOdb> doInBackground(Void... args)
                    {
                        try
                        {
                            // Parameters are filled in placeholder order: arod id first, then
                            // getDateCondition adds the from and to dates while the SQL string is
                            // being built, so every "?" keeps its matching value.
                            List<String> queryArgs = new ArrayList<String>();
                            queryArgs.add(mForestInfo.getArod().getId()
                                    .toString());

                            // The INNER JOIN keeps only orders with at least one position for this
                            // arod. GROUP BY over all selected columns turns an order with several
                            // positions into one row, and rows are sorted by insertion date.
                            return mForestInfo
                                    .getDb()
                                    .getDao(RnZlcOdb.class)
                                    .queryRaw(
                                            "SELECT rn_zlc_odb.nr_zlc,rn_zlc_odb.ins_dat,rn_zlc_odb.upd_dat,rn_zlc_odb.nazwa_1,rn_zlc_odb.nazwa_2,rn_zlc_odb.exp_fl FROM rn_zlc_odb INNER JOIN rn_zlc_poz_odb ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc WHERE rn_zlc_poz_odb.arodes_int_num=?"
                                                    + getDateCondition(queryArgs)
                                                    +" GROUP BY rn_zlc_odb.nr_zlc,rn_zlc_odb.ins_dat,rn_zlc_odb.upd_dat,rn_zlc_odb.nazwa_1,rn_zlc_odb.nazwa_2,rn_zlc_odb.exp_fl ORDER BY rn_zlc_odb.ins_dat",

                                            new RawRowMapper<RnZlcOdb>()
                                            {
                                                @Override
                                                public RnZlcOdb mapRow(
                                                        String[] columnNames,
                                                        String[] resultColumns)
                                                {

                                                    // The indexes follow the SELECT column order:
                                                    // number, insertion date, update date, both name
                                                    // parts, export flag.
                                                    RnZlcOdb zlc = new RnZlcOdb();
                                                    zlc.setNrZlc(ParseHelper
                                                            .parseLong(resultColumns[0]));
                                                    zlc.setInsDat(ParseHelper
                                                            .parseDate(resultColumns[1]));
                                                    zlc.setUpdDat(ParseHelper
                                                            .parseDate(resultColumns[2]));
                                                    zlc.setNazwa1(resultColumns[3]);
                                                    zlc.setNazwa2(resultColumns[4]);
                                                    zlc.setExpFl(resultColumns[5]);
                                                    return zlc;
                                                }
                                            },

                                            queryArgs.toArray(new String[queryArgs.size()])).getResults();
                        }
                        catch (SQLException e)
                        {
                            // Checked SQL errors are rethrown unchecked from the worker thread, so
                            // onPostExecute never runs with a partial list.
                            throw new RuntimeException("Database query error", e);
                        }
                    }

                    // dodaje warunki dat jako parametry zapytania
                    private String getDateCondition(List<String> queryArgs) {
                        // Empty pickers add nothing. With only the from date filled, the result is
                        // " AND rn_zlc_odb.ins_dat>=?" and queryArgs gains one entry; with both
                        // filled, both bounds are inclusive and the from value comes before the to
                        // value.
                        StringBuilder sb = new StringBuilder();
                        if (! StringUtils.isNullOrEmpty(mDateFrom.getText().toString())) {
                            sb.append(" AND ").append("rn_zlc_odb").append('.').append("ins_dat").append(">=?");
                            queryArgs.add(mDateFrom.getText().toString());
                        }
                        if (! StringUtils.isNullOrEmpty(mDateTo.getText().toString())) {
                            sb.append(" AND ").append("rn_zlc_odb").append('.').append("ins_dat").append("<=?");
                            queryArgs.add(mDateTo.getText().toString());
                        }
                        return sb.toString();
                    }

                    @Override
                    protected void onPostExecute(List<RnZlcOdb> items)
                    {
                        // The adapter and the grid selection are reset before the rows are
                        // refilled, so selection is rebuilt only from the rules below.
                        mZlecAdapter.clear();
                        mZlecGrid.setSelectedRows(new ArrayList<String>());
                        for (int i = 0; i < items.size(); i++)
                            mZlecAdapter.add(items.get(i));
                        // For each order, any "zlecNumber" search-filter conditions are checked
                        // with compare, and matching rows are marked through
                        // toggleRowSelectionSelected. Orders listed in the remembered selected
                        // list are then marked the same way, and the colours are copied to the
                        // position grid after each row.
                        for (RnZlcOdb r:items) {
                            if (mForestInfo.getSearchFilters().containsKey("zlecNumber")) {
                                for (String trueNr : (ArrayList<String>) (ArrayList) mForestInfo.getSearchFilters().get("zlecNumber")) {
                                    if (compare(r.getNrZlc(), trueNr))
                                        mZlecGrid.toggleRowSelectionSelected(String.valueOf(r.getNrZlc()));
                                }
                                mZlecPozGrid.setSelectedColors(mZlecGrid.getSelectedColors());
                            }
                            for (String item : selected) {
                                if (item.equals(r.getNrZlc().toString()))
                                    mZlecGrid.toggleRowSelectionSelected(String.valueOf(r.getNrZlc()));
                            }
                            mZlecPozGrid.setSelectedColors(mZlecGrid.getSelectedColors());
                        }

                        // zaznaczenie pierwszej kolejnosci, jesli jest nie zaznaczona
                        if (items.size() == 1)
                        {
                            String rowId = items.get(0).getNrZlc()
                                    .toString();
                            if (!mZlecGrid.getSelectedRows().contains(rowId)) {
                                mZlecGrid.toggleRowSelection(rowId);
                                mZlecPozGrid.setSelectedColors(mZlecGrid.getSelectedColors());
                            }
                        }

                        mForestInfo.setProgressBarIndeterminateVisibility(false);
                        // Positions are only requested when at least one order is selected;
                        // otherwise the position grid keeps its current rows.
                        if (mZlecGrid.getSelectedRows().size() > 0)
                            requestZlecPozData();
                    }
                };

        // From Honeycomb on, execute() runs tasks one after another, so the thread pool executor
        // lets order and position loads run side by side; older versions already run them in
        // parallel through execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            zlecLoadTask
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            zlecLoadTask.execute();
    }

    @Override
    public void onDetach() {
        // Removes the watchers from onCreateView so date pickers kept after detach cannot reload
        // through a detached fragment.
        mDateFrom.removeTextChangedListener(dateFrom);
        mDateTo.removeTextChangedListener(dateTo);
        super.onDetach();
    }

    /**
     * After all double quotes are removed, trueNr has a two-letter operator followed by digits.
     * For "\"GE123\"" (length 7) the stripped text is "GE123", substring(2, 5) gives 123 and the
     * operator is "GE", so orders numbered 123 or higher match. An unknown operator gives false,
     * and a non-numeric remainder throws NumberFormatException.
     */
    private boolean compare(Long mNrZlc, String trueNr) {
        long nr = Long.parseLong(trueNr.replace("\"", "").substring(2, trueNr.length()-2));
        String warunek = trueNr.replace("\"", "").substring(0, 2);

        return (
                (warunek.equalsIgnoreCase("EQ") && mNrZlc == nr) ||
                (warunek.equalsIgnoreCase("GE") && mNrZlc >= nr) ||
                (warunek.equalsIgnoreCase("LE") && mNrZlc <= nr) ||
                (warunek.equalsIgnoreCase("LT") && mNrZlc <  nr) ||
                (warunek.equalsIgnoreCase("GT") && mNrZlc >  nr)
        );
    }


    @SuppressLint("NewApi")
    private void requestZlecPozData()
    {
        // Shares the progress indicator with the order load; whichever task finishes last decides
        // the final state.
        mForestInfo.setProgressBarIndeterminateVisibility(true);
        AsyncTask<Void, Void, List<RnZlcPozOdb>> zlecPozLoadTask = new AsyncTask<Void, Void, List<RnZlcPozOdb>>()
        {

            @Override
            protected List<RnZlcPozOdb> doInBackground(Void... args)
            {
                try
                {
                    // Fetches positions whose order number is in the grid's current selection and
                    // whose arodes_int_num is the current arod, through ORMLite's query builder
                    // and not raw SQL.
                    return mForestInfo
                            .getDb()
                            .getDao(RnZlcPozOdb.class)
                            .queryBuilder()
                            .where()
                            .in("nr_zlc",
                                    mZlecGrid.getSelectedRows())
                            .and()
                            .eq("arodes_int_num",
                                    mForestInfo.getArod().getId()).query();
                }
                catch (SQLException e)
                {
                    // Rethrown unchecked, the same way as in the order load.
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<RnZlcPozOdb> items)
            {
                // zaladuj dane do grida
                mZlecPozAdapter.clear();
                // Replaces the grid contents with the new list; an empty list leaves the position
                // grid empty.
                for (int i = 0; i < items.size(); i++)
                    mZlecPozAdapter.add(items.get(i));
                mForestInfo.setProgressBarIndeterminateVisibility(false);
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            zlecPozLoadTask
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            zlecPozLoadTask.execute();

    }

}
