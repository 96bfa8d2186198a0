// Stand-in for the Dropbox Core API v1 exception DropboxException (com.dropbox.client2.exception).
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	public DropboxException() {
	}

	public DropboxException(String message) {
		super(message);
	}
}
