/*
 * Shows the coordinate reference systems from the spatial_ref_sys table of the vector database in
 * a searchable list, with the user's last-picked codes listed first and highlighted. Creating the
 * view and each change of the filter text both start a LoadEPSGFromDbTask. The task opens the
 * database on demand and builds a cursor in the background, then swaps it into the
 * CursorEPSGAdapter on the UI thread and closes the cursor it replaces. dbAccessLock is shared by
 * the loader and onDestroyView, so the database is not closed while a query runs. Picking a row
 * stores its code as the latest choice, reports it to the listener and dismisses the dialog.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.List;

import pl.com.norveno.android.libs.commons.epsg.BaseEPSGPickerDialog;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

@SuppressWarnings("ALL")
public class AllSupportedEPSGPickerDialog extends BaseEPSGPickerDialog {

    /**
     * Opens the database file at the path held by AppProperties at schema version 7; onCreate and
     * onUpgrade do nothing, so the helper creates and migrates no tables and reads only what the
     * file already holds.
     */
    private static class VectorDatabaseHelper extends SQLiteOpenHelper {
        public VectorDatabaseHelper(Context context) {
            super(context, AppProperties.getInstance().getVectorDbPath(), null, 7);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {

        }
    }

    public static final String EPSG_NAME_COLUMN = "ref_sys_name";
    public static final String EPSG_CODE_COLUMN = "srid";
    public static final String EPSG_PROJ4_COLUMN = "proj4text";
    public static final String EPSG_TABLE = "spatial_ref_sys";
    /**
     * CursorAdapter needs a column named _id, so srid is selected twice: once aliased as _id and
     * once under its own name for bindView and getCodeAtPosition.
     */
    private static final String[] COLUMNS = new String[]{EPSG_CODE_COLUMN + " AS _id", EPSG_CODE_COLUMN, EPSG_NAME_COLUMN};
    /**
     * Guards opening and closing db and swapping the adapter cursor; the loader holds it for its
     * whole query.
     */
    private final Object dbAccessLock = new Object();
    private CursorEPSGAdapter adapter;
    private FilterListener filterListener;
    /**
     * Codes as strings, loaded on the first background load that finds the field null and reused
     * afterwards for ordering and highlighting.
     */
    private List<String> lastPickedCodes;
    private SQLiteDatabase db;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created here because it needs a Context for its inflater and colours; it holds no cursor
        // until the first load finishes.
        adapter = new CursorEPSGAdapter(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        filterListener = new FilterListener();
        epsgFilterInput.addTextChangedListener(filterListener);
        listView.setAdapter(adapter);
        new LoadEPSGFromDbTask().execute();
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // -1 when the adapter has no cursor, which the check below treats as no pick; the dialog
        // is dismissed either way.
        int epsgCode = adapter.getCodeAtPosition(position);
        if (epsgCode > 0) {
            EPSGLastChoicePersister.setLastPickedCodeForAll(getActivity(), String.valueOf(epsgCode));
            if (null != mOnEpgsPickedListener) {
                mOnEpgsPickedListener.onEPSGPicked(epsgCode);
            }
        }
        dismiss();
    }

    @Override
    public void onDestroyView() {
        if (adapter.getCursor() != null) {
            adapter.getCursor().close();
        }
        synchronized (dbAccessLock) {
            if (db != null) {
                db.close();
                // Nulling db tells a later load to reopen it, which the load refuses once the
                // fragment is being removed.
                db = null;
            }
        }
        super.onDestroyView();
    }

    private class FilterListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each keystroke starts a separate load with the whole current text; whichever cursor
            // is swapped in last is the one shown.
            new LoadEPSGFromDbTask().execute(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /*
     * override bindView to change background of last picked epsgs
     */
    private class CursorEPSGAdapter extends CursorAdapter {
        private final LayoutInflater inflater;
        final int lastPickedBackgroundColor;
        final int transparentColor;

        public CursorEPSGAdapter(Context context) {
            super(context, null, 0);
            inflater = LayoutInflater.from(context);
            lastPickedBackgroundColor = context.getResources().getColor(R.color.last_picked_item_background);
            transparentColor = context.getResources().getColor(android.R.color.transparent);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            int codeColumnIdx = cursor.getColumnIndex(EPSG_CODE_COLUMN);
            int nameColumnIdx = cursor.getColumnIndex(EPSG_NAME_COLUMN);
            int code = cursor.getInt(codeColumnIdx);
            String name = cursor.getString(nameColumnIdx);
            String codeStr = String.valueOf(code);
            holder.epsgCode.setText(codeStr);
            holder.epsgName.setText(name);
            // Codes compare as strings, so a row is highlighted when its integer code printed in
            // decimal appears in the stored list.
            if ((null != lastPickedCodes) && (lastPickedCodes.contains(codeStr))) {
                view.setBackgroundColor(lastPickedBackgroundColor);
            } else {
                view.setBackgroundColor(transparentColor);
            }
        }

        /**
         * Moves the adapter's cursor to the clicked position and returns the srid there, reusing
         * codeColumnIdx to hold the value; returns -1 when there is no cursor yet.
         */
        public int getCodeAtPosition(int position) {
            Cursor cursor = adapter.getCursor();
            int codeColumnIdx = -1;
            if (cursor != null) {
                cursor.moveToPosition(position);
                codeColumnIdx = cursor.getColumnIndex(EPSG_CODE_COLUMN);
                codeColumnIdx = cursor.getInt(codeColumnIdx);
            }
            return codeColumnIdx;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The row layout comes from the base dialog; the holder kept as the tag lets bindView
            // skip findViewById on recycled rows.
            View view = inflater.inflate(LIST_VIEW_RESOURCE_ID, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.epsgCode = (TextView) view.findViewById(R.id.epsg_code);
            holder.epsgName = (TextView) view.findViewById(R.id.epsg_name);
            view.setTag(holder);
            return view;
        }

        private class ViewHolder {
            TextView epsgCode;
            TextView epsgName;
        }
    }

    private class LoadEPSGFromDbTask extends AsyncTask<String, Void, Cursor> {
        @Override
        protected void onPostExecute(Cursor newCursor) {
            synchronized (dbAccessLock) {
                // swapCursor hands back the previous cursor without closing it, so it is closed
                // here; a null result from the loader leaves the list empty.
                Cursor oldCursor = adapter.swapCursor(newCursor);
                if (oldCursor != null) {
                    oldCursor.close();
                }
            }
            onFoundEPSGs();
        }

        /**
         * Adds a prefix match on srid only when every argument is non-empty: each argument gets %
         * appended and ' srid LIKE ? AND ' is put before cond, so args {"21", "%21"} bind as
         * {"21%", "%21%"}. If an argument is empty or null, cond runs with no bound arguments.
         * Rows come sorted by srid.
         */
        private Cursor prepareCursor(String cond, String[] args) {
            boolean notEmpty = true;
            String[] filterCode =new String[args.length];
            for (int i=0; i<args.length; i++) {
                if (TextUtils.isEmpty(args[i])) {
                    notEmpty = false;
                    break;
                }
                filterCode[i] = args[i] + "%";
            }
            return notEmpty?
                    db.query(EPSG_TABLE, COLUMNS, (" srid LIKE ? AND " + cond), filterCode, null, null, EPSG_CODE_COLUMN) :
                    db.query(EPSG_TABLE, COLUMNS, cond, null, null, null, EPSG_CODE_COLUMN);
        }



        @Override
        protected Cursor doInBackground(String... params) {
            // Opening and querying happen under the same lock, so onDestroyView cannot close the
            // database between them.
            synchronized (dbAccessLock) {
                if (db == null) {
                    // A load still queued when the dialog is dismissed opens nothing again.
                    if (isRemoving() || getActivity() == null) {
                        return null;
                    }
                    VectorDatabaseHelper helper = new VectorDatabaseHelper(getActivity().getApplicationContext());
                    db = helper.getReadableDatabase();
                    if (db == null) {
                        return null;
                    }
                }
            // Only the first parameter is used; the initial load passes none, giving null, which
            // prepareCursor treats as no filter.
            String queryParam = (params.length > 0) ? (params[0]) : null;
            if (lastPickedCodes == null) {
                lastPickedCodes = EPSGLastChoicePersister.getLastPickedEPSGCodesForAll(getActivity());
            }
            Cursor queryCursor;
            // With stored choices the result is a MergeCursor: one cursor per last-picked code in
            // stored order, each matching only when the code starts with the typed text, then the
            // remaining rows in the last slot.
            if ((null != lastPickedCodes) && (!lastPickedCodes.isEmpty())) {
                StringBuilder notInSrids = new StringBuilder();
                notInSrids.append("(");
                Cursor[] suffixCursors = new Cursor[lastPickedCodes.size()+1];
                for (int i=0; i< lastPickedCodes.size(); i++) {
                    suffixCursors[i] = prepareCursor(EPSG_CODE_COLUMN + " = " + lastPickedCodes.get(i), new String[] {queryParam});
                    if (i > 0) {
                        notInSrids.append(",");
                    }
                    notInSrids.append(lastPickedCodes.get(i));
                }
                notInSrids.append(")");
                // AND binds tighter than OR, so for text 21 this matches rows whose srid starts
                // with 21, is above zero and is not a stored code, or whose name contains 21 and
                // whose srid is above zero.
                Cursor mainCursor = prepareCursor(EPSG_CODE_COLUMN + " > 0 AND "
                        + EPSG_CODE_COLUMN + " NOT IN " + notInSrids.toString()
                        + " OR " + EPSG_NAME_COLUMN + " LIKE ? AND " + EPSG_CODE_COLUMN + " > 0 ",
                        new String[] {queryParam, "%" + queryParam});
                suffixCursors[suffixCursors.length-1] = mainCursor;
                queryCursor = new MergeCursor(suffixCursors);
            } else {
                // Without stored choices one cursor is returned: with text, rows whose srid starts
                // with it or whose name contains it, both limited to srid above zero; without
                // text, every row with srid above zero.
                queryCursor = !TextUtils.isEmpty(queryParam) ?
                        prepareCursor(EPSG_CODE_COLUMN + " > 0 OR "
                                + EPSG_NAME_COLUMN + " LIKE ? AND " + EPSG_CODE_COLUMN + " > 0 ",
                                new String[] {queryParam, "%" + queryParam}) :
                        prepareCursor(EPSG_CODE_COLUMN + " > 0 ", new String[] {queryParam});

            }
            return queryCursor;
            }
        }
    }
}
