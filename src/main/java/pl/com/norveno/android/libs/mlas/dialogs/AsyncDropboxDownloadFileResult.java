package pl.com.norveno.android.libs.mlas.dialogs;

/**
 * An activity that receives the local path of a file downloaded from Dropbox.
 */
public interface AsyncDropboxDownloadFileResult {
	void processFinish(String downloadedFilePath);
}
