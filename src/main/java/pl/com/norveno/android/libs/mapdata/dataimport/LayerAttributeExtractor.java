package pl.com.norveno.android.libs.mapdata.dataimport;

import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jsqlite.Stmt;
import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class LayerAttributeExtractor {

    private static final String TAG = LayerAttributeExtractor.class.getSimpleName();

    /**
     * Keys are matched exactly, so a declared type must be spelled in upper case; multi-geometry
     * types fold onto their single-geometry counterpart, so MULTIPOLYGON becomes POLYGON.
     */
    private static Map<String, LayerVectorAttributeType> ATTRIBUTE_MAPPINGS = new HashMap<String, LayerVectorAttributeType>();

    static {
        ATTRIBUTE_MAPPINGS.put("INTEGER", LayerVectorAttributeType.INTEGER);

        ATTRIBUTE_MAPPINGS.put("TEXT", LayerVectorAttributeType.STRING);

        ATTRIBUTE_MAPPINGS.put("DOUBLE", LayerVectorAttributeType.DOUBLE);

        ATTRIBUTE_MAPPINGS.put("DATE", LayerVectorAttributeType.DATE);

        ATTRIBUTE_MAPPINGS.put("POINT", LayerVectorAttributeType.POINT);
        ATTRIBUTE_MAPPINGS.put("MULTIPOINT", LayerVectorAttributeType.POINT);
        ATTRIBUTE_MAPPINGS.put("LINESTRING", LayerVectorAttributeType.LINESTRING);
        ATTRIBUTE_MAPPINGS.put("MULTILINESTRING", LayerVectorAttributeType.LINESTRING);
        ATTRIBUTE_MAPPINGS.put("POLYGON", LayerVectorAttributeType.POLYGON);
        ATTRIBUTE_MAPPINGS.put("MULTIPOLYGON", LayerVectorAttributeType.POLYGON);
    }

    private static LayerVectorAttributeType getLayerVectorAttributeType(String type) {
        return ATTRIBUTE_MAPPINGS.get(type);
    }


    /**
     * Includes the PK_UID column, which is returned hidden.
     */
    public List<LayerVectorAttribute> getVectorLayerAttributes(String tableName, VectorDatabase vectorDatabase) throws SQLException {
        return getVectorLayerAttributes(tableName, vectorDatabase, true);
    }

    public List<LayerVectorAttribute> getVectorLayerAttributes(String tableName, VectorDatabase vectorDatabase, boolean includePrimaryKey) throws SQLException {
        StringBuilder query = new StringBuilder();
        // single quotes in the table name are doubled to keep the literal intact
        query.append("PRAGMA table_info('").append(tableName == null ? null : tableName.replace("'", "''")).append("');");
        List<LayerVectorAttribute> layerAttributes = new ArrayList<LayerVectorAttribute>();
        Stmt stmt = null;
        try {
            try {
                stmt = vectorDatabase.prepare(query.toString());
                // Order keys start at 1 and advance only for kept columns, so skipping PK_UID
                // leaves no gap: columns PK_UID, name, geom give name=1 and geom=2 when the key is
                // excluded.
                int order = 1;
                while (stmt.step()) {
                    // table_info rows are (cid, name, type, notnull, dflt_value, pk), hence
                    // indexes 1 and 2.
                    String columnName = stmt.column_string(1);
                    String columnType = stmt.column_string(2);

                    if (!includePrimaryKey && "PK_UID".equals(columnName)) {
                        // skip...
                        continue;
                    }

                    // A column name with a predefined type wins over the declared SQL type; the
                    // mapping table is only the fallback.
                    LayerVectorAttributeType type = LayerVectorAttributeType.getByDefaultName(columnName);
                    if (type == null) {
                        type = getLayerVectorAttributeType(columnType);
                    }
                    if (type == null) {
                        // One unknown type discards the whole list; the outer catch logs the
                        // jsqlite exception and rethrows it as SQLException.
                        throw new jsqlite.Exception("Invalid layer attribute data type encountered: " + columnType);
                    }

                    LayerVectorAttribute attribute = new LayerVectorAttribute();
                    attribute.setColumnName(columnName);
                    attribute.setName(columnName);
                    attribute.setType(type.toString());
                    attribute.setOrderKey(order);
                    if ("PK_UID".equals(columnName)) {
                        // hide identifier attribute, but don't delete it...
                        attribute.setVisible(false);
                    }

                    layerAttributes.add(attribute);

                    order++;
                }
            } finally {
                // The statement is closed on every exit, including the type error thrown above.
                if (stmt != null) {
                    stmt.close();
                }
            }
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Error while retrieving attributes for table: " + e.getMessage());
            throw new SQLException(e);
        }

        return layerAttributes;
    }

}
