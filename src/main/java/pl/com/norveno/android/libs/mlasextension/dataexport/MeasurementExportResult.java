package pl.com.norveno.android.libs.mlasextension.dataexport;

/**
 * Outcome of sending surveys to the server, broadcast by {@link ExportMeasurementService}.
 */
public enum MeasurementExportResult {
	SUCCESS, FAILED
}
