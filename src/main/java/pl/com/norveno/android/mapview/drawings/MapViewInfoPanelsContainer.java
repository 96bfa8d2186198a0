/*
 * Stacks on-screen info panels in a column at the right edge of the canvas, below the action bar.
 * Panels are added and removed through synchronized methods that share panelsToDraw with
 * drawOnCanvas. Each frame computes one common width, sorts the list and places every panel
 * beneath the bottom of the one before it. The gap, vertical offset and default width are read
 * from dimension resources once, at construction.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.res.Resources;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.view.ActionBarHelper;

public class MapViewInfoPanelsContainer implements MapViewDrawing {

	private float actionBarHeightPix = 0;
	private float panelsGapPix = 0;
	private float panelsOffsetVerticalPix = 0;
	private float panelsWidthDefaultPix = 0;
	
	private final MapViewBase mapView;
	private final List<OnScreenInfoPanel> panelsToDraw;

	public MapViewInfoPanelsContainer(MapViewBase mapView) {

		this.mapView = mapView;
		this.panelsToDraw = new ArrayList<OnScreenInfoPanel>();
		updatePixSizeProperties(mapView);
	}

	private void updatePixSizeProperties(MapViewBase mapView) {
		actionBarHeightPix = ActionBarHelper.getActionBarHeight(mapView.getContext());
		Resources res = mapView.getResources();
		panelsGapPix = res.getDimensionPixelSize(R.dimen.info_panels_gap);
		panelsOffsetVerticalPix = res.getDimensionPixelSize(R.dimen.info_panels_offset_vertical);
		panelsWidthDefaultPix = res.getDimensionPixelSize(R.dimen.info_panels_width_default);
	}

	@Override
	public String getTag() {
		return MapViewInfoPanelsContainer.class.getSimpleName();
	}

	public synchronized OnScreenInfoPanel newPanel() {
		OnScreenInfoPanel newPanel = new OnScreenInfoPanel(mapView.getContext());
		panelsToDraw.add(newPanel);
		return newPanel;
	}
	
	public synchronized void removeAllPanels() {
		panelsToDraw.clear();
	}

	public synchronized void removePanel(OnScreenInfoPanel panel) {
		panelsToDraw.remove(panel);
		// Zeroing every remaining width means the widths from earlier frames are not reused, and
		// getWidth treats a zero width as the default width.
		resetPanelsWidth();
	}

	private void resetPanelsWidth() {
		for (OnScreenInfoPanel panel : panelsToDraw) {
			panel.setPanelWidth(0);
		}
	}

	/**
	 * Scans in list order and treats a zero width as the default. With a default of 100, widths
	 * [0, 120] give 100 and then 120, while [80, 0] give 80. An empty list yields the default. The
	 * sort also fixes the drawing order, and it relies on OnScreenInfoPanel being Comparable.
	 */
	private float getWidth() {
		float returnWidth = 0;
		for (OnScreenInfoPanel panel : panelsToDraw) {
			if (panel.getWidth() >= returnWidth) {
				if (panel.getWidth() == 0) {
					returnWidth = panelsWidthDefaultPix;
				} else {
					returnWidth = panel.getWidth();
				}
			}
		}
		Collections.sort(panelsToDraw);
		if(returnWidth == 0) {
			returnWidth = panelsWidthDefaultPix;
		}
		return returnWidth;
	}

	@Override
	public synchronized void drawOnCanvas(Canvas canvas, MapComponent mapComponent) {

		final float commonWidth = getWidth();
		for (int i = 0; i < panelsToDraw.size(); i++) {
			OnScreenInfoPanel panel = panelsToDraw.get(i);
			panel.setPanelWidth(commonWidth);
			// The first panel sits below the action bar, the offset and one gap; with a canvas
			// width of 1080, a width of 300 and a gap of 10 its x is 770.
			if (i == 0) {
				panel.drawOnScreen(
					canvas,
					new MapPoint(canvas.getWidth() - commonWidth - panelsGapPix,
					actionBarHeightPix
					+ panelsOffsetVerticalPix + panelsGapPix));
			} else {
				float bottomBeforePanel = getBeforePanelBottom(i);
				if (bottomBeforePanel == 0) {
					bottomBeforePanel = panelsOffsetVerticalPix + actionBarHeightPix;
				}
				panel.drawOnScreen(canvas, new MapPoint(canvas.getWidth()
						- commonWidth - panelsGapPix, bottomBeforePanel
						+ panelsGapPix));
			}
		}
	}

	private float getBeforePanelBottom(int i) {

		float bottomBeforePanel = 0;
		// Walks back from the previous panel to the first one with a nonzero bottom, so panels
		// that report 0 are skipped; if none has a bottom, offset plus gap is used.
		for (int k = i; bottomBeforePanel == 0 && k > 0; k--) {
			bottomBeforePanel = panelsToDraw.get(k - 1).getBottom();
		}

		if (bottomBeforePanel == 0) {
			bottomBeforePanel = panelsOffsetVerticalPix + panelsGapPix;
		}
		return bottomBeforePanel;
	}

	@Override
	public boolean isEnabled(MapComponent mapComponent) {
		return true;
	}

}
