/*
 * Stand-in for Google Play Games' com.google.android.gms.games.LeaderboardsClient.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.internal.GamesScreenActivity;
import com.google.android.gms.games.internal.GamesStore;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class LeaderboardsClient {
	private final Activity mActivity;
	private final GamesStore mStore;
	private final GoogleSignInAccount mAccount;

	LeaderboardsClient(Activity activity, GoogleSignInAccount account) {
		mActivity = activity;
		mStore = GamesStore.getInstance(activity);
		mAccount = account;
	}

	public void submitScore(String leaderboardId, long score) {
		// The score is kept on this device under the account id, not sent to the games servers.
		mStore.submitScore(mAccount.getId(), leaderboardId, score);
	}

	/**
	 * The Play Games app's list of the game's leaderboards.
	 */
	public Task<Intent> getAllLeaderboardsIntent() {
		return intentTask(GamesScreenActivity.intent(mActivity, GamesScreenActivity.ACTION_LEADERBOARDS, mAccount));
	}

	/**
	 * The Play Games app's screen of one leaderboard.
	 */
	public Task<Intent> getLeaderboardIntent(String leaderboardId) {
		Intent intent = GamesScreenActivity.intent(mActivity, GamesScreenActivity.ACTION_LEADERBOARD_SCORES, mAccount);
		intent.putExtra(GamesScreenActivity.EXTRA_LEADERBOARD_ID, leaderboardId);
		return intentTask(intent);
	}

	private Task<Intent> intentTask(Intent intent) {
		TaskCompletionSource<Intent> source = new TaskCompletionSource<>();
		source.setResult(intent);
		return source.getTask();
	}
}
