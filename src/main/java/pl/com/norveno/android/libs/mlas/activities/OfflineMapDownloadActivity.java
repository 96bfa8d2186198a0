/*
 * Estimates how much map data an offline cache for a chosen area would download, and then starts a
 * service that creates that cache. On first creation the area arrives as WKT geometry plus an SRID
 * in the intent; its bounding envelope becomes mapExtent, reprojected to the selected map CRS when
 * needed. CalculateDownloadSizeTask sums per-layer tile estimates in the background and reports
 * back through the show* methods. Pressing create starts OfflineMapCreatorService; its progress
 * and completion broadcasts reach CreateOfflineMapServiceReceiver only between onStart and onStop.
 * wasStarted and mapExtent are kept in the saved state so a recreated screen can show the right
 * state.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.util.SizePresenter;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMTSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.services.OfflineMapCreatorService;

/**
 * <p>
 * Activity to prepare offline cache. It displays calculated cache size to download and creates offline cache (in background).
 * </p>
 */
public class OfflineMapDownloadActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements View.OnClickListener {

	/**
	 * Fraction of the raw RGBA tile size used as the byte estimate for a tile when the cache has
	 * no average; for a 256-pixel tile that is 0.03*256*256*4 ≈ 7864 bytes.
	 */
	private static final double APPROX_PNG_RATIO = 0.03;

	private final static int BYTES_PER_PIXEL = 4;

	/**
	 * The wasStarted key is read from either the launch extras or the saved state; the extent key
	 * is only read from the saved state.
	 */
	private static final String WAS_STARTED_PARAM = "wasStarted";
	private static final String MAP_EXTENT_PARAM = "mapExtent";
	private static final String TAG = OfflineMapDownloadActivity.class.getSimpleName();

	private View progressView;
	private View legalNotice;
	private View offlineMode;
	private TextView cacheMsg;
	private View offlineMsgView;
	private ProgressBar createOfflineProgress;
	private TextView createOfflineResult;
	private Button okBtn, cancelBtn;
	/**
	 * Becomes true once the user presses create, so a recreated or restarted screen shows the
	 * finished result instead of offering the download again.
	 */
	private boolean wasStarted = false;
	private final CreateOfflineMapServiceReceiver eventReceiver = new CreateOfflineMapServiceReceiver();
	private MapExtent mapExtent;
	private CalculateDownloadSizeTask task;
	/**
	 * Fallback for isDestroyed() below API 17, set at the start of onDestroy.
	 */
	private boolean isDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_offline_map);
		setTitle(R.string.create_offline_cache_title);

		progressView = findViewById(R.id.progress);
		legalNotice = findViewById(R.id.create_offline_legal);
		offlineMode = findViewById(R.id.create_offline_in_offline_mode);
		cacheMsg = (TextView) findViewById(R.id.download_size_msg);
		offlineMsgView = findViewById(R.id.offline_map_msg);
		createOfflineProgress = (ProgressBar) findViewById(R.id.create_offline_progress);
		createOfflineResult = (TextView) findViewById(R.id.create_offline_result);
		okBtn = (Button) findViewById(R.id.create_cache);
		cancelBtn = (Button) findViewById(R.id.cancel);
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		// The first launch reads from the intent extras, while recreation reads from the saved
		// bundle.
		Bundle args;
		if (savedInstanceState == null) {
			args = getIntent().getExtras();
		} else {
			args = savedInstanceState;
		}

		if (args != null) {
			wasStarted = args.getBoolean(WAS_STARTED_PARAM, false);
		}

		// On recreation the stored extent is reused, because it has already been reprojected;
		// parsing the WKT again is not needed.
		if (savedInstanceState != null) {
			mapExtent = savedInstanceState.getParcelable(MAP_EXTENT_PARAM);
		} else if (getIntent().getExtras() != null) {
			try {
				WKTReader reader = new WKTReader();
				Geometry geometry = reader.read(getIntent().getStringExtra("geometryWkt"));
				int geometryEpsg = getIntent().getIntExtra("srid", AppProperties.getInstance().getSelectedMapCrs());
				// Only the bounding box is kept; for example, a polygon spanning x 10..30 and y
				// 20..50 becomes the extent (10, 20, 30, 50).
				Envelope envelope = geometry.getEnvelopeInternal();

				mapExtent = new MapExtent(envelope.getMinX(), envelope.getMinY(), envelope.getMaxX(), envelope.getMaxY());
				// When no "srid" extra is present, the default equals the selected CRS and no
				// transformation is applied.
				if (geometryEpsg != AppProperties.getInstance().getSelectedMapCrs()) {
					SRSTransformation transformation = new SRSTransformation(geometryEpsg, AppProperties.getInstance().getSelectedMapCrs());
					mapExtent = transformation.transform(mapExtent);
				}

			} catch (ParseException e) {
				// On a parse failure mapExtent stays null and is still handed to the task below.
				e.printStackTrace();
			}
		}

		// A running service takes precedence, so a screen recreated mid-download returns to the
		// progress view.
		if (OfflineMapCreatorService.isCurrentlyRunning()) {
			showProgressState();
		} else if (wasStarted) {
			// service has already configured cache but view was recreated
			createOfflineResult.setText(R.string.create_offline_result_ok);
			showFinishedState();
		}

		// The size estimate is recalculated on every creation, including after rotation.
		task = new CalculateDownloadSizeTask(this);
		task.execute(mapExtent);
	}

	@Override
	protected void onDestroy() {
		isDestroyed = true;

		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so its result never
		// touches this instance's views.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}
		super.onDestroy();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public boolean isDestroyed() {
		// The task calls this from its background thread to stop work and drop results once the
		// screen is gone.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? super.isDestroyed() : isDestroyed;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(WAS_STARTED_PARAM, wasStarted);
		outState.putParcelable(MAP_EXTENT_PARAM, mapExtent);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Hides the create button, so Cancel is the only action and it stops the service.
	 */
	private void showProgressState() {
		legalNotice.setVisibility(View.GONE);
		offlineMode.setVisibility(View.GONE);
		offlineMsgView.setVisibility(View.GONE);
		createOfflineResult.setVisibility(View.GONE);
		createOfflineProgress.setVisibility(View.VISIBLE);
		okBtn.setEnabled(false);
		okBtn.setVisibility(View.GONE);
		cancelBtn.setText(R.string.cancel);
	}

	/**
	 * The "close" label set here is what onClick compares against to choose navigation back to
	 * MapLayerConfigActivity over a plain finish.
	 */
	private void showFinishedState() {
		legalNotice.setVisibility(View.GONE);
		offlineMode.setVisibility(View.GONE);
		offlineMsgView.setVisibility(View.GONE);
		createOfflineProgress.setVisibility(View.GONE);
		createOfflineResult.setVisibility(View.VISIBLE);
		okBtn.setVisibility(View.GONE);
		cancelBtn.setText(R.string.close);
	}

	/**
	 * Called from doInBackground, hence the post to the UI thread; it may be called once per layer
	 * per scale and is idempotent.
	 */
	public void showLegalNotice() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				legalNotice.setVisibility(View.VISIBLE);
			}
		});
	}

	public void showOfflineModeWarning() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressView.setVisibility(View.GONE);
				offlineMode.setVisibility(View.VISIBLE);
				okBtn.setVisibility(View.GONE);
				cancelBtn.setText(R.string.cancel);
			}
		});
	}

	public void showNoLayers() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressView.setVisibility(View.GONE);
				cacheMsg.setVisibility(View.VISIBLE);
				okBtn.setVisibility(View.GONE);
				cancelBtn.setText(R.string.ok);
				cacheMsg.setText(R.string.create_offline_cache_no_layers);
			}
		});
	}

	public void showNoNetwork() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressView.setVisibility(View.GONE);
				cacheMsg.setVisibility(View.VISIBLE);
				okBtn.setVisibility(View.GONE);
				cancelBtn.setText(R.string.ok);
				cacheMsg.setText(R.string.create_offline_cache_no_internet);
			}
		});
	}

	/**
	 * Called from onPostExecute, already on the UI thread, so runOnUiThread runs the block
	 * immediately; the byte count is formatted with SizePresenter and inserted into the message
	 * template.
	 */
	public void showSizeToDownload(final Long sizeToDownload) {
		if (sizeToDownload == null) {
			finish();
		} else {
			String dataSizeStr = SizePresenter.humanReadableByteCount(sizeToDownload);
			String createCacheMsgTemplate = getString(R.string.create_offline_cache_msg);
			final String createCacheMsg = String.format(createCacheMsgTemplate, dataSizeStr);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressView.setVisibility(View.GONE);
					cacheMsg.setVisibility(View.VISIBLE);
					cacheMsg.setText(createCacheMsg);
				}
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The receiver is registered only while started, so any broadcast sent while stopped is
		// lost.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("map:offlineMapProgress");
		intentFilter.addAction("map:offlineMapCreated");
		LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, intentFilter);
		// The service may have finished while the screen was stopped.
		if (wasStarted && !OfflineMapCreatorService.isCurrentlyRunning() && createOfflineProgress.getVisibility() == View.VISIBLE) {
			createOfflineResult.setText(R.string.create_offline_result_ok);
			showFinishedState();
		}
	}

	@Override
	public void onStop() {
		// Pairs with the registration in onStart.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
		super.onStop();
	}

	/**
	 * Background estimator that returns a byte count, or a negative sentinel for a condition that
	 * has no size.
	 */
	private static class CalculateDownloadSizeTask extends AsyncTask<MapExtent, Void, Long> {
		private final OfflineMapDownloadActivity activity;
		/**
		 * onPostExecute maps -1, -3 and -4 to messages; every other value, including -2, goes to
		 * showSizeToDownload.
		 */
		private static final long NO_LAYERS_RESULT = -1;
		private static final long ERROR_RESULT = -2;
		private static final long NO_NETWORK_RESULT = -3;
		private static final long IN_OFFLINE_MODE_RESULT = -4;

		public CalculateDownloadSizeTask(OfflineMapDownloadActivity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPostExecute(Long result) {
			// check if activity has already been destroyed e.g. orientation change
			if (!activity.isDestroyed()) {
				if (result == NO_LAYERS_RESULT) {
					activity.showNoLayers();
				} else if (result == NO_NETWORK_RESULT) {
					activity.showNoNetwork();
				} else if (result == IN_OFFLINE_MODE_RESULT) {
					activity.showOfflineModeWarning();
				} else {
					activity.showSizeToDownload(result);
				}
			}
		}

		private boolean isOnline(Activity activity) {
			ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			// A connecting network also counts as online.
			return networkInfo != null && networkInfo.isConnectedOrConnecting();
		}

		private boolean wmsServerHasAttribution(LayerWms layerWms) {
			WmsServer wmsServer = layerWms.getWmsServer();
			return wmsServer != null && !TextUtils.isEmpty(wmsServer.getAttribution());
		}

		@Override
		protected Long doInBackground(MapExtent... params) {
			// Offline mode is checked before any database access, so it wins over every other
			// result.
			if (MapComponent.getInstance().isOfflineMode())
				return IN_OFFLINE_MODE_RESULT;
			try {

				List<MapLayer> layersToCache = QueryHelper.getVisibleNonVectorNonRasterLayers(activity.getHelper());
				// The "no layers" result takes priority over "no network".
				if (layersToCache.isEmpty()) {
					return NO_LAYERS_RESULT;
				} else if (!isOnline(activity)) {
					return NO_NETWORK_RESULT;
				}

				MapViewSettings mapViewSettings = MapComponent.getInstance().getMapViewSettings();
				MapReferenceSystem mapRefSys = mapViewSettings.getMapReferenceSystem();
				MapExtent mapExtent = params[0];
				long sizeToDownload = 0;
				// Sums over every scale index from the current one up to the deepest, because the
				// cache covers all deeper zoom levels.
				int currentScale = mapViewSettings.getScaleIndex();

				for (int scale = currentScale; scale <= mapRefSys.getMaxScaleIndex(); scale++) {
					for (MapLayer mapLayer : layersToCache) {
						// This leaves only the layer loop, so the remaining scales each break at
						// once; the total is discarded anyway, since onPostExecute checks
						// isDestroyed.
						if (activity.isDestroyed()) {
							break;
						}

						String layerType = mapLayer.getLayer().getType();
						// Called before getData() is cast to the typed layer data; its return
						// value is not used.
						QueryHelper.getLayerData(activity.getHelper(), mapLayer.getLayer());
						if (Layer.LayerType.TMS.toString().equals(layerType)) {
							LayerTms layerTms = (LayerTms) mapLayer.getLayer().getData();
							// TMS layers contribute nothing beyond their own maximum zoom.
							if (scale > layerTms.getZoomMax()) {
								continue;
							}
							double estimatedTileSize = TMSDatabaseCache.getInstance().getAvgTileSize(mapLayer.getLayer().getId());
							if (!TextUtils.isEmpty(layerTms.getAttribution())) {
								activity.showLegalNotice();
							}
							// A cached average of 0.0 means there is no sample for this layer, so
							// the raw-size estimate is used.
							if (0.0 == estimatedTileSize) {
								estimatedTileSize = APPROX_PNG_RATIO * mapViewSettings.tileSize * mapViewSettings.tileSize * BYTES_PER_PIXEL;
							}
							int tileCount = mapViewSettings.calculateTileCountForExtentAndScale(mapExtent, scale);
							// The product is computed in double and truncated to long for each
							// layer and scale.
							sizeToDownload += (long) (tileCount * estimatedTileSize);
						} else {
							double estimatedTileSize = 0;
							// WMTS and WMS are sized as 2×2 metatiles, so the fallback estimate is
							// four tiles' worth, about 31457 bytes for 256-pixel tiles.
							int useMetaTileMode = 2;
							if (Layer.LayerType.WMTS.toString().equals(mapLayer.getLayer().getType())) {
								LayerWmts layerWmts = (LayerWmts) mapLayer.getLayer().getData();

								// Unlike TMS, attribution is checked before the zoom limit, so the
								// notice appears even at scales where the layer adds nothing.
								if (!TextUtils.isEmpty(layerWmts.getAttribution())) {
									activity.showLegalNotice();
								}
								if (scale > layerWmts.getZoomMax()) {
									continue;
								}
								estimatedTileSize = WMTSDatabaseCache.getInstance().getAvgTileSize(mapLayer.getLayer().getId(), layerWmts.getCrs());
							} else if (Layer.LayerType.WMS.toString().equals(mapLayer.getLayer().getType())) {
								LayerWms layerWms = (LayerWms) mapLayer.getLayer().getData();
								estimatedTileSize = WMSDatabaseCache.getInstance().getAvgTileSize(mapLayer.getLayer().getId(), layerWms.getCrs());
								if (wmsServerHasAttribution(layerWms)) {
									activity.showLegalNotice();
								}
							}
							// if no data in cache, make estimation of cache size
							if (0.0 == estimatedTileSize) {
								estimatedTileSize = APPROX_PNG_RATIO * mapViewSettings.tileSize * mapViewSettings.tileSize * useMetaTileMode
										* useMetaTileMode * BYTES_PER_PIXEL;
							}

							// The count uses the metatile side length, tileSize*2, and matches the
							// metatile-based estimate.
							int count = mapViewSettings.calculateMetaTileCountForExtentAndScale(mapExtent, scale, mapViewSettings.tileSize
									* useMetaTileMode);
							sizeToDownload += (long) (count * estimatedTileSize);
						}
					}
				}

				return sizeToDownload;

			} catch (SQLException e) {
				Log.e(TAG, "Error while retrieving visible layers");
			}
			return ERROR_RESULT;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			// Stopping is requested whatever the button label is.
			OfflineMapCreatorService.stopCreatingMap();
			if (cancelBtn.getText().toString().equals(getString(R.string.close))) {
				Intent backToMapConfig = new Intent(this, MapLayerConfigActivity.class);
				// CLEAR_TOP returns to an existing MapLayerConfigActivity and removes the
				// activities above it.
				backToMapConfig.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(backToMapConfig);
			} else {
				finish();
			}
		} else if (v.getId() == R.id.create_cache) {
			// The progress view is shown before the service starts, so its first broadcasts find
			// the progress bar visible.
			showProgressState();

			// start creating cache for the selected extent
			MapViewSettings mapViewSettings = MapComponent.getInstance().getMapViewSettings();
			Intent createOfflineMapIntent = new Intent(this, OfflineMapCreatorService.class);
			createOfflineMapIntent.setAction("map:createOfflineMap");
			// The service starts from the current scale index, the same lower bound the size
			// estimate used.
			createOfflineMapIntent.putExtra("initScale", mapViewSettings.getScaleIndex());
			createOfflineMapIntent.putExtra("mapExtent", mapExtent);
			startService(createOfflineMapIntent);
			// Checked later by onCreate and onStart to show the finished state after recreation.
			wasStarted = true;
		}
	}

	/**
	 * Non-static so it can update this activity's views; LocalBroadcastManager delivers on the
	 * main thread.
	 */
	private class CreateOfflineMapServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("map:offlineMapProgress")) {

				final long current = intent.getLongExtra("currentTile", 0);
				final long total = intent.getLongExtra("totalTiles", 0);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Counts are cast to int for the ProgressBar; a missing extra gives 0.
						createOfflineProgress.setMax((int) total);
						createOfflineProgress.setProgress((int) current);
					}
				});

			} else if (intent.getAction().equals("map:offlineMapCreated")) {
				// A missing flag counts as failure and shows the error result text.
				if (intent.getBooleanExtra("createdSuccessfully", false)) {
					createOfflineResult.setText(R.string.create_offline_result_ok);
				} else {
					createOfflineResult.setText(R.string.create_offline_result_errors);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showFinishedState();
					}
				});
			}
		}
	}
}
