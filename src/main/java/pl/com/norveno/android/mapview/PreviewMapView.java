/*
 * Adds an extent picker hook to the toolbar map view. Local broadcasts that start the picker tool
 * or report a picked extent are routed to a replaceable ExtentPickerDelegate. The receiver is
 * registered in the constructor and unregistered in recycle.
 */
package pl.com.norveno.android.mapview;

import static pl.com.norveno.android.mapview.commons.MapViewEvents.ACTION_START_EXTENT_PICKER_TOOL;
import static pl.com.norveno.android.mapview.commons.MapViewEvents.EVENT_EXTENT_PICKED;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.AttributeSet;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;

public class PreviewMapView extends MapViewBaseWithToolbar {

	private BroadcastReceiver previewBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A start request with a "centerPoint" extra starts the tool at that point; without
			// the extra, the tool starts with no given centre.
			if (ACTION_START_EXTENT_PICKER_TOOL.equals(intent.getAction())) {
				if (intent.hasExtra("centerPoint")) {
					MapPoint centerPoint = intent.getParcelableExtra("centerPoint");
					delegate.startExtentPickerToolFor(centerPoint);
				} else {
					delegate.startExtentPickerTool();
				}
			} else if (EVENT_EXTENT_PICKED.equals(intent.getAction())) {
				handleExtentPicked(intent.getExtras());
			}
		}
		
	};
	
	/**
	 * The default delegate's methods do nothing, so these broadcasts have no effect until
	 * setExtentPickerDelegate installs a subclass.
	 */
	private ExtentPickerDelegate delegate = new ExtentPickerDelegate();
	
	public PreviewMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The same receiver is registered once per action; the single unregisterReceiver call in
		// recycle removes both registrations.
		MapComponent.getInstance().getLocalBroadcastManager().registerReceiver(previewBroadcastReceiver , new IntentFilter(ACTION_START_EXTENT_PICKER_TOOL));
		MapComponent.getInstance().getLocalBroadcastManager().registerReceiver(previewBroadcastReceiver , new IntentFilter(EVENT_EXTENT_PICKED));
	}
	
	public void setExtentPickerDelegate(ExtentPickerDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.preview_map_view;
	}
	
	@Override
	public int getToolbarSet() {
		return 2;
	}
	
	@Override
	public void recycle() {
		super.recycle();
		
		MapComponent.getInstance().getLocalBroadcastManager().unregisterReceiver(previewBroadcastReceiver);
	}
	
	private void handleExtentPicked(Bundle bundle) {
		// Both the WKT text and the SRID must be present; otherwise the event is dropped without
		// reaching the delegate.
		if (bundle.containsKey("geometryWkt") && bundle.containsKey("geometrySrid")) {
			String geometryWkt = bundle.getString("geometryWkt");
			int epsg = bundle.getInt("geometrySrid", -1);
			delegate.handleExtentPicked(geometryWkt, epsg);
		}
	}

	/**
	 * Every method here is an empty no-op, so a caller subclasses it and overrides only the steps
	 * it needs.
	 */
	public static class ExtentPickerDelegate {
		
		public void startExtentPickerTool() { /* pusta implementacja */	}
		
		public void startExtentPickerToolFor(@SuppressWarnings("unused") MapPoint mapPoint) { /* pusta implementacja */ }
		
		public void handleExtentPicked(@SuppressWarnings("unused") String geometryWkt, @SuppressWarnings("unused") int epsg) { /* pusta implementacja */}
		
	}
	
}
