/*
 * Stand-in for Google Play services' com.google.android.gms.auth.api.signin.internal.SignInHubActivity,
 * the sign-in screen that GoogleSignInClient.getSignInIntent opens. The device has one account,
 * so the screen signs the app in with it at once and finishes with RESULT_OK and the account.
 * (A sign-in the user cancels comes back as RESULT_CANCELED with an intent whose
 * GoogleSignInStatusCodes.EXTRA_STATUS is SIGN_IN_CANCELLED.)
 */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public class SignInHubActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GoogleSignInOptions options = GoogleSignInOptions.fromIntent(getIntent());
		GoogleSignInAccount account = Storage.getInstance(this).signIn(options);

		Intent data = new Intent();
		account.writeTo(data);
		setResult(RESULT_OK, data);
		finish();
	}
}
