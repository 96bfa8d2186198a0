// Stands in for jsqlite.RasterDatabase of the vendor's SpatiaLite JNI wrapper: GeoTIFF rasters kept in a SQLite
// file. load_file reads the TIFF with the JDK's ImageIO (GeoTIFF tie point and pixel scale tags give the
// georeference) and stores it as one PNG with its extent; get_raster cuts, scales and encodes a window as PNG.
package jsqlite;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;

public class RasterDatabase extends Database {

	/** Raster files are split before they reach 2 GB. */
	public static final long MAX_FILE_SIZE = 2000L * 1024 * 1024;

	private static final int TAG_MODEL_PIXEL_SCALE = 33550;
	private static final int TAG_MODEL_TIEPOINT = 33922;

	public static class LayerExtent {
		private final double minX, minY, maxX, maxY;

		public LayerExtent(double minX, double minY, double maxX, double maxY) {
			this.minX = minX;
			this.minY = minY;
			this.maxX = maxX;
			this.maxY = maxY;
		}

		public double getMinX() {
			return minX;
		}

		public double getMinY() {
			return minY;
		}

		public double getMaxX() {
			return maxX;
		}

		public double getMaxY() {
			return maxY;
		}
	}

	public RasterDatabase() {
	}

	public static boolean isFileTooBig(File file) {
		return file.length() >= MAX_FILE_SIZE;
	}

	public static String getJournalFilePath(String dbPath) {
		return dbPath + "-journal";
	}

	public void openOrCreate(String filename, int mode) throws Exception {
		open(filename, mode | 0x6);
	}

	public boolean table_exists(String table) throws Exception {
		Stmt st = prepare("SELECT count(*) FROM sqlite_master WHERE type='table' AND lower(name)=lower(?)");
		try {
			st.bind(1, table);
			return st.step() && st.column_int(0) > 0;
		} finally {
			st.close();
		}
	}

	public void drop_table(String table) throws Exception {
		exec("DROP TABLE IF EXISTS " + VectorDatabase.q(table), null);
	}

	/**
	 * Loads a GeoTIFF into a new table. A TIFF ImageIO cannot decode throws CompressionException, a file that is
	 * no georeferenced TIFF TypeException.
	 */
	public void load_file(String path, String table, TileImageType type, int srid) throws Exception {
		BufferedImage image;
		double[] scale = null, tie = null;
		try (ImageInputStream in = ImageIO.createImageInputStream(new File(path))) {
			Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
			if (readers == null || !readers.hasNext()) {
				throw new TypeException("not an image: " + path);
			}
			ImageReader reader = readers.next();
			if (!"tif".equalsIgnoreCase(reader.getOriginatingProvider().getFormatNames()[0].substring(0, 3))) {
				throw new TypeException("not a TIFF: " + path);
			}
			reader.setInput(in);
			TIFFDirectory dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
			TIFFField f = dir.getTIFFField(TAG_MODEL_PIXEL_SCALE);
			if (f != null) {
				scale = f.getAsDoubles();
			}
			f = dir.getTIFFField(TAG_MODEL_TIEPOINT);
			if (f != null) {
				tie = f.getAsDoubles();
			}
			try {
				image = reader.read(0);
			} catch (IOException | RuntimeException e) {
				throw new CompressionException("TIFF cannot be decoded: " + e.getMessage());
			}
			reader.dispose();
		} catch (IOException e) {
			throw new TypeException("TIFF cannot be read: " + e.getMessage());
		}
		if (scale == null || tie == null || scale.length < 2 || tie.length < 6) {
			throw new TypeException("TIFF has no georeference: " + path);
		}
		double minX = tie[3] - tie[0] * scale[0];
		double maxY = tie[4] + tie[1] * scale[1];
		double maxX = minX + image.getWidth() * scale[0];
		double minY = maxY - image.getHeight() * scale[1];
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, type.formatName, png);
		} catch (IOException e) {
			throw new CompressionException(e.getMessage());
		}
		exec("CREATE TABLE " + VectorDatabase.q(table) + " (id INTEGER PRIMARY KEY, srid INTEGER, min_x DOUBLE,"
				+ " min_y DOUBLE, max_x DOUBLE, max_y DOUBLE, width INTEGER, height INTEGER, image BLOB)", null);
		Stmt st = prepare("INSERT INTO " + VectorDatabase.q(table)
				+ " (srid, min_x, min_y, max_x, max_y, width, height, image) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
		try {
			st.bind(1, srid);
			st.bind(2, minX);
			st.bind(3, minY);
			st.bind(4, maxX);
			st.bind(5, maxY);
			st.bind(6, image.getWidth());
			st.bind(7, image.getHeight());
			st.bind(8, png.toByteArray());
			st.step();
		} finally {
			st.close();
		}
	}

	public LayerExtent getRasterExtent(String table) throws Exception {
		Stmt st = prepare("SELECT min(min_x), min(min_y), max(max_x), max(max_y) FROM " + VectorDatabase.q(table));
		try {
			if (!st.step() || st.column(0) == null) {
				return null;
			}
			return new LayerExtent(st.column_double(0), st.column_double(1), st.column_double(2), st.column_double(3));
		} finally {
			st.close();
		}
	}

	/**
	 * Draws the window (minX, minY)-(maxX, maxY) of the raster into a width x height image, encodes it into out and
	 * returns the number of bytes, or -1 when the window misses the raster or out is too small.
	 */
	public int get_raster(String table, double minX, double minY, double maxX, double maxY, TileImageType type,
			int width, int height, byte[] out) throws Exception {
		BufferedImage tile = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = tile.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		boolean drawn = false;
		Stmt st = prepare("SELECT min_x, min_y, max_x, max_y, image FROM " + VectorDatabase.q(table)
				+ " WHERE max_x > ? AND min_x < ? AND max_y > ? AND min_y < ?");
		try {
			st.bind(1, minX);
			st.bind(2, maxX);
			st.bind(3, minY);
			st.bind(4, maxY);
			while (st.step()) {
				BufferedImage img = ImageIO.read(new ByteArrayInputStream(st.column_bytes(4)));
				double rx0 = st.column_double(0), ry0 = st.column_double(1);
				double rx1 = st.column_double(2), ry1 = st.column_double(3);
				double sx = width / (maxX - minX), sy = height / (maxY - minY);
				int dx0 = (int) Math.round((rx0 - minX) * sx), dx1 = (int) Math.round((rx1 - minX) * sx);
				int dy0 = (int) Math.round((maxY - ry1) * sy), dy1 = (int) Math.round((maxY - ry0) * sy);
				g.drawImage(img, dx0, dy0, dx1, dy1, 0, 0, img.getWidth(), img.getHeight(), null);
				drawn = true;
			}
		} catch (IOException e) {
			throw new Exception(e.getMessage());
		} finally {
			st.close();
			g.dispose();
		}
		if (!drawn) {
			return -1;
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(tile, type.formatName, png);
		} catch (IOException e) {
			throw new Exception(e.getMessage());
		}
		if (png.size() > out.length) {
			return -1;
		}
		System.arraycopy(png.toByteArray(), 0, out, 0, png.size());
		return png.size();
	}
}
