/*
 * Manages the metadata SQLite database through OrmLite at the path AppProperties gives for it. The
 * file can be placed directly by copying the bundled meta_db.sqlite asset, optionally then emptied
 * for a new project. It can also be built by onCreate from the entity table definitions and seeded
 * from a temporary copy of that same asset. onUpgrade copies the asset to the same temporary file,
 * hands it to each converter whose version range matches, and deletes the copy afterwards.
 * Failures on every path are logged and turned into IllegalStateException, and getDaoFor is the
 * DAO entry point the other helpers in this package use.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.IOUtils;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.mapdata.db.converters.DbConverterPoolHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.db.utils.MetaDbCleaner;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MetaDatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String TAG = MetaDatabaseHelper.class.getSimpleName();

	/**
	 * Version passed to the open helper; when a stored database has a lower version, onUpgrade
	 * receives both numbers and they decide which converters run.
	 */
	public static final int DATABASE_VERSION = 8;

	/**
	 * Kept for asset access and for reading the init config in onCreate.
	 */
	private final Context context;

	public MetaDatabaseHelper(final Context context) {
		// Uses the same configured path whose existence isInitialized checks.
		this(context, AppProperties.getInstance().getMetaDbPath());
	}

	protected MetaDatabaseHelper(final Context context, final String dbFilePath) {
		// No cursor factory is given; R.raw.ormlite_config is handed to OrmLite as its table
		// configuration resource.
		super(context, dbFilePath, null, DATABASE_VERSION, R.raw.ormlite_config);
		this.context = context;
	}

	public static boolean isInitialized() {
		// Only tests whether the file exists; an empty or outdated file still counts as
		// initialized.
		return new File(AppProperties.getInstance().getMetaDbPath()).exists();
	}

	/**
	 * Tworzy bazę meta_db z pliku "meta_db.sqlite" trzymanego w assets.
	 * Jeśli metabaza już istnieje, nic nie robi.
	 *
	 * @throws IllegalStateException
	 */
	public static void createFromAssets(Context context) {
		// An existing file is left as is, and the MetaDbUtils listener is notified only after a
		// fresh copy.
		if (!isInitialized()) {
			Log.i(TAG, "Copying meta db from assets");
			try {
				DatabaseSeeder.copyMetaDatabaseFromAssets(context.getAssets(), "meta_db.sqlite");
				MetaDbUtils.onMetaDbCreatedFromAssets(context);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				// Only the message of the IOException is logged; the exception itself is not
				// attached to the IllegalStateException.
				throw new IllegalStateException("Database not initialized properly, cannot continue");
			}
		}
	}

	/**
	 * Tworzy bazę meta_db z pliku "meta_db.sqlite" z assets i czyści ją pod nowy projekt.
	 *
	 * @throws IllegalStateException
	 */
	public static void createFromAssetsAsNewProject(Context context) {
		// Copies without checking isInitialized, unlike createFromAssets, and does not notify the
		// MetaDbUtils listener.
		Log.i(TAG, "Copying meta db from assets");
		try {
			DatabaseSeeder.copyMetaDatabaseFromAssets(context.getAssets(), "meta_db.sqlite");
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new IllegalStateException("Database not initialized properly, cannot continue");
		}

		try {
			// Any exception from the cleaner, checked or unchecked, is caught here and ends as
			// IllegalStateException after logging.
			MetaDbCleaner.prepareEmptyProjectDb(AppProperties.getInstance().getMetaDbPath());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			throw new IllegalStateException("Database not initialized properly, cannot continue");
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// With the TYPE_MLAS config this method creates no tables and seeds nothing.
		if (!InitConfigType.TYPE_MLAS.equals(InitConfigType.getCurrentConfig(context))) {
			Log.i(TAG, "Generating meta db from definitions");
			try {
				// createTableIfNotExists skips tables already present, so a partly built schema
				// does not fail on the existing ones.
				TableUtils.createTableIfNotExists(connectionSource, Map.class);
				TableUtils.createTableIfNotExists(connectionSource, Layer.class);
				TableUtils.createTableIfNotExists(connectionSource, MapLayer.class);
				TableUtils.createTableIfNotExists(connectionSource, Style.class);
				TableUtils.createTableIfNotExists(connectionSource, DefaultStyle.class);
				TableUtils.createTableIfNotExists(connectionSource, LayerRaster.class);
				TableUtils.createTableIfNotExists(connectionSource, LayerTms.class);
				TableUtils.createTableIfNotExists(connectionSource, LayerVector.class);
				TableUtils.createTableIfNotExists(connectionSource, LayerVectorAttributeDict.class);
				TableUtils.createTableIfNotExists(connectionSource, LayerVectorAttribute.class);
				TableUtils.createTableIfNotExists(connectionSource, LayerWms.class);
				TableUtils.createTableIfNotExists(connectionSource, LayerWmts.class);

				//Dictionary:
				TableUtils.createTableIfNotExists(connectionSource, WmsServer.class);
				TableUtils.createTableIfNotExists(connectionSource, WmsServerLayer.class);
				TableUtils.createTableIfNotExists(connectionSource, WmsServerCrs.class);
				TableUtils.createTableIfNotExists(connectionSource, StyleResource.class);

				// An IOException from the temp copy or from seeding is logged and fails creation.
				// The temp copy is deleted either way.
				File newMetaDb = null;
				try {
					// The reference copy lives at the meta db path plus "_temp" and is seeded into
					// the freshly created tables through the same connection.
					newMetaDb = copyMetaDatabaseFromAssetsToTemp(context.getAssets(), "meta_db.sqlite");
					DatabaseSeeder.seedMetaDatabase(connectionSource, database, context.getAssets(), newMetaDb);
				} catch (IOException e) {
					Log.e(TAG, "Error converting database to new version: " + e.getMessage());
					throw new IllegalStateException("Database not initialized properly, cannot continue");
				} finally {
					if (newMetaDb != null) {
						newMetaDb.delete();
					}
				}
			} catch (SQLException e) {
				Log.e(TAG, e.getMessage());
				throw new IllegalStateException("Database not initialized properly, cannot continue");
			}
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Declared outside the try so the finally block can delete whatever copy was made, even
		// when a converter throws.
		File newMetaDb = null;
		try {
			// A fresh asset copy is passed to every matching converter as the reference database.
			// Converters run in pool order. Errors are logged and rethrown, so the open helper
			// does not record newVersion as the stored version.
			newMetaDb = copyMetaDatabaseFromAssetsToTemp(context.getAssets(), "meta_db.sqlite");
			// When no converter matches the version pair, the upgrade does nothing beyond making
			// and deleting the temporary copy.
			for (MetaDbConverter converter : DbConverterPoolHelper.getMetaDbConverters()) {
				if (converter.matches(oldVersion, newVersion)) {
					// Each converter gets this helper for DAO access, the open database, the
					// reference copy and the context.
					converter.convert(this, database, newMetaDb, context);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Error converting database to new version: " + e.getMessage());
			throw new IllegalStateException("Database not upgraded properly, cannot continue");
		} catch (SQLException e) {
			Log.e(TAG, "Error converting database to new version: " + e.getMessage());
			throw new IllegalStateException("Database not upgraded properly, cannot continue");
		} finally {
			if (newMetaDb != null) newMetaDb.delete();
		}
	}

	protected File copyMetaDatabaseFromAssetsToTemp(AssetManager assets, String dbFileName) throws IOException {
		// The target is the meta db path with "_temp" appended, e.g. "/data/meta.sqlite" becomes
		// "/data/meta.sqlite_temp"; FileOutputStream replaces any file already there, so onCreate
		// and onUpgrade reuse one fixed name.
		File targetFile = new File(AppProperties.getInstance().getMetaDbPath() + "_temp");
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			inputStream = assets.open(dbFileName);
			outputStream = new FileOutputStream(targetFile);
			IOUtils.copy(inputStream, outputStream);
			// Flushed before the streams are closed in the finally block, which runs whether or
			// not the copy succeeds.
			outputStream.flush();
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
		}
		return targetFile;
	}

	/**
	 * Get multi thread DAO
	 */
	public synchronized <T> Dao<T, Integer> getDaoFor(Class<T> clazz) throws SQLException {
		// Synchronized on this helper, so concurrent threads look up DAOs one at a time; the
		// returned DAO is typed with Integer ids.
		return getDao(clazz);
	}

	/**
	 * Returns each distinct db_index found in LayerRaster, in query order, or an empty array when
	 * there are none.
	 */
	public static int[] getAllDbIndexes(MetaDatabaseHelper dbHelper) throws SQLException {
		int[] dbIndexes;
		// Only db_index is selected, so the returned LayerRaster objects carry no other column
		// values and serve just for getDbIndex.
		List<LayerRaster> DbIndexesResult = dbHelper.getDaoFor(LayerRaster.class).queryBuilder().distinct().selectColumns("db_index").query();
		if (DbIndexesResult == null || DbIndexesResult.size() == 0) {
			return new int[0];
		}

		try {
			dbIndexes = new int[DbIndexesResult.size()];
			for (int i = 0; i < dbIndexes.length; i++) {
				dbIndexes[i] = DbIndexesResult.get(i).getDbIndex();
			}
		} catch (NumberFormatException e) {
			Log.d(MetaDatabaseHelper.TAG, e.getMessage());
			dbIndexes = new int[0];
		}
		return dbIndexes;
	}
}
