/*
 * Stand-in for Google Play services' com.google.android.gms.auth.api.signin.internal.SignInHubActivity,
 * the sign-in screen that GoogleSignInClient.getSignInIntent opens. It shows the device's one
 * account (button android.R.id.button1): choosing it signs the app in and finishes with RESULT_OK
 * and the account; leaving the screen with back finishes with RESULT_CANCELED and an intent whose
 * GoogleSignInStatusCodes.EXTRA_STATUS is SIGN_IN_CANCELLED.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;

public class SignInHubActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final GoogleSignInOptions options = GoogleSignInOptions.fromIntent(getIntent());
		Button account = new Button(this);
		account.setId(android.R.id.button1);
		account.setText(Storage.getInstance(this).getDeviceAccountEmail());
		account.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoogleSignInAccount signedIn = Storage.getInstance(SignInHubActivity.this).signIn(options);
				Intent data = new Intent();
				signedIn.writeTo(data);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		setContentView(account);
	}

	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		data.putExtra(GoogleSignInStatusCodes.EXTRA_STATUS, GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
		setResult(RESULT_CANCELED, data);
		finish();
	}
}
