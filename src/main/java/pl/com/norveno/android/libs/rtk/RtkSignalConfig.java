/*
 * Fixed presets that pair a minimum elevation with a uniform SNR mask, picked by index from four
 * shared instances.
 */
package pl.com.norveno.android.libs.rtk;

public class RtkSignalConfig {

	private final double elMin;
	private final double[] snrMask;
	private static RtkSignalConfig[] CONFIG_OPTIONS = {
		new RtkSignalConfig(5.0, 33.0),
		new RtkSignalConfig(8.0, 36.0),
		new RtkSignalConfig(12.0, 39.0),
		new RtkSignalConfig(15.0, 43.0)};

	private static final int SNR_MASK_POSITIONS = 9;

	/**
	 * A positive SNR is copied into all nine mask positions; zero or less leaves the mask null.
	 */
	private RtkSignalConfig(double elMin, double snrMask) {
		this.elMin = elMin;
		if (snrMask > 0) {
			this.snrMask = new double[SNR_MASK_POSITIONS];
			for (int i = 0; i < SNR_MASK_POSITIONS; i++) {
				this.snrMask[i] = snrMask;
			}
		} else {
			this.snrMask = null;
		}
	}

	/**
	 * Valid options are 0 to 3; 4 or more throws IllegalArgumentException.
	 */
	public static RtkSignalConfig getRtkSignalConfigOption(int option) {
		if (option >= CONFIG_OPTIONS.length) {
			throw new IllegalArgumentException("No RTK config option " + option);
		}
		return CONFIG_OPTIONS[option];
	}

	public double getElMin() {
		return elMin;
	}

	/**
	 * Returns the preset's own array, which every caller of that option shares.
	 */
	public double[] getSnrMask() {
		return snrMask;
	}
}
