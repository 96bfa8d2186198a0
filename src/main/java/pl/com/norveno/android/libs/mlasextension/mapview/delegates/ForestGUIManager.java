/*
 * Turns forest broadcast events into map tools, dialogs and activity launches. The constructor
 * registers one receiver on the map component's local broadcast manager for seven ForestEvents
 * actions, and recycle unregisters it. The receiver routes each action to a map tool, a dialog
 * fragment, a list activity started for a result, or the subarea search flow. That flow first
 * offers options on an existing selection when one exists. Otherwise it goes straight to the
 * search-type dialog, whose choice starts ForestInfoSearchActivity with the search type and the
 * way new results combine with the current selection.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.delegates;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;

import java.util.Arrays;

import pl.com.jalrovia.AllNotes;
import pl.com.zalneren.StorageList;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro.activities.MLasProMainActivity;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.adressforestsearch.AdressForestSearchDialog;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.mapview.commons.ForestEvents;
import pl.com.norveno.android.libs.mlasextension.maptools.MLasProForestInfoTool;
import pl.com.norveno.android.libs.mlasextension.maptools.SubareaInfoSearchResultHandler;
import pl.com.norveno.android.libs.mlasextension.toolbar.MLasCoordinatesMapTool;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;

public class ForestGUIManager implements Recyclable {

	/**
	 * Request codes for the notes and storage list activities. Together with the code 101 used for
	 * the forest info search, they let the hosting activity tell the results apart.
	 */
	public static final int NOTE_SHOW_MAP_POSITION = 102;
	public static final int STORAGE_SHOW_MAP_POSITION = 103;

	/**
	 * Set only by recycle, after the receiver has been unregistered.
	 */
	private boolean recycled = false;

	private final MapViewBase mapViewBase;
	private final MapComponent mapComponent;

	public ForestGUIManager(MapViewBase mv, MapComponent mc) {
		mapViewBase = mv;
		mapComponent = mc;

		// Only these seven actions reach the receiver. Other ForestEvents actions, such as the
		// object-removal or addressing ones, are not handled here.
		IntentFilter filter = new IntentFilter(
				ForestEvents.ACTION_START_FOREST_INFO);
		filter.addAction(ForestEvents.ACTION_FOREST_SEARCH);
		filter.addAction(ForestEvents.ACTION_FOREST_SEARCH_BY_ADDRESS);
		filter.addAction(ForestEvents.ACTION_START_NOTES_LIST);
		filter.addAction(ForestEvents.ACTION_START_STORAGE_LIST);
		filter.addAction(ForestEvents.ACTION_REMOVE_SELECTION);
		filter.addAction(ForestEvents.ACTION_START_COORDINATE_TOOL);

		mc.getLocalBroadcastManager().registerReceiver(forestEventReceiver,
				filter);
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	@Override
	public void recycle() {
		mapComponent.getLocalBroadcastManager().unregisterReceiver(
				forestEventReceiver);
		recycled = true;
	}

	private BroadcastReceiver forestEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The prefix check is a cheap first filter. Each branch below still compares the full
			// action, and an action that matches none of them is ignored.
			if (intent.getAction().startsWith(ForestEvents.FORREST_PREFIX)) {
				if (ForestEvents.ACTION_START_FOREST_INFO
						.equals(intent.getAction())) {
					// The tool is executed before it is given the screen point, so the info query
					// runs against an active tool. Without the point extra, the tool is created
					// with false and only activated.
					if (intent.hasExtra("centerPoint")) {
						MLasProForestInfoTool forestInfoTool = new MLasProForestInfoTool(
								true);
						mapViewBase.executeCustomTool(forestInfoTool);
						PointF centerPoint = intent
								.getParcelableExtra("centerPoint");
						forestInfoTool.showScreenPositionInfo(
								centerPoint.x, centerPoint.y);
					} else {
						MLasProForestInfoTool forestInfoTool = new MLasProForestInfoTool(
								false);
						mapViewBase.executeCustomTool(forestInfoTool);
					}
				} else if (ForestEvents.ACTION_FOREST_SEARCH_BY_ADDRESS
						.equals(intent.getAction())) {
					AdressForestSearchDialog forestSearchDlg = new AdressForestSearchDialog();
					MapView mapView = (MapView) mapViewBase;
					// The cast requires the view to be a MapView. The dialog is attached as a
					// fragment under its TAG.
					if (mapView == null) {
						throw new IllegalStateException(
								"MapView cannot be null reference.");
					}
					FragmentTransaction trans = mapView.getFragmentManager()
							.beginTransaction();
					trans.add(forestSearchDlg, AdressForestSearchDialog.TAG);
					// commitAllowingStateLoss lets the dialog be added even if the activity has
					// already saved its state, where a plain commit would throw.
					trans.commitAllowingStateLoss();

				} else if (ForestEvents.ACTION_START_NOTES_LIST
						.equals(intent.getAction())) {
					Intent notes = new Intent(mapComponent.getAppContext(),
							AllNotes.class);
					// Both list activities receive the vector database path under "dbPath". The
					// host activity must handle their results by these request codes.
					notes.putExtra("dbPath",
							AppProperties.getInstance()
									.getVectorDbPath());
					((Activity) mapViewBase.getContext())
							.startActivityForResult(notes,
									ForestGUIManager.NOTE_SHOW_MAP_POSITION);
				} else if (ForestEvents.ACTION_START_STORAGE_LIST
						.equals(intent.getAction())) {
					Intent storage = new Intent(mapComponent.getAppContext(),
							StorageList.class);
					storage.putExtra("dbPath",
							AppProperties.getInstance()
									.getVectorDbPath());
					((Activity) mapViewBase.getContext())
							.startActivityForResult(storage,
									ForestGUIManager.STORAGE_SHOW_MAP_POSITION);
				} else if (ForestEvents.ACTION_FOREST_SEARCH
						.equals(intent.getAction())) {
					// Start forest search
					MLasProMainActivity mainExtActivity = (MLasProMainActivity) mapViewBase
							.getContext();
					SubareaInfoSearchResultHandler subareaSearchHandler = mainExtActivity
							.getSubareaSearchResultHandler();
					// If an earlier search left a selection, the user gets a menu of actions on
					// it. With no selection, a fresh search dialog in NEW mode opens directly.
					if (subareaSearchHandler.getLastSearchSelectionId() != null) {
						showSubareaInfoSearchOptions(mainExtActivity,
								subareaSearchHandler, mapComponent);
					} else {
						showSubareaInfoSearchDialog(mainExtActivity,
								ForestInfoSearchActivity.SearchResult.NEW);
					}
				} else if (ForestEvents.ACTION_REMOVE_SELECTION
						.equals(intent.getAction())) {
					MLasProMainActivity mainExtActivity = (MLasProMainActivity) mapViewBase
							.getContext();
					SubareaInfoSearchResultHandler subareaSearchHandler = mainExtActivity
							.getSubareaSearchResultHandler();
					// Both the handler's remembered selection and the drawn selection layer are
					// cleared, so neither is left pointing at a selection the other no longer
					// shows.
					subareaSearchHandler.clearLastSearchSelection();
					mapComponent.getSelectionLayerManager().clearSelection();

				} else if (ForestEvents.ACTION_START_COORDINATE_TOOL
						.equals(intent.getAction())) {
					MLasCoordinatesMapTool coordinatesMapTool = new MLasCoordinatesMapTool();
					mapViewBase.executeCustomTool(coordinatesMapTool);
					// The tool is executed first and then given the touch point when the broadcast
					// carried one.
					if (intent.hasExtra("centerPoint")) {
						PointF centerPoint = intent
								.getParcelableExtra("centerPoint");
						coordinatesMapTool.setTouchPoint(
								centerPoint.x, centerPoint.y);
					}
				}
			}
		}
	};

	/**
	 * The order here is part of the contract. The search dialog maps a clicked index to
	 * SearchType.values()[which], so the items must follow the first nine SearchType constants in
	 * declaration order. For example, item 0 must be SEARCH_SUBAREA.
	 */
	private ActionItem[] getAvailableSearchTypes(Context ctx) {
		return new ActionItem[] {
				new ActionItem(
						R.drawable.forestinfo_icon_inventory,
						ResourcesHelper.getStringForEnum(
								ctx,
								ForestInfoSearchActivity.SearchType.SEARCH_SUBAREA)),
				new ActionItem(
						R.drawable.forestinfo_icon_parcel,
						ResourcesHelper.getStringForEnum(
								ctx,
								ForestInfoSearchActivity.SearchType.SEARCH_PARCEL)),
				new ActionItem(
						R.drawable.forestinfo_icon_plan_system,
						ResourcesHelper.getStringForEnum(
								ctx,
								ForestInfoSearchActivity.SearchType.SEARCH_PLANSYSTEM)),
				new ActionItem(
						R.drawable.forestinfo_icon_wood_stock,
						ResourcesHelper.getStringForEnum(
								ctx,
								ForestInfoSearchActivity.SearchType.SEARCH_WOODSTOCK)),
				new ActionItem(
						R.drawable.forestinfo_icon_plan_project,
						ResourcesHelper.getStringForEnum(
								ctx,
								ForestInfoSearchActivity.SearchType.SEARCH_PLANPROJECT)),
				new ActionItem(
						R.drawable.forestinfo_icon_work,
						ResourcesHelper.getStringForEnum(
								ctx,
								ForestInfoSearchActivity.SearchType.SEARCH_WORK)),
				new ActionItem(
						R.drawable.forestinfo_icon_zlec,
						ResourcesHelper.getStringForEnum(
								ctx,
								ForestInfoSearchActivity.SearchType.SEARCH_ZLEC)),
				new ActionItem(
						R.drawable.forestinfo_icon_zest,
						ResourcesHelper.getStringForEnum(
								ctx,
								ForestInfoSearchActivity.SearchType.SEARCH_ZEST)),
				new ActionItem(
						R.drawable.forestinfo_icon_szac,
						ResourcesHelper.getStringForEnum(
								ctx,
								ForestInfoSearchActivity.SearchType.SEARCH_SZAC)) };
	}

	private void showSubareaInfoSearchOptions(final Context context,
			final SubareaInfoSearchResultHandler subareaSearchHandler,
			final MapComponent mapComponent) {
		// The position of each item in this array is the index that the click switch below
		// handles, from 0 (show result table) to 6 (subtract results). Reordering the array
		// without changing the switch runs the wrong action.
		ActionItem[] actionItems = new ActionItem[] {
				new ActionItem(
						R.drawable.forestinfo_resulttable_on,
						context.getString(R.string.subarea_info_search_option_show_table)),
				new ActionItem(
						pl.com.jalrovia.R.drawable.zoom_to_selection,
						context.getString(R.string.subarea_info_search_option_show_selection)),
				new ActionItem(
						R.drawable.remove_selection,
						context.getString(R.string.subarea_info_search_option_remove_selection)),
				new ActionItem(
						pl.com.norveno.android.libs.mlas.R.drawable.new_search,
						context.getString(R.string.subarea_info_search_option_new_search)),
				new ActionItem(
						R.drawable.search_in_selection,
						context.getString(R.string.subarea_info_search_option_intersect_results)),
				new ActionItem(
						R.drawable.add_to_selection,
						context.getString(R.string.subarea_info_search_option_append_results)),
				new ActionItem(
						R.drawable.remove_from_selection,
						context.getString(R.string.subarea_info_search_option_remove_results)) };
		ActionItemAdapter adapter = new ActionItemAdapter(context,
				Arrays.asList(actionItems),
				pl.com.norveno.android.apps.mlaspro.R.dimen.map_button_size_forced_small, null);
		// set onclick.
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.subarea_info_search_toolbar_title)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Indexes 3 to 6 all reopen the search-type dialog and differ only in how
						// the new results combine with the current selection: NEW, INTERSECT,
						// APPEND or SUBSTRACT.
						switch (which) {
						case 0:
							showRecentSearchInfoResults(subareaSearchHandler);
							break;
						case 1:
							showSelectionOnMap(mapComponent);
							break;
						case 2:
							removeSelection(subareaSearchHandler, mapComponent);
							break;
						case 3:
							showSubareaInfoSearchDialog(context, ForestInfoSearchActivity.SearchResult.NEW);
							break;
						case 4:
							showSubareaInfoSearchDialog(context, ForestInfoSearchActivity.SearchResult.INTERSECT);
							break;
						case 5:
							showSubareaInfoSearchDialog(context, ForestInfoSearchActivity.SearchResult.APPEND);
							break;
						case 6:
							showSubareaInfoSearchDialog(context, ForestInfoSearchActivity.SearchResult.SUBSTRACT);
							break;
						}
					}
				}).setNeutralButton(pl.com.norveno.android.libs.R.string.close, null).create();
		dialog.setCanceledOnTouchOutside(true);
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog.show();
	}

	/**
	 * Does nothing when the selection has no extent, for example after it has been cleared.
	 * Otherwise the map is fitted to that extent and redrawn.
	 */
	private void showSelectionOnMap(MapComponent mapComponent) {
		SelectionLayerManager selectionManager = mapComponent
				.getSelectionLayerManager();
		MapExtent selectionExtent = selectionManager.getSelectionExtent();
		if (selectionExtent != null) {
			mapComponent.setMapExtent(selectionExtent, -1.0);
			if (mapComponent.getGpsComponent().isLocalizationEnabled()) {
				// disable tracking so the selection stays visible
				mapComponent.getGpsComponent().setTrackingEnabled(false);
			}
			mapComponent.invalidateMapView();
		}
	}

	private void showRecentSearchInfoResults(
			SubareaInfoSearchResultHandler subareaSearchHandler) {
		subareaSearchHandler.showLastSubareaSearchResults();
	}

	private void removeSelection(
			SubareaInfoSearchResultHandler subareaSearchHandler,
			MapComponent mapComponent) {
		subareaSearchHandler.clearLastSearchSelection();
		mapComponent.getSelectionLayerManager().clearSelection();
	}

	/**
	 * The chosen searchResult is captured by the click listener and passed through unchanged to
	 * startSubareaSearchForType.
	 */
	private void showSubareaInfoSearchDialog(final Context context,
			final ForestInfoSearchActivity.SearchResult searchResult) {
		ActionItemAdapter adapter = new ActionItemAdapter(context,
				Arrays.asList(getAvailableSearchTypes(context)),
				pl.com.norveno.android.apps.mlaspro.R.dimen.map_button_size_forced_small, null);
		// set onclick.
		AlertDialog searchStartDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.title_forest_info_search)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					// The index of the tapped row is turned into a SearchType by enum ordinal,
					// which is why getAvailableSearchTypes must keep the enum's order.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// start search of selected type
						startSubareaSearchForType(context,
								ForestInfoSearchActivity.SearchType.values()[which]
										.toString(), searchResult);
					}
				}).setCancelable(true)
				.setNeutralButton(pl.com.norveno.android.libs.R.string.close, null).create();
		searchStartDialog.setCanceledOnTouchOutside(true);
		searchStartDialog.show();
	}

	private void startSubareaSearchForType(Context context,
			String searchTypeString, ForestInfoSearchActivity.SearchResult searchResult) {
		Intent intent = new Intent(context, ForestInfoSearchActivity.class);
		// The search activity gets the default database path, the search type name and the result
		// mode name as string extras.
		String dbPath = AMLDatabase.getDbPathDefault();
		intent.putExtra("key_db_path", dbPath);
		intent.putExtra("forest_info_search_type",
				searchTypeString);
		intent.putExtra("forest_info_search_result",
				searchResult.toString());
		MLasProMainActivity mainExtActivity = (MLasProMainActivity) context;
		// The last selection id is sent only when a handler exists and holds an id, so that
		// intersect, append and subtract modes know which selection to combine with. Without it,
		// the extra is left out.
		if (mainExtActivity.getSubareaSearchResultHandler() != null
				&& mainExtActivity.getSubareaSearchResultHandler()
						.getLastSearchSelectionId() != null) {
			intent.putExtra("key_last_selection_id",
					mainExtActivity.getSubareaSearchResultHandler()
							.getLastSearchSelectionId().longValue());
		}

		// The context must be the main activity, which receives this search's result under request
		// code 101.
		mainExtActivity.startActivityForResult(intent, 101);
	}

}
