/*
 * Stand-in for Google Play Games' com.google.android.gms.games.PlayersClient.
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.internal.GamesStore;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class PlayersClient {
	private final GamesStore mStore;
	private final GoogleSignInAccount mAccount;

	PlayersClient(Activity activity, GoogleSignInAccount account) {
		mStore = GamesStore.getInstance(activity);
		mAccount = account;
	}

	public Task<Player> getCurrentPlayer() {
		TaskCompletionSource<Player> source = new TaskCompletionSource<>();
		String playerId = mStore.getPlayerId(mAccount.getId());
		// The name is made from the last four characters of the id, not the account's profile name
		// as in the public client.
		source.setResult(new Player(playerId, "Player" + playerId.substring(playerId.length() - 4)));
		return source.getTask();
	}
}
