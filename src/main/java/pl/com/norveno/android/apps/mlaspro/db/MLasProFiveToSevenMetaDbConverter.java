/*
 * Migrates an older metadata database by adding a polygon vector layer for odnowienia and updating
 * related dictionaries, styles and attributes. convert first renames any existing layer_vector row
 * that already uses that table name to a free numbered name. It then inserts the layer_vector,
 * layer, style and map_layer rows, which find each other through subqueries on the table and style
 * names, so they must run in this order. Next it creates the layer's ten attributes, reloads the
 * attribute dictionaries from raw SQL resources and links dictionary entries to the 'kod obiektu'
 * attribute. Shared style and level scripts and fixes to the zreby, PNSW and linie attributes run
 * last.
 */
package pl.com.norveno.android.apps.mlaspro.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.libs.commons.content.res.SQLRawResourcesTextReader;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;

/**
 * <li> dodaje warstwę danych vectorowych odnowienia</li>
 */
public class MLasProFiveToSevenMetaDbConverter extends MetaDbConverter {

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        // Accepts every old version below 7, not only version 5, whatever the target version is.
        return oldVersion < 7;
    }

    @Override
    public void convert(MetaDatabaseHelper dbHelper, SQLiteDatabase db, File newMetaDbFile, Context context) throws SQLException {
        Log.e(TAG, "Converting from version 5 to version 7");

        String layerName = "odnowienia";
        String oldLayerName = layerName;
        boolean layerExsists = true;
        Cursor c;
        // find a free table name for an already existing layer of the same name
        for (int i = 1; layerExsists; ++i) {
            c = db.rawQuery("SELECT count(*) FROM layer_vector WHERE data_table_name='" + oldLayerName + "'", null);

            if (c.moveToFirst()) {
                if (c.getInt(0) > 0) {
                    oldLayerName = layerName + i;
                } else {
                    layerExsists = false;
                }
            }
            c.close();
        }
        // The existing row is renamed only when a clash was found. This leaves the new row as the
        // one with data_table_name odnowienia, which the subqueries below look up by that name.
        if (!layerName.equalsIgnoreCase(oldLayerName)) {
            db.execSQL("UPDATE layer_vector SET data_table_name='" + oldLayerName + "' WHERE data_table_name='" + layerName + "';");
        }

        // The layer uses CRS 2180 and POLYGON geometry, is editable, belongs to the pomiary
        // measure group and has no attribution.
        db.execSQL("INSERT INTO layer_vector('crs', 'data_table_name', 'type', 'editable', 'measure_group', 'avg_geometry_points', 'avg_geometry_size', 'attribution')"
                + "VALUES (2180, 'odnowienia', 'POLYGON', '1', 'pomiary', 0.000000, 0.000000, NULL);");

        // The layer row links to the layer_vector row just inserted by looking up its table name;
        // alterable is set to 0.
        db.execSQL("INSERT INTO layer('layer_data_id', 'type', 'name', 'alterable')"
                + "VALUES ((SELECT id FROM layer_vector WHERE data_table_name='"+ layerName +"'), 'VECTOR', 'odnowienia', '0');");

        // The XML declaration uses doubled single quotes because this string is pasted into a
        // single-quoted SQL literal, where '' stands for one quote. The rest of the SLD uses
        // double quotes, which need no escaping there. The style fills polygons with a TIMES mark
        // pattern and draws a dashed outline.
        final String style = "<?xml version=''1.0'' encoding=''UTF-8'' standalone=''no'' ?>\n" +
"<StyledLayerDescriptor xmlns=\"http://www.opengis.net/sld\" xmlns:ogc=\"http://www.opengis.net/ogc\" " +
"xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
"version=\"1.0.0\" xsi:schemaLocation=\"http://www.opengis.net/sld StyledLayerDescriptor.xsd\">\n" +
"  <NamedLayer>\n" +
"    <Name>pom_odnowienia</Name>\n" +
"    <UserStyle>\n" +
"      <Name>pom_odnowienia</Name>\n" +
"      <FeatureTypeStyle>\n" +
"        <Rule>\n" +
"          <Title>pom_odnowienia</Title>\n" +
"          <PolygonSymbolizer>\n" +
"            <Fill>\n" +
"              <GraphicFill>\n" +
"                <Graphic>\n" +
"                  <Mark>\n" +
"                    <WellKnownName>shape://TIMES</WellKnownName>\n" +
"                    <Stroke>\n" +
"                      <CssParameter name=\"stroke\">#FF7B00</CssParameter>\n" +
"                      <CssParameter name=\"stroke-width\">1.0</CssParameter>\n" +
"                    </Stroke>\n" +
"                  </Mark>\n" +
"                  <Size>10.0</Size>\n" +
"                </Graphic>\n" +
"              </GraphicFill>\n" +
"            </Fill>\n" +
"            <Stroke>\n" +
"              <CssParameter name=\"stroke\">#C96817</CssParameter>\n" +
"              <CssParameter name=\"stroke-width\">0.33333334</CssParameter>\n" +
"              <CssParameter name=\"stroke-dasharray\">10.0 10.0</CssParameter>\n" +
"            </Stroke>\n" +
"          </PolygonSymbolizer>\n" +
"        </Rule>\n" +
"      </FeatureTypeStyle>\n" +
"    </UserStyle>\n" +
"  </NamedLayer>\n" +
"</StyledLayerDescriptor>";
        // The map_layer insert below finds this style by both name and the full sld_xml text, so
        // both statements must use this same string.
        db.execSQL("INSERT INTO style('name', 'sld_xml')"
                + " VALUES ('pom_odnowienia', '" + style + "')");

        // Concatenating null writes the SQL keyword null, so the map_id is NULL. The layer is
        // added visible, at opacity 100 and alterable, with an order_key one above the highest
        // among rows with a NULL map_id.
        db.execSQL("INSERT INTO map_layer(`map_id`, `layer_id`, `style_id`, `name`, `visible`, `opacity`, `order_key`, 'alterable')"
                + "VALUES (" + null
                + ", (SELECT layer.id FROM layer JOIN layer_vector ON layer.layer_data_id=layer_vector.id"
                + " WHERE layer_vector.data_table_name='" + layerName + "' AND layer.type ='VECTOR')"
                + " , (SELECT id FROM style WHERE name ='pom_odnowienia' AND sld_xml ='"
                + style + "'),'Odnowienia',1,100, (SELECT max(order_key)+1 FROM map_layer WHERE map_id is null), 1);");

        // The order_key values run from 1 to 10. kod obiektu, uwagi and the three media attributes
        // are visible, while guid, the two dates, user_name and Geometry are hidden. Lengths are
        // 255 except the UUID (36), the two dates (19) and Geometry (0).
        db.execSQL("INSERT INTO layer_vector_attribute ('layer_vector_id', 'name', 'column_name', 'type', 'length', 'order_key', 'visible', 'required') VALUES ((SELECT id FROM layer_vector WHERE data_table_name = 'odnowienia' ) , 'kod obiektu' , 'kod_ob' , 'DICTIONARY', 255, 1, 1, 1);");
        db.execSQL("INSERT INTO layer_vector_attribute ('layer_vector_id', 'name', 'column_name', 'type', 'length', 'order_key', 'visible', 'required') VALUES ((SELECT id FROM layer_vector WHERE data_table_name = 'odnowienia' ) , 'uwagi' , 'uwagi' , 'STRING', 255, 2, 1, 0);");
        db.execSQL("INSERT INTO layer_vector_attribute ('layer_vector_id', 'name', 'column_name', 'type', 'length', 'order_key', 'visible', 'required') VALUES ((SELECT id FROM layer_vector WHERE data_table_name = 'odnowienia' ) , 'zdjęcia' , 'photos' , 'PHOTO', 255, 3, 1, 0);");
        db.execSQL("INSERT INTO layer_vector_attribute ('layer_vector_id', 'name', 'column_name', 'type', 'length', 'order_key', 'visible', 'required') VALUES ((SELECT id FROM layer_vector WHERE data_table_name = 'odnowienia' ) , 'filmy' , 'movies' , 'MOVIE', 255, 4, 1, 0);");
        db.execSQL("INSERT INTO layer_vector_attribute ('layer_vector_id', 'name', 'column_name', 'type', 'length', 'order_key', 'visible', 'required') VALUES ((SELECT id FROM layer_vector WHERE data_table_name = 'odnowienia' ) , 'notatki głosowe' , 'records' , 'RECORD', 255, 5, 1, 0);");
        db.execSQL("INSERT INTO layer_vector_attribute ('layer_vector_id', 'name', 'column_name', 'type', 'length', 'order_key', 'visible', 'required') VALUES ((SELECT id FROM layer_vector WHERE data_table_name = 'odnowienia' ) , 'guid' , 'guid' , 'UUID', 36, 6, 0, 1);");
        db.execSQL("INSERT INTO layer_vector_attribute ('layer_vector_id', 'name', 'column_name', 'type', 'length', 'order_key', 'visible', 'required') VALUES ((SELECT id FROM layer_vector WHERE data_table_name = 'odnowienia' ) , 'add_date' , 'add_date' , 'CREATE_DATE', 19, 7, 0, 1);");
        db.execSQL("INSERT INTO layer_vector_attribute ('layer_vector_id', 'name', 'column_name', 'type', 'length', 'order_key', 'visible', 'required') VALUES ((SELECT id FROM layer_vector WHERE data_table_name = 'odnowienia' ) , 'mod_date' , 'mod_date' , 'MOD_DATE', 19, 8, 0, 1);");
        db.execSQL("INSERT INTO layer_vector_attribute ('layer_vector_id', 'name', 'column_name', 'type', 'length', 'order_key', 'visible', 'required') VALUES ((SELECT id FROM layer_vector WHERE data_table_name = 'odnowienia' ) , 'user_name' , 'user_name' , 'USER', 255, 9, 0, 1);");
        db.execSQL("INSERT INTO layer_vector_attribute ('layer_vector_id', 'name', 'column_name', 'type', 'length', 'order_key', 'visible', 'required') VALUES ((SELECT id FROM layer_vector WHERE data_table_name = 'odnowienia' ) , 'Geometry' , 'Geometry' , 'MULTIPOLYGON', 0, 10, 0, 1);");


        // Removes every dictionary entry, for all layers, before the
        // metabase_add_dictionaries_if_not_exsist script refills the table.
        db.execSQL("DELETE FROM layer_vector_attribute_dict;");

        List < String > sqlCmd;
        // One reader, decoding as UTF-8, serves all the raw scripts below. Each script is read as
        // a list of SQL statements that are executed one by one.
        SQLRawResourcesTextReader rawResTextReader = new SQLRawResourcesTextReader(context.getResources(), "UTF-8");
        sqlCmd = rawResTextReader.readLines(R.raw.metabase_add_dictionaries_if_not_exsist);
        for (String query : sqlCmd)
            db.execSQL(query);

        int attribute_id = -1;
        // Looks up the id of the kod obiektu attribute inserted above. If no row comes back,
        // attribute_id stays -1 and the linking script is skipped.
        c = db.rawQuery("SELECT layer_vector_attribute.id FROM layer_vector_attribute JOIN layer_vector ON " +
                "layer_vector_attribute.layer_vector_id=layer_vector.id WHERE layer_vector.data_table_name='" + layerName + "' " +
                "AND layer_vector_attribute.name='kod obiektu'", null);
        if (c.moveToFirst())
            attribute_id = c.getInt(0);

        c.close();
        sqlCmd.clear();

        if (attribute_id > 0) {
            // Each statement in this script is a format pattern that String.format fills with
            // attribute_id. For example, with attribute_id 42, a %d in a statement becomes 42.
            sqlCmd = rawResTextReader.readLines(R.raw.metabase_add_dictionaries_to_odnowienia_if_not_exsist);
            for (String query : sqlCmd) {
                db.execSQL(String.format(query, attribute_id));
            }
        }
        sqlCmd.clear();

        // Default styles for the new layer and the metabase_update_tms_wms_wmts_virtual_levels
        // script are applied after the dictionaries; neither uses attribute_id.
        sqlCmd = rawResTextReader.readLines(R.raw.metabase_add_default_styles_for_odnowienia);
        for (String query : sqlCmd)
            db.execSQL(query);
        sqlCmd.clear();
        for (String query : rawResTextReader.readLines(R.raw.metabase_update_tms_wms_wmts_virtual_levels))
            db.execSQL(query);


        // COLLATE NOCASE matches the zreby and PNSW table names and their code column names
        // regardless of case. Each matched code column becomes a required DICTIONARY attribute;
        // when the subquery finds no row, nothing is updated.
        db.execSQL("UPDATE layer_vector_attribute SET type = 'DICTIONARY' ,required = '1' WHERE id = (SELECT layer_vector_attribute.id FROM layer_vector_attribute JOIN layer_vector ON layer_vector_attribute.layer_vector_id=layer_vector.id WHERE layer_vector.data_table_name='zreby' COLLATE NOCASE AND layer_vector_attribute.column_name='kod_ob' COLLATE NOCASE)");
        db.execSQL("UPDATE layer_vector_attribute SET type = 'DICTIONARY' ,required = '1' WHERE id = (SELECT layer_vector_attribute.id FROM layer_vector_attribute JOIN layer_vector ON layer_vector_attribute.layer_vector_id=layer_vector.id WHERE layer_vector.data_table_name='PNSW' COLLATE NOCASE AND layer_vector_attribute.column_name='kod_pnsw' COLLATE NOCASE)");
        // Lowercases two attribute names on the linie layer to match the names given to the new
        // layer's attributes. The case-sensitive match means only the capitalised names are
        // changed.
        db.execSQL("UPDATE layer_vector_attribute SET name = 'filmy' WHERE id = (SELECT layer_vector_attribute.id FROM layer_vector_attribute JOIN layer_vector ON layer_vector.id=layer_vector_attribute.layer_vector_id WHERE layer_vector.data_table_name = 'linie' AND layer_vector_attribute.name='Filmy')");
        db.execSQL("UPDATE layer_vector_attribute SET name = 'notatki głosowe' WHERE id = (SELECT layer_vector_attribute.id FROM layer_vector_attribute JOIN layer_vector ON layer_vector.id=layer_vector_attribute.layer_vector_id WHERE layer_vector.data_table_name = 'linie' AND layer_vector_attribute.name='Notatki głosowe')");
    }

}
