/*
 * Base for tasks that import one table from an external database while reading an XML pull parser.
 * Subclasses implement importData. The helpers find the columns present in both the local and the
 * external copy of a table and render them as a comma-separated list for SQL statements.
 */
package pl.com.norveno.android.amldata.dataimport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jsqlite.Database;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public abstract class SilpTableImportTask {

	protected final String tag;
	protected final AMLDatabaseImportContext importContext;

	protected SilpTableImportTask(AMLDatabaseImportContext importContext) {
		this.importContext = importContext;
		// Uses the runtime subclass name, so log lines identify the concrete task.
		this.tag = this.getClass().getSimpleName();
	}

	public abstract void importData(Database extDB, XmlPullParser xpp) throws jsqlite.Exception, XmlPullParserException, IOException;

	/**
	 * Keeps local column order and only the columns the external table also has: local [a,b,c] and
	 * external [c,a] give [a,c]. A null alias reads the local table.
	 */
	protected List<String> prepareCommonColumns(AMLDatabase dataDb, String extDbAlias, String tableName) throws jsqlite.Exception {
		ArrayList<String> commonColumns = new ArrayList<String>();
		ArrayList<String> extColumns = new ArrayList<String>(dataDb.getTableColumns(extDbAlias, tableName));
		ArrayList<String> localColumns = new ArrayList<String>(dataDb.getTableColumns(null, tableName));
		for (String column : localColumns) {
			if (extColumns.contains(column)) {
				commonColumns.add(column);
			}
		}
		return commonColumns;
	}

	/**
	 * Joins with commas and no spaces, adding a missing trailing dot to the prefix: ([a,c], "ext")
	 * gives "ext.a,ext.c". A null or empty prefix gives "a,c", and an empty list gives "".
	 */
	protected String prepareColumnsString(List<String> columns, String prefix) {
		StringBuilder builder = new StringBuilder();
		if (!StringUtils.isNullOrEmpty(prefix) && !prefix.endsWith(".")) {
			prefix = prefix + '.';
		}
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0) {
				builder.append(',');
			}
			String columnName = columns.get(i);
			if (!StringUtils.isNullOrEmpty(prefix)) {
				builder.append(prefix);
			}
			builder.append(columnName);
		}
		return builder.toString();
	}
}
