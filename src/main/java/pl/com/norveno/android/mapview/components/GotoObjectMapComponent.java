/*
 * Manages the user's goto objects on the map through the goto object service. It keeps a cached
 * copy of the selection and sends a refresh broadcast after changes so that the map redraws. The
 * screen, coordinate and table add methods insert nothing: they check the limit and broadcast a
 * request for an edit dialog. addGotoPoint and addGotoObjectFromDb do the inserting. Selecting an
 * object makes it visible, and hiding the selected object clears the selection.
 */
package pl.com.norveno.android.mapview.components;

import static pl.com.norveno.android.mapview.commons.MapViewEvents.ACTION_REFRESH_GOTO;
import static pl.com.norveno.android.mapview.commons.MapViewEvents.ACTION_ZOOM_TO_ACTIVE_GOTO;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Point;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectsService;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

public class GotoObjectMapComponent
        extends BroadcastingComponentBase
        implements MapViewComponent {

    private static final boolean DEBUG = false;
    private static final String TAG = GotoObjectMapComponent.class.getSimpleName();

    /**
     * Caps how many goto objects may exist; checkIfNewObjectCanBeAdded refuses once the service
     * count reaches it, and the object lists are fetched with the same limit.
     */
    private static final int MAX_GOTO_OBJECTS_LIMIT = 3;

    private final MLasGotoObjectsService gotoObjectService;

    /**
     * A local copy of the selection stored by the service; null means nothing is selected, and
     * refreshSelectedObjectId reloads it.
     */
    private MLasGotoObjectSelection selection = null;

    /**
     * Set to true on start and false on stop, before the superclass call, and reported through
     * isComponentActive.
     */
    private boolean isActive = false;

    private final MapComponent mapComponent;

    @Override
    public boolean isComponentActive() {
        return isActive;
    }

    public GotoObjectMapComponent(MapComponent mapComponent) {
        super(mapComponent.getLocalBroadcastManager());

        this.mapComponent = mapComponent;

        gotoObjectService = MLasGotoObjectsService.getInstance();
    }

    public String prepareShareUrl(int objectId) {
        String url;

        try {

            MLasGotoObject point =
                    gotoObjectService.findObjectById(new MLasGotoObjectSelection(objectId, MLasGotoObjectType.POINT));

            String description = URLEncoder.encode(point.description, "UTF-8");
            Coordinate coordinate = point.geometry.getCoordinate();
            url = String.format(Locale.getDefault(),
                    mapComponent.getAppContext().getString(R.string.goto_share_url),
                    description + "@" + coordinate.y + "," + coordinate.x);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Returning empty url because cannot encode: " + e.getMessage());
            url = "";
        }

        return url;
    }

    private void invalidateMapView() {
        mapComponent.invalidateMapView();
    }

    @Override
    protected void startComponentInstance(Context context) {
        isActive = true;
        super.startComponentInstance(context);
    }

    @Override
    public void stopComponentInstance() {
        isActive = false;
        super.stopComponentInstance();
    }

    public MLasGotoObjectSelection getSelection() {
        return selection;
    }

    public int getMaxObjectNumber() {
        return gotoObjectService.getMaxObjectNumber();
    }

    public int getMaxGotoObjectsLimit() {
        return MAX_GOTO_OBJECTS_LIMIT;
    }


    public void refreshObjectsOnMap(boolean zoomToActiveGoto) {
        // Sent at once, not through the delayed broadcastIntent path; the extra tells receivers
        // whether to zoom to the active goto object.
        Intent refreshIntent = new Intent(ACTION_REFRESH_GOTO);
        refreshIntent.putExtra(ACTION_ZOOM_TO_ACTIVE_GOTO, zoomToActiveGoto);
        mapComponent.getLocalBroadcastManager().sendBroadcast(refreshIntent);
    }

    public List<MLasGotoObject> getAllObjects() {
        // Both list methods reload the selection first, so getSelection matches the service after
        // a fetch; the flag (false here, true in getAllVisibleObjects) is their only difference.
        refreshSelectedObjectId();
        return gotoObjectService.getAllObjects(getMaxGotoObjectsLimit(), false);
    }

    public List<MLasGotoObject> getAllVisibleObjects() {
        refreshSelectedObjectId();
        return gotoObjectService.getAllObjects(getMaxGotoObjectsLimit(), true);
    }

    public void refreshSelectedObjectId() {
        selection = gotoObjectService.getSelectedObjectId();
    }

    public boolean addScreenPointAndSelect(float x, float y) {
        boolean result = false;

        // Returns true when the edit dialog request was sent; the refresh that follows does not
        // mean a point has been stored yet.
        if (addGotoPointOnScreen(x, y)) {
            refreshObjectsOnMap(false);
            result = true;
        }

        return result;
    }

    public boolean checkIfNewObjectCanBeAdded() {
        boolean result = true;

        // With the limit of 3, a fourth object is refused once three exist. The warning toast is
        // posted to the main looper, so this check can also run off the main thread.
        if (gotoObjectService.getAllObjectsCount() >= getMaxGotoObjectsLimit()) {
            Handler h = new Handler(mapComponent.getAppContext().getMainLooper());
            h.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(mapComponent.getAppContext(), R.string.goto_point_tool_warning_cannot_add_more_points, Toast.LENGTH_LONG).show();
                }
            });

            result = false;
        }

        return result;
    }

    private boolean addGotoPointFromMap(MapPoint point, int srid, boolean selectNewPoint) {
        boolean result = false;

        // A null point is a caller error and throws. When the limit is reached, the goto list
        // dialog is requested instead of the edit dialog and false is returned.
        if (point != null) {
            if (!checkIfNewObjectCanBeAdded()) {
                MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent("goto:showGotoListDialog"));
            } else {

                Intent showEditDialog = new Intent("goto:showEditDialog");
                showEditDialog.putExtra("NEW_POINT_KEY", point);
                showEditDialog.putExtra("NEW_POINT_SRID_KEY", srid);
                showEditDialog.putExtra("SELECT_NEW_OBJECT_KEY", selectNewPoint);

                MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(showEditDialog);

                result = true;
            }
        } else {
            throw new IllegalArgumentException("Map location cannot be a null reference.");
        }

        return result;
    }

    private boolean addGotoPointOnScreen(float x, float y) {
        MapPoint point = mapComponent.getMapViewSettings().mapCoordsFromScreenCoords(x, y);
        // A tap is converted to map coordinates, so the point is tagged with the currently
        // selected map CRS, and the new point is requested to be selected.
        return addGotoPointFromMap(point, AppProperties.getInstance().getSelectedMapCrs(), true);
    }

    public void addGotoObject(String tableName, long pkuid, MLasGotoObjectType type, boolean selectNewObject) {

        // Uses the same limit check as points; the table name, primary key and type travel as
        // extras so that the edit dialog can identify the database object.
        if (!checkIfNewObjectCanBeAdded()) {
            MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent("goto:showGotoListDialog"));

        } else {

            Intent showEditDialog = new Intent("goto:showEditDialog");
            showEditDialog.putExtra("objectTable", tableName);
            showEditDialog.putExtra("objectPkuid", pkuid);
            showEditDialog.putExtra("SELECT_NEW_OBJECT_KEY", selectNewObject);
            showEditDialog.putExtra("objectType", type);

            MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(showEditDialog);
        }
    }

    public void addGotoPoint(Point realCoords, String description, Integer newGotoObjectNumber, boolean selectNewPoint) {

        Date createDate = new Date();

        // The SRID is read from the geometry itself. After the insert, the refresh has
        // zoom-to-active set, so the map moves to the new object.
        MLasGotoObject newPoint = gotoObjectService.insertPoint(
                realCoords,
                realCoords.getSRID(),
                description,
                createDate,
                true,
                newGotoObjectNumber);

        if (selectNewPoint) {
            setSelection(new MLasGotoObjectSelection(newPoint.gotoObjectId, MLasGotoObjectType.POINT));
        }

        refreshObjectsOnMap(true);
    }

    public void addGotoObjectFromDb(MLasGotoObjectType type, String tableName, long pkuid, String description,
            Integer newGotoObjectNumber, boolean selectNewObject) {

        Date createDate = new Date();
        MLasGotoObject newObj = gotoObjectService.insertNewGotoObject(
                type, tableName, pkuid,
                description,
                createDate,
                true,
                newGotoObjectNumber);

        if (selectNewObject) {
            // The selection uses the stored object's own type rather than assuming a point.
            setSelection(new MLasGotoObjectSelection(newObj.gotoObjectId, newObj.type));
        }

        refreshObjectsOnMap(true);
    }

    public int getVisibleObjectCount() {
        return gotoObjectService != null
            ? gotoObjectService.getVisibleObjectsCount() : 0;
    }

    public void setObjectDescription(MLasGotoObjectType type, int goToObjectId, String description) {

        gotoObjectService.updateObjectDescription(type, goToObjectId, description);
        refreshObjectsOnMap(false);
        invalidateMapView();
    }

    public void removeAllObjects() {
        gotoObjectService.deleteAllObjects();
        selection = null;
        refreshObjectsOnMap(false);
    }


    public boolean removeObject(MLasGotoObjectSelection objectToRemove) {
        // The selection is cleared through setSelection before deleting, so the service's selected
        // id is reset too; the method always returns true.
        if (selection != null && selection.equals(objectToRemove)) {
            setSelection(null);
        }
        gotoObjectService.deleteObject(objectToRemove);
        refreshObjectsOnMap(false);
        return true;
    }

    public MLasGotoObject findGotoObject(MLasGotoObjectSelection selectedObject) {
        return gotoObjectService.findObjectById(selectedObject);
    }


    public void setSelection(MLasGotoObjectSelection selectedObject) {
        // Acts only when the selection really changes: from null to an object, or from an object
        // to anything not equal to it, including null. Re-selecting the current object, or
        // clearing an empty selection, does nothing and sends no refresh.
        if (selection == null && selectedObject != null ||
                selection != null && !selection.equals(selectedObject)) {
            gotoObjectService.setSelectedObjectId(selectedObject);
            selection = selectedObject;

            if (selection != null) {
                MLasGotoObject object = findGotoObject(selection);
                if (object != null) {
                    // Selecting a hidden object makes it visible; passing true to
                    // setObjectVisibility cannot clear the selection just set.
                    if (!object.visible) {
                        setObjectVisibility(selectedObject, true);
                    }
                }
            }

            refreshObjectsOnMap(false);
        }
    }

    public void setObjectVisibility(MLasGotoObjectSelection selectedObject, boolean visible) {
        // Hiding the selected object deselects it in both the service and this cache; showing an
        // object leaves the selection untouched.
        if (!visible && selection != null && selection.equals(selectedObject)) {
            gotoObjectService.setSelectedObjectId(null);
            selection = null;
        }
        gotoObjectService.updateObjectVisible(selectedObject, visible);
        refreshObjectsOnMap(false);
        invalidateMapView();
    }

    public boolean addRealCoords(int srid, double x, double y) {
        MapPoint point = new MapPoint(x, y);

        // Unlike a tap, a point given in real coordinates keeps the caller's SRID and is not
        // requested to be selected.
        return addGotoPointFromMap(point, srid, false);
    }

    public int getGotoObjectsCount() {
        return gotoObjectService.getAllObjectsCount();
    }

    public void setAllObjectsVisibility(boolean visible) {
        gotoObjectService.updateAllObjectsVisible(visible);
        // Hiding every object also drops the selection; showing every object leaves it unchanged.
        if (!visible) {
            gotoObjectService.setSelectedObjectId(null);
            selection = null;
        }
        refreshObjectsOnMap(false);
        invalidateMapView();
    }
}
