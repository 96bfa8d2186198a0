/*
 * Deletes rows from the local AMLDatabase that fall within an update item's range for its import
 * option. The range becomes either plain years or whole-year dates, depending on the option. Each
 * case deletes dependent rows first, selecting them by a subquery on their parent table's date or
 * year column, and deletes the parent rows last. This order matters because once the parents are
 * gone, the subqueries match nothing. A jsqlite.Exception from any statement propagates and skips
 * the remaining deletes, while earlier ones have already run.
 */
package pl.com.norveno.android.amldata.silp;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseWoodUpdateItem;

public class SilpUpdateHelper {
  public static void removeOldData(AMLDatabase amlDbConnection,
      AMLDatabaseWoodUpdateItem updateItem) throws jsqlite.Exception {
    String fromDate;
    String toDate;
    // plans are filtered by plan year, everything else by full dates
    if (updateItem.importOption.equals(SilpImportOptions.PLANYPROJ)
        || updateItem.importOption.equals(SilpImportOptions.PLANY)) {
      // For plans the bounds compare against plan_year, e.g. from 2018 to 2020 binds "2018" and
      // "2020".
      fromDate = String.valueOf(updateItem.from);
      toDate = String.valueOf(updateItem.to);
    } else {
      // Other options get inclusive bounds spanning whole years, e.g. from 2018 to 2020 binds
      // "2018-01-01" and "2020-12-31".
      fromDate = updateItem.from + "-01-01";
      toDate = updateItem.to + "-12-31";
    }
    switch (updateItem.importOption) {
    // Three parent/position pairs (c_ord, c_quitt, c_wood), each clearing positions before their
    // parent rows.
    case MAGAZYN:
      String query = "DELETE FROM c_ord_pos "
          + "WHERE ord_nr IN (SELECT ord_nr FROM c_ord_head "
          + "WHERE ord_dat >= ? AND ord_dat <= ?);";
      execQueryWithDates(amlDbConnection, query, fromDate, toDate);
      query = "DELETE FROM c_ord_head " + "WHERE ord_dat >= ? AND ord_dat <= ?;";
      execQueryWithDates(amlDbConnection, query, fromDate, toDate);
      query = "DELETE FROM c_quitt_pos "
          + "WHERE quitt_nr IN (SELECT quitt_nr FROM c_quitt_head "
          + "WHERE quitt_dat >= ? AND quitt_dat <= ?);";
      execQueryWithDates(amlDbConnection, query, fromDate, toDate);
      query = "DELETE FROM c_quitt_head "
          + "WHERE quitt_dat >= ? AND quitt_dat <= ?;";
      execQueryWithDates(amlDbConnection, query, fromDate, toDate);
      query = "DELETE FROM c_wood_pos "
          + "WHERE stock_nr IN (SELECT stock_nr FROM c_wood_head "
          + "WHERE wood_dat >= ? AND wood_dat <= ?);";
      execQueryWithDates(amlDbConnection, query, fromDate, toDate);
      query = "DELETE FROM c_wood_head "
          + "WHERE wood_dat >= ? AND wood_dat <= ?;";
      execQueryWithDates(amlDbConnection, query, fromDate, toDate);
      break;
    // The four fc_plan_ tables are keyed by plan_pos from fc_object_measures, so they are cleared
    // before the measures themselves.
    case PLANYPROJ:
      query = "DELETE FROM fc_plan_activity "
          + "WHERE plan_pos IN (SELECT plan_pos FROM fc_object_measures "
          + "WHERE plan_year >= ? AND plan_year <= ?);";
      execQueryWithDates(amlDbConnection, query, fromDate, toDate);
      query = "DELETE FROM fc_plan_material "
          + "WHERE plan_pos IN (SELECT plan_pos FROM fc_object_measures "
          + "WHERE plan_year >= ? AND plan_year <= ?);";
      execQueryWithDates(amlDbConnection, query, fromDate, toDate);
      query = "DELETE FROM fc_plan_goal "
          + "WHERE plan_pos IN (SELECT plan_pos FROM fc_object_measures "
          + "WHERE plan_year >= ? AND plan_year <= ?);";
      execQueryWithDates(amlDbConnection, query, fromDate, toDate);
      query = "DELETE FROM fc_plan_info "
          + "WHERE plan_pos IN (SELECT plan_pos FROM fc_object_measures "
          + "WHERE plan_year >= ? AND plan_year <= ?);";
      execQueryWithDates(amlDbConnection, query, fromDate, toDate);
      query = "DELETE FROM fc_object_measures "
          + "WHERE plan_year >= ? AND plan_year <= ?;";
      execQueryWithDates(amlDbConnection, query, fromDate, toDate);
      break;
    // Like PLANYPROJ on the f_ tables, plus an inspection chain: f_inout_desc and f_inout find
    // their rows through f_plan_inspection, so they go before it, and it goes before
    // f_object_measures.
    case PLANY:
      query = "DELETE FROM f_plan_activity "
          + "WHERE plan_pos IN (SELECT plan_pos FROM f_object_measures "
          + "WHERE plan_year >= ? AND plan_year <= ?);";
      execQueryWithDates(amlDbConnection, query, fromDate, toDate);
      query = "DELETE FROM f_plan_material "
          + "WHERE plan_pos IN (SELECT plan_pos FROM f_object_measures "
          + "WHERE plan_year >= ? AND plan_year <= ?);";
      execQueryWithDates(amlDbConnection, query, fromDate, toDate);
      query = "DELETE FROM f_plan_goal "
          + "WHERE plan_pos IN (SELECT plan_pos FROM f_object_measures "
          + "WHERE plan_year >= ? AND plan_year <= ?);";
      execQueryWithDates(amlDbConnection, query, fromDate, toDate);
      query = "DELETE FROM f_plan_info "
          + "WHERE plan_pos IN (SELECT plan_pos FROM f_object_measures "
          + "WHERE plan_year >= ? AND plan_year <= ?);";
      execQueryWithDates(amlDbConnection, query, fromDate, toDate);
      query = "DELETE FROM f_inout_desc "
          + "WHERE prot_int_num IN (SELECT prot_int_num FROM f_plan_inspection "
          + "WHERE plan_pos IN (SELECT plan_pos FROM f_object_measures "
          + "WHERE plan_year >= ? AND plan_year <= ?))";
      execQueryWithDates(amlDbConnection, query, fromDate, toDate);
      query = "DELETE FROM f_inout "
          + "WHERE prot_int_num IN (SELECT prot_int_num FROM f_plan_inspection "
          + "WHERE plan_pos IN (SELECT plan_pos FROM f_object_measures "
          + "WHERE plan_year >= ? AND plan_year <= ?))";
      execQueryWithDates(amlDbConnection, query, fromDate, toDate);
      query = "DELETE FROM f_plan_inspection "
          + "WHERE plan_pos IN (SELECT plan_pos FROM f_object_measures "
          + "WHERE plan_year >= ? AND plan_year <= ?)";
      execQueryWithDates(amlDbConnection, query, fromDate, toDate);
      query = "DELETE FROM f_object_measures "
          + "WHERE plan_year >= ? AND plan_year <= ?;";
      execQueryWithDates(amlDbConnection, query, fromDate, toDate);
      break;
    // Order positions are found through nr_zlc on the parent table's ins_dat, so they are removed
    // before their parents.
    case ZLECENIA:
      query = "DELETE FROM rn_zlc_poz_odb "
          + "WHERE nr_zlc IN (SELECT nr_zlc FROM rn_zlc_odb "
          + "WHERE ins_dat >= ? AND ins_dat <= ?);";
      execQueryWithDates(amlDbConnection, query, fromDate, toDate);
      query = "DELETE FROM rn_zlc_odb "
          + "WHERE ins_dat >= ? AND ins_dat <= ?;";
      execQueryWithDates(amlDbConnection, query, fromDate, toDate);
      break;
    // Same two-step pattern as ZLECENIA, linked by nr_zst.
    case ZESTAWIENIA:
      query = "DELETE FROM rn_zest_poz_odb "
          + "WHERE nr_zst IN (SELECT nr_zst FROM rn_zest_odb "
          + "WHERE ins_dat >= ? AND ins_dat <= ?);";
      execQueryWithDates(amlDbConnection, query, fromDate, toDate);
      query = "DELETE FROM rn_zest_odb "
          + "WHERE ins_dat >= ? AND ins_dat <= ?;";
      execQueryWithDates(amlDbConnection, query, fromDate, toDate);
      break;
    // Options without a case, such as POZYSKANIE or TAKSACYJNY, delete nothing here.
    default:
      break;
    }
  }

  /**
   * Each query passed in holds exactly two placeholders, bound in order to fromDate and toDate.
   * One step runs the DELETE, and the finally block closes the statement even when binding or
   * stepping throws.
   */
  private static void execQueryWithDates(AMLDatabase amlDbConnection,
      String query, String fromDate, String toDate) throws jsqlite.Exception {
    Stmt s = amlDbConnection.prepare(query);
    try {
      s.bind(1, fromDate);
      s.bind(2, toDate);
      s.step();
    } finally {
      s.close();
    }
  }
}
