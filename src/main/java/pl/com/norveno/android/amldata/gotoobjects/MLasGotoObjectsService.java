/*
 * Stores and reads "goto" objects in the AMLDatabase SpatiaLite database, keeping one geometry
 * table per MLasGotoObjectType and a selection table that names the currently selected object by
 * id and type. Most methods build SQL text, hold the AMLDatabase lock, prepare a jsqlite Stmt,
 * bind parameters, step and close the statement, then release the lock. jsqlite failures become
 * IllegalStateException, except in the two count methods, which log the error and return 0.
 * Geometry is written as WKB and transformed to the WGS84 SRID on insert. Reads fetch it with
 * AsBinary, and readObjectFromStatement turns the row into an MLasGotoObject, relying on a fixed
 * column order that every SELECT here produces.
 */
package pl.com.norveno.android.amldata.gotoobjects;

import android.util.Log;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

/**
 * Holds no per-instance state, so the singleton and the static getAllObjects share nothing except
 * the static constants below.
 */
public class MLasGotoObjectsService
{

    private static final boolean DEBUG = false;
    
    private static final String TAG = MLasGotoObjectsService.class.getSimpleName();
    
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static MLasGotoObjectsService instance = null;

    /**
     * Selection table: updates to it have no WHERE clause and reads take the first row, so it is
     * expected to hold exactly one row.
     */
    private static final String SELECTION_TABLE_NAME = "mlas_goto_config";

    /**
     * Column names shared by every per-type table; the selection table uses KEY_SELECTED_ID and
     * KEY_SELECTED_TYPE instead.
     */
    private static final String KEY_ID = "PK_UID";
    private static final String KEY_SELECTED_ID = "selected_goto_object_id";
    /**
     * Holds the enum constant name written by toString and read back with
     * MLasGotoObjectType.valueOf, so any other text there makes reads throw.
     */
    private static final String KEY_SELECTED_TYPE = "type";
    private static final String KEY_TIMESTAMP = "create_timestamp";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_VISIBLE = "visible";
    private static final String KEY_OBJECT_NUMBER = "object_number";

    /**
     * Used both to write create_timestamp and to parse it back. The fixed-width, zero-padded
     * fields make text order match time order, which the ORDER BY in getAllObjects relies on.
     * Locale.ENGLISH keeps the digits ASCII whatever the device locale.
     */
    private static final SimpleDateFormat DB_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",Locale.ENGLISH);
    
    
    private MLasGotoObjectsService(){}
    
    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public synchronized static MLasGotoObjectsService getInstance() {
        if (instance == null){
            instance = new MLasGotoObjectsService();
        }
        return instance;
    }

    /**
     * Clears the selection first, then empties every type table, all in one hold of the lock. A
     * failure stops the loop, and tables already emptied stay empty because no transaction is
     * opened here.
     */
    public void deleteAllObjects(){
        AMLDatabase.acquireLock();
        AMLDatabase db = AMLDatabase.getInstance();
        try {
            // Uses the private overload because this method already holds the lock and the
            // database handle.
            setSelectedObjectId(db, null);
            String sql;
            for(MLasGotoObjectType type : MLasGotoObjectType.values()){
                sql = "DELETE FROM " + type.tableName + ";";
                db.exec(sql, null);
            }
        } catch (jsqlite.Exception ex) {
            throw new IllegalStateException("deleteAllObjects - JSqliteException: " + ex.getMessage(), ex);
        } finally {
            AMLDatabase.releaseLock();
        }
    }

    /**
     * Deletes one row, picking the table from the selection's type and the row from its id. The
     * selection table is not touched, so it can still name the deleted object afterwards.
     */
    public void deleteObject(MLasGotoObjectSelection selectedObject) {
        String sql;

        sql = "DELETE FROM " + selectedObject.type.tableName + " WHERE " + KEY_ID + "= ?; ";
        
        AMLDatabase.acquireLock();
        AMLDatabase db = AMLDatabase.getInstance();
        try {
            Stmt st = db.prepare(sql);
            try {
                // selectedObject.id must be non-null; it is unboxed here.
                st.bind(1, selectedObject.id.intValue());
                st.step();
            } finally {
                st.close();
            }
        } catch (jsqlite.Exception ex) {
            throw new IllegalStateException("deleteObject - JSqliteException: " + ex.getMessage(), ex);
        } finally {
            AMLDatabase.releaseLock();
        }

    }

    /**
     * Sums the visible rows across all type tables in a single query. With two types stored in
     * tables a and b it runs "SELECT (SELECT count(*) FROM a WHERE visible = 1)+(SELECT count(*)
     * FROM b WHERE visible = 1)". Because errors are logged and 0 is returned, a result of 0 can
     * also mean the query failed.
     */
    public int getVisibleObjectsCount()
    {
        StringBuilder querySB = new StringBuilder();

        querySB.append("SELECT ");

        for(int i=0; i< MLasGotoObjectType.values().length;i++)
        {
            querySB.append('(');
            querySB.append("SELECT count(*) FROM ").append(MLasGotoObjectType.values()[i].tableName).append(" WHERE ");
            querySB.append(KEY_VISIBLE).append(" = 1");
            querySB.append(')');
            // Appends '+' only between terms, so the expression never ends with a dangling
            // operator.
            if (i < MLasGotoObjectType.values().length-1) {
                querySB.append('+');
            }
        }

        AMLDatabase.acquireLock();
        try
        {
            Stmt st = AMLDatabase.getInstance().prepare(querySB.toString());
            try
            {
                if (st.step())
                {
                    return st.column_int(0);
                }
            }
            finally
            {
                st.close();
            }
        }
        catch (jsqlite.Exception ex)
        {
            Log.e(TAG, "Error counting goto objects");
        }
        finally
        {
            AMLDatabase.releaseLock();
        }

        return 0;
    }

    /**
     * Same summed sub-select query as getVisibleObjectsCount, without the visibility filter; 0 is
     * also returned on error.
     */
    public int getAllObjectsCount()
    {
        StringBuilder querySB = new StringBuilder();

        querySB.append("SELECT ");

        for(int i=0; i< MLasGotoObjectType.values().length;i++)
        {
            querySB.append('(');
            querySB.append("SELECT count(*) FROM ").append(MLasGotoObjectType.values()[i].tableName);
            querySB.append(')');
            if (i < MLasGotoObjectType.values().length-1) {
                querySB.append('+');
            }
        }

        AMLDatabase.acquireLock();
        try
        {
            Stmt st = AMLDatabase.getInstance().prepare(querySB.toString());
            try
            {
                if (st.step())
                {
                    return st.column_int(0);
                }
            }
            finally
            {
                st.close();
            }
        }
        catch (jsqlite.Exception ex)
        {
            Log.e(TAG, "Error counting goto objects");
        }
        finally
        {
            AMLDatabase.releaseLock();
        }

        return 0;
    }

    /**
     * Returns null when no row has the selection's id. The select list must keep
     * readObjectFromStatement's order: id, description, timestamp, WKB, visible, object number.
     * The type name is then added as a quoted string literal, since the tables have no type
     * column.
     */
    public MLasGotoObject findObjectById(MLasGotoObjectSelection selectedObject)
    {
        StringBuilder querySB = new StringBuilder();
        querySB.append("SELECT ")
                .append(KEY_ID).append(',')
                .append(KEY_DESCRIPTION).append(',')
                .append(KEY_TIMESTAMP).append(',')
                .append("AsBinary(").append("Geometry").append(')').append(',')
                .append(KEY_VISIBLE).append(',')
                .append(KEY_OBJECT_NUMBER).append(",'")
                .append(selectedObject.type.toString()).append("'")
                .append(" FROM ").append(selectedObject.type.tableName)
                .append(" WHERE ").append(KEY_ID).append("=?;");

        AMLDatabase.acquireLock();
        try
        {
            Stmt st = AMLDatabase.getInstance().prepare(querySB.toString());
            try
            {
                st.bind(1, selectedObject.id.intValue());

                if (st.step()){

                    WKBReader wkbReader = new WKBReader();
                    // Stored geometries are in WGS84 because both insert paths transform to it,
                    // and WKB carries no SRID, so the SRID is stamped here.
                    return readObjectFromStatement(st, wkbReader, SpatialReferenceSystem.WGS84.srid);
                }
            }
            finally
            {
                st.close();
            }

        }
        catch (jsqlite.Exception ex)
        {
            throw new IllegalStateException("selectobjectById() - JSqliteException", ex);
        }
        finally
        {
            AMLDatabase.releaseLock();
        }
        return null;
    }

    /**
     * Runs one MAX query per table joined with UNION ALL, giving one row per table. A table that
     * is empty or has only NULL numbers yields NULL, which is skipped. The loop keeps the largest
     * value, starting from 0, so for rows 5 and NULL it returns 5, and it returns 0 when no
     * numbers exist or all are negative.
     */
    public int getMaxObjectNumber()
    {
        StringBuilder querySB = new StringBuilder();
        for(int i=0; i< MLasGotoObjectType.values().length;i++)
        {
            querySB.append("SELECT ")
                    .append("MAX(").append(KEY_OBJECT_NUMBER).append(") ")
                    .append(" FROM ").append(MLasGotoObjectType.values()[i].tableName);
            if (i < MLasGotoObjectType.values().length-1) {
                querySB.append(" UNION ALL ");
            }
        }

        AMLDatabase.acquireLock();
        try
        {
            Stmt st = AMLDatabase.getInstance().prepare(querySB.toString());
            int maxNr=0;
            try
            {
                while(st.step())
                {
                    if(st.column(0)!=null && st.column_int(0)>=maxNr) {
                        maxNr = st.column_int(0);
                    }
                }
            }
            finally
            {
                st.close();
            }

            return maxNr;
        }
        catch (jsqlite.Exception ex)
        {
            throw new IllegalStateException("getMaxObjectNumber() - JSqliteException", ex);
        }
        finally
        {
            AMLDatabase.releaseLock();
        }
    }

    /**
     * Inserts into the POINT table and returns an object built from the arguments, so its point
     * keeps the caller's coordinates and SRID rather than the stored transformed ones. The SQL
     * holds two statements: the INSERT, then a SELECT of last_insert_rowid() that gives the new
     * id.
     */
    public MLasGotoObject insertPoint(Point point, final int sourceSrid, String description, Date createDate, boolean visible, Integer objectNumber)
    {
        String sql;

        // When the source is already WGS84 the geometry is stored as given. Otherwise it is
        // wrapped in Transform to WGS84.
        if(sourceSrid == SpatialReferenceSystem.WGS84.srid)
        {
            sql = "INSERT INTO " + MLasGotoObjectType.POINT.tableName + " ( "
                    + "Geometry" + ", " + KEY_DESCRIPTION + ", " + KEY_TIMESTAMP + ", " + KEY_VISIBLE + ", " + KEY_OBJECT_NUMBER + ") "
                    + "VALUES( "
                    + "GeomFromWKB(?, ?), ?, ?, ?, ?); "
                    + "SELECT last_insert_rowid(); ";
        }
        else
        {
            // %1$d is replaced with the WGS84 SRID. Only the target SRID is formatted into the
            // text; the source SRID stays a bound parameter.
            sql = String.format(Locale.ENGLISH,
                    "INSERT INTO " + MLasGotoObjectType.POINT.tableName + " ( "
                            + "Geometry" + ", " + KEY_DESCRIPTION + ", " + KEY_TIMESTAMP + ", " + KEY_VISIBLE + "," + KEY_OBJECT_NUMBER + ") "
                            + "VALUES( "
                            + "Transform( "
                            + "GeomFromWKB(?, ?), %1$d"
                            + "), ?, ?, ?, ?); "
                            + "SELECT last_insert_rowid(); ", SpatialReferenceSystem.WGS84.srid);
        }

        MLasGotoObject result;
        AMLDatabase.acquireLock();
        AMLDatabase db = AMLDatabase.getInstance();
        try
        {

            Stmt st = db.prepare(sql);
            try
            {
                // Output dimension 2 writes only X and Y, so a Z value on the point is not stored.
                WKBWriter wkbWriter = new WKBWriter(2);
                byte[] pointWkb = wkbWriter.write(point);

                st.bind(1, pointWkb);
                // Second argument of GeomFromWKB: the SRID the WKB coordinates are in.
                st.bind(2, sourceSrid);
                st.bind(3, description);

                final String createTimestampString = DB_DATETIME_FORMAT.format(createDate);
                st.bind(4, createTimestampString);
                st.bind(5, visible ? 1 : 0);
                if(objectNumber != null){
                    st.bind(6, objectNumber.intValue());
                } else {
                    // Binding with no value sets SQL NULL, keeping "no number" distinct from 0.
                    st.bind(6);
                }
                Integer objectId = null;
                // An INSERT returns no rows, so this step normally yields false. The id comes from
                // the second statement.
                if (st.step())
                {
                    objectId = st.column_int(0);
                }
                // advance to the following "SELECT last_insert_rowid()" statement
                st.prepare();
                if(st.step()){
                    objectId = st.column_int(0);
                }
                // objectId stays null if the SELECT returns no row.
                result = new MLasGotoObject(objectId, description, createDate, point, visible, objectNumber, MLasGotoObjectType.POINT);
            }
            finally
            {
                st.close();
            }
        }
        catch (jsqlite.Exception ex)
        {
            throw new IllegalStateException("insertPoint - JSqliteException: " + ex.getMessage(), ex);
        }
        finally
        {
            AMLDatabase.releaseLock();
        }

        return result;
    }

    /**
     * Copies the geometry of the row whose PK_UID equals pokId from the layerControllerName table
     * into objectType's table with INSERT ... SELECT, transforming it to WGS84. Non-point types
     * are also wrapped in CastToMulti so single geometries fit the multi-geometry tables. The
     * returned object has a null geometry; findObjectById reads the stored one.
     */
    public MLasGotoObject insertNewGotoObject(MLasGotoObjectType objectType, String layerControllerName,
                                              long pokId, String description, Date createDate, boolean visible, Integer objectNumber){

        boolean castToMulti = objectType != MLasGotoObjectType.POINT;

        StringBuilder querySB = new StringBuilder();
        querySB.append("INSERT INTO ").append(objectType.tableName).append(" (")
                .append("Geometry").append(',')
                .append(KEY_DESCRIPTION).append(',')
                .append(KEY_TIMESTAMP).append(',')
                .append(KEY_VISIBLE).append(',')
                .append(KEY_OBJECT_NUMBER).append(") ")
                .append("SELECT ");
        if (castToMulti){
            querySB.append("CastToMulti(");
        }
        // For a non-point type this yields "CastToMulti(transform(Geometry,<WGS84 SRID>))".
        querySB.append("transform(").append("Geometry").append(',').append(SpatialReferenceSystem.WGS84.srid).append(')');
        if (castToMulti){
            querySB.append(')');
        }

        // The four value placeholders come before the WHERE placeholder, so parameters 1 to 4 are
        // the row values and parameter 5 is the source row id.
        querySB.append(",?,?,?,? FROM ").append(layerControllerName).append(" WHERE ").append(MLasGotoObjectsService.KEY_ID).append("=?; ");

        querySB.append("SELECT last_insert_rowid(); ");

        MLasGotoObject result;
        AMLDatabase.acquireLock();
        AMLDatabase db = AMLDatabase.getInstance();
        try
        {

            Stmt st = db.prepare(querySB.toString());
            try
            {
                boolean stepResult;
                st.bind(1, description);

                final String createTimestampString = DB_DATETIME_FORMAT.format(createDate);
                st.bind(2, createTimestampString);
                st.bind(3, visible ? 1 : 0);
                if(objectNumber!=null){
                    st.bind(4, objectNumber.intValue());
                } else {
                    st.bind(4);
                }

                // Bound as a long, unlike the int ids used elsewhere.
                st.bind(5, pokId);

                Integer objectId = null;
                stepResult = st.step();
                if (stepResult)
                {
                    objectId = st.column_int(0);
                }
                // advance to the following "SELECT last_insert_rowid()" statement
                st.prepare();
                stepResult = st.step();
                if(stepResult){
                    objectId = st.column_int(0);
                }
                // Geometry is null here because the copied shape is never read back in this
                // method.
                result = new MLasGotoObject(objectId, description, createDate, null, visible, objectNumber, objectType);
            }
            finally
            {
                st.close();
            }
        }
        catch (jsqlite.Exception ex)
        {
            throw new IllegalStateException("insertobject - JSqliteException: " + ex.getMessage(), ex);
        }
        finally
        {
            AMLDatabase.releaseLock();
        }

        return result;
    }

    /**
     * Get objects data from the database
     *
     * @param max -1 means "all" (no limit)
     * @return ArrayList of objects
     */
    public static ArrayList<MLasGotoObject> getAllObjects(int max, boolean onlyVisible)
    {
        // Builds one SELECT per type table joined with UNION ALL, in the same column layout as
        // findObjectById, so a single statement returns objects of every type. The result is an
        // empty list rather than an error when the database instance is missing or closed.
        StringBuilder querySB = new StringBuilder();
        for(int i=0; i< MLasGotoObjectType.values().length;i++)
        {
            querySB.append("SELECT ")
                    .append(KEY_ID).append(',')
                    .append(KEY_DESCRIPTION).append(',')
                    .append(KEY_TIMESTAMP).append(',')
                    .append("AsBinary(").append("Geometry").append(')').append(',')
                    .append(KEY_VISIBLE).append(',')
                    .append(KEY_OBJECT_NUMBER).append(",'")
                    .append(MLasGotoObjectType.values()[i].toString()).append("'")
                    .append(" FROM ").append(MLasGotoObjectType.values()[i].tableName);
            // The filter is added to each sub-select, because a WHERE after UNION ALL would apply
            // only to the last one.
            if(onlyVisible){
                querySB.append(" WHERE ").append(KEY_VISIBLE).append(" = 1 ");
            }
            if (i < MLasGotoObjectType.values().length-1) {
                querySB.append(" UNION ALL ");
            }
        }
        // ORDER BY on a compound select applies to the whole union, oldest first by
        // create_timestamp.
        querySB.append(" ORDER BY ").append(KEY_TIMESTAMP);

        // The limit is bound, not concatenated: max 10 appends " LIMIT ?;" and binds 10, while -1
        // omits the clause and returns every row.
        if (max != -1) {
            querySB.append(" LIMIT ?;");
        }

        AMLDatabase.acquireLock();

        try
        {
            if ((AMLDatabase.getInstance() == null) ||
                    !AMLDatabase.getInstance().isOpened())
            {
                return new ArrayList<MLasGotoObject>();
            }
            Stmt st = AMLDatabase.getInstance().prepare(querySB.toString());
            try
            {
                if (max != -1) {
                    st.bind(1, max);
                }

                WKBReader wkbReader = new WKBReader();
                ArrayList<MLasGotoObject> result = new ArrayList<MLasGotoObject>();
                while (st.step())
                {
                    MLasGotoObject o = readObjectFromStatement(st, wkbReader, SpatialReferenceSystem.WGS84.srid);
                    result.add(o);
                }

                return result;
            }
            finally
            {
                st.close();
            }

        }
        catch (jsqlite.Exception ex)
        {
            throw new IllegalStateException("getAllObjects() - JSqliteException", ex);
        }
        finally
        {
            AMLDatabase.releaseLock();
        }
    }

    /**
     * Maps one row in the shared column layout to an MLasGotoObject. A NULL geometry, unparsable
     * WKB or a timestamp not in DB_DATETIME_FORMAT throws IllegalStateException. A type name that
     * is not an enum constant throws from valueOf.
     */
    private static MLasGotoObject readObjectFromStatement(Stmt st, WKBReader wkbReader, final int objectSrid) throws jsqlite.Exception
    {
        Geometry gotoGeometry = null;

        byte[] geometryBytes = st.column_bytes(3);
        if (geometryBytes == null) {
            throw new IllegalStateException("readObjectFromStatement() - geometryBytes == null");
        }

        if (geometryBytes != null) {
            try {
                gotoGeometry = wkbReader.read(geometryBytes);
            } catch (ParseException ex) {
                throw new IllegalStateException("readObjectFromStatement() - WKB ParseException:" + ex.getMessage(), ex);
            }
        }

        int id = st.column_int(0);

        if (gotoGeometry == null) {
            Log.w(TAG, TAG + ".readObjectFromStatement() - gotoGeometry==null, where id=" + id);
        } else {
            // The SRID is passed in because WKB read by WKBReader carries none.
            gotoGeometry.setSRID(objectSrid);
        }

        String description = st.column_string(1);
        String timestampStr = st.column_string(2);
        Date createDate;
        try
        {
            createDate = DB_DATETIME_FORMAT.parse(timestampStr);
        }
        catch (java.text.ParseException ex)
        {
            throw new IllegalStateException("readObjectFromStatement() - Date ParseException:" + ex.getMessage(), ex);
        }
        // Any non-zero stored value counts as visible.
        boolean visible = st.column_int(4)!=0;
        // column_int returns 0 for SQL NULL, so column(5) is checked first to keep a missing
        // number as null instead of 0.
        Integer objectNumber = (st.column(5)!=null)?Integer.valueOf(st.column_int(5)):null;
        String type = st.column_string(6);
        return new MLasGotoObject(id, description, createDate, gotoGeometry, visible, objectNumber, MLasGotoObjectType.valueOf(type));
    }

    /**
     * Sets the visible flag on every row of every type table; the UPDATE has no WHERE clause.
     */
    public void updateAllObjectsVisible(boolean visible) {
        Stmt st = null;
        String sql;

        AMLDatabase.acquireLock();
        AMLDatabase db = AMLDatabase.getInstance();
        try {
            try {
                for(MLasGotoObjectType type : MLasGotoObjectType.values()) {
                    sql = "UPDATE " + type.tableName + " SET "+ KEY_VISIBLE +"= ? ";
                    st = db.prepare(sql);
                    st.bind(1, visible ? 1 : 0);
                    st.step();
                }
            } finally {
                if (st != null) st.close();
            }
        } catch (jsqlite.Exception ex) {
            throw new IllegalStateException("updateObjectVisible - JSqliteException: " + ex.getMessage(), ex);
        } finally {
            AMLDatabase.releaseLock();
        }
    }

    /**
     * Rejects a null description before any SQL runs. Unlike the lock-holding methods, it does not
     * acquire the AMLDatabase lock.
     */
    public void updateObjectDescription(MLasGotoObjectType type, final int objektId, final String description)
    {
        if (description == null)
        {
            throw new IllegalArgumentException("Description cannot be a null reference");
        }
        String sql = "UPDATE " + type.tableName + " SET " + KEY_DESCRIPTION + " = ? WHERE " + KEY_ID + " = ?; ";
        AMLDatabase db = AMLDatabase.getInstance();

        try
        {
            Stmt st = db.prepare(sql);
            try
            {
                st.bind(1, description);
                st.bind(2, objektId);
                st.step();
            }
            finally
            {
                st.close();
            }
        }
        catch (jsqlite.Exception ex)
        {
            throw new IllegalStateException("updateObjectDescription - JSqliteException: " + ex.getMessage(), ex);
        }
    }

    /**
     * Changes one row's flag by the selection's type and id; it does not acquire the AMLDatabase
     * lock.
     */
    public void updateObjectVisible(MLasGotoObjectSelection selectedObject, boolean isVisible) {
        String sql = "UPDATE " + selectedObject.type.tableName + " SET "+ KEY_VISIBLE +"= ? WHERE " + KEY_ID + " = ?; ";
        AMLDatabase db = AMLDatabase.getInstance();

        try {
            Stmt st = db.prepare(sql);
            try {
                st.bind(1, isVisible ? 1 : 0);
                st.bind(2, selectedObject.id.intValue());
                st.step();
            } finally {
                st.close();
            }
        } catch (jsqlite.Exception ex) {
            throw new IllegalStateException("updateObjectVisible - JSqliteException: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns null when the database is missing or closed, when the selection table has no row, or
     * when the stored id is NULL. Otherwise the stored type string must be an MLasGotoObjectType
     * name.
     */
    public MLasGotoObjectSelection getSelectedObjectId()
    {
        String sql = "SELECT "+ KEY_SELECTED_ID + "," + KEY_SELECTED_TYPE +" FROM " + SELECTION_TABLE_NAME +";";
        AMLDatabase.acquireLock();
        try
        {
            if ((AMLDatabase.getInstance() == null) ||
                    !AMLDatabase.getInstance().isOpened())
            {
                return null;
            }
            Stmt st = AMLDatabase.getInstance().prepare(sql);
            try
            {
                if (st.step())
                {
                    if(st.column(0)!=null){
                        return new MLasGotoObjectSelection(st.column_int(0), MLasGotoObjectType.valueOf(st.column_string(1)));
                    }
                }
            }
            finally
            {
                st.close();
            }
            return null;
        }
        catch (jsqlite.Exception ex)
        {
            throw new IllegalStateException("getSelectedObjectId() - JSqliteException", ex);
        }
        finally
        {
            AMLDatabase.releaseLock();
        }
    }

    /**
     * Public entry; it does not take the AMLDatabase lock itself, while deleteAllObjects reaches
     * the private overload under its own lock.
     */
    public void setSelectedObjectId(MLasGotoObjectSelection selectedObject)
    {
        AMLDatabase db = AMLDatabase.getInstance();
        setSelectedObjectId(db, selectedObject);
    }

    private void setSelectedObjectId(AMLDatabase db, MLasGotoObjectSelection selectedObject)
    {
        try
        {
            // With no WHERE clause every row is overwritten; if the table is empty nothing is
            // stored and getSelectedObjectId keeps returning null.
            String sql = "UPDATE " + SELECTION_TABLE_NAME + " SET " + KEY_SELECTED_ID + " = ? ," + KEY_SELECTED_TYPE + " = ?;";
            Stmt st = null;
            try
            {
                st = db.prepare(sql);

                if (selectedObject != null)
                {
                    st.bind(1, selectedObject.id.intValue());
                    st.bind(2, selectedObject.type.toString());
                }
                else
                {
                    // Only the id is set to NULL; parameter 2 is left unbound, and SQLite treats
                    // an unbound parameter as NULL, so the type is cleared too.
                    st.bind(1);
                }
                st.step();

            }
            finally
            {
                if (st != null) st.close();
            }
        }
        catch (jsqlite.Exception ex)
        {
            throw new IllegalStateException("setSelectedObject - JSqliteException: " + ex.getMessage(), ex);
        }
    }

}
