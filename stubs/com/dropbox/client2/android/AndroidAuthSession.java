// Stand-in for the Dropbox Core API v1 Android session (com.dropbox.client2.android). It keeps the
// tokens it is given but never signs anyone in: starting authentication does nothing and never
// succeeds.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {

	private final AppKeyPair appKeyPair;
	private String oauth2AccessToken;
	private AccessTokenPair accessTokenPair;

	public AndroidAuthSession(AppKeyPair appKeyPair) {
		this.appKeyPair = appKeyPair;
	}

	public AppKeyPair getAppKeyPair() {
		return appKeyPair;
	}

	public void startOAuth2Authentication(Context context) {
	}

	public boolean authenticationSuccessful() {
		return false;
	}

	public String finishAuthentication() throws IllegalStateException {
		throw new IllegalStateException("Not signed in to Dropbox");
	}

	public boolean isLinked() {
		return oauth2AccessToken != null || accessTokenPair != null;
	}

	public String getOAuth2AccessToken() {
		return oauth2AccessToken;
	}

	public void setOAuth2AccessToken(String oauth2AccessToken) {
		this.oauth2AccessToken = oauth2AccessToken;
	}

	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}

	public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
		this.accessTokenPair = accessTokenPair;
	}
}
