// Stand-in for the Dropbox Core API v1 exception DropboxParseException (com.dropbox.client2.exception).
package com.dropbox.client2.exception;

public class DropboxParseException extends DropboxException {
	public DropboxParseException() {
	}

	public DropboxParseException(String message) {
		super(message);
	}
}
