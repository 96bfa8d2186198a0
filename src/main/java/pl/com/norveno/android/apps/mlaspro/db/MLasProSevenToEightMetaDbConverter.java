/*
 * Migrates the metadata of one WMS server, found by its URL. It removes one layer entry, shifts
 * the indexes of the remaining layers down by one and adds two CRS rows for that server.
 */
package pl.com.norveno.android.apps.mlaspro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;

/**
 * warstwa wydzielen poza PGL LP usuwana jest z bazy metadanych, w pozostalych warstwach przesuniety jest layerIndex,
 * dodawane sa uklady EPSG:2180 i EPSG:3857
 */
public class MLasProSevenToEightMetaDbConverter extends MetaDbConverter {

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        // Runs for every old version below 8.
        return oldVersion < 8;
    }

    @Override
    public void convert(MetaDatabaseHelper dbHelper, SQLiteDatabase db, File newMetaDbFile, Context context) throws SQLException {
        Log.e(TAG, "Converting from version 7 to version 8");


        // The delete has to run before the shift. For example, with indexes 0, 1 and 2, removing
        // the entry at 0 leaves 1 and 2, which then become 0 and 1. In the other order, the target
        // entry would already sit at -1 and this delete would match nothing.
        db.execSQL("DELETE FROM 'wms_server_layers' where wms_server_id = (SELECT id FROM 'wms_servers' WHERE url = 'http://mapserver.bdl.lasy.gov.pl/arcgis/services/WMS_BDL/MapServer/WmsServer?') AND title = 'Wydzielenia poza PGL LP wg kategorii własności' AND name = 0;");
        // name holds a numeric layer index, so it is decremented arithmetically for every
        // remaining layer of that server.
        db.execSQL("UPDATE 'wms_server_layers' SET name = name - 1  where wms_server_id = (SELECT id FROM 'wms_servers' WHERE url = 'http://mapserver.bdl.lasy.gov.pl/arcgis/services/WMS_BDL/MapServer/WmsServer?');");
        // Registers EPSG:2180 and EPSG:3857 for the same server, with the numeric code in crs and
        // its EPSG label in crs_text.
        db.execSQL("INSERT INTO wms_server_crses (wms_server_id, crs, crs_text) VALUES ((SELECT id FROM 'wms_servers' WHERE url = 'http://mapserver.bdl.lasy.gov.pl/arcgis/services/WMS_BDL/MapServer/WmsServer?'), 2180, 'EPSG:2180')");
        db.execSQL("INSERT INTO wms_server_crses (wms_server_id, crs, crs_text) VALUES ((SELECT id FROM 'wms_servers' WHERE url = 'http://mapserver.bdl.lasy.gov.pl/arcgis/services/WMS_BDL/MapServer/WmsServer?'), 3857, 'EPSG:3857')");
    }
}
