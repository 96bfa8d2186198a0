/*
 * Checks whether the SILP.db package in a given directory holds update data for each update
 * option, and for which years. `check` opens the shared `AMLDatabase` in mode 2 and attaches
 * SILP.db under the alias SILP_DB. It then runs an area-compatibility query and asks
 * `checkIfUpdateIsNeeded` about every option from `SilpImportOptions.getUpdateOptions()`.
 * `getOptionValues` maps each option to a source table and to the SQL expressions that yield its
 * first and last year. The caller gets either one SUCCESS item per option that has data, or a
 * single item carrying the failure code.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.content.res.Resources;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jsqlite.Stmt;

import lombok.SneakyThrows;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.JSqliteDatabaseHelper;
import pl.com.norveno.android.amldata.silp.SilpImportOptions;
import pl.com.norveno.android.libs.commons.content.res.RawResourcesTextReader;
import pl.com.norveno.android.libs.mlas.R;

public class AMLDatabaseWoodCheckTask {

  private static final String LOCAL_DB_ALIAS = "main";

  @SneakyThrows
  public static List<AMLDatabaseWoodUpdateItem> check(Resources resources, File silpDbPath,
      boolean forceUpdateFlag) {
    // FAILED_ON_INITIALIZATION doubles as the "nothing has failed yet" marker: the checks below
    // run only while `lastResult` still holds it.
    AMLDatabaseImportResult lastResult = AMLDatabaseImportResult.FAILED_ON_INITIALIZATION;
    File silpDbFile = new File(silpDbPath, "SILP.db");
    boolean silpDbExists = silpDbFile.exists();
    Stmt selectStmt = null;
    AMLDatabase dataDb = null;
    List<AMLDatabaseWoodUpdateItem> result = new ArrayList<>();
    // With no package file, nothing is opened or attached, and the list holds one failure item.
    if (!silpDbExists) {
      result.add(new AMLDatabaseWoodUpdateItem(
          AMLDatabaseImportResult.FAILED_ON_SILP_DATA_NO_DB, null,
          null, null));
    } else {
      try {
        dataDb = prepareExistingDbToImport();
        if (silpDbExists) {
          JSqliteDatabaseHelper.attachDatabase(dataDb,
              silpDbFile.getAbsolutePath(), "SILP_DB");
        } else {
          lastResult = AMLDatabaseImportResult.FAILED_ON_UPDATING_PROJECT;
        }

        RawResourcesTextReader rawResTextReader =
            new RawResourcesTextReader(resources, "UTF-8");

        String cmdCheckAreaCompatibility =
            rawResTextReader.readText(R.raw.aml_update_silp_check_area_compatibility);

        // The area query has `${dbAlias}` set to SILP_DB. A returned row ends the check with
        // FAILED_ON_UPDATE_DATA_RANGE_NOT_MATCH, unless `forceUpdateFlag` is set, in which case
        // the option checks run anyway. The statement stays open until the finally block.
        if (AMLDatabaseImportResult.FAILED_ON_INITIALIZATION.equals(lastResult)) {
          String tempCmd = cmdCheckAreaCompatibility.replace(
              "${dbAlias}", "SILP_DB");
          selectStmt = dataDb.prepare(tempCmd);
          if (selectStmt.step() && !forceUpdateFlag) {
            lastResult = AMLDatabaseImportResult.FAILED_ON_UPDATE_DATA_RANGE_NOT_MATCH;
          } else {
            selectStmt.reset();
            for (SilpImportOptions option : SilpImportOptions.getUpdateOptions()) {
              AMLDatabaseWoodUpdateItem checkResult = checkIfUpdateIsNeeded(dataDb, resources,
                  option);

              // SUCCESS outranks no-data: once any option succeeds, a later
              // FAILED_ON_UPDATE_NO_DATA_IN_PACKAGE no longer changes `lastResult`, and CANCELLED
              // never does. Example: if every option returns CANCELLED, `lastResult` stays
              // FAILED_ON_INITIALIZATION, and that code becomes the single returned item.
              if (AMLDatabaseImportResult.SUCCESS.equals(checkResult.result)) {
                lastResult = AMLDatabaseImportResult.SUCCESS;
                result.add(checkResult);
              } else if (AMLDatabaseImportResult.FAILED_ON_UPDATE_NO_DATA_IN_PACKAGE.equals(checkResult.result)
                  && !AMLDatabaseImportResult.SUCCESS.equals(lastResult)) {
                lastResult = AMLDatabaseImportResult.FAILED_ON_UPDATE_NO_DATA_IN_PACKAGE;
              }
            }
          }
        }
      } catch (jsqlite.Exception e) {
        e.printStackTrace();
        // A database error anywhere in opening, attaching or querying reports the whole check as
        // FAILED_ON_UPDATING_PROJECT.
        lastResult = AMLDatabaseImportResult.FAILED_ON_UPDATING_PROJECT;
      } catch (IOException e) {
        e.printStackTrace();
        lastResult = AMLDatabaseImportResult.FAILED_ON_UPDATING_PROJECT;
      } finally {
        if (selectStmt != null) {
          try {
            selectStmt.close();
          } catch (jsqlite.Exception closeException) {
            closeException.printStackTrace();
            // A failure to close the statement overrides even a SUCCESS, so the collected items
            // are dropped below.
            lastResult = AMLDatabaseImportResult.FAILED_ON_UPDATING_PROJECT;
          }
        }
        // Detaching runs on every path after the package exists, so the shared database is not
        // left with SILP_DB attached.
        JSqliteDatabaseHelper.detachDatabase(dataDb, "SILP_DB");
      }
      // Any non-success result replaces all collected items with a single item that has only the
      // result code and null years and option.
      if (!AMLDatabaseImportResult.SUCCESS.equals(lastResult)) {
        result.clear();
        result.add(new AMLDatabaseWoodUpdateItem(lastResult, null, null, null));
      }
    }
    return result;
  }

  /**
   * Gives, per option, the table name and two SQL expressions that are substituted into the range
   * query. Date columns go through `strftime('%Y', …)` to reduce them to a year, while the plan
   * tables already store `plan_year`. Options not listed return null, which the caller turns into
   * CANCELLED.
   */
  private static UpdateCheckSettings getOptionValues(SilpImportOptions option) throws jsqlite.Exception {
    String tableName;
    String yearMin;
    String yearMax;
    switch(option) {
      case ZESTAWIENIA:
        tableName = "rn_zest_odb";
        yearMin = "strftime('%Y', min(ins_dat))";
        yearMax = "strftime('%Y', max(ins_dat))";
        break;
      case ZLECENIA:
        tableName = "rn_zlc_odb";
        yearMin = "strftime('%Y', min(ins_dat))";
        yearMax = "strftime('%Y', max(ins_dat))";
        break;
      case MAGAZYN:
        tableName = "c_wood_head";
        yearMin = "strftime('%Y', min(wood_dat))";
        yearMax = "strftime('%Y', max(wood_dat))";
        break;
      case PLANY:
        tableName = "f_object_measures";
        yearMin = "min(plan_year)";
        yearMax = "max(plan_year)";
        break;
      case PLANYPROJ:
        tableName = "fc_object_measures";
        yearMin = "min(plan_year)";
        yearMax = "max(plan_year)";
        break;
      default:
        return null;
    }

    return new UpdateCheckSettings(tableName, yearMin, yearMax);
  }

  /**
   * Runs the empty-check template twice, first against SILP_DB and then against "main", SQLite's
   * name for the primary database. No row from the package means
   * FAILED_ON_UPDATE_NO_DATA_IN_PACKAGE. No row from the local table means SUCCESS with -1 for
   * both years, without a range query. Only when both return a row does the range query run,
   * returning columns 0 and 1 as from/to.
   */
  private static AMLDatabaseWoodUpdateItem checkIfUpdateIsNeeded(AMLDatabase dataDb,
      Resources resources, SilpImportOptions option) throws jsqlite.Exception {
    UpdateCheckSettings optionValues = getOptionValues(option);
    if (optionValues == null) {
      return new AMLDatabaseWoodUpdateItem( AMLDatabaseImportResult.CANCELLED, null, null, null);
    }
    String tempCmd;
    Stmt selectStmt = null;
    RawResourcesTextReader rawResTextReader =
        new RawResourcesTextReader(resources, "UTF-8");

    String cmdCheckIfEmpty = rawResTextReader.readText(R.raw.aml_update_silp_empty_check);
    tempCmd = cmdCheckIfEmpty.replace("${dbAlias}", "SILP_DB");
    tempCmd = tempCmd.replace("${tableName}", optionValues.tableName);
    selectStmt =  dataDb.prepare(tempCmd);
    try {
      if (selectStmt.step()) {
        // Each statement is closed and nulled before the variable is reused, so the finally block
        // closes only the statement still open and never one twice.
        selectStmt.close();
        selectStmt = null;
        tempCmd = cmdCheckIfEmpty.replace("${dbAlias}", LOCAL_DB_ALIAS);
        tempCmd = tempCmd.replace("${tableName}", optionValues.tableName);
        selectStmt =  dataDb.prepare(tempCmd);
        if (selectStmt.step()) {
          selectStmt.close();
          selectStmt = null;
        } else {
          return new AMLDatabaseWoodUpdateItem(AMLDatabaseImportResult.SUCCESS,
              -1, -1, option);
        }
      } else {
        // puste dane w pakiecie
        return new AMLDatabaseWoodUpdateItem(
            AMLDatabaseImportResult.FAILED_ON_UPDATE_NO_DATA_IN_PACKAGE, null, null, null);
      }

      String cmdCheckTable =
          rawResTextReader.readText(R.raw.aml_update_silp_check_table);

      cmdCheckTable = cmdCheckTable.replace("${dbAlias}",
          "SILP_DB");
      cmdCheckTable = cmdCheckTable.replace("${tableName}",
          optionValues.tableName);
      cmdCheckTable = cmdCheckTable.replace("${columnMin}",
          optionValues.minYear);
      cmdCheckTable = cmdCheckTable.replace("${columnMax}",
          optionValues.maxYear);

      selectStmt =  dataDb.prepare(cmdCheckTable);
      if (selectStmt.step()) {
        return new AMLDatabaseWoodUpdateItem(AMLDatabaseImportResult.SUCCESS,
            selectStmt.column_int(0), selectStmt.column_int(1), option);
      } else {
        return new AMLDatabaseWoodUpdateItem(
            AMLDatabaseImportResult.FAILED_ON_UPDATE_NO_DATA_IN_PACKAGE, null, null, null);
      }
    } finally {
      if (selectStmt != null) {
        selectStmt.close();
      }
    }
  }

  /**
   * Reuses the singleton. If it is open in a mode other than 2, it is closed first, and
   * `openDb(2)` is called in every case.
   */
  private static AMLDatabase prepareExistingDbToImport() throws jsqlite.Exception, IOException {
    AMLDatabase dataDb = AMLDatabase.getInstance();
    if (dataDb.isOpened()) {
      if (dataDb.getOpenMode() != 2) {
        dataDb.closeDb();
      }
    }
    dataDb.openDb(2);
    return dataDb;
  }

  /**
   * Holds the values that fill `${tableName}`, `${columnMin}` and `${columnMax}` in the range
   * query.
   */
  private static class UpdateCheckSettings {
    public final String tableName;
    public final String minYear;
    public final String maxYear;

    public UpdateCheckSettings(String tableName, String minYear, String maxYear) {
      this.tableName = tableName;
      this.minYear = minYear;
      this.maxYear = maxYear;
    }
  }
}
