/*
 * Stand-in for Google Play Games' com.google.android.gms.games.VideosClient.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class VideosClient {
	private final GoogleSignInAccount mAccount;

	VideosClient(Activity activity, GoogleSignInAccount account) {
		mAccount = account;
	}

	/**
	 * The Play Games app's screen-capture overlay.
	 */
	public Task<Intent> getCaptureOverlayIntent() {
		Intent intent = new Intent("com.google.android.gms.games.SHOW_CAPTURE_OVERLAY");
		intent.setPackage("com.google.android.play.games");
		intent.putExtra("com.google.android.gms.games.ACCOUNT_ID", mAccount.getId());
		TaskCompletionSource<Intent> source = new TaskCompletionSource<>();
		source.setResult(intent);
		return source.getTask();
	}
}
