// Stand-in for the Dropbox Core API v1 sign-in screen (com.dropbox.client2.android.AuthActivity).
// It only receives the "db-<app key>" return address and closes: nobody is signed in.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
