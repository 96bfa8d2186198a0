package pl.com.norveno.android.libs.mapdata.db;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * Base of the activities that work on the meta database: ORMLite's activity that holds the
 * open helper named by the type parameter from onCreate to onDestroy (getHelper()).
 */
public abstract class TaxusOrmLiteActivity<H extends OrmLiteSqliteOpenHelper> extends OrmLiteBaseActivity<H> {
}
