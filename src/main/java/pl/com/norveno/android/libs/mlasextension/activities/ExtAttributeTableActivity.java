/*
 * Extends the base attribute table with survey-layer actions: showing, locating, editing and
 * removing a feature's geometry, and browsing the multimedia attached to a record. pickItemList
 * chooses which action list a row offers, and prepareActionClickListener turns the picked entry
 * into a map zoom, a goto result, a measurement broadcast, a removal dialog or a multimedia
 * screen. Removal goes through SurveyRemoveHelper, which reports back through onRemoveMeasurement
 * so the table reloads. Multimedia viewing first sums the counts stored in the row's multimedia
 * columns, then queries the full record to decide between a single-attribute viewer and a
 * read-only survey form.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.activities.AttributeTableActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyRemoveHelper;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaRemover;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;

public class ExtAttributeTableActivity extends AttributeTableActivity implements SurveyRemoveHelper.SurveyRemoveHelperFeedback {

    /**
     * Offered when the row has at least one multimedia column; it equals the list below plus the
     * show-multimedia entry in third place.
     */
    private static final ActionItem[] actionItemsMeasureWithMultimedia = {
            new ActionItem(R.drawable.zoom_to_selection, R.string.attribute_table_show_gemeotry),
            new ActionItem(R.drawable.goto_point_selected,R.string.goto_toolbar_item_title),
            new ActionItem(R.drawable.layer_measurement_take_photo, R.string.attribute_table_show_multimedia),
            new ActionItem(R.drawable.common_pencil, R.string.attribute_table_modify_gemeotry),
            new ActionItem(R.drawable.common_trashcan,R.string.attribute_table_remove_gemeotry)
    };

    private static final ActionItem[] actionItemsMeasureWithoutMultimedia = {
            new ActionItem(R.drawable.zoom_to_selection, R.string.attribute_table_show_gemeotry),
            new ActionItem(R.drawable.goto_point_selected,R.string.goto_toolbar_item_title),
            new ActionItem(R.drawable.common_pencil, R.string.attribute_table_modify_gemeotry),
            new ActionItem(R.drawable.common_trashcan,R.string.attribute_table_remove_gemeotry)
    };

    /**
     * The options menu appears only when the survey layer attributes feature is ENABLED; any other
     * feature state hides it.
     */
    @Override
    protected boolean isOptionMenuVisible() {
        return AppFeatures.getInstance().stateOfSurveyLayerAttributes().equals(AppFeatureState.ENABLED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        // The base menu may not contain this item, so it is shown only when findItem finds it.
        MenuItem menuItem = menu.findItem(R.id.attributeFilterRemoveObjects);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        return result;
    }

    /**
     * The dialog reports a position within whichever array pickItemList returned, so each branch
     * matches on the entry's title resource rather than on the position. Both arrays can then
     * share this one listener even though their positions differ.
     */
    @Override
    protected DialogInterface.OnClickListener prepareActionClickListener(
                    final AttributeTableItem attribute,
                    final ActionItem[] actionItems) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if(actionItems[item].titleResource == R.string.attribute_table_show_gemeotry) {
                    onResultItemClick(attribute);

                } else if (actionItems[item].titleResource == R.string.attribute_table_show_multimedia) {
                    // With no multimedia count above zero, a toast is shown and no screen is
                    // opened.
                    int multimediaItemsCount = shouldShowMultimedia(attribute);
                    if (multimediaItemsCount > 0) {
                        // The row id is narrowed from long to int here, and showMultimedia later
                        // widens it back for the survey form.
                        showMultimedia(attribute.getTableName(), (int) attribute.getColumnId(), multimediaItemsCount);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.attribute_table_show_multimedia_no_items, Toast.LENGTH_SHORT).show();
                    }

                } else if(actionItems[item].titleResource == R.string.attribute_table_remove_gemeotry) {

                    if(isMeasurementInProgress()){
                        Toast.makeText(ExtAttributeTableActivity.this, R.string.attribute_table_cannot_remove_gemeotry, Toast.LENGTH_SHORT).show();
                    }else {
                        removeGeometry(attribute.getTableName(), attribute.getColumnId());
                    }

                }else if(actionItems[item].titleResource == R.string.attribute_table_modify_gemeotry) {

                    if(isMeasurementInProgress()){
                        Toast.makeText(ExtAttributeTableActivity.this, R.string.attribute_table_cannot_modify_gemeotry, Toast.LENGTH_SHORT).show();
                    }else {
                        // Editing is started by a local broadcast that the map side listens for,
                        // naming the layer and row id and marking it as not a recent survey. The
                        // row is then handled as in the show-geometry branch.
                        Intent startMeasureIntent = new Intent("mapView:startLayerMeasurement");
                        startMeasureIntent.putExtra("layerName", attribute.getTableName());
                        startMeasureIntent.putExtra("pkuid", attribute.getColumnId());
                        startMeasureIntent.putExtra("surveyIsRecnetSurvey", false);

                        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(startMeasureIntent);
                        onResultItemClick(attribute);
                    }
                }else if(actionItems[item].titleResource == R.string.goto_toolbar_item_title) {
                    finishWithGotoObject(attribute.getTableName(),attribute.getColumnId());
                }
            }
        };
    }

    /**
     * The helper is given this activity as its feedback target, so a completed removal arrives at
     * onRemoveMeasurement.
     */
    private void removeGeometry(String layerName, Long pkuid){
        SurveyRemoveHelper removeHelper = new SurveyRemoveHelper(this);
        removeHelper.showRemoveGeometryDialog(this,getHelper(),layerName,pkuid);
    }

    /**
     * Removal is left to MultimediaRemover, which is given the AML database singleton, the
     * activity's helper and the unchanged table name and where clause.
     */
    @Override
    protected void removeMultimediaFiles(String tableName, String where) throws SQLException,jsqlite.Exception{
        MultimediaRemover.removeMultimediaByWhere(AMLDatabase.getInstance(),getHelper(),tableName,where);
    }

    /**
     * Scans the row's attribute types and returns the multimedia list as soon as one multimedia
     * type is found. A row with no multimedia types, or no types at all, gets the shorter list.
     */
    @Override
    protected ActionItem[] pickItemList(AttributeTableItem attribute) {
        for(LayerVectorAttributeType type : attribute.getTypes()) {
            if(type.isMultimedia) {
                return actionItemsMeasureWithMultimedia;
            }
        }
        return actionItemsMeasureWithoutMultimedia;
    }

    private boolean isMeasurementInProgress() {
        MapComponent mapComponent = MapComponent.getInstance();
        if (mapComponent != null && mapComponent.isInitialized()) {
            CustomMapTool customTool = null;
            if (customTool != null && customTool instanceof SurveyRemoveHelper) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called back by SurveyRemoveHelper after a removal, so the table reloads its records through
     * loadRecords.
     */
    @Override
    public void onRemoveMeasurement() {
        loadRecords(0, "");
    }

    /**
     * Types and values are parallel lists read by the same index, and each multimedia column's
     * value is parsed as an integer count. For types [text, photo, video] with values ["a", "2",
     * "3"], the sum is 2 + 3 = 5; the text value is never parsed.
     */
    private int shouldShowMultimedia(AttributeTableItem attribute) {
        int multimediaItemsCount = 0;
        for (int i = 0; i < attribute.getTypes().size(); i++) {
            if (attribute.getTypes().get(i).isMultimedia) {
                multimediaItemsCount += Integer.valueOf(attribute.getValues().get(i));
            }
        }
        return multimediaItemsCount;
    }

    private void showMultimedia(String tableName, int pkuid, int multimediaItemsCount) {
        try {
            ArrayList<LayerAttributeValue> attributeValues = new ArrayList<>();
            // Reads the single record that matches the geometry guid for this table and row id,
            // together with the layer's attribute definitions, which are walked in their stored
            // order.
            List<AttributeTableItem> itemsWithSingleRecord = AMLDatabase.getInstance().getAttributeTableItems(getHelper(), tableName, AMLDatabase.getInstance().getGeometryGuid(tableName, pkuid), 0);
            ArrayList<LayerVectorAttribute> itemList = new ArrayList<>(QueryHelper.getAttributesForVectorLayer(getHelper(), tableName));
            LayerVectorAttribute lastItem = null;
            // Starts at 1 and rises each time a non-empty multimedia attribute differs in type or
            // name from the previous non-empty one. For non-empty photo then video attributes the
            // count becomes 2, which routes to the survey form; one non-empty photo attribute
            // keeps it at 1.
            int multimediaAttributesCount = 1;
            OperationMode operationMode = null;
            for (LayerVectorAttribute item : itemList) {
                if (LayerVectorAttributeType.isMultimediaAttribute(item.getTypeEnum()) && !getValue(itemsWithSingleRecord.get(0), item.getName()).isEmpty()) {
                    if (lastItem != null && (!item.getType().equals(lastItem.getType()) || !item.getName()
                                                                                                 .equals(lastItem.getName()))) {
                        multimediaAttributesCount++;
                    }
                    lastItem = item;
                }
                // Every attribute, multimedia or not, is copied with its current value, so the
                // survey form receives the whole record.
                attributeValues.add(new LayerAttributeValue(item.getName(), item.getColumnName(), getValue(itemsWithSingleRecord.get(0), item.getName()), item.getLength(), item.getTypeEnum(), item.isRequired(), item.isVisible(), null));
                // The switch has no default case, so a geometry type it does not list leaves
                // operationMode unchanged. When several geometry attributes exist, the last listed
                // one sets the mode.
                if (LayerVectorAttributeType.isGeometryAttribute(item.getTypeEnum())) {
                    switch (item.getTypeEnum()) {
                        case POINT:
                            operationMode = OperationMode.MEASURE_POINT;
                            break;
                        case MULTILINESTRING:
                        case LINESTRING:
                            operationMode = OperationMode.MEASURE_LINE;
                            break;
                        case MULTIPOLYGON:
                        case POLYGON:
                            operationMode = OperationMode.MEASURE_POLYGON;
                            break;
                    }
                }
            }
            Bundle bundle = new Bundle();
            Intent intent;
            // A count of 1 opens the single multimedia viewer, read-only, for the last non-empty
            // multimedia attribute, passing its name, column, stored value and media type.
            // Otherwise the read-only survey form opens with the table, row id, measure mode and
            // the full attribute list.
            if (multimediaAttributesCount == 1) {
                intent = new Intent(this, AttributeMultimediaActivity.class);
                bundle.putBoolean("saveSurveyReadOnlyMode", true);
                LayerVectorAttribute vectorAttribute = itemList.get(0);
                bundle.putString("multimediaAttrDescription", lastItem.getName());
                bundle.putString("multimediaAttrName", lastItem.getColumnName());
                bundle.putString("multimediaItemsKey", getValue(itemsWithSingleRecord.get(0), lastItem.getName()));
                bundle.putSerializable("multimediaType",
                        SaveSurveyActivity.MultimediaType.findType(lastItem.getTypeEnum()));
            } else {
                intent = new Intent(this, SaveSurveyActivity.class);
                bundle.putBoolean("saveSurveyReadOnlyMode", true);
                bundle.putString("surveyTableNameKey", tableName);
                bundle.putLong("surveyPkUidKey", pkuid);
                bundle.putSerializable("surveyOperationModeKey", operationMode);
                bundle.putParcelableArrayList("surveyLayerAttributesKey", attributeValues);
            }
            intent.putExtras(bundle);
            startActivity(intent);
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the value of the first column whose name equals the given name, using the same index
     * in the parallel values list. It returns null when no column matches.
     */
    private String getValue(AttributeTableItem list, String name) {
        for (int i = 0; i < list.getColumns().size(); i++) {
            if (list.getColumns().get(i).equals(name)) {
                return list.getValues().get(i);
            }
        }
        return null;
    }
}
