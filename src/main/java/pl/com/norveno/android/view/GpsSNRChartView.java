/*
 * Shows a vertical list of satellite rows under a header, with one SingleGpsSatelliteInfo per
 * satellite. setSattelites sorts the list and calls redraw. redraw adds the header once, grows or
 * shrinks the row pool kept in views to match the list size, and then fills the rows in order.
 * Reusing rows avoids rebuilding the layout on every update.
 */
package pl.com.norveno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import pl.com.norveno.android.libs.gps.commons.SatelliteComparator;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.mlas.R;

public class GpsSNRChartView extends LinearLayout {
	
	private View headerView;
	private List<Satellite> satellites;
	private boolean headerAttached = false;
	
	/**
	 * The pool of rows currently added as children, in the same order as they appear under the
	 * header.
	 */
	private final Stack<SingleGpsSatelliteInfo> views = new Stack<SingleGpsSatelliteInfo>();

	public GpsSNRChartView(Context context) {
		super(context);
		prepare();
	}

	public GpsSNRChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		prepare();
	}

	public void setSattelites(List<Satellite> sats) {
		if (sats != null) {
			satellites = sats;
			// This sorts the caller's own list in place, since the list is stored by reference.
			Collections.sort(satellites, new SatelliteComparator());
			redraw();
		}
	}

	private void redraw() {
		
		if(satellites == null){
			headerAttached = false;
			this.removeAllViews();
			return;
		}
		
		if(!satellites.isEmpty() && !headerAttached){
			addView(headerView);
			headerAttached = true;
		}
		

		// Surplus rows are popped from the end, so the remaining rows keep their index order.
		while (satellites.size() < views.size()){
			final SingleGpsSatelliteInfo v = views.pop();
			removeView(v);
		}
		
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		while (satellites.size() > views.size()){
			final SingleGpsSatelliteInfo v = new SingleGpsSatelliteInfo(getContext());
			addView(v, layoutParams);
			views.push(v);
		}
		
		for(int i = 0; i < satellites.size(); i++){
			// Stack is a Vector, so get(i) returns the i-th pushed row, matching the i-th
			// satellite after sorting.
			SingleGpsSatelliteInfo sgs = views.get(i);
			sgs.setValues(satellites.get(i));
		}
	}

	private void prepare() {
		setOrientation(VERTICAL);
		setShowDividers(SHOW_DIVIDER_MIDDLE);
		setDividerDrawable(getResources().getDrawable(android.R.drawable.divider_horizontal_bright));
		
		headerView = LayoutInflater.from(getContext()).inflate(R.layout.view_gps_info_chart_header, this, false);
		satellites = new ArrayList<Satellite>();
	}
}
