/*
 * Base for SILP copy tasks that add a fixed `intNumBase` to selected integer columns while
 * copying. The subclass reads the column names from the `int_num_columns` attribute and the
 * table's column names. It then builds a select list in which each listed column is wrapped as
 * `(base+column) AS column`.
 */
package pl.com.norveno.android.amldata.dataimport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jsqlite.Database;
import jsqlite.Stmt;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.libs.mlas.R;

public abstract class CopyWithIntNumColumnsTableImportTask extends SilpTableImportTask {

  private static final boolean DEBUG = false;

  /**
   * Added to every listed column in the select list and in any `${firstColumnSrc}` a subclass
   * builds.
   */
  protected final long intNumBase;

  protected CopyWithIntNumColumnsTableImportTask(AMLDatabaseImportContext importContext,
      long intNumBase) {
    super(importContext);
    this.intNumBase = intNumBase;
  }

  /**
   * Reads column names from the result of a single-row query on SILP_DB. Names are taken only
   * after `step()` returns a row, so an empty source table yields an empty list.
   */
  protected ArrayList<String> getAllColumnNames(Database dataDb, String tableName)
      throws jsqlite.Exception {
    String sql = importContext.getTextFromRawResources(R.raw.aml_import_silp_select_single_row);
    sql = sql.replace("${dbAlias}", "SILP_DB");
    sql = sql.replace("${tableName}", tableName);
    Stmt queryStmt = dataDb.prepare(sql);
    try {
      ArrayList<String> columnNames = new ArrayList<>();
      if (queryStmt.step()) {
        for (int index = 0; index < queryStmt.column_count(); index++) {
          String columnName = queryStmt.column_name(index);
          columnNames.add(columnName);
        }
      }
      return columnNames;
    } finally {
      queryStmt.close();
    }
  }

  /**
   * Splits the attribute on commas after lowercasing it, without trimming: "ID,Num" gives ["id",
   * "num"], but "id, num" gives ["id", " num"], and " num" then matches no column.
   */
  protected List<String> getIntNumBaseLcColumns(XmlPullParser dataXmlParser)
      throws XmlPullParserException, IOException {
    String intNumColumnsStr = dataXmlParser.getAttributeValue(null, "int_num_columns");
    return Arrays.asList(intNumColumnsStr.toLowerCase(Locale.ENGLISH).split(","));
  }

  protected String prepareColumnList(Database dataDb, String tableName,
      List<String> intNumColumns, List<String> allColumnNames)
      throws jsqlite.Exception {
    // An empty column list returns null instead of an empty string, and callers use null to skip
    // the copy.
    if (allColumnNames.size() == 0) {
      return null;
    } else {
      return prepareColumnList(intNumColumns, allColumnNames);
    }
  }

  /**
   * Each column is lowercased only for the lookup, so the match is case-insensitive, and the
   * original name is kept in the output. Example: `intNumBase` 1000, columns ["ID", "name"], list
   * ["id"] gives "(1000+ID) AS ID,name".
   */
  protected String prepareColumnList(List<String> intNumColumns,
      List<String> allColumnNames) {
    StringBuilder strBldr = new StringBuilder();
    for (int index = 0; index < allColumnNames.size(); index++) {
      if (index > 0) {
        strBldr.append(',');
      }
      String columnName = allColumnNames.get(index);
      if (intNumColumns.indexOf(columnName.toLowerCase(Locale.ENGLISH)) == -1) {
        strBldr.append(columnName);
      } else {
        strBldr.append('(');
        strBldr.append(intNumBase);
        strBldr.append('+');
        strBldr.append(columnName);
        strBldr.append(") AS ");
        strBldr.append(columnName);
      }
    }
    return strBldr.toString();
  }

}
