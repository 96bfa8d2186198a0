// Stand-in for the Dropbox Core API v1 transfer progress callback (com.dropbox.client2).
package com.dropbox.client2;

public abstract class ProgressListener {
	public abstract void onProgress(long bytes, long total);

	public long progressInterval() {
		return 500;
	}
}
