/*
 * Shows a preview map where the user draws the area to cache with ExtentPickerTool. The delegate
 * receives the picked geometry as WKT with its EPSG code and forwards them to
 * OfflineMapDownloadActivity as the "geometryWkt" and "srid" extras. Pause, resume and recycle are
 * passed on to the map view.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.PreviewMapView;
import pl.com.norveno.android.mapview.maptools.ExtentPickerTool;

public class OfflineMapPreviewActivity extends Activity {

	private PreviewMapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, hence before super.onCreate
		// and setContentView.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_osm_preview);
		setTitle(R.string.create_offline_cache_title);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mapView = (PreviewMapView) findViewById(R.id.preview_map_view);
		mapView.setExtentPickerDelegate(new ExtentPickerDelegate());
		((TextView) mapView.findViewById(R.id.map_preview_text)).setText(R.string.tcloud_preview_text);
		// On recreation the map view restores its own state, and the picker tool is started only
		// on first creation.
		if (savedInstanceState != null) {
			mapView.onRestoreInstanceState(savedInstanceState);
		} else {
			mapView.executeCustomTool(new ExtentPickerTool(true));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		mapView.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		// The Up button acts like Back and simply closes this screen.
		case android.R.id.home:
			this.finish();
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	// ################# Managing view lifecycle ##############
	@Override
	protected void onPause() {
		mapView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.resume();
	}

	@Override
	protected void onDestroy() {
		mapView.recycle();
		super.onDestroy();
	}

	/**
	 * Custom implementation of PreviewMapView.ExtentPickerDelegate for starting OfflineMapDownloadActivity.
	 */
	private class ExtentPickerDelegate extends PreviewMapView.ExtentPickerDelegate {

		@Override
		public void startExtentPickerTool() {
			mapView.executeCustomTool(new ExtentPickerTool(true));
		}

		@Override
		public void startExtentPickerToolFor(MapPoint mapPoint) {
			mapView.executeCustomTool(new ExtentPickerTool(mapPoint, true));

		}

		@Override
		public void handleExtentPicked(String geometryString, int epsg) {
			Intent offlineMapDownloadIntent = new Intent(OfflineMapPreviewActivity.this, OfflineMapDownloadActivity.class);
			offlineMapDownloadIntent.putExtra("geometryWkt", geometryString);
			offlineMapDownloadIntent.putExtra("srid", epsg);
			OfflineMapPreviewActivity.this.startActivity(offlineMapDownloadIntent);

		}
	}
}
