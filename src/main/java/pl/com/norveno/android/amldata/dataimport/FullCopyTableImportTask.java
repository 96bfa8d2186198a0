/*
 * Copies the whole of `table_name` from SILP_DB with one `exec` call. Without `group_by_columns`,
 * it uses the full-copy template with the insert list limited to columns that
 * `prepareCommonColumns` finds in both databases. With it, the group-by template receives the
 * given columns and no column list.
 */
package pl.com.norveno.android.amldata.dataimport;

import java.util.ArrayList;
import java.util.List;

import jsqlite.Database;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

public class FullCopyTableImportTask extends SilpTableImportTask {

  private static final boolean DEBUG = false;

  public FullCopyTableImportTask(AMLDatabaseImportContext importContext) {
    super(importContext);
  }

  @Override
  public void importData(Database dataDb, XmlPullParser dataXmlParser)
      throws jsqlite.Exception, XmlPullParserException {
    String tableName = dataXmlParser.getAttributeValue(null, "table_name");
    String groupByColumns = dataXmlParser.getAttributeValue(null, "group_by_columns");

    String sqlCmd;
    if (StringUtils.isNullOrEmpty(groupByColumns)) {
      sqlCmd = importContext.getTextFromRawResources(R.raw.aml_import_silp_full_copy);
      List<String> common = new ArrayList<>(prepareCommonColumns(
          (AMLDatabase) dataDb, "SILP_DB",
          tableName));
      String columns = prepareColumnsString(common, null);
      sqlCmd = sqlCmd.replace("${insertColumnList}", columns);
    } else {
      sqlCmd =
          importContext.getTextFromRawResources(R.raw.aml_import_silp_full_copy_group_by_columns);
      sqlCmd = sqlCmd.replace("${groupByColumns}", groupByColumns);
    }

    sqlCmd = sqlCmd.replace("${dbAlias}", "SILP_DB");
    sqlCmd = sqlCmd.replace("${tableName}", tableName);

    // `exec` runs the complete template text. Unlike the copy_if_not_exists tasks, this method
    // does not advance the XML parser past the element.
    dataDb.exec(sqlCmd, null);
  }
}
