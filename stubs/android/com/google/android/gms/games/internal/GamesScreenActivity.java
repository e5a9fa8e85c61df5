/*
 * Stand-in for the Play Games app's screens that the Games clients' intents open: the game's
 * achievements with the player's progress, its leaderboards with the player's best scores, one
 * leaderboard, and the screen-capture overlay. The screen's text (android.R.id.text1) is computed
 * from GamesStore for the account the intent names. Its close button (android.R.id.button1)
 * finishes with RESULT_OK; back finishes with RESULT_CANCELED, as any Android screen.
 */
package com.google.android.gms.games.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.Achievement;

import org.json.JSONObject;

import java.util.Iterator;

public class GamesScreenActivity extends Activity {

	public static final String ACTION_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
	public static final String ACTION_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";
	public static final String ACTION_LEADERBOARD_SCORES = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
	public static final String ACTION_CAPTURE_OVERLAY = "com.google.android.gms.games.SHOW_CAPTURE_OVERLAY";
	public static final String EXTRA_ACCOUNT_ID = "com.google.android.gms.games.ACCOUNT_ID";
	public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

	/**
	 * The intent of one of these screens for the signed-in account.
	 */
	public static Intent intent(Context context, String action, GoogleSignInAccount account) {
		Intent intent = new Intent(context, GamesScreenActivity.class);
		intent.setAction(action);
		intent.putExtra(EXTRA_ACCOUNT_ID, account.getId());
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView text = new TextView(this);
		text.setId(android.R.id.text1);
		text.setText(describe(getIntent()));
		Button close = new Button(this);
		close.setId(android.R.id.button1);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(text);
		layout.addView(close);
		setContentView(layout);
	}

	private String describe(Intent intent) {
		GamesStore store = GamesStore.getInstance(this);
		String accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID);
		StringBuilder sb = new StringBuilder();
		if (ACTION_ACHIEVEMENTS.equals(intent.getAction())) {
			sb.append("Achievements");
			for (Achievement a : store.loadAchievements(accountId)) {
				sb.append('\n').append(a.getAchievementId()).append(": ");
				if (a.getState() == Achievement.STATE_UNLOCKED) {
					sb.append("unlocked");
				} else if (a.getType() == Achievement.TYPE_INCREMENTAL) {
					sb.append(a.getCurrentSteps()).append('/').append(a.getTotalSteps());
				} else {
					sb.append("locked");
				}
			}
		} else if (ACTION_CAPTURE_OVERLAY.equals(intent.getAction())) {
			sb.append("Screen capture");
		} else {
			// Only leaderboards this account has scored on are listed, since the list comes from
			// its stored scores; a leaderboard the game defines but the account never scored on
			// does not appear.
			sb.append("Leaderboards");
			JSONObject scores = store.loadScores(accountId);
			String only = intent.getStringExtra(EXTRA_LEADERBOARD_ID);
			Iterator<String> ids = scores.keys();
			while (ids.hasNext()) {
				String id = ids.next();
				if (only == null || only.equals(id)) {
					sb.append('\n').append(id).append(": ").append(scores.optLong(id));
				}
			}
		}
		return sb.toString();
	}
}
