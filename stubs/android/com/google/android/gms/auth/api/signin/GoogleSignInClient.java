/*
 * Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInClient:
 * the sign-in screen's intent, silent sign-in and sign-out, all on the sign-in state that the
 * stand-in keeps for this app (internal.Storage).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleSignInClient {

	private final Context mContext;
	private final GoogleSignInOptions mOptions;

	GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
		mContext = activity.getApplicationContext();
		mOptions = options;
	}

	/**
	 * Starts the sign-in screen; its result intent goes to GoogleSignIn.getSignedInAccountFromIntent.
	 */
	public Intent getSignInIntent() {
		Intent intent = new Intent(mContext, SignInHubActivity.class);
		intent.setAction("com.google.android.gms.auth.GOOGLE_SIGN_IN");
		mOptions.writeTo(intent);
		return intent;
	}

	/**
	 * Succeeds with a fresh account for this app when it is still signed in, otherwise fails with
	 * SIGN_IN_REQUIRED.
	 */
	public Task<GoogleSignInAccount> silentSignIn() {
		TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
		Storage storage = Storage.getInstance(mContext);
		if (storage.isSignedIn()) {
			// The task is already complete when it is returned; in Play services it may complete
			// later, after a call to Google's servers.
			source.setResult(storage.signIn(mOptions));
		} else {
			source.setException(new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED, "Sign-in required"));
		}
		return source.getTask();
	}

	public Task<Void> signOut() {
		TaskCompletionSource<Void> source = new TaskCompletionSource<>();
		Storage.getInstance(mContext).signOut();
		source.setResult(null);
		return source.getTask();
	}
}
