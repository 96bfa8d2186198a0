/*
 * Upgrades the meta SQLite database from schema version 2 to 3 in place, using a second database
 * file as the source of refreshed default styles. The method expects a transaction to be open on
 * entry: it commits and ends that transaction first, works without one, and opens a new one just
 * before returning. It refreshes styles and repoints two groups of map layers from the attached
 * file, then fixes vector attribute lengths and adds one attribute. It runs dictionary SQL from a
 * raw resource, then adds a WMS server with one CRS, seven server layers, seven layer_wms rows and
 * seven layer rows. Later inserts find the new server through max(id) of wms_servers, so its row
 * must be written before theirs.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.List;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.content.res.SQLRawResourcesTextReader;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

/**
 * Applied for every old version below 3, whatever newVersion is; for example, an upgrade from 1 to
 * 4 matches as well as 2 to 3.
 */
public class TwoToThreeMetaDbConverter extends MetaDbConverter {
	@Override
	public boolean matches(int oldVersion, int newVersion) {
		return oldVersion < 3;
	}

	@Override
	public void convert(MetaDatabaseHelper dbHelper, SQLiteDatabase db, File tempDbFile, Context context) {
		// From here on no transaction is open, so each statement commits on its own, and an
		// exception stops the remaining steps while keeping the earlier ones.
		Log.i(TAG, "Converting from version 2 to version 3"); 

		//Zakoncz transakcje, ale zostaw oryginalna baze
		db.setTransactionSuccessful(); 
		// SQLite refuses VACUUM and ATTACH inside an open transaction, so the caller's transaction
		// ends here. Marking it successful first commits its earlier work instead of rolling it
		// back.
		db.endTransaction();
		
		//zmniejsz wielkosc pliku
		db.execSQL("VACUUM");
			
		//dolacz nowa baze
		db.execSQL("ATTACH DATABASE '"+tempDbFile.getAbsolutePath()+"' AS new_meta");

		//dodaj style ktorych jeszcze nie ma
		db.execSQL("INSERT INTO default_style SELECT * FROM new_meta.default_style ndf WHERE ndf.id NOT IN (SELECT id FROM default_style)");
		//zaktualizuj stare, poprawione style dla starych id'ków
		db.execSQL("UPDATE style SET sld_xml = (SELECT sld_xml FROM new_meta.default_style ndf WHERE ndf.name = style.name) " +
				"WHERE style.id IN (65,58,70,72,79,67,52,45,39,160,157,150,164,85,146)");
		
		
		//popraw id WMTS-ow
		db.execSQL("UPDATE map_layer SET layer_id = (SELECT id FROM layer WHERE name='Mapa topograficzna Geoportal' AND type='WMTS' LIMIT 1) " +
				"WHERE name LIKE '%danych topograficznych dla Polski'");
		// The subquery takes the first WMTS layer with this exact name, and LIKE matches any map
		// layer name ending in the phrase. If no such layer exists, the subquery yields NULL and
		// layer_id is set to NULL.
		db.execSQL("UPDATE map_layer SET layer_id = (SELECT id FROM layer WHERE name='Ortofotomapa Geoportal' AND type='WMTS' LIMIT 1) " +
				"WHERE name LIKE '%ortofotomap dla obszaru Polski'");
		
		// Every statement that reads new_meta comes before this line. SQLite also rejects DETACH
		// inside a transaction, which is why it comes before the reopening at the end.
		db.execSQL("DETACH DATABASE new_meta");
		
		//Zaktualizuj kolumne "length" (w warstwie wektorowej) tam gdzie nie ma jej domyslnej wartosci
		db.execSQL("UPDATE layer_vector_attribute SET length=254 WHERE type='USER';");
		// Each type gets a fixed width that overwrites its current length, while STRING below is
		// only clamped.
		db.execSQL("UPDATE layer_vector_attribute SET length=19 WHERE type='MOD_DATE';");
		db.execSQL("UPDATE layer_vector_attribute SET length=19 WHERE type='CREATE_DATE';");
		db.execSQL("UPDATE layer_vector_attribute SET length=36 WHERE type='UUID';");
		db.execSQL("UPDATE layer_vector_attribute SET length=254 WHERE type='PHOTO';");
		db.execSQL("UPDATE layer_vector_attribute SET length=254 WHERE type='MOVIE';");
		db.execSQL("UPDATE layer_vector_attribute SET length=254 WHERE type='RECORD';");
		db.execSQL("UPDATE layer_vector_attribute SET length=9 WHERE type='INTEGER';");
		db.execSQL("UPDATE layer_vector_attribute SET length=13 WHERE type='DOUBLE';");
		// Only oversized strings change: a length of 300 becomes 254, and a length of 100 stays
		// 100.
		db.execSQL("UPDATE layer_vector_attribute SET length=254 WHERE type='STRING' AND length > 254;");
		
		//Dodaj nowy atrybut area_type do warstwy wektorowej 8
		db.execSQL("INSERT INTO layer_vector_attribute ("+
				"'layer_vector_id', "+
				"'name', "+
				"'column_name', "+
				"'type', "+
				"'length', "+
				"'order_key', "+
				"'visible') VALUES ("+
				"8, 'area_type', 'area_type', 'STRING', 0, 9, 1);");
		
		//Dodaj slowniki z zasobu SQL
		SQLRawResourcesTextReader rawResTextReader = new SQLRawResourcesTextReader(context.getResources(), "UTF-8");
		// Each returned string is passed to execSQL, which runs a single statement per call, so
		// each entry must be one complete statement. A failing entry aborts the rest of the
		// migration.
		List<String> sqlCmd = rawResTextReader.readLines(R.raw.metabase_add_dictionaries_if_not_exsist);
		for(String query:sqlCmd){
			db.execSQL(query);
		}
	
		//Dodaj serwis WMS BDL
		//wms_servers
		db.execSQL("INSERT INTO wms_servers ("+
				"abstract, "+
				"name, "+
				"url, "+
				"id, "+
				"attribution) VALUES ("+
				"'Us\u0142uga przegl\u0105dania (WMS) danych Banku Danych o Lasach', " +
				"'Us\u0142uga przegl\u0105dania (WMS) danych Banku Danych o Lasach', " +
				"'http://mapserver.bdl.lasy.gov.pl/arcgis/services/WMS_BDL/MapServer/WmsServer?', " +
				"(SELECT max(id)+1 FROM wms_servers), " +
				"'<small><font color=''#000000'' >Dane </font><font color=''#0080FF'' ><a target=''_blank'' href=''http://www.bdl.lasy.gov.pl'' style=''color:#D00079''>bdl.lasy.gov.pl</a></font></small>');"
				);
		//wms_server_crses
		db.execSQL("INSERT INTO wms_server_crses ("+
				"crs, "+
				"wms_server_id, "+
				"id) VALUES ("+
				"4326, " +
				"(SELECT max(id) FROM wms_servers), " +
				"(SELECT max(id)+1 FROM wms_server_crses));"
				);
		//wms_server_layers
		db.execSQL("INSERT INTO wms_server_layers ("+
				"abstract, "+
				"wms_server_id, "+
				"name, "+
				"title, "+
				"id) VALUES ("+
				"'Wydzielenia poza PGL LP wg kategorii w\u0142asno\u015bci', " +
				"(SELECT max(id) FROM wms_servers), " +
				"'0', " +
				"'Wydzielenia poza PGL LP wg kategorii w\u0142asno\u015bci', " +
				"(SELECT max(id)+1 FROM wms_server_layers));"
				);
		// Each server layer points at the newest server through max(id) and takes max(id)+1 of its
		// own table. The value is computed per statement, so with an existing maximum of 40 the
		// seven rows get ids 41 to 47. On an empty table max(id)+1 is NULL.
		db.execSQL("INSERT INTO wms_server_layers ("+
				"abstract, "+
				"wms_server_id, "+
				"name, "+
				"title, "+
				"id) VALUES ("+
				"'Wydzielenia poza PGL LP wg PUL', " +
				"(SELECT max(id) FROM wms_servers), " +
				"'1', " +
				"'Wydzielenia poza PGL LP wg PUL', " +
				"(SELECT max(id)+1 FROM wms_server_layers));"
				);
		db.execSQL("INSERT INTO wms_server_layers ("+
				"abstract, "+
				"wms_server_id, "+
				"name, "+
				"title, "+
				"id) VALUES ("+
				"'Wydzielenia PGL LP', " +
				"(SELECT max(id) FROM wms_servers), " +
				"'2', " +
				"'Wydzielenia PGL LP', " +
				"(SELECT max(id)+1 FROM wms_server_layers));"
				);
		db.execSQL("INSERT INTO wms_server_layers ("+
				"abstract, "+
				"wms_server_id, "+
				"name, "+
				"title, "+
				"id) VALUES ("+
				"'Oddzia\u0142y poza PGL LP wg PU', " +
				"(SELECT max(id) FROM wms_servers), " +
				"'3', " +
				"'Oddzia\u0142y poza PGL LP wg PUL', " +
				"(SELECT max(id)+1 FROM wms_server_layers));"
				);
		db.execSQL("INSERT INTO wms_server_layers ("+
				"abstract, "+
				"wms_server_id, "+
				"name, "+
				"title, "+
				"id) VALUES ("+
				"'Oddzia\u0142y PGL LP', " +
				"(SELECT max(id) FROM wms_servers), " +
				"'4', " +
				"'Oddzia\u0142y PGL LP', " +
				"(SELECT max(id)+1 FROM wms_server_layers));"
				);
		// The name column holds the layer index as text, '0' to '6'. The layer_wms rows below
		// reference these same strings through layer_list.
		db.execSQL("INSERT INTO wms_server_layers ("+
				"abstract, "+
				"wms_server_id, "+
				"name, "+
				"title, "+
				"id) VALUES ("+
				"'Nadle\u015bnictwa', " +
				"(SELECT max(id) FROM wms_servers), " +
				"'5', " +
				"'Nadle\u015bnictwa', " +
				"(SELECT max(id)+1 FROM wms_server_layers));"
				);
		// This is the last of the seven server layers.
		db.execSQL("INSERT INTO wms_server_layers ("+
				"abstract, "+
				"wms_server_id, "+
				"name, "+
				"title, "+
				"id) VALUES ("+
				"'RDLP', " +
				"(SELECT max(id) FROM wms_servers), " +
				"'6', " +
				"'RDLP', " +
				"(SELECT max(id)+1 FROM wms_server_layers));"
				);
		//layer_wms
		db.execSQL("INSERT INTO layer_wms ("+
				"layer_list, "+
				"wms_server_id, "+
				"crs, "+
				"id) VALUES ("+
				"'0', " +
				"(SELECT max(id) FROM wms_servers), " +
				"4326, " +
				"(SELECT max(id)+1 FROM layer_wms));"
				);
		// layer_list stores the server layer name as text, here '1'. The layer inserts below find
		// this row by the newest server id together with layer_list, so each pair has to stay
		// unique.
		db.execSQL("INSERT INTO layer_wms ("+
				"layer_list, "+
				"wms_server_id, "+
				"crs, "+
				"id) VALUES ("+
				"'1', " +
				"(SELECT max(id) FROM wms_servers), " +
				"4326, " +
				"(SELECT max(id)+1 FROM layer_wms));"
				);
		db.execSQL("INSERT INTO layer_wms ("+
				"layer_list, "+
				"wms_server_id, "+
				"crs, "+
				"id) VALUES ("+
				"'2', " +
				"(SELECT max(id) FROM wms_servers), " +
				"4326, " +
				"(SELECT max(id)+1 FROM layer_wms));"
				);
		db.execSQL("INSERT INTO layer_wms ("+
				"layer_list, "+
				"wms_server_id, "+
				"crs, "+
				"id) VALUES ("+
				"'3', " +
				"(SELECT max(id) FROM wms_servers), " +
				"4326, " +
				"(SELECT max(id)+1 FROM layer_wms));"
				);
		db.execSQL("INSERT INTO layer_wms ("+
				"layer_list, "+
				"wms_server_id, "+
				"crs, "+
				"id) VALUES ("+
				"'4', " +
				"(SELECT max(id) FROM wms_servers), " +
				"4326, " +
				"(SELECT max(id)+1 FROM layer_wms));"
				);
		db.execSQL("INSERT INTO layer_wms ("+
				"layer_list, "+
				"wms_server_id, "+
				"crs, "+
				"id) VALUES ("+
				"'5', " +
				"(SELECT max(id) FROM wms_servers), " +
				"4326, " +
				"(SELECT max(id)+1 FROM layer_wms));"
				);
		db.execSQL("INSERT INTO layer_wms ("+
				"layer_list, "+
				"wms_server_id, "+
				"crs, "+
				"id) VALUES ("+
				"'6', " +
				"(SELECT max(id) FROM wms_servers), " +
				"4326, " +
				"(SELECT max(id)+1 FROM layer_wms));"
				);
		//layer (wlasciwa tabela dla warstw)
		db.execSQL("INSERT INTO layer ("+
				"id, "+
				"layer_data_id, "+
				"type, "+
				"name, "+
				"alterable) VALUES (" +
				"(SELECT max(id)+1 FROM layer), " +
				"(SELECT id FROM layer_wms WHERE wms_server_id = (SELECT max(id) FROM wms_servers) AND layer_list = '0'), " +
				"'WMS', " +
				"'WMS BDL Wydzielenia poza PGL LP wg kategorii w\u0142asno\u015bci', " +
				"1);"
				);
		// layer_data_id is looked up from the layer_wms row with layer_list '1' on the newest
		// server. If that row is missing, the column is NULL. The type 'WMS' matches the name of
		// Layer.LayerType.WMS.
		db.execSQL("INSERT INTO layer ("+
				"id, "+
				"layer_data_id, "+
				"type, "+
				"name, "+
				"alterable) VALUES (" +
				"(SELECT max(id)+1 FROM layer), " +
				"(SELECT id FROM layer_wms WHERE wms_server_id = (SELECT max(id) FROM wms_servers) AND layer_list = '1'), " +
				"'WMS', " +
				"'WMS BDL Wydzielenia poza PGL LP wg PUL', " +
				"1);"
				);
		db.execSQL("INSERT INTO layer ("+
				"id, "+
				"layer_data_id, "+
				"type, "+
				"name, "+
				"alterable) VALUES (" +
				"(SELECT max(id)+1 FROM layer), " +
				"(SELECT id FROM layer_wms WHERE wms_server_id = (SELECT max(id) FROM wms_servers) AND layer_list = '2'), " +
				"'WMS', " +
				"'WMS BDL Wydzielenia PGL LP', " +
				"1);"
				);
		db.execSQL("INSERT INTO layer ("+
				"id, "+
				"layer_data_id, "+
				"type, "+
				"name, "+
				"alterable) VALUES (" +
				"(SELECT max(id)+1 FROM layer), " +
				"(SELECT id FROM layer_wms WHERE wms_server_id = (SELECT max(id) FROM wms_servers) AND layer_list = '3'), " +
				"'WMS', " +
				"'WMS BDL Oddzia\u0142y poza PGL LP wg PUL', " +
				"1);"
				);
		db.execSQL("INSERT INTO layer ("+
				"id, "+
				"layer_data_id, "+
				"type, "+
				"name, "+
				"alterable) VALUES (" +
				"(SELECT max(id)+1 FROM layer), " +
				"(SELECT id FROM layer_wms WHERE wms_server_id = (SELECT max(id) FROM wms_servers) AND layer_list = '4'), " +
				"'WMS', " +
				"'WMS BDL Oddzia\u0142y PGL LP', " +
				"1);"
				);
		db.execSQL("INSERT INTO layer ("+
				"id, "+
				"layer_data_id, "+
				"type, "+
				"name, "+
				"alterable) VALUES (" +
				"(SELECT max(id)+1 FROM layer), " +
				"(SELECT id FROM layer_wms WHERE wms_server_id = (SELECT max(id) FROM wms_servers) AND layer_list = '5'), " +
				"'WMS', " +
				"'WMS BDL Nadle\u015bnictwa', " +
				"1);"
				);
		db.execSQL("INSERT INTO layer ("+
				"id, "+
				"layer_data_id, "+
				"type, "+
				"name, "+
				"alterable) VALUES (" +
				"(SELECT max(id)+1 FROM layer), " +
				"(SELECT id FROM layer_wms WHERE wms_server_id = (SELECT max(id) FROM wms_servers) AND layer_list = '6'), " +
				"'WMS', " +
				"'WMS BDL RDLP', " +
				"1);"
				);
		// Restores an open transaction, matching the state on entry. Nothing done above is part of
		// it.
		db.beginTransaction();//powtorne otwarcie
	}
}
