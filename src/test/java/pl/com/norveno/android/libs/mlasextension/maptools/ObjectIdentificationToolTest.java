/*
 * Seeds the current project with two vector layers by hand, all through the meta database helper.
 * Each layer gets a SpatiaLite table with one rectangle, then its LayerVector, its layer, two
 * attribute records, a style with the SLD, and a visible map layer. A broadcast then asks the map
 * to identify the features at the screen point of the map centre. The result dialog's arguments
 * are checked: they must hold only the pond that covers that point, with its names, attribute and
 * area. A second broadcast in single-show mode must add a second result dialog.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsInfoDialog;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * The identify tool, started from the context ring at a point, lists the features of the
 * map's vector layers under that point with their attributes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObjectIdentificationToolTest {

	/**
	 * A polygon fill and stroke style, stored as the SLD of both layers' styles, bagna's included.
	 */
	private static final String SLD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<StyledLayerDescriptor version=\"1.0.0\" xmlns=\"http://www.opengis.net/sld\" xmlns:ogc=\"http://www.opengis.net/ogc\">"
			+ "<NamedLayer><Name>stawy</Name><UserStyle><FeatureTypeStyle><Rule>"
			+ "<PolygonSymbolizer><Fill><CssParameter name=\"fill\">#3366FF</CssParameter></Fill>"
			+ "<Stroke><CssParameter name=\"stroke\">#000000</CssParameter></Stroke></PolygonSymbolizer>"
			+ "</Rule></FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>";

	@Test
	public void listsFeaturesAtThePoint() throws Exception {
		final MainScreen screen = MainScreen.open();
		MapComponent map = screen.mapView.getMapComponent();
		map.setMapExtent(new MapExtent(500000, 500000, 500400, 500400), -1);
		MapPoint c = map.getMapCenter();

		// A polygon layer "Stawy" with one pond around the point, and a layer "Bagna" with one bog away from it.
		MetaDatabaseHelper helper = screen.activity.getHelper();
		// The pond spans 60 by 60 around the centre, so the point lies inside it and its area is
		// 3600, as asserted below.
		polygonLayer(helper, "stawy", "Stawy", "Staw Górny", 1, c.x - 30, c.y - 30, c.x + 30, c.y + 30);
		// The bog runs from 100 to 150 past the centre on both axes, so the point lies outside it
		// and the bog must not be found.
		polygonLayer(helper, "bagna", "Bagna", "Bagno", 2, c.x + 100, c.y + 100, c.x + 150, c.y + 150);

		// The broadcast takes its point in screen coordinates, so the map centre is converted
		// first.
		PointF s = map.getMapViewSettings().screenCoordsFromMapCoords(c.x, c.y);
		Intent identify = new Intent("mapView:startIdentification");
		identify.putExtra("centerPoint", s);
		LocalBroadcastManager.getInstance(screen.activity).sendBroadcast(identify);
		// The identification reports through a dialog fragment that is added later, so it is
		// polled for.
		screen.waitFor(() -> resultDialog(screen) != null);

		List<IdentifiedGeometryObject> found = resultDialog(screen).getArguments()
				.getParcelableArrayList(IdentifiedObjectsInfoDialog.SEARCH_RESULT_KEY);
		// One result only: the bog does not cover the point.
		assertEquals(1, found.size());
		assertEquals("stawy", found.get(0).getLayerName());
		assertEquals("Stawy", found.get(0).getLayerDescription());
		// The first attribute carries the column name nazwa, not the display name Nazwa that it is
		// given in polygonLayer.
		assertEquals("nazwa", found.get(0).getAttributes().get(0).attributeName);
		assertEquals("Staw Górny", found.get(0).getAttributes().get(0).attributeValue);
		// 60 × 60 = 3600, with a margin of 1.
		assertEquals(3600.0, found.get(0).getGeometry().getArea(), 1.0);

		// The context ring's one-point tool while that (toolbar's) tool runs: it takes over and identifies the point.
		LocalBroadcastManager.getInstance(screen.activity).sendBroadcast(
				new Intent("mapView:startIdentification").putExtra("singleShowMode", true).putExtra("centerPoint", s));
		// A count of two means the first dialog stays open and the single-show request adds
		// another.
		screen.waitFor(() -> screen.activity.getFragmentManager().getFragments().stream()
				.filter(f -> f instanceof IdentifiedObjectsInfoDialog).count() == 2);
	}

	private static void polygonLayer(MetaDatabaseHelper helper, String table, String name, String feature, int order,
			double x1, double y1, double x2, double y2) throws Exception {
		AMLDatabase db = AMLDatabase.getInstance();
		db.exec("CREATE TABLE " + table + " (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, nazwa TEXT)", null);
		db.exec("SELECT AddGeometryColumn('" + table + "', 'Geometry', 2180, 'POLYGON', 'XY')", null);
		// Locale.ENGLISH keeps a dot as the decimal separator in the WKT whatever the default
		// locale is. The positional indices place x1, y1, x2 and y2 at 1 to 4, the table at 5 and
		// the feature name at 6. The ring returns to its first corner, which closes it.
		db.exec(String.format(Locale.ENGLISH, "INSERT INTO %5$s (nazwa, Geometry) VALUES ('%6$s', "
				+ "GeomFromText('POLYGON((%1$f %2$f, %3$f %2$f, %3$f %4$f, %1$f %4$f, %1$f %2$f))', 2180))",
				x1, y1, x2, y2, table, feature), null);
		LayerVector vector = new LayerVector();
		vector.setDataTableName(table);
		vector.setCrs(2180);
		vector.setType(LayerVector.LayerVectorType.POLYGON.toString());
		// The LayerVector is stored before createCorespondingLayer and the attributes are given
		// it.
		helper.getDaoFor(LayerVector.class).create(vector);
		Layer layer = vector.createCorespondingLayer(helper, name);
		// Two visible attributes are made: the nazwa text column with order 1 and the geometry
		// column with order 2.
		attribute(helper, vector, "Nazwa", "nazwa", "STRING", 1);
		attribute(helper, vector, "Geometry", "Geometry", "POLYGON", 2);
		Style style = new Style();
		style.setName(table);
		style.setSldXml(SLD);
		helper.getDao(Style.class).create(style);
		MapLayer mapLayer = new MapLayer();
		mapLayer.setLayer(layer);
		mapLayer.setName(name);
		mapLayer.setStyle(style);
		mapLayer.setOpacity(100);
		mapLayer.setVisible(true);
		// The caller's order key: stawy gets 1 and bagna gets 2.
		mapLayer.setOrderKey(order);
		helper.getDaoFor(MapLayer.class).create(mapLayer);
	}

	private static void attribute(MetaDatabaseHelper helper, LayerVector vector, String name, String column, String type,
			int order) throws Exception {
		LayerVectorAttribute a = new LayerVectorAttribute();
		a.setLayerVector(vector);
		a.setName(name);
		a.setColumnName(column);
		a.setType(type);
		a.setOrderKey(order);
		a.setVisible(true);
		helper.getDaoFor(LayerVectorAttribute.class).create(a);
	}

	private static IdentifiedObjectsInfoDialog resultDialog(MainScreen screen) {
		// Returns the first result dialog among the fragments, or null so that waitFor keeps
		// polling.
		for (Fragment f : screen.activity.getFragmentManager().getFragments()) {
			if (f instanceof IdentifiedObjectsInfoDialog) {
				return (IdentifiedObjectsInfoDialog) f;
			}
		}
		return null;
	}
}
