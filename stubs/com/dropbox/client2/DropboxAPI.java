// Stand-in for the Dropbox Core API v1 client (com.dropbox.client2), which no Maven registry serves
// and whose service no longer exists. It never signs in and never reaches a server: without a
// stored token every call fails as "unlinked", with one it fails as a network error.
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.OutputStream;
import java.util.List;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {

	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		throw failure();
	}

	public DropboxFileInfo getFile(String path, String rev, OutputStream os, ProgressListener listener)
			throws DropboxException {
		throw failure();
	}

	private DropboxException failure() {
		if (!session.isLinked()) {
			return new DropboxUnlinkedException();
		}
		return new DropboxIOException("Dropbox service not available");
	}

	/** A file or folder entry of a metadata listing. */
	public static class Entry {
		public long bytes;
		public String path;
		public boolean isDir;
		public List<Entry> contents;
		/** Human-readable size, e.g. "2.5 MB". */
		public String size;
		/** Last change, e.g. "Mon, 3 Feb 2014 10:05:00 +0000". */
		public String modified;

		public String fileName() {
			int slash = path == null ? -1 : path.lastIndexOf('/');
			return path == null ? null : path.substring(slash + 1);
		}
	}

	/** Metadata of a downloaded file. */
	public static class DropboxFileInfo {
	}
}
