/*
 * Imports survey shapefiles into a temporary spatial SQLite file in the app's external cache,
 * fills standard attribute columns there, then moves the rows into a main vector database by
 * attaching that file. syncSurveyFeatures handles a batch of shapefiles for supported layers
 * through SurveySyncHelper; importNewSurveyLayer builds a fresh geometry table for one layer and
 * copies it across. Both run two phases, each in its own transaction: the temporary database is
 * committed and closed before the main database attaches it. The constructor must run first, since
 * it recreates the temporary directory and opens the file both phases depend on; cleanUp deletes
 * it afterwards.
 */
package pl.com.norveno.android.libs.mapdata.dataimport;

import android.content.Context;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jsqlite.EncodingException;
import jsqlite.InvalidShapeException;
import jsqlite.InvalidShapeExceptionMultigeometry;
import jsqlite.Stmt;
import jsqlite.TableResult;
import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;

public class SurveyImporter {

    /**
     * Callback that receives the normalized table name of each shapefile just before it is
     * imported during a sync; the importer accepts a null callback.
     */
    public interface SurveyImporterFeedback {
        void onImportProgress(String layerName);
    }

    private static final String TAG = SurveyImporter.class.getSimpleName();

    private static final String TEMP_DIR_NAME = "surveyimporter";
    private static final String TEMP_DB_NAME = "vectors_temp.sqlite";
    private static final String SHP_FILE_EXT = ".shp";
    /**
     * Matches any string whose first character is a digit; normalizeString tests it against the
     * raw name.
     */
    private static final String STARTS_WITH_DIGIT_PATTERN = "\\d+.*";

    /**
     * Opened by the constructor and closed at the end of the first phase of either import;
     * checkMultiGeometry reopens and closes it again.
     */
    private VectorDatabase tempDatabase;
    private VectorDatabase mainVectorDb;
    private final SurveyImporterFeedback feedback;
    /**
     * Full path of the temporary database, <external cache>/surveyimporter/vectors_temp.sqlite;
     * its parent directory is what cleanUp deletes.
     */
    private File tempDbName;

    public SurveyImporter(
            Context context,
            VectorDatabase mainVectorDb,
            SurveyImporterFeedback feedback)
            throws jsqlite.Exception {
        this.mainVectorDb = mainVectorDb;
        this.feedback = feedback;
        tempDbName = new File(context.getExternalCacheDir(), TEMP_DIR_NAME);
        tempDbName = new File(tempDbName, TEMP_DB_NAME);
        // Deleting leftovers first means openOrCreate makes a fresh file instead of reopening one
        // that still holds tables from an earlier import.
        cleanUp();
        if (!tempDbName.getParentFile().exists()) {
            tempDbName.getParentFile().mkdirs();
        }
        tempDatabase = new VectorDatabase();
        // 2 = read-write open mode
        tempDatabase.openOrCreate(tempDbName.getAbsolutePath(), 2);
    }

    /**
     * Removes the whole temporary directory, not just the database file, so it can also be called
     * by owners to discard any partial import.
     */
    public void cleanUp() {
        if (tempDbName.getParentFile().exists()) {
            FileHelper.deleteDirectoryWithContent(tempDbName.getParentFile());
        }
    }

    public SurveySyncResult syncSurveyFeatures(Context context,
                                               MetaDatabaseHelper dbHelper,
                                               List<String> supportedLayersData,
                                               File[] shpFiles,
                                               int shpEpsg,
                                               String encoding,
                                               File localMultimediaDir)
            throws EncodingException, InvalidShapeException {
        // Nothing to import counts as success, with no layer list.
        if (shpFiles == null || shpFiles.length == 0) {
            return new SurveySyncResult(true, null);
        }

        boolean errorOccurred = false;
        SurveySyncHelper helper = new SurveySyncHelper(supportedLayersData);

        Map<String, List<LayerVectorAttribute>> shpLayersAttributes = new HashMap<String, List<LayerVectorAttribute>>();

        /**
         * transaction on temporary database
         */
        try {
            tempDatabase.beginTransaction();
            for (File shpFile : shpFiles) {

                // Table name comes from the file name without extension, normalized; for example a
                // file named "2 trees.shp" gets a "v" prefix.
                String layerTableName = normalizeString(FileHelper.getFileWithoutExtension(shpFile).getName());

                if (helper.isLayerSupported(layerTableName)){

                    // The .shx and .dbf companions must sit in the same directory; if either is
                    // missing the layer is skipped silently, with no progress reported.
                    File shxFile = new File(shpFile.getParentFile(), shpFile.getName().replace(SHP_FILE_EXT, ".shx"));
                    File dbfFile = new File(shpFile.getParentFile(), shpFile.getName().replace(SHP_FILE_EXT, ".dbf"));
                    if (!shxFile.exists() || !dbfFile.exists()) continue;
                    updateProgress(layerTableName);
                    tempDatabase.importShapefile(shpFile, layerTableName, shpEpsg, encoding);
                    List<LayerVectorAttribute> shpAttributes = new LayerAttributeExtractor().getVectorLayerAttributes(layerTableName, tempDatabase, false);
                    // General columns are matched by attribute type; any missing ones are added so
                    // the fill step below can write to them.
                    boolean isUpdated = addGenericMeasurementAttributes(tempDatabase, layerTableName, shpAttributes);
                    fillGeneralAttributesForSyncSurvey(tempDatabase, layerTableName);
                    // The attribute list is re-read only when columns were added, so it then
                    // includes them for sync.
                    if (isUpdated) {
                        shpAttributes = new LayerAttributeExtractor().getVectorLayerAttributes(layerTableName, tempDatabase, false);
                    }
                    // Lets an existing measurement layer with the same table name dictate column
                    // length and type.
                    updateLengths(layerTableName, dbHelper, shpAttributes);
                    shpLayersAttributes.put(layerTableName, shpAttributes);
                }
            }

        } catch (EncodingException ex) {
            cleanUp();
            throw ex;
        } catch (InvalidShapeException ex) {
            cleanUp();
            throw ex;
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
            errorOccurred = true;
        } catch (SQLException e) {
            e.printStackTrace();
            errorOccurred = true;
        }
        try {
            // The temporary transaction must be committed and the file closed before the main
            // database attaches it, otherwise the attached copy would lack the imported tables.
            if (!errorOccurred) {
                tempDatabase.commitTransaction();
                tempDatabase.close();
            } else {
                tempDatabase.rollbackTransaction();
                tempDatabase.close();
                return new SurveySyncResult(false, null);
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
            return new SurveySyncResult(false, null);
        }
        List<String> trimmedAttributesLayers = new ArrayList<String>();
        try {
            // Attaching exposes the temporary tables on the main connection, so helper.sync can
            // read them inside the main transaction.
            mainVectorDb.attach_other_db(tempDbName.getAbsolutePath());
            mainVectorDb.beginTransaction();
            for (String layerName : shpLayersAttributes.keySet()) {
                // Layers for which sync reports true are collected and returned to the caller in
                // the result.
                if (helper.sync(context, mainVectorDb, layerName, shpLayersAttributes.get(layerName)))
                    trimmedAttributesLayers.add(layerName);
            }
            // Survey multimedia is looked up in a subdirectory, named by a string resource, next
            // to the first shapefile only.
            helper.validateMultimedia(mainVectorDb, shpLayersAttributes, new File(shpFiles[0].getParentFile(), context.getString(R.string.multimedia_dir)), localMultimediaDir);

        } catch (jsqlite.Exception e) {
            e.printStackTrace();
            errorOccurred = true;
        } catch (SQLException e) {
            e.printStackTrace();
            errorOccurred = true;
        }

        try {
            // The attached file is detached on both commit and rollback so the main connection is
            // left without it.
            if (!errorOccurred) {
                mainVectorDb.commitTransaction();
                mainVectorDb.detach_other_db();
            } else {
                mainVectorDb.rollbackTransaction();
                mainVectorDb.detach_other_db();
                return new SurveySyncResult(false, null);
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
            return new SurveySyncResult(false, null);
        }

        // The temporary directory is removed here only after both phases succeed; failure returns
        // leave it until the next constructor or cleanUp call.
        cleanUp();
        return new SurveySyncResult(true, trimmedAttributesLayers);
    }

    /**
     * Strips diacritics and normalizes whitespace and capitalization; the digit check runs on the
     * original name, not on the normalized text.
     */
    private static String normalizeString(String name) {
        String text = StringUtils.normalizeWhitespaceAndCapitalization(StringUtils.removeDiacriticalMarks(name));
        // names starting with a digit get a "v" prefix
        if (name.matches(STARTS_WITH_DIGIT_PATTERN)) {
            text = "v" + text;
        }
        return text;
    }

    /**
     * For every existing measurement layer whose data table name equals layerName ignoring case,
     * copies length and type from each same-named attribute (also ignoring case) onto the
     * shapefile attribute. Unmatched attributes keep their extracted values. The measurement
     * layers are fetched from the metadata database on every call, once per imported shapefile.
     */
    private void updateLengths(String layerName, MetaDatabaseHelper mDBHelper, List<LayerVectorAttribute> shpAttributes) throws SQLException {
        List<Layer> existingMeasurementLayers = QueryHelper.getMeasurementLayersWithData(mDBHelper);

        for (Layer existingMeasurementLayer : existingMeasurementLayers) {
            if (((LayerVector) existingMeasurementLayer.getData()).getDataTableName().equalsIgnoreCase(layerName)) {
                for (LayerVectorAttribute layerVectorAttribute : ((LayerVector) existingMeasurementLayer.getData()).getAttributes()) {
                    for (LayerVectorAttribute shpAttribute : shpAttributes) {
                        if (shpAttribute.getColumnName().equalsIgnoreCase(layerVectorAttribute.getColumnName())) {
                            shpAttribute.setLength(layerVectorAttribute.getLength());
                            shpAttribute.setType(layerVectorAttribute.getType());
                        }
                    }
                }
            }
        }
    }

    /**
     * import a shp file into proper table in main database
     *
     * @param shpFile     - full filepath of a shape file
     * @param name        - name of the layer table
     * @param shapeEpsg   - epsg code of the shape file
     * @param projectEpsg - project epsg
     * @param encoding    - user provided encoding
     */
    public boolean importNewSurveyLayer(File shpFile, String name, int shapeEpsg, int projectEpsg, String encoding)
            throws EncodingException, InvalidShapeException {
        // Returns false on database failures; encoding, shape and multi-part geometry errors are
        // thrown after the temporary directory is deleted.
        boolean errorOccurred = false;
        List<LayerVectorAttribute> shpAttributes = null;
        try {
            tempDatabase.beginTransaction();
            tempDatabase.importShapefile(shpFile, name, shapeEpsg, encoding);
            shpAttributes = new LayerAttributeExtractor().getVectorLayerAttributes(name, tempDatabase, false);
            boolean isUpdated = addGenericMeasurementAttributes(tempDatabase, name, shpAttributes);
            // Unlike the sync path, this fill stamps a creation date and blanks the modification
            // date.
            fillGeneralAttributesForNewSurvey(tempDatabase, name);
            if (isUpdated) {
                shpAttributes = new LayerAttributeExtractor().getVectorLayerAttributes(name, tempDatabase, false);
            }
        } catch (EncodingException ex) {
            cleanUp();
            throw ex;
        } catch (InvalidShapeException ex) {
            cleanUp();
            throw ex;
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
            errorOccurred = true;
        } catch (SQLException e) {
            e.printStackTrace();
            errorOccurred = true;
        }
        try {
            if (!errorOccurred) {
                tempDatabase.commitTransaction();
                tempDatabase.close();
            } else {
                tempDatabase.rollbackTransaction();
                tempDatabase.close();
                return false;
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
            return false;
        }
        try {
            // Runs before anything is written to the main database, so a layer with multi-part
            // features is rejected without touching it.
            checkMultiGeometry(name);
            mainVectorDb.attach_other_db(tempDbName.getAbsolutePath());
            mainVectorDb.beginTransaction();
            createGeometryTable(mainVectorDb, name, projectEpsg, shpAttributes);
            String[] columnsString = prepareColumnsString(shpAttributes, projectEpsg);
            // Copies rows from the attached table using target column names in columnsString[1]
            // and select expressions in columnsString[0], which keep the same order.
            mainVectorDb.copy_table_from_attached_db(name, columnsString[1], columnsString[0]);
        } catch (InvalidShapeExceptionMultigeometry ex) {
            cleanUp();
            throw ex;
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
            errorOccurred = true;
        }

        try {
            if (!errorOccurred) {
                mainVectorDb.commitTransaction();
                mainVectorDb.detach_other_db();
            } else {
                mainVectorDb.rollbackTransaction();
                mainVectorDb.detach_other_db();
                return false;
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
            return false;
        }

        cleanUp();
        return true;
    }

    /**
     * Reads the largest part count of any feature from the column named Geometry in the temporary
     * table; for example, a feature made of 3 parts gives 3, which exceeds 1 and throws. A result
     * that does not parse as an integer is caught and logged, so the check passes.
     */
    private void checkMultiGeometry(String layerName) throws InvalidShapeExceptionMultigeometry {
        TableResult res = new TableResult(1);
        try {
            // 2 = read-write open mode
            tempDatabase.open(tempDbName.getAbsolutePath(), 2);
            tempDatabase.exec("SELECT MAX(NumGeometries(Geometry)) FROM " + quoteIdentifier(layerName), res);
            tempDatabase.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        String result = ((String[]) res.rows.firstElement())[0];
        int numGeometries = 0;
        try {
            numGeometries = Integer.valueOf(result);
            if (numGeometries > 1) {
                throw new InvalidShapeExceptionMultigeometry();
            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds two comma-separated lists in matching order: select expressions and target column
     * names. With attributes name (text) and geom (POINT) and epsg 2180 they are
     * "name",Transform(CastToXY(CastToSingle("geom")),2180) and "name","geom". Points become
     * single geometries, every other geometry type becomes multi, and all are reduced to 2D XY
     * before reprojection.
     */
    private String[] prepareColumnsString(List<LayerVectorAttribute> shpAttributes, int epsg) {
        StringBuilder column = new StringBuilder();
        StringBuilder tableColumn = new StringBuilder();
        for (int i = 0; i < shpAttributes.size(); i++) {
            if (LayerVectorAttributeType.isGeometryAttribute(shpAttributes.get(i).getTypeEnum())) {
                column.append("Transform(");
                if (shpAttributes.get(i).getTypeEnum().equals(LayerVectorAttributeType.POINT)) {
                    column.append(String.format("CastToXY(CastToSingle(%1$s))", quoteIdentifier(shpAttributes.get(i).getColumnName())));
                } else {
                    column.append(String.format("CastToMulti(CastToXY(%1$s))", quoteIdentifier(shpAttributes.get(i).getColumnName())));
                }
                column.append(',').append(epsg).append(')');
            } else {
                column.append(quoteIdentifier(shpAttributes.get(i).getColumnName()));
            }
            tableColumn.append(quoteIdentifier(shpAttributes.get(i).getColumnName()));
            if (i < shpAttributes.size() - 1) {
                column.append(',');
                tableColumn.append(',');
            }
        }
        return new String[]{column.toString(), tableColumn.toString()};
    }

    /**
     * Creates a table with an autoincrement PK_UID, one plain column per attribute, then registers
     * the first geometry attribute with AddGeometryColumn (dimension 2, nullable) and gives it a
     * spatial index. Any later geometry attribute is created as an ordinary column. All statements
     * run in one exec call.
     */
    public void createGeometryTable(VectorDatabase db, String tableName, int crs, List<LayerVectorAttribute> attributes)
            throws jsqlite.Exception {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE ").append(quoteIdentifier(tableName)).append(" ('PK_UID' INTEGER PRIMARY KEY AUTOINCREMENT");
        LayerVectorAttribute geometryAttribute = null;
        for (LayerVectorAttribute attribute : attributes) {
            if (geometryAttribute==null && LayerVectorAttributeType.isGeometryAttribute(attribute.getTypeEnum())) {
                geometryAttribute = attribute;
            } else {
                query.append(',').append(quoteIdentifier(attribute.getColumnName())).append(' ')
                        .append(LayerVectorAttributeValue.getAttributeDbType(attribute.getTypeEnum()));
            }
        }
        query.append("); ");
        query.append("SELECT AddGeometryColumn(").append(quoteLiteral(tableName)).append(", ").append(quoteLiteral(geometryAttribute.getColumnName()))
                .append(", ").append(crs).append(", '").append(LayerVectorAttributeValue.getAttributeDbType(geometryAttribute.getTypeEnum()))
                .append("', 2, 0); ");
        query.append("SELECT CreateSpatialIndex(").append(quoteLiteral(tableName)).append(", ").append(quoteLiteral(geometryAttribute.getColumnName())).append(");");
        db.exec(query.toString(), null);
    }

    /**
     * Maps MULTILINESTRING to LINESTRING and MULTIPOLYGON to POLYGON; every other type, MULTIPOINT
     * included, is returned unchanged.
     */
    private LayerVectorAttributeType simplifyGeometryType(LayerVectorAttributeType geometryType) {
        if (geometryType == LayerVectorAttributeType.MULTILINESTRING) {
            geometryType = LayerVectorAttributeType.LINESTRING;
        } else if (geometryType == LayerVectorAttributeType.MULTIPOLYGON) {
            geometryType = LayerVectorAttributeType.POLYGON;
        }
        return geometryType;
    }

    /**
     * Returns true when at least one general attribute type was absent from the shapefile and its
     * column was added under the type's default name.
     */
    private boolean addGenericMeasurementAttributes(VectorDatabase database, String layerName, List<LayerVectorAttribute> shpAttributes) throws jsqlite.Exception, SQLException {
        List<LayerVectorAttributeType> attributesToAdd = new ArrayList<LayerVectorAttributeType>();
        for (LayerVectorAttributeType generalAttribute : LayerVectorAttributeType.getGeneralAttributes()) {
            boolean found = false;
            for (LayerVectorAttribute shpAttribute : shpAttributes) {
                if (generalAttribute.equals(shpAttribute.getTypeEnum())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                attributesToAdd.add(generalAttribute);
                database.add_column_to_table(layerName, generalAttribute.defaultName, getSimpleAttributeDbType(generalAttribute));
            }
        }
        return !attributesToAdd.isEmpty();
    }

    /**
     * Wraps a name in double quotes and doubles inner ones, so my"layer becomes "my""layer".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Wraps a value in single quotes and doubles inner ones; a null value yields the literal
     * 'null'.
     */
    private static String quoteLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Drops UNIQUE from the type string because SQLite cannot add a UNIQUE column with ALTER TABLE
     * ADD COLUMN; a type like "TEXT UNIQUE" would become "TEXT ".
     */
    private static String getSimpleAttributeDbType(LayerVectorAttributeType attributeDbType) {
        return LayerVectorAttributeValue.getAttributeDbType(attributeDbType).replace("UNIQUE", "");
    }

    private void fillGeneralAttributesForNewSurvey(VectorDatabase db, String layerName) throws jsqlite.Exception {
        // Computed once, so every row gets the same creation date.
        String createDate = LayerVectorAttributeValue.getAttributeValue(LayerVectorAttributeType.CREATE_DATE, null);
        StringBuilder query = new StringBuilder();
        query.append("UPDATE ").append(quoteIdentifier(layerName)).append(" SET ").append(LayerVectorAttributeType.MOD_DATE.defaultName).append(" = ''").append(", ")
                .append(prepareGeneralUpdateIfNullOrEmpty(LayerVectorAttributeType.USER)).append(", ")
                .append(LayerVectorAttributeType.CREATE_DATE.defaultName).append(" = ").append(quoteLiteral(createDate)).append(", ")
                .append(LayerVectorAttributeType.UUID.defaultName).append(" = CASE WHEN ").append(prepareEmptyCheck(LayerVectorAttributeType.UUID)).append(" THEN ? ELSE ")
                .append(LayerVectorAttributeType.UUID.defaultName).append(" END ").append(" WHERE PK_UID = ?");

        // Rows are updated one at a time by PK_UID so each can be bound its own freshly generated
        // UUID value; a single set-based UPDATE would give every row one value.
        Stmt updateStatement = db.prepare(query.toString());
        Stmt selectStatement = db.prepare("SELECT PK_UID FROM " + quoteIdentifier(layerName));
        try {
            while (selectStatement.step()) {
                int id = selectStatement.column_int(0);
                updateStatement.bind(1, LayerVectorAttributeValue.getAttributeValue(LayerVectorAttributeType.UUID, null));
                updateStatement.bind(2, id);
                updateStatement.step();
                // Resetting after each step lets the same prepared statement be rebound for the
                // next row.
                updateStatement.reset();
            }
        } finally {
            // Both statements are closed even if a step throws.
            selectStatement.close();
            updateStatement.close();
        }
    }

    /**
     * Stamps the current modification date on every row, fills user and UUID only where empty, and
     * leaves any creation date as it is.
     */
    private void fillGeneralAttributesForSyncSurvey(VectorDatabase db, String layerName) throws jsqlite.Exception {
        StringBuilder query = new StringBuilder();
        query.append("UPDATE ").append(quoteIdentifier(layerName)).append(" SET ").append(LayerVectorAttributeType.MOD_DATE.defaultName).append(" = ")
                .append(quoteLiteral(LayerVectorAttributeValue.getAttributeValue(LayerVectorAttributeType.MOD_DATE, null))).append(", ")
                .append(prepareGeneralUpdateIfNullOrEmpty(LayerVectorAttributeType.USER)).append(", ")
                .append(LayerVectorAttributeType.UUID.defaultName).append(" = CASE WHEN ").append(prepareEmptyCheck(LayerVectorAttributeType.UUID)).append(" THEN ? ELSE ")
                .append(LayerVectorAttributeType.UUID.defaultName).append(" END ").append(" WHERE PK_UID = ?");

        Stmt updateStatement = db.prepare(query.toString());
        Stmt selectStatement = db.prepare("SELECT PK_UID FROM " + quoteIdentifier(layerName));
        try {
            while (selectStatement.step()) {
                int id = selectStatement.column_int(0);
                updateStatement.bind(1, LayerVectorAttributeValue.getAttributeValue(LayerVectorAttributeType.UUID, null));
                updateStatement.bind(2, id);
                updateStatement.step();
                updateStatement.reset();
            }
        } finally {
            selectStatement.close();
            updateStatement.close();
        }
    }

    /**
     * Produces "<col> = CASE WHEN <empty check> THEN '<generated value>' ELSE <col> END", so
     * existing non-blank values survive and one generated value fills all blank rows.
     */
    private String prepareGeneralUpdateIfNullOrEmpty(LayerVectorAttributeType generalAttr) {
        return generalAttr.defaultName + " = CASE WHEN " + prepareEmptyCheck(generalAttr) + " THEN "
                + quoteLiteral(LayerVectorAttributeValue.getAttributeValue(generalAttr, null)) + " ELSE " + generalAttr.defaultName + " END ";
    }

    /**
     * Length(trim(NULL)) is NULL rather than 0, so the separate IS NULL test is needed to treat
     * missing values as empty.
     */
    private String prepareEmptyCheck(LayerVectorAttributeType generalAttr) {
        return "Length(trim(" + generalAttr.defaultName + "))==0 OR " + generalAttr.defaultName + " IS NULL";
    }

    /**
     * Skips the notification when no feedback callback was supplied.
     */
    private void updateProgress(String name) {
        if (feedback != null) feedback.onImportProgress(name);
    }

}
