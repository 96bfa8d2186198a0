/*
 * Handles one `copy_with_int_num_columns_if_not_exists` XML element, copying rows of `table_name`
 * from SILP_DB while shifting the columns listed in `int_num_columns` by `intNumBase`. The select
 * list comes from the base class's `prepareColumnList` over the columns common to both databases.
 * The insert column list is those same columns unchanged. `${firstColumnSrc}` and
 * `${firstColumnDst}` carry the first column with and without the offset, respectively.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jsqlite.Database;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

public class CopyWithIntNumColumnsIfNotExistsTableImportTask extends
    CopyWithIntNumColumnsTableImportTask {

  private static final boolean DEBUG = false;

  public CopyWithIntNumColumnsIfNotExistsTableImportTask(
      AMLDatabaseImportContext importContext, long intNumBase) {
    super(importContext, intNumBase);
  }


  @Override
  public void importData(Database dataDb, XmlPullParser dataXmlParser)
      throws jsqlite.Exception, XmlPullParserException, IOException {
    String tableName = dataXmlParser.getAttributeValue(null, "table_name");
    String firstColumnName = dataXmlParser.getAttributeValue(null, "first_column_name");
    if (StringUtils.isNullOrEmpty(firstColumnName)) {
      throw new IllegalStateException("Attribute first_column_name cannot be empty.");
    }

    List<String> intNumColumns = getIntNumBaseLcColumns(dataXmlParser);
    List<String> commonColumns =
        new ArrayList<>(prepareCommonColumns(
            (AMLDatabase) dataDb, "SILP_DB", tableName));
    String selectColumnsString = prepareColumnList(dataDb, tableName, intNumColumns,
        commonColumns);

    // `prepareColumnList` returns null when there are no common columns. In that case, no SQL
    // runs, but the parser is still advanced to the end tag.
    if (selectColumnsString != null) {
      String sqlCmd = importContext.getTextFromRawResources(
          R.raw.aml_import_silp_copy_with_column_list_if_not_exists_one_column);

      String insertColumnsString = prepareColumnsString(commonColumns, null);

      sqlCmd = sqlCmd.replace("${dbAlias}", "SILP_DB");
      sqlCmd = sqlCmd.replace("${tableName}", tableName);
      sqlCmd = sqlCmd.replace("${insertColumnsString}", insertColumnsString);
      sqlCmd = sqlCmd.replace("${selectColumnsString}", selectColumnsString);
      sqlCmd = sqlCmd.replace("${firstColumnDst}", firstColumnName);

      // The offset applies to the first column only if its name, exactly as written, appears in
      // the lowercased list. Example: first_column_name "id" listed in int_num_columns with an
      // `intNumBase` of 1000 gives "id + 1000".
      String firstColumnSrc = firstColumnName;
      if (intNumColumns.contains(firstColumnName)) {
        firstColumnSrc = String.format(Locale.ENGLISH, "%s + %d", firstColumnName, intNumBase);
      }

      sqlCmd = sqlCmd.replace("${firstColumnSrc}", firstColumnSrc);

      try {
        dataDb.exec(sqlCmd, null);
      } catch (jsqlite.Exception ex) {
        Log.w(tag, "SQLCMD=" + sqlCmd);
        throw ex;
      }
    }
    dataXmlParser.next();
    dataXmlParser.require(XmlPullParser.END_TAG, null,
        "copy_with_int_num_columns_if_not_exists");
  }


}
