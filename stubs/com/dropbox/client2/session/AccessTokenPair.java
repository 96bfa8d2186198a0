// Stand-in for the Dropbox Core API v1 OAuth1 token pair (com.dropbox.client2.session).
package com.dropbox.client2.session;

public class AccessTokenPair {
	public final String key;
	public final String secret;

	public AccessTokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
