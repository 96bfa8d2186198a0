package pl.com.norveno.android.libs.mlasextension.measuremanagement;

/**
 * Receives progress and the result of a measurement task.
 */
public interface MeasureMngTaskFeedback {
	void onTaskProgressChange(String progressInfo);

	void onTaskFinish(MeasureMngTaskTag taskTag, boolean success, String resultMsg);
}
