/*
 * Runs a reload of the map's top vector layers on its own thread, then calls the listener.
 */
package pl.com.norveno.android.amldata;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.mapview.MapComponent;

public class TopVectorLoader extends Thread {

	public interface OnTopVectorLoaderListener {
		void onTopVectorsLoaded();
	}

	private final MapComponent mapComponent;
	private final OnTopVectorLoaderListener listener;
	private final MetaDatabaseHelper dbHelper;

	public TopVectorLoader(MapComponent mapComponent,
			OnTopVectorLoaderListener listener, MetaDatabaseHelper dbHelper) {
		super();
		this.mapComponent = mapComponent;
		this.listener = listener;
		this.dbHelper = dbHelper;
	}

	@Override
	public void run() {
		mapComponent.reloadTopVectorLayers(dbHelper);
		listener.onTopVectorsLoaded();
	}
}
