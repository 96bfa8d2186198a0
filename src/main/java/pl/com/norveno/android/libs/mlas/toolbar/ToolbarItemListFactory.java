/*
 * Builds the lists of toolbar items for the context ring and for the map toolbar's sections,
 * chosen by toolset number. One process-wide instance is set once with registerInstance and read
 * with getInstance. The protected constructor and protected list methods let a subclass be
 * registered to change the lists. Each call creates new item objects.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pl.com.norveno.android.mapview.MapComponent;

public class ToolbarItemListFactory {

	protected ToolbarItemListFactory() {super();}
	
	/**
	 * Not registered automatically; getInstance returns it only after it is passed to
	 * registerInstance.
	 */
	public final static ToolbarItemListFactory DEFAULT_INSTANCE = new ToolbarItemListFactory();
	
	public static final int REGULAR_MAP_TOOLSET = 1;
	public static final int PREVIEW_MAP_TOOLSET = 2;
	
	/**
	 * PREVIEW_MAP_TOOLSET yields only the zoom-to-1-km item. Any other value, not just
	 * REGULAR_MAP_TOOLSET, yields the four regular items. Both lists are fixed-size.
	 */
	public List<ToolbarItem> getContextToolbarItems(int toolbarSet) {
		
		if(PREVIEW_MAP_TOOLSET == toolbarSet) {
			
			return Collections.singletonList(
					(ToolbarItem) new ZoomToOneKmExtentToolbarItem()
			);
			
		}
		else {
			
			return Arrays.asList(
					new MeasureLineToolbarItem(),
					new MeasureAreaToolbarItem(),
					new GotoPointToolbarItem(),
					new ZoomToOneKmExtentToolbarItem()
			);
			
		}
	}
	
	public List<ToolbarItem> getMapToolbarItems(int toolbarSet, ToolbarViewSection section){
		List<ToolbarItem> list=new ArrayList<ToolbarItem>();
		// A null section gives an empty, modifiable list, and so does a section the switch does
		// not handle.
		if(section==null){
			return list;
		} else { switch(section){
		case MAP_TOOLS: 
			list=getMapToolbarItems(toolbarSet); 
			break;
		case FOREST_TOOLS:
			list=getForestToolbarItems(toolbarSet);
			break;
		}
			return list;
		}
	}

	protected List<ToolbarItem> getMapToolbarItems(int toolbarSet) {
		
		if(PREVIEW_MAP_TOOLSET == toolbarSet) {
			
			return Collections.singletonList(
					(ToolbarItem) new ZoomToFullExtentToolbarItem()
			);
			
		}
		else {
			
			return Arrays.asList(
			new MeasureLineToolbarItem(),
			new MeasureAreaToolbarItem(),
			new GotoPointToolbarItem(),
			new ZoomToFullExtentToolbarItem()
			);
			
		}
	}

	protected List<ToolbarItem> getForestToolbarItems(int toolbarSet) {
		
		// Reads the global selection state at call time: with nothing selected the list is empty,
		// otherwise it holds zoom-to-selection and remove-selection.
		boolean empty=MapComponent.getInstance().getSelectionLayerManager().isSelectionEmpty();
		List<ToolbarItem> forestToolList=new ArrayList<ToolbarItem>();
		if(!empty){
			forestToolList=Arrays.asList(
					new ZoomToSelectionToolbarItem(),
					new RemoveSelectionToolbarItem()
					);
		}
		
		return forestToolList;
	
	}
	
	private static ToolbarItemListFactory instance = null;
	
	/**
	 * Returns null until an instance has been registered.
	 */
	public static synchronized ToolbarItemListFactory getInstance() {
		return instance ;
	}
	
	public static synchronized void registerInstance(ToolbarItemListFactory newInstance) {
		// A second registration throws. Registering null leaves the slot empty, so a later call
		// still succeeds.
		if(instance != null) {
			throw new IllegalStateException("Instance cannot be registered twice.");
		}
		instance = newInstance;
	}
	
}
