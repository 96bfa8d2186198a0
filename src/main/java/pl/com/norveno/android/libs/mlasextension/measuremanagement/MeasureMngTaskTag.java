package pl.com.norveno.android.libs.mlasextension.measuremanagement;

/**
 * Which measurement task reports to {@link MeasureMngTaskFeedback}.
 */
public enum MeasureMngTaskTag {
	UNZIP_TASK, IMPORT_TASK, EXPORT_TASK, CLEAR_LAYER_TASK, COPY_MEASUREMENTS
}
