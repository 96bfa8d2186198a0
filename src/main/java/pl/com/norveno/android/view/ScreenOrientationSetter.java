/*
 * Holds a lazily created single instance and an Orientation enum. The enum maps an int state to
 * ENABLED or DISABLED.
 */
package pl.com.norveno.android.view;

public class ScreenOrientationSetter {

	private static ScreenOrientationSetter instance = null;
	
	private ScreenOrientationSetter(){};
	
	public static ScreenOrientationSetter getInstance(){
		if(instance == null){
			instance = new ScreenOrientationSetter();
		}
		return instance;
	}
	
	public static enum Orientation {
	    ENABLED(1), DISABLED(0);

	    public final int enabled;

	    private Orientation(int orientation) {
	        this.enabled = orientation;
	    }

	    public int getState() {
	        return this.enabled;
	    }

	    /**
	     * Only 1 maps to ENABLED; every other int, negative or unknown values included, gives
	     * DISABLED.
	     */
	    public static Orientation valueOf(int rotationEnabled) {
	        if (ENABLED.enabled == rotationEnabled) {
	            return ENABLED;
	        } else {
	            return DISABLED;
	        }
	    }
	}
}
