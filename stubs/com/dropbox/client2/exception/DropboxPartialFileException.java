// Stand-in for the Dropbox Core API v1 exception DropboxPartialFileException (com.dropbox.client2.exception).
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxException {
	public DropboxPartialFileException() {
	}

	public DropboxPartialFileException(String message) {
		super(message);
	}
}
