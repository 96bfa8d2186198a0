/*
 * Lists startup configurations; getCurrentConfig returns the constant whose name exactly matches
 * the init_config_type string resource.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;

import pl.com.norveno.android.libs.R;

public enum InitConfigType {
	TYPE_TMAP,
	TYPE_MLAS,
	TYPE_TMAP_GRID,
	TYPE_TMAP_DEMO,
	;

	public static InitConfigType getCurrentConfig(Context ctx){
		String config = ctx.getString(R.string.init_config_type);
		return InitConfigType.valueOf(config);
	}
}
