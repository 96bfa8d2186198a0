/*
 * Finds the import script resource for a shapefile name, checking a fixed list of raw resources in
 * place of the base task's lookup. A lookup strips the "aml_import_shp_" part from each resource's
 * entry name and compares the rest with the given name. The nested factory, reached only through
 * DEFAULT_FACTORY, hands out instances of this extended task.
 */
package pl.com.norveno.android.libs.mlasextension.amldataimport;

import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportContext;
import pl.com.norveno.android.amldata.dataimport.ShpFileImportTask;
import pl.com.norveno.android.amldata.dataimport.ShpFileImportTaskFactory;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;

public class ShpFileImportExtendedTask extends ShpFileImportTask {

    /**
     * Shared factory whose createTask returns this extended task, so code that builds tasks
     * through it gets this lookup.
     */
    public static final ShpFileImportTaskFactory DEFAULT_FACTORY = new Factory();

    /**
     * Searched front to back and the first match wins; each entry name must contain the
     * "aml_import_shp_" part for its suffix to be matched.
     */
    private static final Integer[] SHP_IMPORT_SCRIPT_RAW_RES_IDS = {
            R.raw.aml_import_shp_bud_pol,
            R.raw.aml_import_shp_ciek_lin,
            R.raw.aml_import_shp_gen_pkt,
            R.raw.aml_import_shp_inz_pkt,
            R.raw.aml_import_shp_kom_lin,
            R.raw.aml_import_shp_komp_lin,
            R.raw.aml_import_shp_les_pol,
            R.raw.aml_import_shp_low_pkt,
            R.raw.aml_import_shp_nadl_pol,
            R.raw.aml_import_shp_od_pkt,
            R.raw.aml_import_shp_oddz_pol,
            R.raw.aml_import_shp_ol_pkt,
            R.raw.aml_import_shp_oprz_pkt,
            R.raw.aml_import_shp_os_p_pkt,
            R.raw.aml_import_shp_os_p_pol,
            R.raw.aml_import_shp_ow_pkt,
            R.raw.aml_import_shp_pnsw_pol,
            R.raw.aml_import_shp_ppoz_pkt,
            R.raw.aml_import_shp_sied_pol,
            R.raw.aml_import_shp_syt_pkt,
            R.raw.aml_import_shp_syt_pol,
            R.raw.aml_import_shp_tur_lin,
            R.raw.aml_import_shp_tur_pkt,
            R.raw.aml_import_shp_uzbr_lin,
            R.raw.aml_import_shp_wydz_pol,
            R.raw.aml_import_shp_gr_pkt,
            R.raw.aml_import_shp_zreb_pol,
            R.raw.aml_import_shp_dzew_pol,
            R.raw.aml_import_shp_uzyt_pol,
            R.raw.aml_import_shp_oprz_pol,
    };

    @Override
    protected Integer findImportScriptResIdByShpName(AMLDatabaseImportContext importContext, String shpNameLcWoExtension) {
        // Example: entry "aml_import_shp_les_pol" becomes "les_pol", so the argument "les_pol"
        // returns that id. The match is exact, so "LES_POL" or "les_pol.shp" finds nothing, and
        // replace removes every occurrence of the prefix text, not only a leading one.
        for (Integer number : SHP_IMPORT_SCRIPT_RAW_RES_IDS) {
            if (StringUtils.equals(importContext.getResourceEntryName(number).replace("aml_import_shp_", ""), shpNameLcWoExtension)) {
                return number;
            }
        }
        // Null means no listed resource matched the name.
        return null;
    }

    private static class Factory extends ShpFileImportTaskFactory {

        protected Factory() {
        }

        @Override
        public ShpFileImportTask createTask() {
            return new ShpFileImportExtendedTask();
        }
    }
}
