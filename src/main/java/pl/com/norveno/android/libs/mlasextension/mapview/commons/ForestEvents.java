/*
 * Action names for forest-related map events, sent as local broadcasts and told apart by their
 * text alone. Each constant glues the shared prefix onto a short action name. The map's GUI
 * delegate registers for some of these actions and dispatches on which one arrives.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.commons;

public class ForestEvents
{
	/**
	 * Every action below starts with this prefix. The receiver in ForestGUIManager checks for it
	 * first, before it compares the full action string.
	 */
	public static final String FORREST_PREFIX = "forrest:";

	public static final String ACTION_START_STORAGE_LIST = FORREST_PREFIX + "storageList";
	public static final String ACTION_START_NOTES_LIST = FORREST_PREFIX + "notesList";

	public static final String ACTION_START_INSERT_GROUP_OF_POINTS_TO_UNCHANGED = FORREST_PREFIX
			+ "insertGroupOfPoints";
	public static final String ACTION_START_OBJECT_TO_REMOVE_TOOL = FORREST_PREFIX + "objectToRemove";
	public static final String ACTION_START_OBJECT_TO_REMOVE_TOOL_DIALOG = FORREST_PREFIX + "objectToRemoveDialog";
	public static final String ACTION_FINISH_OBJECT_TO_REMOVE_TOOL_DIALOG = FORREST_PREFIX
			+ "objectToRemoveDialogFinish";

	public static final String ACTION_START_FOREST_ADDRESSING = FORREST_PREFIX + "forestAddressing";
	public static final String ACTION_START_FOREST_ADDRESSING_DIALOG = FORREST_PREFIX + "forestAddressingDialog";

	public static final String ACTION_START_FOREST_INFO = FORREST_PREFIX + "forestInfo";
	public static final String ACTION_FOREST_SEARCH = FORREST_PREFIX + "forestSearch";
	public static final String ACTION_FOREST_SEARCH_BY_ADDRESS = FORREST_PREFIX + "forestSearchByAddress";
	public static final String ACTION_SHOW_SELECTION = FORREST_PREFIX + "showSelection";
	public static final String ACTION_REMOVE_SELECTION = FORREST_PREFIX + "removeSelection";

	public static final String ACTION_START_COORDINATE_TOOL = FORREST_PREFIX + "startCoordinateTool";
}
