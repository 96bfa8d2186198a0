/*
 * Brings the local vector layers and their attribute metadata into line with a source bundle,
 * working on two stores: ORMLite DAOs for layer, attribute and dictionary rows, and a spatial
 * VectorDatabase for the data tables. getLayersToBeDeleted is a read-only preview that reports
 * which editable local tables a sync would drop. sync compares source and local layers by id and
 * drops surplus layers. It then queues REPLACE, MERGE or COPY items and runs them in two passes
 * inside one vector-database transaction, with the source vector file attached.
 * canAttributesBeConverted is the shared test that decides between MERGE and REPLACE in both
 * public methods.
 */
package pl.com.norveno.android.libs.mapdata.db.sync;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.properties.AppProperties;

/*
 * Synchronises vector layers (tables and attribute metadata) of a source bundle
 * with the application's vector and meta databases.
 *
 * For every source layer that already exists locally:
 * - not editable, renamed table or incompatible attribute types => REPLACE
 * - otherwise => MERGE
 * Source layers missing locally => COPY.
 * Local layers missing in the source are removed.
 */
public class VectorLayerSynchronizer {

    public static final String SOURCE_VECTOR_DB_FILE = "data_db.sqlite";

    private static final String TAG = VectorLayerSynchronizer.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Returns the data table names of editable local layers that sync would drop: those whose id
     * is absent from the source, and those whose table name differs or whose attributes fail
     * canAttributesBeConverted. Non-editable layers are never listed here, even though sync
     * replaces their tables.
     */
    public static final List<String> getLayersToBeDeleted(SourceMetaDatabaseHelper sourceMetaDbHelper, MetaDatabaseHelper appMetaDbHelper) throws SQLException {

        Dao<LayerVector, Integer> sourceVectorDao = sourceMetaDbHelper.getDaoFor(LayerVector.class);
        Dao<LayerVector, Integer> appVectorDao = appMetaDbHelper.getDaoFor(LayerVector.class);

        List<String> layersToBeDeleted = new ArrayList<>();
        List<LayerVector> sourceVectors = sourceVectorDao.queryForAll();
        // Only ids matter for matching: a source layer and a local layer are the same layer when
        // their ids are equal, whatever their table names are.
        List<Integer> sourceVectorIds = new ArrayList<>(sourceVectors.size());
        for (LayerVector sourceVector : sourceVectors) {
            sourceVectorIds.add(sourceVector.getId());
        }

        List<LayerVector> surplusAppVectors = getAppVectorsNotIn(appVectorDao, sourceVectorIds);
        for (LayerVector layerVector : surplusAppVectors) {
            if (layerVector.isEditable()) {
                layersToBeDeleted.add(layerVector.getDataTableName());
            }
        }

        for (LayerVector sourceVector : sourceVectors) {
            LayerVector appVector = appVectorDao.queryForId(sourceVector.getId());
            if (appVector != null && appVector.isEditable()) {
                // When the table name changed, the old local table is listed, since sync drops
                // that name and creates the table under the source name.
                if (!appVector.getDataTableName().equals(sourceVector.getDataTableName())) {
                    layersToBeDeleted.add(appVector.getDataTableName());
                } else if (!canAttributesBeConverted(sourceVector, appVector, sourceMetaDbHelper, appMetaDbHelper)) {
                    layersToBeDeleted.add(appVector.getDataTableName());
                }
            }
        }

        return layersToBeDeleted;
    }

    /**
     * Runs the full sync against the app vector database, with otherVectorDbPath attached as the
     * source of table structure and rows. Every jsqlite.Exception, including those from opening,
     * detaching or closing, leaves as SQLException.
     */
    public static final void sync(SourceMetaDatabaseHelper sourceMetaDbHelper, MetaDatabaseHelper appMetaDbHelper, String otherVectorDbPath)
            throws SQLException {
        Dao<LayerVector, Integer> sourceVectorDao = sourceMetaDbHelper.getDaoFor(LayerVector.class);
        Dao<LayerVector, Integer> appVectorDao = appMetaDbHelper.getDaoFor(LayerVector.class);
        List<LayerVector> sourceVectors = sourceVectorDao.queryForAll();
        List<Integer> sourceVectorIds = new ArrayList<>(sourceVectors.size());
        for (LayerVector sourceVector : sourceVectors) {
            sourceVectorIds.add(sourceVector.getId());
        }
        VectorDatabase appVectorDb = new VectorDatabase();
        try {
            try {
                // Attach and begin must both succeed before any drop, so that every table change
                // below is covered by the one transaction.
                appVectorDb.openOrCreate(AppProperties.getInstance().getVectorDbPath(), 2);
                appVectorDb.attach_other_db(otherVectorDbPath);
                appVectorDb.beginTransaction();

                // Surplus local layers are removed whether editable or not, together with their
                // meta rows, before the source layers are classified.
                List<LayerVector> surplusAppVectors = getAppVectorsNotIn(appVectorDao, sourceVectorIds);
                for (LayerVector layerVector : surplusAppVectors) {
                    removeAppData(appMetaDbHelper, layerVector, appVectorDb);
                }

                List<DbActionItem> dbActions = new ArrayList<>(sourceVectors.size());
                for (LayerVector sourceVector : sourceVectors) {
                    LayerVector appVector = appVectorDao.queryForId(sourceVector.getId());
                    if (appVector != null) {
                        // Checks run in order: non-editable first, then a renamed table, then the
                        // type test. Only an editable layer with an unchanged name and compatible
                        // attributes is merged. The stored item keeps the old local table name,
                        // which the drop pass uses.
                        if (!appVector.isEditable()) {
                            dbActions.add(new DbActionItem(DbActionItem.Action.REPLACE, appVector.getDataTableName(), sourceVector));
                        } else if (!appVector.getDataTableName().equals(sourceVector.getDataTableName())) {
                            dbActions.add(new DbActionItem(DbActionItem.Action.REPLACE, appVector.getDataTableName(), sourceVector));
                        } else if (!canAttributesBeConverted(sourceVector, appVector, sourceMetaDbHelper, appMetaDbHelper)) {
                            dbActions.add(new DbActionItem(DbActionItem.Action.REPLACE, appVector.getDataTableName(), sourceVector));
                        } else {
                            dbActions.add(new DbActionItem(DbActionItem.Action.MERGE, appVector.getDataTableName(), sourceVector));
                        }
                        // The local layer row is overwritten with the source row at classification
                        // time, before any table work. Only rows that already exist are updated
                        // here. New layers get their row from copyVectorData.
                        appVectorDao.update(sourceVector);
                    } else {
                        // COPY items have no local table, so localDbTable stays null. Only REPLACE
                        // items read it.
                        dbActions.add(new DbActionItem(DbActionItem.Action.COPY, null, sourceVector));
                    }
                }

                //### drop etap1 ###
                for (DbActionItem actionItem : dbActions) {
                    if (DbActionItem.Action.REPLACE.equals(actionItem.getAction())) {
                        appVectorDb.drop_table(actionItem.getLocalDbTable(), "Geometry");
                    }
                }

                //### replace / merge / copy etap2 ###
                for (DbActionItem actionItem : dbActions) {
                    if (DbActionItem.Action.REPLACE.equals(actionItem.getAction())) {
                        replaceVectorData(actionItem.getLocalDbTable(), actionItem.getSourceVector(), appVectorDb, sourceMetaDbHelper, appMetaDbHelper);
                    } else if (DbActionItem.Action.MERGE.equals(actionItem.getAction())) {
                        mergeVectorData(actionItem.getSourceVector(), appVectorDb, appMetaDbHelper, sourceMetaDbHelper);
                    } else if (DbActionItem.Action.COPY.equals(actionItem.getAction())) {
                        copyVectorData(actionItem.getSourceVector(), appVectorDb, sourceMetaDbHelper, appMetaDbHelper);
                    }
                }

                appVectorDb.commitTransaction();
                // VACUUM runs only after commit, because SQLite rejects it inside a transaction.
                // It also gives back the space freed by dropped tables.
                appVectorDb.vacuum();
            } catch (jsqlite.Exception e) {
                appVectorDb.rollbackTransaction();
                // Rollback comes first so no partial drops or copies stay. The outer catch then
                // turns this into an SQLException.
                throw new jsqlite.Exception(e.getMessage());
            } catch (SQLException e) {
                appVectorDb.rollbackTransaction();
                throw e;
            } finally {
                // Runs on success and on failure, so the source file is detached and the handle
                // closed even when rollback itself throws.
                appVectorDb.detach_other_db();
                appVectorDb.close();
            }
        } catch (jsqlite.Exception e) {
            throw new SQLException(e);
        }
    }

    /**
     * Deletes one local layer fully: its data table, then for each attribute its dictionary rows
     * followed by the attribute row, and last the layer row. Children always go before the rows
     * they point to.
     */
    private static void removeAppData(MetaDatabaseHelper appMetaDbHelper, LayerVector appVector, VectorDatabase db) throws SQLException, jsqlite.Exception {

        db.drop_table(appVector.getDataTableName(), "Geometry");

        List<LayerVectorAttribute> appAttributes = appMetaDbHelper.getDaoFor(LayerVectorAttribute.class).queryBuilder().where().eq("layer_vector_id", appVector.getId()).query();
        for (LayerVectorAttribute attribute : appAttributes) {
            DeleteBuilder<LayerVectorAttributeDict, Integer> deleteBuilder = appMetaDbHelper.getDaoFor(LayerVectorAttributeDict.class).deleteBuilder();
            deleteBuilder.where().eq("layer_vector_attribute_id", attribute.getId());
            deleteBuilder.delete();
            appMetaDbHelper.getDaoFor(LayerVectorAttribute.class).delete(attribute);
        }
        appMetaDbHelper.getDaoFor(LayerVector.class).delete(appVector);
    }

    /**
     * Merges an editable layer whose table name and attribute types match the source. Attributes
     * new in the source get a column added before their meta row is stored. Each attribute's
     * dictionary is then made equal to the source: stale local entries are deleted and source
     * entries upserted. No local attribute is removed here, because canAttributesBeConverted
     * already refused layers with local-only attributes.
     */
    private static void mergeVectorData(LayerVector sourceVector, VectorDatabase db, MetaDatabaseHelper appMetaDbHelper, SourceMetaDatabaseHelper sourceMetaDbHelper)
            throws SQLException, jsqlite.Exception {
        List<LayerVectorAttribute> sourceAttributes = sourceMetaDbHelper.getDaoFor(LayerVectorAttribute.class).queryBuilder().where().eq("layer_vector_id", sourceVector.getId())
                .query();
        for (LayerVectorAttribute sourceAttribute : sourceAttributes) {
            LayerVectorAttribute appAttribute = appMetaDbHelper.getDaoFor(LayerVectorAttribute.class).queryForId(sourceAttribute.getId());
            if (appAttribute == null) {
                // The column type comes from the attribute's type name via
                // LayerVectorAttributeValue. A name that is not a LayerVectorAttributeType
                // constant makes valueOf throw IllegalArgumentException, which the catches in sync
                // do not handle.
                LayerVectorAttributeType attrType = LayerVectorAttributeType.valueOf(sourceAttribute.getType());
                db.add_column_to_table(sourceVector.getDataTableName(), sourceAttribute.getColumnName(), LayerVectorAttributeValue.getAttributeDbType(attrType));
            }
            appMetaDbHelper.getDaoFor(LayerVectorAttribute.class).createOrUpdate(sourceAttribute);

            //clean dicts
            List<LayerVectorAttributeDict> sourceAttributeDicts = sourceMetaDbHelper.getDaoFor(LayerVectorAttributeDict.class).queryBuilder().where()
                    .eq("layer_vector_attribute_id", sourceAttribute.getId()).query();
            // Despite its name, this list holds dictionary entry ids, not attribute ids.
            List<Integer> sourceAttributeIds = new ArrayList<>(sourceAttributeDicts.size());
            for (LayerVectorAttributeDict attrDict : sourceAttributeDicts) {
                sourceAttributeIds.add(attrDict.getId());
            }

            DeleteBuilder<LayerVectorAttributeDict, Integer> deleteBuilder = appMetaDbHelper.getDaoFor(LayerVectorAttributeDict.class).deleteBuilder();
            deleteBuilder.where().eq("layer_vector_attribute_id", sourceAttribute.getId()).and().notIn("id", sourceAttributeIds);
            deleteBuilder.delete();

            for (LayerVectorAttributeDict attributeDict : sourceAttributeDicts) {
                appMetaDbHelper.getDaoFor(LayerVectorAttributeDict.class).createOrUpdate(attributeDict);
            }
        }
        // Rows are merged from the attached table of the same name, given the default column names
        // of the MOD_DATE and UUID attribute types.
        db.merge_table_from_attached_db(sourceVector.getDataTableName(), LayerVectorAttributeType.MOD_DATE.defaultName,
                LayerVectorAttributeType.UUID.defaultName);
    }

    /**
     * Adds a layer that has no local counterpart: the table structure is copied using the layer's
     * CRS, then the layer, dictionary and attribute rows are inserted with create rather than
     * upsert. Each attribute's dictionary rows are inserted before the attribute row.
     */
    private static void copyVectorData(LayerVector layerVector, VectorDatabase db, SourceMetaDatabaseHelper sourceMetaDbHelper, MetaDatabaseHelper appMetaDbHelper)
            throws jsqlite.Exception, SQLException {

        db.copy_table_structure_from_attached_db(layerVector.getDataTableName(), "Geometry", layerVector.getCrs());
        appMetaDbHelper.getDaoFor(LayerVector.class).create(layerVector);
        List<LayerVectorAttribute> sourceAttributes = sourceMetaDbHelper.getDaoFor(LayerVectorAttribute.class).queryBuilder().where().eq("layer_vector_id", layerVector.getId()).query();
        for (LayerVectorAttribute sourceAttribute : sourceAttributes) {
            List<LayerVectorAttributeDict> sourceAttrDicts = sourceMetaDbHelper.getDaoFor(LayerVectorAttributeDict.class).queryBuilder().where()
                    .eq("layer_vector_attribute_id", sourceAttribute.getId()).query();
            for (LayerVectorAttributeDict attrDict : sourceAttrDicts) {
                appMetaDbHelper.getDaoFor(LayerVectorAttributeDict.class).create(attrDict);
            }
            appMetaDbHelper.getDaoFor(LayerVectorAttribute.class).create(sourceAttribute);
        }
    }

    /**
     * Rebuilds a layer whose old table was already dropped in the first pass. The new table uses
     * the source name, and meta rows are upserted because the local rows may still exist. For each
     * source attribute, dictionary entries missing from the source are deleted. Afterwards any
     * local attribute of this layer id that is not in the source is deleted.
     */
    private static void replaceVectorData(String localDatabaseTable, LayerVector sourceVector, VectorDatabase db, SourceMetaDatabaseHelper sourceMetaDbHelper,
                                          MetaDatabaseHelper appMetaDbHelper) throws jsqlite.Exception, SQLException {


        db.copy_table_structure_from_attached_db(sourceVector.getDataTableName(), "Geometry", sourceVector.getCrs());
        // The row was already updated in sync, so this call mainly keeps the method correct on its
        // own when the row is missing.
        appMetaDbHelper.getDaoFor(LayerVector.class).createOrUpdate(sourceVector);
        List<LayerVectorAttribute> sourceAttributes = sourceMetaDbHelper.getDaoFor(LayerVectorAttribute.class).queryBuilder().where().eq("layer_vector_id", sourceVector.getId())
                .query();
        List<Integer> sourceAttributeIds = new ArrayList<>(sourceAttributes.size());

        for (LayerVectorAttribute sourceAttribute : sourceAttributes) {
            List<LayerVectorAttributeDict> sourceAttrDicts = sourceMetaDbHelper.getDaoFor(LayerVectorAttributeDict.class).queryBuilder().where()
                    .eq("layer_vector_attribute_id", sourceAttribute.getId()).query();
            List<Integer> sourceAttrDictIds = new ArrayList<>(sourceAttrDicts.size());

            for (LayerVectorAttributeDict attrDict : sourceAttrDicts) {
                appMetaDbHelper.getDaoFor(LayerVectorAttributeDict.class).createOrUpdate(attrDict);
                sourceAttrDictIds.add(attrDict.getId());
            }
            DeleteBuilder<LayerVectorAttributeDict, Integer> appAttributeDictDeleteBuilder = appMetaDbHelper.getDaoFor(LayerVectorAttributeDict.class).deleteBuilder();
            appAttributeDictDeleteBuilder.where().notIn("id", sourceAttrDictIds).and().eq("layer_vector_attribute_id", sourceAttribute.getId());
            appAttributeDictDeleteBuilder.delete();

            appMetaDbHelper.getDaoFor(LayerVectorAttribute.class).createOrUpdate(sourceAttribute);
            sourceAttributeIds.add(sourceAttribute.getId());
        }
        DeleteBuilder<LayerVectorAttribute, Integer> appAttributeDeleteBuilder = appMetaDbHelper.getDaoFor(LayerVectorAttribute.class).deleteBuilder();
        appAttributeDeleteBuilder.where().notIn("id", sourceAttributeIds).and().eq("layer_vector_id", sourceVector.getId());
        appAttributeDeleteBuilder.delete();
    }

    /**
     * An empty or null id list returns every local layer: a source with no layers makes all local
     * layers surplus. Otherwise it uses a NOT IN query, so with source ids [1, 2] and local ids
     * [1, 3], only layer 3 comes back.
     */
    private static List<LayerVector> getAppVectorsNotIn(Dao<LayerVector, Integer> vectorDao, List<Integer> ids) throws SQLException {
        if (ids == null || ids.isEmpty()) {
            return vectorDao.queryForAll();
        }
        return vectorDao.queryBuilder().where().notIn("id", ids).query();
    }

    /**
     * Returns true only when the local layer has no attribute id that is missing from the source,
     * and each local attribute that shares an id with a source attribute has an equal type. Source
     * attributes with no local row are allowed, since merging adds their columns. Example: source
     * {1:TEXT, 2:INT} with local {1:TEXT} gives true. Local {1:TEXT, 3:TEXT} gives false, and so
     * does local {1:INT}.
     */
    private static boolean canAttributesBeConverted(LayerVector sourceVector, LayerVector appVector, SourceMetaDatabaseHelper sourceMetaDbHelper,
                                                    MetaDatabaseHelper appMetaDbHelper) throws SQLException {

        boolean convertible = false;
        List<LayerVectorAttribute> sourceAttributes = sourceMetaDbHelper.getDaoFor(LayerVectorAttribute.class).queryBuilder().where().eq("layer_vector_id", sourceVector.getId())
                .query();
        List<Integer> sourceAttributeIds = new ArrayList<>(sourceAttributes.size());
        for (LayerVectorAttribute sourceAttribute : sourceAttributes) {
            sourceAttributeIds.add(sourceAttribute.getId());
        }

        // No local attribute may be missing in the source and existing ones must keep their type
        if (appMetaDbHelper.getDaoFor(LayerVectorAttribute.class).queryBuilder().where().eq("layer_vector_id", sourceVector.getId()).and().notIn("id", sourceAttributeIds).query()
                .isEmpty()) {
            convertible = true;
            for (LayerVectorAttribute sourceAttribute : sourceAttributes) {
                LayerVectorAttribute appAttribute = appMetaDbHelper.getDaoFor(LayerVectorAttribute.class).queryForId(sourceAttribute.getId());
                if (appAttribute != null) {
                    if (!appAttribute.getType().equals(sourceAttribute.getType())) {
                        convertible = false;
                        // One type mismatch is enough to force REPLACE, so the loop stops at the
                        // first one.
                        break;
                    }
                }
            }
        }
        return convertible;
    }

    /**
     * One planned table action per source layer, built during classification in sync and read in
     * the two passes that follow.
     */
    private static class DbActionItem {
        public enum Action {
            REPLACE, MERGE, COPY
        }

        private Action action;
        private String localDbTable;
        private LayerVector sourceVector;

        public DbActionItem(Action action, String localDbTable, LayerVector sourceVector) {
            this.action = action;
            this.localDbTable = localDbTable;
            this.sourceVector = sourceVector;
        }

        public Action getAction() {
            return action;
        }

        public String getLocalDbTable() {
            return localDbTable;
        }

        public LayerVector getSourceVector() {
            return sourceVector;
        }
    }

}
