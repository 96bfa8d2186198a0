/*
 * Hosts two open/close buttons and a grid of tool items for a map view. The frozen flag, the open
 * section, the single-column flag and the show-titles flag are loaded from AppProperties in the
 * constructor and written back whenever they change, and changes are announced to
 * PropertyChangeListeners. setMapView attaches a touch listener that closes an open toolbar on
 * ACTION_DOWN, and rebuilds the grid from ToolbarItemListFactory items for the current section.
 * Opening a section goes through setOpenedSection, which rebuilds the adapter, updates the buttons
 * and the grid visibility, then fires OpenedSection. recycle detaches from the map view, and
 * setMapView throws after it.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;

public class ToolbarView extends FrameLayout implements Recyclable {
	/**
	 * Property names used as keys in the change events sent to listeners.
	 */
	public static class PropertyName {
		public static final String Frozen = "Frozen"; //$NON-NLS-1$
		public static final String OpenedSection = "OpenedSection"; //$NON-NLS-1$
		public static final String PreferSingleColumn = "PreferSingleColumn"; //$NON-NLS-1$
		public static final String ShowTitles = "ShowTitles"; //$NON-NLS-1$
	}

	private static final boolean DEBUG = false;
	private static final String TAG = ToolbarView.class.getSimpleName();

	/**
	 * Left margin subtracted from the screen width, and spacing added to each column, when fitting
	 * grid columns.
	 */
	private static final int LEFT_SIDE_MARGIN_DIP = 40;
	private static final int HORIZONTAL_SPACING_DIP = 2;

	private final int toolbarBackgroundColor;
	/**
	 * Background given to the open/close buttons while frozen; being null, frozen buttons get no
	 * background drawable.
	 */
	private final Drawable frozenBackgroundDefault = null;

	private final AppProperties appProperties;
	private final PropertyChangeSupport propertyChangeSupport;
	private final ToolbarItemListFactory toolbarItemListFactory;

	private ImageButton forestTools;
	private GridView gridView;
	private ToolbarGridDataAdapter gridDataAdapter;
	private ImageButton mapTools;
	private MapViewBaseWithToolbar mapView = null;
	private ToolbarSettingsDialog settingsDialog = null;

	private boolean frozen;
	private boolean preferSingleColumn = true;
	private boolean recycled = false;
	private boolean showTitles = true;
	private ToolbarViewSection openedSection;

	private final int mapToolsIcon;
	private final int forestToolsIcon;

	private final OnItemAnyClickListener gridViewOnItemClickListener = new OnItemAnyClickListener();

	/**
	 * Consumes only ACTION_DOWN, and only while the toolbar is open and not frozen, so a tap on
	 * the map closes the toolbar and that touch does not reach the map; otherwise it returns false
	 * and the map handles the touch.
	 */
	private final OnTouchListener mapViewOnTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!ToolbarView.this.isFrozen() && ToolbarView.this.isOpened()) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					closeToolbarView();
					return true;
				}

			}
			return false;
		}

	};

	public ToolbarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		int map_menu_ext = pl.com.norveno.android.libs.mlas.R.drawable.map_menu_ext;
		int forest_menu_ext = pl.com.norveno.android.libs.mlas.R.drawable.forest_menu_ext;

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.ToolbarView);

		// A value of -1 means the attribute is absent, so the library drawable is used.
		int customForestIcon = typedArray.getResourceId(R.styleable.ToolbarView_forest_tools_icon, -1);
		int customMapIcon = typedArray.getResourceId(R.styleable.ToolbarView_map_tools_icon, -1);

		mapToolsIcon = customMapIcon != -1 ? customMapIcon : map_menu_ext;
		forestToolsIcon = customForestIcon != -1 ? customForestIcon : forest_menu_ext;
		typedArray.recycle();

		toolbarBackgroundColor = getResources().getColor(R.color.toolbar_background_color);

		appProperties = AppProperties.getInstance();
		propertyChangeSupport = new PropertyChangeSupport(this);
		toolbarItemListFactory = ToolbarItemListFactory.getInstance();

		// These are loaded before initializeView because the button icons, column widths and grid
		// visibility depend on them; mapView is still null here, so a closed toolbar starts with
		// both buttons GONE.
		frozen = appProperties.getToolbarFrozen();
		// A closed toolbar is stored as an empty string, which maps back to null.
		openedSection = ToolbarViewSection.valueOfOrNull(appProperties.getToolbarOpenedSection());
		preferSingleColumn = appProperties.getToolbarPreferSingleColumn();
		showTitles = appProperties.getToolbarShowTitles();
		initializeView();
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public boolean getPreferSingleColumn() {
		return preferSingleColumn;
	}

	public boolean getShowTitles() {
		return showTitles;
	}

	public boolean isFrozen() {
		return frozen;
	}

	/**
	 * A null section means the toolbar is closed.
	 */
	public boolean isOpened() {
		return openedSection != null;
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	@Override
	public void recycle() {
		// Set first, so that rebuildToolbarGridAdapter becomes a no-op and setMapView throws from
		// now on.
		recycled = true;

		if (settingsDialog != null) {
			settingsDialog.dismiss();
		}

		if (mapView != null) {
			mapView.removeOnTouchListener(mapViewOnTouchListener);
			mapView = null;
		}
	}

	/**
	 * A new adapter is built each time, and the grid is empty without a map view; column
	 * properties are recomputed afterwards because the grid width depends on the item count, and
	 * button visibility because hasItemsInSection depends on the map view.
	 */
	public void rebuildToolbarGridAdapter() {
		if (isRecycled()) {
			return;
		}

		List<ToolbarItem> items = mapView == null ? new ArrayList<ToolbarItem>()
				: toolbarItemListFactory.getMapToolbarItems(mapView.getToolbarSet(), openedSection);
		gridDataAdapter = new ToolbarGridDataAdapter(getContext(), items);
		gridView.setAdapter(gridDataAdapter);
		updateGridViewColumnProperties();
		updateOpenCloseButtonsVisibility();
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	public void setMapView(MapViewBaseWithToolbar mapView) {
		if (isRecycled()) {
			throw new IllegalStateException("This operation is forbidden in recycled state."); //$NON-NLS-1$
		}

		// Passing the same instance again does nothing; on a switch the touch listener moves to
		// the new map view, so only that one closes the toolbar.
		if (this.mapView != mapView) {
			if (this.mapView != null) {
				this.mapView.removeOnTouchListener(mapViewOnTouchListener);
			}

			this.mapView = mapView;

			if (this.mapView != null) {
				this.mapView.addOnTouchListener(mapViewOnTouchListener);
			}

			rebuildToolbarGridAdapter();
		}
	}

	public void setPreferSingleColumn(boolean singleColumn) {
		// Acts only on a real change: it persists the value, recomputes columns, redraws the
		// items, then fires the event.
		if (preferSingleColumn != singleColumn) {
			preferSingleColumn = singleColumn;
			appProperties.setToolbarPreferSingleColumn(preferSingleColumn);
			updateGridViewColumnProperties();

			if (gridDataAdapter != null) {
				gridDataAdapter.notifyDataSetChanged();
			}

			// The old value is the negation, since the flag just flipped.
			propertyChangeSupport.firePropertyChange(PropertyName.PreferSingleColumn,
					!singleColumn,
					singleColumn);
		}
	}

	public void setShowTitles(boolean show) {
		if (showTitles != show) {
			showTitles = show;
			appProperties.setToolbarShowTitles(showTitles);
			updateGridViewColumnProperties();

			if (gridDataAdapter != null) {
				gridDataAdapter.notifyDataSetChanged();
			}

			propertyChangeSupport.firePropertyChange(PropertyName.ShowTitles,
					!show,
					show);

			// The licence text is hidden only when the toolbar is frozen and titles are hidden;
			// mapView must be set here because it is dereferenced directly.
			if (frozen && !showTitles) {
				mapView.findViewById(R.id.map_view_licenceText).setVisibility(View.GONE);
			} else {
				mapView.findViewById(R.id.map_view_licenceText).setVisibility(View.VISIBLE);
			}

		}
	}

	@TargetApi(16)
	private void updateGridViewColumnProperties() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int columnWidthInDip;
		if (!showTitles) {
			columnWidthInDip = getResources().getInteger(R.integer.map_button_size);

			if (Build.VERSION.SDK_INT >= 16) {
				// A ColorDrawable with color 0 is fully transparent, so icon-only buttons sit
				// directly on the map.
				gridView.setBackground(new ColorDrawable(0));
			} else {
				gridView.setBackgroundDrawable(new ColorDrawable(0));
			}
		} else {
			if (preferSingleColumn) {
				columnWidthInDip = getResources()
						.getInteger(R.integer.toolbar_item_single_column_with_title_column_width_dip);
			} else {
				columnWidthInDip = getResources().getInteger(R.integer.toolbar_item_title_visible_column_width_dip);
			}
			gridView.setBackgroundColor(toolbarBackgroundColor);
		}

		int columnWidthInPix = (int) TypedValue
				.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						columnWidthInDip,
						metrics);

		gridView.setColumnWidth(columnWidthInPix);

		// Margin and spacing are rounded up, while the column width is truncated.
		int leftMarginInPix = (int) Math.ceil(TypedValue
				.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						LEFT_SIDE_MARGIN_DIP,
						metrics));

		int maxWidthInPix = metrics.widthPixels - leftMarginInPix;

		int hSpacingInPix = (int) Math.ceil(TypedValue
				.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						HORIZONTAL_SPACING_DIP,
						metrics));

		int numColumns;
		if (preferSingleColumn) {
			numColumns = 1;
		} else {
			// Integer division keeps only the number of whole columns that fit.
			numColumns = maxWidthInPix / (columnWidthInPix + hSpacingInPix);
		}

		gridView.setNumColumns(numColumns);
		int visibleColumns = 1;

		if (gridDataAdapter != null) {
			visibleColumns = gridDataAdapter.getCount();
		}

		// Caps the width at the item count, so a short list reserves no empty columns.
		visibleColumns = visibleColumns > numColumns ? numColumns : visibleColumns;

		// Copies the current layout params as LinearLayout params and changes only the width.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(gridView.getLayoutParams());
		layoutParams.width = (columnWidthInPix + hSpacingInPix) * visibleColumns;
		gridView.setLayoutParams(layoutParams);
	}

	/**
	 * Freezing keeps the current section open and drops the button background; unfreezing closes
	 * an open toolbar, since closeToolbarView already refreshes the buttons, or else just
	 * refreshes them. Both mapView and gridDataAdapter are dereferenced, so they must be set.
	 */
	void toggleIsFrozen() {
		frozen = !frozen;
		appProperties.setToolbarFrozen(frozen);

		if (frozen) {
			updateOpenCloseButtons();
			if (!getShowTitles()) {
				mapView.findViewById(R.id.map_view_licenceText).setVisibility(View.GONE);
			} else {
				mapView.findViewById(R.id.map_view_licenceText).setVisibility(View.VISIBLE);
			}
		} else {
			if (isOpened()) {
				closeToolbarView();
			} else {
				updateOpenCloseButtons();
			}

			mapView.findViewById(R.id.map_view_licenceText).setVisibility(View.VISIBLE);

		}

		// Item backgrounds in getView depend on the frozen flag, so the items are redrawn.
		gridDataAdapter.notifyDataSetChanged();
	}

	/**
	 * Inflates the layout into this frame. Both buttons share one click listener and one
	 * long-click listener, and a single grid listener handles both item click kinds.
	 */
	private void initializeView() {
		final LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.toolbar_layout, this);

		forestTools = (ImageButton) view.findViewById(R.id.toolbar_open_close_forest_tools);
		forestTools.setOnClickListener(openCloseOnClickListener);
		forestTools.setOnLongClickListener(openCloseOnLongClickListener);
		mapTools = (ImageButton) view.findViewById(R.id.toolbar_open_close_map_tools);
		mapTools.setOnClickListener(openCloseOnClickListener);
		mapTools.setOnLongClickListener(openCloseOnLongClickListener);

		gridView = (GridView) view.findViewById(R.id.toolbar_grid_view);
		gridView.setOnItemClickListener(gridViewOnItemClickListener);
		gridView.setOnItemLongClickListener(gridViewOnItemClickListener);

		updateOpenCloseButtons();
		updateGridViewColumnProperties();
		updateToolbarGridVisibility();
	}

	@TargetApi(16)
	private void updateOpenCloseButtons() {
		// An open toolbar shows the "down" images, and a closed one shows the configured or
		// default icons.
		if (isOpened()) {
			forestTools.setImageResource(R.drawable.toolbar_forest_tools_down);
			mapTools.setImageResource(R.drawable.toolbar_common_tools_down);
		} else {
			forestTools.setImageResource(forestToolsIcon);
			mapTools.setImageResource(mapToolsIcon);
		}

		if (Build.VERSION.SDK_INT >= 16) {
			forestTools.setBackground(getOpenCloseBackgroundDrawable());
			mapTools.setBackground(getOpenCloseBackgroundDrawable());
		} else {
			forestTools.setBackgroundDrawable(getOpenCloseBackgroundDrawable());
			mapTools.setBackgroundDrawable(getOpenCloseBackgroundDrawable());
		}

		updateOpenCloseButtonsVisibility();
	}

	private void updateOpenCloseButtonsVisibility() {
		// While open, only the button of the open section is shown, so it acts as the close
		// button; while closed, each button is shown only if its section has items.
		if (isOpened()) {
			forestTools.setVisibility(toVisibility(ToolbarViewSection.FOREST_TOOLS == openedSection));
			mapTools.setVisibility(toVisibility(ToolbarViewSection.MAP_TOOLS == openedSection));
		} else {
			forestTools.setVisibility(toVisibility(hasItemsInSection(ToolbarViewSection.FOREST_TOOLS)));
			mapTools.setVisibility(toVisibility(hasItemsInSection(ToolbarViewSection.MAP_TOOLS)));
		}
	}

	private static int toVisibility(boolean visible) {
		return visible ? View.VISIBLE : View.GONE;
	}

	private boolean hasItemsInSection(ToolbarViewSection section) {
		// Queries the factory on each call and is false without a map view.
		return mapView != null && toolbarItemListFactory.getMapToolbarItems(mapView.getToolbarSet(), section)
				.size() > 0;
	}

	private void updateToolbarGridVisibility() {
		gridView.setVisibility(isOpened() ? View.VISIBLE : View.GONE);
	}

	private Drawable getOpenCloseBackgroundDrawable() {
		// Frozen buttons get no background, and the others get the layer-list drawable.
		return isFrozen() ? frozenBackgroundDefault : getResources().getDrawable(
				R.drawable.toolbar_openclose_background_layerlist);
	}

	private void showToolbarSettingsDialog() {
		if (settingsDialog != null) {
			settingsDialog.dismiss();
		}

		settingsDialog = new ToolbarSettingsDialog(this);
		settingsDialog.showDialog();
	}

	private View.OnClickListener openCloseOnClickListener = new View
			.OnClickListener() {
		// clicked toolbar open/close button
		@Override
		public void onClick(View v) {
			// Ignored without a map view or while frozen. Either button closes an open toolbar,
			// and the selection-tools id opens the forest section.
			if (mapView != null && !isFrozen()) {
				if (isOpened()) {
					closeToolbarView();
				} else {
					int buttonId = v.getId();
					if (buttonId == R.id.toolbar_open_close_map_tools) {
						setOpenedSection(ToolbarViewSection.MAP_TOOLS);
					} else if (buttonId == R.id.toolbar_open_close_forest_tools) {
						setOpenedSection(ToolbarViewSection.FOREST_TOOLS);
					} else if (buttonId == R.id.toolbar_open_close_selection_tools) {
						setOpenedSection(ToolbarViewSection.FOREST_TOOLS);
					}
				}
			}
		}
	};

	private View.OnLongClickListener openCloseOnLongClickListener = new View
			.OnLongClickListener() {
		// long-clicked toolbar open/close button opens the settings dialog
		@Override
		public boolean onLongClick(View v) {
			// Always returns true, consuming the long click even when no dialog is shown.
			if (mapView != null) {
				showToolbarSettingsDialog();
			}
			return true;
		}
	};

	public void closeToolbarView() {
		setOpenedSection(null);
	}

	private void setOpenedSection(ToolbarViewSection section) {
		// The section is persisted as the enum name, or as an empty string that valueOfOrNull
		// turns back into null. The adapter is rebuilt before the buttons and the grid visibility
		// are updated, and the event fires last with the old and new sections.
		if (openedSection != section) {
			ToolbarViewSection oldSection = openedSection;
			openedSection = section;
			appProperties.setToolbarOpenedSection(section == null ? ""
					: section.toString());
			rebuildToolbarGridAdapter();
			updateOpenCloseButtons();
			updateToolbarGridVisibility();
			propertyChangeSupport.firePropertyChange(
					PropertyName.OpenedSection,
					oldSection,
					openedSection);
		}
	}

	/**
	 * Holds the item's views in the row's tag, so recycled rows skip findViewById.
	 */
	private static class ToolbarGridItemView {
		public final ImageView image;
		public final TextView title;
		public final TextView titleShadow;

		public ToolbarGridItemView(ImageView image, TextView title, TextView titleShadow) {
			this.image = image;
			this.title = title;
			this.titleShadow = titleShadow;
		}
	}

	private class OnItemAnyClickListener implements AdapterView.OnItemClickListener,
			AdapterView.OnItemLongClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mapView != null) {
				final ToolbarItem toolbarItem = (ToolbarItem) parent.getItemAtPosition(position);

				// Unless frozen, the toolbar closes before the tool starts; a frozen toolbar stays
				// open.
				if (!ToolbarView.this.isFrozen()) {
					if (isOpened()) {
						closeToolbarView();
					}
				}
				if (toolbarItem instanceof MapToolStarter) {
					((MapToolStarter) toolbarItem).startMapTool(mapView.getMapComponent());
				} else {
					// An item without a MapToolStarter implementation raises an exception naming
					// its tool.
					throw new IllegalStateException(String
							.format("Toolbar item (%s) hasn't MapToolStarter implementation.", //$NON-NLS-1$
							toolbarItem.getToolName()));
				}
			}
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			boolean handled = false;

			// The title is shown as a toast only when titles are hidden and a map view is set;
			// otherwise the long click is not consumed.
			if ((mapView != null) && !showTitles) {
				final ToolbarItem toobarItem = (ToolbarItem) parent.getItemAtPosition(position);
				Toast.makeText(getContext(), toobarItem.titleResId, Toast.LENGTH_SHORT).show();
				handled = true;
			}
			return handled;
		}
	}

	private class ToolbarGridDataAdapter extends ArrayAdapter<ToolbarItem> {
		public ToolbarGridDataAdapter(Context ctx, List<ToolbarItem> items) {
			super(ctx, R.layout.toolbar_grid_item, R.id.toolbar_grid_item_title, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ToolbarItem item = getItem(position);
			ToolbarGridItemView gridItem;

			// Inflates and caches views only for a new row; recycled rows reuse the holder stored
			// in the tag.
			if (convertView == null) {
				final LayoutInflater inflater = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.toolbar_grid_item, parent, false);

				final ImageView image = (ImageView) convertView
						.findViewById(R.id.toolbar_grid_item_image);
				final TextView title = (TextView) convertView
						.findViewById(R.id.toolbar_grid_item_title);
				final TextView titleShadow = (TextView) convertView
						.findViewById(R.id.toolbar_grid_item_title_shadow);
				gridItem = new ToolbarGridItemView(image, title, titleShadow);
				convertView.setTag(gridItem);
			} else {
				gridItem = (ToolbarGridItemView) convertView.getTag();
			}

			gridItem.image.setImageResource(item.imageResId);

			// Text is set only when titles are shown; otherwise the old text stays, but its
			// container is GONE.
			if (getShowTitles()) {
				gridItem.title.setText(item.titleResId);
				gridItem.titleShadow.setText(item.titleResId);
			}

			// The map-button background is used only when the toolbar is open, frozen and showing
			// no titles.
			if (isOpened() && isFrozen() && !getShowTitles()) {
				gridItem.image.setBackgroundResource(R.drawable.map_button_background_selector);
			} else {
				gridItem.image.setBackgroundResource(R.drawable.tool_button_background_selector);
			}

			((ViewGroup) gridItem.title.getParent()).setVisibility(!getShowTitles() ?
					View.GONE :
					View.VISIBLE);

			return convertView;
		}
	}
}
