/*
 * Supplies this app's database migration setup to the DbConverterPoolHelper.DbConverterPool base
 * class. It returns an ordered list of metadata converters, an ordered list of data converters and
 * the paths of the SQL seed scripts. Both converter lists are new ArrayList instances on every
 * call, so a caller can change one without affecting later calls. The seed paths come from one
 * shared static array.
 */
package pl.com.norveno.android.apps.mlaspro.db;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.converters.DataDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.DbConverterPoolHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.FiveToSixMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.FourToFiveMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.OneToThreeDataDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.OneToTwoMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.SixToSevenMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.ThreeToFourMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.ThreeToSixDataDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.TwoToThreeMetaDbConverter;
import pl.com.norveno.android.libs.mlasextension.db.MLasThreeToSixDataDbConverter;

public class MLasProDbConverterPool extends DbConverterPoolHelper.DbConverterPool {

    /**
     * Resource paths of the seed scripts, with the schema script listed first. getDbSeedFiles
     * hands out this same array instance each time.
     */
    private static final String[] DB_SEED_FILES = new String[] {
        "sql/database_schema.sql",
        "sql/nad_epsgs.sql",
    };

    @Override
    public List<MetaDbConverter> includedMetaDbConverters() {
        // Library converters come first in version order, then the two app converters.
        // MLasProFiveToSevenMetaDbConverter accepts any old version below 7 and
        // MLasProSevenToEightMetaDbConverter any below 8, so their version checks reach beyond the
        // steps their names suggest.
        List<MetaDbConverter> converterList = new ArrayList<MetaDbConverter>();
        converterList.add(new OneToTwoMetaDbConverter());
        converterList.add(new TwoToThreeMetaDbConverter());
        converterList.add(new ThreeToFourMetaDbConverter());
        converterList.add(new FourToFiveMetaDbConverter());
        converterList.add(new FiveToSixMetaDbConverter());
        converterList.add(new SixToSevenMetaDbConverter());
        converterList.add(new MLasProFiveToSevenMetaDbConverter());
        converterList.add(new MLasProSevenToEightMetaDbConverter());
        return converterList;
    }

    @Override
    public List<DataDbConverter> includedDataDbConverters() {
        // Two library data converters come first, then the extension's three-to-six converter, in
        // this fixed order.
        List<DataDbConverter> converterList = new ArrayList<DataDbConverter>();
        converterList.add(new OneToThreeDataDbConverter());
        converterList.add(new ThreeToSixDataDbConverter());
        converterList.add(new MLasThreeToSixDataDbConverter());
        return converterList;
    }

    @Override
    public String[] getDbSeedFiles() {
        return DB_SEED_FILES;
    }

}
