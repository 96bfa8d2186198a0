/*
 * Renders a scrollable table on top of ListView. Column definitions give header text, a width in
 * scaled-density units, bold highlighting and gravity. The inner adapter turns each item into a
 * row of text cells separated by dividers, so cell i sits at child index i*2 in every row and in
 * the header. Callers set the header and footer containers and the options first, then pass
 * columns to the adapter's setColumns, which builds the header and attaches the adapter to this
 * view; addAll should run only after that, because it reads the adapter back from this view. Each
 * addAll widens columns to fit the new text, and every bound row re-applies those widths. Checked
 * row ids and per-id colors live in this view, drive checkbox and background state in getView, and
 * are saved with the view state when any row is checked.
 */
package pl.com.norveno.android.libs.forestinfo.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;

public class TableGridView extends ListView {

    private static final String TAG = TableGridView.class.getSimpleName();

    /**
     * Background colors cycled by row position in increment mode; position 10 gets index 10 % 8 =
     * 2, the third entry.
     */
    public static final int[] ROW_COLORS = new int[] {
        Color.rgb(0xb6, 0xe0, 0x89),    //green
        Color.rgb(0xff, 0xff, 0x85),    //yellow
        Color.rgb(0xdb, 0xaf, 0x83),    //brown
        Color.rgb(0xD7, 0xFF, 0x87),    //light green
        Color.rgb(0x85, 0xC2, 0xFF),    //blue
        Color.rgb(0xE6, 0xE6, 0xE6),    //grey
        Color.rgb(0xFF, 0xC6, 0x8C),    //orange
        Color.rgb(0xD7, 0xB3, 0xE3)     //violet
    };

    /**
     * Describes one table column. The width is in scaled-density units: adjustRowSize multiplies
     * it by the display's scaledDensity to get pixels, and the width-fitting code only ever raises
     * it, so the value given here acts as a minimum.
     */
    public static class TableGridColumn {

        private String mHeaderText = null;
        private float mWidth = 50;
        private boolean mHightlight = false;
        /**
         * Stays left unless the four-argument constructor or setGravity changes it; applied to
         * each data cell when a row is first inflated.
         */
        private int mGravity = Gravity.LEFT;

        public TableGridColumn(String headerText, float width) {
            mHeaderText = headerText;
            mWidth = width;
        }

        public TableGridColumn(String headerText, float width, boolean highlight) {
            this(headerText, width);
            mHightlight = highlight;
        }

        public TableGridColumn(String headerText, float width, boolean highlight, int gravity) {
            this(headerText, width);
            mHightlight = highlight;
            mGravity = gravity;
        }

        public String getHeaderText() {
            return mHeaderText;
        }

        public void setHeaderText(String headerText) {
            mHeaderText = headerText;
        }

        public float getWidth() {
            return mWidth;
        }

        public void setWidth(float width) {
            mWidth = width;
        }

        public boolean isHighlighted() {
            return mHightlight;
        }

        public void setHighlight(boolean hightlight) {
            mHightlight = hightlight;
        }

        public int getGravity() {
            return mGravity;
        }

        /**
         * @param gravity Gravity.START, Gravity.CENTER, Gravity.END
         */
        public void setGravity(int gravity) {
            mGravity = gravity;
        }
    }

    /**
     * Row background modes read by getView. None uses the default selector, increment cycles
     * ROW_COLORS by position, and selected colors only rows whose id has an entry in
     * mSelectedColors.
     */
    public static final int ROW_COLOR_MODE_NONE = 0;
    public static final int ROW_COLOR_MODE_INCREMENT = 1;
    public static final int ROW_COLOR_MODE_SELECTED = 2;

    private ViewGroup mHeaderContainer = null;
    private ViewGroup mFooterContainer = null;

    private TableGridColumn[] mColumns = null;
    /**
     * mColumnCount mirrors mColumns.length, and mColumnsWidth is the sum of column widths, the
     * divisor for each cell's layout weight; the adapter's column setters set both.
     */
    private int mColumnCount = 0;
    private float mColumnsWidth = 0;
    /**
     * When true, createHeader skips fitting header widths to their text.
     */
    private boolean mAutoColumnWidth = false;

    /**
     * Enables the trailing load-more row, which shows only while fewer items are loaded than the
     * adapter's total count.
     */
    private boolean mMoreButton = false;

    private ArrayList<String> mSelectedRows = new ArrayList<String>(); //id actually
    private int mRowColorMode = ROW_COLOR_MODE_NONE;
    private HashMap<String, Integer> mSelectedColors = new HashMap<String, Integer>(); //id actually
    
    /**
     * Header child index that gets the sort icon, and the drawable resource for it; -1 means none.
     */
    private int controlID = -1;
    private int drawableID = -1;
    private List<String> boldItemId = null;
    
	/**
	 * Only stored here; the icon appears when createHeader next runs, that is, on setColumns or
	 * replaceRolumns.
	 */
	public void setSortIcon(int controlID, int drawable){
    	this.controlID = controlID;
    	this.drawableID = drawable;    		
    }

    public interface OnMoreClickListener {
        void moreClicked(int offset);
    }
    
    /**
     * As an inner class it reads and writes this view's columns, widths and selection state
     * directly. Subclasses supply prepareData and, for checkbox selection, colors and bolding, the
     * two id methods.
     */
    public abstract class TableGridAdapter<T> extends ArrayAdapter<T> {

        private int mTotalCount;
        /**
         * Position of the row drawn with the pressed background, or -1 for none; tapping the same
         * position again clears it.
         */
        private int highlightedItem = -1;

        private final LayoutInflater mInflater;

        private OnMoreClickListener mOnMoreClickListener;

        public void setOnMoreClickListener(OnMoreClickListener onMoreClickListener) {
            mOnMoreClickListener = onMoreClickListener;
        }
        
        public void setHighlightedItem(int itemId){
        	highlightedItem = itemId;
        	notifyDataSetChanged();
        }

        public int getHighlightedItem() {
            return highlightedItem;
        }
        
        /**
         * Read once in the constructor, so an override decides whether tap-to-highlight is wired;
         * returning false leaves highlightedItem changeable only through setHighlightedItem.
         */
        protected boolean isItemSelectable() {
            return false;
        }

        public TableGridAdapter(Context context) {
            super(context, R.layout.forestinfo_tablegrid_row);
            mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (isItemSelectable()) {
                // This is the enclosing ListView's setter, so the listener replaces any item click
                // listener already set on the view.
                setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    	if (highlightedItem == position) 
                    		highlightedItem = -1;
                    	else 
                    		highlightedItem = position;
                    	notifyDataSetChanged();
                    }
                });
            }
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LinearLayout row = null;

            // Only LinearLayout rows are reused; a recycled load-more Button fails this check, and
            // a fresh row is inflated below.
            if (convertView instanceof LinearLayout) {
                row = (LinearLayout) convertView;
            }

            // super.getCount() is the loaded item count; with 20 loaded and a total of 50,
            // getCount() returns 21 and position 20 becomes the button.
            if (mMoreButton && (position == (getCount() - 1)) && (super.getCount() < mTotalCount)) {
                Button button = (Button) mInflater.inflate(R.layout.forestinfo_tablegrid_more, null);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnMoreClickListener != null) {
                            // Passes the number of loaded items as the offset, 20 in the example
                            // above, so the listener can request the next page from there.
                            mOnMoreClickListener.moreClicked(getCount() - 1);
                        }
                    }
                });

                return button;
            }

            // Cell structure is built only for new rows; a recycled row keeps the column count it
            // was built with.
            if (row == null) {
                row = (LinearLayout) mInflater.inflate(R.layout.forestinfo_tablegrid_row, null);

                for (int i = 0; i < mColumnCount ; i++) {
                    TableGridColumn column = mColumns[i];
                    // The first cell uses a checkable layout when the list has a choice mode; the
                    // cast to CheckBox below depends on this.
                    if (i == 0 && getChoiceMode() != CHOICE_MODE_NONE) {
                        mInflater.inflate(R.layout.forestinfo_tablegrid_row_cell_checkable, row, true);
                    } else {
                        mInflater.inflate(R.layout.forestinfo_tablegrid_row_cell, row, true);
                    }

                    // Dividers sit between cells, so three columns give cell, divider, cell,
                    // divider, cell, and cell i sits at index i*2: 0, 2, 4.
                    TextView cell = (TextView) row.getChildAt((i > 0) ? (i * 2) : i);

                    if (column.isHighlighted()) {
                        cell.setTypeface(cell.getTypeface(), Typeface.BOLD);
                    }

                    cell.setGravity(column.getGravity());

                    if (i < mColumnCount -1) {
                        mInflater.inflate(R.layout.forestinfo_tablegrid_cell_divider, row, true);
                    }
                }

            }

            // Applied on every bind, not just on inflation, so recycled rows pick up widths that a
            // later addAll widened.
            adjustRowSize(row);

            T item = getItem(position);
            String[] rowData = prepareData(item);
            // Key for checkbox state and stored colors; the base implementation returns null for
            // every item.
            String itemId = getItemId(item);

            // Computed for every row but used only in increment mode, both for the background and
            // for the color recorded in mSelectedColors.
            int color = ROW_COLORS[position % ROW_COLORS.length];
            // setBackground exists from API 16; older releases take the same drawable through
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {
                if (mRowColorMode == ROW_COLOR_MODE_INCREMENT) {
                    // set list row background color
                    row.setBackground(createBackgroudSelector(color));
                } else if (mRowColorMode == ROW_COLOR_MODE_SELECTED && mSelectedColors.containsKey(itemId)) {
                    // In selected mode only rows whose id has a recorded color are tinted; the
                    // rest use the default selector.
                    row.setBackground(createBackgroudSelector(mSelectedColors.get(itemId)));
                } else {
                    row.setBackgroundResource(R.drawable.forestinfo_tablegrid_row_background_selector);
                }
            } else {
                if (mRowColorMode == ROW_COLOR_MODE_INCREMENT) {
                    // set list row background color
                    row.setBackgroundDrawable(createBackgroudSelector(color));
                } else if (mRowColorMode == ROW_COLOR_MODE_SELECTED && mSelectedColors.containsKey(itemId)) {
                    row.setBackgroundDrawable(createBackgroudSelector(mSelectedColors.get(itemId)));
                } else {
                    row.setBackgroundResource(R.drawable.forestinfo_tablegrid_row_background_selector);
                }
            }
            // When a bold id list is set, rows whose selection id is in it get every cell bold.
            // Other rows are reset to a normal typeface because recycled rows may still be bold,
            // and this reset also drops the bold of highlighted columns. A null or empty list
            // leaves typefaces as created.
            if (boldItemId!=null && boldItemId.size() != 0 && boldItemId.contains(getSelectionItemId(item))){
                	if (boldItemId.contains(getSelectionItemId(item))){
		            	for (int i=0; i<mColumnCount; i++) {
		                    TextView cell  = (TextView) row.getChildAt((i > 0) ? (i * 2) : i);
		                    cell.setTypeface(cell.getTypeface(), Typeface.BOLD);
		                }
	            		adjustRowSize(row);
                	}
            }
            else if (boldItemId!=null && boldItemId.size() != 0){
            	for (int i=0; i<mColumnCount; i++) {
                    TextView cell  = (TextView) row.getChildAt((i > 0) ? (i * 2) : i);
                    cell.setTypeface(null,Typeface.NORMAL);
                }
        		adjustRowSize(row);
            }

            // Runs after the color logic, so the highlighted row's pressed background replaces any
            // tint.
            if (isItemSelectable() && position == highlightedItem) {
                row.setBackgroundResource(R.drawable.forestinfo_tablegrid_row_background_pressed);
            }

            TextView cell;

            for (int i = 0; i < mColumnCount; i++) {

                cell  = (TextView) row.getChildAt((i > 0) ? (i * 2) : i);

                // prepareData must return at least mColumnCount entries, otherwise this indexing
                // throws.
                cell.setText(rowData[i]);

                if (i == 0 && getChoiceMode() != CHOICE_MODE_NONE) {
                    CheckBox chkBox = (CheckBox) cell;
                    // Check state comes from mSelectedRows rather than from the ListView's checked
                    // positions, so it follows item ids across reloads and reordering.
                    if (mSelectedRows.contains(itemId)) {
                        chkBox.setChecked(true);
                    } else {
                        chkBox.setChecked(false);
                    }

                    // In increment mode, records the row's color under its id. This happens only
                    // for rows with a checkbox cell, and these are the entries that selected mode
                    // later reads.
                    if (mRowColorMode == ROW_COLOR_MODE_INCREMENT) {
                        mSelectedColors.put(itemId, color);
                    }
                }
            }

            return row;
        }

        /**
         * Pressed is added before checked, so a row that is both pressed and checked shows the
         * pressed drawable. The empty state set goes last as the fallback that matches every
         * state, using the given color.
         */
        private StateListDrawable createBackgroudSelector(int mainColor) {
            Drawable pressedDrawable = getResources().getDrawable(R.drawable.forestinfo_tablegrid_row_background_pressed);
            Drawable selectedDrawable = getResources().getDrawable(R.drawable.forestinfo_tablegrid_row_background_selected);
            ColorDrawable mainDrawable = new ColorDrawable(mainColor);

            StateListDrawable selector = new StateListDrawable();
            selector.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
            selector.addState(new int[] {android.R.attr.state_checked}, selectedDrawable);
            selector.addState(new int[0], mainDrawable);

            return selector;
        }

        protected abstract String[] prepareData(T rowData);

        /**
         * Resets the width total and clears the header container before rebuilding, since
         * createHeader appends cells. It then resizes the footer and reattaches the adapter to
         * this view.
         */
        public void replaceRolumns(TableGridColumn columns[]) {
            mColumns = columns;
            mColumnCount = columns.length;
            mColumnsWidth = 0;
            for (TableGridColumn col: columns) {
                mColumnsWidth += col.getWidth();
            }

            //recreate header
            if (mHeaderContainer != null) {
                mHeaderContainer.removeAllViews();
                createHeader(mHeaderContainer);
            }

            //recreate footer
            if (mFooterContainer != null) {
                adjustRowSize(mFooterContainer);
            }

            TableGridView.this.setAdapter(this);
        }

        /**
         * Meant for first-time setup. Unlike replaceRolumns, it adds to the existing width total
         * and appends header cells without clearing, so it expects an empty header container and a
         * zero total. Header and footer containers must be set beforehand to be sized here.
         */
        public void setColumns(TableGridColumn[] columns) {
            mColumns = columns;
            mColumnCount = columns.length;
            for (TableGridColumn col: columns) {
                mColumnsWidth += col.getWidth();
            }

            if (mHeaderContainer != null) {
                createHeader(mHeaderContainer);
            }

            if (mFooterContainer != null) {
                adjustRowSize(mFooterContainer);
            }

            TableGridView.this.setAdapter(this);
        }

        /**
         * Inflates a throwaway cell only to borrow its text paint and padding for measuring. The
         * cast of getAdapter() inside adjustColumnWidths needs setColumns to have already attached
         * this adapter.
         */
        @Override
        public void addAll(Collection<? extends T> collection) {
            super.addAll(collection);
            TextView cell = (TextView) mInflater.inflate(R.layout.forestinfo_tablegrid_row_cell, null);
            adjustColumnWidths(cell.getPaint(), cell.getPaddingLeft(), cell.getPaddingRight());
        }

        protected String getItemId(T item) {
            return null;
        }
        
        /**
         * Key matched against the bold id list; separate from getItemId, and null by default.
         */
        protected String getSelectionItemId(T item) {
            return null;
        }

        /**
         * Adds one slot for the load-more row while more items exist; with mTotalCount left at 0,
         * the count equals the loaded count.
         */
        @Override
        public int getCount() {
            return (mMoreButton && (super.getCount() < mTotalCount))?
                    (super.getCount() +1) : super.getCount();
        }

        public void setTotalCount(int totalCount) {
            this.mTotalCount = totalCount;
        }
    }

    public TableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Converts between column width units and pixels: pixels = width * scaledDensity.
        mScale = getResources().getDisplayMetrics().scaledDensity;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // State is wrapped only when a row is checked; otherwise only the superclass state is
        // returned, and onRestoreInstanceState passes it straight through. The saved state refers
        // to the same list and map as this view.
        if (mSelectedRows.size() > 0) {
            SavedState state = new SavedState(superState);
            state.selectedRows = mSelectedRows;
            state.selectedColors = mSelectedColors;
            Log.d(TAG, "State saved: " + state.toString());
            return state;
        }
        return superState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());

        // Replaces the view's collections with those read from the parcel; rows show them when
        // next bound.
        mSelectedRows = ss.selectedRows;
        mSelectedColors = ss.selectedColors;

        Log.d(TAG, "State restored: " + ss.toString());
    }

    /**
     * Fields must be written and read in the same order: superclass state, the id list, then the
     * color map as a Serializable.
     */
    public static class SavedState extends BaseSavedState {
        private ArrayList<String> selectedRows;
        private HashMap<String, Integer> selectedColors;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeStringList(selectedRows);
            out.writeSerializable(selectedColors);
        }

        @Override
        public String toString() {
            return "TableGridView.SavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " selectedRows=" + selectedRows.toString()
                + " selectedColors=" + selectedColors.entrySet().toArray().toString()
                + "}";
        }

        /**
         * Required by the Parcelable contract to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        @SuppressWarnings("unchecked")
        private SavedState(Parcel in) {
            super(in);
            selectedRows = new ArrayList<String>();
            in.readStringList(selectedRows);
            selectedColors = (HashMap<String, Integer>) in.readSerializable();
        }
    }
    
    /**
     * Appends one header cell per column to the given container, with dividers between, using the
     * same child layout as data rows so that adjustRowSize sizes the header and rows alike.
     */
    private View createHeader(ViewGroup header) {
        LayoutInflater infalter = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        for (int i = 0; i < mColumnCount ; i++) {
            infalter.inflate(R.layout.forestinfo_tablegrid_header_cell, header, true);

            ((TextView) header.getChildAt((i > 0) ? (i * 2) : i)).setText(mColumns[i].getHeaderText());
            // controlID -1 means no sort icon. The icon goes to the left of the header cell at
            // child position controlID, as the cells share one layout and so one id.
            if( controlID>-1 && ((i > 0) ? (i * 2) : i) == controlID )
            	((TextView) header.getChildAt((i > 0) ? (i * 2) : i)).setCompoundDrawablesWithIntrinsicBounds(drawableID, 0, 0, 0);
            
            if (i < mColumnCount -1) {
                infalter.inflate(R.layout.forestinfo_tablegrid_cell_divider, header, true);
            }
        }

        // With fixed widths, header text may widen a column, and the header is then sized to
        // match.
        if (!mAutoColumnWidth) {
            adjustColumnWidths(header);
            adjustRowSize(header);
        }

        return header;
    }

    /**
     * Adjust header columns width to same scale as data browsed
     * @param header Header cell container
     */
    private void adjustColumnWidths(ViewGroup header) {
        // Rebuilds the width total from scratch. Each header cell is measured at its natural size
        // and converted to width units; a 150 px label at scaledDensity 2.0 grows a width-50
        // column to 75, while a narrower label leaves it unchanged.
        mColumnsWidth = 0;
        for (int i = 0; i < mColumnCount; i++) {
            TextView cell = (TextView) header.getChildAt((i > 0) ? (i * 2) : i);
            TableGridColumn column = mColumns[i];

            cell.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            float columnWidth = cell.getMeasuredWidth() / mScale;

            if (columnWidth > column.getWidth()) {
                column.setWidth(columnWidth);
            }

            mColumnsWidth += column.getWidth();
        }
    }

    /**
     * Widens columns to fit the widest text in the loaded items, then refits the header, which
     * also recomputes the width total.
     */
    private <T> void adjustColumnWidths(Paint textPaint, int l, int r) {
        TableGridAdapter<T> adapter = (TableGridAdapter<T>) getAdapter();
        // Excludes the trailing load-more slot, which has no item behind it.
        int m = (mMoreButton && ((adapter.getCount() - 1) < adapter.mTotalCount)) ? adapter.getCount() -1 : adapter.getCount();

        Rect bounds = new Rect();

        for (int j = 0; j < m; j++) {
            String[] rowData = adapter.prepareData(adapter.getItem(j));
            for (int i = 0; i < mColumnCount; i++) {
                // Null cells do not affect width.
                if (rowData[i] == null) continue;

                TableGridColumn column = mColumns[i];
                float columnWidth = column.getWidth();

                textPaint.getTextBounds(rowData[i], 0, rowData[i].length(), bounds);

                // Text width in pixels divided by the scale, plus the padding values as given;
                // text 120 px wide at scale 2.0 with 8 px padding on each side gives 60 + 16 = 76.
                final float width = bounds.width()/mScale + l + r;

                if (width > columnWidth) {
                    column.setWidth(width);
                }
            }
        }

        if (mHeaderContainer != null) {
            adjustColumnWidths(mHeaderContainer);
            adjustRowSize(mHeaderContainer);
        }
    }

    /**
     * Equal min and max widths pin each cell to its column width in pixels, rounded to nearest;
     * width 75 at scale 2.0 gives 150 px. The layout weight is that pixel width divided by
     * mColumnsWidth. The row must hold at least mColumnCount cells at even indices.
     */
    private void adjustRowSize(ViewGroup row) {
        for (int i=0; i<mColumnCount; i++) {
            TextView cell  = (TextView) row.getChildAt((i > 0) ? (i * 2) : i);

            final float columnWidth = mColumns[i].getWidth() * mScale;
            final int colWidth = (int) (columnWidth+0.5f);

            cell.setMinWidth(colWidth);
            cell.setMaxWidth(colWidth);

            ((LinearLayout.LayoutParams) cell.getLayoutParams()).weight = columnWidth / mColumnsWidth;
        }
    }

    private float mScale;
    
    /**
     * Returns the live list, so a caller's changes reach the checkboxes on the next redraw.
     */
    public ArrayList<String> getSelectedRows() {
        return mSelectedRows;
    }

    /**
     * Replaces the list reference; rows update when next bound.
     */
    public void setSelectedRows(ArrayList<String> selectedRow) {
        mSelectedRows = selectedRow;
    }

    public HashMap<String, Integer> getSelectedColors() {
        return mSelectedColors;
    }

    public void setSelectedColors(HashMap<String, Integer> selectedColors) {
        mSelectedColors = selectedColors;
    }

    public int getRowColorMode() {
        return mRowColorMode;
    }

    /**
     * Takes one of the ROW_COLOR_MODE constants; it applies to rows bound afterwards.
     */
    public void setRowColorMode(int rowColorMode) {
        mRowColorMode = rowColorMode;
    }

    /**
     * Adds or removes the id, then invalidateViews rebinds the visible rows so their checkboxes
     * follow.
     */
    public void toggleRowSelection(String itemId) {
        if (mSelectedRows.contains(itemId)) {
            mSelectedRows.remove(itemId);
        } else {
            mSelectedRows.add(itemId);
        }

        invalidateViews();
    }

    /**
     * Only ever adds and never duplicates an id; calling it for an id that is already checked just
     * redraws.
     */
    public void toggleRowSelectionSelected(String itemId) {

        if (!mSelectedRows.contains(itemId)) {
           mSelectedRows.add(itemId);
        }

        invalidateViews();
    }

    /**
     * Must be set before setColumns or replaceRolumns for the header to be built.
     */
    public void setHeaderContainer(ViewGroup headerContainer) {
        mHeaderContainer = headerContainer;
    }

    /**
     * Footer children are only resized here, never created, so the footer must already hold one
     * cell per column at even indices.
     */
    public void setFooterContainer(ViewGroup footerContainer) {
        mFooterContainer = footerContainer;
    }

    public boolean isAutoColumnWidth() {
        return mAutoColumnWidth;
    }

    /**
     * Read by createHeader, so set it before the columns.
     */
    public void setAutoColumnWidth(boolean autoColumnWidth) {
        mAutoColumnWidth = autoColumnWidth;
    }

    public boolean isMoreButton() {
        return mMoreButton;
    }

    public void setMoreButton(boolean moreButton) {
        mMoreButton = moreButton;
    }

	public List<String> getBoldedItemId() {
		return boldItemId;
	}
	/**
	 * Matched against getSelectionItemId for each bound row; a null or empty list leaves typefaces
	 * untouched.
	 */
	public void setBoldedItemId(List<String> boldItemId) {
		this.boldItemId = boldItemId;
	}
}
