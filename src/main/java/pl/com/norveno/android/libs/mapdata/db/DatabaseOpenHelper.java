package pl.com.norveno.android.libs.mapdata.db;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;
import com.j256.ormlite.support.ConnectionSource;

/**
 * Opens the SQLite file at dbPath with openMode lazily, on the first getConnectionSource call, and
 * wraps that one handle for ORMLite.
 */
public class DatabaseOpenHelper
		{

	/** the connection source used to access the SQLite database */
	protected AndroidConnectionSource connectionSource = null;

	private volatile boolean isOpen = true;
	protected static Logger logger = LoggerFactory
			.getLogger(DatabaseOpenHelper.class);

	private String dbPath = null;
	private SQLiteDatabase database;
	private int openMode;

	public String getPath() {
		return dbPath;
	}

	public void setPath(String p) {
		dbPath = p;
	}

	public int getOpenMode() {
		return openMode;
	}

	public void setOpenMode(int mode) {
		openMode = mode;
	}

	public SQLiteDatabase getSQLiteDatabase() {
		return database;
	}

	public DatabaseOpenHelper(String dbPath, int mode) {
		this.dbPath = dbPath;
		this.openMode = mode;
	}

	/**
	 * Get a connection source for our SQLite database connection.
	 * 
	 * @return connectionSource
	 */
	public ConnectionSource getConnectionSource() {

		// Use after close only logs a warning and does not throw. The source kept from before
		// close is still returned.
		if (!isOpen) {
			logger.warn(new IllegalStateException(),
					"Getting connectionSource was called after closed");
		}

		if (connectionSource == null) {
			// If opening fails, the error is only logged and null is returned. connectionSource
			// stays null, so the next call tries again.
			try {
				database = SQLiteDatabase.openDatabase(dbPath, null,
					openMode);
				connectionSource = new AndroidConnectionSource(database);
			} catch (android.database.SQLException e) {
				logger.error(new java.sql.SQLException(), "Getting database "+dbPath + " failed");
			}
		
		}
		return connectionSource;
	}

	/**
	 * Close the database connection.
	 */
	public void close() {
		if (connectionSource != null) {
				connectionSource.close();
		}
		// connectionSource is not cleared, so later calls get the closed source back rather than a
		// reopened one.
		isOpen = false;
	}

	/**
	 * Has {@link #close()} been called on this helper yet.
	 */
	public boolean isOpen() {
		return isOpen;
	}


	/**
	 * Create a DAO object for a class
	 * 
	 * @param clazz
	 *            to lookup.
	 * @return The DAO object.
	 */
	@SuppressWarnings("unchecked")
	// we have to cast here because we don't know the ID type yet
	public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz)
			throws java.sql.SQLException {
		Dao<T, ?> dao = DaoManager.createDao(getConnectionSource(), clazz);
		return (D) dao;
	}

	/**
	 * Create a RuntimeExceptionDao for a class.
	 * 
	 * @param clazz
	 *            Class to look up.
	 * @return the Dao for the corresponding class.
	 */
	@SuppressWarnings("unchecked")
	public <D extends RuntimeExceptionDao<T, ?>, T> D getRuntimeExceptionDao(
			Class<T> clazz) {
		try {
			Dao<T, ?> dao = getDao(clazz);
			// Checked SQLException from DAO creation is rethrown unchecked, with the class in the
			// message.
			return (D) new RuntimeExceptionDao<>(dao);
		} catch (java.sql.SQLException e) {
			throw new RuntimeException("Could not create RuntimeExcepitionDao for class "
					+ clazz, e);
		}
	}
}
