/*
 * Holds the map's single current record selection, where null means nothing is selected. Setters
 * and clearSelection store the new value and notify the one registered listener. setSelection with
 * refreshView false skips that notification. createPolygonSymbolizer builds the style for drawing
 * the selection: one colour for both fill and stroke.
 */
package pl.com.norveno.android.geo;

import android.util.Log;

import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.RecordSelectionService;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;

public class SelectionLayerManager {
	private static final String TAG = SelectionLayerManager.class.getSimpleName();
	
	private static final String SELECTION_COLOR = "#FFB020";
	private static final float SELECTION_LINE_WIDTH = 2f;
	private static final int SELECTION_FILL_OPACITY = 32;
	
	/**
	 * Only one listener is held; setting another replaces the previous one.
	 */
	private OnSelectionChangeListener onSelectionChangeListener = null;

	private RecordSelectionInfo selectionInfo;

	/**
	 * Notifies only when a selection existed, so clearing an already empty selection raises no
	 * event.
	 */
	public void clearSelection() {
		if (selectionInfo != null) {
			selectionInfo = null;
			raiseOnSelectionChange();
		}
	}

	/**
	 * Returns null when nothing is selected; otherwise the extent comes from LayerUtils for the
	 * stored selection.
	 */
	public MapExtent getSelectionExtent() {
		return (selectionInfo != null) 
				? LayerUtils.getSelectionExtent(selectionInfo) 
						: null;
	}

	public OnSelectionChangeListener getOnSelectionChangeListener() {
		return onSelectionChangeListener;
	}

	public boolean isSelectionEmpty() {
		return (selectionInfo == null);
	}

	public void setOnSelectionChangeListener(OnSelectionChangeListener onSelectionChangeListener) {
		this.onSelectionChangeListener = onSelectionChangeListener;
	}

	public RecordSelectionInfo getSelectionInfo() {
		return selectionInfo;
	}

	/**
	 * The selection is taken from the service's current selection; selId is used only in the error
	 * message. A null result leaves the stored selection unchanged and sends no notification.
	 */
	public void setRecordSelection(long selId) {
		RecordSelectionService service = RecordSelectionServiceFactory.getInstance().getService();
		RecordSelectionInfo selInfo = service.getSelection();
		if (selInfo == null) {
			Log.e(TAG, String.format("Unexpected null result on selection id=%d.", selId));
		} else {
			selectionInfo = selInfo;
			raiseOnSelectionChange();
		}
	}

	public void setSelection(RecordSelectionInfo selectionInfo) {
		setSelection(selectionInfo, true);
	}

	/**
	 * Passing false lets a caller update the selection without telling the listener, for example
	 * when the view will be redrawn anyway.
	 */
	public void setSelection(RecordSelectionInfo selectionInfo, boolean refreshView) {
		this.selectionInfo = selectionInfo;
		if (refreshView) {
			raiseOnSelectionChange();
		}
	}

	public PolygonSymbolizer createPolygonSymbolizer() {
		// The same colour constant is used for fill and stroke, and the fill differs only by the
		// SELECTION_FILL_OPACITY setting.
		PolygonSymbolizer polySymbolizer = new PolygonSymbolizer(null, 0f, Float.MAX_VALUE);
		Fill polyFill = new Fill();
		polyFill.setFillColor(SELECTION_COLOR);
		polyFill.setFillOpacity(SELECTION_FILL_OPACITY);
		polySymbolizer.setFill(polyFill);
		Stroke lineStroke = new Stroke();
		lineStroke.setStrokeWidth(SELECTION_LINE_WIDTH);
		lineStroke.setStrokeColor(SELECTION_COLOR);
		polySymbolizer.setStroke(lineStroke);
		return polySymbolizer;
	}

	private void raiseOnSelectionChange() {
		if (onSelectionChangeListener != null) {
			onSelectionChangeListener.onSelectionChange(this);
		}
	}
	
	public static interface OnSelectionChangeListener {
		public void onSelectionChange(SelectionLayerManager sender);
	}

	
}
