package pl.com.norveno.android.libs.rtk;

/**
 * rtklib solution qualities, in rtklib's order: the ordinal is the status number it gives.
 */
public enum SolutionStatus {
	NONE, FIX, FLOAT, SBAS, DGPS, SINGLE, PPP, DR
}
