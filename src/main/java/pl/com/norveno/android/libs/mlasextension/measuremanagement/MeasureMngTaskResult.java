/*
 * Immutable outcome of a measurement task: a success flag and a result message, which may be null.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

public class MeasureMngTaskResult {

	public final String resultMsg;
	public final boolean success;

	public MeasureMngTaskResult(boolean success, String resultMsg) {
		this.resultMsg = resultMsg;
		this.success = success;
	}
}
