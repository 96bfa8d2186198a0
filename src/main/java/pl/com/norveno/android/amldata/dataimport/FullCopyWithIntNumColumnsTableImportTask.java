/*
 * Copies a whole table from the database attached as SILP_DB into the main database, driven by one
 * full_copy_with_int_num_columns XML element. Column lists built by the base class fill the
 * placeholders of a raw SQL template, which runs in one exec call. The parser is then moved to the
 * element's closing tag.
 */
package pl.com.norveno.android.amldata.dataimport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jsqlite.Database;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlas.R;

public class FullCopyWithIntNumColumnsTableImportTask extends CopyWithIntNumColumnsTableImportTask {
	
	private static final boolean DEBUG = false;
	
	public FullCopyWithIntNumColumnsTableImportTask(AMLDatabaseImportContext importContext, long intNumBase) {
		super(importContext, intNumBase);
	}
	
	@Override
	public void importData(Database dataDb, XmlPullParser xmlParser) throws IOException, XmlPullParserException, jsqlite.Exception {
		String tableName = xmlParser.getAttributeValue(null, "table_name");
		List<String> intNumColumns = getIntNumBaseLcColumns(xmlParser);
		// Wrapped in a new ArrayList so that the list passed on below is a separate, modifiable
		// copy of what prepareCommonColumns returned.
		List<String> commonColumns = new ArrayList<String>(prepareCommonColumns((AMLDatabase)dataDb, "SILP_DB", tableName));
		String selectColumnsString = prepareColumnList(dataDb, tableName, intNumColumns, commonColumns);
		// A null select list means there is nothing to copy. The SQL is skipped, but the parser is
		// still moved to the end tag.
		if (selectColumnsString != null) {
			String insertColumnsList = prepareColumnsString(commonColumns, null);
			String sqlCmd = importContext.getTextFromRawResources(R.raw.aml_import_silp_full_copy_with_column_list)
					.replace("${insertColumnList}", insertColumnsList)
					.replace("${dbAlias}", "SILP_DB")
					.replace("${tableName}", tableName)
					.replace("${selectColumnsList}", selectColumnsString);
			dataDb.exec(sqlCmd, null);
		}
		// require throws XmlPullParserException unless the next event is this element's end tag.
		xmlParser.next();
		xmlParser.require(XmlPullParser.END_TAG, null, "full_copy_with_int_num_columns");
	}
	
}
