package pl.com.norveno.android.amldata.dataexport;

/**
 * Told by ZipPackerTask how packing goes: progress in percent and, at the end, the result with the zip's path.
 */
public interface ZipPackerFeedback {

	void onZipPackerProgressChange(int progress);

	void onZipPackerFinish(ZipPackerResult result, String zipFilePath);
}
