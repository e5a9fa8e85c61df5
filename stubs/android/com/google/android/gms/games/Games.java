/*
 * Stand-in for Google Play Games' com.google.android.gms.games.Games (v1 API): the clients for a
 * signed-in account. Their state is the stand-in's (games.internal.GamesStore); the intents they
 * hand out open the stand-in's Play Games screens (games.internal.GamesScreenActivity).
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {

	private Games() {
	}

	public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
		return new GamesClient(activity, account);
	}

	public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
		return new PlayersClient(activity, account);
	}

	public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
		return new AchievementsClient(activity, account);
	}

	public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
		return new LeaderboardsClient(activity, account);
	}

	public static VideosClient getVideosClient(Activity activity, GoogleSignInAccount account) {
		return new VideosClient(activity, account);
	}
}
