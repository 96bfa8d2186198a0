// Stands in for jsqlite.TileImageType of the vendor's SpatiaLite JNI wrapper: the image encoding of raster tiles.
package jsqlite;

public enum TileImageType {
	PNG("png");

	public final String formatName;

	TileImageType(String formatName) {
		this.formatName = formatName;
	}
}
