package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.startNext;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jsqlite.VectorDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mlas.dialogs.LayerOptionsDialogFragment;
import pl.com.norveno.android.libs.mlas.style.adapters.RulesLinesListAdapter;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;

/**
 * Shapefiles picked in the layer screen are imported as vector layers of the current map;
 * one is hidden, moved up and one removed from the map through the layer list and its options;
 * a layer's attribute table is filtered on a value and sorted by a column;
 * the styles of a point, a line and a polygon layer, opened from the layer options, are changed and stored as SLD.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class LayerImportAndStyleTest {

	/** Writes a shapefile of the given name and geometry type in EPSG:2180 with SpatiaLite, one feature per WKT (named a1, a2...). */
	private static File shapefile(File dir, String name, String type, String... wkt) throws Exception {
		File shapes = new File(dir, "shapes");
		shapes.mkdirs();
		VectorDatabase source = new VectorDatabase();
		source.openOrCreate(new File(dir, name + ".sqlite").getPath(), 6);
		source.spatialite_create();
		StringBuilder sql = new StringBuilder("CREATE TABLE " + name + " (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, nazwa TEXT);"
				+ "SELECT AddGeometryColumn('" + name + "', 'Geometry', 2180, '" + type + "', 'XY');");
		for (int i = 0; i < wkt.length; i++) {
			sql.append("INSERT INTO " + name + " (nazwa, Geometry) VALUES ('a" + (i + 1) + "', GeomFromText('" + wkt[i] + "', 2180));");
		}
		source.exec(sql.toString(), null);
		assertTrue(source.createShapeFiles(name, "UTF-8", shapes, null));
		source.close();
		return new File(shapes, name + ".shp");
	}

	private static File pointShapefile(File dir, String name) throws Exception {
		return shapefile(dir, name, "POINT", "POINT(500000 400000)", "POINT(500300 400100)");
	}

	/** Layer options, "edit style", the styler, a new simple style, save; returns the stored SLD. */
	private static String styleSimple(MainScreen main, MapLayerConfigActivity layers, MapLayer mapLayer) throws Exception {
		Style style = layers.getHelper().getDaoFor(Style.class).queryForId(reload(layers, mapLayer).getStyle().getId());
		String sldBefore = style.getSldXml();
		openOptions(main, layers, mapLayer.getName()).getDialog().findViewById(R.id.edit_style_btn).performClick();
		LayerStyleActivity styler = startNext(layers, LayerStyleActivity.class);
		assertTrue(styler.onOptionsItemSelected(new RoboMenuItem(R.id.layer_style_menu_simple)));
		assertTrue(styler.onOptionsItemSelected(new RoboMenuItem(R.id.layer_style_menu_save)));
		assertTrue(styler.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(styler).getResultCode());
		layers.getHelper().getDaoFor(Style.class).refresh(style);
		assertNotEquals(sldBefore, style.getSldXml());
		return style.getSldXml();
	}

	/** The file picked in the layer screen, the import screen and its service. */
	private static MapLayer importVector(MainScreen main, ActivityController<MapLayerConfigActivity> screen, File shp,
			String name) throws Exception {
		MapLayerConfigActivity layers = screen.get();
		layers.onFilePicked(shp);
		AddVectorFromFileActivity add = startNext(layers, AddVectorFromFileActivity.class);
		main.importVector(add);
		// Back on the layer screen, which lists its layers again when it resumes.
		screen.pause();
		shadowOf(layers).receiveResult(shadowOf(layers).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		screen.resume();
		List<MapLayer> imported = layers.getHelper().getDaoFor(MapLayer.class).queryForEq(MapLayer.NAME, name);
		assertEquals(1, imported.size());
		return imported.get(0);
	}

	/** The options dialog of the layer list row showing the given layer. */
	private static LayerOptionsDialogFragment openOptions(MainScreen main, MapLayerConfigActivity layers, String name)
			throws Exception {
		ListView list = (ListView) layers.findViewById(R.id.vectorsList);
		main.waitFor(() -> rowOf(list, name) != null);
		rowOf(list, name).findViewById(R.id.layers_row_options_button).performClick();
		layers.getFragmentManager().executePendingTransactions();
		LayerOptionsDialogFragment options = null;
		for (android.app.Fragment f : layers.getFragmentManager().getFragments()) {
			if (f instanceof LayerOptionsDialogFragment) {
				options = (LayerOptionsDialogFragment) f;
			}
		}
		assertNotNull("layer options not shown", options);
		return options;
	}

	private static View rowOf(ListView list, String name) {
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.layers_row_isSelected_text);
			if (text != null && name.contentEquals(text.getText())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static MapLayer reload(MapLayerConfigActivity layers, MapLayer mapLayer) throws Exception {
		return layers.getHelper().getDaoFor(MapLayer.class).queryForId(mapLayer.getId());
	}

	@Test
	public void layersImportedManagedAndStyled() throws Exception {
		MainScreen main = MainScreen.open();
		File dir = new File(main.activity.getFilesDir(), "import-test");

		main.activity.onOptionsItemSelected(new RoboMenuItem(R.id.map_menu_layers));
		Intent next = shadowOf(main.activity).getNextStartedActivity();
		while (!MapLayerConfigActivity.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(main.activity).getNextStartedActivity();
		}
		ActivityController<MapLayerConfigActivity> screen = Robolectric.buildActivity(MapLayerConfigActivity.class, next).setup();
		MapLayerConfigActivity layers = screen.get();

		// Two shapefiles imported as vector layers of the current map.
		MapLayer ambony = importVector(main, screen, pointShapefile(dir, "ambony"), "ambony");
		MapLayer pasniki = importVector(main, screen, pointShapefile(dir, "pasniki"), "pasniki");
		assertEquals(2, AMLDatabase.getInstance().getNumberOfGeometries("ambony"));
		assertEquals(ambony.getMap().getId(), pasniki.getMap().getId());

		// Hide a layer, move one up, remove one from the map.
		ListView list = (ListView) layers.findViewById(R.id.vectorsList);
		main.waitFor(() -> rowOf(list, "ambony") != null && rowOf(list, "pasniki") != null);
		rowOf(list, "ambony").findViewById(R.id.layers_row_isSelected).performClick();
		assertFalse(reload(layers, ambony).isVisible());

		int ambonyKey = reload(layers, ambony).getOrderKey();
		int pasnikiKey = reload(layers, pasniki).getOrderKey();
		// "Up" swaps with the layer of the next smaller order key.
		MapLayer second = ambonyKey < pasnikiKey ? pasniki : ambony;
		openOptions(main, layers, second.getName()).getDialog().findViewById(R.id.move_layer_up_btn).performClick();
		assertEquals(pasnikiKey, reload(layers, ambony).getOrderKey());
		assertEquals(ambonyKey, reload(layers, pasniki).getOrderKey());
		// Keys with a gap between them (0 and 2) are swapped as well.
		MapLayer lower = reload(layers, second);
		MapLayer upper = reload(layers, second == ambony ? pasniki : ambony);
		lower.setOrderKey(lower.getOrderKey() - 1);
		layers.getHelper().getDaoFor(MapLayer.class).update(lower);
		openOptions(main, layers, upper.getName()).getDialog().findViewById(R.id.move_layer_up_btn).performClick();
		assertEquals(lower.getOrderKey(), reload(layers, upper).getOrderKey());
		assertEquals(upper.getOrderKey(), reload(layers, lower).getOrderKey());

		LayerOptionsDialogFragment options = openOptions(main, layers, "pasniki");
		options.getDialog().findViewById(R.id.delete_layer_btn).performClick();
		options.getDialog().findViewById(R.id.delete_map_layer_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		main.waitFor(() -> {
			try {
				return reload(layers, pasniki) == null;
			} catch (Exception e) {
				return false;
			}
		});

		// The attribute table of a layer, filtered on a value of its text column.
		rowOf(list, "ambony").findViewById(R.id.layers_row_attributes_button).performClick();
		AttributeTableActivity table = startNext(layers, AttributeTableActivity.class);
		TextView header = (TextView) table.findViewById(R.id.tvAttributeTableHeader);
		main.waitFor(() -> header.getText().toString().endsWith("2"));
		table.onOptionsItemSelected(new RoboMenuItem(R.id.attributeFilter));
		Intent filterIntent = shadowOf(table).peekNextStartedActivityForResult().intent;
		AttributesFilter filter = startNext(table, AttributesFilter.class);
		ViewGroup rows = (ViewGroup) filter.findViewById(R.id.attribute_filter_layout);
		EditText value = (EditText) rows.findViewWithTag("nazwa");
		assertNotNull("no filter field for nazwa", value);
		value.setText("a1");
		filter.findViewById(R.id.bSaveAttributesFilter).performClick();
		// The result reaches the table as it does between activities: written to a parcel and read back.
		Parcel parcel = Parcel.obtain();
		shadowOf(filter).getResultIntent().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent delivered = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		shadowOf(table).receiveResult(filterIntent, shadowOf(filter).getResultCode(), delivered);
		main.waitFor(() -> header.getText().toString().endsWith(": 1"));
		assertEquals(table.getString(R.string.number_of_attributes_found_header) + "2"
				+ table.getString(R.string.number_of_attributes_found_count) + "1", header.getText().toString());
		// A tapped column title sorts the table and alone shows the sort icon.
		ViewGroup titles = (ViewGroup) table.findViewById(R.id.forestinfo_table_header);
		titles.getChildAt(2).performClick();
		main.waitFor(() -> ((TextView) titles.getChildAt(2)).getCompoundDrawables()[0] != null);
		assertNull(((TextView) titles.getChildAt(0)).getCompoundDrawables()[0]);

		// A point, a line and a polygon layer get a new simple style, stored as SLD.
		assertTrue(styleSimple(main, layers, ambony).contains("PointSymbolizer"));
		MapLayer drogi = importVector(main, screen, shapefile(dir, "drogi", "LINESTRING", "LINESTRING(500000 400000, 500300 400100)"), "drogi");
		assertTrue(styleSimple(main, layers, drogi).contains("LineSymbolizer"));
		MapLayer uprawy = importVector(main, screen,
				shapefile(dir, "uprawy", "POLYGON", "POLYGON((500000 400000, 500300 400000, 500300 400100, 500000 400000))"), "uprawy");
		assertTrue(styleSimple(main, layers, uprawy).contains("PolygonSymbolizer"));
	}

	/** A rule's dashed polygon outline is saved by the single-rule editor as plain dashed, with no underline added. */
	@Test
	@Config(application = Application.class)
	public void singlePolygonEditorKeepsDashedOutline() throws Exception {
		Stroke dashed = new Stroke();
		dashed.setStrokeDashArray(new float[] {30, 30});
		PolygonSymbolizer polygon = new PolygonSymbolizer("uprawy", 0, Float.MAX_VALUE);
		polygon.setStroke(dashed);
		ArrayList<PolygonSymbolizer> polygonRule = new ArrayList<>();
		polygonRule.add(polygon);
		Intent edit = new Intent(RuntimeEnvironment.getApplication(), LayerStyleSinglePolygonLayout.class)
				.putParcelableArrayListExtra(RulesLinesListAdapter.EDITED_RULE, polygonRule);
		LayerStyleSinglePolygonLayout polygonEditor = Robolectric.buildActivity(LayerStyleSinglePolygonLayout.class, edit).setup().get();
		polygonEditor.findViewById(R.id.bSave).performClick();
		List<PolygonSymbolizer> savedPolygon = shadowOf(polygonEditor).getResultIntent()
				.getParcelableArrayListExtra(RulesLinesListAdapter.EDITED_RULE);
		assertEquals(1, savedPolygon.size());
		assertFalse(savedPolygon.get(0).hasSolidStroke());
	}
}
