/*
 * Pins down the core library's behaviour in a Robolectric run with a plain Application. It covers
 * string and number helpers, EPSG code parsing, byte-size formatting, and unit conversion and
 * adjustment. It also covers the bundled EPSG and encoding lists with their last-choice
 * persistence, the file and zip helpers, the JSON HTTP helper against a loopback server, the
 * command factory container and the progress dialog. Each test stands alone with its own inputs.
 * The zip and dialog tests idle the main looper by hand, because their outcome arrives through
 * work posted to it.
 */
package pl.com.norveno.android.libs.commons;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.com.norveno.android.apps.mlaspro.MLasProExtensionManager;
import pl.com.norveno.android.apps.mlaspro.activities.MLasProAboutActivity;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.encoding.EncodingDefinition;
import pl.com.norveno.android.libs.commons.encoding.EncodingFileReader;
import pl.com.norveno.android.libs.commons.encoding.EncodingLastChoicePersister;
import pl.com.norveno.android.libs.commons.epsg.EPSGDefinition;
import pl.com.norveno.android.libs.commons.epsg.EPSGFileReader;
import pl.com.norveno.android.libs.commons.epsg.EPSGHelper;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.commons.geo.UnitsConverter;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.net.JSONHttpConnectionFactory;
import pl.com.norveno.android.libs.commons.net.JSONHttpConnectionHelper;
import pl.com.norveno.android.libs.commons.util.SizePresenter;
import pl.com.norveno.android.libs.commons.util.ZipFileExtractTask;
import pl.com.norveno.android.libs.commons.util.ZipFileExtractTask.ExtractResult;
import pl.com.norveno.android.libs.mlas.MLasExtensionManager;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommandFactory;

/** The rules of the core library that the app's features rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreRulesTest {

	@Test
	public void stringsAndNumbers() throws Exception {
		// Empty items are kept, the trailing one too: "a;;b;" gives four items, so merging them
		// with the same separator gives back the input exactly.
		List<String> items = StringUtils.splitStringByChar("a;;b;", ';');
		assertEquals(Arrays.asList("a", "", "b", ""), items);
		assertEquals("a;;b;", StringUtils.mergeItemsWithChar(items, ';'));
		// Null input is expected to give an empty list rather than an exception.
		assertTrue(StringUtils.splitStringByChar(null, ';').isEmpty());
		// Diacritics are stripped first; then the name is expected lower-cased and trimmed, with
		// each run of whitespace (double space or tab) turned into one underscore, and the stroked
		// L expected as a plain "l" as well.
		String name = StringUtils.normalizeWhitespaceAndCapitalization(StringUtils.removeDiacriticalMarks(" Zażółć  Gęślą\tJaźń Łódź "));
		assertEquals("zazolc_gesla_jazn_lodz", name);
		// Normalising an already normalised name must give it back unchanged.
		assertEquals(name, StringUtils.normalizeWhitespaceAndCapitalization(name));
		// Occurrences are counted without overlap: "aa" matches at 0 and 2 in "aaaaa" and the last
		// "a" is left over, so 2 rather than 4.
		assertEquals(2, StringUtils.countOccurrences("aaaaa", "aa"));
		assertEquals(2, StringUtils.countOccurrences("a\nb\nc", '\n'));
		// The boolean flag turns on case-insensitive matching of the suffix; without it ".shp"
		// does not match "SHP".
		assertTrue(StringUtils.endsWith("ROADS.SHP", ".shp", true));
		assertFalse(StringUtils.endsWith("ROADS.SHP", ".shp", false));
		// Null is equal only to null, never to a number, not even to 0.
		assertTrue(NumberUtils.equals((Integer) null, (Integer) null));
		assertFalse(NumberUtils.equals((Integer) null, 0));
		assertTrue(NumberUtils.equals(Integer.valueOf(2180), 2180));
		// Case of the prefix, surrounding spaces and a space after the colon are tolerated;
		// anything else that is not EPSG followed by digits, null included, must throw
		// NotAnEPSGString.
		assertEquals(2180, EPSGHelper.getEpsgCodeFromEpsgString(" epsg: 2180 "));
		for (String bad : new String[] { "CRS:84", "EPSG:", "EPSG:x1", null }) {
			try {
				EPSGHelper.getEpsgCodeFromEpsgString(bad);
				fail(bad);
			} catch (EPSGHelper.NotAnEPSGString expected) {
			}
		}
		// Below 1024 the count stays in bytes; 1536 / 1024 = 1.5 KiB with binary units, the true
		// flag switches to decimal units so 1500 / 1000 = 1.5 kB, and 2L << 20 is 2 097 152 = 2 ×
		// 1024², hence 2.0 MiB.
		assertEquals("1023 B", SizePresenter.humanReadableByteCount(1023));
		assertEquals("1.5 KiB", SizePresenter.humanReadableByteCount(1536));
		assertEquals("1.5 kB", SizePresenter.humanReadableByteCount(1500, true));
		assertEquals("2.0 MiB", SizePresenter.humanReadableByteCount(2L << 20));
	}

	@Test
	public void units() {
		// The string variants below take a context; the numeric ones do not.
		Application app = RuntimeEnvironment.getApplication();
		// 10 000 m² = 1 ha, 640 acres = 1 square mile, 1 mile = 1760 yards and 1 yard = 3 feet;
		// the tolerances only absorb floating-point rounding.
		assertEquals(1.0, UnitsConverter.convertArea(10000, AreaUnits.SQ_METER, AreaUnits.HECTARE), 1e-12);
		assertEquals(1.0, UnitsConverter.convertArea(640, AreaUnits.ACRE, AreaUnits.SQ_MILE), 1e-9);
		assertEquals(1760, UnitsConverter.convertLength(1, LengthUnits.MILE, LengthUnits.YARD), 1e-9);
		assertEquals(3.0, UnitsConverter.convertLength(1, LengthUnits.YARD, LengthUnits.FEET), 1e-12);
		// Adjusting picks the unit to show around the preferred one: 0.5 km is below one preferred
		// unit and comes back as 500 m, and 0.5 mile comes back as 880 yards (0.5 × 1760).
		assertAdjusted(500, LengthUnits.METER, UnitsConverter.prepareAdjustedLengthValue(0.5, LengthUnits.KILOMETER, LengthUnits.KILOMETER));
		assertAdjusted(880, LengthUnits.YARD, UnitsConverter.prepareAdjustedLengthValue(0.5, LengthUnits.MILE, LengthUnits.MILE));
		// 3000 m² is below one hectare and becomes 30 ares (3000 / 100); 1 m² is too small even
		// for ares and stays in square metres; 25 000 m² reaches 2.5 ha; zero stays in the
		// preferred unit.
		assertAdjusted(30, AreaUnits.ARE, UnitsConverter.prepareAdjustedAreaValue(3000, AreaUnits.SQ_METER, AreaUnits.HECTARE));
		assertAdjusted(1, AreaUnits.SQ_METER, UnitsConverter.prepareAdjustedAreaValue(1, AreaUnits.SQ_METER, AreaUnits.HECTARE));
		assertAdjusted(2.5, AreaUnits.HECTARE, UnitsConverter.prepareAdjustedAreaValue(25000, AreaUnits.SQ_METER, AreaUnits.HECTARE));
		assertAdjusted(0, AreaUnits.HECTARE, UnitsConverter.prepareAdjustedAreaValue(0, AreaUnits.SQ_METER, AreaUnits.HECTARE));
		// Formatted strings carry the unit's symbol, with hectares expected to four decimals and
		// ares and metres to two.
		assertEquals("2.5000 ha", UnitsConverter.prepareAdjustedAreaString(app, 25000, AreaUnits.SQ_METER, AreaUnits.HECTARE));
		assertEquals("30.00 a", UnitsConverter.prepareAdjustedAreaString(app, 3000, AreaUnits.SQ_METER, AreaUnits.HECTARE));
		assertEquals("500.00 m", UnitsConverter.prepareAdjustedLengthString(app, 500, LengthUnits.METER, LengthUnits.KILOMETER));
	}

	/**
	 * Compares the unit exactly and the value within 1e-9; the Pair's unit type is left open so
	 * length and area results share one check.
	 */
	private static void assertAdjusted(double value, Object unit, android.util.Pair<Double, ?> adjusted) {
		assertEquals(unit, adjusted.second);
		assertEquals(value, adjusted.first, 1e-9);
	}

	@Test
	public void epsgAndEncodingLists() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Every bundled EPSG definition must parse with proj4j and contain no "<" in its proj4
		// string; the name or code is the failure message, so a bad entry is named.
		List<EPSGDefinition> epsgs = new EPSGFileReader(EPSGFileReader.DEFAULT_ASSET_NAME).getEPSGDefinitionsFromAssets(app);
		List<String> codes = new ArrayList<>();
		CRSFactory crsFactory = new CRSFactory();
		for (EPSGDefinition d : epsgs) {
			codes.add(d.getCode());
			assertFalse(d.getName(), d.getProj4().contains("<"));
			assertNotNull(d.getCode(), crsFactory.createFromParameters(d.getCode(), d.getProj4()));
		}
		// Codes the app's features rely on must all be present; the whole list is printed if one
		// is missing.
		assertTrue(codes.toString(), codes.containsAll(Arrays.asList("2180", "2176", "2177", "2178", "2179", "4326", "3857", "32633", "32634")));
		// indexOf on codes finds the matching definition because codes was filled in the same
		// order as epsgs.
		EPSGDefinition pl1992 = epsgs.get(codes.indexOf("2180"));
		assertEquals("ETRS89 / Poland CS92", pl1992.getName());
		ProjCoordinate xy = new ProjCoordinate();
		// A point at longitude 19, latitude 52 (ProjCoordinate takes x as longitude, y as
		// latitude) is projected from 4326 to 2180 with both definitions from the asset; x must
		// hit 500000 within 1 cm and y within half a metre.
		new CoordinateTransformFactory().createTransform(crsFactory.createFromParameters("4326", epsgs.get(codes.indexOf("4326")).getProj4()),
				crsFactory.createFromParameters("2180", pl1992.getProj4())).transform(new ProjCoordinate(19, 52), xy);
		assertEquals(500000, xy.x, 0.01);
		assertEquals(459309.2, xy.y, 0.5);

		// Order of the encoding list matters: UTF-8 first with no alternative code, CP1250 second
		// with Windows-1250 as its alternative.
		List<EncodingDefinition> encs = new EncodingFileReader().getEncodingDefinitionsFromAssets(app);
		assertEquals("UTF-8", encs.get(0).getCode());
		assertNull(encs.get(0).getAltCode());
		assertEquals("CP1250", encs.get(1).getCode());
		assertEquals("Windows-1250", encs.get(1).getAltCode());
		// Each listed code must be a charset the JVM supports, so any entry can be turned into a
		// Charset.
		for (EncodingDefinition e : encs) {
			assertTrue(e.getCode(), Charset.isSupported(e.getCode()));
		}

		// A fresh install has no last EPSG choice for the map.
		assertNull(EPSGLastChoicePersister.getLastPickedEPSGCodeForMap(app));
		// Seven picks with one repeat: the list is most recent first, and a repeated code moves to
		// the front instead of appearing twice. Only five entries are kept, so 2179, 2178, 2177,
		// 2176, 2180 remain and the oldest distinct code, 4326, drops out.
		for (String code : new String[] { "2180", "4326", "2180", "2176", "2177", "2178", "2179" }) {
			EPSGLastChoicePersister.setLastPickedCodeForMap(app, code);
		}
		assertEquals(Arrays.asList("2179", "2178", "2177", "2176", "2180"), EPSGLastChoicePersister.getLastPickedEPSGCodesForMap(app));
		// Picks made for the map must leave the "for all" choice unset.
		assertNull(EPSGLastChoicePersister.getLastPickedEPSGCodeForAll(app));
		// Only the latest encoding pick is reported.
		EncodingLastChoicePersister.setLastPickedCode(app, "CP1250");
		EncodingLastChoicePersister.setLastPickedCode(app, "UTF-8");
		assertEquals("UTF-8", EncodingLastChoicePersister.getLastPickedEncodingCode(app));
	}

	@Test
	public void zipAndFiles() throws Exception {
		// Everything is created under one cache subdirectory, so the final recursive delete
		// removes all of it.
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "core");
		File a = new File(dir, "src/sub/a.txt");
		a.getParentFile().mkdirs();
		Files.write(a.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		// Copy is recursive: the nested sub/a.txt arrives under copy with its content.
		FileHelper.copy(new File(dir, "src"), new File(dir, "copy"));
		assertEquals("hello", new String(Files.readAllBytes(new File(dir, "copy/sub/a.txt").toPath()), StandardCharsets.UTF_8));
		// Move must create the missing moved/ directory and remove the source file; 5 bytes is the
		// length of "hello".
		FileHelper.move(new File(dir, "copy/sub/a.txt"), new File(dir, "moved/b.dat.txt"));
		assertFalse(new File(dir, "copy/sub/a.txt").exists());
		assertEquals(5, new File(dir, "moved/b.dat.txt").length());
		// The extension is taken after the last dot only: "b.dat.txt" gives "txt" and the base
		// name "b.dat", and a name without a dot gives an empty extension.
		assertEquals("txt", FileHelper.getExtensionOfFile(new File(dir, "moved/b.dat.txt")));
		assertEquals("b.dat", FileHelper.getFileWithoutExtension(new File(dir, "moved/b.dat.txt")).getName());
		assertEquals("", FileHelper.getExtensionOfFile(new File("README")));

		File zip = new File(dir, "p.zip");
		// Two entries, one in a subfolder; putNextEntry closes the previous entry, so only the
		// last is closed explicitly before try-with-resources closes the stream.
		try (ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(zip))) {
			zo.putNextEntry(new ZipEntry("notatki_1.sqlite"));
			zo.write("db".getBytes(StandardCharsets.UTF_8));
			zo.putNextEntry(new ZipEntry("zdjecia/1.jpg"));
			zo.write(new byte[300]);
			zo.closeEntry();
		}
		assertTrue(FileHelper.isValidZipFile(zip));
		// A plain text file must not pass as a zip.
		assertFalse(FileHelper.isValidZipFile(a));
		List<Integer> progress = new ArrayList<>();
		assertEquals(ExtractResult.SUCCESS, extract(zip, new File(dir, "out"), progress));
		// Progress is expected per entry: 50 after the first of two entries, 100 after the second.
		assertEquals(Arrays.asList(50, 100), progress);
		assertEquals(2, new File(dir, "out/notatki_1.sqlite").length());
		assertEquals(300, new File(dir, "out/zdjecia/1.jpg").length());
		// A non-zip input must end with FAILED rather than an exception.
		assertEquals(ExtractResult.FAILED, extract(a, new File(dir, "bad"), new ArrayList<Integer>()));

		// The recursive delete must report true and leave the directory gone.
		assertTrue(FileHelper.deleteDirectoryWithContent(dir));
		assertFalse(dir.exists());
	}

	/**
	 * Starts the extract task and waits for its finish callback. Each 10 ms sleep lets the task's
	 * own work advance, and idling the main looper runs the callbacks posted to it. After 500
	 * rounds (about 5 s) it returns null, which fails the caller's assertEquals.
	 */
	private static ExtractResult extract(File zip, File out, final List<Integer> progress) throws InterruptedException {
		// A one-element array lets the anonymous callback store the result in a final local.
		final ExtractResult[] result = new ExtractResult[1];
		new ZipFileExtractTask(zip.getPath(), out.getPath()).execute(new ZipFileExtractTask.ExtractFeedback() {
			public void onExtractProgress(int percent) {
				// Percentages are recorded in arrival order for the caller to compare.
				progress.add(percent);
			}

			public void onExtractFinish(ZipFileExtractTask task, ExtractResult r) {
				result[0] = r;
			}
		});
		for (int i = 0; i < 500 && result[0] == null; i++) {
			Thread.sleep(10);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		return result[0];
	}

	@Test
	public void jsonHelperOnLoopback() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress for the
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler echoes the request's "k", its HTTP method and its Content-Type header. It
		// answers 500 instead of 200 when the request has a "fail" key, still with a JSON body.
		server.createContext("/", ex -> {
			byte[] resp;
			int status = 200;
			try {
				JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				if (req.has("fail")) {
					status = 500;
				}
				resp = new JSONObject().put("echo", req.getString("k")).put("method", ex.getRequestMethod())
						.put("ct", ex.getRequestHeaders().getFirst("Content-Type")).toString().getBytes(StandardCharsets.UTF_8);
			} catch (Exception e) {
				// A handler may only throw IOException, so JSON errors are wrapped in one.
				throw new IOException(e);
			}
			// The body length is known before sending, so it is given as a fixed content length.
			ex.sendResponseHeaders(status, resp.length);
			ex.getResponseBody().write(resp);
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/service";
			HttpURLConnection c = new JSONHttpConnectionFactory().prepareServiceConnection(url);
			// A non-ASCII value checks that the body is encoded and decoded as UTF-8 in both
			// directions.
			JSONHttpConnectionHelper.sendJSONRequest(c, new JSONObject().put("k", "żółw"));
			JSONObject r = JSONHttpConnectionHelper.receiveJSONResponse(c);
			assertEquals("żółw", r.getString("echo"));
			// The prepared connection must POST with the JSON content type and an explicit UTF-8
			// charset.
			assertEquals("POST", r.getString("method"));
			assertEquals("application/json; charset=UTF-8", r.getString("ct"));

			// A new connection is used for the second request, since an HttpURLConnection carries
			// one request.
			HttpURLConnection bad = new JSONHttpConnectionFactory().prepareServiceConnection(url);
			JSONHttpConnectionHelper.sendJSONRequest(bad, new JSONObject().put("k", "x").put("fail", true));
			try {
				// A 500 status must raise an IOException whose message names the code, even though
				// the body is valid JSON.
				JSONHttpConnectionHelper.receiveJSONResponse(bad);
				fail("HTTP 500 taken as an answer");
			} catch (IOException expected) {
				assertTrue(expected.getMessage(), expected.getMessage().contains("500"));
			}
		} finally {
			// Stopped in finally so the listener is released even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void commandContainerHandsOutAppCommand() {
		// As the Pro application does: its factories first, then the library's defaults.
		CommandFactoryContainer container = new CommandFactoryContainer();
		// The about command is expected to start the Pro about screen after both registrations,
		// not the library's own.
		MLasProExtensionManager.registerCommandFactories(container);
		MLasExtensionManager.registerCommandFactories(container);
		// A created activity is enough to start another from; its shadow records the start instead
		// of performing it.
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		container.getFactory(StartAppAboutActivityCommandFactory.class).createCommand(activity).executeCommand();
		assertEquals(MLasProAboutActivity.class.getName(),
				Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// A type with no registered factory must give null.
		assertNull(container.getFactory(Runnable.class));
	}

	@Test
	public void progressDialogShownTwiceInARowIsHiddenOnce() {
		// Two progress messages arrive in one main-loop turn; the end of the work hides the dialog.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Both calls happen before the looper is idled. After the single hide and another idle, no
		// progress dialog fragment may remain, so the second call must not leave a dialog of its
		// own behind.
		ProgressInfoDialogFragment.showOrUpdate(activity, "1/2");
		ProgressInfoDialogFragment.showOrUpdate(activity, "2/2");
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ProgressInfoDialogFragment.hideDialog(activity);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// Every fragment is checked, not one found by tag, so a stray second instance is caught as
		// well.
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			assertFalse(fragment instanceof ProgressInfoDialogFragment);
		}
	}
}
