/*
 * Outcome of packing an export into a zip, handed to ZipPackerFeedback.
 */
package pl.com.norveno.android.amldata.dataexport;

public enum ZipPackerResult {
	SUCCESS, FAILED
}
