/*
 * Stand-in for Google Play Games' com.google.android.gms.games.GamesClient.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GamesClient {
	private View mViewForPopups;

	GamesClient(Activity activity, GoogleSignInAccount account) {
	}

	/**
	 * The view that Play Games popups (such as achievement banners) attach to.
	 */
	public Task<Void> setViewForPopups(View view) {
		// The view is only stored; no popups are ever shown, unlike the public client.
		mViewForPopups = view;
		TaskCompletionSource<Void> source = new TaskCompletionSource<>();
		source.setResult(null);
		return source.getTask();
	}
}
