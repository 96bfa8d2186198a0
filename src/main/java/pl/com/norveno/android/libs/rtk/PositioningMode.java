package pl.com.norveno.android.libs.rtk;

/**
 * rtklib positioning modes, in rtklib's order: the ordinal is the mode number passed to it.
 */
public enum PositioningMode {
	SINGLE, DGPS, KINEMATIC, STATIC, MOVING_BASE, FIXED, PPP_KINEMATIC, PPP_STATIC, PPP_FIXED
}
