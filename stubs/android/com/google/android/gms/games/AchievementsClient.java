/*
 * Stand-in for Google Play Games' com.google.android.gms.games.AchievementsClient.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.internal.GamesScreenActivity;
import com.google.android.gms.games.internal.GamesStore;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class AchievementsClient {
	private final Activity mActivity;
	private final GamesStore mStore;
	private final GoogleSignInAccount mAccount;

	AchievementsClient(Activity activity, GoogleSignInAccount account) {
		mActivity = activity;
		mStore = GamesStore.getInstance(activity);
		mAccount = account;
	}

	/**
	 * The game's achievements with the player's progress. The stand-in has no cache, so the data
	 * is never stale whatever forceReload says.
	 */
	public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
		TaskCompletionSource<AnnotatedData<AchievementBuffer>> source = new TaskCompletionSource<>();
		// The task is already complete when returned, since the achievements are read on this
		// device; the public client completes it after a load from the games servers.
		source.setResult(new AnnotatedData<>(new AchievementBuffer(mStore.loadAchievements(mAccount.getId())), false));
		return source.getTask();
	}

	public void setSteps(String id, int numSteps) {
		mStore.setSteps(mAccount.getId(), id, numSteps);
	}

	public void unlock(String id) {
		mStore.unlock(mAccount.getId(), id);
	}

	/**
	 * The Play Games app's achievements screen.
	 */
	public Task<Intent> getAchievementsIntent() {
		TaskCompletionSource<Intent> source = new TaskCompletionSource<>();
		source.setResult(GamesScreenActivity.intent(mActivity, GamesScreenActivity.ACTION_ACHIEVEMENTS, mAccount));
		return source.getTask();
	}
}
