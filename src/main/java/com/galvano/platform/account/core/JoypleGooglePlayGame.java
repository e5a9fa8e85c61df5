/*
 * Thin facade over the JoypleGoogleService singleton for Google Play Games: sign-in, sign-out,
 * leaderboards, achievements and video recording. Each method passes its arguments and callback
 * straight through, and results arrive only through the service's callbacks. The facade is itself
 * a lazily built singleton with a private constructor and holds no state.
 */
package com.galvano.platform.account.core;

import android.app.Activity;

import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.idp.google.JoypleGoogleService;

public class JoypleGooglePlayGame {

	private static final class JoypleGooglePlayGameHolder {
		/**
		 * Built once, by class initialization, on the first getInstance call.
		 */
		public static final JoypleGooglePlayGame instance = new JoypleGooglePlayGame();
	}

	private JoypleGooglePlayGame() {
	}

	public static JoypleGooglePlayGame getInstance() {
		return JoypleGooglePlayGameHolder.instance;
	}

	public void autoLogin(Activity activity, JoypleResultCallback<Void> callback) {
		// Auto-login first tells the service to ignore Google update prompts; logIn does not touch
		// that flag.
		JoypleGoogleService.getInstance().setIgnoreGoogleUpdate(true);
		JoypleGoogleService.getInstance().playGameAutoLogin(activity, callback);
	}

	public void logIn(Activity activity, JoypleResultCallback<Void> callback) {
		JoypleGoogleService.getInstance().playGameLogIn(activity, callback);
	}

	public void logOut(Activity activity, JoypleResultCallback<Void> callback) {
		JoypleGoogleService.getInstance().playGameLogOut(activity, callback);
	}

	public boolean isPlayGmaeLoginIn() {
		// Answers directly from the service's sign-in state, with no callback.
		return JoypleGoogleService.getInstance().isPlayGmaeLoginIn();
	}

	public void submitScore(Activity activity, long score, String leaderboardId) {
		JoypleGoogleService.getInstance().submitScore(activity, score, leaderboardId);
	}

	public void showLeaderBoardById(Activity activity, String leaderboardId, JoypleResultCallback<Void> callback) {
		JoypleGoogleService.getInstance().showLeaderBoardById(activity, leaderboardId, callback);
	}

	public void showAchievements(Activity activity, JoypleResultCallback<Void> callback) {
		JoypleGoogleService.getInstance().showAchievements(activity, callback);
	}

	public void reportProgress(Activity activity, String achievementId, double percent, JoypleResultCallback<Void> callback) {
		JoypleGoogleService.getInstance().reportProgress(activity, achievementId, percent, callback);
	}

	public void videoRecording(Activity activity, JoypleResultCallback<Void> callback) {
		JoypleGoogleService.getInstance().videoRecording(activity, callback);
	}
}
