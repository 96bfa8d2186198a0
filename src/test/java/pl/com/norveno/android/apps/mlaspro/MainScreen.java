package pl.com.norveno.android.apps.mlaspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.DaoManager;
import com.vividsolutions.jts.geom.Coordinate;

import java.io.File;
import java.io.IOException;
import java.net.BindException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.apps.mlaspro.activities.MLasProMainActivity;
import pl.com.norveno.android.apps.mlaspro.activities.MLasProSettingsActivity;
import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.activities.AddVectorFromFileActivity;
import pl.com.norveno.android.libs.mlas.activities.AddWMSActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.AttributeData;
import pl.com.norveno.android.libs.mlasextension.activities.LayerEditorActivity;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.services.VectorAndRasterImporterService;
import pl.com.norveno.android.settings.SettingsAdapterItem;

/**
 * Test helper: the main screen as the start opens it (behind the licence screen), with its map
 * loaded. Tests that use it run with {@link MountedStorageApplication}. Also the steps the tests share: started
 * activities and services, the settings and layer screens, imports and survey layers.
 */
public final class MainScreen {

	public final MLasProMainActivity activity;
	public final MapView mapView;

	private MainScreen(MLasProMainActivity activity) {
		this.activity = activity;
		this.mapView = (MapView) activity.findViewById(R.id.geo_main_mapView);
	}

	public static MainScreen open() throws InterruptedException {
		MainScreen screen = new MainScreen(Robolectric.buildActivity(MLasProMainActivity.class).setup().get());
		screen.waitFor(() -> screen.mapView.isInitialized());
		return screen;
	}

	/** Draws the map view as the screen would, into a bitmap of its size. */
	public Bitmap draw() {
		Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		mapView.draw(new Canvas(bitmap));
		return bitmap;
	}

	public interface Condition {
		boolean holds();
	}

	/** Runs the main looper until the condition holds (map tools and loaders use their own threads). */
	public void waitFor(Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("condition not reached", condition.holds());
	}

	/**
	 * For tests without the main screen: the app's properties made afresh, their meta database in a project folder
	 * under the app's files; returns that folder.
	 */
	public static File freshProperties(Context ctx) throws Exception {
		java.lang.reflect.Field instance = AppProperties.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		AppProperties.initInstance(ctx, "mLas-android");
		File dir = new File(ctx.getFilesDir(), "project");
		dir.mkdirs();
		ctx.getSharedPreferences("mLas-android", Context.MODE_PRIVATE).edit()
				.putString("metaDbPath", new File(dir, "meta.sqlite").getAbsolutePath()).commit();
		return dir;
	}

	/** The next started activity of the given class, built as the system starts it. */
	public static <T extends Activity> T startNext(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		while (next != null && !expected.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(from).getNextStartedActivity();
		}
		assertNotNull(expected.getSimpleName() + " not started", next);
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** The next started service of the given class, as the activity started it. */
	public static Intent nextStartedService(Activity from, Class<?> expected) {
		Intent next = shadowOf(from).getNextStartedService();
		while (next != null && !expected.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(from).getNextStartedService();
		}
		assertNotNull(expected.getSimpleName() + " not started: " + ShadowToast.getTextOfLatestToast(), next);
		return next;
	}

	/** Opens the settings screen from the main menu, as the user does. */
	public MLasProSettingsActivity openSettings() {
		// The settings screen binds the SILP download service; the binding hands over its binder.
		Intent bind = new Intent(activity, SilpDownloadService.class);
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(activity, SilpDownloadService.class),
				Robolectric.buildService(SilpDownloadService.class, bind).create().get().onBind(bind));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.map_menu_settings));
		return startNext(activity, MLasProSettingsActivity.class);
	}

	/** Taps the settings row with the given item id and lets the main looper run. */
	public static void tapSettingsRow(Activity settings, int itemId) {
		ListView list = (ListView) settings.findViewById(R.id.settings_list);
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof SettingsAdapterItem && ((SettingsAdapterItem) item).getId() == itemId) {
				shadowOf(list).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no settings row " + itemId);
	}

	/** Opens the layer screen from the main menu. */
	public MapLayerConfigActivity openLayers() {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.map_menu_layers));
		return startNext(activity, MapLayerConfigActivity.class);
	}

	/**
	 * The vector import screen's run: a device with free space under the app's data, what the EPSG and encoding
	 * pickers hand back, the import button; see {@link #runImport}.
	 */
	public Intent importVector(AddVectorFromFileActivity add) throws InterruptedException {
		ShadowStatFs.registerStats(new File(AppProperties.getInstance().getBaseFilePath()), 100000, 90000, 90000);
		add.onEPSGPicked(2180);
		add.onEncodingPicked("UTF-8");
		add.findViewById(R.id.import_vector).performClick();
		return runImport(add);
	}

	/** Runs the import service the import screen started and waits for the screen to finish with success; returns the service's intent. */
	public Intent runImport(Activity add) throws InterruptedException {
		Intent serviceIntent = nextStartedService(add, VectorAndRasterImporterService.class);
		Robolectric.buildIntentService(VectorAndRasterImporterService.class, serviceIntent).create().handleIntent();
		waitFor(add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		return serviceIntent;
	}

	/**
	 * A survey layer defined in the layer editor and saved: its name, its type as typed and as picked at its
	 * position in the type list, EPSG:2180 and the given attributes.
	 */
	public void newSurveyLayer(String name, String type, int typePosition, AttributeData... attributes)
			throws InterruptedException {
		LayerEditorActivity editor = Robolectric.buildActivity(LayerEditorActivity.class).setup().get();
		((EditText) editor.findViewById(R.id.layer_editor_layer_name)).setText(name);
		((InstantAutoComplete) editor.findViewById(R.id.layer_editor_layer_type)).setText(type);
		editor.onItemClick(new ListView(editor), null, typePosition, typePosition);
		editor.onEPSGPicked(2180);
		for (AttributeData attribute : attributes) {
			editor.onAttributeChange(attribute, null, false);
		}
		editor.findViewById(R.id.save).performClick();
		waitFor(editor::isFinishing);
	}

	/** Starts the survey tool on the named survey layer, as the survey drawer does. */
	public SurveyTool startSurvey(String layerName) throws InterruptedException {
		LocalBroadcastManager.getInstance(activity)
				.sendBroadcast(new Intent("mapView:startLayerMeasurement").putExtra("layerName", layerName));
		waitFor(() -> mapView.getMapToolExecutor().getExecutingCustomTool() instanceof SurveyTool);
		return (SurveyTool) mapView.getMapToolExecutor().getExecutingCustomTool();
	}

	/** Taps the survey tool's apply button. */
	public void applySurvey(SurveyTool tool) {
		View apply = new View(activity);
		apply.setTag(R.drawable.layer_measurement_apply);
		tool.onClick(apply);
	}

	/**
	 * Records one point on the named survey layer (an attribute form the layer asks for is saved as it stands), waits
	 * until the layer holds count records and closes the tool.
	 */
	public void recordPoint(String layerName, Coordinate point, int count) throws InterruptedException {
		SurveyTool tool = startSurvey(layerName);
		tool.addNewPoint(point);
		applySurvey(tool);
		if (AMLDatabase.getInstance().getNumberOfGeometries(layerName) < count) {
			startNext(activity, SaveSurveyActivity.class).findViewById(R.id.save_survey_save_button).performClick();
		}
		waitFor(() -> AMLDatabase.getInstance().getNumberOfGeometries(layerName) == count);
		tool.cancelMeasurement();
		waitFor(() -> mapView.getMapToolExecutor().getExecutingCustomTool() == null);
	}

	/** Adds the first layer of the WMS server at the URL, read from its capabilities, from the layer screen. */
	public void addWmsLayer(MapLayerConfigActivity layers, String url) throws InterruptedException {
		layers.findViewById(R.id.onlineAdd).performClick();
		AddWMSActivity add = startNext(layers, AddWMSActivity.class);
		add.findViewById(R.id.add_wms_btn).performClick();
		add.getFragmentManager().executePendingTransactions();
		((EditText) add.findViewById(R.id.wms_url)).setText(url);
		ListView wmsLayers = (ListView) add.findViewById(android.R.id.list);
		waitFor(() -> wmsLayers.getAdapter() != null && wmsLayers.getAdapter().getCount() > 0);
		shadowOf(wmsLayers).performItemClick(0);
		add.findViewById(R.id.ok).performClick();
		waitFor(add::isFinishing);
		shadowOf(layers).receiveResult(new Intent(layers, AddWMSActivity.class), shadowOf(add).getResultCode(),
				shadowOf(add).getResultIntent());
	}

	public interface Steps {
		void run(MainScreen screen) throws Exception;
	}

	/** The main screen opened on the named new project (EPSG:2180); runs the steps, then closes it. */
	public static void inProject(String project, Steps steps) throws Exception {
		// A fresh meta database helper and ORMLite table configs, as in a new process: the configs' field types keep
		// the connection they were first made on.
		DaoManager.clearCache();
		OpenHelperManager.setHelper(null);
		MapProjectManager.openProject(project, 2180, RuntimeEnvironment.getApplication(), null);
		ActivityController<MLasProMainActivity> controller = Robolectric.buildActivity(MLasProMainActivity.class).setup();
		MainScreen screen = new MainScreen(controller.get());
		screen.waitForProjectLoaded();
		steps.run(screen);
		controller.pause().stop().destroy();
	}

	/**
	 * The main screen the controller holds once the main looper has run what was posted (a recreation, say), with its
	 * map loaded.
	 */
	public static MainScreen of(ActivityController<MLasProMainActivity> controller) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		MainScreen screen = new MainScreen(controller.get());
		screen.waitFor(() -> screen.mapView.isInitialized());
		screen.waitForProjectLoaded();
		return screen;
	}

	/**
	 * The map component outlives the screen, so a new screen's map counts as loaded only once the loader has made the
	 * project's meta database and let the screen go off again.
	 */
	private void waitForProjectLoaded() throws InterruptedException {
		waitFor(() -> new File(AppProperties.getInstance().getMetaDbPath()).exists()
				&& (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
	}

	public interface Server<T> {
		T bind() throws IOException;
	}

	/**
	 * The stand-in server bound on the port the app's settings name: a test in another fork may hold that port for a
	 * while, so binding is retried until the given time has passed.
	 */
	public static <T> T onFreePort(long waitMillis, Server<T> server) throws IOException, InterruptedException {
		for (long end = System.currentTimeMillis() + waitMillis; ; Thread.sleep(500)) {
			try {
				return server.bind();
			} catch (BindException busy) {
				if (System.currentTimeMillis() > end) throw busy;
			}
		}
	}
}
