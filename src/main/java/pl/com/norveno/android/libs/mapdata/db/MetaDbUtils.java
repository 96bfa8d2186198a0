/*
 * Holds one process-wide listener that is told when the meta database has just been copied from
 * assets, and maps entity classes to the name of their id field.
 * MetaDatabaseHelper.createFromAssets calls onMetaDbCreatedFromAssets after a successful copy, so
 * the listener must be registered with initInstance beforehand to receive it. Registration and
 * notification are synchronized on the class, so they never interleave.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerData;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;

public class MetaDbUtils {
	public interface OnMetaDbCreatedFromAssetsListener {
		void createFromAssets(Context context);
	}

	/**
	 * A single slot: each initInstance call replaces the previous listener, and passing null turns
	 * notification off.
	 */
	private static OnMetaDbCreatedFromAssetsListener listener;

	public static synchronized void initInstance(OnMetaDbCreatedFromAssetsListener listener) {
		MetaDbUtils.listener = listener;
	}

	/**
	 * Does nothing when no listener is registered; the listener runs while the class lock is held.
	 */
	public static synchronized void onMetaDbCreatedFromAssets(Context context) {
		if (listener != null) {
			listener.createFromAssets(context);
		}
	}

	/**
	 * Matches the exact class with equals, so a subclass not in the list yields null.
	 * StyleResource is keyed by "name", matching how StyleResourcesReader looks it up, and every
	 * other listed class by "id".
	 */
	public static String getIdFieldNameFor(Class<? extends IdentifiableDbObject<?>> clazz) {
		if (Map.class.equals(clazz)) {
			return "id";
		} else if (MapLayer.class.equals(clazz)) {
			return "id";
		} else if (Style.class.equals(clazz)) {
			return "id";
		} else if (StyleResource.class.equals(clazz)) {
			return "name";
		} else if (WmsServer.class.equals(clazz)) {
			return "id";
		} else if (WmsServerCrs.class.equals(clazz)) {
			return "id";
		} else if (WmsServerLayer.class.equals(clazz)) {
			return "id";
		} else if (LayerData.class.equals(clazz)) {
			return "id";
		} else if (LayerVectorAttribute.class.equals(clazz)) {
			return "id";
		} else if (LayerVectorAttributeDict.class.equals(clazz)) {
			return "id";
		} else if (Layer.class.equals(clazz)) {
			return "id";
		} else if (LayerVector.class.equals(clazz)) {
			return "id";
		} else if (LayerWms.class.equals(clazz)) {
			return "id";
		} else if (LayerTms.class.equals(clazz)) {
			return "id";
		} else if (LayerRaster.class.equals(clazz)) {
			return "id";
		}

		return null;
	}
}
