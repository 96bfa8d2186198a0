/*
 * Static helpers that open the dialogs for managing goto points and objects from a map view. The
 * edit, new-point and new-object dialogs are all one dialog fragment class, set up for each case
 * and added through a fragment transaction under a shared tag. The options dialog lists four
 * actions for one object. It sends them to the component's selection and visibility setters, or
 * back into the edit and remove helpers. Removal asks for confirmation, then removes the object
 * and broadcasts a request to refresh the goto list. The helpers that look an object up return
 * without a dialog when the component does not find it.
 */
package pl.com.norveno.android.mapview.delegates;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.gotoobjects.GotoObjectEditDescriptionDialog;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

public class GotoPointDialogs {
	
	@SuppressWarnings("unused")
	private static final String TAG = GotoPointDialogs.class.getSimpleName();
	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;
	
	/**
	 * Pokazuje okno dialogowe do edycji opisu punktu/obiektu docelowego
	 * 
	 * @param gotoPointComponent komponent obiektu docelowego
	 * @param fm menedzer fragmentow
	 * @param type typ punktu/obiektu docelowego
	 * @param uid UID punktu/obiektu docelowego
	 * @return true jesli udalo sie wyswietlic okno, false gdy nie znaleziono punktu
	 */
	public static boolean showEditObjectDescriptionDialog(final GotoObjectMapComponent gotoPointComponent, final FragmentManager fm, final MLasGotoObjectType type, final int uid) {
		// The lookup key combines the uid with the type.
		MLasGotoObject gotoPoint = gotoPointComponent.findGotoObject(new MLasGotoObjectSelection(uid, type));
		if (gotoPoint == null) {
			return false;
		}
		final GotoObjectEditDescriptionDialog dialog = new GotoObjectEditDescriptionDialog();
		// The dialog receives the type, the uid and the current description, so it opens on the
		// existing text.
		dialog.setUpdateParams(type, uid, gotoPoint.description);
		final FragmentTransaction trans = fm.beginTransaction();
		trans.add(dialog, GotoObjectEditDescriptionDialog.TAG);
		// commitAllowingStateLoss lets this run even after the activity state has been saved, at
		// the cost of losing the transaction if the activity is later restored.
		trans.commitAllowingStateLoss();
		// True means only that the dialog was found and its transaction committed; the fragment is
		// added asynchronously.
		return true;
	}
	
	public static void showNewPointDialog(final FragmentManager fm, final MapPoint mapPoint, final int mapSrid, boolean enabled) {
		final FragmentTransaction trans = fm.beginTransaction();
		final GotoObjectEditDescriptionDialog dialog = new GotoObjectEditDescriptionDialog();
		// The point is passed together with the SRID of the map it was picked on.
		dialog.setupAddNewPoint(mapPoint, mapSrid, enabled);
		trans.add(dialog, GotoObjectEditDescriptionDialog.TAG);
		trans.commitAllowingStateLoss();
	}
	
	public static void showNewObjectDialog(final FragmentManager fm, MLasGotoObjectType type, String key, long value, boolean enabled) {
		final FragmentTransaction trans = fm.beginTransaction();
		final GotoObjectEditDescriptionDialog dialog = new GotoObjectEditDescriptionDialog();
		// A new object is identified by a type, a key and a numeric value rather than by a map
		// point.
		dialog.setupAddNewObject(type, key, value, enabled);
		trans.add(dialog, GotoObjectEditDescriptionDialog.TAG);
		trans.commitAllowingStateLoss();
	}
	
	public static boolean showRemovePointDialog(final GotoObjectMapComponent gotoPointComponent, final MapView mapView, final int pointId, final MLasGotoObjectType type) {
		// The lookup happens before the dialog is built so the description can appear in the
		// question. An unknown object yields false and no dialog.
		final MLasGotoObject gotoPoint = gotoPointComponent.findGotoObject(new MLasGotoObjectSelection(pointId, type));
		if (gotoPoint == null) {
			return false;
		}
		
		Context context = mapView.getContext();

		// The description is inserted into the format string and the result is parsed as HTML, so
		// markup in the string resource is rendered in the message.
		final String message = String.format(context.getString(R.string.goto_point_tool_question_remove_point_format), gotoPoint.description);
		
		final AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(R.string.goto_point_tool_question_remove_title)
			.setMessage(Html.fromHtml(message))
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
		    	@Override
				public void onClick(DialogInterface dialog, int which) {
					// Removal uses a fresh selection built from the captured id and type, not the
					// looked-up gotoPoint instance.
					gotoPointComponent.removeObject(new MLasGotoObjectSelection(pointId, type));
					// Receivers registered on the map component's local broadcast manager get this
					// action and can reload their goto lists after the removal.
					mapView.getMapComponent().getLocalBroadcastManager().sendBroadcast(new Intent("goto:refreshGotoList"));
				}
			})
			.create()
		;
    	// Touching outside closes the question without removing anything, the same as cancel.
    	dialog.setCanceledOnTouchOutside(true);
    	dialog.show();
    	return true;
	}
	
	/**
	 * Pokazuje okno dialogowe opcji punktu
	 * 
	 * @param gotoPointComponent komponent obiektu docelowego
	 * @param mapView widok mapy
	 * @param pointId UID punktu/obiektu docelowego
	 * @param type typ punktu/obiektu docelowego
	 */
	public static void showPointOptionsDialog(final GotoObjectMapComponent gotoPointComponent, final MapView mapView, final int pointId, final MLasGotoObjectType type) {

		final Context context = mapView.getContext();

		// The current selection is read once, when the dialog is built.
		MLasGotoObjectSelection selection = gotoPointComponent.getSelection();
		
		// The object counts as selected only when both id and type match; a null selection means
		// nothing is selected.
		final boolean isPointSelected = selection != null && NumberUtils.equals(selection.id, pointId) && selection.type.equals(type);

		final MLasGotoObject gotoPoint = gotoPointComponent.findGotoObject(new MLasGotoObjectSelection(pointId, type));
		if (gotoPoint == null) {
			return;
		}
		
		// The order of this list sets the which indexes in the click handler: 0 toggles the goto
		// target, 1 changes the description, 2 hides and 3 removes. Reordering the items means
		// updating both places.
		List<ActionItem> actionItems = new ArrayList<ActionItem>();
		
		// Ustaw jako docelowy
		if (isPointSelected) {
			// Item 0 offers deactivation when this object is already the goto target and
			// activation otherwise, each with a matching icon.
			Drawable dDeactivate = context.getResources().getDrawable(R.drawable.ic_navigation_black_off);
			// Drawable icons get the default icon opacity from resources.
			dDeactivate.setAlpha(context.getResources().getInteger(R.integer.default_icon_opacity));
			ActionItem activateGoto = new ActionItem(dDeactivate, context.getString(R.string.goto_point_tool_point_option_deactivate_goto));
			actionItems.add(activateGoto);
		} else {
			Drawable dActivate = context.getResources().getDrawable(R.drawable.ic_navigation_black);
			dActivate.setAlpha(context.getResources().getInteger(R.integer.default_icon_opacity));
			ActionItem activateGoto = new ActionItem(dActivate, context.getString(R.string.goto_point_tool_point_option_set_selected));
			actionItems.add(activateGoto);
		}
		
		// Zmien opis
		actionItems.add(
				new ActionItem(R.drawable.ic_rename, context.getString(R.string.goto_point_tool_point_option_change_description))
		);
		
		// Ukryj
		Drawable dHide = context.getResources().getDrawable(R.drawable.ic_visibility_off_black);
		dHide.setAlpha(context.getResources().getInteger(R.integer.default_icon_opacity));
		actionItems.add(
				new ActionItem(dHide, context.getString(R.string.goto_point_tool_point_option_hide))
		);
		
		// Usun
		actionItems.add(
				new ActionItem(R.drawable.ic_action_discard, context.getString(R.string.goto_point_tool_point_option_remove))
		);
		
		ActionItemAdapter adapter = new ActionItemAdapter(context, actionItems, null, null);

		// The object's description is used as the dialog title.
		final AlertDialog dialog = new AlertDialog.Builder(context)
		        .setTitle(gotoPoint.description)
		        .setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// isPointSelected was captured when the list was built, so item 0 acts on
						// the state the user saw: it clears the selection if the object was the
						// target and selects it otherwise. Changing the description and removing
						// each open a second dialog, while hiding only changes visibility.
						if (which == 0) {
							// Ustaw jako docelowy/anuluj ustawienie punktu jako docelowego
							if (!isPointSelected) {
								gotoPointComponent.setSelection(new MLasGotoObjectSelection(pointId, type));
							} else {
								gotoPointComponent.setSelection(null);
							}
						} else if (which == 1) {
							// Zmien opis
							GotoPointDialogs.showEditObjectDescriptionDialog(gotoPointComponent, mapView.getFragmentManager(), type, pointId);
						} else if (which == 2) {
							// Ukryj
							gotoPointComponent.setObjectVisibility(new MLasGotoObjectSelection(pointId, type), false);
						} else if (which == 3) {
							// Usun
							GotoPointDialogs.showRemovePointDialog(gotoPointComponent, mapView, pointId, type);
						}
					}
		        }).create();

		// As with the removal question, touching outside closes the options without taking any
		// action.
		dialog.setCanceledOnTouchOutside(true);
    	dialog.show();
	}
}
