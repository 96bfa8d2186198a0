/*
 * Keeps one shared DbConverterPool behind static accessors that return its meta converters, data
 * converters and seed file paths. The static initializer installs a default pool, and initInstance
 * can replace it; each accessor reads whichever pool was set last.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import java.util.ArrayList;
import java.util.List;

public class DbConverterPoolHelper {

	private static DbConverterPool instance;

	static {
		instance = new DbConverterPool();
	}

	public static synchronized void initInstance(DbConverterPool poolInstance) {
		instance = poolInstance;
	}

	public static List<MetaDbConverter> getMetaDbConverters() {
		return instance.includedMetaDbConverters();
	}

	public static List<DataDbConverter> getDataDbConverters() {
		return instance.includedDataDbConverters();
	}

	public static String[] getDbSeedFiles() {
		return instance.getDbSeedFiles();
	}

	public static class DbConverterPool {

		private static final String[] DB_SEED_FILES = { "sql/database_schema.sql" };

		public List<MetaDbConverter> includedMetaDbConverters() {
			// Returns a new empty list on each call, so the default pool supplies no converters.
			return new ArrayList<MetaDbConverter>();
		}

		public List<DataDbConverter> includedDataDbConverters() {
			return new ArrayList<DataDbConverter>();
		}

		public String[] getDbSeedFiles() {
			return DB_SEED_FILES;
		}
	}

	private DbConverterPoolHelper() {
	}

}
