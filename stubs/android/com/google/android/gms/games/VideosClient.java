/*
 * Stand-in for Google Play Games' com.google.android.gms.games.VideosClient.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.internal.GamesScreenActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class VideosClient {
	private final Activity mActivity;
	private final GoogleSignInAccount mAccount;

	VideosClient(Activity activity, GoogleSignInAccount account) {
		mActivity = activity;
		mAccount = account;
	}

	/**
	 * The Play Games app's screen-capture overlay.
	 */
	public Task<Intent> getCaptureOverlayIntent() {
		TaskCompletionSource<Intent> source = new TaskCompletionSource<>();
		// Already complete here and never fails, unlike Play Games, where the task completes
		// later.
		source.setResult(GamesScreenActivity.intent(mActivity, GamesScreenActivity.ACTION_CAPTURE_OVERLAY, mAccount));
		return source.getTask();
	}
}
