/*
 * Stores field notes and their optional recommendations in a local SQLite file and hands them to
 * the rest of the app as item objects or flat string lists. The nested SQLiteOpenHelper builds
 * seven tables and seeds lookup rows the first time the file is opened, and rebuilds the notes
 * table when an existing file is at version 1. open() must run before any other call, because it
 * creates the helper and the single writable handle that every method shares; close() releases
 * both. Add methods insert a recommendation row first and link the note to its new id. Edit
 * methods insert, update or delete that row before rewriting the note, and read methods walk
 * cursors into objects or export strings.
 */
package pl.com.jalrovia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Each note kind has its own add and edit methods, plus variants that also handle a
 * recommendation. They differ only in the columns they write and in the integer they put in
 * note_type. Those integers, 1 to 8, are the ids onCreate gives the eight seeded note-type rows in
 * seed order, so type 1 is the first seeded row (database_type_description) and type 8 the last
 * (database_type_estimation).
 */
public class NotesDatabase
{
	/**
	 * Despite its use next to the column names, this string is used only as the base of the
	 * database file name built in DBHelper; no table is created under it.
	 */
	public static final String DATABASE_TABLE = "notatki";							//Nazwa bazy
	public static final String NOTE_ID = "note_id";									//Id notatki w bazie
	public static final String NOTE_ADDRESS_FOREST = "adress_forest";
	public static final String NOTE_TEXT = "note_text";
	public static final String NOTE_CHECK_DATE = "check_date";							//Data kontroli
	public static final String NOTE_ADD_DATE = "note_add_date";								//Data zapisania obiektu do bazy
	public static final String NOTE_EDIT_DATE = "note_mod_date";								//Data modyfikacji danych do bazy
	/**
	 * Holds the note's status as NOT NULL text; getFiteredNotes filters on it, getCategory returns
	 * it, and editStatus does not change it when a status row is renamed.
	 */
	public static final String NOTE_STATUS_ID = "note_user_type";
	public static final String NOTE_TYPE = "note_type";	
	public static final String NOTE_SYNCHRO_DATE= "note_synchro_date";
	public static final String NOTE_GUID= "note_guid";
	public static final String FOREST_RANGE_CD= "forest_range_cd";
	
	/**
	 * Same string as NOTE_TYPE. The notes table stores the type id under this name and the
	 * note-type table stores the type name under it, so any query that joins both tables must
	 * prefix the column with its table name.
	 */
	public static final String NOTE_TYPE_TEXT = "note_type";
	public static final String NOTE_TYPE_ID = "type_id";
	
	public static final String RECOMMENDATION_ID ="recommendation_id";
	public static final String RECOMMENDATION_DATE ="recommendation_date";
	public static final String RECOMMENDATION_REALIZATION_DATE ="realization_date";
	public static final String RECOMMENDATION_REALIZATION_NOTE ="realization_note";
	/**
	 * Links a note to a row of the recommendation table. NULL or -1 means no recommendation, and
	 * every reader here turns any value not above 0 into -1 or treats it as absent.
	 */
	public static final String NOTE_RECOMMENDATION_ID ="note_recommendation_id";
	
	/**
	 * The current column name; version-1 files used plan_poz, and onUpgrade copies those values
	 * into a column with this name.
	 */
	public static final String NOTE_PLAN_POZ ="plan_pos";
	public static final String NOTE_PLAN_TYPE ="plan_type_cd";
	public static final String NOTE_PLAN_GROUP ="measure_cd";
	public static final String NOTE_STOCK_NUMBER ="stock_nr";
	public static final String NOTE_ORG_DOCUMENT_NUMBER ="orig_document_nr";
	public static final String NOTE_SUBSTOCK_NUMBER= "sub_stock_nr";
	public static final String NOTE_BEGIN_QTY= "begin_qty";
	public static final String NOTE_STOCK_QTY= "stock_qty";
	public static final String NOTE_CONTR_QTY= "control_qty";
	public static final String NOTE_CONTR_LENGHT= "control_lenght";
	public static final String NOTE_CONTR_WIDTH= "control_width";
	public static final String NOTE_CONTR_HEIGHT= "control_height";
	
	public static final String NOTE_ACTIVITY= "activity_cd";
	public static final String NOTE_ACTIVITY_DATE= "booking_date";
	
	public static final String NOTE_ESTIMATION_TYPE= "typ_szac";
	public static final String NOTE_ESTIMATION_YEAR= "rok_szac";
	
	public static final String NOTE_AGENDA_NUMBER= "nr_rapt";
	public static final String NOTE_ORDER_NUMBER= "nr_zlc";
	public static final String NOTE_COMPILATION_NUMBER= "nr_zes";
	public static final String NOTE_ARODES_INT_NUM= "arodes_int_num";
	
	public static final String NOTE_SAVE_DATE= "note_save_date";
	
	public static final String NOTEWITHOUTREMARKS_ID = "notewithoutremarks_id";
	public static final String NOTEWITHOUTREMARKS_CONTENT = "notewithoutremarks_content";
	
	public static final String STATUS_ID = "status_id";
	public static final String STATUS_TEXT = "status_text";
	
	public static final String TEMPLATE_ID = "template_id";
	public static final String TEMPLATE_TEXT = "template_text";
	public static final String TEMPLATE_TYPE = "template_type";
	
	public static final String TEMPLATE_TYPE_ID = "templateType_id";
	public static final String TEMPLATE_TYPE_TEXT = "templateType_text";
	
	private static final String DATABASE_TABLE_NOTEWITHOUTREMARKS = "notewithoutremarks";
	private static final String DATABASE_TABLE_STATUS = "statusTable";
	/**
	 * The only table name visible outside this class; the other table names are private.
	 */
	public static final String DATABASE_TABLE_NOTE = "notesTable";
	private static final String DATABASE_TABLE_TEMPLATES = "templatesTable";
	private static final String DATABASE_TABLE_TEMPLATES_TYPES = "templatesTypesTable";
	private static final String NOTES_TABLE_TYPES = "notesTypes";
	private static final String DATABASE_TABLE_RECOMMENDATION = "recommendationTable";
	
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files, but onUpgrade
	 * acts only when the old version is 1.
	 */
	private static final int DATABASE_VERSION=2;			
					//Wersja bazy
	private SQLiteDatabase sqlDB;
	/**
	 * Used for string resources after opening: the reseeded template-type names in
	 * updateTempletTypes and the two recommendation filter options in getFiteredNotes.
	 */
	private final Context dbContext;
	/**
	 * Created anew by each open() call; close() closes whichever helper was created last.
	 */
	private DBHelper dbHelper;
	
	/**
	 * Opens or creates the database file and runs onCreate or onUpgrade the first time a writable
	 * handle is requested. SQLiteOpenHelper wraps both callbacks in a transaction, so a failing
	 * statement rolls the whole step back.
	 */
	private static class DBHelper extends SQLiteOpenHelper{

		/**
		 * Kept because onCreate runs later, inside getWritableDatabase, and needs it to load the
		 * localized seed texts.
		 */
		private final Context dbHelperContext;
		
		public DBHelper(Context context){
			// Builds an absolute file path: the parent folder of the meta database path from
			// AppProperties, joined with DATABASE_TABLE and a .sqlite suffix. The notes file
			// therefore sits in the same folder as that meta database.
			super(context,new File(new File(AppProperties.getInstance().getMetaDbPath()).getParent(), DATABASE_TABLE).getAbsolutePath()+".sqlite",null,DATABASE_VERSION);
			this.dbHelperContext = context;
		}
		
		/**
		 * Runs once, for a file that has no schema yet. It creates the status, notes,
		 * recommendation, no-remarks, template, template-type and note-type tables, then seeds
		 * lookup rows. AUTOINCREMENT ids on fresh tables start at 1 in insert order, and other
		 * methods depend on those ids.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			
			//Tworzenie tabeli przechowującej statusy
			db.execSQL("CREATE TABLE "+DATABASE_TABLE_STATUS+
	                " ("+STATUS_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
	                STATUS_TEXT+" TEXT NOT NULL);");
			
			//Tworzenie tabeli przechowującej notatki
			db.execSQL("CREATE TABLE "+DATABASE_TABLE_NOTE+
	                " ("+NOTE_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
	                NOTE_ADDRESS_FOREST+" TEXT NOT NULL, "+
	                NOTE_TEXT+" TEXT NOT NULL, "+
	                NOTE_CHECK_DATE+" TEXT, "+
	                NOTE_ADD_DATE+" DATETIME DEFAULT (datetime('now','localtime')), "+
	                NOTE_EDIT_DATE+" DATETIME, "+
	                NOTE_STATUS_ID+" TEXT NOT NULL, "+
	                NOTE_RECOMMENDATION_ID+" INTEGER REFERENCES "+DATABASE_TABLE_RECOMMENDATION+"("+RECOMMENDATION_ID+"), "+
	                NOTE_TYPE+" INTEGER, "+
	                NOTE_PLAN_POZ+" TEXT, "+
	                NOTE_PLAN_TYPE+" TEXT, "+
	                NOTE_PLAN_GROUP+" TEXT, "+
	                NOTE_STOCK_NUMBER+" TEXT, "+
	                NOTE_ORG_DOCUMENT_NUMBER+" TEXT, "+
	                NOTE_SUBSTOCK_NUMBER+" TEXT, "+
	                NOTE_BEGIN_QTY+" REAL, "+
	                NOTE_STOCK_QTY+" REAL, "+
	                NOTE_CONTR_QTY+" REAL, "+
	                NOTE_CONTR_LENGHT+" REAL, "+
	                NOTE_CONTR_WIDTH+" REAL, "+
	                NOTE_CONTR_HEIGHT+" REAL, "+
	                NOTE_ACTIVITY+" TEXT, "+
	                NOTE_ACTIVITY_DATE+" TEXT, "+
	                NOTE_ESTIMATION_TYPE+" TEXT, "+
	                NOTE_ESTIMATION_YEAR+" TEXT, "+
	                NOTE_AGENDA_NUMBER+" INTEGER, "+
	                NOTE_ORDER_NUMBER+" LONG, "+
	                NOTE_COMPILATION_NUMBER+" LONG, "+
	                NOTE_SYNCHRO_DATE+" TEXT, "+
	                NOTE_SAVE_DATE+" TEXT, "
	                +FOREST_RANGE_CD+" TEXT, "
	                +NOTE_GUID+" TEXT"+");");
		
			
			//Tworzenie tabeli przechowującej zalecenia
			db.execSQL("CREATE TABLE "+DATABASE_TABLE_RECOMMENDATION+
					" ("+RECOMMENDATION_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
					RECOMMENDATION_DATE+" TEXT NOT NULL, "+
					RECOMMENDATION_REALIZATION_DATE+" TEXT , "+
	                RECOMMENDATION_REALIZATION_NOTE+" TEXT NOT NULL"+");");
			
			//Tworzenie tabeli przechowującej opis notatki bez uwag
			db.execSQL("CREATE TABLE "+DATABASE_TABLE_NOTEWITHOUTREMARKS+
	                " ("+NOTEWITHOUTREMARKS_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
	                NOTEWITHOUTREMARKS_CONTENT+" TEXT NOT NULL);");
			
			//Tworzenie tabeli przechowującej szablony
			db.execSQL("CREATE TABLE "+DATABASE_TABLE_TEMPLATES+
	                " ("+TEMPLATE_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
			        TEMPLATE_TYPE+" INTEGER REFERENCES "+DATABASE_TABLE_TEMPLATES_TYPES+"("+TEMPLATE_TYPE_ID+"), "+
	                TEMPLATE_TEXT+" TEXT NOT NULL);");
			
			//Tworzenie tabeli przechowującej typy szablonów
			db.execSQL("CREATE TABLE "+DATABASE_TABLE_TEMPLATES_TYPES+
	                " ("+TEMPLATE_TYPE_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
	                TEMPLATE_TYPE_TEXT+" TEXT NOT NULL);");
			
			//Tworzenie tabeli przechowującej typy notatek
			db.execSQL("CREATE TABLE "+NOTES_TABLE_TYPES+
	                " ("+NOTE_TYPE_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
					NOTE_TYPE_TEXT+" TEXT NOT NULL);");
			
			// Seeds four statuses, which get ids 1 to 4 in this order. Their texts come from
			// string resources, so the stored names follow the language active when the file is
			// created.
			ContentValues cv = new ContentValues();
	        cv.put(STATUS_TEXT, dbHelperContext.getString(R.string.database_note_status_positive));
	        db.insert(DATABASE_TABLE_STATUS, null, cv);
	        
	        ContentValues cv1 = new ContentValues();
	        cv1.put(STATUS_TEXT, dbHelperContext.getString(R.string.database_note_status_negative));
	        db.insert(DATABASE_TABLE_STATUS, null, cv1);
	        
	        ContentValues cv2 = new ContentValues();
	        cv2.put(STATUS_TEXT, dbHelperContext.getString(R.string.database_note_status_to_explain));
	        db.insert(DATABASE_TABLE_STATUS, null, cv2);
	        
	        ContentValues cv3 = new ContentValues();
	        cv3.put(STATUS_TEXT, dbHelperContext.getString(R.string.database_note_status_to_control));
	        db.insert(DATABASE_TABLE_STATUS, null, cv3);
	        
	        // The single no-remarks row gets id 1. setNoteWithoutRemarks updates that id, and
	        // getNoteWithoutRemarks reads it as the first row.
	        ContentValues cv4 = new ContentValues();
	        cv4.put(NOTEWITHOUTREMARKS_CONTENT, dbHelperContext.getString(R.string.database_note_without_comments));
	        db.insert(DATABASE_TABLE_NOTEWITHOUTREMARKS, null, cv4);
	        
	        // Nine template types get ids 1 to 9, starting with the general type.
	        // updateTempletTypes recreates exactly this list in the same order, so the numbers
	        // stored in templates keep pointing at the same names.
	        ContentValues cv5 = new ContentValues();
	        cv5.put(TEMPLATE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_general));
	        db.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, cv5);
	        
	        ContentValues cv6 = new ContentValues();
	        cv6.put(TEMPLATE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_description));
	        db.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, cv6);
	        
	        ContentValues cv7 = new ContentValues();
	        cv7.put(TEMPLATE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_plans));
	        db.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, cv7);
	        
	        ContentValues cv8 = new ContentValues();
	        cv8.put(TEMPLATE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_wood));
	        db.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, cv8);
	        
	        ContentValues cv9 = new ContentValues();
	        cv9.put(TEMPLATE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_execution));
	        db.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, cv9);
	        
	        ContentValues cv10 = new ContentValues();
	        cv10.put(TEMPLATE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_project));
	        db.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, cv10);
	        
	        ContentValues cv11 = new ContentValues();
	        cv11.put(TEMPLATE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_order));
	        db.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, cv11);
	        
	        ContentValues cv12 = new ContentValues();
	        cv12.put(TEMPLATE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_compilation));
	        db.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, cv12);
	        
	        ContentValues cv13 = new ContentValues();
	        cv13.put(TEMPLATE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_estimation));
	        db.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, cv13);
	        
	        // Eight note types get ids 1 to 8. The list starts with the description type and
	        // leaves out the general one, so a note type's id is one lower than the template type
	        // id with the same name. The add and edit methods write these ids into note_type, and
	        // getFiteredNotes and getAll join on them.
	        ContentValues cv14 = new ContentValues();
	        cv14.put(NOTE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_description));
	        db.insert(NOTES_TABLE_TYPES, null, cv14);
	        
	        ContentValues cv15 = new ContentValues();
	        cv15.put(NOTE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_plans));
	        db.insert(NOTES_TABLE_TYPES, null, cv15);
	        
	        ContentValues cv16 = new ContentValues();
	        cv16.put(NOTE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_wood));
	        db.insert(NOTES_TABLE_TYPES, null, cv16);
	        
	        ContentValues cv17 = new ContentValues();
	        cv17.put(NOTE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_execution));
	        db.insert(NOTES_TABLE_TYPES, null, cv17);
	        
	        ContentValues cv18 = new ContentValues();
	        cv18.put(NOTE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_project));
	        db.insert(NOTES_TABLE_TYPES, null, cv18);
	        
	        ContentValues cv19 = new ContentValues();
	        cv19.put(NOTE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_order));
	        db.insert(NOTES_TABLE_TYPES, null, cv19);
	        
	        ContentValues cv20 = new ContentValues();
	        cv20.put(NOTE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_compilation));
	        db.insert(NOTES_TABLE_TYPES, null, cv20);
	        
	        ContentValues cv21 = new ContentValues();
	        cv21.put(NOTE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_estimation));
	        db.insert(NOTES_TABLE_TYPES, null, cv21);
	        
		}
			
		
		/**
		 * Przebudowuje tabelę notatek z wersji 1, jeśli ma starą kolumnę plan_poz
		 */
		@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only a version-1 file is examined; upgrades from any other old version change
			// nothing. The rename, create, copy and drop below run inside the helper's
			// transaction, so they either all apply or none do.
			if (oldVersion == 1){
			boolean oldTableWrongFieldName = false;
			
			//Sprawdź czy tabela jest w zlym stanie
			Cursor c = db.rawQuery("PRAGMA table_info(\""+DATABASE_TABLE_NOTE+"\")", null);
			c.moveToFirst();
			while(!c.isAfterLast()){
				if (c.getString(c.getColumnIndex("name")).equals("plan_poz"))
				{
					oldTableWrongFieldName = true;
					break;
				}
				c.moveToNext();
			}
			
			c.close();
			
			// When no plan_poz column exists, the table already has the current layout and is left
			// as is.
			if (oldTableWrongFieldName) 
			{
	                // Renaming first frees the notes table name for the new table, while the old
	                // rows stay readable under tmp_notesTable until the copy ends. The copy uses
	                // one column list for the target. For the source it uses the same list with
	                // "plan_pos, " swapped for "plan_poz, ", so every value lands in the
	                // same-named column except the plan position, which moves from plan_poz to
	                // plan_pos. That swap needs the exact text "plan_pos, " in the list.
	                db.execSQL("ALTER TABLE " + DATABASE_TABLE_NOTE + " RENAME TO tmp_" + DATABASE_TABLE_NOTE);
	                     
	                // create the new table
	                db.execSQL("CREATE TABLE "+DATABASE_TABLE_NOTE+
	        	                " ("+NOTE_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
	        	                NOTE_ADDRESS_FOREST+" TEXT NOT NULL, "+
	        	                NOTE_TEXT+" TEXT NOT NULL, "+
	        	                NOTE_CHECK_DATE+" TEXT, "+
	        	                NOTE_ADD_DATE+" DATETIME DEFAULT (datetime('now','localtime')), "+
	        	                NOTE_EDIT_DATE+" DATETIME, "+
	        	                NOTE_STATUS_ID+" TEXT NOT NULL, "+
	        	                NOTE_RECOMMENDATION_ID+" INTEGER REFERENCES "+DATABASE_TABLE_RECOMMENDATION+"("+RECOMMENDATION_ID+"), "+
	        	                NOTE_TYPE+" INTEGER, "+
	        	                NOTE_PLAN_POZ+" TEXT, "+
	        	                NOTE_PLAN_TYPE+" TEXT, "+
	        	                NOTE_PLAN_GROUP+" TEXT, "+
	        	                NOTE_STOCK_NUMBER+" TEXT, "+
	        	                NOTE_ORG_DOCUMENT_NUMBER+" TEXT, "+
	        	                NOTE_SUBSTOCK_NUMBER+" TEXT, "+
	        	                NOTE_BEGIN_QTY+" REAL, "+
	        	                NOTE_STOCK_QTY+" REAL, "+
	        	                NOTE_CONTR_QTY+" REAL, "+
	        	                NOTE_CONTR_LENGHT+" REAL, "+
	        	                NOTE_CONTR_WIDTH+" REAL, "+
	        	                NOTE_CONTR_HEIGHT+" REAL, "+
	        	                NOTE_ACTIVITY+" TEXT, "+
	        	                NOTE_ACTIVITY_DATE+" TEXT, "+
	        	                NOTE_ESTIMATION_TYPE+" TEXT, "+
	        	                NOTE_ESTIMATION_YEAR+" TEXT, "+
	        	                NOTE_AGENDA_NUMBER+" INTEGER, "+
	        	                NOTE_ORDER_NUMBER+" LONG, "+
	        	                NOTE_COMPILATION_NUMBER+" LONG, "+
	        	                NOTE_SYNCHRO_DATE+" TEXT, "+
	        	                NOTE_SAVE_DATE+" TEXT, "
	        	                +FOREST_RANGE_CD+" TEXT, "
	        	                +NOTE_GUID+" TEXT"+");");
	     
	                // copy data
	                String columns = "note_id, "
	                		+"adress_forest, "
	                		+"note_text, "
	                		+"check_date, "
	                		+"note_add_date, "
	                		+"note_mod_date, "
	                		+"note_user_type, "
	                		+"note_recommendation_id, "
	                		+"note_type, "
	                		+"plan_pos, "
	                		+"plan_type_cd, "
	                		+"measure_cd, "
	                		+"stock_nr, "
	                		+"orig_document_nr, "
	                		+"sub_stock_nr, "
	                		+"begin_qty, stock_qty, control_qty, control_lenght, control_width, control_height, activity_cd, booking_date, typ_szac, rok_szac, nr_rapt, nr_zlc, nr_zes, note_synchro_date, note_save_date, forest_range_cd, note_guid";
	                
	                // the old table keeps the plan position in plan_poz
	                db.execSQL("INSERT INTO " + DATABASE_TABLE_NOTE + " (" + columns + ") SELECT " + columns.replace("plan_pos, ", "plan_poz, ") + " FROM tmp_" + DATABASE_TABLE_NOTE);
	     
	                // remove the temporary table
	                db.execSQL("DROP TABLE tmp_"+DATABASE_TABLE_NOTE);  // UPGRADE COMPLETE
	            
					// Reached only after the temporary table is dropped, so the message appears
					// only when the whole rebuild ran without an exception.
					Log.e("UPGRADE"," SQLiteOpenHelper onUpgrade: finished copying old data to new table");
				}
				
			
			}
			}
	}
	
	/**
	 * Only stores the context; no file is opened until open().
	 */
	public NotesDatabase(Context c){
		dbContext=c;
	}
	
	/**
	 * Must be called before any other method, because every query goes through sqlDB, which is
	 * null until this line. getWritableDatabase creates or upgrades the file on first use and
	 * throws an SQLException subclass if it cannot open it. Returns this so construction and
	 * opening can be chained.
	 */
	public NotesDatabase open() throws SQLException{
		dbHelper = new DBHelper(dbContext);
		sqlDB = dbHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Closing the helper also closes the shared handle. open() must have run first, since dbHelper
	 * is set only there.
	 */
	public void close(){
        dbHelper.close();
    }
	
	/**
	 * Appends a status row. AUTOINCREMENT gives it the next id and does not reuse the id of a
	 * deleted status.
	 */
	public void addStatus(String text){
		        // creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(STATUS_TEXT, text);
		sqlDB.insert(DATABASE_TABLE_STATUS, null, cv);
	}
	/**
	 * Reads the content of the first row. onCreate seeds exactly one row and no method here
	 * inserts more, so this is the id-1 row that setNoteWithoutRemarks rewrites. The first row is
	 * read without checking moveToFirst, so the table must not be empty.
	 */
	public String getNoteWithoutRemarks(){

		String[] columns = new String[]{NOTEWITHOUTREMARKS_CONTENT};
		Cursor c=sqlDB.query(DATABASE_TABLE_NOTEWITHOUTREMARKS, columns, null, null, null, null,null);
		c.moveToFirst();
		String s = c.getString(c.getColumnIndex(NOTEWITHOUTREMARKS_CONTENT));
		c.close();
		
		return s;
		}	
	
	/**
	 * Overwrites the id-1 row in place instead of inserting, which keeps the table at one row.
	 */
	public void setNoteWithoutRemarks(String s){
		ContentValues args = new ContentValues();
		args.put(NOTEWITHOUTREMARKS_CONTENT, s);
	    sqlDB.update(DATABASE_TABLE_NOTEWITHOUTREMARKS, args, NOTEWITHOUTREMARKS_ID + "=1", null);
	}
	
	/**
	 * Inserts a type-1 note with no recommendation link; note_recommendation_id stays NULL, and
	 * readers report it as -1. Address, text and status go into NOT NULL columns, so a null in any
	 * of them makes insert return -1 and no row is written. The add date comes from the column
	 * default, local time at insert.
	 */
	public void addNoteToOpisTaksacyjny(String Address, String Text, String Date,String Status)
	{
		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, Address);
		cv.put(NOTE_TEXT, Text);
		cv.put(NOTE_CHECK_DATE, Date);
		cv.put(NOTE_STATUS_ID, Status);
		cv.put(NOTE_TYPE, 1);
		// Every note insert in this class gives the new row a fresh random GUID, and no edit
		// method changes it.
		cv.put(NOTE_GUID, UUID.randomUUID().toString());
		
		sqlDB.insert(DATABASE_TABLE_NOTE, null, cv);
	}
	
	/**
	 * Same as a type-1 note but with type 2, plus plan position, plan type and measure code stored
	 * as given.
	 */
	public void addNoteToPlan(String Address, String Text, String Date,String Status,
			String plan_pos,String plan_type_cd,String measure_cd)
	{
		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, Address);
		cv.put(NOTE_TEXT, Text);
		cv.put(NOTE_CHECK_DATE, Date);
		cv.put(NOTE_STATUS_ID, Status);
		cv.put(NOTE_TYPE, 2);
		cv.put(NOTE_PLAN_POZ,plan_pos );
		cv.put(NOTE_PLAN_TYPE,plan_type_cd );
		cv.put(NOTE_PLAN_GROUP,measure_cd );
		cv.put(NOTE_GUID, UUID.randomUUID().toString());
		
		sqlDB.insert(DATABASE_TABLE_NOTE, null, cv);
	}
	/**
	 * Two inserts in a fixed order: the recommendation row first, then the note carrying that
	 * row's id. If the recommendation insert fails, for example because realization_note is NOT
	 * NULL and note is null, insert returns -1 and the note is stored linked to -1, which readers
	 * treat as no recommendation. If the note insert fails, the recommendation row already written
	 * remains.
	 */
	public void addRecommendationToOpisTaksacyjny(String Address, String Text, String Date,String Status,
			String data,String realizationDate,String note)
	{

		
		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(RECOMMENDATION_DATE, data);
		cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
		cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
		// Row id of the new recommendation, or -1 when the insert did not write a row.
		long id = sqlDB.insert(DATABASE_TABLE_RECOMMENDATION, null, cv);	
		
		
		ContentValues cv1 = new ContentValues();
		cv1.put(NOTE_ADDRESS_FOREST, Address);
		cv1.put(NOTE_TEXT, Text);
		cv1.put(NOTE_CHECK_DATE, Date);
		cv1.put(NOTE_STATUS_ID, Status);
		cv1.put(NOTE_TYPE, 1);
		cv1.put(NOTE_RECOMMENDATION_ID,id);
		cv1.put(NOTE_GUID, UUID.randomUUID().toString());
		
		sqlDB.insert(DATABASE_TABLE_NOTE, null, cv1);
	}
	/**
	 * Type-2 counterpart of the previous method: the same two inserts in the same order, with the
	 * plan fields added to the note.
	 */
	public void addRecommendationToPlan(String Address, String Text, String Date,String Status,
			String plan_pos,String plan_type_cd,String measure_cd,
			String data,String realizationDate,String note)
	{
		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(RECOMMENDATION_DATE, data);
		cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
		cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
		long id = sqlDB.insert(DATABASE_TABLE_RECOMMENDATION, null, cv);	
		
		ContentValues cv1 = new ContentValues();
		cv1.put(NOTE_ADDRESS_FOREST, Address);
		cv1.put(NOTE_TEXT, Text);
		cv1.put(NOTE_CHECK_DATE, Date);
		cv1.put(NOTE_STATUS_ID, Status);
		cv1.put(NOTE_TYPE, 2);
		cv1.put(NOTE_PLAN_POZ,plan_pos );
		cv1.put(NOTE_PLAN_TYPE,plan_type_cd );
		cv1.put(NOTE_PLAN_GROUP,measure_cd );
		cv1.put(NOTE_RECOMMENDATION_ID,id);
		cv1.put(NOTE_GUID, UUID.randomUUID().toString());
		
		sqlDB.insert(DATABASE_TABLE_NOTE, null, cv1);
	}
	/**
	 * Type-3 note with the stock fields, linked to a new recommendation that is inserted first.
	 * The quantities arrive as floats and are stored in REAL columns.
	 */
	public void addRecommendationToStorage(String Address, String Text, String Date,String Status,
			String plan_pos,String plan_type_cd,String measure_cd, String stock_nr,String orig_document_nr,String sub_stock_nr,
			float begin_qty, float stock_qty,
			String data,String realizationDate,String note)
	{
		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(RECOMMENDATION_DATE, data);
		cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
		cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
		long id = sqlDB.insert(DATABASE_TABLE_RECOMMENDATION, null, cv);	
		
		ContentValues cv1 = new ContentValues();
		cv1.put(NOTE_ADDRESS_FOREST, Address);
		cv1.put(NOTE_TEXT, Text);
		cv1.put(NOTE_CHECK_DATE, Date);
		cv1.put(NOTE_STATUS_ID, Status);
		cv1.put(NOTE_TYPE, 3);
		cv1.put(NOTE_PLAN_POZ,plan_pos );
		cv1.put(NOTE_PLAN_TYPE,plan_type_cd );
		cv1.put(NOTE_PLAN_GROUP,measure_cd );
		cv1.put(NOTE_STOCK_NUMBER, stock_nr);
		cv1.put(NOTE_ORG_DOCUMENT_NUMBER, orig_document_nr);
		// String.valueOf on a String returns it unchanged, except that a null becomes the text
		// "null" instead of SQL NULL. addNoteToStorage, by contrast, stores sub_stock_nr directly.
		cv1.put(NOTE_SUBSTOCK_NUMBER, String.valueOf(sub_stock_nr));
		cv1.put(NOTE_BEGIN_QTY, begin_qty);
		cv1.put(NOTE_STOCK_QTY, stock_qty);
		cv1.put(NOTE_RECOMMENDATION_ID,id);
		cv1.put(NOTE_GUID, UUID.randomUUID().toString());
		sqlDB.insert(DATABASE_TABLE_NOTE, null, cv1);
	}
	/**
	 * For each SubStock, writes its own recommendation row and its own type-3 note, so n substocks
	 * give n recommendation rows with identical texts and n notes, each linked one to one. The
	 * shared address, text, date and status go to every note. An empty list writes nothing, and
	 * each pair of inserts stands alone, so a failure partway leaves the earlier pairs in place.
	 */
	public void addGroupRecommendationOfNotesToStorage(String Address, String Text, String Date,String Status,ArrayList<SubStock> subStock,
			String data,String realizationDate,String note)
	{
		for(SubStock s:subStock)
		{
			// creating ContentValues
			ContentValues cv = new ContentValues();
			cv.put(RECOMMENDATION_DATE, data);
			cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
			cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
			long id = sqlDB.insert(DATABASE_TABLE_RECOMMENDATION, null, cv);	
			
			ContentValues cv1 = new ContentValues();
			cv1.put(NOTE_ADDRESS_FOREST, Address);
			cv1.put(NOTE_TEXT, Text);
			cv1.put(NOTE_CHECK_DATE, Date);
			cv1.put(NOTE_STATUS_ID, Status);
			cv1.put(NOTE_TYPE, 3);
			// The plan position is stored whole here, while addGroupOfNotesToStorage keeps only
			// its last nine characters.
			cv1.put(NOTE_PLAN_POZ,String.valueOf(s.planPoz) );
			cv1.put(NOTE_PLAN_TYPE,s.planType );
			cv1.put(NOTE_PLAN_GROUP,s.activityCd );
			cv1.put(NOTE_STOCK_NUMBER, s.stockNr);
			cv1.put(NOTE_ORG_DOCUMENT_NUMBER, s.orgDocumentNr);
			cv1.put(NOTE_SUBSTOCK_NUMBER, s.subStockNr);
			cv1.put(NOTE_BEGIN_QTY, s.beginQuantity);
			cv1.put(NOTE_STOCK_QTY, s.stockQuantity);
			cv1.put(NOTE_RECOMMENDATION_ID,id);
			cv1.put(NOTE_GUID, UUID.randomUUID().toString());
			sqlDB.insert(DATABASE_TABLE_NOTE, null, cv1);
		}
	}
	/**
	 * Type 4: adds the activity code and booking date to the plan fields, after inserting the
	 * recommendation row.
	 */
	public void addRecommendationToExecution(String Address, String Text, String Date,String Status,
			String plan_pos,String plan_type_cd,String measure_cd, String activity_cd,String booking_date,
			String data,String realizationDate,String note)
	{
		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(RECOMMENDATION_DATE, data);
		cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
		cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
		long id = sqlDB.insert(DATABASE_TABLE_RECOMMENDATION, null, cv);	
		
		ContentValues cv1 = new ContentValues();
		cv1.put(NOTE_ADDRESS_FOREST, Address);
		cv1.put(NOTE_TEXT, Text);
		cv1.put(NOTE_CHECK_DATE, Date);
		cv1.put(NOTE_STATUS_ID, Status);
		cv1.put(NOTE_TYPE, 4);
		cv1.put(NOTE_PLAN_POZ,plan_pos );
		cv1.put(NOTE_PLAN_TYPE,plan_type_cd );
		cv1.put(NOTE_PLAN_GROUP,measure_cd );
		cv1.put(NOTE_ACTIVITY,activity_cd );//activity_cd
		cv1.put(NOTE_ACTIVITY_DATE,booking_date );
		cv1.put(NOTE_RECOMMENDATION_ID,id);
		cv1.put(NOTE_GUID, UUID.randomUUID().toString());
		
		sqlDB.insert(DATABASE_TABLE_NOTE, null, cv1);
	}
	/**
	 * Type 5 carries the same note fields as a plan note; only the note_type value differs.
	 */
	public void addRecommendationToProject(String Address, String Text, String Date,String Status,
			String plan_pos,String plan_type_cd,String measure_cd,
			String data,String realizationDate,String note)
	{
		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(RECOMMENDATION_DATE, data);
		cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
		cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
		long id = sqlDB.insert(DATABASE_TABLE_RECOMMENDATION, null, cv);	
		
		ContentValues cv1 = new ContentValues();
		cv1.put(NOTE_ADDRESS_FOREST, Address);
		cv1.put(NOTE_TEXT, Text);
		cv1.put(NOTE_CHECK_DATE, Date);
		cv1.put(NOTE_STATUS_ID, Status);
		cv1.put(NOTE_TYPE, 5);
		cv1.put(NOTE_PLAN_POZ,plan_pos );
		cv1.put(NOTE_PLAN_TYPE,plan_type_cd );
		cv1.put(NOTE_PLAN_GROUP,measure_cd );
		cv1.put(NOTE_RECOMMENDATION_ID,id);
		cv1.put(NOTE_GUID, UUID.randomUUID().toString());
		
		sqlDB.insert(DATABASE_TABLE_NOTE, null, cv1);
	}
	/**
	 * Type 6 adds the activity code and the order number. The order number goes into a column
	 * declared LONG, which SQLite gives NUMERIC affinity, so the long is stored as an integer.
	 */
	public void addRecommendationToOrder(String Address, String Text, String Date,String Status,
			String plan_pos,String plan_type_cd,String measure_cd, String activity_cd,
			long nr_zlc,
			String data,String realizationDate,String note)
	{
		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(RECOMMENDATION_DATE, data);
		cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
		cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
		long id = sqlDB.insert(DATABASE_TABLE_RECOMMENDATION, null, cv);	
		
		ContentValues cv1 = new ContentValues();
		cv1.put(NOTE_ADDRESS_FOREST, Address);
		cv1.put(NOTE_TEXT, Text);
		cv1.put(NOTE_CHECK_DATE, Date);
		cv1.put(NOTE_STATUS_ID, Status);
		cv1.put(NOTE_TYPE, 6);
		cv1.put(NOTE_PLAN_POZ,plan_pos );
		cv1.put(NOTE_PLAN_TYPE,plan_type_cd );
		cv1.put(NOTE_PLAN_GROUP,measure_cd );
		cv1.put(NOTE_ORDER_NUMBER,nr_zlc );//nr_zlc
		cv1.put(NOTE_ACTIVITY,activity_cd );
		cv1.put(NOTE_RECOMMENDATION_ID,id);
		cv1.put(NOTE_GUID, UUID.randomUUID().toString());

		sqlDB.insert(DATABASE_TABLE_NOTE, null, cv1);
	}
	/**
	 * Type 7 adds the compilation number to the fields of an order note; both numbers go into
	 * LONG-declared columns.
	 */
	public void addRecommendationToCompilation(String Address, String Text, String Date,String Status,
			String plan_pos,String plan_type_cd,String measure_cd, String activity_cd,
			long nr_zlc, long nr_zes,
			String data,String realizationDate,String note)
	{
		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(RECOMMENDATION_DATE, data);
		cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
		cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
		long id = sqlDB.insert(DATABASE_TABLE_RECOMMENDATION, null, cv);	
		
		ContentValues cv1 = new ContentValues();
		cv1.put(NOTE_ADDRESS_FOREST, Address);
		cv1.put(NOTE_TEXT, Text);
		cv1.put(NOTE_CHECK_DATE, Date);
		cv1.put(NOTE_STATUS_ID, Status);
		cv1.put(NOTE_TYPE, 7);
		cv1.put(NOTE_PLAN_POZ,plan_pos );
		cv1.put(NOTE_PLAN_TYPE,plan_type_cd );
		cv1.put(NOTE_PLAN_GROUP,measure_cd );
		cv1.put(NOTE_ORDER_NUMBER,nr_zlc );
		cv1.put(NOTE_ACTIVITY,activity_cd );
		cv1.put(NOTE_COMPILATION_NUMBER,nr_zes );
		cv1.put(NOTE_RECOMMENDATION_ID,id);
		cv1.put(NOTE_GUID, UUID.randomUUID().toString());
		
		sqlDB.insert(DATABASE_TABLE_NOTE, null, cv1);
	}
	/**
	 * Type 8 uses estimation type, year and agenda number instead of the plan position, and puts
	 * plan_group into the measure_cd column. The year is an int written to a TEXT column, so
	 * SQLite stores it as text.
	 */
	public void addRecommendationToEstimation(String Address, String Text, String Date,String Status,
			String estimate_type, String plan_group, int estimate_year, int agenda_number,
			String data,String realizationDate,String note)
	{
		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(RECOMMENDATION_DATE, data);
		cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
		cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
		long id = sqlDB.insert(DATABASE_TABLE_RECOMMENDATION, null, cv);	
		
		ContentValues cv1 = new ContentValues();
		cv1.put(NOTE_ADDRESS_FOREST, Address);
		cv1.put(NOTE_TEXT, Text);
		cv1.put(NOTE_CHECK_DATE, Date);
		cv1.put(NOTE_STATUS_ID, Status);
		cv1.put(NOTE_TYPE, 8);
		cv1.put(NOTE_ESTIMATION_TYPE,estimate_type );
		cv1.put(NOTE_ESTIMATION_YEAR,estimate_year );
		cv1.put(NOTE_PLAN_GROUP,plan_group );
		cv1.put(NOTE_AGENDA_NUMBER,agenda_number );
		cv1.put(NOTE_RECOMMENDATION_ID,id);
		cv1.put(NOTE_GUID, UUID.randomUUID().toString());
		
		sqlDB.insert(DATABASE_TABLE_NOTE, null, cv1);
	}
	/**
	 * TemplateType is stored as given and not checked against the template-type table.
	 * getTemplatesToPosition also matches type 0, which no seeded type has, because seeded ids
	 * start at 1.
	 */
	public void addTemplate(String Text, int TemplateType)
	{
		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(TEMPLATE_TEXT, Text);
		cv.put(TEMPLATE_TYPE, TemplateType);
		sqlDB.insert(DATABASE_TABLE_TEMPLATES, null, cv);
	}
	/**
	 * Returns the id of the first note with this stock and substock number; the other selected
	 * columns are not read. At least one match must exist, because the first row is read without
	 * checking moveToFirst.
	 */
	public int getNoteId(String stock_nr,String sub_stock_nr)
	{
		String[] columns = new String[]{NOTE_ID, NOTE_ADDRESS_FOREST,NOTE_TEXT, NOTE_CHECK_DATE, NOTE_STATUS_ID};
		Cursor c=sqlDB.query(DATABASE_TABLE_NOTE, columns, NOTE_STOCK_NUMBER+"=? AND "+NOTE_SUBSTOCK_NUMBER+"=?", new String[]{stock_nr, sub_stock_nr}, null, null,null);
		c.moveToFirst();
		int index = c.getInt(c.getColumnIndex(NOTE_ID));
		c.close();
		return index;
	}
	
	/**
	 * Reads every status row into a StatusItem. An empty table gives an empty list, because
	 * isAfterLast is true straight after moveToFirst on an empty cursor.
	 */
	public ArrayList<StatusItem> getStatus(){
		String[] col = new String[]{STATUS_ID, STATUS_TEXT};
		Cursor c=sqlDB.query(DATABASE_TABLE_STATUS, col, null, null, null, null,null);
		ArrayList<StatusItem> result= new ArrayList<StatusItem>();
		
		int iRow = c.getColumnIndex(STATUS_ID);
		int iText = c.getColumnIndex(STATUS_TEXT);
		
		
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			StatusItem s= new StatusItem(c.getInt(iRow), c.getString(iText));
			result.add(s);
			c.moveToNext();
		}
		c.close();
		return result;
	}
	
	/**
	 * Looks a status up by its exact text and returns its id, or -1 when no row has that text.
	 * String.valueOf turns a null argument into the text "null", so a null is searched as that
	 * word rather than passed on as a null binding.
	 */
	public int getStatus(String s){
		String[] col = new String[]{STATUS_ID, STATUS_TEXT};
		Cursor c=sqlDB.query(DATABASE_TABLE_STATUS, col, STATUS_TEXT+"=?", new String[]{String.valueOf(s)}, null, null,null);
	
		int result=-1;
		
		if (c.moveToFirst())
			result=c.getInt(c.getColumnIndex(STATUS_ID));;
		
		c.close();
		
		return result;
	}
	
	/**
	 * Returns only the type names; the id column is selected but not read, so callers must not
	 * treat list positions as ids.
	 */
	public ArrayList<String> getTemplatesTypes(){
		String[] col = new String[]{TEMPLATE_TYPE_ID, TEMPLATE_TYPE_TEXT};
		Cursor c=sqlDB.query(DATABASE_TABLE_TEMPLATES_TYPES, col, null, null, null, null,null);
		ArrayList<String> result= new ArrayList<String>();
		
		int iText = c.getColumnIndex(TEMPLATE_TYPE_TEXT);
		
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			result.add(c.getString(iText));
			c.moveToNext();
		}
		c.close();
		return result;
	}
	
	/**
	 * Same walk as getTemplatesTypes, over the note-type table.
	 */
	public ArrayList<String> getNotesTypes(){
		String[] col = new String[]{NOTE_TYPE_ID, NOTE_TYPE_TEXT};
		Cursor c=sqlDB.query(NOTES_TABLE_TYPES, col, null, null, null, null,null);
		ArrayList<String> result= new ArrayList<String>();
		
		int iText = c.getColumnIndex(NOTE_TYPE_TEXT);
		
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			result.add(c.getString(iText));
			c.moveToNext();
		}
		c.close();
		return result;
	}
	
	/**
	 * Returns the name of the template type with this id. The id must exist, because the first row
	 * is read without checking.
	 */
	public String getTemplateType(int type){
		String[] col = new String[]{TEMPLATE_TYPE_ID, TEMPLATE_TYPE_TEXT};
		Cursor c=sqlDB.query(DATABASE_TABLE_TEMPLATES_TYPES, col, TEMPLATE_TYPE_ID+"=\""+type+"\"", null, null, null,null);
		int iText = c.getColumnIndex(TEMPLATE_TYPE_TEXT);
		c.moveToFirst();
		String result = c.getString(iText);
		c.close();
		
		return result;
	}
	/**
	 * Exact match on the address, ordered by check date descending as text. A recommendation id is
	 * kept only when it is above 0: NULL (read as 0) and the -1 marker written by the edit methods
	 * both come back as -1.
	 */
	public ArrayList<NoteItem> getNotes(String adress_forest){
		String[] col = new String[]{NOTE_ID, NOTE_ADDRESS_FOREST,NOTE_TEXT, NOTE_CHECK_DATE, NOTE_STATUS_ID,NOTE_TYPE,NOTE_RECOMMENDATION_ID};
		Cursor c=sqlDB.query(DATABASE_TABLE_NOTE, col, NOTE_ADDRESS_FOREST+"=?", new String[]{adress_forest}, null, null,NOTE_CHECK_DATE+" DESC");
		ArrayList<NoteItem> result= new ArrayList<NoteItem>();
		
		int iRow =  c.getColumnIndex(NOTE_ID);
		int iAdres =  c.getColumnIndex(NOTE_ADDRESS_FOREST);
		int iNoteText =  c.getColumnIndex(NOTE_TEXT);
		int iDate =  c.getColumnIndex(NOTE_CHECK_DATE);
		int iStatus =  c.getColumnIndex(NOTE_STATUS_ID);
		int iType =  c.getColumnIndex(NOTE_TYPE);
		int iRecommendation =  c.getColumnIndex(NOTE_RECOMMENDATION_ID);
				
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			NoteItem s= new NoteItem(c.getInt(iRow), c.getString(iAdres), c.getString(iNoteText), c.getString(iDate), c.getString(iStatus),c.getInt(iType), c.getInt(iRecommendation)>0? c.getInt(iRecommendation): -1);
			result.add(s);
			c.moveToNext();
		}
		c.close();
		
		return result;
	}

	/**
	 * Same row mapping as the address overload, but selects by stock and substock number and asks
	 * for no ORDER BY.
	 */
	public ArrayList<NoteItem> getNotes(String stock_nr,String sub_stock_nr){
		String[] col = new String[]{NOTE_ID, NOTE_ADDRESS_FOREST,NOTE_TEXT, NOTE_CHECK_DATE, NOTE_STATUS_ID,NOTE_TYPE,NOTE_RECOMMENDATION_ID};
		Cursor c=sqlDB.query(DATABASE_TABLE_NOTE, col, NOTE_STOCK_NUMBER+"=? AND "+NOTE_SUBSTOCK_NUMBER+"=?", new String[]{stock_nr, sub_stock_nr}, null, null,null);
		ArrayList<NoteItem> result= new ArrayList<NoteItem>();
		
		int iRow =  c.getColumnIndex(NOTE_ID);
		int iAdres =  c.getColumnIndex(NOTE_ADDRESS_FOREST);
		int iNoteText =  c.getColumnIndex(NOTE_TEXT);
		int iDate =  c.getColumnIndex(NOTE_CHECK_DATE);
		int iStatus =  c.getColumnIndex(NOTE_STATUS_ID);
		int iType =  c.getColumnIndex(NOTE_TYPE);
		int iRecommendation =  c.getColumnIndex(NOTE_RECOMMENDATION_ID);
				
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			NoteItem s= new NoteItem(c.getInt(iRow), c.getString(iAdres), c.getString(iNoteText), c.getString(iDate), c.getString(iStatus),c.getInt(iType), c.getInt(iRecommendation)>0? c.getInt(iRecommendation): -1);
			result.add(s);
			c.moveToNext();
        }
        c.close();	
        
        return result;
	}
	
	/**
	 * Returns notes whose check date falls within the last 90 days: after the lower bound and up
	 * to and including today. Both bounds are yyyy-MM-dd strings and SQLite compares them as text,
	 * so the range is right only for check dates stored in that same form.
	 */
	public ArrayList<NoteItem> getAllNotes(){

		// Get the Calendar object
		Calendar cal = Calendar.getInstance();

		// Move back 3 months
		cal.add(Calendar.DATE, -90);

		// Get the Date in a nicely formatted string
		Calendar cal2 = Calendar.getInstance();
		// Both calendars are formatted with the same pattern, so the bounds and the stored dates
		// compare as text of equal shape.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		String[] col = new String[]{NOTE_ID, NOTE_ADDRESS_FOREST,NOTE_TEXT, NOTE_CHECK_DATE, NOTE_STATUS_ID,NOTE_TYPE,NOTE_RECOMMENDATION_ID};
		Cursor c=sqlDB.query(DATABASE_TABLE_NOTE, col, NOTE_CHECK_DATE+">\""+sdf.format(cal.getTime())+"\" AND "+NOTE_CHECK_DATE+"<=\""+sdf.format(cal2.getTime())+"\"", null, null, null,NOTE_CHECK_DATE+" DESC");
		ArrayList<NoteItem> result= new ArrayList<NoteItem>();

		int iRow =  c.getColumnIndex(NOTE_ID);
		int iAdres =  c.getColumnIndex(NOTE_ADDRESS_FOREST);
		int iNoteText =  c.getColumnIndex(NOTE_TEXT);
		int iDate =  c.getColumnIndex(NOTE_CHECK_DATE);
		int iStatus =  c.getColumnIndex(NOTE_STATUS_ID);
		int iType =  c.getColumnIndex(NOTE_TYPE);
		int iRecommendation =  c.getColumnIndex(NOTE_RECOMMENDATION_ID);
				
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			NoteItem s= new NoteItem(c.getInt(iRow), c.getString(iAdres), c.getString(iNoteText), c.getString(iDate), c.getString(iStatus),c.getInt(iType), c.getInt(iRecommendation)>0? c.getInt(iRecommendation): -1);
			result.add(s);
			c.moveToNext();
		}
		c.close();
		
		return result;
	}
	
	/**
	 * Builds one SELECT from the non-empty filters. Each filter appends an AND clause and, where
	 * it has a value, a ? argument in the same order, so clauses and the args list must stay in
	 * step when filters are added or moved. An empty string switches a filter off. The string
	 * arguments must not be null, because each is checked with length or isEmpty.
	 */
	public ArrayList<NoteItem> getFiteredNotes(String dateFrom, String dateTo, String department,String section,String wydzielenia,String noteType,String status,
											  String noteRecommendation, String planYear, String planType, String planPoz, String rod, String wod, String diameter, String number, int odrerBy){
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Each deeper level replaces the pattern instead of extending it, so the most specific
		// non-empty level wins. With department 05, section 12 and subdivision b, the pattern
		// becomes %05-12-b%.
		String departmentValue = "";
		ArrayList<String> args = new ArrayList<String>();

		// note_type is prefixed with the notes table because, once the type join below is added,
		// the note-type table has a column with the same name; SQLite rejects an unqualified
		// ambiguous name.
		String selectQuery = " select note_id,adress_forest,note_text,check_date,note_user_type,"+DATABASE_TABLE_NOTE+"."+NOTE_TYPE+",note_recommendation_id from "+DATABASE_TABLE_NOTE; 

		if(department.length() != 0)
			departmentValue = "%"+department+ "%";
		if(section.length() != 0)
			departmentValue = "%"+department+ "-"+section+"%";
		if(wydzielenia.length() != 0)
			departmentValue = "%"+department+ "-"+section+"-"+wydzielenia+"%";

		// The join is added only when filtering by type, and it has to be appended before the
		// WHERE text that follows.
		if(!noteType.isEmpty()){
			selectQuery += " JOIN "+ NOTES_TABLE_TYPES + " ON "+DATABASE_TABLE_NOTE+"."+NOTE_TYPE+"="+NOTES_TABLE_TYPES+"."+ NOTE_TYPE_ID;
		}

		selectQuery += " where adress_forest like ?";
		// The pattern is wrapped in % again, so %05-12% becomes %%05-12%%, which matches the same
		// addresses. With every level empty the argument is %%, which matches any address.
		args.add("%"+departmentValue+ "%");
		
		if(!dateFrom.isEmpty()){
			Date date;
			String sDate;
			try {
			    // Parsing and formatting back rewrites the input in yyyy-MM-dd form, so a
			    // single-digit month or day comes back zero-padded before the text comparison with
			    // check_date. If the input cannot be parsed, the stack trace is printed and this
			    // bound is left out of the query.
			    date = sdf.parse(dateFrom);
			    sDate = sdf.format(date);
			    selectQuery += " and check_date>=?";
			    args.add(sDate);
			} catch (ParseException e) {
			    e.printStackTrace();
			}
		}
		
		if(!dateTo.isEmpty()){
			Date date;
			String sDate;
			try {
			    date = sdf.parse(dateTo);
			    sDate = sdf.format(date);
				selectQuery += " and check_date<=?";
				args.add(sDate);
			} catch (ParseException e) {
			    e.printStackTrace();
			}
		}
		
		if(!noteType.isEmpty()){
			// Compares the type name, not the id: the qualified column is the name column of the
			// note-type table, so noteType must equal one of the stored type names.
			selectQuery += " and "+NOTES_TABLE_TYPES+"."+NOTE_TYPE+"=?";
			args.add(noteType);
		}		
		
		if(!status.isEmpty()){
			selectQuery += " and "+NOTE_STATUS_ID+"=?";
			args.add(status);
		}	

		if(!noteRecommendation.isEmpty()){
			// noteRecommendation is compared with the two option strings from resources. The first
			// keeps notes with a non-NULL link and the second keeps those with a NULL link; any
			// other value adds no clause.
			if (noteRecommendation.equals(dbContext.getResources().getString(R.string.FiltrZalecenieOption1)))
			{
				selectQuery += " and "+NOTE_RECOMMENDATION_ID+" IS NOT NULL";
			}
			if (noteRecommendation.equals(dbContext.getResources().getString(R.string.FiltrZalecenieOption2)))
			{
				selectQuery += " and "+NOTE_RECOMMENDATION_ID+" IS NULL";
			}
		}

		if(!planYear.isEmpty()){
			// The plan year is the first four characters of the plan position, the same slice that
			// getPlanYear and getPlanPoz offer.
			selectQuery += " and substr("+NOTE_PLAN_POZ+", 1, 4) =?";
			args.add(planYear);
		}	

		if(!planType.isEmpty()){
			selectQuery += " and "+NOTE_PLAN_TYPE+"=?";
			args.add(planType);
		}	

		if(!planPoz.isEmpty()){
			selectQuery += " and "+NOTE_PLAN_POZ+"=?";
			args.add(planPoz);
		}	
		
		if(!wod.isEmpty()){
			selectQuery += " and "+NOTE_STOCK_NUMBER+"=?";
			args.add(wod);
		}	

		if(!rod.isEmpty()){
			selectQuery += " and "+NOTE_ORG_DOCUMENT_NUMBER+"=?";
			args.add(rod);
		}	

		if(!diameter.isEmpty()){
			// The substock number is read in two parts. Characters 1 to 2 must equal diameter, and
			// characters 3 to 8 (substr with length 6) must start with number. For XY123456 the
			// parts are XY and 123456, so number 12 matches.
			selectQuery += " and substr("+NOTE_SUBSTOCK_NUMBER+", 1, 2) =?";
			args.add(diameter);
		}	

		if(!number.isEmpty()){
			selectQuery += " and substr("+NOTE_SUBSTOCK_NUMBER+", 3, 6) LIKE ?";
			args.add(number+"%");
		}	
		
		// 0 and 1 sort by check date ascending or descending, 2 and 3 by address ascending or
		// descending; any other value adds no ORDER BY.
		if(odrerBy==0){
			selectQuery += " ORDER BY check_date ASC";
		}
		else if(odrerBy==1){
			selectQuery += " ORDER BY check_date DESC";
		}
		else if(odrerBy==2){
			selectQuery += " ORDER BY adress_forest ASC";
		}
		else if(odrerBy==3){
			selectQuery += " ORDER BY adress_forest DESC";
		}
		
		// The ArrayList becomes the bind array in the order the clauses were appended, which is
		// the order the ? marks appear in the SQL.
		Cursor c=sqlDB.rawQuery(selectQuery, args.toArray(new String[0]));
		ArrayList<NoteItem> result= new ArrayList<NoteItem>();

		int iRow =  c.getColumnIndex(NOTE_ID);
		int iAdres =  c.getColumnIndex(NOTE_ADDRESS_FOREST);
		int iNoteText =  c.getColumnIndex(NOTE_TEXT);
		int iDate =  c.getColumnIndex(NOTE_CHECK_DATE);
		int iStatus =  c.getColumnIndex(NOTE_STATUS_ID);
		int iType =  c.getColumnIndex(NOTE_TYPE);
		int iRecommendation =  c.getColumnIndex(NOTE_RECOMMENDATION_ID);
				
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			NoteItem s= new NoteItem(c.getInt(iRow), c.getString(iAdres), c.getString(iNoteText), c.getString(iDate), c.getString(iStatus),c.getInt(iType), c.getInt(iRecommendation)>0? c.getInt(iRecommendation): -1);
			result.add(s);
			c.moveToNext();
		}
		c.close();
		
		return result;
	}
	
	/**
	 * Reads every template. The TemplateItem constructor takes id, text and then type, which is
	 * not the order the columns are selected in.
	 */
	public ArrayList<TemplateItem> getTemplates(){
		String[] col = new String[]{TEMPLATE_ID,TEMPLATE_TYPE, TEMPLATE_TEXT};
		Cursor c=sqlDB.query(DATABASE_TABLE_TEMPLATES, col, null, null, null, null,null);
		ArrayList<TemplateItem> result= new ArrayList<TemplateItem>();
		
		int iRow = c.getColumnIndex(TEMPLATE_ID);
		int iType = c.getColumnIndex(TEMPLATE_TYPE);
		int iText = c.getColumnIndex(TEMPLATE_TEXT);
		
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			TemplateItem s= new TemplateItem(c.getInt(iRow), c.getString(iText),c.getInt(iType));
			result.add(s);
			c.moveToNext();
		}
		c.close();
		return result;
	}
	/**
	 * Builds an OR chain of type equalities, counting size down to spot the last element: [1, 3]
	 * gives template_type = 1 OR template_type = 3. An empty list leaves the selection empty,
	 * which the query treats as no WHERE clause, so every template is returned.
	 */
	public ArrayList<TemplateItem> getTemplates(ArrayList<Integer> filter){
		String[] col = new String[]{TEMPLATE_ID,TEMPLATE_TYPE, TEMPLATE_TEXT};
		
		String selection = "";
		int size=filter.size();
		for(int f:filter){
			if(--size==0){	selection+=TEMPLATE_TYPE+" = "+f;	}
			else{	selection+=TEMPLATE_TYPE+" = "+f+" OR ";	}
		}
		
		Cursor c=sqlDB.query(DATABASE_TABLE_TEMPLATES, col, selection, null, null, null,null);
		
		ArrayList<TemplateItem> result= new ArrayList<TemplateItem>();
		
		int iRow = c.getColumnIndex(TEMPLATE_ID);
		int iType = c.getColumnIndex(TEMPLATE_TYPE);
		int iText = c.getColumnIndex(TEMPLATE_TEXT);
		
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			TemplateItem s= new TemplateItem(c.getInt(iRow), c.getString(iText),c.getInt(iType));
			result.add(s);
			c.moveToNext();
		}
		c.close();
		return result;
	}
	
	/**
	 * Returns templates of type 0 together with those of the given type; with templateType 0 both
	 * conditions select the same rows.
	 */
	public ArrayList<TemplateItem> getTemplatesToPosition(int templateType){
		String[] col = new String[]{TEMPLATE_ID,TEMPLATE_TYPE, TEMPLATE_TEXT};
		Cursor c=sqlDB.query(DATABASE_TABLE_TEMPLATES, col, TEMPLATE_TYPE+"=\"0\" OR "+TEMPLATE_TYPE+"=\""+templateType+"\"", null, null, null,null);
		ArrayList<TemplateItem> result= new ArrayList<TemplateItem>();
		
		int iRow = c.getColumnIndex(TEMPLATE_ID);
		int iType = c.getColumnIndex(TEMPLATE_TYPE);
		int iText = c.getColumnIndex(TEMPLATE_TEXT);
		
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			TemplateItem s= new TemplateItem(c.getInt(iRow), c.getString(iText),c.getInt(iType));
			result.add(s);
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * Rewrites both the text and the type of the template with this id; an id with no row updates
	 * nothing.
	 */
	public void editTemplate(int id, String text, int templateType) {
		ContentValues cv = new ContentValues();
		cv.put(TEMPLATE_TEXT, text);
		cv.put(TEMPLATE_TYPE, templateType);
		
		sqlDB.update(DATABASE_TABLE_TEMPLATES, cv, TEMPLATE_ID+"="+id, null);
	}
	
	/**
	 * The value is matched against template_id, so callers must pass the stored id rather than a
	 * position in a list.
	 */
	public void deleteTemplate(int position) {
		sqlDB.delete(DATABASE_TABLE_TEMPLATES, TEMPLATE_ID+"=\""+position+"\"", null);
	}
	
	/**
	 * Changes only the status row. Notes store their status as text in note_user_type, and that
	 * text is not updated here.
	 */
	public void editStatus(int id, String text) {
		ContentValues cv = new ContentValues();
		cv.put(STATUS_TEXT, text);
		
		sqlDB.update(DATABASE_TABLE_STATUS, cv, STATUS_ID+"="+id, null);
	}
	
	/**
	 * Deletes by status id; notes holding that status text are left untouched.
	 */
	public void deleteStatus(int position) {
		sqlDB.delete(DATABASE_TABLE_STATUS, STATUS_ID+"=\""+position+"\"", null);
	}
	

	/**
	 * Type 4 without a recommendation: the plan fields plus the activity code and booking date.
	 */
	public void addNoteToExecution(String Address, String Text, String Date,String Status,
			String plan_pos,String plan_type_cd,String measure_cd, String activity_cd,
			String booking_date
			)
	{

		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, Address);
		cv.put(NOTE_TEXT, Text);
		cv.put(NOTE_CHECK_DATE, Date);
		cv.put(NOTE_STATUS_ID, Status);
		cv.put(NOTE_TYPE, 4);
		cv.put(NOTE_PLAN_POZ,plan_pos );
		cv.put(NOTE_PLAN_TYPE,plan_type_cd );
		cv.put(NOTE_PLAN_GROUP,measure_cd );
		cv.put(NOTE_ACTIVITY,activity_cd );
		cv.put(NOTE_ACTIVITY_DATE, booking_date);
		cv.put(NOTE_GUID, UUID.randomUUID().toString());
		
		sqlDB.insert(DATABASE_TABLE_NOTE, null, cv);
		
	}

	/**
	 * Type 5 without a recommendation; same columns as addNoteToPlan with a different note_type.
	 */
	public void addNoteToProject(String Address, String Text, String Date,String Status,
			String plan_pos,String plan_type_cd,String measure_cd
			)
	{

		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, Address);
		cv.put(NOTE_TEXT, Text);
		cv.put(NOTE_CHECK_DATE, Date);
		cv.put(NOTE_STATUS_ID, Status);
		cv.put(NOTE_TYPE, 5);
		cv.put(NOTE_PLAN_POZ,plan_pos );
		cv.put(NOTE_PLAN_TYPE,plan_type_cd );
		cv.put(NOTE_PLAN_GROUP,measure_cd );
		cv.put(NOTE_GUID, UUID.randomUUID().toString());
		
		sqlDB.insert(DATABASE_TABLE_NOTE, null, cv);
	}
	
	/**
	 * Type 8 without a recommendation. The year is an int stored as text by the TEXT column, and
	 * plan_group goes into measure_cd.
	 */
	public void addNoteToEstimation(String Address, String Text, String Date,String Status,
			String estimate_type, String plan_group, int year, int agenda_nr
			)
	{

		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, Address);
		cv.put(NOTE_TEXT, Text);
		cv.put(NOTE_CHECK_DATE, Date);
		cv.put(NOTE_STATUS_ID, Status);
		cv.put(NOTE_TYPE, 8);
		cv.put(NOTE_ESTIMATION_TYPE,estimate_type);
		cv.put(NOTE_ESTIMATION_YEAR,year);
		cv.put(NOTE_PLAN_GROUP,plan_group);
		cv.put(NOTE_AGENDA_NUMBER,agenda_nr);
		cv.put(NOTE_GUID, UUID.randomUUID().toString());
		
		sqlDB.insert(DATABASE_TABLE_NOTE, null, cv);
	}
	
	/**
	 * Type 6 without a recommendation; the order number goes into a LONG-declared column.
	 */
	public void addNoteToOrder(String Address, String Text, String Date,String Status,
			String plan_pos,String plan_type_cd,String measure_cd, String activity_cd,
			long nr_zlc)
	{
		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, Address);
		cv.put(NOTE_TEXT, Text);
		cv.put(NOTE_CHECK_DATE, Date);
		cv.put(NOTE_STATUS_ID, Status);
		cv.put(NOTE_TYPE, 6);
		cv.put(NOTE_PLAN_POZ,plan_pos );
		cv.put(NOTE_PLAN_TYPE,plan_type_cd );
		cv.put(NOTE_PLAN_GROUP,measure_cd );
		cv.put(NOTE_ACTIVITY,activity_cd );
		cv.put(NOTE_ORDER_NUMBER,nr_zlc );
		cv.put(NOTE_GUID, UUID.randomUUID().toString());
		
		sqlDB.insert(DATABASE_TABLE_NOTE, null, cv);
	}
	
	/**
	 * Type 7 without a recommendation; the order and compilation numbers both go into
	 * LONG-declared columns.
	 */
	public void addNoteToCompilation(String Address, String Text, String Date,String Status,
			String plan_pos,String plan_type_cd,String measure_cd, String activity_cd,
			long nr_zlc, long nr_zes)
	{
		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, Address);
		cv.put(NOTE_TEXT, Text);
		cv.put(NOTE_CHECK_DATE, Date);
		cv.put(NOTE_STATUS_ID, Status);
		cv.put(NOTE_TYPE, 7);
		cv.put(NOTE_PLAN_POZ,plan_pos );
		cv.put(NOTE_PLAN_TYPE,plan_type_cd );
		cv.put(NOTE_PLAN_GROUP,measure_cd );
		cv.put(NOTE_ACTIVITY,activity_cd );
		cv.put(NOTE_ORDER_NUMBER,nr_zlc );
		cv.put(NOTE_COMPILATION_NUMBER,nr_zes );
		cv.put(NOTE_GUID, UUID.randomUUID().toString());
		
		sqlDB.insert(DATABASE_TABLE_NOTE, null, cv);
	}
	
	/**
	 * Reads every detail column of one note and, when its link is above 0, loads the linked
	 * recommendation through getRecomendation. The cursor is closed in finally even if reading
	 * fails. The note must exist, because the first row is read without checking moveToFirst.
	 * Order and compilation numbers are read as long here.
	 */
	public NoteDetailsStorage getNoteDetails(int noteID){
		String[] col = new String[]{NOTE_ID,
				NOTE_ADDRESS_FOREST,
				NOTE_TEXT, 
				NOTE_CHECK_DATE, 
				NOTE_ADD_DATE,
				NOTE_EDIT_DATE,
				NOTE_STATUS_ID,
				NOTE_RECOMMENDATION_ID,
				NOTE_PLAN_POZ,
				NOTE_PLAN_TYPE,
				NOTE_PLAN_GROUP,
				NOTE_TYPE,
				NOTE_ACTIVITY,
				NOTE_ACTIVITY_DATE,
				NOTE_ESTIMATION_TYPE,
				NOTE_ESTIMATION_YEAR,
				NOTE_STOCK_NUMBER,
				NOTE_SUBSTOCK_NUMBER,
				NOTE_ORG_DOCUMENT_NUMBER,
				NOTE_BEGIN_QTY,
				NOTE_STOCK_QTY,
				NOTE_CONTR_QTY,
				NOTE_CONTR_LENGHT,
				NOTE_CONTR_WIDTH,
				NOTE_CONTR_HEIGHT,
				NOTE_AGENDA_NUMBER,
				NOTE_ORDER_NUMBER,
				NOTE_COMPILATION_NUMBER};
		Cursor c=null;
		NoteDetails note;
		NoteRecommendationDetails recommendation = null;
		try{
			c=sqlDB.query(DATABASE_TABLE_NOTE, col, NOTE_ID+"=\""+noteID+"\"", null, null, null,null);
							
			c.moveToFirst();
	
			//Kolumny do pobrania z bazy
			int iRow=c.getColumnIndex(NOTE_ID);
			int iAdres=c.getColumnIndex(NOTE_ADDRESS_FOREST);
			int iNoteText=c.getColumnIndex(NOTE_TEXT);
			int iDate=c.getColumnIndex(NOTE_CHECK_DATE);
			int iAddDate=c.getColumnIndex(NOTE_ADD_DATE);
			int iEditDate=c.getColumnIndex(NOTE_EDIT_DATE);
			int iStatus=c.getColumnIndex(NOTE_STATUS_ID);
			int iRecomendation=c.getColumnIndex(NOTE_RECOMMENDATION_ID);
			int iNoteType=c.getColumnIndex(NOTE_TYPE);
			
			int iPlan=c.getColumnIndex(NOTE_PLAN_POZ);
			int iPlanType=c.getColumnIndex(NOTE_PLAN_TYPE);
			int iPlanGroup=c.getColumnIndex(NOTE_PLAN_GROUP);
			int iActivity=c.getColumnIndex(NOTE_ACTIVITY);
			int iActivityDate=c.getColumnIndex(NOTE_ACTIVITY_DATE);
			int iEstimation=c.getColumnIndex(NOTE_ESTIMATION_TYPE);
			int iEstimationYear=c.getColumnIndex(NOTE_ESTIMATION_YEAR);
			int iStock=c.getColumnIndex(NOTE_STOCK_NUMBER);
			int iSubStock=c.getColumnIndex(NOTE_SUBSTOCK_NUMBER);
			int iOrgDocument=c.getColumnIndex(NOTE_ORG_DOCUMENT_NUMBER);
			int iBeginQty=c.getColumnIndex(NOTE_BEGIN_QTY);
			int iStockQty=c.getColumnIndex(NOTE_STOCK_QTY);
			int iControlQty=c.getColumnIndex(NOTE_CONTR_QTY);
			int iControlLenght=c.getColumnIndex(NOTE_CONTR_LENGHT);
			int iControlWidth=c.getColumnIndex(NOTE_CONTR_WIDTH);
			int iControlHeight=c.getColumnIndex(NOTE_CONTR_HEIGHT);
			int iAgenda=c.getColumnIndex(NOTE_AGENDA_NUMBER);
			int iOrder=c.getColumnIndex(NOTE_ORDER_NUMBER);
			int iCompilation=c.getColumnIndex(NOTE_COMPILATION_NUMBER);
		
			note = new NoteDetails(c.getInt(iRow), 
					c.getInt(iNoteType), 
					c.getString(iAdres),
					c.getString(iNoteText),
					c.getString(iDate),
					c.getString(iAddDate),
					c.getString(iEditDate),
					c.getString(iStatus),
					c.getString(iPlan),
					c.getString(iPlanType),
					c.getString(iPlanGroup),
					c.getString(iActivity),
					c.getString(iActivityDate),
					c.getString(iEstimation),
					c.getString(iEstimationYear),
					c.getString(iStock),
					c.getString(iSubStock),
					c.getString(iOrgDocument),
					c.getFloat(iBeginQty),
					c.getFloat(iStockQty),
					c.getFloat(iControlQty),
					c.getFloat(iControlLenght),
					c.getFloat(iControlWidth),
					c.getFloat(iControlHeight),
					c.getInt(iAgenda),
					c.getLong(iOrder),
					c.getLong(iCompilation),
					c.getInt(iRecomendation));
			
			// A NULL link reads as 0 and -1 stays negative, so only a real recommendation id leads
			// to the extra query. NoteDetails itself receives the raw stored value.
			if(c.getInt(iRecomendation)>0)
				recommendation = getRecomendation(c.getInt(iRecomendation));
		}
		finally{
			c.close();
		}
		return new NoteDetailsStorage(note,recommendation);
	}
	
	/**
	 * Returns the recommendation with this id and puts the id passed in, not one read back, into
	 * the result. The row must exist, because the first row is read unchecked; the cursor is
	 * closed in finally either way.
	 */
	public NoteRecommendationDetails getRecomendation(int id)
	{
		NoteRecommendationDetails recommendation;
		Cursor c=null;
		try{
			String[] columns = new String[]{RECOMMENDATION_ID,
					RECOMMENDATION_DATE,
					RECOMMENDATION_REALIZATION_DATE, 
					RECOMMENDATION_REALIZATION_NOTE
					};
			c=sqlDB.query(DATABASE_TABLE_RECOMMENDATION, columns, RECOMMENDATION_ID+"=\""+id+"\"", null, null, null,null);
			c.moveToFirst();
			
			int iRecommendationDate=c.getColumnIndex(RECOMMENDATION_DATE);
			int iRecommendationRealilationDateText=c.getColumnIndex(RECOMMENDATION_REALIZATION_DATE);
			int iRecommendationNote=c.getColumnIndex(RECOMMENDATION_REALIZATION_NOTE);
			
			recommendation = new NoteRecommendationDetails(
					id,
					c.getString(iRecommendationDate),
					c.getString(iRecommendationRealilationDateText),
					c.getString(iRecommendationNote));
		}
		finally{
			c.close();
		}
		return recommendation;
	}
	
	/**
	 * Type-3 note without a recommendation. sub_stock_nr is stored as given, so a null becomes SQL
	 * NULL.
	 */
	public void addNoteToStorage(String Address, String Text, String Date,String Status,
			String plan_pos,String plan_type_cd,String measure_cd, String stock_nr,String orig_document_nr,String sub_stock_nr,
			float begin_qty, float stock_qty)
	{

		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, Address);
		cv.put(NOTE_TEXT, Text);
		cv.put(NOTE_CHECK_DATE, Date);
		cv.put(NOTE_STATUS_ID, Status);
		cv.put(NOTE_TYPE, 3);
		cv.put(NOTE_PLAN_POZ, plan_pos);
		cv.put(NOTE_PLAN_TYPE,plan_type_cd );
		cv.put(NOTE_PLAN_GROUP,measure_cd );
		cv.put(NOTE_STOCK_NUMBER, stock_nr);
		cv.put(NOTE_ORG_DOCUMENT_NUMBER, orig_document_nr);
		cv.put(NOTE_SUBSTOCK_NUMBER, sub_stock_nr);
		cv.put(NOTE_BEGIN_QTY, begin_qty);
		cv.put(NOTE_STOCK_QTY, stock_qty);
		cv.put(NOTE_GUID, UUID.randomUUID().toString());
		
		sqlDB.insert(DATABASE_TABLE_NOTE, null, cv);
	}
	/**
	 * Writes one type-3 note per SubStock, each with its own GUID, all sharing the same address,
	 * text, date and status. Each insert stands alone, so a failure partway leaves the earlier
	 * rows in place. planPoz must not be null, because its length is taken.
	 */
	public void addGroupOfNotesToStorage(String Address, String Text, String Date,String Status, ArrayList<SubStock> subStock)
	{
		for(SubStock s:subStock)
		{
			// creating ContentValues
			ContentValues cv = new ContentValues();
			cv.put(NOTE_ADDRESS_FOREST, Address);
			cv.put(NOTE_TEXT, Text);
			cv.put(NOTE_CHECK_DATE, Date);
			cv.put(NOTE_STATUS_ID, Status);
			cv.put(NOTE_TYPE, 3);
			int planLenght = s.planPoz.length();
			// Keeps only the last nine characters of the plan position. A 13-character value keeps
			// characters 5 to 13. A shorter value is kept whole.
			String planPos = s.planPoz.substring(Math.max(0, planLenght-9));
			cv.put(NOTE_PLAN_POZ, planPos);
			cv.put(NOTE_PLAN_TYPE,s.planType );
			cv.put(NOTE_PLAN_GROUP,s.activityCd );
			cv.put(NOTE_STOCK_NUMBER, s.stockNr);
			cv.put(NOTE_ORG_DOCUMENT_NUMBER, s.orgDocumentNr);
			cv.put(NOTE_SUBSTOCK_NUMBER, s.subStockNr);
			cv.put(NOTE_BEGIN_QTY, s.beginQuantity);
			cv.put(NOTE_STOCK_QTY, s.stockQuantity);
			cv.put(NOTE_GUID, UUID.randomUUID().toString());
			sqlDB.insert(DATABASE_TABLE_NOTE, null, cv);
		}
	}
	
	/**
	 * Rewrites the note in place and stamps the edit date in local time with milliseconds. The
	 * recommendation link, the GUID and the add date are not touched, and an id with no row
	 * updates nothing.
	 */
	public void editNoteToOpisTaksacyjny(int id, String Address, String Text, String Date,String Status)
	{
		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, Address);
		cv.put(NOTE_TEXT, Text);
		cv.put(NOTE_CHECK_DATE, Date);
		Date editDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String dateformat = sdf.format(editDate);
		cv.put(NOTE_EDIT_DATE, dateformat);
		cv.put(NOTE_STATUS_ID, Status);
		cv.put(NOTE_TYPE, 1);
		
		sqlDB.update(DATABASE_TABLE_NOTE, cv, NOTE_ID+"=\""+id+"\"", null);
	}
	
	/**
	 * Type-2 edit; it writes the three plan fields alongside the common ones, with the same
	 * millisecond edit stamp.
	 */
	public void editNoteToPlan(int id, String Address, String Text, String Date,String Status,
			String plan_pos,String plan_type_cd,String measure_cd
			)
	{
		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, Address);
		cv.put(NOTE_TEXT, Text);
		cv.put(NOTE_CHECK_DATE, Date);
		Date editDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String dateformat = sdf.format(editDate);
		cv.put(NOTE_EDIT_DATE, dateformat);
		cv.put(NOTE_STATUS_ID, Status);
		cv.put(NOTE_TYPE, 2);
		cv.put(NOTE_PLAN_POZ,plan_pos );
		cv.put(NOTE_PLAN_TYPE,plan_type_cd );
		cv.put(NOTE_PLAN_GROUP,measure_cd );
		
		sqlDB.update(DATABASE_TABLE_NOTE, cv, NOTE_ID+"=\""+id+"\"", null);
	}
	
	/**
	 * Stamps the edit date without milliseconds, unlike the other plain edit methods;
	 * getNotesForExport(list) reduces either form to its day.
	 */
	public void editNoteToStorage(int id_note, String address, String text, String date,String status,
			String plan_pos,String plan_type_cd,String measure_cd, String stock_nr,String orig_document_nr,String sub_stock_nr,
			float begin_qty, float stock_qty, float control_qty, float control_lenght, float control_width, float control_height
			)
	{
		ContentValues cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, address);
		cv.put(NOTE_TEXT, text);
		cv.put(NOTE_CHECK_DATE, date);
		Date editDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateformat = sdf.format(editDate);
		cv.put(NOTE_EDIT_DATE, dateformat);
		cv.put(NOTE_STATUS_ID, status);
		cv.put(NOTE_TYPE, 3);
		cv.put(NOTE_PLAN_POZ,plan_pos );
		cv.put(NOTE_PLAN_TYPE,plan_type_cd );
		cv.put(NOTE_PLAN_GROUP,measure_cd );
		cv.put(NOTE_STOCK_NUMBER, stock_nr);
		cv.put(NOTE_ORG_DOCUMENT_NUMBER, orig_document_nr);
		cv.put(NOTE_SUBSTOCK_NUMBER, sub_stock_nr);
		cv.put(NOTE_BEGIN_QTY, begin_qty);
		cv.put(NOTE_STOCK_QTY, stock_qty);
		sqlDB.update(DATABASE_TABLE_NOTE, cv, NOTE_ID+"=\""+id_note+"\"", null);
	}
	
	/**
	 * Type-4 edit; it rewrites the activity code and booking date together with the plan fields.
	 */
	public void editNoteToExecution(int id, String address, String text, String date,String status,
			String plan_pos,String plan_type_cd,String measure_cd, String activity_cd,
			String booking_date)
	{
		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, address);
		cv.put(NOTE_TEXT, text);
		cv.put(NOTE_CHECK_DATE, date);
		Date editDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String dateformat = sdf.format(editDate);
		cv.put(NOTE_EDIT_DATE, dateformat);
		cv.put(NOTE_STATUS_ID, status);
		cv.put(NOTE_TYPE, 4);
		cv.put(NOTE_PLAN_POZ, plan_pos);
		cv.put(NOTE_PLAN_TYPE, plan_type_cd);
		cv.put(NOTE_PLAN_GROUP, measure_cd);
		cv.put(NOTE_ACTIVITY, activity_cd);//activity_cd
		cv.put(NOTE_ACTIVITY_DATE, booking_date);
		
		sqlDB.update(DATABASE_TABLE_NOTE, cv, NOTE_ID+"=\""+id+"\"", null);
	}
	
	/**
	 * Type-5 edit, with the same columns as editNoteToPlan.
	 */
	public void editNoteToProject(int id, String Address, String Text, String Date,String Status,
			String plan_pos,String plan_type_cd,String measure_cd
			)
	{
		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, Address);
		cv.put(NOTE_TEXT, Text);
		cv.put(NOTE_CHECK_DATE, Date);
		Date editDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String dateformat = sdf.format(editDate);
		cv.put(NOTE_EDIT_DATE, dateformat);
		cv.put(NOTE_STATUS_ID, Status);
		cv.put(NOTE_TYPE, 5);
		cv.put(NOTE_PLAN_POZ,plan_pos );
		cv.put(NOTE_PLAN_TYPE,plan_type_cd );
		cv.put(NOTE_PLAN_GROUP,measure_cd );
		
		sqlDB.update(DATABASE_TABLE_NOTE, cv, NOTE_ID+"=\""+id+"\"", null);
	}

	
	/**
	 * Takes no plan type, so plan_type_cd keeps its stored value; editNoteToCompilation behaves
	 * the same way.
	 */
	public void editNoteToOrder(int id, String Address, String Text, String Date,String Status,
			String plan_pos,String measure_cd, String activity_cd,
			long nr_zlc)
	{
		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, Address);
		cv.put(NOTE_TEXT, Text);
		cv.put(NOTE_CHECK_DATE, Date);
		Date editDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String dateformat = sdf.format(editDate);
		cv.put(NOTE_EDIT_DATE, dateformat);
		cv.put(NOTE_STATUS_ID, Status);
		cv.put(NOTE_TYPE, 6);
		cv.put(NOTE_PLAN_POZ,plan_pos );
		  
		cv.put(NOTE_PLAN_GROUP,measure_cd );
		cv.put(NOTE_ACTIVITY,activity_cd );
		cv.put(NOTE_ORDER_NUMBER,nr_zlc );
		
		sqlDB.update(DATABASE_TABLE_NOTE, cv, NOTE_ID+"=\""+id+"\"", null);
	}
	
	public void editNoteToCompilation(int id, String Address, String Text, String Date,String Status,
			String plan_pos,String measure_cd, String activity_cd,
			long nr_zlc, long nr_zes)
	{
		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, Address);
		cv.put(NOTE_TEXT, Text);
		cv.put(NOTE_CHECK_DATE, Date);
		Date editDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String dateformat = sdf.format(editDate);
		cv.put(NOTE_EDIT_DATE, dateformat);
		cv.put(NOTE_STATUS_ID, Status);
		cv.put(NOTE_TYPE, 7);
		cv.put(NOTE_PLAN_POZ,plan_pos );
		cv.put(NOTE_PLAN_GROUP,measure_cd );
		cv.put(NOTE_ACTIVITY,activity_cd );
		cv.put(NOTE_ORDER_NUMBER,nr_zlc );
		cv.put(NOTE_COMPILATION_NUMBER,nr_zes );
		
		sqlDB.update(DATABASE_TABLE_NOTE, cv, NOTE_ID+"=\""+id+"\"", null);
	}
	
	/**
	 * Type-8 edit; the year is stored as text and plan_group goes into measure_cd.
	 */
	public void editNoteToEstimation(int id, String Address, String Text, String Date,String Status,
			String estymate_type, String plan_group, int estymate_year, int agenda_number
			)
	{
		// creating ContentValues
		ContentValues cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, Address);
		cv.put(NOTE_TEXT, Text);
		cv.put(NOTE_CHECK_DATE, Date);
		Date editDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String dateformat = sdf.format(editDate);
		cv.put(NOTE_EDIT_DATE, dateformat);
		cv.put(NOTE_STATUS_ID, Status);
		cv.put(NOTE_TYPE, 8);
		cv.put(NOTE_ESTIMATION_TYPE,estymate_type);
		cv.put(NOTE_ESTIMATION_YEAR,estymate_year);
		cv.put(NOTE_PLAN_GROUP,plan_group);
		cv.put(NOTE_AGENDA_NUMBER,agenda_number);
		
		sqlDB.update(DATABASE_TABLE_NOTE, cv, NOTE_ID+"=\""+id+"\"", null);
	}
	
	/**
	 * Settles the recommendation row before touching the note. With an empty date and a positive
	 * existing id, it deletes that row. With a negative id, it inserts a new row and keeps its row
	 * id. Otherwise it updates the existing row. data must not be null, because isEmpty is called
	 * on it.
	 */
	public void editRecommendationToOpisTaksacyjny(int id_note, int id_recommendation, String address, String text, String date,String status,
			String data,String realizationDate,String note)
	{
		ContentValues cv = new ContentValues();
		
		// Stays 0 unless a new recommendation row is inserted, so the note's link is replaced
		// below only in that case.
		long id = 0L;
		
		if(data.isEmpty() && id_recommendation>0)
		{
			sqlDB.delete(DATABASE_TABLE_RECOMMENDATION, RECOMMENDATION_ID+ "=\"" + id_recommendation + "\"", null);
		}
		else
		{
			if(id_recommendation<0)
			{
				cv.put(RECOMMENDATION_DATE, data);
				cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
				cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
				id = sqlDB.insert(DATABASE_TABLE_RECOMMENDATION, null, cv);
			}
			else
			{
				cv.put(RECOMMENDATION_DATE, data);
				cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
				cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
				sqlDB.update(DATABASE_TABLE_RECOMMENDATION, cv, RECOMMENDATION_ID+"=\""+id_recommendation+"\"", null);
			}
			
		}
		
		// A fresh ContentValues is needed so the recommendation keys put above do not end up in
		// the notes update; the notes table has no such columns, and the update would fail.
		cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, address);
		cv.put(NOTE_TEXT, text);
		cv.put(NOTE_CHECK_DATE, date);
		Date editDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateformat = sdf.format(editDate);
		cv.put(NOTE_EDIT_DATE, dateformat);
		cv.put(NOTE_STATUS_ID, status);
		// Link rules: an empty date sets -1; a newly inserted row id above 0 is written instead;
		// after an update of an existing row neither applies and the stored link stays. Example:
		// id_recommendation -1 with a date given inserts a row, say 12, and the note's link
		// becomes 12.
		if(data.isEmpty())
			cv.put(NOTE_RECOMMENDATION_ID,-1);
		
		if(id>0)
			cv.put(NOTE_RECOMMENDATION_ID,id);
		
		cv.put(NOTE_TYPE, 1);
		sqlDB.update(DATABASE_TABLE_NOTE, cv, NOTE_ID+"=\""+id_note+"\"", null);
	}
	/**
	 * Same recommendation handling as editRecommendationToOpisTaksacyjny, then rewrites the note
	 * as type 2 with its plan fields.
	 */
	public void editRecommendationToPlan(int id_note, int id_recommendation,
			String address, String text, String date, String status,
			String plan_pos,String plan_type_cd,String measure_cd,
			String data,String realizationDate,String note)
	{
		ContentValues cv = new ContentValues();
		
		long id = 0L;
		
		if(data.isEmpty() && id_recommendation>0)
		{
			sqlDB.delete(DATABASE_TABLE_RECOMMENDATION, RECOMMENDATION_ID+ "=\"" + id_recommendation + "\"", null);
		}
		else
		{
			if(id_recommendation<0)
			{
				cv.put(RECOMMENDATION_DATE, data);
				cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
				cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
				id = sqlDB.insert(DATABASE_TABLE_RECOMMENDATION, null, cv);
			}
			else
			{
				cv.put(RECOMMENDATION_DATE, data);
				cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
				cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
				sqlDB.update(DATABASE_TABLE_RECOMMENDATION, cv, RECOMMENDATION_ID+"=\""+id_recommendation+"\"", null);
			}
			
		}
		cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, address);
		cv.put(NOTE_TEXT, text);
		cv.put(NOTE_CHECK_DATE, date);
		Date editDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateformat = sdf.format(editDate);
		cv.put(NOTE_EDIT_DATE, dateformat);
		cv.put(NOTE_STATUS_ID, status);
		if(data.isEmpty())
			cv.put(NOTE_RECOMMENDATION_ID,-1);
		
		if(id>0)
			cv.put(NOTE_RECOMMENDATION_ID,id);
		
		cv.put(NOTE_TYPE, 2);
		cv.put(NOTE_PLAN_POZ,plan_pos );
		cv.put(NOTE_PLAN_TYPE,plan_type_cd );
		cv.put(NOTE_PLAN_GROUP,measure_cd );
		sqlDB.update(DATABASE_TABLE_NOTE, cv, NOTE_ID+"=\""+id_note+"\"", null);
	}
	
	/**
	 * Same recommendation handling, then rewrites the note as type 3 with the stock fields and the
	 * four control measurements. The values arrive as doubles and go into REAL columns.
	 */
	public void editRecommendationToStorage(int id_note,int id_recommendation,
			String address, String text, String date, String status,
			String plan_pos,String plan_type_cd,String measure_cd, String stock_nr,String orig_document_nr,String sub_stock_nr,
			double begin_qty, double stock_qty, 
			double control_qty, double control_lenght,
			double control_width, double control_height,
			String data,String realizationDate,String note
			)
	{
		ContentValues cv = new ContentValues();
		
		long id = 0L;
		
		if(data.isEmpty() && id_recommendation>0)
		{
			sqlDB.delete(DATABASE_TABLE_RECOMMENDATION, RECOMMENDATION_ID+ "=\"" + id_recommendation + "\"", null);
		}
		else
		{
			if(id_recommendation<0)
			{
				cv.put(RECOMMENDATION_DATE, data);
				cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
				cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
				id = sqlDB.insert(DATABASE_TABLE_RECOMMENDATION, null, cv);
			}
			else
			{
				cv.put(RECOMMENDATION_DATE, data);
				cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
				cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
				sqlDB.update(DATABASE_TABLE_RECOMMENDATION, cv, RECOMMENDATION_ID+"=\""+id_recommendation+"\"", null);
			}
			
		}
		cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, address);
		cv.put(NOTE_TEXT, text);
		cv.put(NOTE_CHECK_DATE, date);
		Date editDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateformat = sdf.format(editDate);
		cv.put(NOTE_EDIT_DATE, dateformat);
		cv.put(NOTE_STATUS_ID, status);
		if(data.isEmpty())
			cv.put(NOTE_RECOMMENDATION_ID,-1);
		
		if(id>0)
			cv.put(NOTE_RECOMMENDATION_ID,id);
		
		cv.put(NOTE_TYPE, 3);
		cv.put(NOTE_PLAN_POZ,plan_pos );
		cv.put(NOTE_PLAN_TYPE,plan_type_cd );
		cv.put(NOTE_PLAN_GROUP,measure_cd );
		cv.put(NOTE_STOCK_NUMBER, stock_nr);
		cv.put(NOTE_ORG_DOCUMENT_NUMBER, orig_document_nr);
		cv.put(NOTE_SUBSTOCK_NUMBER, sub_stock_nr);
		cv.put(NOTE_BEGIN_QTY, begin_qty);
		cv.put(NOTE_STOCK_QTY, stock_qty);
		cv.put(NOTE_CONTR_QTY, control_qty);
		cv.put(NOTE_CONTR_LENGHT, control_lenght);
		cv.put(NOTE_CONTR_WIDTH, control_width);
		cv.put(NOTE_CONTR_HEIGHT, control_height);
		sqlDB.update(DATABASE_TABLE_NOTE, cv, NOTE_ID+"=\""+id_note+"\"", null);
	}
	
	/**
	 * Same recommendation handling, then rewrites the note as type 4 with the activity code and
	 * booking date.
	 */
	public void editRecommendationToExecution(int id_note,int id_recommendation,
			String address, String text, String date,String status,
			String plan_pos,String plan_type_cd,String measure_cd, String activity_cd,
			String booking_date, String data,String realizationDate,String note)
	{
		ContentValues cv = new ContentValues();
		
		long id = 0L;
		
		if(data.isEmpty() && id_recommendation>0)
		{
			sqlDB.delete(DATABASE_TABLE_RECOMMENDATION, RECOMMENDATION_ID+ "=\"" + id_recommendation + "\"", null);
		}
		else
		{
			if(id_recommendation<0)
			{
				cv.put(RECOMMENDATION_DATE, data);
				cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
				cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
				id = sqlDB.insert(DATABASE_TABLE_RECOMMENDATION, null, cv);
			}
			else
			{
				cv.put(RECOMMENDATION_DATE, data);
				cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
				cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
				sqlDB.update(DATABASE_TABLE_RECOMMENDATION, cv, RECOMMENDATION_ID+"=\""+id_recommendation+"\"", null);
			}
		}
		
		cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, address);
		cv.put(NOTE_TEXT, text);
		cv.put(NOTE_CHECK_DATE, date);
		Date editDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateformat = sdf.format(editDate);
		cv.put(NOTE_EDIT_DATE, dateformat);
		cv.put(NOTE_STATUS_ID, status);
		if(data.isEmpty())
			cv.put(NOTE_RECOMMENDATION_ID,-1);
		
		if(id>0)
			cv.put(NOTE_RECOMMENDATION_ID,id);
		
		cv.put(NOTE_TYPE, 4);
		cv.put(NOTE_PLAN_POZ, plan_pos);
		cv.put(NOTE_PLAN_TYPE, plan_type_cd);
		cv.put(NOTE_PLAN_GROUP, measure_cd);
		cv.put(NOTE_ACTIVITY, activity_cd);//activity_cd
		cv.put(NOTE_ACTIVITY_DATE, booking_date);
		
		sqlDB.update(DATABASE_TABLE_NOTE, cv, NOTE_ID+"=\""+id_note+"\"", null);
	}
	
	/**
	 * Same recommendation handling, then rewrites the note as type 5 with the plan fields.
	 */
	public void editRecommendationToProject(int id_note,int id_recommendation,
			String address, String text, String date,String status,
			String plan_pos,String plan_type_cd,String measure_cd,String data, String realizationDate, String note
			)
	{
		ContentValues cv = new ContentValues();
		
		long id = 0L;
		
		if(data.isEmpty() && id_recommendation>0)
		{
			sqlDB.delete(DATABASE_TABLE_RECOMMENDATION, RECOMMENDATION_ID+ "=\"" + id_recommendation + "\"", null);
		}
		else
		{
			if(id_recommendation<0)
			{
				cv.put(RECOMMENDATION_DATE, data);
				cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
				cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
				id = sqlDB.insert(DATABASE_TABLE_RECOMMENDATION, null, cv);
			}
			else
			{
				cv.put(RECOMMENDATION_DATE, data);
				cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
				cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
				sqlDB.update(DATABASE_TABLE_RECOMMENDATION, cv, RECOMMENDATION_ID+"=\""+id_recommendation+"\"", null);
			}
		}
		
		cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, address);
		cv.put(NOTE_TEXT, text);
		cv.put(NOTE_CHECK_DATE, date);
		Date editDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateformat = sdf.format(editDate);
		cv.put(NOTE_EDIT_DATE, dateformat);
		cv.put(NOTE_STATUS_ID, status);
		if(data.isEmpty())
			cv.put(NOTE_RECOMMENDATION_ID,-1);
		
		if(id>0)
			cv.put(NOTE_RECOMMENDATION_ID,id);
		
		cv.put(NOTE_TYPE, 5);
		cv.put(NOTE_PLAN_POZ,plan_pos );
		cv.put(NOTE_PLAN_TYPE,plan_type_cd );
		cv.put(NOTE_PLAN_GROUP,measure_cd );
		
		sqlDB.update(DATABASE_TABLE_NOTE, cv, NOTE_ID+"=\""+id_note+"\"", null);
	}
	
	/**
	 * Same recommendation handling, then rewrites the note as type 6. plan_type_cd is not written,
	 * so it keeps its stored value.
	 */
	public void editRecommendationToOrder(int id_note,int id_recommendation,
			String address, String text, String date,String status,
			String plan_pos,String measure_cd, String activity_cd,
			long nr_zlc,String data, String realizationDate, String note)
	{
		ContentValues cv = new ContentValues();
		
		long id = 0L;
		
		if(data.isEmpty() && id_recommendation>0)
		{
			sqlDB.delete(DATABASE_TABLE_RECOMMENDATION, RECOMMENDATION_ID+ "=\"" + id_recommendation + "\"", null);
		}
		else
		{
			if(id_recommendation<0)
			{
				cv.put(RECOMMENDATION_DATE, data);
				cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
				cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
				id = sqlDB.insert(DATABASE_TABLE_RECOMMENDATION, null, cv);
			}
			else
			{
				cv.put(RECOMMENDATION_DATE, data);
				cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
				cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
				sqlDB.update(DATABASE_TABLE_RECOMMENDATION, cv, RECOMMENDATION_ID+"=\""+id_recommendation+"\"", null);
			}
		}
		
		cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, address);
		cv.put(NOTE_TEXT, text);
		cv.put(NOTE_CHECK_DATE, date);
		Date editDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateformat = sdf.format(editDate);
		cv.put(NOTE_EDIT_DATE, dateformat);
		cv.put(NOTE_STATUS_ID, status);
		if(data.isEmpty())
			cv.put(NOTE_RECOMMENDATION_ID,-1);
		
		if(id>0)
			cv.put(NOTE_RECOMMENDATION_ID,id);
		
		cv.put(NOTE_TYPE, 6);
		cv.put(NOTE_PLAN_POZ,plan_pos );
		  
		cv.put(NOTE_PLAN_GROUP,measure_cd );
		cv.put(NOTE_ACTIVITY,activity_cd );
		cv.put(NOTE_ORDER_NUMBER,nr_zlc );
		
		sqlDB.update(DATABASE_TABLE_NOTE, cv, NOTE_ID+"=\""+id_note+"\"", null);
		}
	
	/**
	 * Same recommendation handling, then rewrites the note as type 7 with both order and
	 * compilation numbers; plan_type_cd is left as stored.
	 */
	public void editRecommendationToCompilation(int id_note,int id_recommendation,
			String address, String text, String date,String status,
			String plan_pos, String measure_cd, String activity_cd,
			long nr_zlc,long nr_zes,
			String data, String realizationDate,  String note)
	{
		ContentValues cv = new ContentValues();
		
		long id = 0L;
		
		if(data.isEmpty() && id_recommendation>0)
		{
			sqlDB.delete(DATABASE_TABLE_RECOMMENDATION, RECOMMENDATION_ID+ "=\"" + id_recommendation + "\"", null);
		}
		else
		{
			if(id_recommendation<0)
			{
				cv.put(RECOMMENDATION_DATE, data);
				cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
				cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
				id = sqlDB.insert(DATABASE_TABLE_RECOMMENDATION, null, cv);
			}
			else
			{
				cv.put(RECOMMENDATION_DATE, data);
				cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
				cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
				sqlDB.update(DATABASE_TABLE_RECOMMENDATION, cv, RECOMMENDATION_ID+"=\""+id_recommendation+"\"", null);
			}
		}
		
		cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, address);
		cv.put(NOTE_TEXT, text);
		cv.put(NOTE_CHECK_DATE, date);
		Date editDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateformat = sdf.format(editDate);
		cv.put(NOTE_EDIT_DATE, dateformat);
		cv.put(NOTE_STATUS_ID, status);
		if(data.isEmpty())
			cv.put(NOTE_RECOMMENDATION_ID,-1);
		
		if(id>0)
			cv.put(NOTE_RECOMMENDATION_ID,id);
		
		cv.put(NOTE_TYPE, 7);
		cv.put(NOTE_PLAN_POZ,plan_pos );
		cv.put(NOTE_PLAN_GROUP,measure_cd );
		cv.put(NOTE_ACTIVITY,activity_cd );
		cv.put(NOTE_ORDER_NUMBER,nr_zlc );
		cv.put(NOTE_COMPILATION_NUMBER,nr_zes );
		
		sqlDB.update(DATABASE_TABLE_NOTE, cv, NOTE_ID+"=\""+id_note+"\"", null);
	}
	
	/**
	 * Same recommendation handling, then rewrites the note as type 8. The estimation year is
	 * stored as text and plan_group goes into measure_cd.
	 */
	public void editRecommendationToEstimation(int id_note,int id_recommendation,
			String address, String text, String date,String status,
			String estymate_type, String plan_group, int estymate_year, int agenda_number,
			String data,String realizationDate,String note)
	{
		ContentValues cv = new ContentValues();
		
		long id = 0L;
		
		if(data.isEmpty() && id_recommendation>0)
		{
			sqlDB.delete(DATABASE_TABLE_RECOMMENDATION, RECOMMENDATION_ID+ "=\"" + id_recommendation + "\"", null);
		}
		else
		{
			if(id_recommendation<0)
			{
				cv.put(RECOMMENDATION_DATE, data);
				cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
				cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
				id = sqlDB.insert(DATABASE_TABLE_RECOMMENDATION, null, cv);
			}
			else
			{
				cv.put(RECOMMENDATION_DATE, data);
				cv.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
				cv.put(RECOMMENDATION_REALIZATION_NOTE, note);
				sqlDB.update(DATABASE_TABLE_RECOMMENDATION, cv, RECOMMENDATION_ID+"=\""+id_recommendation+"\"", null);
			}
		}
		
		cv = new ContentValues();
		cv.put(NOTE_ADDRESS_FOREST, address);
		cv.put(NOTE_TEXT, text);
		cv.put(NOTE_CHECK_DATE, date);
		Date editDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateformat = sdf.format(editDate);
		cv.put(NOTE_EDIT_DATE, dateformat);
		cv.put(NOTE_STATUS_ID, status);
		if(data.isEmpty())
			cv.put(NOTE_RECOMMENDATION_ID,-1);
		
		if(id>0)
			cv.put(NOTE_RECOMMENDATION_ID,id);
		
		cv.put(NOTE_TYPE, 8);
		cv.put(NOTE_ESTIMATION_TYPE,estymate_type );
		cv.put(NOTE_ESTIMATION_YEAR,estymate_year );
		cv.put(NOTE_PLAN_GROUP,plan_group );
		cv.put(NOTE_AGENDA_NUMBER,agenda_number );
		
		sqlDB.update(DATABASE_TABLE_NOTE, cv, NOTE_ID+"=\""+id_note+"\"", null);
	}
	
	/**
	 * Builds an IN list from the ids, closing the parenthesis after the last one: [4, 7, 9] gives
	 * note_id IN (4,7,9). The list must not be empty for the clause to close. Rows come back in
	 * SQLite's order, not the list's, and each linked recommendation is fetched with its own
	 * query.
	 */
	public ArrayList<NoteDetailsStorage> getNotesForExport(ArrayList<Integer> list)
	{
		String noteList = NOTE_ID+" IN (";
		int size=list.size();
		
		for(int i:list){
			if(--size==0){	noteList+=String.valueOf(i)+")";}
			else {	noteList+=String.valueOf(i)+",";}
		}
		String[] col = new String[]{NOTE_ID,
				NOTE_ADDRESS_FOREST,
				NOTE_TEXT, 
				NOTE_CHECK_DATE, 
				NOTE_ADD_DATE,
				NOTE_EDIT_DATE,
				NOTE_STATUS_ID,
				NOTE_RECOMMENDATION_ID,
				NOTE_PLAN_POZ,
				NOTE_PLAN_TYPE,
				NOTE_PLAN_GROUP,
				NOTE_TYPE,
				NOTE_ACTIVITY,
				NOTE_ACTIVITY_DATE,
				NOTE_ESTIMATION_TYPE,
				NOTE_ESTIMATION_YEAR,
				NOTE_STOCK_NUMBER,
				NOTE_SUBSTOCK_NUMBER,
				NOTE_ORG_DOCUMENT_NUMBER,
				NOTE_BEGIN_QTY,
				NOTE_STOCK_QTY,
				NOTE_CONTR_QTY,
				NOTE_CONTR_LENGHT,
				NOTE_CONTR_WIDTH,
				NOTE_CONTR_HEIGHT,
				NOTE_AGENDA_NUMBER,
				NOTE_ORDER_NUMBER,
				NOTE_COMPILATION_NUMBER};
		// The ids are written straight into the SQL text, so the list holds only ints.
		Cursor c=sqlDB.query(DATABASE_TABLE_NOTE, col, noteList, null, null, null,null);
						
		//Kolumny do pobrania z bazy
		int iRow=c.getColumnIndex(NOTE_ID);
		int iAdres=c.getColumnIndex(NOTE_ADDRESS_FOREST);
		int iNoteText=c.getColumnIndex(NOTE_TEXT);
		int iDate=c.getColumnIndex(NOTE_CHECK_DATE);
		int iAddDate=c.getColumnIndex(NOTE_ADD_DATE);
		int iEditDate=c.getColumnIndex(NOTE_EDIT_DATE);
		int iStatus=c.getColumnIndex(NOTE_STATUS_ID);
		int iRecomendation=c.getColumnIndex(NOTE_RECOMMENDATION_ID);
		int iNoteType=c.getColumnIndex(NOTE_TYPE);
		
		int iPlan=c.getColumnIndex(NOTE_PLAN_POZ);
		int iPlanType=c.getColumnIndex(NOTE_PLAN_TYPE);
		int iPlanGroup=c.getColumnIndex(NOTE_PLAN_GROUP);
		int iActivity=c.getColumnIndex(NOTE_ACTIVITY);
		int iActivityDate=c.getColumnIndex(NOTE_ACTIVITY_DATE);
		int iEstimation=c.getColumnIndex(NOTE_ESTIMATION_TYPE);
		int iEstimationYear=c.getColumnIndex(NOTE_ESTIMATION_YEAR);
		int iStock=c.getColumnIndex(NOTE_STOCK_NUMBER);
		int iSubStock=c.getColumnIndex(NOTE_SUBSTOCK_NUMBER);
		int iOrgDocument=c.getColumnIndex(NOTE_ORG_DOCUMENT_NUMBER);
		int iBeginQty=c.getColumnIndex(NOTE_BEGIN_QTY);
		int iStockQty=c.getColumnIndex(NOTE_STOCK_QTY);
		int iControlQty=c.getColumnIndex(NOTE_CONTR_QTY);
		int iControlLenght=c.getColumnIndex(NOTE_CONTR_LENGHT);
		int iControlWidth=c.getColumnIndex(NOTE_CONTR_WIDTH);
		int iControlHeight=c.getColumnIndex(NOTE_CONTR_HEIGHT);
		int iAgenda=c.getColumnIndex(NOTE_AGENDA_NUMBER);
		int iOrder=c.getColumnIndex(NOTE_ORDER_NUMBER);
		int iCompilation=c.getColumnIndex(NOTE_COMPILATION_NUMBER);
		
		ArrayList<NoteDetailsStorage> result=new ArrayList<NoteDetailsStorage>();
		c.moveToFirst();

		while(!c.isAfterLast()){
			// Cuts the add and edit dates to their day. parse reads from the start and ignores
			// text after the seconds, so both the datetime('now','localtime') default and edit
			// stamps with milliseconds reduce to yyyy-MM-dd. A NULL date, or one that cannot be
			// parsed, becomes an empty string.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			String addDate = "";
			if(c.getString(iAddDate)!=null)
				try
				{
					Date date1 = sdf.parse(c.getString(iAddDate));
					SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
					addDate = sdf1.format(date1);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
				
			String editDate = "";
			if(c.getString(iEditDate)!=null)
				try
				{
					Date date1 = sdf.parse(c.getString(iEditDate));
					SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
					editDate = sdf1.format(date1);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				};
			
			NoteDetails note = new NoteDetails(c.getInt(iRow), 
					c.getInt(iNoteType), 
					c.getString(iAdres),
					c.getString(iNoteText),
					c.getString(iDate),
					addDate,
					editDate,
					c.getString(iStatus),
					c.getString(iPlan),
					c.getString(iPlanType),
					c.getString(iPlanGroup),
					c.getString(iActivity),
					c.getString(iActivityDate),
					c.getString(iEstimation),
					c.getString(iEstimationYear),
					c.getString(iStock),
					c.getString(iSubStock),
					c.getString(iOrgDocument),
					c.getFloat(iBeginQty),
					c.getFloat(iStockQty),
					c.getFloat(iControlQty),
					c.getFloat(iControlLenght),
					c.getFloat(iControlWidth),
					c.getFloat(iControlHeight),
					c.getInt(iAgenda),
					c.getInt(iOrder),
					c.getInt(iCompilation),
					c.getInt(iRecomendation));
			
			// Looked up only for links above 0, so NULL and -1 links export without a
			// recommendation.
			NoteRecommendationDetails recommendation = null;
			if(c.getInt(iRecomendation)>0)
				recommendation = getRecomendation(c.getInt(iRecomendation));
			
			result.add(new NoteDetailsStorage(note,recommendation));
			
			c.moveToNext();
			
		}
		c.close();
		
		return result;
	}
	
	/**
	 * Selects notes by type id and, unlike the list overload, passes the add and edit dates
	 * through as stored, time included.
	 */
	public ArrayList<NoteDetailsStorage> getNotesForExport(int noteType)
	{
		String[] col = new String[]{NOTE_ID,
				NOTE_ADDRESS_FOREST,
				NOTE_TEXT, 
				NOTE_CHECK_DATE, 
				NOTE_ADD_DATE,
				NOTE_EDIT_DATE,
				NOTE_STATUS_ID,
				NOTE_RECOMMENDATION_ID,
				NOTE_PLAN_POZ,
				NOTE_PLAN_TYPE,
				NOTE_PLAN_GROUP,
				NOTE_TYPE,
				NOTE_ACTIVITY,
				NOTE_ACTIVITY_DATE,
				NOTE_ESTIMATION_TYPE,
				NOTE_ESTIMATION_YEAR,
				NOTE_STOCK_NUMBER,
				NOTE_SUBSTOCK_NUMBER,
				NOTE_ORG_DOCUMENT_NUMBER,
				NOTE_BEGIN_QTY,
				NOTE_STOCK_QTY,
				NOTE_CONTR_QTY,
				NOTE_CONTR_LENGHT,
				NOTE_CONTR_WIDTH,
				NOTE_CONTR_HEIGHT,
				NOTE_AGENDA_NUMBER,
				NOTE_ORDER_NUMBER,
				NOTE_COMPILATION_NUMBER};
		
		Cursor c=sqlDB.query(DATABASE_TABLE_NOTE, col, NOTE_TYPE+"=\""+String.valueOf(noteType)+"\"", null, null, null,null);
						
		//Kolumny do pobrania z bazy
		int iRow=c.getColumnIndex(NOTE_ID);
		int iAdres=c.getColumnIndex(NOTE_ADDRESS_FOREST);
		int iNoteText=c.getColumnIndex(NOTE_TEXT);
		int iDate=c.getColumnIndex(NOTE_CHECK_DATE);
		int iAddDate=c.getColumnIndex(NOTE_ADD_DATE);
		int iEditDate=c.getColumnIndex(NOTE_EDIT_DATE);
		int iStatus=c.getColumnIndex(NOTE_STATUS_ID);
		int iRecomendation=c.getColumnIndex(NOTE_RECOMMENDATION_ID);
		int iNoteType=c.getColumnIndex(NOTE_TYPE);
		
		int iPlan=c.getColumnIndex(NOTE_PLAN_POZ);
		int iPlanType=c.getColumnIndex(NOTE_PLAN_TYPE);
		int iPlanGroup=c.getColumnIndex(NOTE_PLAN_GROUP);
		int iActivity=c.getColumnIndex(NOTE_ACTIVITY);
		int iActivityDate=c.getColumnIndex(NOTE_ACTIVITY_DATE);
		int iEstimation=c.getColumnIndex(NOTE_ESTIMATION_TYPE);
		int iEstimationYear=c.getColumnIndex(NOTE_ESTIMATION_YEAR);
		int iStock=c.getColumnIndex(NOTE_STOCK_NUMBER);
		int iSubStock=c.getColumnIndex(NOTE_SUBSTOCK_NUMBER);
		int iOrgDocument=c.getColumnIndex(NOTE_ORG_DOCUMENT_NUMBER);
		int iBeginQty=c.getColumnIndex(NOTE_BEGIN_QTY);
		int iStockQty=c.getColumnIndex(NOTE_STOCK_QTY);
		int iControlQty=c.getColumnIndex(NOTE_CONTR_QTY);
		int iControlLenght=c.getColumnIndex(NOTE_CONTR_LENGHT);
		int iControlWidth=c.getColumnIndex(NOTE_CONTR_WIDTH);
		int iControlHeight=c.getColumnIndex(NOTE_CONTR_HEIGHT);
		int iAgenda=c.getColumnIndex(NOTE_AGENDA_NUMBER);
		int iOrder=c.getColumnIndex(NOTE_ORDER_NUMBER);
		int iCompilation=c.getColumnIndex(NOTE_COMPILATION_NUMBER);
		
		ArrayList<NoteDetailsStorage> result=new ArrayList<NoteDetailsStorage>();
		c.moveToFirst();

		while(!c.isAfterLast()){
			NoteDetails note = new NoteDetails(c.getInt(iRow), 
					c.getInt(iNoteType), 
					c.getString(iAdres),
					c.getString(iNoteText),
					c.getString(iDate),
					c.getString(iAddDate),
					c.getString(iEditDate),
					c.getString(iStatus),
					c.getString(iPlan),
					c.getString(iPlanType),
					c.getString(iPlanGroup),
					c.getString(iActivity),
					c.getString(iActivityDate),
					c.getString(iEstimation),
					c.getString(iEstimationYear),
					c.getString(iStock),
					c.getString(iSubStock),
					c.getString(iOrgDocument),
					c.getFloat(iBeginQty),
					c.getFloat(iStockQty),
					c.getFloat(iControlQty),
					c.getFloat(iControlLenght),
					c.getFloat(iControlWidth),
					c.getFloat(iControlHeight),
					c.getInt(iAgenda),
					c.getInt(iOrder),
					c.getInt(iCompilation),
					c.getInt(iRecomendation));
			
			NoteRecommendationDetails recommendation = null;
			if(c.getInt(iRecomendation)>0)
				recommendation = getRecomendation(c.getInt(iRecomendation));
			
			result.add(new NoteDetailsStorage(note,recommendation));
			
			c.moveToNext();
		}
		c.close();
		
		return result;
	}
	
	/**
	 * Returns the address of every note, one entry per note, so an address shared by several notes
	 * appears several times; no ordering is requested.
	 */
	public ArrayList<String> getAddress(){
		String[] col = new String[]{NOTE_ADDRESS_FOREST};
		Cursor c=sqlDB.query(DATABASE_TABLE_NOTE, col, null, null, null, null,null);
		ArrayList<String> result= new ArrayList<String>();
		
		int iAdres =  c.getColumnIndex(NOTE_ADDRESS_FOREST);
				
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			 result.add(c.getString(iAdres));
			c.moveToNext();
		}
		c.close();
		
		return result;
	}

	/**
	 * Collects the distinct four-character prefixes of the plan positions in first-seen order,
	 * with contains keeping duplicates out. Every non-null plan position must be at least four
	 * characters long, or substring throws.
	 */
	public ArrayList<String> getPlanYear(){
		String[] col = new String[]{NOTE_PLAN_POZ};
		Cursor c=sqlDB.query(DATABASE_TABLE_NOTE, col, null, null, null, null,null);
		ArrayList<String> result= new ArrayList<String>();
		
		int iPlanPoz =  c.getColumnIndex(NOTE_PLAN_POZ);
				
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			 String planPoz = c.getString(iPlanPoz);
			if (planPoz != null && !result.contains(c.getString(iPlanPoz).substring(0, 4)))
				 result.add(c.getString(iPlanPoz).substring(0, 4));
			c.moveToNext();
		}
		c.close();
				
		return result;
	}
	/**
	 * Distinct non-null plan types in first-seen order, deduplicated in Java rather than in SQL.
	 */
	public ArrayList<String> getPlanType(){
		String[] col = new String[]{NOTE_PLAN_TYPE};
		Cursor c=sqlDB.query(DATABASE_TABLE_NOTE, col, null, null, null, null,null);
		ArrayList<String> result= new ArrayList<String>();
		
		int iPlanType =  c.getColumnIndex(NOTE_PLAN_TYPE);
				
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			 String planType = c.getString(iPlanType);
			if (planType != null && !result.contains(c.getString(iPlanType))) 
				 result.add(c.getString(iPlanType));
			c.moveToNext();
		}
		c.close();
		
		return result;
	}
	
	/**
	 * With a year, LIKE without wildcards acts as an equality test on the first four characters,
	 * ignoring ASCII case; with an empty year, every distinct plan position is returned. The null
	 * check drops the NULL that DISTINCT yields for notes without a plan position.
	 */
	public ArrayList<String> getPlanPoz(String year){
		
		String selectQuery;
		String[] selectArgs = null;
		ArrayList<String> result= new ArrayList<String>();
		
		if(year.length() != 0)
		{
			selectQuery = " SELECT DISTINCT "+NOTE_PLAN_POZ+" from "+DATABASE_TABLE_NOTE+" where substr("+NOTE_PLAN_POZ+", 1, 4) like ?";
			selectArgs = new String[]{year};
		}
		else
			selectQuery = " SELECT DISTINCT "+NOTE_PLAN_POZ+" from "+DATABASE_TABLE_NOTE;
		
		Cursor c=sqlDB.rawQuery(selectQuery, selectArgs);
				
		int iPlanPoz =  c.getColumnIndex(NOTE_PLAN_POZ);
				
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			if (c.getString(iPlanPoz) != null) 
				 result.add(c.getString(iPlanPoz));
			c.moveToNext();
		}
		c.close();
		
		return result;
	}
	
	/**
	 * Distinct first two characters of the substock numbers, the same slice getFiteredNotes
	 * compares with diameter. Notes without a substock number give NULL and are skipped.
	 */
	public ArrayList<String> getWoodDiameters(){
		
		String selectQuery;
		ArrayList<String> result= new ArrayList<String>();

			selectQuery = " SELECT DISTINCT substr("+NOTE_SUBSTOCK_NUMBER+", 1, 2) from "+DATABASE_TABLE_NOTE;
		
		Cursor c=sqlDB.rawQuery(selectQuery, null);
				
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			if (c.getString(0) != null) 
				 result.add(c.getString(0));
			c.moveToNext();
		}
		c.close();
		
		return result;
	}
	/**
	 * Characters 3 to 8 of the substock numbers, limited to one diameter when one is given; this
	 * is the slice getFiteredNotes prefix-matches as number.
	 */
	public ArrayList<String> getWoodNumbers(String diameter){
		
		String selectQuery;
		String[] selectArgs = null;
		ArrayList<String> result= new ArrayList<String>();
		
		if(diameter.length() != 0)
		{
			selectQuery = " SELECT DISTINCT substr("+NOTE_SUBSTOCK_NUMBER+", 3, 6) from "+DATABASE_TABLE_NOTE+" where substr("+NOTE_SUBSTOCK_NUMBER+", 1, 2) =?";
			selectArgs = new String[]{diameter};
		}
		else
			selectQuery = " SELECT DISTINCT substr("+NOTE_SUBSTOCK_NUMBER+", 3, 6) from "+DATABASE_TABLE_NOTE;
		
		Cursor c=sqlDB.rawQuery(selectQuery, selectArgs);
				
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			if (c.getString(0) != null) 
				 result.add(c.getString(0));
			c.moveToNext();
		}
		c.close();
		
		return result;
	}
	
	
	
	/**
	 * Reads the recommendation link before deleting, since it is gone once the note row is
	 * removed; a link above 0 deletes that recommendation too. The note must exist, because the
	 * first row is read unchecked. The two deletes are separate statements.
	 */
	public void deleteNote(int noteID)
	{
		String[] col = new String[]{NOTE_RECOMMENDATION_ID};
		Cursor c=sqlDB.query(DATABASE_TABLE_NOTE, col, NOTE_ID+"=\""+noteID+"\"", null, null, null,null);
						
		c.moveToFirst();
		
		//Kolumny do pobrania z bazy
		int iRecomendation=c.getColumnIndex(NOTE_RECOMMENDATION_ID);
		
		if(c.getInt(iRecomendation)>0)
			sqlDB.delete(DATABASE_TABLE_RECOMMENDATION, RECOMMENDATION_ID+"=\""+c.getInt(iRecomendation)+"\"", null);
		
		sqlDB.delete(DATABASE_TABLE_NOTE, NOTE_ID+"=\""+noteID+"\"", null);
		c.close();
	}
	
	/**
	 * count(*) always yields exactly one row, so 0 comes back when nothing matches. The empty if
	 * only positions the cursor on that row.
	 */
	public int numberOfNotes(String stock_nr,String sub_stock_nr)
	{
		Cursor c = sqlDB.rawQuery( "SELECT count(*) FROM "+DATABASE_TABLE_NOTE+" WHERE "
		+NOTE_STOCK_NUMBER+"=? AND "+NOTE_SUBSTOCK_NUMBER+"=?", new String[]{stock_nr, sub_stock_nr} );
		if (c.moveToFirst()) {}
		int icount = c.getInt(0);
		c.close();
		return icount;
	}
	
	/**
	 * Resets the template-type table to the nine seeded types, with names read from the current
	 * string resources. Templates keep their stored type numbers, which then point at the same
	 * positions in the rebuilt list.
	 */
	public void updateTempletTypes()
	{

        ContentValues cv;
	        
		// The id column is AUTOINCREMENT, so its sequence entry is cleared together with the rows,
		// and the reinserted types get ids 1 to 9 again in the seed order used by onCreate.
		sqlDB.delete(DATABASE_TABLE_TEMPLATES_TYPES, null, null);
		// Without clearing the sequence, the new rows would continue from the old highest id, for
		// example 10 to 18 after one earlier reset, and would no longer match the numbers stored
		// in templates.
		sqlDB.delete("sqlite_sequence", "name=?", new String[]{DATABASE_TABLE_TEMPLATES_TYPES});
	        
		cv = new ContentValues();
        cv.put(TEMPLATE_TYPE_TEXT, dbContext.getString(R.string.database_type_general));
        sqlDB.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, cv);
        
        cv = new ContentValues();
        cv.put(TEMPLATE_TYPE_TEXT, dbContext.getString(R.string.database_type_description));
        sqlDB.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, cv);
        
        cv = new ContentValues();
        cv.put(TEMPLATE_TYPE_TEXT, dbContext.getString(R.string.database_type_plans));
        sqlDB.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, cv);
        
        cv = new ContentValues();
        cv.put(TEMPLATE_TYPE_TEXT, dbContext.getString(R.string.database_type_wood));
        sqlDB.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, cv);
        
        cv = new ContentValues();
        cv.put(TEMPLATE_TYPE_TEXT, dbContext.getString(R.string.database_type_execution));
        sqlDB.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, cv);
        
        cv = new ContentValues();
        cv.put(TEMPLATE_TYPE_TEXT, dbContext.getString(R.string.database_type_project));
        sqlDB.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, cv);
        
        cv = new ContentValues();
        cv.put(TEMPLATE_TYPE_TEXT, dbContext.getString(R.string.database_type_order));
        sqlDB.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, cv);
        
        cv = new ContentValues();
        cv.put(TEMPLATE_TYPE_TEXT, dbContext.getString(R.string.database_type_compilation));
        sqlDB.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, cv);
        
        cv = new ContentValues();
        cv.put(TEMPLATE_TYPE_TEXT, dbContext.getString(R.string.database_type_estimation));
        sqlDB.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, cv);
        
		
	}
	
	/**
	 * Same count as numberOfNotes, reduced to whether it is above 0.
	 */
	public boolean isNoteExist(String stockNr, String subStockNr)
	{
		Cursor c = sqlDB.rawQuery( "SELECT count(*) FROM "+DATABASE_TABLE_NOTE+" WHERE "
		+NOTE_STOCK_NUMBER+"=? AND "+NOTE_SUBSTOCK_NUMBER+"=?", new String[]{stockNr, subStockNr} );
		if (c.moveToFirst()) {}
		int icount = c.getInt(0);
		c.close();
		if(icount>0){
			return true;
			}
		
		return false;
	}
	
	/**
	 * True when any note has the first element's stock number and one of the list's substock
	 * numbers. One placeholder is built per element: a three-element list gives IN(?,?,?) with
	 * four arguments, the stock number first. The list must not be empty, and the stock numbers of
	 * later elements are not used.
	 */
	public boolean isNotesExists(ArrayList<SubStock> list)
	{
		String subStockNumbers = " IN(";
		String[] queryArgs = new String[list.size() + 1];
		queryArgs[0] = String.valueOf(list.get(0).stockNr);
		for (int i = 0; i < list.size(); i++) 
		{
			queryArgs[i + 1] = String.valueOf(list.get(i).subStockNr);
			if(i==list.size()-1)
				subStockNumbers += "?)";
			else
				subStockNumbers += "?,";
		}
		
		Cursor c = sqlDB.rawQuery( "SELECT count(*) FROM "+DATABASE_TABLE_NOTE+" WHERE "
		+NOTE_STOCK_NUMBER+"=? AND "+NOTE_SUBSTOCK_NUMBER+subStockNumbers, queryArgs );
		if (c.moveToFirst()) {}
		int icount = c.getInt(0);
		c.close();
		return icount>0;
	}
	
	/**
	 * One column of the note with this id, read for the export sheet; null when the note or the
	 * value is missing. The recommendation text comes through the note's recommendation id.
	 */
	private String getNoteColumn(Integer noteId, String column) {
		// The left joins keep notes that have no type row or no recommendation and return NULL for
		// the missing side. The column name is placed into the SQL text, so only fixed column
		// names are passed in, and note_type needs its table prefix. getString returns REAL
		// columns such as stock_qty as text.
		Cursor c = sqlDB.rawQuery("SELECT " + column + " FROM " + DATABASE_TABLE_NOTE
				+ " LEFT JOIN " + NOTES_TABLE_TYPES + " ON " + DATABASE_TABLE_NOTE + "." + NOTE_TYPE + "=" + NOTES_TABLE_TYPES + "." + NOTE_TYPE_ID
				+ " LEFT JOIN " + DATABASE_TABLE_RECOMMENDATION + " ON " + NOTE_RECOMMENDATION_ID + "=" + RECOMMENDATION_ID
				+ " WHERE " + NOTE_ID + "=?", new String[]{String.valueOf(noteId)});
		String result = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return result;
	}

	/**
	 * Returns the type name through the join, qualified because the notes table has a column with
	 * the same name.
	 */
	public String getType(Integer noteId) {
		return getNoteColumn(noteId, NOTES_TABLE_TYPES + "." + NOTE_TYPE_TEXT);
	}

	/**
	 * Returns the note's status text.
	 */
	public String getCategory(Integer noteId) {
		return getNoteColumn(noteId, NOTE_STATUS_ID);
	}

	/**
	 * Returns the note's address.
	 */
	public String getTitle(Integer noteId) {
		return getNoteColumn(noteId, NOTE_ADDRESS_FOREST);
	}

	/**
	 * Returns the note's stock number.
	 */
	public String getOwnerString(Integer noteId) {
		return getNoteColumn(noteId, NOTE_STOCK_NUMBER);
	}

	/**
	 * Returns the note's plan position.
	 */
	public String getPriceString(Integer noteId) {
		return getNoteColumn(noteId, NOTE_PLAN_POZ);
	}

	/**
	 * Returns the stock quantity, converted from REAL to text.
	 */
	public String getQuantityString(Integer noteId) {
		return getNoteColumn(noteId, NOTE_STOCK_QTY);
	}

	/**
	 * Returns the note's text.
	 */
	public String getNote(Integer noteId) {
		return getNoteColumn(noteId, NOTE_TEXT);
	}

	/**
	 * Returns the realization note of the linked recommendation, or null when the note has no
	 * link.
	 */
	public String getTfs(Integer noteId) {
		return getNoteColumn(noteId, RECOMMENDATION_REALIZATION_NOTE);
	}

	/**
	 * Returns the check date as stored.
	 */
	public String getDate(Integer noteId) {
		return getNoteColumn(noteId, NOTE_CHECK_DATE);
	}

	/**
	 * The export columns of every note whose type has this name, note after note, in the order
	 * of the getters above: 7 per note, or 9 with the recommendation and the control date.
	 */
	public ArrayList<String> getAll(String noteType, boolean allColumns) {
		// The ids are ordered so the output order is stable, and each id then costs seven or nine
		// further queries, one per getter. Two matching notes with allColumns true give 18
		// strings, and callers split the flat list every 7 or 9 entries. The inner join skips
		// notes whose type id has no row in the type table.
		Cursor c = sqlDB.rawQuery("SELECT " + NOTE_ID + " FROM " + DATABASE_TABLE_NOTE + " JOIN " + NOTES_TABLE_TYPES
				+ " ON " + DATABASE_TABLE_NOTE + "." + NOTE_TYPE + "=" + NOTES_TABLE_TYPES + "." + NOTE_TYPE_ID
				+ " WHERE " + NOTES_TABLE_TYPES + "." + NOTE_TYPE_TEXT + "=? ORDER BY " + NOTE_ID, new String[]{noteType});
		ArrayList<String> result = new ArrayList<String>();
		// moveToNext from the start position before the first row visits every row, the first
		// included; an empty result skips the loop.
		while (c.moveToNext()) {
			int id = c.getInt(0);
			result.add(getType(id));
			result.add(getCategory(id));
			result.add(getTitle(id));
			result.add(getOwnerString(id));
			result.add(getPriceString(id));
			result.add(getQuantityString(id));
			result.add(getNote(id));
			if (allColumns) {
				result.add(getTfs(id));
				result.add(getDate(id));
			}
		}
		c.close();
		return result;
	}

}
