// Stand-in for the Dropbox Core API v1 app key pair (com.dropbox.client2.session).
package com.dropbox.client2.session;

public class AppKeyPair {
	public final String key;
	public final String secret;

	public AppKeyPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
