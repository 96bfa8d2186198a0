package pl.com.norveno.android.mapview.maptools;

/**
 * A short tool that moves or zooms the map (pan, scroll, zoom).
 */
public interface NavigationMapTool extends MapTool {

	MapToolType getToolType();

	DrawMapInBackgroundMode getDrawMapInBackgroundMode();

	/** Whether the tile tasks are paused while the tool runs. */
	boolean shouldPauseTasksBeforeExecution();
}
