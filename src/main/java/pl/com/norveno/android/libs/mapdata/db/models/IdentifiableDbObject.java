package pl.com.norveno.android.libs.mapdata.db.models;

/**
 * A meta DB model with an identifier; sync code mirrors such tables by this id.
 */
public interface IdentifiableDbObject<K> {

	K getId();
}
