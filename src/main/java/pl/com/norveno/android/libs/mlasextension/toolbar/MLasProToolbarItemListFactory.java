/*
 * Supplies the toolbar item lists for the map view, choosing a reduced set when the map type is 2
 * and a full set otherwise. getMapToolbarItems with a section hands off to the map-tool list or
 * the forest-tool list, while getContextToolbarItems serves the context toolbar. Every call builds
 * fresh item instances, so no item object is shared between lists or between calls.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pl.com.norveno.android.libs.mlas.toolbar.ExtentPickerToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.GotoPointToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.MeasureAreaToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.MeasureLineToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItemListFactory;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarViewSection;
import pl.com.norveno.android.libs.mlas.toolbar.ZoomToFullExtentToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ZoomToOneKmExtentToolbarItem;

public class MLasProToolbarItemListFactory extends ToolbarItemListFactory {

	/**
	 * Shared instance; the protected constructor leaves creation to this class, its package and
	 * subclasses.
	 */
	public final static MLasProToolbarItemListFactory INSTANCE = new MLasProToolbarItemListFactory();

	protected MLasProToolbarItemListFactory() {
		// do nothing
	}

	@Override
	public List<ToolbarItem> getContextToolbarItems(int mapType) {
		// map type 2 is the raster map
		if (2 == mapType) {
			// singletonList cannot be changed and the Arrays.asList lists in this class are
			// fixed-size, so a caller must copy a list before adding or removing items.
			return Collections.<ToolbarItem>singletonList(new ZoomToOneKmExtentToolbarItem());
		}
		else {
			return Arrays.<ToolbarItem>asList(new MeasureLineToolbarItem(), new MeasureAreaToolbarItem(), new MLasProForestInfoToolbarItem(),
					new ObjectIdentificationToolbarItem(), new GotoPointToolbarItem(), new ZoomToOneKmExtentToolbarItem());
		}
	}

	@Override
	public List<ToolbarItem> getMapToolbarItems(int mapType, final ToolbarViewSection toolbarSection) {
		// Starts as an empty mutable list, which is what comes back for a null section or for a
		// section matched by neither case.
		List<ToolbarItem> result = new ArrayList<>();

		if(toolbarSection != null)
		switch (toolbarSection) {
			case MAP_TOOLS:
				result = getMapToolbarItems(mapType);
				break;
			case FOREST_TOOLS:
				result = getForestToolbarItems(mapType);
				break;
		}

		return result;
	}

	@Override
	protected List<ToolbarItem> getMapToolbarItems(int mapType) {
		List<ToolbarItem> result;

		if (2 == mapType) {
			// Raster maps only offer extent picking and zooming to the full extent.
			result = Arrays.<ToolbarItem>asList(new ExtentPickerToolbarItem(), new ZoomToFullExtentToolbarItem());
		} else {
			result = Arrays.<ToolbarItem>asList(new MLasProMeasurementToolbarItem(), new MLasProCoordToolbarItem(),
					new MeasureLineToolbarItem(), new MeasureAreaToolbarItem(), new GotoPointToolbarItem(),
					new ObjectIdentificationToolbarItem(),
					new ZoomToFullExtentToolbarItem()
					);
		}

		return result;
	}

	@Override
	protected List<ToolbarItem> getForestToolbarItems(int mapType) {
		List<ToolbarItem> result;

		if (2 == mapType) {
			// No forest tools for raster maps; the caller gets an empty list rather than null.
			result = new ArrayList<>();
		} else {
			result = Arrays.<ToolbarItem>asList(new MLasProForestInfoToolbarItem(),
					new MLasProAddressForestSearchToolbarItem(),
					new MLasProForestInfoSearchToolbarItem(), new SearchToolbarItem(), new MLasProStorageListToolbarItem(),
					new MLasProNotesListToolbarItem());
		}

		return result;
	}
}
