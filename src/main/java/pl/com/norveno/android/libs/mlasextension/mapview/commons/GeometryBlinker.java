/*
 * Briefly flashes a geometry on the map by adding it to a temporary memory layer and toggling that
 * layer's visibility from a background task. A geometry can come straight from the caller or be
 * loaded by table and primary key, and both routes end in blink(Geometry). Every geometry blinking
 * at the same time shares one layer. A counter records how many blinks are still running, and
 * stopBlinking removes the layer once the last one finishes. Both methods that touch the counter
 * and the layer are synchronized on the blinker.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.commons;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.vividsolutions.jts.geom.Geometry;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;

public class GeometryBlinker {
	private static final String TAG = GeometryBlinker.class.getSimpleName();
	private static final int BLINKS = 3;
	/**
	 * The task sleeps this many milliseconds before each visibility toggle, so one full run with
	 * BLINKS = 3 lasts about 7 × 300 = 2100 ms.
	 */
	private static final int BLINK_DURATION = 300;

	public static final String GEOMETRY_PKUID = "blinkPkUid";
	public static final String GEOMETRY_TABLE = "blinkTableName";

	private final MapViewBase mapView;
	private final MapComponent mapComponent;
	/**
	 * Created by the first blink with the symbolizer for that geometry's type, and recycled and
	 * set back to null when the counter returns to zero.
	 */
	private MemoryMapLayer<Geometry, Object> blinkLayer;
	private int currentlyBlinkingGeometries = 0;

	public GeometryBlinker(MapViewBase mapView) {
		super();
		this.mapView = mapView;
		this.mapComponent = mapView.getMapComponent();
	}

	/**
	 * Blink selected element from database.
	 * 
	 * @param tableName
	 *            Table containing the geometry to blink.
	 * @param pkUid
	 *            Primary key of the geometry to blink.
	 */
	public void blink(final String tableName, final long pkUid) {
		// The geometry is read on a worker thread in the currently selected map CRS. onPostExecute
		// runs on the UI thread and passes the result to blink(Geometry), which does nothing when
		// it is null.
		new AsyncTask<Void, Void, Geometry>() {

			@Override
			protected Geometry doInBackground(Void... params) {
				AMLDatabase database = AMLDatabase.getInstance();
				return database.getGeometry(tableName, pkUid, AppProperties.getInstance().getSelectedMapCrs());
			}

			@Override
			protected void onPostExecute(Geometry result) {
				blink(result);
			}

		}.execute();
	}

	/**
	 * Blink geometry only once (caller do not need show it by himself).
	 */
	public synchronized void blink(Geometry geometry) {
		if (geometry != null) {
			GeometryType geometryType = JtsGeometryHelper.getGeometryType(geometry);

			// check if blinkLayer exists, is correct after geometryType change
			if (blinkLayer == null) {
				blinkLayer = mapView.getTemporalLayers().addMemoryLayer(
						geometryType,
						SelectionStyleHolder.getSelectionSymbolizerFor(mapView.getContext(),
								geometryType));
			} else {
				// The layer has one symbolizer for one geometry type. A geometry of another type
				// that arrives while the layer exists is dropped without blinking; for example, a
				// line sent while a polygon is still blinking is skipped.
				if (!geometryType.equals(blinkLayer.getGeometryType())) {
					return;
				}
			}

			// Incremented before the task starts. stopBlinking decrements it and tears the layer
			// down only when it reaches zero.
			currentlyBlinkingGeometries++;

			blinkLayer.addGeometry(geometry);
			mapView.invalidate();
			new BlinkGeometryTask().execute(geometry);
		}
	}

	/**
	 * Remove selection from map after blinkTask has stopped.
	 */
	synchronized private void stopBlinking(Geometry geometry) {
		blinkLayer.remove(geometry);
		mapView.invalidate();

		currentlyBlinkingGeometries--;
		if (currentlyBlinkingGeometries == 0 && blinkLayer != null) {
			mapView.getTemporalLayers().removeLayer(blinkLayer);
			blinkLayer.recycle();
			blinkLayer = null;
		}
	}

	private class BlinkGeometryTask extends AsyncTask<Geometry, Void, Geometry> {
		@Override
		protected void onPreExecute() {
			// The orientation stays locked while the blink runs and is unlocked in onPostExecute.
			// The view's context must be an Activity for this cast to work.
			ScreenOrientationHelper.lockScreenOrientation((Activity) mapView
					.getContext());
		}

		@Override
		protected Geometry doInBackground(Geometry... params) {
			Geometry toBlink = params[0];
			blinkLayer.setVisible(false);
			// The layer starts hidden and is toggled 7 times: shown, hidden, shown, hidden, shown,
			// hidden, shown. That is three off/on blinks ending visible. The setVisible(true)
			// after the loop makes sure it is visible even when an interrupt breaks the loop
			// early.
			int numBlinkTransitions = BLINKS * 2 + 1;
			for (int i = 0; i < numBlinkTransitions; i++) {
				try {
					Thread.sleep(BLINK_DURATION);
					blinkLayer.setVisible(!blinkLayer.isVisible());
					mapComponent.invalidateMapView();
				} catch (InterruptedException e) {
					Log.w(TAG, "Interrupted blinking");
					break;
				}
			}
			blinkLayer.setVisible(true);

			return toBlink;
		}

		@Override
		protected void onPostExecute(Geometry result) {
			ScreenOrientationHelper.unlockScreenOrientation((Activity) mapView
					.getContext());
			// Removes this geometry from the shared layer, and removes the layer itself if no
			// other blink is still running.
			stopBlinking(result);
		}

	}
}
