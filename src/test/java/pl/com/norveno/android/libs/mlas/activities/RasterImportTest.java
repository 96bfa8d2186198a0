/*
 * Builds a small georeferenced TIFF, picks it as a file on the layer screen, names the raster in
 * the import form and runs the import. It then checks that one map layer with that name exists in
 * the current map, and that the raster store holds the raster's table. The store is rasters.sqlite
 * under the base file path. The expected extent follows from the two GeoTIFF tags written by
 * geoTiff: a corner at (500000, 400640), 10 m pixels and 64 pixels per side.
 */
package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.startNext;

import android.widget.EditText;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import jsqlite.RasterDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * A GeoTIFF picked in the layer screen is imported as a raster layer of the current map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class RasterImportTest {

	/** A 64x64 GeoTIFF, 10 m pixels, upper left corner at (500000, 400640) in the map's system. */
	private static File geoTiff(File dir) throws Exception {
		// A single flat colour is enough, since only the georeferencing is checked.
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x33, 0x99, 0x33));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		// The writer's default metadata for this image type, as a TIFFDirectory, keeps the
		// baseline TIFF fields so the GeoTIFF tags can be added beside them.
		TIFFDirectory tags = TIFFDirectory.createFromMetadata(
				writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), writer.getDefaultWriteParam()));
		// GeoTIFF tag 33550 gives the model size of one pixel as x, y, z: 10 by 10, with no z
		// scale. The bit mask admits only doubles for this tag.
		tags.addTIFFField(new TIFFField(new TIFFTag("ModelPixelScale", 33550, 1 << TIFFTag.TIFF_DOUBLE),
				TIFFTag.TIFF_DOUBLE, 3, new double[] { 10, 10, 0 }));
		// GeoTIFF tag 33922 ties raster point (0, 0, 0) to model point (500000, 400640, 0). Raster
		// rows grow downward, so this is the upper left corner and 400640 is the top edge.
		tags.addTIFFField(new TIFFField(new TIFFTag("ModelTiepoint", 33922, 1 << TIFFTag.TIFF_DOUBLE),
				TIFFTag.TIFF_DOUBLE, 6, new double[] { 0, 0, 0, 500000, 400640, 0 }));
		// The folder under the files directory must exist before the output stream is opened on a
		// file in it.
		dir.mkdirs();
		File tif = new File(dir, "ortofoto.tif");
		// Closing the stream at the end of the try writes the whole file before the import reads
		// it.
		try (ImageOutputStream out = ImageIO.createImageOutputStream(tif)) {
			writer.setOutput(out);
			writer.write(new IIOImage(image, null, tags.getAsMetadata()));
		}
		return tif;
	}

	@Test
	public void geoTiffImportedAsRasterLayer() throws Exception {
		MainScreen main = MainScreen.open();
		File tif = geoTiff(new File(main.activity.getFilesDir(), "raster-test"));

		MapLayerConfigActivity layers = main.openLayers();
		layers.onFilePicked(tif);
		AddRasterActivity add = startNext(layers, AddRasterActivity.class);
		// Gives the base file path 100000 blocks, with 90000 free and available, so any StatFs
		// query on it during the import sees room.
		ShadowStatFs.registerStats(new File(AppProperties.getInstance().getBaseFilePath()), 100000, 90000, 90000);
		((EditText) add.findViewById(R.id.raster_layer_name)).setText("Ortofoto");
		add.findViewById(R.id.import_raster).performClick();
		main.runImport(add);

		List<MapLayer> imported = layers.getHelper().getDaoFor(MapLayer.class).queryForEq(MapLayer.NAME, "Ortofoto");
		assertEquals(1, imported.size());
		// Loads the layer's data, which the cast on the next line reads.
		QueryHelper.getLayerData(layers.getHelper(), imported.get(0).getLayer());
		LayerRaster raster = (LayerRaster) imported.get(0).getLayer().getData();
		assertEquals(AppProperties.getInstance().getSelectedMapId(), imported.get(0).getMap().getId().intValue());
		// The raster's table holds it with the extent of the GeoTIFF.
		RasterDatabase db = new RasterDatabase();
		db.openOrCreate(new File(AppProperties.getInstance().getBaseFilePath(), "rasters.sqlite").getPath(), 1);
		try {
			assertTrue(db.table_exists(raster.getDataTableName()));
			RasterDatabase.LayerExtent extent = db.getRasterExtent(raster.getDataTableName());
			// The extent is 64 pixels × 10 m = 640 m wide, so minX = 500000 and maxX = 500640; the
			// top is 400640, so minY = 400640 − 640 = 400000.
			assertEquals(500000, extent.getMinX(), 0.01);
			assertEquals(400000, extent.getMinY(), 0.01);
			assertEquals(500640, extent.getMaxX(), 0.01);
			assertEquals(400640, extent.getMaxY(), 0.01);
		} finally {
			db.close();
		}
	}
}
