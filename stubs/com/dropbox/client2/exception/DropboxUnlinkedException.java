// Stand-in for the Dropbox Core API v1 exception DropboxUnlinkedException (com.dropbox.client2.exception).
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
	public DropboxUnlinkedException() {
	}

	public DropboxUnlinkedException(String message) {
		super(message);
	}
}
