// Stand-in for the Dropbox Core API v1 exception DropboxIOException (com.dropbox.client2.exception).
package com.dropbox.client2.exception;

public class DropboxIOException extends DropboxException {
	public DropboxIOException() {
	}

	public DropboxIOException(String message) {
		super(message);
	}
}
