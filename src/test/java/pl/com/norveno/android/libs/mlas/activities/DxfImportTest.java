/*
 * Writes a minimal DXF drawing and imports it through the layer screen and the vector import
 * screen. It then collects the data tables of the current map's DXF layers and DXF text layers.
 * Both a line table and a label table must exist, and each must hold exactly one geometry.
 */
package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.startNext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.services.DxfImporter;

/**
 * A DXF drawing picked in the layer screen is imported as vector layers of the current map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class DxfImportTest {

	@Test
	public void dxfImportedAsVectorLayers() throws Exception {
		MainScreen main = MainScreen.open();
		File dxf = new File(main.activity.getFilesDir(), "granice.dxf");
		// Group codes and values alternate: one LWPOLYLINE on layer "granice" with 2 vertices (90
		// is the vertex count, 10/20 are x/y), and one TEXT on layer "opisy" at one point, 2.5
		// high, reading "Ambona".
		String[] codes = { "0", "SECTION", "2", "ENTITIES",
				"0", "LWPOLYLINE", "8", "granice", "90", "2", "70", "0", "10", "500000.0", "20", "400000.0", "10", "500100.0", "20", "400100.0",
				"0", "TEXT", "8", "opisy", "10", "500050.0", "20", "400050.0", "30", "0.0", "40", "2.5", "1", "Ambona",
				"0", "ENDSEC", "0", "EOF" };
		// Each code and value goes on its own CRLF-terminated line in ASCII, with a final line
		// break after EOF.
		Files.write(dxf.toPath(), (String.join("\r\n", codes) + "\r\n").getBytes(StandardCharsets.US_ASCII));

		MapLayerConfigActivity layers = main.openLayers();
		layers.onFilePicked(dxf);
		AddVectorFromFileActivity add = startNext(layers, AddVectorFromFileActivity.class);
		// The import must be routed as a DXF vector import.
		assertEquals("dxfVector", main.importVector(add).getStringExtra("importLayerType"));

		List<String> tables = new ArrayList<>();
		for (MapLayer mapLayer : layers.getHelper().getDaoFor(MapLayer.class)
				.queryForEq("map_id", AppProperties.getInstance().getSelectedMapId())) {
			// Loads the layer's data before it is inspected, so getData can be type-checked.
			QueryHelper.getLayerData(layers.getHelper(), mapLayer.getLayer());
			if (mapLayer.getLayer().getData() instanceof LayerVector) {
				LayerVector vector = (LayerVector) mapLayer.getLayer().getData();
				// Keeps only DXF geometry layers and DXF text layers, skipping any other vector
				// layers of the map.
				if (DxfImporter.isLayerDxf(vector) || DxfImporter.isLayerDxfTextLayer(vector)) {
					tables.add(vector.getDataTableName());
				}
			}
		}
		assertTrue(tables.toString(), tables.stream().anyMatch(t -> t.endsWith("line_layer_2d")));
		assertTrue(tables.toString(), tables.stream().anyMatch(t -> t.endsWith(DxfImporter.DXF_LABEL_TABLE_SUFFIX)));
		for (String table : tables) {
			// Each table holds one geometry: the single polyline or the single text.
			assertEquals(table, 1, AMLDatabase.getInstance().getNumberOfGeometries(table));
		}
	}
}
