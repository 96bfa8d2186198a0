/*
 * Wraps a SpatiaLite vector database file and adds image and multimedia access on top of it. The
 * constructor brings the file up to CURRENT_DATABASE_VERSION before opening it in the caller's
 * mode. An existing file is opened read-write, its old version is worked out, DatabaseSeeder
 * upgrades it if needed, and it is then reopened in the requested mode. A missing file is created,
 * seeded and stamped with the current version instead. Open and close calls share the
 * opened/openMode state under openCloseLock. The image methods read and write the images table
 * under imageDbLock.
 */
package pl.com.norveno.android.amldata;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

import jsqlite.Stmt;
import jsqlite.TableResult;
import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.DatabaseSeeder;

/**
 * Zawiera dodatkowe metody służące do obsługi multimediów.
 */
public class MultimediaEnabledDatabase extends VectorDatabase {

	/**
	 * Column names of the images table, formatted into the image SQL below.
	 */
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_IMAGE_ID = "image_id";
	private static final String KEY_IMAGE = "image";
	private static final String KEY_THUMBNAIL = "thumbnail";

	public static final int CURRENT_DATABASE_VERSION = 7;

	public static final String KEY_GUID_COLUMN = "guid";
	public static final String KEY_ID_COLUMN = "PK_UID";
	public static final String KEY_GEOMETRY_COLUMN = "Geometry";

	protected static final int OPEN_MODE_SHAREDCACHE = 0x00020000;
	/**
	 * Adds 0x4 to the read-write bit 0x2, giving 6; createDbIfNotExist passes it to open().
	 */
	protected static final int OPEN_MODE_CREATE = 0x00000004 + 0x00000002;
	public static final int OPEN_MODE_READONLY = 0x00000001;
	public static final int OPEN_MODE_READWRITE = 0x00000002;

	public static final String TempDirName = "temp";
	public static final String TempShapeDirName = "shapes";

	private final static boolean DEBUG = false;
	private static final String TAG = MultimediaEnabledDatabase.class
			.getSimpleName();

	/**
	 * Serializes every image query and update, so statements from different threads do not
	 * interleave on this connection.
	 */
	protected final Object imageDbLock = new Object();
	protected final String dbPath;
	/**
	 * Meaningful only while opened is true; both are written together under openCloseLock.
	 */
	protected int openMode;
	protected boolean opened = false;
	protected final Object openCloseLock = new Object();

	protected MultimediaEnabledDatabase(Context appCtx, String dbPath, int openMode) {
		super();
		this.dbPath = dbPath;

		// An existing file is checked for an upgrade before the caller's mode is applied, so the
		// upgrade always runs with write access.
		if (new File(dbPath).exists()) {
			openDb(OPEN_MODE_READWRITE);

			int oldDbVersion;
			// A stored version of 0 means none was saved, so user_version is read instead; a
			// user_version of 0 or 1 is treated as version 5, e.g. a file reporting 1 is upgraded
			// from 5 to 7.
			if (DatabaseVersionPersister.getOldDatabaseVersion(appCtx) == 0) {
				if (databaseVersion() <= 1) {
					oldDbVersion = 5;
				} else {
					oldDbVersion = databaseVersion();
				}
			} else {
				oldDbVersion = DatabaseVersionPersister
						.getOldDatabaseVersion(appCtx);
			}

			// A file already at version 7 or newer skips the upgrade and is only reopened.
			if (oldDbVersion < CURRENT_DATABASE_VERSION) {
				Log.i(TAG, "Upgrading database from version " + oldDbVersion
						+ " to " + CURRENT_DATABASE_VERSION);
				try {
					DatabaseSeeder.upgadeDatabase(this, appCtx.getAssets(),
							oldDbVersion, CURRENT_DATABASE_VERSION);
					// Stamps the file and clears the stored preference, so the next start reads
					// the version from user_version alone.
					setDatabaseVersion(CURRENT_DATABASE_VERSION);
					DatabaseVersionPersister
							.removeCurrentDatabaseVersionFromSharedPreferences(appCtx);
				} catch (SQLException e) {
					// An upgrade failure aborts construction rather than leaving a half-upgraded
					// file open.
					throw new IllegalStateException(e);
				}
			}
			// Drops the read-write connection used for the upgrade and reopens with the caller's
			// mode, e.g. OPEN_MODE_READONLY.
			closeDb();
			openDb(openMode);

		} else {
			// Creates and seeds the file; openDb afterwards sets the opened flag and the requested
			// mode.
			createDbIfNotExist(appCtx);
			setDatabaseVersion(CURRENT_DATABASE_VERSION);
			DatabaseVersionPersister
					.removeCurrentDatabaseVersionFromSharedPreferences(appCtx);
			openDb(openMode);
		}
	}

	public Integer databaseVersion() {
		TableResult res = new TableResult(1);
		try {
			exec("PRAGMA user_version", res);
		} catch (jsqlite.Exception e) {
			e.printStackTrace();
		}

		return Integer.valueOf(((String[]) res.rows.firstElement())[0]);
	}

	public void setDatabaseVersion(int version) {
		try {
			exec("PRAGMA user_version = " + version + ";", null);
		} catch (jsqlite.Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Jesli plik bazy nie istnieje lub jest pusty, zostanie utworzony
	 */
	public void createDbIfNotExist(Context appCtx) {
		// Holding openCloseLock keeps openDb and closeDb from running while the file is being
		// created.
		synchronized (openCloseLock) {
			File dbFile = new File(dbPath);
			// A zero-length file counts as missing: it is deleted and rebuilt from scratch.
			if (!dbFile.exists() || dbFile.length() == 0) {
				if (isOpened()) {
					throw new IllegalStateException(
							"Create DB cannot be called on opened database.");
				}
				dbFile.delete();

				try {
					// Calls open() directly with the create flag rather than openDb, so the opened
					// flag and openMode are not changed here.
					open(dbPath, OPEN_MODE_CREATE);
					try {
						// The spatial metadata is created first, then the seeder fills the
						// database from the app's assets.
						spatialite_create();
						DatabaseSeeder.seedDatabase(this, appCtx.getAssets(), appCtx);
					} finally {
						closeDb();
					}
				} catch (jsqlite.Exception e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
					throw new IllegalStateException("JSqlite error on create db: " + e.getMessage(), e);
				} catch (SQLException e) {
					Log.e(TAG, e.toString());
					throw new IllegalStateException("SQL error on create db: " + e.getMessage(), e);
				}
			}
		}
	}

	public boolean dbFileExist() {
		return new File(dbPath).exists();
	}

	public String getDbPath() {
		return dbPath;
	}

	public int getOpenMode() {
		return openMode;
	}

	/**
	 * Reflects only openDb and closeDb calls, not calls to open() or close() made directly.
	 */
	public boolean isOpened() {
		return opened;
	}

	/**
	 * reopenDb can be used only with unopened database.
	 * 
	 * @param mode
	 */
	public void reopenDb(final int mode) {
		// Guards against an implicit mode switch; use openDb to change the mode of an open
		// database.
		if (opened) {
			throw new IllegalStateException("Opened database cannot be reopened.");
		}
		openDb(mode);
	}

	/**
	 * If database already opened with other mode then it is closed.
	 * 
	 * @param mode
	 */
	public void openDb(final int mode) {
		// The file is checked before the lock is taken, so openDb never creates a file.
		if (!new File(dbPath).exists()) {
			throw new IllegalStateException("Cannot open database when its file doesn't exist.");
		}
		synchronized (openCloseLock) {
			// Same mode is a no-op; a different mode closes first, e.g. open READONLY then
			// openDb(READWRITE) closes and reopens read-write.
			if (isOpened()) {
				if (openMode == mode) {
					return;
				} else {
					closeDb();
				}
			}
			try {
				open(dbPath, mode);
			} catch (jsqlite.Exception e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
				throw new IllegalStateException("Database cannot be opened: " + e.getMessage(), e);
			}
			// Set only after open() succeeds, so a failed open leaves the database marked closed.
			opened = true;
			openMode = mode;
		}
	}

	public void closeDb() {
		synchronized (openCloseLock) {
			// Does nothing when not opened; if close() throws, opened stays true and the error is
			// rethrown.
			if (opened) {
				try {
					close();
					opened = false;
				} catch (jsqlite.Exception ex) {
					Log.e(TAG, ex.toString());
					ex.printStackTrace();
					throw new IllegalStateException("JSqlite error on close: " + ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * Returns every image_id stored for the given layer and geometry guid. Errors are logged and
	 * the list collected so far, possibly empty, is returned.
	 */
	public ArrayList<Integer> getImagesIds(String tableName, String guid) {
		ArrayList<Integer> id = new ArrayList<Integer>();
		String sqlCmd = String.format(
				"SELECT %1$s FROM images WHERE layer=? AND geometry_guid=?;",
				KEY_IMAGE_ID);

		synchronized (imageDbLock) {
			Stmt stmt = null;
			try {
				stmt = prepare(sqlCmd);
				stmt.bind(1, tableName);
				stmt.bind(2, guid);

				while (stmt.step()) {
					id.add(stmt.column_int(0));
				}
			} catch (jsqlite.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);
			} finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (jsqlite.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);
				}
			}
			return id;
		}
	}

	/**
	 * Loops over all matching rows and keeps the last blob. It returns null when no row matches or
	 * an error is logged.
	 */
	public byte[] getImage(int image_id) {
		String sqlCmd = String.format(
				"SELECT %1$s FROM images WHERE %2$s=?;",
				KEY_IMAGE, KEY_IMAGE_ID);

		byte[] blob = null;
		synchronized (imageDbLock) {
			Stmt stmt = null;
			try {
				stmt = prepare(sqlCmd);
				stmt.bind(1, image_id);

				while (stmt.step()) {
					blob = stmt.column_bytes(0);
				}
			} catch (jsqlite.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);
			} finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (jsqlite.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);
				}
			}
			return blob;
		}
	}

	/**
	 * Takes only the first matching row; null when there is no row or an error occurs.
	 */
	public String getImageDescription(int image_id) {
		String sqlCmd = String.format(
				"SELECT %1$s FROM images WHERE %2$s=?;",
				KEY_DESCRIPTION, KEY_IMAGE_ID);

		String description = null;
		synchronized (imageDbLock) {
			Stmt stmt = null;
			try {
				stmt = prepare(sqlCmd);
				stmt.bind(1, image_id);

				if (stmt.step()) {
					description = stmt.column_string(0);
				}
			} catch (jsqlite.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);
			} finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (jsqlite.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);
				}
			}
			return description;
		}
	}

	/**
	 * Maps image_id to thumbnail bytes for the given ids; rows with a null or empty thumbnail are
	 * left out. sqlCmd is used only in log messages.
	 */
	public SparseArray<byte[]> getThumbnails(ArrayList<Integer> image_ids) {
		String sqlCmd = String.format(
				"SELECT %1$s, %2$s FROM images WHERE %2$s IN (?)",
				KEY_THUMBNAIL, KEY_IMAGE_ID);

		SparseArray<byte[]> blobs = new SparseArray<byte[]>();
		byte[] blob;
		StringBuilder ids = new StringBuilder();
		// Builds a quoted, comma-separated list and then drops the trailing comma, e.g. [3, 7]
		// becomes '3','7'; an empty list yields IN ().
		for (Integer id : image_ids) {
			ids.append("'");
			ids.append(id);
			ids.append("'");
			ids.append(",");
		}
		String idsString = ids.toString();
		if (idsString.length() > 0) {
			idsString = idsString.substring(0, idsString.length() - 1);
		}
		synchronized (imageDbLock) {
			Stmt stmt = null;
			try {
				stmt = prepare("SELECT " + KEY_THUMBNAIL + ", " + KEY_IMAGE_ID
                    + " FROM images WHERE " + KEY_IMAGE_ID + " IN ("
						+ idsString + ")");
				while (stmt.step()) {
					blob = stmt.column_bytes(0);
					if (blob != null && blob.length > 0) {
						blobs.put(stmt.column_int(1), blob);
					}
				}
			} catch (jsqlite.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);
			} finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (jsqlite.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);
				}
			}
			return blobs;
		}
	}

	/**
	 * Inserts an image row, then looks up its image_id through last_insert_rowid. It returns -1 if
	 * the insert, the lookup or closing either statement fails.
	 */
	public int addImage(String layerName, String guid, String description,
			byte[] blob) {
		String sqlUpdate = "INSERT INTO images(layer, geometry_guid, description, image) VALUES (?, ?, ?, ?)";
		int column_int = -1;
		synchronized (imageDbLock) {
			Stmt stmt = null;
			Stmt stmt2 = null;
			try {
				stmt = prepare(sqlUpdate);
				stmt.bind(1, layerName);
				stmt.bind(2, guid);
				stmt.bind(3, description);
				stmt.bind(4, blob);
				stmt.step();
				// Must run on the same connection right after the insert, since last_insert_rowid
				// refers to the most recent insert made on it.
				stmt2 = prepare("SELECT " + KEY_IMAGE_ID + " FROM images WHERE ROWID="
						+ last_insert_rowid());

				stmt2.step();
				column_int = stmt2.column_int(0);
			} catch (jsqlite.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + sqlUpdate);
			} finally {
				try {
					if (stmt != null)
						stmt.close();
					if (stmt2 != null)
						stmt2.close();
				} catch (jsqlite.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + sqlUpdate);
					column_int = -1;
				}
			}
			return column_int;
		}
	}

	/**
	 * Sets the thumbnail of one image row. It returns step()'s result, or false when an exception
	 * is logged.
	 */
	public boolean addThumbnail(int image_id, byte[] blob) {
		boolean result = false;
		String sqlUpdate = "UPDATE images SET " + KEY_THUMBNAIL + "=? WHERE "
				+ KEY_IMAGE_ID + "=?";
		synchronized (imageDbLock) {
			Stmt stmt = null;
			try {
				stmt = prepare(sqlUpdate);
				stmt.bind(1, blob);
				stmt.bind(2, image_id);
				result = stmt.step();
			} catch (jsqlite.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + sqlUpdate);
			} finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (jsqlite.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + sqlUpdate);
				}
			}
			return result;
		}
	}

	/**
	 * Used for getting source list of picture for particular object
	 * 
	 * @param layerName
	 * @param uuid
	 * @return list of picture.
	 */
	public ArrayList<String> getMultimediaItems(String layerName, String uuid,
			String attrName) {
		// attrName and layerName are formatted in as the column and table names, and only the guid
		// is bound. The trimmed cell is split on ';', e.g. "a.jpg;b.jpg" gives two entries. When
		// no row matches, "" is passed to the splitter.
		String sqlCmd = "SELECT trim(%1$s) FROM %2$s WHERE %3$s=?";
		sqlCmd = String.format(Locale.ENGLISH, sqlCmd, attrName, layerName,
				KEY_GUID_COLUMN);
		// Unlike the image methods, this query runs without imageDbLock.
		Stmt stmt = null;

		String stringResult = "";
		try {
			stmt = prepare(sqlCmd);
			stmt.bind(1, uuid);
			if (stmt.step()) {
				stringResult = stmt.column_string(0);
			}
		} catch (jsqlite.Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (jsqlite.Exception e) {
				e.printStackTrace();
			}
		}
		return StringUtils.splitStringByChar(stringResult, ';');
	}
}
