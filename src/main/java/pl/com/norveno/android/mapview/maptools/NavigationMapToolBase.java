/*
 * Base for navigation map tools that keeps the tool type and writes it to the saved-state Bundle,
 * so a tool rebuilt from that Bundle reports the same type. By default these tools draw the map
 * from the memory cache and ask for tasks to be paused before executing.
 */
package pl.com.norveno.android.mapview.maptools;

import android.os.Bundle;

public abstract class NavigationMapToolBase extends MapToolBase implements NavigationMapTool
{
	private final static String TOOL_TYPE_KEY = "navToolType";

	private final MapToolType toolType;

	protected NavigationMapToolBase(MapToolType toolType) {
		this.toolType = toolType;
	}
	
	/**
	 * Expects a Bundle written by onSaveInstanceState; a missing or unknown type string makes
	 * valueOf throw.
	 */
	protected NavigationMapToolBase(Bundle inState) {
		super(inState);
		this.toolType = MapToolType.valueOf(inState.getString(TOOL_TYPE_KEY));
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		outBundle.putString(TOOL_TYPE_KEY, toolType.toString());
	}

	@Override
	public DrawMapInBackgroundMode getDrawMapInBackgroundMode() {
		return DrawMapInBackgroundMode.DRAW_FROM_MEM_CACHE;
	}

	@Override
	public final MapToolType getToolType() {
		return toolType;
	}

	@Override
	public boolean shouldPauseTasksBeforeExecution() {
		return true;
	}

}
