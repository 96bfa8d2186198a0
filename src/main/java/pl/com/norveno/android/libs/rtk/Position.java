package pl.com.norveno.android.libs.rtk;

/**
 * A position as two coordinates in degrees.
 */
public class Position {

	public final double x;
	public final double y;

	public Position(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
