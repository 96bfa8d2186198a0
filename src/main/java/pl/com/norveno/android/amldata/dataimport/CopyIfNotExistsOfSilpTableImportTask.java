/*
 * Handles one `copy_if_not_exists` XML element by running a single SQL statement that copies rows
 * of `table_name` from SILP_DB into the same table of the local database. It chooses a one-column
 * or two-column template, depending on whether `second_column_name` is given. The insert column
 * list holds only the columns that `prepareCommonColumns` finds in both databases. After running
 * the statement, the parser must be at the element's end tag.
 */
package pl.com.norveno.android.amldata.dataimport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jsqlite.Database;
import jsqlite.Stmt;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

public class CopyIfNotExistsOfSilpTableImportTask extends SilpTableImportTask {

  private static final boolean DEBUG = false;

  public CopyIfNotExistsOfSilpTableImportTask(
      AMLDatabaseImportContext importContext) {
    super(importContext);
  }

  @Override
  public void importData(Database dataDb, XmlPullParser dataXmlParser)
      throws jsqlite.Exception, XmlPullParserException, IOException {
    String tableName = dataXmlParser.getAttributeValue(null, "table_name");
    String firstColumnName = dataXmlParser.getAttributeValue(null, "first_column_name");
    // Throws before any SQL runs, because the template always needs `${firstColumnName}`.
    if (StringUtils.isNullOrEmpty(firstColumnName)) {
      throw new IllegalStateException("Attribute first_column_name cannot be empty.");
    }
    String secondColumnName = dataXmlParser.getAttributeValue(null, "second_column_name");
    String sqlCmd;
    // A null or empty `second_column_name` selects the one-column template, and then
    // `${secondColumnName}` is not replaced.
    if (StringUtils.isNullOrEmpty(secondColumnName)) {
      sqlCmd = importContext.getTextFromRawResources(
          R.raw.aml_import_silp_copy_if_not_exists_one_column);
    } else {
      sqlCmd = importContext.getTextFromRawResources(
        R.raw.aml_import_silp_copy_if_not_exists_two_columns);
      sqlCmd = sqlCmd.replace("${secondColumnName}", secondColumnName);
    }

    List<String> common = new ArrayList<>(prepareCommonColumns(
        (AMLDatabase) dataDb, "SILP_DB",
        tableName));
    String columns = prepareColumnsString(common, null);
    sqlCmd = sqlCmd.replace("${insertColumnList}", columns);

    sqlCmd = sqlCmd.replace("${dbAlias}", "SILP_DB");
    sqlCmd = sqlCmd.replace("${tableName}", tableName);
    sqlCmd = sqlCmd.replace("${firstColumnName}", firstColumnName);
    // One `step()` runs the insert. The finally block closes the statement even when the step
    // fails.
    Stmt insertStmt = dataDb.prepare(sqlCmd);
    try {
      insertStmt.step();
    } finally {
      insertStmt.close();
    }
    // `require` throws `XmlPullParserException` unless the very next event is the end tag, so the
    // element must have no content between its tags.
    dataXmlParser.next();
    dataXmlParser.require(XmlPullParser.END_TAG, null, "copy_if_not_exists");
  }
}
