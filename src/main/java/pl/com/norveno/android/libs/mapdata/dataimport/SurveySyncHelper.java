/*
 * Fills SQL templates read from raw resources for a layer table, with the placeholders set to its
 * column lists and to the schema names "other" and "main", and then crops string values longer
 * than their declared lengths. sync matches the given attributes against the table's own columns
 * and runs the update script and then the new-GUIDs script. It then checks for over-long strings,
 * crops them, and reports whether any were found. validateMultimedia copies media files into a
 * destination folder first, and only then rewrites each multimedia column to list just the
 * distinct files present there.
 */
package pl.com.norveno.android.libs.mapdata.dataimport;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jsqlite.Stmt;
import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.content.res.RawResourcesTextReader;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;

public class SurveySyncHelper {

    /**
     * Names accepted by isLayerSupported; the list passed to the constructor is kept as given, not
     * copied here.
     */
    private List<String> layerNames;

    public SurveySyncHelper(List<String> layerNames) {
        this.layerNames = layerNames;
    }

    /**
     * Linear, case-insensitive scan, so "Roads" matches "ROADS"; a null name matches nothing and
     * gives false.
     */
    public boolean isLayerSupported(String layerName) {
        for (String supportedLayerName: layerNames) {
            if (supportedLayerName.equalsIgnoreCase(layerName)) {
                return true;
            }
        }
        return false;
    }

    public boolean sync(Context context, VectorDatabase dataDb, String layerTable, List<LayerVectorAttribute> columnsList)
            throws SQLException, jsqlite.Exception {
        boolean fieldsExceeded;
        // Columns actually present in the database table, used to filter the incoming attribute
        // list.
        List<LayerVectorAttribute> attrSqLiteList = new LayerAttributeExtractor().getVectorLayerAttributes(layerTable, dataDb, false);

        ArrayList<LayerVectorAttribute> consistentColumns = new ArrayList<>();

        // Keeps an incoming attribute only when the table has a column of the same name, ignoring
        // case. The result follows the table's column order, but each kept object comes from
        // columnsList, so its type and length are the incoming ones.
        for (LayerVectorAttribute sqldbColumn : attrSqLiteList) {
            for (LayerVectorAttribute shpColumn : columnsList) {
                if (shpColumn.getColumnName().equalsIgnoreCase(sqldbColumn.getColumnName())) {
                    consistentColumns.add(shpColumn);
                    break;
                }
            }
        }

        String geometryName = dataDb.get_geometry_type(layerTable);

        Stmt stmt = null;

        RawResourcesTextReader rawResourcesTextReader = new RawResourcesTextReader(context.getResources(), "UTF-8");

        // First pass with idsSync false, so every non-geometry column is read as
        // ifnull(other.table.column,'').
        String[] attr = prepareAttributesString(rawResourcesTextReader, layerTable, consistentColumns, geometryName, false);
        String attributes = attr[0];
        String new_attributes = attr[1];

        String script = rawResourcesTextReader.readText(R.raw.aml_import_shp_universal_measurement_update);
        script = script.replace("${attributes}", attributes);
        // Order matters: the new_attributes text itself contains "${other_db}", so that
        // placeholder is replaced only after new_attributes has been inserted.
        script = script.replace("${new_attributes}", new_attributes).replace("${other_db}", "other").replace("${local_db}", "main");
        script = script.replace("${table}", layerTable);

        dataDb.exec(script, null);

        // Second pass with idsSync true, so a blank or null creation date is replaced by the
        // type's default value in the new-GUIDs script.
        attr = prepareAttributesString(rawResourcesTextReader, layerTable, consistentColumns, geometryName, true);
        attributes = attr[0];
        new_attributes = attr[1];

        script = rawResourcesTextReader.readText(R.raw.aml_import_shp_universal_measurement_new_guids);
        script = script.replace("${attributes}", attributes);
        script = script.replace("${new_attributes}", new_attributes).replace("${other_db}", "other").replace("${local_db}", "main");
        script = script.replace("${table}", layerTable);

        dataDb.exec(script, null);

        // Runs after both scripts, so lengths are checked on the data they produced.
        fieldsExceeded = areFieldsExceeded(rawResourcesTextReader, layerTable, consistentColumns, dataDb);

        if (fieldsExceeded) {//cropping
            String attr_limit = prepareAttributesUpdate(consistentColumns);
            if (StringUtils.isNullOrEmpty(attr_limit)) {
                fieldsExceeded = false;
            } else {
                script = rawResourcesTextReader.readText(R.raw.aml_import_shp_universal_measurement_crop_fields);
                script = script.replace("${attribute_limit}", attr_limit);
                script = script.replace("${table}", layerTable);

                try {
                    // The crop script sets each limited column to substr(column, 0, length+1);
                    // with SQLite's 1-based positions, a start of 0 keeps length characters, e.g.
                    // 20 for a column of length 20.
                    stmt = dataDb.prepare(script);
                    stmt.step();
                } finally {
                    if (stmt != null) {
                        stmt.close();
                    }
                }
            }
        }

        // True only when at least one string value was over its limit and the crop script was run.
        return fieldsExceeded;
    }

    public void validateMultimedia(VectorDatabase vectorDatabase, Map<String, List<LayerVectorAttribute>> vectorLayerAttrsMap, File sourceFolder, File destinationFolder) {
        // Files are copied first, so references are checked against the destination folder. When a
        // copy fails, no reference is pruned, since its file may only have failed to copy.
        if (!copyMedia(sourceFolder, destinationFolder) && sourceFolder.exists()) {
            return;
        }
        // A missing source folder also makes copyMedia return false, but it skips the early
        // return, so pruning still runs against whatever the destination already holds.
        try {
            // One pass per layer; a SQLException from any layer stops the remaining layers and is
            // only printed.
            for (String layer: vectorLayerAttrsMap.keySet()) {
                fixMultimedia(vectorDatabase, vectorLayerAttrsMap.get(layer), layer, destinationFolder);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void fixMultimedia(VectorDatabase dataDb, List<LayerVectorAttribute> list, String layerTableName, File mediaDir) throws SQLException {
        // Without a media folder there is nothing to check references against, so every column is
        // left unchanged.
        if (!mediaDir.exists()) {
            return;
        }
        ArrayList<String> attributesNames = new ArrayList<>();
        for (LayerVectorAttribute attr: list) {
            if (LayerVectorAttributeType.isMultimediaAttribute(attr.getTypeEnum())) {
                attributesNames.add(attr.getColumnName());
            }
        }

        String selectSQL = "SELECT %1$s, %2$s FROM %3$s";
        String updateSQL = "UPDATE %1$s SET %2$s=%3$s WHERE %4$s=%5$s;";

        ArrayList<String> updatingSqlToExec = new ArrayList<>();
        // Each multimedia column is scanned separately as (UUID, value) pairs; the updates are
        // only collected here.
        for (int i=0; i< attributesNames.size(); i++) {
            String sql = String.format(Locale.ENGLISH, selectSQL, LayerVectorAttributeType.UUID.defaultName, attributesNames.get(i), layerTableName);
            Stmt stmt = null;
            try {
                stmt = dataDb.prepare(sql);
                while (stmt.step()) {
                    int source_longitude;
                    ArrayList<String> arrayList;
                    // A null value gets length -1, so the rebuilt empty string (length 0) always
                    // differs and the column is rewritten to ''.
                    if (stmt.column_string(1) == null) {
                        source_longitude = -1;
                        arrayList = new ArrayList<>();
                    } else {
                        source_longitude = stmt.column_string(1).trim().length();
                        arrayList = StringUtils.splitStringByChar(stmt.column_string(1), ';');
                    }

                    ArrayList<String> existingFiles = new ArrayList<>();
                    int amountOfMultimedia = arrayList.size();

                    // Duplicates are removed through a HashSet, so the rewritten list follows the
                    // set's iteration order rather than the stored order.
                    HashSet<String> hs = new HashSet<>(arrayList);
                    if (hs.size() != amountOfMultimedia) {
                        arrayList.clear();
                        arrayList.addAll(hs);
                    }

                    for (String file : arrayList) {
                        if (!StringUtils.isNullOrEmpty(file.trim())) {
                            File multimediaFile = new File(mediaDir, file);
                            if (multimediaFile.exists()) {
                                existingFiles.add(file);
                            }
                        }
                    }
                    String updatedValues = StringUtils.mergeItemsWithChar(existingFiles, ';').trim();
                    // Rewrites when an entry was dropped or the rebuilt text differs in length.
                    // For example, "a.jpg;a.jpg;b.jpg" with b.jpg missing counts 3 entries but
                    // keeps only "a.jpg", so an update is queued.
                    if (amountOfMultimedia != existingFiles.size() || updatedValues.length() != source_longitude) {
                        updatingSqlToExec.add(
                                String.format(
                                        Locale.ENGLISH,
                                        updateSQL,
                                        layerTableName, attributesNames.get(i),
                                        "'" + escapeSqlLiteral(updatedValues) + "'",
                                        LayerVectorAttributeType.UUID.defaultName,
                                        "'"+escapeSqlLiteral(stmt.column_string(0))+"'"));
                    }
                }
            } catch (jsqlite.Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (jsqlite.Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Updates run only after every select statement has been closed, so no row changes while a
        // cursor is still stepping over the table.
        for (String multimediaUpdatingSql: updatingSqlToExec) {
            Stmt stmt = null;
            try {
                stmt = dataDb.prepare(multimediaUpdatingSql);
                stmt.step();
            } catch (jsqlite.Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (jsqlite.Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Doubles single quotes so the value can be embedded in a quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        // For example, O'Brien becomes O''Brien.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds the SET list for the crop script from non-general STRING columns, e.g. "name =
     * substr(name, 0, 21)" for length 20. An empty string means there is nothing to crop.
     */
    private String prepareAttributesUpdate(ArrayList<LayerVectorAttribute> consistentColumns) {
        StringBuilder attrLimit = new StringBuilder();
        String attr_limit_item = "%1$s = substr(%1$s, 0, %2$d)";

        for (LayerVectorAttribute item : consistentColumns) {

            if (LayerVectorAttributeType.STRING.equals(item.getTypeEnum()) && !LayerVectorAttributeType.isGeneralAttribute(item)) {
                if (attrLimit.length() > 0)
                    attrLimit.append(", ");
                attrLimit.append(String.format(Locale.ENGLISH, attr_limit_item, item.getColumnName(), item.getLength()+1));
            }
        }

        // Any appended item is longer than one character, so this works as a non-empty check.
        return attrLimit.length() > 1 ? attrLimit.toString() : "";
    }

    /**
     * Returns true when the exceeded-fields script yields at least one row, meaning some value is
     * longer than its declared length; with no STRING columns it skips the query.
     */
    private boolean areFieldsExceeded(RawResourcesTextReader rawResourcesTextReader, String layerTable, ArrayList<LayerVectorAttribute> consistentColumns, VectorDatabase dataDb) throws jsqlite.Exception {
        String attr_limit = prepareAttributesLimitString(consistentColumns);
        if (StringUtils.isNullOrEmpty(attr_limit)) {
            return false;
        } else {
            String script = rawResourcesTextReader.readText(R.raw.aml_import_shp_universal_measurement_exceeded_fields);
            script = script.replace("${attribute_limit}", attr_limit);
            script = script.replace("${table}", layerTable);

            Stmt stmt = null;

            try {
                stmt = dataDb.prepare(script);
                return stmt.step();
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    /**
     * ORs one test per non-general STRING column, e.g. "LENGTH(name)>20 OR LENGTH(note)>50", which
     * is the same column selection the crop list uses.
     */
    private String prepareAttributesLimitString(ArrayList<LayerVectorAttribute> consistentColumns) {
        StringBuilder attrLimit = new StringBuilder();
        String attr_limit_item = "LENGTH(%1$s)>%2$d";
        for (LayerVectorAttribute item : consistentColumns) {

            if (LayerVectorAttributeType.STRING.equals(item.getTypeEnum()) && !LayerVectorAttributeType.isGeneralAttribute(item)) {
                if (attrLimit.length() > 0)
                    attrLimit.append(" OR ");
                attrLimit.append(String.format(Locale.ENGLISH, attr_limit_item, item.getColumnName(), item.getLength()));
            }
        }

        return attrLimit.length() > 1 ? attrLimit.toString() : "";
    }

    /**
     * Copies each source entry whose name is not yet in the destination, so existing files are
     * never overwritten. It returns false if the source is missing or on the first failed copy,
     * and files copied before the failure stay in place.
     */
    private boolean copyMedia(File srcDir, File dstFile) {

        if (srcDir.exists()) {

            if (!dstFile.exists()) {
                dstFile.mkdirs();
            }

            for(File f:srcDir.listFiles()) {
                try {
                    File targetMediaFile = new File(dstFile, f.getName());
                    if (!targetMediaFile.exists()) {
                        FileHelper.copy(f, targetMediaFile);
                    }
                }catch (IOException e1){
                    e1.printStackTrace();
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Returns two parallel comma-separated lists in the same column order: [0] the column names
     * and [1] the value expression for each. Geometry columns take a resource-based expression,
     * the creation date optionally gets a default, and all others are wrapped in ifnull so nulls
     * become ''.
     */
    private String[] prepareAttributesString(RawResourcesTextReader rawResourcesTextReader, String layerTableName, ArrayList<LayerVectorAttribute> consistentColumns, String geometryType, boolean idsSync) {
        String[] returnStrings = new String[2];
        StringBuilder attributes = new StringBuilder();
        StringBuilder new_attributes = new StringBuilder();
        for (LayerVectorAttribute attribute: consistentColumns) {
            LayerVectorAttributeType attributeType = attribute.getTypeEnum();
            if (attributes.length() > 0) {
                attributes.append(",");
            }
            if (new_attributes.length() > 0) {
                new_attributes.append(",");
            }
            attributes.append(attribute.getColumnName());
            if (LayerVectorAttributeType.isGeometryAttribute(attributeType)) {
                new_attributes.append(getGeometryString(rawResourcesTextReader, geometryType));
            } else if (idsSync && LayerVectorAttributeType.CREATE_DATE.equals(attributeType)) {
                new_attributes.append(" CASE WHEN Length(trim(" + LayerVectorAttributeType.CREATE_DATE.defaultName + "))==0 "
                        + "OR " + LayerVectorAttributeType.CREATE_DATE.defaultName + " IS NULL THEN '"
                        + LayerVectorAttributeValue.getAttributeValue(LayerVectorAttributeType.CREATE_DATE, null)
                        + "' ELSE "+LayerVectorAttributeType.CREATE_DATE.defaultName+" END ");
            } else {
                new_attributes.append(" ifnull(").append("${other_db}.").append(layerTableName).append('.').append(attribute.getColumnName()).append(",'')");
            }
        }
        returnStrings[0] = attributes.toString();
        returnStrings[1] = new_attributes.toString();
        return returnStrings;
    }

    private String getGeometryString(RawResourcesTextReader rawResourcesTextReader, String geometryType) {
        // geometryType comes from the database; only an exact match with POINT's string form uses
        // the point template, and every other type uses the multi-geometry one.
        if (LayerVectorAttributeType.POINT.toString().equals(geometryType)) {
            return rawResourcesTextReader.readText(R.raw.aml_import_shp_universal_measurement_pointgeometry);
        } else {
            return rawResourcesTextReader.readText(R.raw.aml_import_shp_universal_measurement_multigeometry);
        }
    }
}
