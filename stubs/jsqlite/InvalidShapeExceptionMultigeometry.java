// Stands in for jsqlite.InvalidShapeExceptionMultigeometry of the vendor's SpatiaLite JNI wrapper: a shapefile
// whose shapes mix single and multi geometries.
package jsqlite;

public class InvalidShapeExceptionMultigeometry extends InvalidShapeException {
	public InvalidShapeExceptionMultigeometry() {
		super("shapefile holds multi-part geometries");
	}

	public InvalidShapeExceptionMultigeometry(String message) {
		super(message);
	}
}
