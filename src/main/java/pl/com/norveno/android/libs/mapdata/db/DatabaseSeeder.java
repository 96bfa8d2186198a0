/*
 * Loads SQL scripts and database files from the app's assets into the meta and data databases. The
 * two executeSqlFromStream overloads parse a script line by line: one runs statements through an
 * ORMLite connection, the other through a jsqlite Database. The seed and upgrade methods choose
 * which scripts to run: fixed lists, converter-supplied lists, and an extra list when the config
 * is TYPE_MLAS. copyDefaultStyles expects the caller to hold an open transaction on db, and the
 * copy helpers write asset files to paths taken from AppProperties.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;

import jsqlite.Database;

import org.apache.commons.io.IOUtils;

import pl.com.norveno.android.libs.mapdata.db.converters.DataDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.DbConverterPoolHelper;
import pl.com.norveno.android.libs.mapdata.db.utils.DecompressHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

public class DatabaseSeeder {
	/**
	 * A line is dropped only when its very first characters are one of these two markers, with no
	 * leading whitespace. The check is made per line.
	 */
	private static final String REGULAR_COMMENT = "/*";
	private static final String SQL_COMMENT = "--";
	/**
	 * Run in this order against the meta database by seedMetaDatabase.
	 */
	private static final String[] META_DB_SEED_FILES = {
			"sql/tms_insert.sql",
			"sql/style_resources_insert.sql",
	};
	/**
	 * Run on the data database only when the current InitConfigType is TYPE_MLAS.
	 */
	private static final String[] DB_FOREST_NUM_FILES = {
			"sql/forest_num_schema.sql",
	};

	private static final String TAG = DatabaseSeeder.class.getSimpleName();

	/**
	 * A seed asset that cannot be opened is logged and skipped. An SQLException from a statement
	 * propagates and stops seeding before the default styles are copied.
	 */
	public static void seedMetaDatabase(ConnectionSource connectionSource,
			SQLiteDatabase db, AssetManager assets, File newMetaDbFile) throws SQLException {
		for(String seedFile: META_DB_SEED_FILES){
			try {
				executeSqlFromStream(connectionSource, assets.open(seedFile));
			} catch (IOException e) {
				Log.e(TAG, "Cannot open seed file "+seedFile+", skipping");
			}
		}
		
		copyDefaultStyles(db, newMetaDbFile);
	}
	
	private static void copyDefaultStyles(SQLiteDatabase db, File newMetaDbFile) 
			throws SQLException {
		// Commits and ends the caller's transaction, because SQLite refuses ATTACH inside an open
		// transaction.
		db.setTransactionSuccessful();
		db.endTransaction();
		// Single quotes are doubled so the path stays a valid SQL literal; for example, a folder
		// named it's becomes it''s.
		db.execSQL("ATTACH DATABASE '"+newMetaDbFile.getAbsolutePath().replace("'", "''")+"' AS new_meta");
		db.execSQL("INSERT INTO default_style(id,description,required_attribute,layer_name,sld_xml,name) " +
				"SELECT id,description,required_attribute,layer_name,sld_xml,name FROM new_meta.default_style");
		db.execSQL("DETACH DATABASE new_meta");
		// Reopens a transaction so the caller's own setTransactionSuccessful and endTransaction
		// calls still have one to close.
		db.beginTransaction();
	}

	public static void executeOnMetaDatabase(ConnectionSource dataSource, InputStream sqlInputStream) throws SQLException {
		executeSqlFromStream(dataSource, sqlInputStream);
	}
	
	public static void seedDatabase(Database db, AssetManager assets, Context ctx) throws SQLException {
		for(String seedFile: DbConverterPoolHelper.getDbSeedFiles()){
			try {
				executeSqlFromStream(db, assets.open(seedFile));
			} catch (IOException e) {
				Log.e(TAG, "Cannot open seed file "+seedFile+", skipping");
			}
		}
		
		// valueOf throws IllegalArgumentException if the configured string names no constant.
		InitConfigType currentConfig = InitConfigType.getCurrentConfig(ctx);
		if(InitConfigType.TYPE_MLAS.equals(currentConfig)){
			for(String forestNumFile : DB_FOREST_NUM_FILES){
				try {
					executeSqlFromStream(db, assets.open(forestNumFile));
				} catch (IOException e) {
					Log.e(TAG, "Cannot open forest num seed file "+forestNumFile+", skipping");
				}
			}
		}
	}
	
	public static void copyMetaDatabaseFromAssets(AssetManager assets, String assetsPath) throws IOException{
		File destFile = new File(AppProperties.getInstance().getMetaDbPath());
		copyFileFromAssets(assets, destFile, assetsPath);
	}
	
	public static void copyVectorDatabaseFromAssets(AssetManager assets, String assetsPath) throws IOException{
		File destFile = new File(AppProperties.getInstance().getVectorDbPath());
		copyFileFromAssets(assets, destFile, assetsPath);
	}
	
	
	/**
	 * The archive is unpacked into the base directory, so the entry names inside it decide the
	 * resulting file names.
	 */
	public static void copyCompressedVectorDatabaseFromAssets(AssetManager assets, String assetsPath) throws IOException{
		 String destDir = AppProperties.getInstance().getBaseFilePath();
		InputStream zippedStream = assets.open(assetsPath);
		DecompressHelper.unzip(zippedStream, destDir);
	}
	
	/**
	 * Overwrites destFile with the asset's bytes. The streams are closed in finally whether the
	 * copy succeeds or fails.
	 */
	public static void copyFileFromAssets(AssetManager assets, File destFile, String assetsPath) throws IOException{
		InputStream is = null;
		FileOutputStream os = null;
		try{
			is = assets.open(assetsPath);
			os = new FileOutputStream(destFile);
			IOUtils.copy(is, os);
			os.flush();
		}finally{
			if(is != null){
				is.close();
			}
			if(os != null){
				os.close();
			}
		}
	}
	
	/**
	 * Every converter whose matches(oldVersion, newVersion) is true runs, in the pool's order.
	 * Each runs its SQL script first, when it supplies one, then advancedConverter. An IOException
	 * in either step, or while closing the script, becomes an SQLException.
	 */
	public static void upgadeDatabase(Database db, AssetManager assets, int oldVersion, int newVersion) throws SQLException {
		for(DataDbConverter converter :DbConverterPoolHelper.getDataDbConverters()){
			if(converter.matches(oldVersion, newVersion)){
				InputStream is= null;
				try{
					is = converter.getConverterFileStream(assets);
					if(is != null){
						executeSqlFromStream(db, is);		
					}
					converter.advancedConverter(db);
				}catch(IOException e){
					Log.e(TAG, "Error converting database from version "+oldVersion+" to version "+newVersion+": "+e.getMessage());
					throw new SQLException("Error converting database");
				}finally{
					try{
						if(is != null){
							is.close();
						}
					}catch(IOException e){
						Log.e(TAG, "Error converting database from version "+oldVersion+" to version "+newVersion+": "+e.getMessage());
						throw new SQLException("Error converting database");
					}
				}
			}
		}
	}
	
	/**
	 * Lines are appended with no separator until one ends with ";", and then the joined text runs
	 * as one statement. For example, "INSERT INTO t VALUES (1," and " 2);" run as "INSERT INTO t
	 * VALUES (1, 2);". Text after the last semicolon never runs, and read errors are only logged.
	 */
	public static void executeSqlFromStream(Database db, InputStream sqlInputStream) throws SQLException{
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(sqlInputStream));
			try{
				String line = null;
				StringBuilder sb = new StringBuilder();
				while ((line = br.readLine()) != null) {
					if (!line.startsWith(SQL_COMMENT)
							&& !line.startsWith(REGULAR_COMMENT)) {
						sb.append(line);
						if (line.endsWith(";")) {
							// A null callback means any rows the statement returns are discarded.
							db.exec(sb.toString(), null);
							sb.setLength(0);
						}
					}
				}
			}finally{
				br.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot execute statements from stream: "+e.getMessage());
		} catch (Exception e){
			// Any failure is logged and rethrown as SQLException. Execution stops at the first failing
			// statement, and statements run before it stay applied.
			Log.e(TAG, "Cannot execute statement on database: "+e.getMessage());
			throw new SQLException("Cannot execute statement on database", e);
		}
	}
	
	/**
	 * Uses the same line joining as the public overload, but runs every statement on a single
	 * read-write connection. SQLExceptions from executeStatement propagate, while read errors are
	 * only logged.
	 */
	private static void executeSqlFromStream(ConnectionSource dataSource, InputStream sqlInputStream) throws SQLException{
		DatabaseConnection dbConnection = dataSource.getReadWriteConnection();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(sqlInputStream));
			try{
				String line = null;
				StringBuilder sb = new StringBuilder();
				while ((line = br.readLine()) != null) {
					if (!line.startsWith(SQL_COMMENT)
							&& !line.startsWith(REGULAR_COMMENT)) {
						sb.append(line);
						if (line.endsWith(";")) {
							dbConnection.executeStatement(sb.toString(), DatabaseConnection.DEFAULT_RESULT_FLAGS);
							sb.setLength(0);
						}
					}
				}
			}finally{
				br.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot execute statements from stream: "+e.getMessage());
		}
	}

}
