package pl.com.norveno.android.view;

/**
 * What the back button does on the main screen. The mode number is the value kept in the
 * application's properties (0, the default, asks before closing).
 */
public enum OnBackPressedMode {
	CONFIRM_TO_CLOSE(0),
	STANDARD(1);

	public final int mode;

	OnBackPressedMode(int mode) {
		this.mode = mode;
	}

	/**
	 * @return the mode with that number, or null when there is none
	 */
	public static OnBackPressedMode valueOf(int mode) {
		for (OnBackPressedMode m : values()) {
			if (m.mode == mode) {
				return m;
			}
		}
		return null;
	}
}
