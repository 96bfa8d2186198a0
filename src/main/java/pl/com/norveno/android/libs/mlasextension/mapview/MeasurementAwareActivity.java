package pl.com.norveno.android.libs.mlasextension.mapview;

/**
 * An activity that can tell whether the survey (measurement) tool is running on its map.
 */
public interface MeasurementAwareActivity {
	boolean isMeasurementToolExecuting();
}
