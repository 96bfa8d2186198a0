/*
 * Stores and reads record selections in two SQLite tables through the shared AMLDatabase
 * connection: one head row in mlas_selection per selection and one row per referenced id in
 * mlas_selection_integer_item. addSelection writes the head first, reads its new row id, then
 * writes the items under that id, while removal and clearing delete item rows before head rows.
 * Read methods join heads to their items and turn result rows into RecordSelectionInfo objects,
 * parsing the stored timestamp text with the same format used when writing it. Database errors are
 * rethrown as IllegalStateException, except in getSelection and getLastSelectionId, which log them
 * and return null.
 */
package pl.com.norveno.android.amldata;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import jsqlite.Database;
import jsqlite.Stmt;

public class JSqliteRecordSelectionService implements RecordSelectionService {

    private static final String TAG = JSqliteRecordSelectionService.class.getSimpleName();
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat DB_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Written as the search_type of every head row this class inserts.
     */
    private static final String ADDRESS_FOREST_SEARCH_TYPE = "address_forest_search";

    @Override
    public RecordSelectionInfo addSelection(RecordSelectionInfo selection, Collection<Long> referencedIds) {
        try {
            Database db = AMLDatabase.getInstance();
            // The caller's timestamp is kept when set, otherwise the current time is used, and the
            // same value goes into the returned object, so the result matches what was stored.
            Date selectionTimestamp = (selection.selectionTimestamp != null) ?
                    selection.selectionTimestamp : Calendar.getInstance().getTime();
            Long newSelectionId = insertSelectionHead(db, selection, selectionTimestamp);
            // With an empty collection only the head row is written.
            if (referencedIds.size() > 0) {
                insertSelectionItems(db, newSelectionId, referencedIds);
            }
            // Items count, search type and filters come back as null here, even though a search
            // type was stored with the head.
            return new RecordSelectionInfo(
                    newSelectionId, selection.referencedTable,
                    selection.referencedColumn, selection.referencedCrs,
                    selectionTimestamp, selection.description,
                    null, null, null);
        } catch (jsqlite.Exception ex) {
            Log.e(TAG, ex.toString());
            ex.printStackTrace();
            throw new IllegalStateException("jsqlite.Exception: " + ex.getMessage(), ex);
        }
    }

    @Override
    public RecordSelectionInfo getSelection() {
        try {
            AMLDatabase db = AMLDatabase.getInstance();
            // Without a WHERE clause every head comes back as one row with the count of its item
            // rows; the LEFT OUTER JOIN keeps heads that have no items, with a count of zero.
            Stmt selectStmt = db.prepare("SELECT head.selection_id, head.referenced_table, head.referenced_column, head.referenced_crs, head.selection_timestamp, head.description, COUNT(item.selection_id) AS items_count, head.search_type, head.search_filters FROM mlas_selection head LEFT OUTER JOIN mlas_selection_integer_item item ON item.selection_id = head.selection_id GROUP BY head.selection_id, head.referenced_table, head.referenced_column, head.selection_timestamp, head.description ;");
            try {
                // A closed database yields null, the same result as a query error or an empty
                // table.
                if (db.isOpened()) {
                    return getRecordSelectionInfoFromStmt(selectStmt, true);
                }
            } finally {
                // A failure to close is only logged, so it does not replace a value already being
                // returned.
                try {
                    selectStmt.close();
                } catch (jsqlite.Exception ex) {
                    Log.e(TAG, ex.toString());
                    ex.printStackTrace();
                }
            }
        } catch (jsqlite.Exception ex) {
            Log.e(TAG, ex.toString());
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Gathers column 0 from every row and keeps the latest timestamp. The remaining fields are
     * taken from the row with that timestamp, and null is returned when there are no rows.
     */
    private RecordSelectionInfo getRecordSelectionInfoFromStmt(Stmt selectStmt, boolean hasItemsCount) throws jsqlite.Exception {
        Date selectionTimestamp = null;
        List<Long> selectedIds = new ArrayList<>();
        String referencedTable = null, referencedColumn = null, description = null, searchType = null, searchFilters = null;
        int referencedCrs = 0;
        Integer itemsCount = null;
        while (selectStmt.step()) {
            try {
                Date rowTimestamp = DB_DATETIME_FORMAT.parse(selectStmt.column_string(4));
                // The strict less-than keeps the first row seen when two rows share the latest
                // timestamp.
                if (selectionTimestamp == null || selectionTimestamp.getTime() < rowTimestamp.getTime()) {
                    selectionTimestamp = rowTimestamp;
                    referencedTable = selectStmt.column_string(1);
                    referencedColumn = selectStmt.column_string(2);
                    referencedCrs = selectStmt.column_int(3);
                    description = selectStmt.column_string(5);
                    itemsCount = (hasItemsCount) ? selectStmt.column_int(6) : null;
                    searchType = selectStmt.column_string(7);
                    searchFilters = selectStmt.column_string(8);
                }
                // Ids are collected from every row, not only the newest, so with two heads the
                // array holds both ids while the other fields describe only the newer head.
                selectedIds.add(selectStmt.column_long(0));
            } catch (ParseException ex) {
                Log.e(TAG, ex.toString());
                // One unreadable stored timestamp aborts the whole read instead of skipping that
                // row.
                throw new IllegalStateException("ParseException: " + ex.getMessage(), ex);
            }
        }
        RecordSelectionInfo selectionInfo = null;
        if (!selectedIds.isEmpty()) {
            selectionInfo = new RecordSelectionInfo(
                    selectedIds.toArray(new Long[selectedIds.size()]),
                    referencedTable, referencedColumn,
                    referencedCrs, selectionTimestamp, description,
                    itemsCount, searchType,
                    searchFilters);
        }
        return selectionInfo;
    }

    /**
     * Builds one RecordSelectionInfo per row in result order, each with its own id and fields; a
     * row whose timestamp text cannot be parsed is left out after its stack trace is printed, so
     * the list can be shorter than the result set.
     */
    private List<RecordSelectionInfo> getRecordSelectionItemInfoFromStmt(Stmt selectStmt, boolean hasItemsCount) throws jsqlite.Exception {
        List<RecordSelectionInfo> selectionInfo = new ArrayList<RecordSelectionInfo>();
        while (selectStmt.step()) {
            try {
                selectionInfo.add(new RecordSelectionInfo(selectStmt.column_long(0),
                        selectStmt.column_string(1), selectStmt.column_string(2),
                        selectStmt.column_int(3), DB_DATETIME_FORMAT.parse(selectStmt.column_string(4)),
                        selectStmt.column_string(5), (hasItemsCount) ? selectStmt.column_int(6) : null,
                        selectStmt.column_string(7), selectStmt.column_string(8)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return selectionInfo;
    }

    @Override
    public Collection<RecordSelectionInfo> getSelectionList(int arodesIntNum) {
        try {
            AMLDatabase db = AMLDatabase.getInstance();
            // Only heads that have an item whose referenced_id equals the given number are
            // returned, oldest first; the number is written into the SQL text between quotes
            // rather than bound.
            Stmt selectStmt = db.prepare("SELECT head.selection_id, head.referenced_table, head.referenced_column, head.referenced_crs, head.selection_timestamp, head.description, COUNT(item.selection_id) AS items_count, head.search_type, head.search_filters FROM mlas_selection head LEFT OUTER JOIN mlas_selection_integer_item item ON item.selection_id = head.selection_id WHERE referenced_id='" + arodesIntNum + "'GROUP BY head.selection_id, head.referenced_table, head.referenced_column, head.selection_timestamp, head.description ORDER BY selection_timestamp;");
            try {
                // Passing false makes every entry's items count null, although the query computes
                // the count.
                return getRecordSelectionItemInfoFromStmt(selectStmt, false);
            } finally {
                // If closing fails, that exception reaches the outer handler and is rethrown as
                // IllegalStateException.
                selectStmt.close();
            }
        } catch (jsqlite.Exception ex) {
            Log.e(TAG, ex.toString());
            ex.printStackTrace();
            throw new IllegalStateException("jsqlite.Exception: " + ex.getMessage(), ex);
        }

    }

    @Override
    public void removeSelection(long selectionId) {
        try {
            Database db = AMLDatabase.getInstance();
            // Items go first, so if a later step fails the head survives without items rather than
            // items surviving without their head; an id with no rows deletes nothing and raises no
            // error.
            Stmt deleteItemsStmt = db.prepare("DELETE FROM mlas_selection_integer_item WHERE selection_id = ?;");
            try {
                deleteItemsStmt.bind(1, selectionId);
                deleteItemsStmt.step();
            } finally {
                deleteItemsStmt.close();
            }
            Stmt deleteHeadStmt = db.prepare("DELETE FROM mlas_selection WHERE selection_id = ?;");
            try {
                deleteHeadStmt.bind(1, selectionId);
                deleteHeadStmt.step();
            } finally {
                deleteHeadStmt.close();
            }
        } catch (jsqlite.Exception ex) {
            Log.e(TAG, ex.toString());
            ex.printStackTrace();
            throw new IllegalStateException("jsqlite.Exception: " + ex.getMessage(), ex);
        }
    }

    private void insertSelectionItems(Database db, Long newSelectionId, Collection<Long> referencedIds) throws jsqlite.Exception {
        // One prepared statement is reused for all ids; under INSERT OR REPLACE, a row that breaks
        // a uniqueness constraint replaces the existing row instead of failing.
        Stmt insertItemStmt = db.prepare("INSERT OR REPLACE INTO mlas_selection_integer_item (selection_id, referenced_id) VALUES (?, ?)");
        try {
            boolean isFirst = true;
            for (Long refId : referencedIds) {
                // The statement is fresh for the first id, so reset and clear_bindings run only
                // from the second id on, rewinding it after step and dropping the previous values.
                if (!isFirst) {
                    insertItemStmt.reset();
                    insertItemStmt.clear_bindings();
                }
                insertItemStmt.bind(1, newSelectionId);
                insertItemStmt.bind(2, refId);
                insertItemStmt.step();
                isFirst = false;
            }
        } finally {
            insertItemStmt.close();
        }
    }

    private Long insertSelectionHead(Database db, RecordSelectionInfo selection, Date selectionTimestamp) throws jsqlite.Exception {
        // search_filters is not among the inserted columns, and search_type always receives
        // ADDRESS_FOREST_SEARCH_TYPE.
        Stmt insertHeadStmt = db.prepare("INSERT INTO mlas_selection (referenced_table, referenced_column, referenced_crs, selection_timestamp, description, search_type) VALUES (?, ?, ?, ?, ?, ?);");
        try {
            insertHeadStmt.bind(1, selection.referencedTable);
            insertHeadStmt.bind(2, selection.referencedColumn);
            insertHeadStmt.bind(3, selection.referencedCrs);
            insertHeadStmt.bind(4, DB_DATETIME_FORMAT.format(selectionTimestamp));
            insertHeadStmt.bind(5, selection.description);
            insertHeadStmt.bind(6, ADDRESS_FOREST_SEARCH_TYPE);
            insertHeadStmt.step();
        } finally {
            insertHeadStmt.close();
        }
        // Read on the same connection after the insert statement is closed; null or zero is
        // treated as a failed insert.
        Long newSelectionId = JSqliteDatabaseHelper.selectLastInsertRowId(db);
        if ((newSelectionId == null) || ( newSelectionId == 0)) {
            throw new IllegalStateException("Illegal value of new selection row id=" + newSelectionId);
        }
        return newSelectionId;
    }

    @Override
    public void clearSelection() {
        String sqlSelection = "DELETE FROM mlas_selection";
        String sqlSelectionItems = "DELETE FROM mlas_selection_integer_item";
        try {
            Database db = AMLDatabase.getInstance();
            // Items are cleared before heads, the same order removeSelection uses; callers get
            // only a generic message, while the detail goes to the log.
            db.exec(sqlSelectionItems, null);
            db.exec(sqlSelection, null);
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Error while cleaning selection: " + e.getMessage());
            throw new IllegalStateException("Database error");
        }

    }

    @Override
    public Long getLastSelectionId() {
        Long lastSelectionId = null;
        try {
            Database db = AMLDatabase.getInstance();
            // A null instance is treated as not yet available: a warning is logged and null is
            // returned instead of an exception.
            if (db == null) {
                Log.w(TAG, "Too early to get db access");
            } else {
                Stmt selectStmt = null;
                try {
                    // Picks the newest head by timestamp text, which sorts chronologically given
                    // the stored format; an empty table leaves the result null, and a query error
                    // is only logged as a warning.
                    selectStmt = db.prepare("SELECT selection_id FROM mlas_selection ORDER BY selection_timestamp DESC LIMIT 1;");
                    if (selectStmt.step() && selectStmt.column_count() > 0) {
                        lastSelectionId = selectStmt.column_long(0);
                    }
                } finally {
                    if (selectStmt != null) {
                        selectStmt.close();
                    }
                }
            }
        } catch (jsqlite.Exception ex) {
            Log.w(TAG, ex.toString());
        }
        return lastSelectionId;
    }
}
