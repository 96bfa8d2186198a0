/*
 * A dialog fragment that lists the goto objects held by the map's GotoObjectMapComponent and lets
 * the user add one from typed coordinates or the last GPS fix, show or hide all of them at once,
 * or remove all of them after confirming. onCreateDialog wires the buttons, registers a local
 * broadcast receiver for "goto:refreshGotoList", builds the adapter and starts a background task
 * that scrolls the list to the currently selected object. onDismiss unregisters that receiver and
 * drops the list reference, so a task result that arrives later is ignored. Tapping a row makes
 * that object the component's selection and closes the dialog. The adapter calls
 * refreshAllVisibleButtonState back whenever one object's visibility changes, so the toolbar icon
 * follows the row buttons.
 */
package pl.com.norveno.android.libs.mlas.dialogs.gotoobjects;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectsService;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

public class GotoObjectListDialog extends DialogFragment implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, GotoObjectsListAdapter.GotoListAdapterFeedback {
    public static final String TAG;
    static {
        TAG = GotoObjectListDialog.class.getSimpleName();
    }

    private ImageButton allVisibleButton;
    private LocalBroadcastManager broadcastManager;
    private GotoListBroadcastReceiver broadcastReceiver;

    private GotoObjectMapComponent gotoPointComponent;
    private GotoObjectsListAdapter listAdapter;
    private ListView itemsList;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The receiver is registered on every dialog creation and is unregistered only in
        // onDismiss; each registration must be matched there, or the manager keeps a reference to
        // this fragment.
        broadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplication());
        broadcastReceiver = new GotoListBroadcastReceiver();
        broadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("goto:refreshGotoList"));

        // The component comes from the MapComponent singleton and is shared with the adapter;
        // every add, remove, visibility and selection change in this dialog goes through it.
        gotoPointComponent = MapComponent.getInstance().getMapViewComponents().getComponent(GotoObjectMapComponent.class);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.goto_object_list_dialog, null);

        view.findViewById(R.id.goto_point_list_add_point_coords).setOnClickListener(this);
        view.findViewById(R.id.goto_point_list_add_point_coords).setOnLongClickListener(this);

        allVisibleButton = (ImageButton) view.findViewById(R.id.goto_point_list_visibility_switch);
        allVisibleButton.setOnClickListener(this);
        allVisibleButton.setOnLongClickListener(this);

        view.findViewById(R.id.goto_point_list_remove_all).setOnClickListener(this);
        view.findViewById(R.id.goto_point_list_remove_all).setOnLongClickListener(this);

        builder.setNeutralButton(R.string.close, null);
        builder.setView(view);
        builder.setTitle(R.string.goto_point_list_dialog_title);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        // The adapter constructor already loads the object list and copies the component's current
        // selection for row highlighting.
        listAdapter = new GotoObjectsListAdapter(gotoPointComponent, getActivity(), this);
        itemsList = (ListView) view.findViewById(R.id.goto_objects_list);
        // When the adapter reports zero items, the ListView shows this message view instead of
        // rows.
        itemsList.setEmptyView(view.findViewById(R.id.list_item_empty_message));
        itemsList.setAdapter(listAdapter);
        itemsList.setOnItemClickListener(this);

        // The loader looks up the selected object's position off the UI thread and applies it only
        // if the list still exists.
        new SelectionLoader().execute();

        // This call must stay after listAdapter is assigned, because refreshAllVisibleButtonState
        // also calls listAdapter.refreshObjectsList.
        refreshAllVisibleButtonState();
        return dialog;
    }

    @Override
	public void onDismiss(DialogInterface dialog) {
        // A null itemsList tells SelectionLoader.onPostExecute to skip scrolling when it finishes
        // after the dialog is gone.
        itemsList = null;
        // The null check and reset let a second dismiss pass without unregistering the receiver
        // twice.
        if (broadcastReceiver != null) {
            broadcastManager.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    	super.onDismiss(dialog);
	}

	@Override
    public void refreshAllVisibleButtonState(){
        allVisibleButton.setImageResource(areAllObjectsVisible() ?
                R.drawable.ic_visibility_black :
                R.drawable.ic_visibility_off_black);
        listAdapter.refreshObjectsList();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.goto_point_list_add_point_coords) {
            PopupMenu popupMenu = new PopupMenu(getActivity(), v);
            popupMenu.inflate(R.menu.goto_add_new_options_menu);

            // We need to use reflection to show an icon on the popup menu.
            try {
                // The popup's private mPopup helper is searched for by name, and
                // setForceShowIcon(true) is invoked on it. Any failure is printed and the menu is
                // shown without the forced icons.
                Field[] fields = popupMenu.getClass().getDeclaredFields();
                for (Field field : fields) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popupMenu);
                        Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                        Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                        setForceIcons.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.goto_object_add_from_coords) {
                        showAddPointCoordsDialog();
                    } else if (item.getItemId() == R.id.goto_object_add_from_gps) {
                        addPointFromGpsLocation(getActivity());
                    }
                    // Returning false reports the click as not consumed.
                    return false;
                }
            });

            popupMenu.show();


        } else if (v.getId() == R.id.goto_point_list_visibility_switch) {
            // This toggles from the current state. For example, with 3 objects of which 2 are
            // visible, areAllObjectsVisible is false, so all are made visible; a second tap hides
            // all three. Only the adapter's highlight is cleared here, not the component's
            // selection. An empty list skips the whole step.
            if (listAdapter.getCount() > 0) {
                gotoPointComponent.setAllObjectsVisibility(! areAllObjectsVisible());
                listAdapter.setSelectedObject(null);
                refreshAllVisibleButtonState();
            }
        } else if (v.getId() == R.id.goto_point_list_remove_all) {
            // showRemoveAllPointsDialog checks the component's count again, so this adapter check
            // only avoids the call when no rows are shown.
            if (listAdapter.getCount() > 0) {
                showRemoveAllPointsDialog();
            }
        }
    }



	private void showAddPointCoordsDialog() {
        // Nothing opens when the component refuses another object. commitAllowingStateLoss lets
        // the transaction run even after the activity state is saved, but it would then not be
        // restored.
        if (gotoPointComponent.checkIfNewObjectCanBeAdded()) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            GotoPointAddCoordsDialog addCoordsDialog = new GotoPointAddCoordsDialog();
            transaction.add(addCoordsDialog, GotoPointAddCoordsDialog.TAG);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * The last GPS fix is stored as a WGS84 position, with longitude passed before latitude. A
     * toast explains why nothing was added when localization is off or the packet is missing or
     * invalid.
     */
    private void addPointFromGpsLocation(Context context) {
        GpsMapComponent gpsComponent = MapComponent.getInstance().getGpsComponent();

        if (!gpsComponent.isLocalizationEnabled()) {
            Toast.makeText(context, R.string.goto_point_list_warning_gps_location_is_disabled, Toast.LENGTH_LONG).show();
        } else {
            GpsPacketData gpsPacket = gpsComponent.getLastGpsPacket();
            if (gpsPacket != null && gpsPacket.isValid) {
                gotoPointComponent.addRealCoords(SpatialReferenceSystem.WGS84.srid, gpsPacket.longitude, gpsPacket.latitude);
                listAdapter.refreshObjectsList();
            } else {
                Toast.makeText(context, R.string.goto_point_list_warning_gps_location_packet_is_invalid, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns false without showing anything when the component holds no objects. Returns true
     * once the confirmation is shown, and removal happens only if the user presses the positive
     * button.
     */
    public boolean showRemoveAllPointsDialog() {
        boolean result = true;
        if (gotoPointComponent.getGotoObjectsCount() == 0) {
            result = false;
        } else {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setIcon(R.drawable.ic_action_warning)
            .setTitle(R.string.dialog_title_remove)
            .setMessage(R.string.goto_point_tool_question_remove_all_points)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    gotoPointComponent.removeAllObjects();
                    listAdapter.refreshObjectsList();
                }
            })
            .create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
        return result;
    }

    @Override
    public boolean onLongClick(View v) {
        // The content description doubles as a tooltip. Returning true consumes the long press, so
        // no click follows it.
        Toast.makeText(getActivity(), v.getContentDescription(), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Both counts come from the component, not the adapter, so the result reflects the map's state
     * even before the list is reloaded.
     */
    private boolean areAllObjectsVisible(){
        int visibleCount = gotoPointComponent.getVisibleObjectCount();
        int allCount = gotoPointComponent.getGotoObjectsCount();

        return visibleCount == allCount;
    }

    private class GotoListBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions outside the "goto:" prefix are ignored, and so is every "goto:" action other
            // than the refresh.
            if (!intent.getAction().startsWith("goto:")) {
                return;
            }
            if ("goto:refreshGotoList".equals(intent.getAction())) {
                listAdapter.refreshObjectsList();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The selection is identified by the id and type pair, the same pair the adapter uses for
        // highlighting. dismiss then triggers the cleanup in onDismiss.
        MLasGotoObject selectedObject = (MLasGotoObject) listAdapter.getItem(position);
        gotoPointComponent.setSelection(new MLasGotoObjectSelection(selectedObject.gotoObjectId, selectedObject.type));
        this.dismiss();
    }
    /**
     * Yields the index of the selected object within the service's full object list, or null when
     * nothing is selected or no entry matches.
     */
    private class SelectionLoader extends AsyncTask<Void, Void, Integer>{
	MLasGotoObjectsService gotoService;

	@Override
	protected void onPreExecute() {
	    // The service is fetched on the UI thread before the background work starts.
	    gotoService = MLasGotoObjectsService.getInstance();
	    super.onPreExecute();
	}
	@Override
	protected Integer doInBackground(Void... params) {

            MLasGotoObjectSelection selectedObject = gotoService.getSelectedObjectId();
            if (selectedObject != null) {
        	// The index found here is used directly as the ListView position in onPostExecute.
        	List<MLasGotoObject> allObjects = MLasGotoObjectsService.getAllObjects(-1, true);
        	for (int i=0; i<allObjects.size(); i++) {
		    // An object matches only when both its type and its id are equal; the first match is
		    // returned.
		    if (allObjects.get(i).type.equals(selectedObject.type) && allObjects.get(i).gotoObjectId == selectedObject.id) {
			return i;
		    }
		}

            }
            return null;
	}

	@Override
	protected void onPostExecute(Integer result) {
	    if (result != null && itemsList != null) {
		itemsList.setSelection(result);
	    }
	    super.onPostExecute(result);
	}
    }
}
