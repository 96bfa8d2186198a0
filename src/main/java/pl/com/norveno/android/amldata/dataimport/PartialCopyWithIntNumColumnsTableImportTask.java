/*
 * Copies selected rows of a table from the database attached as SILP_DB, driven by one
 * partial_copy_with_int_num_columns XML element. It reads the table_name, common_field,
 * arodes_field and based_on attributes and picks one of two raw SQL templates, depending on
 * whether arodes_field is set. It then fills the placeholders and runs the statement. Afterwards
 * the parser must stand at the element's closing tag.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jsqlite.Database;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

public class PartialCopyWithIntNumColumnsTableImportTask extends CopyWithIntNumColumnsTableImportTask {
	
	private static final boolean DEBUG = false;
	
	protected PartialCopyWithIntNumColumnsTableImportTask(AMLDatabaseImportContext importContext, long intNumBase) {
		super(importContext, intNumBase);
	}
	
	@Override
	public void importData(Database dataDb, XmlPullParser xmlParser) throws IOException, XmlPullParserException, jsqlite.Exception {
		String tableName = xmlParser.getAttributeValue(null, "table_name");
		List<String> intNumColumns = getIntNumBaseLcColumns(xmlParser);
		List<String> commonColumns = new ArrayList<String>(prepareCommonColumns((AMLDatabase)dataDb, "SILP_DB", tableName));
		String selectColumnsString = prepareColumnList(dataDb, tableName, intNumColumns, commonColumns);
		String insertColumnsString = prepareColumnsString(commonColumns, null);
		String commonField = getCommonField(xmlParser);
		String arodesField = getArodesField(xmlParser);
		String basedOn = getBasedOnTable(xmlParser);
		if (selectColumnsString != null) {
			String sqlCmd;
			// A null or empty arodes_field selects the template without that placeholder. Only the
			// other template gets ${arodesField} replaced.
			if (StringUtils.isNullOrEmpty(arodesField)) {
				sqlCmd = importContext.getTextFromRawResources(R.raw.aml_import_silp_partial_copy_with_column_list_no_arod);
			} else {
				sqlCmd = importContext.getTextFromRawResources(R.raw.aml_import_silp_partial_copy_with_column_list);
			}
			// String.replace throws NullPointerException for a null replacement, so common_field
			// and based_on must be present whenever a select list is built.
			sqlCmd = sqlCmd
					.replace("${dbAlias}", "SILP_DB")
					.replace("${tableName}", tableName)
					.replace("${selectColumnsString}", selectColumnsString)
					.replace("${insertColumnsString}", insertColumnsString)
					.replace("${commonField}", commonField);
			if (!StringUtils.isNullOrEmpty(arodesField)) {
					sqlCmd = sqlCmd.replace("${arodesField}", arodesField);
			}
			sqlCmd = sqlCmd.replace("${basedOn}", basedOn);
			Log.w("import", sqlCmd);
			dataDb.exec(sqlCmd, null);
		}
		// Runs even when no SQL was built, so the element is always consumed.
		xmlParser.next();
		xmlParser.require(XmlPullParser.END_TAG, null, "partial_copy_with_int_num_columns");
	}
	
	private String getBasedOnTable(XmlPullParser xmlParser) {
		return xmlParser.getAttributeValue(null, "based_on");
	}

	private String getCommonField(XmlPullParser xmlParser) {
		return xmlParser.getAttributeValue(null, "common_field");
	}
	
	private String getArodesField(XmlPullParser xmlParser) {
		return xmlParser.getAttributeValue(null, "arodes_field");
	}
	
}
