/*
 * Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignIn: makes
 * sign-in clients and reads the result intent of the sign-in screen.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class GoogleSignIn {

	private GoogleSignIn() {
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(activity, options);
	}

	/**
	 * A task that succeeds with the account carried by data, or fails with the status it carries
	 * (SIGN_IN_CANCELLED when the user left the screen); no data at all is an INTERNAL_ERROR.
	 */
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
		GoogleSignInAccount account = (data != null) ? GoogleSignInAccount.fromIntent(data) : null;
		if (account != null) {
			source.setResult(account);
		} else {
			int status = (data != null) ? data.getIntExtra(GoogleSignInStatusCodes.EXTRA_STATUS, CommonStatusCodes.INTERNAL_ERROR) : CommonStatusCodes.INTERNAL_ERROR;
			source.setException(new ApiException(status, null));
		}
		return source.getTask();
	}
}
