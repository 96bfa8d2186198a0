/*
 * Stores and reads back one integer, the index of the last chosen layer tab, in a private
 * SharedPreferences file so the choice outlasts the app process.
 */
package pl.com.norveno.android.libs.mlas.fragments.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class LastLayerTabPersister {

    private static final String PKG_NAME = "pl.com.norveno.android.libs.mlas.layer_tab";
    private static final String TAB_INDEX_KEY = "lastTabIndex";


    public static void saveLastTab(final Context cx, int pageIndex){
        SharedPreferences sp = cx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        // commit() writes synchronously on the calling thread, and its success flag is ignored.
        sp.edit().putInt(TAB_INDEX_KEY, pageIndex).commit();
    }

    public static int getLastTab(final Context cx){
        SharedPreferences sp = cx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        // Returns 1 when no index was ever saved.
        return sp.getInt(TAB_INDEX_KEY, 1);
    }

}
